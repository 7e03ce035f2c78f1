/*
 * Ties a map view and a detail pager together and relays between them. The constructor wires each
 * view to the other, page selections from the pager go out to the registered listeners, and loaded
 * page data goes to the map view to bring its object into view. Every method reads the weak
 * references afresh and does nothing, or answers empty, once a view is gone. The API also listens
 * on the default EventBus for sheet states, so it can still answer getBottomSheetState after the
 * pager is collected.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import android.util.Log;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;

import com.androidmapsextensions.Marker;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.util.Enums.DetailTypeEnum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Links the map view and the detail pager: the map view learns its pager (for marker and info
 * window clicks), the pager its API (for selections), and the app gets one place to ask for the
 * selection and to move the sheet. Both views are held weakly.
 */
public class API implements APIif {

    /**
     * Told the id and detail type of the object at a newly selected page, on the main thread,
     * since the pager reports selections from a main-thread subscription.
     */
    public interface OnSelectedListener {
        void onSelected(long id, DetailTypeEnum detailType);
    }

    protected final WeakReference<MapViewWithLoading> mMapViewRef;
    protected final WeakReference<BottomSheetViewPagerWithLoading> mViewPagerRef;
    private final List<OnSelectedListener> mOnSelectedListeners = new ArrayList<>();
    /**
     * Last stable sheet state seen on the bus. It starts hidden, and since the subscription is not
     * sticky it changes only with the next state posted after construction.
     */
    private int mBottomSheetState = BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN;

    public API(MapViewWithLoading mapView, BottomSheetViewPagerWithLoading viewPager) {
        mMapViewRef = new WeakReference<>(mapView);
        mViewPagerRef = new WeakReference<>(viewPager);
        // Either view may be null and the other is still wired. The map view keeps a plain
        // reference to the pager for its marker and info window taps.
        if (mapView != null) {
            mapView.setBottomSheetViewPager(viewPager);
        }
        if (viewPager != null) {
            viewPager.setApi(this);
        }
        // A failed registration is only logged: the API still links the views, but its stored
        // sheet state then stays hidden.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            Log.e("API", "EventBusException " + e);
        }
    }

    public void addOnSelectedListener(OnSelectedListener listener) {
        mOnSelectedListeners.add(listener);
    }

    private BottomSheetPagerAdapterWithLoading adapter() {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        return pager == null ? null : (BottomSheetPagerAdapterWithLoading) pager.getAdapter();
    }

    /**
     * Tells the listeners which object the pager now shows.
     */
    void onPageSelected(int position) {
        BottomSheetPagerAdapterWithLoading adapter = adapter();
        // A position outside 0 to getCount() minus 1, for example 5 when the adapter now holds 5
        // objects, reaches no listener.
        if (adapter != null && position >= 0 && position < adapter.getCount()) {
            long id = adapter.getIdAtPosition(position);
            DetailTypeEnum type = adapter.getPageTypeForPosition(position);
            // Iterates a copy, so a listener may add listeners while being told without breaking
            // the loop.
            for (OnSelectedListener listener : new ArrayList<>(mOnSelectedListeners)) {
                listener.onSelected(id, type);
            }
        }
    }

    void showOnMap(BottomSheetDataWithLoading data) {
        MapViewWithLoading mapView = mMapViewRef.get();
        if (mapView != null) {
            mapView.showBottomSheetDataLocation(data);
        }
    }

    @Override
    public BottomSheetPage getSelectedPage() {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        return pager == null ? null : pager.getCurrentPage();
    }

    /**
     * Absent when there is no pager, it shows nothing, or its sheet is hidden with no info window
     * open on the page's object: a tapped marker selects its object before the sheet rises, and
     * clearing the selection closes the info window and hides the sheet, so back then leaves the map.
     */
    @Override
    public Optional<Long> getSelectedId() {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        BottomSheetPagerAdapterWithLoading adapter = adapter();
        if (pager == null || adapter == null || adapter.getCount() == 0) {
            return Optional.absent();
        }
        // Example: the pager shows id 42 with the sheet hidden. An info window open on a marker
        // whose getOptionalId is 42 gives Optional.of(42), one on 7 or none gives absent, and any
        // visible sheet gives 42.
        long id = adapter.getIdAtPosition(pager.getCurrentItem());
        MapViewWithLoading mapView = mMapViewRef.get();
        Marker infoWindow = mapView == null || mapView.getExtendedMap() == null ? null
                : mapView.getExtendedMap().getMarkerShowingInfoWindowOrPendingShow();
        if (pager.getBottomSheetState() == BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN
                && (infoWindow == null || infoWindow.getOptionalId() != id)) {
            return Optional.absent();
        }
        return Optional.of(id);
    }

    /**
     * The page in the pager that shows the object, if any does.
     */
    @Override
    public Optional<BottomSheetPage> getPageForIdIfExists(long id, DetailTypeEnum type) {
        BottomSheetPagerAdapterWithLoading adapter = adapter();
        if (adapter != null) {
            // Searches only the views now in the pager, through each view's page tag; pages kept
            // for reuse are not searched, and the first match wins.
            for (int i = 0; i < adapter.allActiveViews().size(); i++) {
                View view = adapter.allActiveViews().valueAt(i);
                BottomSheetPage page = (BottomSheetPage) view.getTag(R.id.BOTTOM_SHEET_PAGE);
                if (page instanceof BottomSheetPageWithLoading && ((BottomSheetPageWithLoading) page).mId == id
                        && page.getPageType() == type) {
                    return Optional.of(page);
                }
            }
        }
        return Optional.absent();
    }

    @Override
    public int getBottomSheetState() {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        return pager != null ? pager.getBottomSheetState() : mBottomSheetState;
    }

    @Override
    public void setBottomSheetState(int state) {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        // A request made after the pager is gone is dropped without notice.
        if (pager != null) {
            pager.setBottomSheetState(state, true);
        }
    }

    /**
     * Keeps the last resting state, which is what getBottomSheetState answers once the pager is
     * gone; an API whose pager is gone stops listening.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetState ev) {
        // The bus holds its subscribers strongly, so without this the API would stay registered
        // and reachable; the check runs only when the next state is posted.
        if (mViewPagerRef.get() == null) {
            EventBus.getDefault().unregister(this);
        } else if (BottomSheetBehaviorGoogleMapsLike.isStateStable(ev.state())) {
            mBottomSheetState = ev.state();
        }
    }
}
