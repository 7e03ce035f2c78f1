/*
 * Adapts a list of drawer items to a ListView, letting each item supply its own row view and view
 * type. The EventBus subscription follows the count of data-set observers: the first observer
 * subscribes and removing the last one unsubscribes. While subscribed, each minutely timer event
 * calls notifyDataSetChanged, so every row is rebuilt.
 */
package com.taldatra.app.adapters.navdrawer;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taldatra.app.util.Events.EventMinutelyTimer;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

/**
 * The navigation drawer's list: the header at position 0, then one row per screen in the order
 * of the nav_drawer_items array. Each item builds its own view, and the rows are rebuilt once a
 * minute so that what they show of the hiker (last location, its age) stays current.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    /** The kinds of rows, so that the list only recycles a view into a row of its own kind */
    public enum RowType {
        HEADER_ITEM, LIST_ITEM
    }

    private final LayoutInflater mInflater;
    private final List<NavDrawerItem> mNavDrawerItems;
    /**
     * Number of data-set observers currently registered; this count drives the subscription.
     */
    private int mObserverCount;

    public NavDrawerListAdapter(Context context, List<NavDrawerItem> navDrawerItems) {
        mInflater = LayoutInflater.from(context);
        mNavDrawerItems = navDrawerItems;
        // Registered from creation; unregistered when the list drops its last observer
        // (detached from the window) and registered again when it attaches.
        try {
            // EventBus throws EventBusException for a subscriber that is already registered, and
            // the empty catch ignores it so construction does not fail.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) { }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // Post-increment: the test sees the old count, so only the change from 0 to 1 can
        // register, and isRegistered avoids a second registration after the constructor's.
        if (mObserverCount++ == 0 && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        // The > 0 guard keeps an extra unregister from driving the count below zero.
        if (mObserverCount > 0 && --mObserverCount == 0) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(EventMinutelyTimer ev) {
        // posted on the main thread by MainActivity
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching the ordinals the items return, so getItemViewType stays within 0..1.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return mNavDrawerItems.get(position).getViewType();
    }

    @Override
    public int getCount() {
        return mNavDrawerItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        return mNavDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes if the items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mNavDrawerItems.get(position).getView(mInflater, convertView);
    }
}
