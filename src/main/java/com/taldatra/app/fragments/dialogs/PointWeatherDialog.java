/*
 * Shows the ten day forecast for one point in a list inside an AlertDialog. showDialog stores the
 * point name and location in static fields and swaps out any dialog already tagged
 * "point_weather". onCreateDialog builds the views, then either reuses the retained adapter or
 * restores the day list, and starts a download when no days are held. initializeData runs a
 * TenDayForecastHandler for the stored location; its onPostExecute copies results into the shared
 * days list, switches between list and error views, and creates or notifies the adapter. The
 * adapter wraps that same list, so filling it in place and notifying is enough to redraw.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.R;
import com.taldatra.app.adapters.WeatherAdapter;
import com.taldatra.app.weather.Day;
import com.taldatra.app.weather.TenDayForecastHandler;

import java.util.ArrayList;

/**
 * <p>
 * The {@link DialogFragment} that shows the ten day forecast for a point.
 * </p>
 */
public class PointWeatherDialog extends DialogFragment {



	/**
	 * Bundle key under which onCreateDialog looks for the parcelable Day list when the dialog is
	 * re-created.
	 */
	private static final String SAVED_DAYS = "SAVED_DAYS";

	 // The entry we are showing the weather for
    private static String mPointName = null;

    // The location we are showing the weather for
    private static LatLng mLatLng = null;


    /**
     * List of {@link Day}<code>'s</code> that make up the shown forecast
     */
    private ArrayList<Day> days;

    /**
     * Progress indicator, hidden when a download finishes (with or without data) or when retained
     * days are shown again.
     */
    private View mProgress;

    /**
     * Error view, shown in place of the list whenever a download returns null or an empty list.
     */
    private View mError;

    /**
     * The Instance of the Adapter that is passed to the {@link RecyclerView}
     */
     private WeatherAdapter mWeatherAdapter;

    /**
     * The {@link RecyclerView} that is showing the items
     */
    private RecyclerView mRecyclerView;

    /**
     * The Layout Manager used to position the items on the {@link RecyclerView}
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * The Swiperefresh layout listener pulls new data if the user scrolls down the list
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Default constructor
     */
    public PointWeatherDialog() {
        // Keeps this instance, and with it mWeatherAdapter and days, across configuration changes;
        // that is why onCreateDialog checks for an existing adapter before reading the bundle.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View rootView = inflater.inflate(R.layout.dialog_weather_main, null);

        mProgress = rootView.findViewById(android.R.id.progress);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        mError = rootView.findViewById(R.id.error);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Empty placeholder so the RecyclerView has an adapter before any data arrives;
        // initializeAdapter replaces it once the real adapter is built.
        mRecyclerView.setAdapter(new WeatherAdapter(getActivity(), new ArrayList<Day>(), null, null));
        if (savedInstanceState != null) {
            // With no retained adapter the list comes from the bundle; otherwise the retained
            // adapter is attached to the newly inflated RecyclerView.
            if (mWeatherAdapter == null) {
                days = savedInstanceState.getParcelableArrayList(SAVED_DAYS);
                initializeAdapter();
            }else{
                mRecyclerView.setAdapter(mWeatherAdapter);
                mWeatherAdapter.notifyDataSetChanged();
                if (days != null && !days.isEmpty()) {
                    mProgress.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }

        }
        // Covers a first open, a restore with an empty list and a bundle without the key; each of
        // these starts a download.
        if (days == null || days.size() == 0) {
            initializeData();
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
                  .findViewById(R.id.tendayforecast_swipe_refresh_layout);
          // On pull to refresh, initializeAdapter does nothing once an adapter exists, so new data
          // reaches the list through notifyDataSetChanged in onPostExecute.
          mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
              @Override
              public void onRefresh() {
                  initializeData();
                  initializeAdapter();
                  mRecyclerView.refreshDrawableState();
              }
          });



            // The null listener is replaced in onShow, because the button view can be fetched only
            // after the dialog is shown.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setView(rootView)
                            .setCancelable(true)
                            .setPositiveButton("CLOSE", null)
                            .create();


                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface d) {
                            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // DialogFragment.dismiss removes the fragment as well as
                                    // closing the dialog.
                                    dismiss();
                                }
                            });
                        }

                    });



        return dialog;
    }


    /**
     * The static fields are written before the fragment exists and are shared by every instance,
     * so the most recent call decides what any open dialog downloads. The previous dialog is
     * removed in the same transaction that shows the new one.
     */
    public static void showDialog(final Activity activity, String pointName, LatLng latLng) {
        mPointName = pointName;
        mLatLng = latLng;
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("point_weather");
        if (prev != null) {
            ft.remove(prev);
        }
        new PointWeatherDialog().show(ft, "point_weather");
    }



    /*
     *
     * <p>
     * Load the tendayforecast with info
     * </p>
     */
    private void initializeData() {
        // Created once and then only cleared and refilled, so the adapter holding this list sees
        // every update.
        if (days == null){
            days = new ArrayList<Day>();
        }

        TenDayForecastHandler downloadTask = new TenDayForecastHandler() {
            @Override
            protected void onPostExecute(ArrayList<Day> result) {
                mProgress.setVisibility(View.GONE);
                // On a null or empty result the old days stay in the list, but the list is hidden
                // and the error view shown.
                if (result != null && !result.isEmpty()) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mError.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mError.setVisibility(View.VISIBLE);
                }
                if (result != null && !result.isEmpty()) {
                    days.clear();
                    days.addAll(result);
                }
                if (mWeatherAdapter == null){
                    initializeAdapter();
                }else {
                    mWeatherAdapter.notifyDataSetChanged();
                }

                // Stops the refresh spinner for both the first load and a pull to refresh.
                mSwipeRefreshLayout.setRefreshing(false);

            }

        };

        // Downloads for the location from the latest showDialog call.
        downloadTask.execute(mLatLng);
    }

    /*
     *
     * <p>
     * Set up the initial adapter
     * populate it with {@link Day}<code>'s</code>
     * and let the {@link WeatherAdapter} direct the views
     * </p>
     */
    private void initializeAdapter(){
        // Builds the adapter only once; later calls are no-ops, and updates come through
        // notifyDataSetChanged.
        if (mWeatherAdapter == null) {
            mWeatherAdapter = new WeatherAdapter(getActivity(), days, this.mPointName, null);
            mRecyclerView.setAdapter( mWeatherAdapter );
        }
    }




}
