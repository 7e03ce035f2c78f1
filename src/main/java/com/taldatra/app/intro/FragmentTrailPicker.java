/*
 * Shows a map of trail preview lines alongside two pagers, one for choosing a sub-type and one for
 * choosing a trail, all fed by a single selector loader. Loader results are stored in mSelectors.
 * drawPolylines hands them to both pager adapters and redraws every map line once the map is
 * ready, whichever of the two arrives first. Changing the sub-type page filters the trail pager
 * and hides lines that don't match. Choosing a trail page, or tapping a line, records the active
 * trail on the activity, zooms to its bounds and highlights its line. mPolylines and
 * mPolylineSelectorID must stay in step with what is on the map.
 */
package com.taldatra.app.intro;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Optional;
import com.google.maps.android.PolyUtil;
import com.taldatra.app.R;
import com.taldatra.app.animation.ZoomOutPageTransformer;
import com.taldatra.app.fragments.BaseFragment;
import com.taldatra.app.loaders.FullSelectorListLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventForceReloadFragment;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.widgets.viewpagerarrowindicator.ViewPagerArrowIndicator;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class FragmentTrailPicker
        extends BaseFragment
        implements
        Serializable,
        LoaderManager.LoaderCallbacks<List<Selector>> {

    /**
     * Null until onMapReady runs; every map-drawing path checks this before touching the map.
     */
    private GoogleMap mGoogleMap;
    /**
     * Assigned in onCreateView and nulled in onDestroyView, so the lifecycle forwarders below skip
     * it while no view exists.
     */
    private MapView mMapView;
    private ViewPager mSubTypeViewPager;
    private ViewPager mTrailViewPager;

    /**
     * Every polyline currently on the map, kept so the next redraw can remove all of them before
     * adding new ones.
     */
    private final List<Polyline> mPolylines = new ArrayList<>();
    /**
     * Latest loader result, assigned by reference rather than copied; it starts empty so the
     * adapters built in onCreateView have a list before any data arrives.
     */
    private List<Selector> mSelectors = new ArrayList<>();
    /**
     * Maps each drawn polyline back to its selector id, for click handling, visibility filtering
     * and highlighting; it holds the same polylines as mPolylines.
     */
    private final Map<Polyline, Long> mPolylineSelectorID = new HashMap<>();

    private static final int POLYLINE_NORMAL_WIDTH_DP = 2;
    private static final int POLYLINE_HIGHLIGHT_WIDTH_DP = 4;

    @Override
    public int titleResourceId() { return R.string.title_fragment_trail_picker; }

    @Override
    public int menuResourceId() { return R.menu.trailpicker; }

    @Override
    public int fragmentLevel() { return 0xb; }

    @Override
    public int fragmentNumber() { return 0x10; }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventForceReloadFragment ev) {
        // 16 equals this fragment's own fragmentNumber (0x10), so only reload events aimed at this
        // fragment mark the loader's content as changed, which makes it load again and call
        // onLoadFinished.
        if (ev.which() == 16){
            try {
                LoaderManager loaderManager = getLoaderManager();
                if (loaderManager != null) {
                    Loader<List<Selector>> loader = loaderManager.getLoader(Constants.LOADER_SELECTORS_FULL);
                    if (loader != null) {
                        loader.onContentChanged();
                    }
                }
            } catch (IllegalStateException ignored) { }
        }
    }

    @Override
    public boolean loggedInUsersOnly() { return false; }

    @Override
    public Loader<List<Selector>> onCreateLoader(int id, Bundle args) {
        // Only the full selector list id creates a loader; any other id gets null.
        return id == Constants.LOADER_SELECTORS_FULL ? new FullSelectorListLoader(getActivity()) : null;
    }

    /**
     * Reads the trail adapter's item at the pager's current page and passes it to the activity.
     * Callers ensure the trail pager and its adapter exist first.
     */
    private void recordCurrentlyActiveTrail() {
        Selector activeTrail = ((TrailsPagerAdapter) mTrailViewPager.getAdapter()).getItem(mTrailViewPager.getCurrentItem());
        IabActivity activity = (IabActivity) getActivity();
        activity.setActiveTrail(activeTrail);
    }

    @NonNull
    private String getSelectedSubType() {
        if (mSubTypeViewPager != null && mSubTypeViewPager.getAdapter() != null) {
            Selector selectedSubType = ((SubTypePagerAdapter) mSubTypeViewPager.getAdapter()).getItem(mSubTypeViewPager.getCurrentItem());
            if (selectedSubType != null && selectedSubType.isSetTags()) {
                Optional<String> subtype = TagUtils.getStringByKey(selectedSubType.getTags(), "subtype");
                if (subtype.isPresent()) {
                    return subtype.get();
                }
            }
        }
        return "";
    }

    private void showTrailOnMap(Selector selector) {
        // Zooms to the trail's preview box only when all four bounds tags exist; the line is
        // highlighted in either case.
        if (mGoogleMap != null && selector != null) {
            Optional<Integer> latmine6 = TagUtils.getIntByKey(selector.getTags(), "previewLatE6Min");
            Optional<Integer> latmaxe6 = TagUtils.getIntByKey(selector.getTags(), "previewLatE6Max");
            Optional<Integer> lonmine6 = TagUtils.getIntByKey(selector.getTags(), "previewLonE6Min");
            Optional<Integer> lonmaxe6 = TagUtils.getIntByKey(selector.getTags(), "previewLonE6Max");

            if (latmine6.isPresent() && latmaxe6.isPresent() && lonmine6.isPresent() && lonmaxe6.isPresent()) {
                // Tags hold degrees times one million, so 47123456 becomes 47.123456; the min
                // values form the south-west corner and the max values the north-east corner.
                LatLngBounds llb = new LatLngBounds(
                        new LatLng(1e-6 * (double) latmine6.get(), 1e-6 * (double) lonmine6.get()),
                        new LatLng(1e-6 * (double) latmaxe6.get(), 1e-6 * (double) lonmaxe6.get()));

                try { // assume the map is fully drawn (i.e. mGoogleMap.getProjection().getVisibleRegion() won't be null)
                    // Padding is 35 dp converted to pixels, so a density of 2.0 gives 70 px. Each
                    // fallback drops a requirement: first the padding, then the need for a
                    // measured map by passing an explicit 200 by 200 size.
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, (int) (35 * getResources().getDisplayMetrics().density)));
                } catch (IllegalStateException e) { // no projection, probably, the map has unit size or hasn't been drawn yet
                    try { // assume the map was sized
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, 0));
                    } catch (IllegalStateException e1) {
                        try {
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(llb, 0, 200, 200));  // just random fixed size
                        } catch (IllegalStateException ignored) { } // give up, leave the map as is
                    }
                }
            }
            setMainPolyline(selector.getId());
        }
    }

    private void updateTrailPagerUponNewSubType() {
        if (mTrailViewPager != null && mTrailViewPager.getAdapter() != null) {
            String selectedSubType = getSelectedSubType();
            // An empty sub-type means the sub-type pager has nothing usable, so the trail pager
            // keeps its current filter and the map is left alone.
            if (!TextUtils.isEmpty(selectedSubType)) {
                ((TrailsPagerAdapter) mTrailViewPager.getAdapter()).setSubType(selectedSubType);
                ((ViewPagerArrowIndicator) mTrailViewPager.getParent()).refreshArrowVisibility();

                // The trail adapter's filter has just changed, so whatever item now sits at the
                // current page is shown and recorded as the active trail.
                Selector selectedTrail = ((TrailsPagerAdapter) mTrailViewPager.getAdapter()).getItem(mTrailViewPager.getCurrentItem());
                showTrailOnMap(selectedTrail);

                recordCurrentlyActiveTrail();
            }
        }
    }

    /**
     * Re-applies the current sub-type filter to lines already on the map, without redrawing them.
     */
    private void updatePolylinesVisibility() {
        String selectedSubType = getSelectedSubType();
        for (Map.Entry<Polyline, Long> e : mPolylineSelectorID.entrySet()) {
            Polyline polyline = e.getKey();
            long selectorID = e.getValue();

            // Linear search by id, so the cost is polylines times selectors; if no selector
            // matches, null is passed to the subtype check unchanged.
            Selector selector = null;
            for (Selector s : mSelectors) {
                if (s.getId() == selectorID) {
                    selector = s;
                    break;
                }
            }

            if (!TrailsPagerAdapter.doesSelectorSatisfySubtype(selector, selectedSubType)) {
                polyline.setVisible(false);
            } else {
                polyline.setVisible(true);
            }
        }
    }

    /**
     * Runs both on new loader data and on first map readiness. Order matters: the adapters get the
     * list first, then the sub-type filter is applied to the trail pager, and only then is the
     * active trail recorded.
     */
    private void drawPolylines() {
        // hand the new selector list to the existing pager adapters
        if (mSubTypeViewPager != null && mSubTypeViewPager.getAdapter() != null) {
            SubTypePagerAdapter adp = (SubTypePagerAdapter) mSubTypeViewPager.getAdapter();
            adp.setSelectorList(mSelectors);
            ((ViewPagerArrowIndicator) mSubTypeViewPager.getParent()).refreshArrowVisibility();
        }
        if (mTrailViewPager != null && mTrailViewPager.getAdapter() != null) {
            TrailsPagerAdapter adp = (TrailsPagerAdapter) mTrailViewPager.getAdapter();
            adp.setSelectorList(mSelectors);
            ((ViewPagerArrowIndicator) mTrailViewPager.getParent()).refreshArrowVisibility();
        }
        // Re-applies the current sub-type to the fresh trail list, since setSelectorList may reset
        // the adapter's contents.
        updateTrailPagerUponNewSubType();

        if (mTrailViewPager != null && mTrailViewPager.getAdapter() != null) {
            recordCurrentlyActiveTrail();
        }

        // draw the polylines
        if (mGoogleMap != null) {

            // remove loaded polylines
            for (Polyline polyline : mPolylines) {
                polyline.remove();
            }
            mPolylines.clear();
            mPolylineSelectorID.clear();

            String selectedSubType = getSelectedSubType();
            for (Selector selector : mSelectors) {
                // Opaque red is used when the selector has no "previewColor" tag; parseColor
                // throws on malformed values, which ends the whole redraw loop.
                int previewColor = 0xFFFF0000;
                Optional<String> previewColorString = TagUtils.getStringByKey(selector.getTags(), "previewColor");
                if (previewColorString.isPresent()) {
                    previewColor = this.parseColor(previewColorString.get());
                }

                long selectorID = selector.getId();
                String encodedPreviewPath = null;
                // Takes the body of the first resource whose mime type is the encoded preview path
                // and whose full content is present. The bytes become a string using the platform
                // default charset.
                if (selector.isSetResources()) {
                    for (Resource res : selector.getResources()) {
                        if ("taldatra/encoded_preview_path".equals(res.getMime()) && res.getFull() != null) {
                            encodedPreviewPath = new String(res.getFull().getBody());
                            break;
                        }
                    }
                }

                if (!TextUtils.isEmpty(encodedPreviewPath)) {
                    List<LatLng> decoded = new ArrayList<>();
                    // A path that fails to decode leaves an empty point list, and a line with no
                    // points is still added and tracked.
                    try {
                        decoded = PolyUtil.decode(encodedPreviewPath);
                    } catch (Exception ignored) { }

                    PolylineOptions polylineOptions = new PolylineOptions().addAll(decoded).clickable(true).color(previewColor).width(POLYLINE_NORMAL_WIDTH_DP * getResources().getDisplayMetrics().density).geodesic(false);
                    // New lines start out hidden or shown by the same subtype test that
                    // updatePolylinesVisibility uses later.
                    if (!TrailsPagerAdapter.doesSelectorSatisfySubtype(selector, selectedSubType)) {
                        polylineOptions.visible(false);
                    } else {
                        polylineOptions.visible(true);
                    }

                    Polyline polyline = mGoogleMap.addPolyline(polylineOptions);
                    mPolylines.add(polyline);
                    mPolylineSelectorID.put(polyline, selectorID);
                }
            } // end loop over Selectors

            // Shows the current trail again after the rebuild so that setMainPolyline highlights
            // the newly created line. The bounds check skips this when the pager points past the
            // adapter's items.
            if (mTrailViewPager != null && mTrailViewPager.getAdapter() != null && mTrailViewPager.getCurrentItem() < mTrailViewPager.getAdapter().getCount()) {
                Selector selectedTrail = ((TrailsPagerAdapter) mTrailViewPager.getAdapter()).getItem(mTrailViewPager.getCurrentItem());
                showTrailOnMap(selectedTrail);
            }

        } // end if mGoogleMap is not null
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Selector>> loader, List<Selector> data) {
        // Results that arrive before the map is ready are stored and drawn once the map is ready.
        mSelectors = data;
        if (mGoogleMap != null) {
            drawPolylines();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Selector>> loader) { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(this.layoutResourceId(), container, false);

        ((IabActivity) getActivity()).initializeIab();

        // map
        mMapView = rootView.findViewById(R.id.map);
        // The map view exists only after inflation, so its create and resume calls happen here;
        // the onCreate forwarder below finds mMapView null on a first creation.
        mMapView.onCreate(null);
        mMapView.onResume();

        // SubType View pager
        mSubTypeViewPager = rootView.findViewById(R.id.subtype_view_pager);
        // Neither pager saves or restores its own state; the current page always starts from the
        // freshly built adapters.
        mSubTypeViewPager.setSaveEnabled(false);

        // Trail View pager
        mTrailViewPager = rootView.findViewById(R.id.trail_view_pager);
        mTrailViewPager.setSaveEnabled(false);

        // preload selector data
        getLoaderManager().initLoader(Constants.LOADER_SELECTORS_FULL, null, this);

        try {
            MapsInitializer.initialize(this.getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // wait for Google Map ready
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap mMap) {

                mGoogleMap = mMap;
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                // Starts zoomed out over latitude 40, longitude -95 at zoom 2.8 until a trail's
                // bounds replace it.
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40, -95), (float) 2.8));

                // if we're recreating the Activity and already have some selector data on the pagers, bring the info back on screen
                if (mTrailViewPager != null && mTrailViewPager.getAdapter() != null && mTrailViewPager.getCurrentItem() < mTrailViewPager.getAdapter().getCount()) {
                    Selector selectedTrail = ((TrailsPagerAdapter) mTrailViewPager.getAdapter()).getItem(mTrailViewPager.getCurrentItem());
                    showTrailOnMap(selectedTrail);
                }

                mGoogleMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {

                    @Override
                    public void onPolylineClick(Polyline polyline) {

                        // Lines drawn by earlier loads are no longer in the map, so a stale or
                        // unknown line gives null and is ignored, as is a negative adapter
                        // position.
                        Long selector_id = mPolylineSelectorID.get(polyline);
                        TrailsPagerAdapter adp = (TrailsPagerAdapter) mTrailViewPager.getAdapter();
                        if (selector_id != null && adp != null) {
                            int pos = adp.getPositionForSelectorID(selector_id);
                            if (pos >= 0) {

                                // setCurrentItem may also fire the trail pager's onPageSelected;
                                // the explicit calls below still cover the case where the tapped
                                // trail is already the current page.
                                mTrailViewPager.setCurrentItem(pos);
                                recordCurrentlyActiveTrail();

                                for(int i = 0; i < mSelectors.size(); i++) {
                                    if (mSelectors.get(i).getId() == selector_id){
                                        showTrailOnMap(mSelectors.get(i));
                                    }
                                }
                            }
                        }
                    }
                });

                // Draws whatever selectors are already loaded; if the loader hasn't finished, this
                // only pushes the current list to the adapters and later data triggers another
                // draw.
                drawPolylines(); // first load
            }

        });

        mSubTypeViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Both adapters start with the same mSelectors list; later loads replace it through
        // setSelectorList in drawPolylines.
        SubTypePagerAdapter adp = new SubTypePagerAdapter(mSelectors);
        mSubTypeViewPager.setAdapter(adp);

        CirclePageIndicator circlePageIndicator = rootView.findViewById(R.id.circle_indicator);
        circlePageIndicator.setViewPager(mSubTypeViewPager);

        ViewPagerArrowIndicator viewPagerArrowIndicator = rootView.findViewById(R.id.viewPagerArrowIndicator);
        viewPagerArrowIndicator.bind(mSubTypeViewPager);
        viewPagerArrowIndicator.setArrowIndicatorRes(R.drawable.play_button_left, R.drawable.play_button_right);

        // handler for sub-type preview
        mSubTypeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The trail pager is refiltered before line visibility is updated, so the map
                // camera and the active trail follow the newly filtered current page.
                updateTrailPagerUponNewSubType();
                updatePolylinesVisibility();
            }

            @Override
            @SuppressWarnings("EmptyMethod")
            public void onPageScrollStateChanged(int state) { }
        });

        // TrailPager

        mTrailViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        IabHandler iabHandler = ((IabActivity) getActivity()).getIabHandler();
        TrailsPagerAdapter trailAdapter = new TrailsPagerAdapter(mSelectors, iabHandler);
        mTrailViewPager.setAdapter(trailAdapter);

        CirclePageIndicator circlePageIndicator2 = rootView.findViewById(R.id.circle_indicator_trail);
        circlePageIndicator2.setViewPager(mTrailViewPager);

        ViewPagerArrowIndicator viewPagerArrowIndicator2 = rootView.findViewById(R.id.viewPagerArrowIndicator_trail);
        viewPagerArrowIndicator2.bind(mTrailViewPager);
        viewPagerArrowIndicator2.setArrowIndicatorRes(R.drawable.play_button_left, R.drawable.play_button_right);

        // handler for trail preview
        mTrailViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // The page index comes from the pager's current item rather than the callback's
                // position; both point to the same page after a selection.
                recordCurrentlyActiveTrail();

                Selector selectedTrail = ((TrailsPagerAdapter) mTrailViewPager.getAdapter()).getItem(mTrailViewPager.getCurrentItem());
                showTrailOnMap(selectedTrail);
            }

            @Override
            @SuppressWarnings("EmptyMethod")
            public void onPageScrollStateChanged(int state) { }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (mMapView != null) { mMapView.onCreate(bundle);}
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mMapView != null) { mMapView.onSaveInstanceState(bundle); }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) { mMapView.onResume(); }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) { mMapView.onPause(); }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is destroyed with the view and nulled, so onResume, onPause, onLowMemory
        // and onSaveInstanceState skip it until onCreateView builds a new one.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This can run again for the same instance when its activity is recreated, and EventBus
        // refuses a second registration, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (mMapView != null) { mMapView.onDestroy(); }
        // Unregistering here, rather than in onDestroyView, keeps reload events arriving while
        // only the view is gone; onEvent then reaches the loader alone.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) { mMapView.onLowMemory(); }
    }

    /**
     * Widens the matching line to 4 dp and puts it above all others with the largest z-index;
     * every other line goes back to 2 dp and z-index 0. An id with no line leaves all lines at
     * normal width.
     */
    private void setMainPolyline(long selector_id) {
        for (Map.Entry<Polyline, Long> e : mPolylineSelectorID.entrySet()) {
            Polyline polyline = e.getKey();
            if (e.getValue() == selector_id) {
                polyline.setWidth(POLYLINE_HIGHLIGHT_WIDTH_DP * getResources().getDisplayMetrics().density);
                polyline.setZIndex(Float.MAX_VALUE);
            } else {
                polyline.setWidth(POLYLINE_NORMAL_WIDTH_DP * getResources().getDisplayMetrics().density);
                polyline.setZIndex(0);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private int
    parseColor(String colorString) {
        // Skips the first two characters and reads the rest as hex. Length 8 means six digits, so
        // full alpha is added: "0x00ff00" becomes 0xff00ff00. Length 10 means eight digits that
        // already include alpha, and the cast keeps the low 32 bits. Parsing happens before the
        // length check, so a non-hex string throws NumberFormatException before the length is
        // looked at.
        long color = Long.parseLong(colorString.substring(2), 16);
        if      (colorString.length() == 8) color |= 0x00_00_00_00_ff_00_00_00L;
        else if (colorString.length() != 10) throw new IllegalArgumentException("Unknown color");
        return (int) color;
    }
}
