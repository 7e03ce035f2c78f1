/*
 * Holds back loader results and hands them to subclasses later through
 * onLoadFinishedAfterDrawerClose. onLoadFinished stores the newest result per loader id and posts
 * one delivery to the main thread. That delivery hands everything on unless the drawer is still
 * moving. In that case the drawer's EventAnimationFinished delivers instead. onDestroy cancels any
 * posted delivery, drops what is pending and unregisters from the EventBus.
 */
package com.taldatra.app.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;

import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.Events.EventAnimationFinished;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen filled by a loader whose results are handed on through onLoadFinishedAfterDrawerClose:
 * never inside the call that produced them (initLoader may deliver at once, before the caller has
 * set up its views) and never while the navigation drawer is moving, so that binding new data
 * does not stutter the drawer. It also registers the screen on the EventBus for its view's life.
 */
public abstract class DelayedEventFragment<D> extends PersistentFragment implements LoaderManager.LoaderCallbacks<D> {

    /**
     * The handler is bound to the main looper, so deliveries and subclass callbacks always run on
     * the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The newest result per loader id that has not been handed on yet. */
    private final Map<Integer, Pair<Loader<D>, D>> mPending = new LinkedHashMap<>();

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            deliverPending(false);
        }
    };

    protected abstract void onLoadFinishedAfterDrawerClose(Loader<D> loader, D data);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered once the view exists, since sticky events are delivered at once and their
        // handlers bind to the view.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mDeliver);
        mPending.clear();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        mPending.put(loader.getId(), new Pair<>(loader, data));
        // Removing before posting keeps at most one delivery queued, however many results arrive
        // before it runs.
        mHandler.removeCallbacks(mDeliver);
        mHandler.post(mDeliver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventAnimationFinished ev) {
        if (ev.getAnimationType() == EventAnimationFinished.AnimationType.DRAWER) {
            // The drawer tells it has closed before its state turns idle, so the state is not
            // asked again here.
            deliverPending(true);
        }
    }

    private boolean isDrawerAnimating() {
        // Outside MainActivity the drawer is treated as never moving.
        return getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isDrawerAnimating();
    }

    /**
     * Hands on what is pending unless the fragment has left its activity or the drawer is still
     * moving; in the latter case the drawer's EventAnimationFinished calls this again.
     */
    private void deliverPending(boolean drawerClosed) {
        // When this returns early, the results stay in mPending. They are handed on by the next
        // result's delivery or by the drawer's event.
        if (mPending.isEmpty() || getActivity() == null || (!drawerClosed && isDrawerAnimating())) {
            return;
        }
        // The results are copied and the map cleared before any callback runs. A callback that
        // leads to a new onLoadFinished then writes to the emptied map instead of the collection
        // being iterated.
        List<Pair<Loader<D>, D>> results = new ArrayList<>(mPending.values());
        mPending.clear();
        for (Pair<Loader<D>, D> result : results) {
            // A loader reset meanwhile has released its data.
            if (!result.first.isReset()) {
                onLoadFinishedAfterDrawerClose(result.first, result.second);
            }
        }
    }
}
