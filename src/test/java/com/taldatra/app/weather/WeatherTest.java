/*
 * Shows the point weather dialog on a bare Robolectric activity and checks both outcomes. With a
 * reachable weather host, the list must fill with ten forecast days and the error view must stay
 * gone. After the WEATHER_HOST preference is pointed at an address the test expects to fail, the
 * error must show instead of the list.
 */
package com.taldatra.app.weather;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.fragments.dialogs.PointWeatherDialog;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The ten day forecast for a point, from the map's weather action. */
public class WeatherTest extends AppTest {

	/** Lookout Shelter. */
	private static final LatLng POINT = new LatLng(43.961002, -121.544570);

	@Test
	public void weatherRequestYieldsTheForecastDays() throws Exception {
		syncSeededTrail();
		// the map screen shows the dialog on its activity; a plain one keeps this test apart from
		// the map's start-up
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		PointWeatherDialog.showDialog(activity, "Lookout Shelter", POINT);
		final RecyclerView days = dialogView(activity).findViewById(R.id.rv);
		// The forecast arrives asynchronously, so the test polls the adapter until it has items or
		// the limit runs out.
		waitUntil("the forecast", () -> days.getAdapter().getItemCount() > 0, 10000);
		assertEquals(10, days.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, days.getVisibility());
		assertEquals(View.GONE, dialogView(activity).findViewById(R.id.error).getVisibility());

		// the service out of reach: the error shows instead of a list
		SP.getDef().edit().putString(Constants.WEATHER_HOST, "http://127.0.0.1:9").commit();
		PointWeatherDialog.showDialog(activity, "Lookout Shelter", POINT);
		final View error = dialogView(activity).findViewById(R.id.error);
		waitUntil("the error", () -> error.getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.GONE, dialogView(activity).findViewById(R.id.rv).getVisibility());
	}

	/**
	 * Idling first lets the fragment transaction behind showDialog run, so the lookup by the
	 * point_weather tag finds the dialog; views are then searched from its window's decor view.
	 */
	private static View dialogView(Activity activity) throws Exception {
		idleFor(100);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("point_weather");
		return dialog.getDialog().getWindow().getDecorView();
	}
}
