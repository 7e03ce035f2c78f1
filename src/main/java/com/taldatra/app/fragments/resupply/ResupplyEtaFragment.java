/*
 * Shows a calendar for choosing a resupply delivery date and reports the chosen date, as epoch
 * milliseconds in an EventEtaDatePicked, on the default EventBus. The calendar is set up in
 * onActivityCreated: today gets a decorator, and no day earlier than seven days from now can be
 * picked. The same method starts an EtaLoader. When that loader finishes, the calendar selects and
 * shows the stored ETA and posts the same event a user pick would. A preference listener built in
 * onViewCreated forces that loader to reload whenever the RESUPPLY_ORDER_ID preference changes.
 */
package com.taldatra.app.fragments.resupply;

import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.taldatra.app.R;
import com.taldatra.app.fragments.DelayedEventFragment;
import com.taldatra.app.fragments.resupply.loaders.Eta;
import com.taldatra.app.fragments.resupply.loaders.EtaLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventEtaDatePicked;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ResupplyEtaFragment extends DelayedEventFragment<Eta> {
    private MaterialCalendarView mCalendarView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is stored in the inherited mSPListener field, and it reacts only to the
        // RESUPPLY_ORDER_ID key. A change there means the loaded ETA may belong to a different
        // order, so it is loaded again.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, @NonNull String key) {
                if (key.equals("RESUPPLY_ORDER_ID")) {
                    Loader loader = getLoaderManager().getLoader(Constants.LOADER_RESUPPLY_ETA);
                    // getLoader returns null until initLoader has run in onActivityCreated, so a
                    // change that arrives before then triggers no reload.
                    if (loader != null) {
                        loader.forceLoad();
                    }
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCalendarView = (MaterialCalendarView) getView().findViewById(R.id.calendarView);
        mCalendarView.setArrowColor(mCalendarView.getResources().getColor(R.color.Pink));
        mCalendarView.setShowOtherDates(MaterialCalendarView.SHOW_ALL);

        mCalendarView.addDecorator(
                new EventDecorator(
                        getResources().getColor(R.color.RosyBrown),
                        CalendarDay.today()
                )
        );

        // we use this to grab the current day and then add 7 days to it to create the min date.
        Calendar c = Calendar.getInstance();
        // Calendar carries the day over month and year ends. For example, the 28th of a 30-day
        // month gives the 5th of the next month.
        c.add(Calendar.DATE, 7);
        int year = c.get(Calendar.YEAR);
        // The month is zero-based as Calendar returns it, and it is passed on to CalendarDay.from
        // unchanged.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        mCalendarView.state().edit().setMinimumDate(CalendarDay.from(year, month, day)).commit();
        mCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The selected flag is not checked, so an event is posted for every call of this
                // listener.
                EventBus.getDefault().post(new EventEtaDatePicked(date.getDate().getTime()));
            }
        });

        // The fragment itself serves as the loader callbacks, so onCreateLoader builds the loader
        // and the base class passes on the results.
        getLoaderManager().initLoader(Constants.LOADER_RESUPPLY_ETA, null, this);
    }

    @Override
    protected void saveState() {

    }

    @Override
    protected void resumeState() {

    }

    @Override
    public int layoutResourceId() {
        return R.layout.resupply_eta;
    }

    @Override
    public int titleResourceId() {
        return 0;
    }

    @Override
    public int menuResourceId() {
        return 0;
    }

    @Override
    public int fragmentLevel() {
        return 1;
    }

    @Override
    public int fragmentNumber() {
        return 0;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public Loader<Eta> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored because this fragment starts only the one ETA loader.
        return new EtaLoader(getActivity());
    }

    @Override
    protected void onLoadFinishedAfterDrawerClose(Loader<Eta> loader, Eta data) {
        // Without loaded data or a calendar view, nothing changes.
        if (data != null && mCalendarView != null) {
            mCalendarView.setSelectedDate(new Date(data.getEta()));
            mCalendarView.setCurrentDate(new Date(data.getEta()));
            // The loaded ETA is reported to subscribers just like a date the user picked.
            EventBus.getDefault().post(new EventEtaDatePicked(data.getEta()));
        } else if (data == null && mCalendarView != null) {
        }
    }

    @Override
    public void onLoaderReset(Loader<Eta> loader) {

    }
}
