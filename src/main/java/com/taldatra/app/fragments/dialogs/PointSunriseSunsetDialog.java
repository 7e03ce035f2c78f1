/*
 * Shows, for a named point, the official and civil-twilight sunrise and sunset times for a date
 * picked in a calendar, computed by SunriseSunsetCalculator. showDialog sets static fields and
 * also puts the name, latitude, longitude and timezone into the arguments as strings.
 * onCreateDialog rebuilds the calculator from these arguments only when the static calculator is
 * null. Picking a date or pressing TODAY recomputes the four times, and CLOSE dismisses.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldatra.app.R;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PointSunriseSunsetDialog extends DialogFragment {
	/**
	 * The static fields are shared by all instances, so the last showDialog call decides what
	 * every instance shows.
	 */
	private static String mPointName = null;
	private static Location mLocation = null;
	private static String mTimezone = null;
	private static SunriseSunsetCalculator mSunriseSunsetCalculator = null;

	private TextView mName = null;
	private TextView mSunriseTwilightTv = null;
	private TextView mSunriseOfficialTv = null;
	private TextView mSunsetOfficialTv = null;
	private TextView mSunsetTwilightTv = null;
	private MaterialCalendarView mCalendarView = null;

	public PointSunriseSunsetDialog() {
		super();
		setRetainInstance(true);
	}

	/**
	 * Only the year, month and day of the selected date are copied in; the time of day stays at
	 * the current time. A date must be selected before this runs, and setCalendarToToday ensures
	 * that at creation.
	 */
	private void computeAndShowResult() {
		CalendarDay date = mCalendarView.getSelectedDate();
		Calendar dateToCalculate = Calendar.getInstance();
		dateToCalculate.set(date.getYear(), date.getMonth(), date.getDay());
		Calendar officialSunrise = mSunriseSunsetCalculator
				.getOfficialSunriseCalendarForDate(dateToCalculate);
		Calendar officialSunset = mSunriseSunsetCalculator
				.getOfficialSunsetCalendarForDate(dateToCalculate);
		Calendar twilightSunrise = mSunriseSunsetCalculator
				.getCivilSunriseCalendarForDate(dateToCalculate);
		Calendar twilightSunset = mSunriseSunsetCalculator
				.getCivilSunsetCalendarForDate(dateToCalculate);
		// Times are shown like "6:42 AM". The time zone is taken from the official sunrise result
		// and used for all four values.
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		sdf.setTimeZone(officialSunrise.getTimeZone()); // all the same
		mSunriseTwilightTv.setText(sdf.format(twilightSunrise.getTime()));
		mSunriseOfficialTv.setText(sdf.format(officialSunrise.getTime()));
		mSunsetOfficialTv.setText(sdf.format(officialSunset.getTime()));
		mSunsetTwilightTv.setText(sdf.format(twilightSunset.getTime()));
		return;
	}

	/**
	 * setSelectedDate marks today, and setCurrentDate moves the visible month to the month that
	 * contains it.
	 */
	private void setCalendarToToday() {
		// setting selected and "current" (month view) dates
		mCalendarView.setSelectedDate(Calendar.getInstance());
		mCalendarView.setCurrentDate(Calendar.getInstance());
		return;
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// When the static calculator is already set, the arguments are not read and the static
		// values are used instead.
		if (mSunriseSunsetCalculator == null && args != null) {
			mPointName = args.getString("point_name");
			// Latitude and longitude come back as the strings that showDialog stored with
			// toString.
			mLocation = new Location(args.getString("latitude"),
					args.getString("longitude"));
			mTimezone = args.getString("timezone");
			mSunriseSunsetCalculator = new SunriseSunsetCalculator(mLocation,
					mTimezone);
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.point_sunrise_sunset, null);

		mName = (TextView) view.findViewById(R.id.name);
		mSunriseTwilightTv = (TextView) view
				.findViewById(R.id.sunrise_twilight_value);
		mSunriseOfficialTv = (TextView) view
				.findViewById(R.id.sunrise_official_value);
		mSunsetOfficialTv = (TextView) view
				.findViewById(R.id.sunset_official_value);
		mSunsetTwilightTv = (TextView) view
				.findViewById(R.id.sunset_twilight_value);
		mCalendarView = (MaterialCalendarView) view
				.findViewById(R.id.calendarView);

		mName.setText(mPointName);
		mCalendarView
				.setOnDateChangedListener(new OnDateSelectedListener() {
					@Override
					public void onDateSelected(
							@NonNull MaterialCalendarView widget,
							@NonNull CalendarDay date, boolean selected) {
						computeAndShowResult();
					}
				});
		// The explicit computeAndShowResult call fills the four values for today whether or not
		// selecting a date calls the listener.
		setCalendarToToday();
		computeAndShowResult();

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setView(view).setCancelable(true)
				.setPositiveButton("CLOSE", null).setNegativeButton("TODAY", null).create();

		// setting on click listener here avoids dismiss of dialog
		// on button clicked
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PointSunriseSunsetDialog.this.dismiss();
							}
						});

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// TODAY selects today and recomputes while the dialog stays open,
								// because the handler replaces the default button action.
								setCalendarToToday();
								computeAndShowResult();
							}
						});
			}
		});

		return dialog;
	}

	/**
	 * The statics are set before the transaction, and the same values are copied into the
	 * arguments so that a recreated instance can rebuild the calculator.
	 */
	public static void showDialog(Activity activity, String pointName,
			Location location, String timezone) {
		mPointName = pointName;
		mLocation = location;
		mTimezone = timezone;
		mSunriseSunsetCalculator = new SunriseSunsetCalculator(mLocation,
				mTimezone);

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("point_sunrise_sunset");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment d = new PointSunriseSunsetDialog();
		Bundle args = new Bundle();
		args.putString("point_name", pointName);
		args.putString("latitude", location.getLatitude().toString());
		args.putString("longitude", location.getLongitude().toString());
		args.putString("timezone", timezone);
		d.setArguments(args);
		d.show(ft, "point_sunrise_sunset");
		return;
	}
}
