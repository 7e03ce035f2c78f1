/*
 * Binds a shared list of forecast days to two row layouts, with the featured layout at the first
 * position. Each bind formats the day's date with a locale-aware pattern and picks the icon size
 * by position. Temperatures arrive in Fahrenheit and are shown in the chosen unit, which comes
 * from the constructor or, when that is null, is read from preferences on every bind.
 */
package com.taldatra.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.weather.Day;
import com.taldatra.app.weather.WeatherUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a point's forecast: the first day large, with the point's name, then one line per
 * later day. Temperatures are shown in the unit of the temperature setting.
 */
public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.DayViewHolder> {

    private static final int TYPE_FEATURED = 0;
    private static final int TYPE_DAY = 1;

    private final LayoutInflater mInflater;
    private final List<Day> mDays;
    private final String mPointName;
    private final String mTemperatureUnit;

    /**
     * @param days            kept by reference: the dialog refills this list and notifies
     * @param pointName       shown above the first day; may be null
     * @param temperatureUnit "°F" or "°C"; null takes the temperature setting
     */
    public WeatherAdapter(Context context, List<Day> days, String pointName, String temperatureUnit) {
        mInflater = LayoutInflater.from(context);
        mDays = days;
        mPointName = pointName;
        mTemperatureUnit = temperatureUnit;
    }

    @Override
    public int getItemCount() {
        return mDays.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position alone picks the type, so only row 0 ever gets the featured layout.
        return position == 0 ? TYPE_FEATURED : TYPE_DAY;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_FEATURED ? R.layout.weather_adapter_featured : R.layout.weather_adapter_day;
        return new DayViewHolder(mInflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        Day day = mDays.get(position);
        boolean featured = position == 0;
        // Only a layout that has the name view fills it; the null check lets the day layout skip
        // it.
        if (holder.mPointName != null) {
            holder.mPointName.setText(mPointName == null ? "" : mPointName);
            // GONE when no name was given, so the featured row keeps no blank line.
            holder.mPointName.setVisibility(mPointName == null ? View.GONE : View.VISIBLE);
        }
        // Full weekday and month names on the featured row, abbreviated ones on the later rows.
        String pattern = featured ? "EEEE, MMMM d" : "EEE, MMM d";
        holder.mDay.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(day.getTimeMillis())));
        // A null code becomes empty, so the icon lookup never receives null.
        String code = day.getIconCode() == null ? "" : day.getIconCode();
        holder.mIcon.setImageResource(featured ? WeatherUtil.getFeaturedWeatherIcon(code) : WeatherUtil.getItemWeatherIcon(code));
        holder.mDescription.setText(day.getDescription());
        holder.mTemps.setText(formatTemperature(day.getMaxTempF()) + " / " + formatTemperature(day.getMinTempF()));
    }

    private String formatTemperature(double fahrenheit) {
        // Read on every call when no unit was given, so a changed setting shows at the next bind
        // without a new adapter.
        String unit = mTemperatureUnit != null ? mTemperatureUnit
                : SP.getDef().getString(Constants.SELECTED_TEMPERATURE, Constants.DEFAULT_TEMPERATURE);
        // Any unit ending in "C" converts; anything else is shown as Fahrenheit. Example: with
        // "°F", 71.6 rounds to 72, giving "72°F".
        double value = unit.endsWith("C") ? WeatherUtil.convertFahrenheitToCelsius(fahrenheit) : fahrenheit;
        return Math.round(value) + unit;
    }

    /** Holds the views of a row; the featured row also has the point's name */
    static class DayViewHolder extends RecyclerView.ViewHolder {
        final TextView mPointName;
        final TextView mDay;
        final ImageView mIcon;
        final TextView mDescription;
        final TextView mTemps;

        DayViewHolder(View v) {
            super(v);
            mPointName = (TextView) v.findViewById(R.id.weather_point_name);
            mDay = (TextView) v.findViewById(R.id.weather_day);
            mIcon = (ImageView) v.findViewById(R.id.weather_icon);
            mDescription = (TextView) v.findViewById(R.id.weather_description);
            mTemps = (TextView) v.findViewById(R.id.weather_temps);
        }
    }
}
