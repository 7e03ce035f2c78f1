/*
 * Fetches a daily forecast for the first LatLng passed to execute over a shared OkHttp client, and
 * parses the JSON into Day objects in list order. Any further params are ignored; a non-200
 * status, a network error or a missing JSON field all end as null.
 */
package com.taldatra.app.weather;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the ten day forecast for one position from the weather service (daily forecast,
 * Fahrenheit) and hands the days, in order, to onPostExecute; null when the download or the
 * parsing fails.
 */
public class TenDayForecastHandler extends AsyncTask<LatLng, Void, ArrayList<Day>> {

    private static final int DAYS = 10;

    /**
     * One static client for every task, so connections and threads are reused; the 15 second
     * connect and read limits bound how long a stalled request can hold the task.
     */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    @Override
    protected ArrayList<Day> doInBackground(LatLng... params) {
        LatLng latLng = params[0];
        // Locale.US makes %.5f write a decimal point in any device locale. The host comes from
        // preferences, so it can be changed without a rebuild.
        String url = String.format(Locale.US, "%s/data/2.5/forecast/daily?lat=%.5f&lon=%.5f&cnt=%d&units=imperial",
                SP.getDef().getString(Constants.WEATHER_HOST, "https://api.weatherservice.example"),
                latLng.latitude, latLng.longitude, DAYS);
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes both response and body, even on the early return.
        try (Response response = sOkHttpClient.newCall(request).execute();
             ResponseBody body = response.body()) {
            if (response.code() != 200) {
                Log.e("e", "Weather service answered " + response.code());
                return null;
            }
            // Each entry: dt (seconds), temp.min / temp.max, weather[0].icon / description.
            JSONArray list = new JSONObject(body.string()).getJSONArray("list");
            ArrayList<Day> days = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject day = list.getJSONObject(i);
                JSONObject temp = day.getJSONObject("temp");
                JSONObject weather = day.getJSONArray("weather").getJSONObject(0);
                // dt is in seconds and is scaled to the milliseconds Day expects, e.g. 1500000000
                // becomes 1500000000000.
                days.add(new Day(day.getLong("dt") * 1000L,
                        weather.getString("icon"),
                        weather.getString("description"),
                        temp.getDouble("min"),
                        temp.getDouble("max")));
            }
            return days;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
