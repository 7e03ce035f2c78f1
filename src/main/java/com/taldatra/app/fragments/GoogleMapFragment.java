/*
 * Runs the app's main map screen: a map view with markers and offline tile layers, a bottom-sheet
 * pager with details of the selected point, town or track, a search overlay, and a flow for
 * attaching photos or PDFs to the selected object. onCreateView inflates and starts the map view,
 * and onActivityCreated then builds MyAPI around that view and the pager, so the two must run in
 * that order. Much of the shared state lives in the default preferences. Keys such as DETAIL_ID,
 * DETAIL_EDIT_STATE and the filter on/off switches are read and written here, and a preference
 * listener turns their changes into marker visibility and edit-mode updates. A
 * DetailObjectOrderLoader supplies the order of objects in the pager. EventBus events from other
 * screens make this fragment reload that loader, open dialogs, re-download tiles or move the
 * bottom sheet through MyAPI.
 */
package com.taldatra.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;
import co.com.zenretia.custombottomsheetbehavior.lib.views.MergedAppBarLayout;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.impl.MutablePair;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.detailviews.MyAPI;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.adapters.detailviews.MyBottomSheetViewPager;
import com.taldatra.app.adapters.detailviews.MyBottomSheetViewPagerAdapter;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter2;
import com.taldatra.app.adapters.search.AbstractSuggestionsAdapterMap;
import com.taldatra.app.adapters.search.MapSuggestionsAdapter;
import com.taldatra.app.asynctasks.AddRecentSearchQueryTask;
import com.taldatra.app.asynctasks.SaveFlagTask;
import com.taldatra.app.asynctasks.SaveFlagTaskIf;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.fragments.dialogs.LocalLoginDialog;
import com.taldatra.app.fragments.dialogs.MapLayersDialog;
import com.taldatra.app.fragments.dialogs.PointSunriseSunsetDialog;
import com.taldatra.app.fragments.dialogs.PointWeatherDialog;
import com.taldatra.app.fragments.handlers.EditHandler;
import com.taldatra.app.fragments.handlers.EditHandlingFragment;
import com.taldatra.app.fragments.handlers.VersionsHandler;
import com.taldatra.app.fragments.handlers.VersionsHandlingFragment;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.ResourceWrapper;
import com.taldatra.app.loaders.BaseFullDetail;
import com.taldatra.app.loaders.DetailObjectOrder;
import com.taldatra.app.loaders.DetailObjectOrderItem;
import com.taldatra.app.loaders.DetailObjectOrderLoader;
import com.taldatra.app.loaders.FullPointDetail;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.mapping.markers.GoogleMapMarker;
import com.taldatra.app.mapping.tiles.CustomCombinedProvider;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.services.download.error.CorruptedDataException;
import com.taldatra.app.services.download.error.LogInToWifiException;
import com.taldatra.app.services.download.error.NetworkTimeoutException;
import com.taldatra.app.services.download.error.NoMemoryException;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventAddPointAt;
import com.taldatra.app.util.Events.EventClickMapLayers;
import com.taldatra.app.util.Events.EventClickedAddComment;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventInvalidateCurrentTiles;
import com.taldatra.app.util.Events.EventReloadMapOrdering;
import com.taldatra.app.util.Events.EventReloadPointsUponSyncAdapter;
import com.taldatra.app.util.Events.EventSaveResourcesableSucceeded;
import com.taldatra.app.util.Events.EventSearch;
import com.taldatra.app.util.Events.EventSearchResultClicked;
import com.taldatra.app.util.Events.EventShowPointSunriseSunset;
import com.taldatra.app.util.Events.EventShowPointWeather;
import com.taldatra.app.util.ExifUtil;
import com.taldatra.app.util.PrivilegeManager;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Timezone.TimeZoneMapper;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.TickPlusDrawable;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;
import com.taldatra.app.widgets.views.TickPlusFab;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.IdVersion;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.VoteType;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the fragment itself and as the map's location source, the loader callback for the pager
 * ordering, the host for save-flag tasks, and the host for the version and edit handlers. Much of
 * its working state is kept in the default preferences rather than in fields.
 */
public class GoogleMapFragment extends PhotoPickerFragment<DetailObjectOrder>
    implements IfBaseFragment, IfFilteringFragment, LocationSource, LocationSource.OnLocationChangedListener,
        LoaderManager.LoaderCallbacks<DetailObjectOrder>, SaveFlagTaskIf,
        VersionsHandlingFragment, EditHandlingFragment {
    /**
     * Created in onActivityCreated from the map view and the pager, so it is null before then; the
     * EventAddPointAt handler checks for this before using it.
     */
    private MyAPI mApi;

    @Override
    public MyAPI getApi() {
        return mApi;
    }

    /**
     * Holds the listener handed to activate and is set back to null by deactivate.
     */
    private LocationSource.OnLocationChangedListener myLocationListener = null;
    private MyMapViewWithLoading mMapView;
    /**
     * The root view inflated by the superclass in onCreateView; getView is overridden to return
     * it.
     */
    private View mOriginalMapView;
    /**
     * Non-null only while a tile re-download is running; the EventInvalidateCurrentTiles handler
     * ignores new events until onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Void> invalidateCurrentTilesTask = null;
    /**
     * Starts true and is changed only through setIsReset.
     */
    protected boolean mIsReset = true;

    /** Save-flag tasks currently running. */
    private List<SaveFlagTask> mSaveFlagTaskQueue = new ArrayList<>();

    /** Maps resource ids -> ( vote type value -> checked ) */
    private Map<Long, Map<Integer, Boolean>> mCurrentFlags = new HashMap<>();

    /**
     * Clears the scroll toolbar's menu before inflating it again, so repeated calls don't
     * duplicate items, then installs the toolbar as the activity's support action bar with an up
     * arrow. Does nothing before the view exists.
     */
    @Override
    public void prepareActionBar() {
        if (getView() == null) {
            return;
        }
        Toolbar scroll_toolbar = (Toolbar) getView().findViewById(R.id.scrolltoolbar);
        if (scroll_toolbar != null) {
            scroll_toolbar.getMenu().clear();
            scroll_toolbar.inflateMenu(R.menu.map);
            scroll_toolbar.setTitle("");
            ((AppCompatActivity)getActivity()).setSupportActionBar(scroll_toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public @StringRes int titleResourceId() {
        return R.string.title_fragment_map;
    }

    @Override
    public @LayoutRes int layoutResourceId() {
        return R.layout.map;
    }

    @Override
    public @MenuRes int menuResourceId() {
        return R.menu.map;
    }

    @Override
    public @ColorRes int backgroundColor() {
        return R.color.bg_default_grey;
    }

    @Override
    public @ColorRes int toolbarBackgroundColor() {
        return R.color.transparent;
    }

    private MaterialSearchView mSearchView = null;
    private View mSearchBackdrop;
    private TickPlusFab mTickPlusFab;
    /**
     * Target id and type captured when the picker opens, so a photo picked later is attached to
     * the object that was selected at that moment rather than whatever is selected when the result
     * arrives.
     */
    private long mPhotoPickerTargetId;
    private DetailTypeEnum mPhotoPickerType;

    /**
     * Forwards to the map view if it has been created; before onCreateView the call is dropped.
     */
    public void setStartLoadingAfterMapReady() {
        if (mMapView != null) {
            mMapView.setStartLoadingAfterMapReady();
        }
    }

    /**
     * Wires everything that needs the inflated layout: the preference listener, the FAB, the
     * detail pager, both toolbars, the edit and versions handlers, MyAPI, the ordering loader and
     * the EventBus subscription. It relies on onCreateView having set mMapView, since MyAPI is
     * built around it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSearchView = (MaterialSearchView) getView().findViewById(R.id.search_view);
        mSearchBackdrop = getView().findViewById(R.id.searchBackdrop);
        mTickPlusFab = (TickPlusFab) getView().findViewById(R.id.tickPlusFab);

        // One listener serves several preference keys; any key not tested below is ignored. It
        // stays registered until onDestroy.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            /** Updates the map when filters are toggled. */
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
                // A newly selected trail drops the current selection and forces the ordering
                // loader to load again.
                if (key.equals("SELECTED_TRAIL")) {
                    mApi.clearSelection();
                    restartLoader();

                } else if (key.equals("DETAIL_EDIT_STATE")) {
                    // EDITING_REPORT is the only state that puts the floating button into tick
                    // mode; any other stored value shows the plus.
                    mEditHandler.setEditMode();
                    EditState newState = EditState.findByValue(SP.getDef()
                            .getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING));
                    if (newState == EditState.EDITING_REPORT) {
                        mTickPlusFab.setTickMode(true);
                    } else {
                        mTickPlusFab.setTickMode(false);
                    }

                } else if (key.equals("ACTIVE_CAB_MODE")) {
                    /* Nothing to update on the map. */

                } else if (key.equals("FILTER_TOWNS_ON_OFF")) {
                    // Collects every point marker flagged as a town. bulkChangeVisibility takes
                    // the ids to show first and the ids to hide second, so the same list goes into
                    // one slot or the other depending on the new setting.
                    List<Long> toChange = new ArrayList<>();
                    for (Map.Entry<Long, GoogleMapMarker> e : mMapView.getAddedMarkers().entrySet()) {
                        GoogleMapMarker marker = e.getValue();
                        if (marker.getDatatype() == Datatype.POINT && marker.isTownMarker() == true) {
                            toChange.add(marker.getId());
                        }
                    }
                    boolean visible = SP.getDef().getBoolean("FILTER_TOWNS_ON_OFF", true);
                    if (visible == true) {
                        mMapView.getExtendedMap().bulkChangeVisibility(toChange, new ArrayList<>());
                    } else {
                        mMapView.getExtendedMap().bulkChangeVisibility(new ArrayList<>(), toChange);
                    }

                } else if (key.equals("FILTER_POINTS_ON_OFF")) {
                    // When points are turned on, a non-town point is shown if no custom filter is
                    // active or one of its attributes matches one; when turned off, every non-town
                    // point is hidden.
                    boolean visible = SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true);
                    Collection<Integer> tagList = SP.getDef().getCustomAttributeFilters().getActiveSet();
                    List<Long> toChange = new ArrayList<>();
                    for (Map.Entry<Long, GoogleMapMarker> e : mMapView.getAddedMarkers().entrySet()) {
                        GoogleMapMarker marker = e.getValue();
                        if ((marker.getDatatype() == Datatype.POINT) && (marker.isTownMarker() == false)) {
                            if (visible == false) {
                                toChange.add(marker.getId());
                            } else if (visible == true) {
                                // With no custom filter active, the attribute loop below can never
                                // match, so each marker is added only once.
                                if (tagList.isEmpty()) {
                                    toChange.add(marker.getId());
                                }
                                // An attribute pair matches by its positive hash when its flag is
                                // true and by its negative hash otherwise. For example, a pair
                                // (attribute A, false) matches only if the active set holds A's
                                // negative hash. When points are on, markers that match nothing
                                // are left as they are, not hidden.
                                for (Pair<Attribute, Boolean> p : marker.getAttributeSet()) {
                                    if (tagList.contains(p.second == true ? p.first.getHashCodePositive()
                                            : p.first.getHashCodeNegative())) {
                                        toChange.add(marker.getId());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (visible == true) {
                        mMapView.getExtendedMap().bulkChangeVisibility(toChange, new ArrayList<>());
                    } else {
                        mMapView.getExtendedMap().bulkChangeVisibility(new ArrayList<>(), toChange);
                    }

                } else if (key.equals("FILTER_USERS_ON_OFF")) {
                    // Every user marker changes visibility together, whatever its position on the
                    // map.
                    List<Long> toChange = new ArrayList<>();
                    for (Map.Entry<Long, GoogleMapMarker> e : mMapView.getAddedMarkers().entrySet()) {
                        GoogleMapMarker marker = e.getValue();
                        if (marker.getDatatype() == Datatype.USER) {
                            toChange.add(marker.getId());
                        }
                    }

                    boolean visible = SP.getDef().getBoolean("FILTER_USERS_ON_OFF", true);
                    if (visible == true) {
                        mMapView.getExtendedMap().bulkChangeVisibility(toChange, new ArrayList<>());
                    } else {
                        mMapView.getExtendedMap().bulkChangeVisibility(new ArrayList<>(), toChange);
                    }
                    // Hiding users also resets MAP_TRACKS_FOR_USER_ID to 0; showing them again
                    // does not restore the previous value.
                    if (visible == false) {
                        SP.getDef().edit().putLong("MAP_TRACKS_FOR_USER_ID", 0L).apply();
                    }

                } else if (key.equals("CUSTOM_ATTRIBUTE_FILTERS")) {
                    // Icons are refreshed for the new filter set before visibility is computed.
                    // Unlike the points toggle, this branch builds both a show list and a hide
                    // list, so non-matching point markers really are hidden.
                    Collection<Integer> tagList = SP.getDef().getCustomAttributeFilters().getActiveSet();
                    mMapView.getExtendedMap().bulkRefreshIconsWithFilter(tagList);
                    List<Long> toHide = new ArrayList<>();
                    List<Long> toShow = new ArrayList<>();
                    // With an empty filter set, every marker not flagged as a town is shown if
                    // points are on. If points are off, both lists stay empty and nothing changes.
                    if (tagList.isEmpty() == true) {
                        if (SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true) == true) {
                            for (Map.Entry<Long, GoogleMapMarker> e : mMapView.getAddedMarkers().entrySet()) {
                                GoogleMapMarker marker = e.getValue();
                                if (marker.isTownMarker() == false) {
                                    toShow.add(marker.getId());
                                }
                            }
                        }
                    } else {
                        // A non-town point is shown only when points are on and one of its
                        // attributes matches the active set by the same positive/negative hash
                        // rule used above; otherwise it is hidden. Town markers and markers of
                        // other datatypes are left untouched.
                        for (Map.Entry<Long, GoogleMapMarker> e : mMapView.getAddedMarkers().entrySet()) {
                            GoogleMapMarker marker = e.getValue();
                            if ((marker.getDatatype() == Datatype.POINT) && (marker.isTownMarker() == false)) {
                                boolean visible = false;
                                if (SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true) == true) {
                                    for (Pair<Attribute, Boolean> p : marker.getAttributeSet()) {
                                        if (tagList.contains(p.second == true ? p.first.getHashCodePositive()
                                                : p.first.getHashCodeNegative())) {
                                            visible = true;
                                            break;
                                        }
                                    }
                                }
                                if (visible) {
                                    toShow.add(marker.getId());
                                } else {
                                    toHide.add(marker.getId());
                                }
                            }
                        }
                    }
                    Log.e("e", "Hiding " + toHide.size() + " showing " + toShow.size());
                    mMapView.getExtendedMap().bulkChangeVisibility(toShow, toHide);

                } else if (key.equals("SIMULATING_LOCATION_ONOFF")) {

                } else if (key.equals("image")) {
                    // Rebuilds the current user's marker icon: the base drawable with the round
                    // profile photo drawn on top. The marker is looked up by the user id stored in
                    // preferences and skipped if it is not on the map.
                    GoogleMapMarker marker = mMapView.getAddedMarkers().get(SP.getDef()
                            .getLong("id", Constants.DEFAULT_ME_ID));
                    if (marker != null) {
                        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
                        // Sizes are given in dp and multiplied by the density. At density 2.0 the
                        // canvas is 75 x 100 px, and the photo is scaled to 64 x 64 px and drawn
                        // 5.5 px from the top-left corner.
                        Bitmap bmp = Bitmap.createBitmap(
                                (int) (37.5 * dm.density),
                                (int) (50 *  dm.density),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_user_base2),
                                0, 0, null);
                        Bitmap circleProfilePhoto = ProfilePictures.getInstance().getCircleCenterCrop(
                                SP.getDef().getLong("id", Constants.DEFAULT_ME_ID),
                                ProfilePictures.Size.THUMB);
                        Bitmap scaled = Bitmap.createScaledBitmap(circleProfilePhoto,
                                (int) (32 * dm.density),
                                (int) (32 * dm.density),
                                false);
                        canvas.drawBitmap(scaled,
                                2.75f * dm.density,
                                2.75f * dm.density,
                                null);
                        marker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                        // The icon size is converted back to dp with integer truncation: 75 px at
                        // density 2.0 gives 37 dp, not 37.5.
                        marker.getMarker().setIconWidthDp((int) (bmp.getWidth() / dm.density));
                        marker.getMarker().setIconHeightDp((int) (bmp.getHeight() / dm.density));
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroy.
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);

        View fab = getView().findViewById(R.id.fab);

        // Adding a photo requires a completed initial sync; while sync is incomplete, the click
        // does nothing here. A signed-out user first sees the login dialog, and the picker opens
        // only after the login succeeds.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("e", "Visibility of fab is: " + fab.getVisibility() + " y=" + fab.getY());
                if (Utils.initialSyncNotCompleteWhileAttemptingEdit() == true) {

                } else {
                    if (Utils.isUserLoggedIn() == false) {
                        LocalLoginDialog.showLoginDialog(getActivity(), "You need to be signed in to add photos...",
                                new LoginSuccessCallback() {
                                    @Override
                                    public void loginSuccess() {
                                        showPhotoPicker();
                                    }
                                });

                    } else {
                        showPhotoPicker();
                    }
                }
            }
        });

        // The pager starts with three placeholder items with id 0, one each for POINT, TOWN and
        // TRACK, followed by the object recorded as active in preferences. The ordering loader
        // later replaces this list in onLoadFinishedAfterDrawerClose.
        long target_id = getActiveID();
        DetailTypeEnum target_detail_type = getActiveType();
        MyBottomSheetViewPager mVp_main_content = (MyBottomSheetViewPager) getView().findViewById(R.id.view_pager_main_content);
        mVp_main_content.setOffscreenPageLimit(0);
        MyBottomSheetViewPagerAdapter mcadp = new MyBottomSheetViewPagerAdapter(mVp_main_content,
                new ArrayList<DetailObjectOrderItem>() {
                    {
                        add(new DetailObjectOrderItem(0L, DetailTypeEnum.POINT, false, false));
                        add(new DetailObjectOrderItem(0L, DetailTypeEnum.TOWN, false, false));
                        add(new DetailObjectOrderItem(0L, DetailTypeEnum.TRACK, false, false));
                        add(new DetailObjectOrderItem(target_id, target_detail_type, false, false));
                    }
                });
        mVp_main_content.setAdapter(mcadp);

        prepareActionBar();

        MergedAppBarLayout mergedAppBarLayout = (MergedAppBarLayout) getView().findViewById(R.id.merged_appbarlayout);
        // The merged app bar's navigation icon behaves like the back button.
        mergedAppBarLayout.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        Toolbar merged_toolbar = (Toolbar) getView().findViewById(R.id.merged_toolbar);
        merged_toolbar.setTitle(" ");
        merged_toolbar.setTitleTextColor(getActivity().getResources().getColor(R.color.White));
        // Items of this detail menu are handled by the listener that onPrepareOptionsMenu installs
        // on this toolbar.
        merged_toolbar.inflateMenu(R.menu.detail);

        // Both handlers take this fragment as their host, and MyAPI needs the edit handler, so the
        // handlers are created before MyAPI. The bottom sheet state is restored from preferences
        // right after MyAPI is built.
        mVersionsHandler = new VersionsHandler(this);
        mEditHandler = new EditHandler(this);
        mApi = new MyAPI(mMapView, mVp_main_content, mEditHandler);
        mApi.setBottomSheetState(SP.getDef().getInt("BOTTOM_SHEET_STATE", Constants.DEFAULT_BOTTOM_SHEET_STATE));

        // initLoader returns an existing loader if one has survived. onContentChanged then makes
        // it load again, at once if it is started and otherwise on its next start, instead of
        // reusing old data.
        Loader<DetailObjectOrder> loader = getLoaderManager().initLoader(Constants.LOADER_MAP_ORDERING, null, this);
        if (loader != null) {
            loader.onContentChanged();
        }

        try {
            // EventBus throws EventBusException, for example when the same subscriber is
            // registered twice; here the error is only logged, so the rest of the setup still
            // completes.
            EventBus.getDefault().register(this);
        } catch (EventBusException ee) {
            Log.e("e", "EventBusException " + ee.toString());
            ee.printStackTrace();
        }
    }

    @Override
    public void showPhotoPickerHavePermissions() {
        // Nothing opens when no page is selected. The id and type are stored before the superclass
        // opens the picker, because processPickedPhoto reads them when the result comes back.
        Optional<Long> selectedId = mApi.getSelectedId();
        if ((selectedId == null) || selectedId.isPresent() == false) {
            return;
        }
        mPhotoPickerTargetId = selectedId.get();
        mPhotoPickerType = mApi.getSelectedPageType();
        super.showPhotoPickerHavePermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onActivityCreated.
        SP.getDef().unregisterOnSharedPreferenceChangeListener(mSPListener);
    }

    /**
     * Shows the add-town and add-track items only when PrivilegeManager allows them. Without a
     * MainActivity, or while the drawer is open or animating, the method returns before the
     * handlers update their items and before the merged toolbar listener is set.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FragmentUtils.prepareFilterIconLevel(this, menu);

        MenuItem townItem = menu.findItem(R.id.action_add_town);
        if (townItem != null) {
            if (PrivilegeManager.getInstance().allowAddTowns()) {
                townItem.setVisible(true);
            } else {
                townItem.setVisible(false);
            }
        }

        MenuItem trackItem = menu.findItem(R.id.action_add_track);
        if (trackItem != null) {
            if (PrivilegeManager.getInstance().allowAddTracks()) {
                trackItem.setVisible(true);
            } else {
                trackItem.setVisible(false);
            }
        }

        MainActivity ma = (MainActivity) getActivity();
        if (ma == null) return;
        if (ma.isDrawerAnimating() == true) return;
        if (ma.isDrawerOpen() == true) return;

        if (mEditHandler != null) mEditHandler.onPrepareOptionsMenu();
        if (mVersionsHandler != null) mVersionsHandler.onPrepareOptionsMenu();

        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        if (getView() == null) {
            return;
        }
        Toolbar merged_toolbar = (Toolbar) getView().findViewById(R.id.merged_toolbar);
        if (merged_toolbar == null) {
            return;
        }
        // The listener is replaced each time the menu is prepared. Edit, undo, versions, weather
        // and version delete go to MainActivity, and sunrise/sunset goes through EventBus to this
        // fragment's own handler. Object deletes are forwarded too, but they and any unknown item
        // report the click as not handled.
        merged_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                int i = item.getItemId();
                if (i == R.id.action_edit) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionEdit(item);

                } else if (i == R.id.action_undo) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionUndo(item);

                } else if (i == R.id.action_versions) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionVersions(item);

                } else if (i == R.id.action_point_sunrise_sunset) {
                    EventBus.getDefault().post(new EventShowPointSunriseSunset());

                } else if (i == R.id.action_point_weather) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickActionPointWeather(item);

                } else if (i == R.id.action_delete_object_version) {
                    MainActivity ma = (MainActivity) getActivity();
                    ma.onClickDeleteVersion(item);

                } else {
                    if ((i == R.id.action_delete_point) || (i == R.id.action_delete_town) ||
                            (i == R.id.action_delete_track)) {
                        MainActivity ma = (MainActivity) getActivity();
                        ma.onClickDelete(item);
                    }
                    handled = false;
                }
                return handled;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // My-location tracking is on only while the fragment is resumed; onPause turns it off
        // again.
        if (mMapView != null) {
            mMapView.turnOnMyLocation();
        }
    }

    @Override
    public void onPause() {
        // State is saved before super.onPause and again in onSaveInstanceState, so MyAPI's state
        // is stored on both paths.
        saveState();
        super.onPause();

        if (mMapView != null) {
            mMapView.turnOffMyLocation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void saveState() {
        // Delegates to MyAPI. resumeState below is empty, and state is restored from mapReady
        // instead, once the map exists.
        mApi.saveState();
    }

    @Override
    protected void resumeState() {

    }

    /**
     * Called from the map-ready callback, so MyAPI resumes its saved state only after the map can
     * be used.
     */
    private void mapReady(GoogleMap extendedMap) {
        mApi.resumeState();
    }

    /**
     * Returns the view captured in onCreateView instead of the framework's own. Every getView()
     * call in this class therefore sees the inflated layout, or null if inflation failed.
     */
    @Override
    public View getView() {
        return mOriginalMapView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the map menu only while the menu is still empty, so items already added by the
        // activity or the superclass are not doubled.
        if (menu.size() == 0) {
            menu.clear();
            if (menuResourceId() != 0) {
                inflater.inflate(menuResourceId(), menu);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflating the map can fail, e.g. without Google Play services; warn the user */
        try {
            // On InflateException the activity is finished and null is returned, leaving
            // mOriginalMapView null.
            mOriginalMapView = super.onCreateView(inflater, container, savedInstanceState);
        } catch (InflateException e) {
            Log.e("e", "Google maps error #9021", e);
            Toast.makeText(getActivity(), "Google maps error #9021", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return null;
        }

        mMapView = (MyMapViewWithLoading) mOriginalMapView.findViewById(R.id.map);
        // The map view's lifecycle is driven by hand here: it is created without saved state and
        // resumed at once.
        mMapView.onCreate(null);
        mMapView.onResume();
        try {
            // Initializing Maps lets classes such as BitmapDescriptorFactory work before the map
            // is ready; a failure is only printed.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The map is requested asynchronously, and mapReady runs when it arrives.
        mMapView.getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                GoogleMapFragment.this.mapReady(googleMap);
            }
        });

        // Without this, the framework does not call onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
        return mOriginalMapView;
    }

    @Override
    public List<FilterableOfferTypeEnum> filterOfferTypes() {
        // Towns, points, users, tracks and areas are the filter types offered on this screen.
        List<FilterableOfferTypeEnum> offerTypes = new ArrayList<>();
        offerTypes.add(FilterableOfferTypeEnum.TOWNS);
        offerTypes.add(FilterableOfferTypeEnum.POINTS);
        offerTypes.add(FilterableOfferTypeEnum.USERS);
        offerTypes.add(FilterableOfferTypeEnum.TRACKS);
        offerTypes.add(FilterableOfferTypeEnum.AREAS);
        return offerTypes;
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventClickMapLayers ev) {
        // Any existing layers dialog is removed in the same transaction that shows the new one, so
        // at most one is on screen under the tag dialog_maplayers.
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        MapLayersDialog prev = (MapLayersDialog) fm.findFragmentByTag("dialog_maplayers");
        if (prev != null) {
            ft.remove(prev);
        }
        /* Create and show the dialog. */
        MapLayersDialog newFragment = new MapLayersDialog(mMapView);
        newFragment.show(ft, "dialog_maplayers");
    }

    @Override
    public void onLocationChanged(@Nullable Location location) {
        Log.e("e", "LOCATION CHANGED " + location);
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        Log.e("e", "ACTIVATE");
        myLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        Log.e("e", "DEACTIVATE");
        myLocationListener = null;
    }

    @Override
    public int fragmentLevel() {
        return 0;
    }

    /**
     * Search events and suggestion adapters carry a fragment number; handlers in this class
     * compare it with this value, 0.
     */
    @Override
    public int fragmentNumber() {
        return 0;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    /**
     * Forces the existing ordering loader to load again. If the loader was never created, nothing
     * happens.
     */
    @Override
    public void restartLoader() {
        try {
            LoaderManager loaderManager = getLoaderManager();
            if (loaderManager != null) {
                Loader loader = loaderManager.getLoader(Constants.LOADER_MAP_ORDERING);
                if (loader != null) {
                    /* Reuses the existing loader instead of restarting it. */
                    loader.forceLoad();
                }
            }
        } catch (IllegalStateException ee) {
            /* Fragment is not attached. */
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventReloadMapOrdering ev) {
        // The pending values are optional, and the pager is changed only when both an id and a
        // detail type are present.
        Optional<Long> pendingActiveId = ev.pendingActiveId();
        Optional<DetailTypeEnum> pendingDetailType = ev.pendingDetailType();
        Optional<Long> pendingProxyId = ev.pendingProxyId();

        /* Make sure the pending object is in the pager, replacing its proxy, and scroll to it. */
        if (pendingActiveId.isPresent() && pendingDetailType.isPresent()) {
            MyBottomSheetViewPager vp = (MyBottomSheetViewPager) getView().findViewById(R.id.view_pager_main_content);
            MyBottomSheetViewPagerAdapter mcadp = (MyBottomSheetViewPagerAdapter) vp.getAdapter();
            List<DetailObjectOrderItem> list = mcadp.getOrderList();
            // Walks the order list once. An item with the proxy id is removed through the
            // iterator, which keeps the iteration valid, and the walk stops at the first item with
            // the pending id, so a proxy item after that point stays. If the pending id is not
            // found, a new item is appended and the list is handed back to the adapter.
            boolean exists = false;
            Iterator<DetailObjectOrderItem> it = list.iterator();
            while (it.hasNext() == true) {
                DetailObjectOrderItem dooi = it.next();
                if (pendingProxyId.isPresent() && (dooi.getId() == pendingProxyId.get())) {
                    it.remove();
                }
                if (dooi.getId() == pendingActiveId.get()) {
                    exists = true;
                    break;
                }
            }
            if (exists == false) {
                list.add(new DetailObjectOrderItem(pendingActiveId.get(), pendingDetailType.get(), false, false));
                mcadp.setOrderList(list);
            }
            // Scrolls whether or not the item was just added; the loader is then forced in either
            // case.
            vp.scrollToIdVersion(pendingActiveId.get(), Optional.<Long>absent(), pendingDetailType.get(), false);
        }

        restartLoader();
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventInvalidateCurrentTiles ev) {
        // Only one re-download runs at a time; events that arrive meanwhile are dropped.
        if (invalidateCurrentTilesTask == null) {
            invalidateCurrentTilesTask = new ThreadPoolAsyncTask<Void, Void, Void>() {
                private MutablePair<Integer, Integer> northeast;
                private MutablePair<Integer, Integer> southwest;
                private int z;

                @Override
                protected void onPreExecute() {
                    EventBus.getDefault().postSticky(new EventCrouton("Re-downloading tiles", Style.INFO));

                    // The projection and camera are read here on the main thread; doInBackground
                    // uses only the tile numbers computed from them.
                    VisibleRegion visibleRegion = mMapView.getExtendedMap().getProjection().getVisibleRegion();
                    LatLngBounds llb = visibleRegion.latLngBounds;
                    // Zoom is floored to a whole tile level, so 14.7 becomes 14.
                    z = (int) Math.floor(mMapView.getExtendedMap().getCameraPosition().zoom);
                    southwest = new MutablePair<>(0, 0); // x,y
                    northeast = new MutablePair<>(0,0);
                    // Coordinates are passed as integer microdegrees, so 45.5 becomes 45500000;
                    // the results are stored as (x, y) pairs.
                    Utils.getTileNumber((int) (llb.southwest.latitude * 1E06),
                            (int) (llb.southwest.longitude * 1E06),
                            z,
                            southwest);
                    Utils.getTileNumber((int) (llb.northeast.latitude * 1E06),
                            (int) (llb.northeast.longitude * 1E06),
                            z,
                            northeast);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Only visible offline map layers are refreshed, each of their overlay layers
                    // through its own tile provider.
                    List<MapLayer> mapLayerList = SP.getDef().getMapLayerList();
                    for (MapLayer ml : mapLayerList) {
                        if ((ml instanceof OfflineMapLayer) && (ml.isVisible() == true)) {
                            for (OfflineOverlayLayer ool : ((OfflineMapLayer) ml).getOfflineOverlayLayers()) {
                                CustomCombinedProvider combinedProvider = MainActivity.getMapTileProvider(ool);
                                // Both ranges extend one tile past the visible corners and are
                                // clamped to 0 below and 2^z above. Example: z = 3 gives max = 8,
                                // and with southwest x = 2 and northeast x = 4, r runs from 1 to
                                // 5.
                                int max = (int) Math.pow(2, z);
                                int offset = 1;
                                for (int r = Math.max(0, southwest.first - offset);
                                     r <= Math.min(max, northeast.first + offset); r++) {
                                    // The y range runs from the northeast corner's y to the
                                    // southwest corner's y, which is ascending when tile y grows
                                    // toward the south.
                                    for (int c = Math.max(0, northeast.second - offset);
                                         c <= Math.min(max, southwest.second + offset); c++) {
                                        // Each tile is deleted and fetched again. Download errors
                                        // are swallowed per tile, so one failure does not stop the
                                        // remaining tiles.
                                        combinedProvider.deleteTileNoOp(r, c, z);
                                        try {
                                            combinedProvider.getTileNoOp(r, c, z);
                                        } catch (CorruptedDataException | NetworkTimeoutException |
                                                LogInToWifiException | NoMemoryException e) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Clearing each overlay's cache makes the map request its tiles again and pick
                    // up the re-downloaded ones. The field is reset last, so a new event can start
                    // another run.
                    for (TileOverlay tileOverlay : mMapView.getExtendedMap().getTileOverlays()) {
                        tileOverlay.clearTileCache();
                    }
                    EventBus.getDefault().postSticky(new EventCrouton("Tiles re-downloaded", Style.CONFIRM));
                    invalidateCurrentTilesTask = null;
                }
            };
            invalidateCurrentTilesTask.execute();
        }
    }

    public void startActivity(Activity activity) {
        // Opens a new screen of the given activity's class.
        startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Picked non-photo files are ignored by this fragment.
     */
    protected void processPickedFile(Uri uri) {
        return;
    }

    @Override
    protected int getSelectPictureRequestCode() {
        // Request codes for the photo picker and the file picker; they must differ so that
        // onActivityResult can tell the results apart.
        return 12345;
    }

    protected int getSelectFileRequestCode() {
        return 12348;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public VersionsHandler getVersionsHandler() {
        return mVersionsHandler;
    }

    @Override
    public EditHandler getEditHandler() {
        return mEditHandler;
    }

    @Override
    public TickPlusDrawable getTickPlusDrawable() {
        return null;
    }

    @Override
    public CommentsAdapter getCommentsAdapter() {
        // Saves the selected page's active comment as a side effect, and always returns null.
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        page.saveActiveComment();
        return null;
    }

    @Override
    public @Nullable Cursor getVersionsCursor() {
        // Null when no page is selected or the page has no loaded detail yet.
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        if ((page != null) && (page.getBaseFullDetail() != null)) {
            return page.getBaseFullDetail().getVersionsCursor();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful file-picker result is handled here. Every result, this one included,
        // is then passed on to the superclass.
        if (requestCode == getSelectFileRequestCode() && resultCode == Activity.RESULT_OK) {
            // The URI of the file selected by the user.
            Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                processPickedFile(uri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Gets object type passed. See if object can be cast to various objects to get type. */
    public Optional<DetailTypeEnum> getType(Optional<Object> object) {
        Optional<DetailTypeEnum> ret;
        // An absent or null input gives an absent result. A present object that is not a Point,
        // Relation or Track throws. Relation maps to TOWN.
        if ((object == null) || (object.isPresent() == false)) {
            ret = Optional.absent();
        } else if (object.get() instanceof Point) {
            ret = Optional.of(DetailTypeEnum.POINT);
        } else if (object.get() instanceof Relation) {
            ret = Optional.of(DetailTypeEnum.TOWN);
        } else if (object.get() instanceof Track) {
            ret = Optional.of(DetailTypeEnum.TRACK);
        } else {
            throw new IllegalStateException("object is " + object.get());
        }
        return ret;
    }

    /** Gets object type passed. See if object can be cast to various objects to get idVersion. */
    @Override
    public Optional<IdVersion> getIdVersion(Optional<Object> object) {
        Optional<IdVersion> ret;
        // Uses the same input rules as getType; id and version are read from whichever of the
        // three types the object is.
        if ((object == null) || (object.isPresent() == false)) {
            ret = Optional.absent();
        } else {
            long id, version;
            if (object.get() instanceof Point) {
                id = ((Point) object.get()).getId();
                version = ((Point) object.get()).getVersion();
            } else if (object.get() instanceof Track) {
                id = ((Track) object.get()).getId();
                version = ((Track) object.get()).getVersion();
            } else if (object.get() instanceof Relation) {
                id = ((Relation) object.get()).getId();
                version = ((Relation) object.get()).getVersion();
            } else {
                throw new IllegalStateException("object is " + object.get());
            }
            ret = Optional.of(new IdVersion().setId(id).setVersion(version));
        }
        return ret;
    }

    @Override
    protected void processPickedPhoto(final Uri uri) {
        // Does the upload work off the UI thread. It checks the picked file, builds a Resource (a
        // PDF as is, an image with a JPEG preview), saves it through saveNewPhoto, and reports the
        // outcome with croutons and a snackbar.
        final class ProcessPhoto extends ThreadPoolAsyncTask<Uri, Void, Optional<Object>> {
            private long mTargetId;
            private DetailTypeEnum mType;

            /**
             * Target id and type are fixed when the task is created, so later changes to the
             * fragment's picker fields do not affect a running task.
             */
            public ProcessPhoto(long photoPickerTargetId,
                                DetailTypeEnum photoPickerType) {
                mTargetId = photoPickerTargetId;
                mType = photoPickerType;
            }

            @Override
            protected void onPreExecute() {
                EventBus.getDefault().postSticky(new EventCrouton("Processing photo ...", Style.INFO));
            }

            @Override
            protected void onPostExecute(@Nullable Optional<Object> ret) {
                // Both helpers accept an absent or null result, so the snackbar and the reload
                // happen only when saveNewPhoto returned a written object.
                Optional<IdVersion> idVersion = getIdVersion(ret);
                Optional<DetailTypeEnum> optionalType = getType(ret);
                if ((idVersion.isPresent() == true) && (optionalType.isPresent() == true)) {
                    MainActivity.getSnackbarHandler().showSnackBar("Thank You! Photo Added.", idVersion.get().getId());
                    mApi.requestReload(idVersion.get().getId(), optionalType.get(), true);
                }
            }

            // Does expensive work
            @Override
            protected Optional<Object> doInBackground(Uri... inputs) {
                Optional<Object> success = Optional.absent();
                final Uri newUri = inputs[0];
                if ((newUri != null) == true) {
                    String extension = null;
                    // The extension comes from the MIME type for content URIs and from the path
                    // for file URIs; any other scheme is rejected at once with an absent result.
                    if (ContentResolver.SCHEME_CONTENT.equals(newUri.getScheme())) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(MyApplication
                                .getInstance().getContentResolver().getType(newUri));
                    } else if (ContentResolver.SCHEME_FILE.equals(newUri.getScheme())) {
                        extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(newUri.getPath())).
                                toString());
                    } else {
                        EventBus.getDefault().postSticky(new EventCrouton(
                                "This file type cannot be uploaded.", Style.ALERT));
                        return success;
                    }
                    // Only pdf, jpg, jpeg, png and gif pass, ignoring case; a null extension fails
                    // every check and is rejected.
                    if (("pdf".equalsIgnoreCase(extension) == false) &&
                            ("jpg".equalsIgnoreCase(extension) == false) &&
                            ("jpeg".equalsIgnoreCase(extension) == false) &&
                            ("png".equalsIgnoreCase(extension) == false) &&
                            ("gif".equalsIgnoreCase(extension) == false)) {
                        EventBus.getDefault().postSticky(new EventCrouton(
                                "This file type cannot be uploaded.", Style.ALERT));
                    } else if ("pdf".equalsIgnoreCase(extension)) {
                        try {
                            File file = new File(newUri.getPath());
                            // 10485760 bytes is 10 MiB. File.length() returns 0 when the URI path
                            // does not name a readable file, and such PDFs are not stopped here.
                            if (file.length() > 10485760L) {
                                EventBus.getDefault().postSticky(new EventCrouton(
                                        "PDF size limit is " + Strings.prettyBytes(10485760L) +
                                                " ...", Style.ALERT));
                                return success;
                            }
                        } catch (SecurityException ee) {
                            /* The file size may not be readable; continue without the check. */
                        }

                        // A PDF gets no preview and no tags; only its MIME type is set before
                        // saving.
                        final Resource res = new Resource()
                                .setMime("application/pdf");
                        success = saveNewPhoto(mTargetId, mType, res, newUri);
                    } else {
                        try {
                            // The bitmap is read subsampled with 160 x 160 requested; null means
                            // it could not be decoded.
                            Bitmap raw = ExifUtil.readSubsampledBitmapFromUri(newUri,
                                    160, 160);
                            if (raw == null) {
                                EventBus.getDefault().post(
                                        new EventCrouton("Disc full or format not recognized ...", Style.ALERT));
                            } else {
                                int w = raw.getWidth();
                                int h = raw.getHeight();

                                int nw = w, nh = h;
                                // Fits the image into a 160 x 160 box, keeping the aspect ratio.
                                // Example: 640 x 480 gives 160 x 120, 300 x 600 gives 80 x 160,
                                // and a square larger than 160 becomes 160 x 160. Images already
                                // inside the box keep their size.
                                if (w > 160 || h > 160) {
                                    nw = 160;
                                    nh = 160;
                                    if (h > w) {
                                        nw = (int) ((double) nw * ((double) w / (double) h));
                                    } else if (w > h) {
                                        nh = (int) ((double) nh * ((double) h / (double) w));
                                    }
                                }

                                final Bitmap thumbsmall = Bitmap.createScaledBitmap(raw, nw, nh, true);

                                ByteArrayOutputStream bosThumb = new ByteArrayOutputStream();
                                // The preview is JPEG at quality 80, and the MD5 of exactly those
                                // bytes becomes the body hash.
                                thumbsmall.compress(Bitmap.CompressFormat.JPEG, 80, bosThumb);
                                bosThumb.flush();
                                byte[] bArrayThumb = bosThumb.toByteArray();
                                Data dataThumb = new Data()
                                        .setBody(bArrayThumb)
                                        .setBodyHash(Utils.computeMD5(bArrayThumb));

                                final Resource res = new Resource()
                                        .setMime("image/jpeg") /* Always saving to JPEG. */
                                        .setPreview(dataThumb);

                                /* Fetch the initial orientation. */
                                res.addToTags(new Tag()
                                        .setK("exif:orientation")
                                        .setV(String.valueOf(ExifUtil.getExifOrientation(newUri))));

                                // The author tag is added only for file URIs; content URIs get
                                // just the orientation tag.
                                if (ContentResolver.SCHEME_FILE.equals(newUri.getScheme())) {
                                    /* Records who took the photo. */
                                    res.addToTags(new Tag()
                                            .setK("meta:author_id")
                                            .setV(String.valueOf(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))));
                                }

                                success = saveNewPhoto(mTargetId, mType, res, newUri);
                            }
                        } catch (IOException ee) {
                            // Send message to interested activities
                            EventBus.getDefault().post(new EventCrouton(ee, Style.ALERT));
                        }
                    }
                }
                return success;
            }
        }

        // Runs on the USERINPUT_DB_WRITER thread group with the picker target captured in
        // showPhotoPickerHavePermissions.
        ProcessPhoto task = new ProcessPhoto(mPhotoPickerTargetId, mPhotoPickerType);
        task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER, uri);
    }

    /**
     * Reads the target object for the given type, adds the resource and writes the object back. It
     * returns what write returns, or absent for an unknown type or an object that can't be read.
     * After a successful write, it copies the original file into the local file of one of the
     * object's resources.
     */
    protected Optional<Object> saveNewPhoto(final long target_id,
                                            final DetailTypeEnum type,
                                            final Resource res,
                                            Uri uriOriginal) {
        Resourcesable fullPointDetail;
        Optional<Object> ret;
        // The detail type picks the offer type to read from: POINT reads points, TOWN reads towns
        // and TRACK reads tracks.
        if (type == DetailTypeEnum.POINT) {
            fullPointDetail = new Resourcesable().read(target_id, FilterableOfferTypeEnum.POINTS);

        } else if (type == DetailTypeEnum.TOWN) {
            fullPointDetail = new Resourcesable().read(target_id, FilterableOfferTypeEnum.TOWNS);

        } else if (type == DetailTypeEnum.TRACK) {
            fullPointDetail = new Resourcesable().read(target_id, FilterableOfferTypeEnum.TRACKS);

        } else {
            ret = Optional.absent();
            return ret;
        }
        if (fullPointDetail.getWrappedObject() == null) {
            ret = Optional.absent();
        } else {
            fullPointDetail.addToResources(res);
            ret = fullPointDetail.write();
            if (ret.isPresent() == true) {
                /* Copy the original file over exactly, keeping its EXIF data. */
                Set<Resource> resSet = null;
                if (ret.get() instanceof Point) {
                    resSet = ((Point)ret.get()).getResources();
                } else if (ret.get() instanceof Track) {
                    resSet = ((Track)ret.get()).getResources();
                } else if (ret.get() instanceof Relation) {
                    resSet = ((Relation)ret.get()).getResources();
                }
                if (resSet != null) {
                    /* Use the resource with the smallest id. */
                    Resource minRes = null;
                    // Picks the resource with the smallest id; for example, ids 7, 3 and 12 give
                    // 3. That resource's id, data version and MIME type name the destination file.
                    for (Resource r : resSet) {
                        if (minRes == null) {
                            minRes = r;
                        } else if (r.getId() < minRes.getId()) {
                            minRes = r;
                        }
                    }
                    try {
                        InputStream inputStream = MyApplication.getInstance().getContentResolver().
                                openInputStream(uriOriginal);
                        File internalFilename = ResourceWrapper.getFile(
                                true,
                                new IdVersion()
                                        .setId(minRes.getId())
                                        .setVersion(minRes.getData_version()),
                                minRes.getMime()
                        );
                        FileOutputStream outputStream = new FileOutputStream(internalFilename);
                        if ((inputStream != null) && (outputStream != null)) {
                            // Copies in 16 KiB chunks (16384 bytes) until read returns -1, writing
                            // only the count read each time. An IOException is printed, and the
                            // save result is still returned.
                            int buffer_size = 1024 * 16;
                            byte[] bytes = new byte[buffer_size];
                            while (true) {
                                int count = inputStream.read(bytes, 0, buffer_size);
                                if (count == -1)
                                    break;
                                outputStream.write(bytes, 0, count);
                            }
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    public boolean isReset() {
        return mIsReset;
    }

    @Override
    public void updateUI() {

    }

    public void setIsReset(boolean isReset) {
        mIsReset = isReset;
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventClickedAddComment ev) {
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        if (page != null) {
            page.handleAddCommentLoggedIn();
        }
        return;
    }

    @Override
    public void addSaveFlagTaskToQueue(SaveFlagTask saveFlagTask) {
        // Tasks are added here while they run and removed through removeSaveFlagTaskFromQueue.
        mSaveFlagTaskQueue.add(saveFlagTask);
    }

    @Override
    public void removeSaveFlagTaskFromQueue(SaveFlagTask saveFlagTask) {
        mSaveFlagTaskQueue.remove(saveFlagTask);
    }

    /** Keep local list updated which tells if currently active flag is on or off. */
    @Override
    public void setCurrentFlag(long resource_id, VoteType voteType, boolean isChecked) {
        // Creates the inner map the first time a resource id is seen; a later call with the same
        // vote type overwrites the earlier value. For example, (42, type value 1, true) followed
        // by (42, 1, false) leaves {42: {1: false}}.
        if (mCurrentFlags.containsKey(resource_id) == false) {
            mCurrentFlags.put(resource_id, new HashMap<Integer, Boolean>());
        }
        mCurrentFlags.get(resource_id).put(voteType.getValue(), isChecked);
    }

    /**
     * Replaces the pager's order list and its track, town and selector data with the loaded
     * ordering, then reapplies the edit mode.
     */
    @Override
    public void onLoadFinishedAfterDrawerClose(Loader<DetailObjectOrder> loader, @Nullable DetailObjectOrder detailObjectOrder) {
        MyBottomSheetViewPager vp = (MyBottomSheetViewPager) getView().findViewById(R.id.view_pager_main_content);
        MyBottomSheetViewPagerAdapter mcadp = (MyBottomSheetViewPagerAdapter) vp.getAdapter();
        mcadp.setOrderList(detailObjectOrder.getOrderList());
        vp.setAllTracks(detailObjectOrder.getAllTracks());
        vp.setAllTowns(detailObjectOrder.getAllTowns());
        vp.setAllSelectors(detailObjectOrder.getAllSelectors());
        vp.setSelector(detailObjectOrder.getSelector());
        // In the hidden bottom sheet state the pager is not scrolled to the active object.
        if (mApi.getBottomSheetState() != BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN) {
            // Scrolls to the object stored as active in preferences, without a version override.
            long id1 = getActiveID();
            DetailTypeEnum type = getActiveType();
            vp.scrollToIdVersion(id1, Optional.<Long>absent(), type, false);
        }
        mEditHandler.setEditMode();
    }

    @Override
    public void onLoaderReset(Loader<DetailObjectOrder> loader) {
        /* No-op. */
    }

    @Override
    public void onTurnEditModeOn() {
    }

    @Override
    public boolean isCurrentlyLoadingTarget() {
        // True while no page is selected or while the selected page's UI is cleared.
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        return ((page == null) || (page.isUiCleared() == true));
    }

    /**
     * These key names must match the literal keys this class reads and writes directly, such as
     * DETAIL_ID, DETAIL_VERSION and DETAIL_EDIT_STATE.
     */
    @Override
    public String getSPActiveId() {
        return "DETAIL_ID";
    }

    @Override
    public String getSPActiveVersion() {
        return "DETAIL_VERSION";
    }

    @Override
    public String getSPEditState() {
        return "DETAIL_EDIT_STATE";
    }

    @Override
    public String getSPActiveIsLastVersion() {
        return "DETAIL_ISLASTVERSION";
    }

    @Override
    public boolean getIsLastVersion() {
        // Defaults to false when the key is absent.
        return SP.getDef().getBoolean("DETAIL_ISLASTVERSION", false);
    }

    @Override
    public String getCanonicalTableName() {
        return "points";
    }

    /**
     * All three are assigned in onActivityCreated; mSPListener is also unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener;
    protected EditHandler mEditHandler;
    private VersionsHandler mVersionsHandler;

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowPointSunriseSunset ev) {
        Log.e("e", "EventShowPointSunriseSunset");
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        if (page != null) {
            BaseFullDetail displayedObject = page.getBaseFullDetail();
            // The selected page's detail is treated as a FullPointDetail. Nothing is shown if the
            // page has no detail or the detail has no point.
            if ((displayedObject == null) || (((FullPointDetail) displayedObject).getPoint() == null)) {
                return;
            }
            Point point = ((FullPointDetail) displayedObject).getPoint();
            String pointName = point.getName();
            // Coordinates are stored as integer microdegrees, so 47123456 becomes 47.123456.
            double lat = (double)point.getLate6() * 1E-6;
            double lon = (double)point.getLone6() * 1E-6;
            com.luckycatlabs.sunrisesunset.dto.Location location =
                    new com.luckycatlabs.sunrisesunset.dto.Location(lat, lon);

            // The time zone name is derived from the same coordinates and passed to the dialog
            // together with the location.
            String timezone = TimeZoneMapper.latLngToTimezoneString(lat, lon);
            PointSunriseSunsetDialog.showDialog(getActivity(), pointName, location, timezone);
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowPointWeather ev) {
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        if (page != null) {
            BaseFullDetail displayedObject = page.getBaseFullDetail();
            if ((displayedObject == null) || (((FullPointDetail) displayedObject).getPoint() == null)) {
                return;
            }
            // Uses the same point lookup as the sunrise/sunset handler, passed to the dialog as a
            // LatLng.
            Point point = ((FullPointDetail) displayedObject).getPoint();
            String pointName = point.getName();
            double lat = (double)point.getLate6() * 1E-6;
            double lon = (double)point.getLone6() * 1E-6;
            LatLng latLng = new LatLng(lat, lon);
            PointWeatherDialog.showDialog(getActivity(), pointName, latLng);
        }
    }

    @Override
    public EditState getEditState() {
        // Defaults to NOT_EDITING when no state is stored.
        EditState editState = EditState.findByValue(SP.getDef().getInt("DETAIL_EDIT_STATE",
                EditState.NOT_EDITING.convert()));
        return editState;
    }

    @Override
    public @Nullable Loader<DetailObjectOrder> onCreateLoader(int id, @Nullable Bundle args) {
        // Returns null when the fragment is detached; otherwise returns a new
        // DetailObjectOrderLoader bound to the activity.
        return (getActivity() == null ? null : new DetailObjectOrderLoader(getActivity()));
    }

    @Override
    public void undoSave(long object_id, DetailTypeEnum type) {
        try {
            final ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            // Reads the user's copy of the object as a point and deletes it only if it is dirty,
            // applying the batch on this thread. At version 1 there is no earlier version to
            // reload, so the marker is removed and the screen goes back; otherwise the page
            // reloads.
            Point p = new PointWrapper().read(object_id, Optional.<Long>absent(), true,
                    true, ReadType.USER);
            if (p!= null) {
                PointWrapper pointwrapper = new PointWrapper(p);
                pointwrapper.deleteIfDirty(oplist);
                Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
                if (p.getVersion() == 1L) {
                    /* First version: remove the marker from the map and leave this page. */
                    MainActivity.sMarkerContainer.removeMarker(object_id);
                    MainActivity ma = (MainActivity) getActivity();
                    if (ma != null) {
                        ma.onBackPressed();
                    }
                } else {
                    mApi.requestReload(object_id, type, true);
                }
            }
        } catch (RemoteException | OperationApplicationException ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public boolean performDeleteVersion (long id, long version) throws RemoteException, OperationApplicationException {
        boolean success = false;
        final ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
        // Returns true only when the requested version was read, produced at least one operation,
        // and the batch applied. A missing point gives false without touching the database.
        Point p = new PointWrapper().read(id,
                Optional.of(version), true, true, ReadType.USER);
        if (p!= null) {
            PointWrapper pointwrapper = new PointWrapper(p);
            pointwrapper.deletePoint(oplist);
        }
        if (oplist.size() > 0) {
            success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
        }
        return success;
    }

    public long getActiveID() {
        // Defaults to 0 when no object is active; the type defaults to POINT.
        return SP.getDef().getLong("DETAIL_ID", 0L);
    }

    public DetailTypeEnum getActiveType() {
        return DetailTypeEnum.findByValue(SP.getDef().getInt("DETAIL_TYPE", DetailTypeEnum.POINT));
    }

    public String getSPPhotoActiveMP() {
        return "DETAIL_MP";
    }

    public boolean isEditingComment() {
        // Editing a comment is stored as the EDITING_REPORT edit state.
        return (SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING) == EditState.EDITING_REPORT.convert());
    }

    public GoogleMap getExtendedMap() {
        return mMapView.getExtendedMap();
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventAddPointAt ev) {
        // Ignored until onActivityCreated has created MyAPI.
        if (mApi == null) {
            return;
        }

        Log.e("e", "Setting Edit Mode in EventAddPoint");
        // The new object gets id 0 and version 0 and carries the tapped coordinates in
        // microdegrees. The transition opens it in this fragment with bottom sheet state 3.
        OptionalKnownDetailData data = new OptionalKnownDetailData();
        data.late6 = ev.getLate6();
        data.lone6 = ev.getLone6();
        data.isLastVersion = true;
        data.resetActivePhoto = true;
        ScreenTransition st = ScreenTransition.builder()
                .detailType(Optional.of(ev.getDetailType()))
                .object_id(0L)
                .object_version(0L)
                .whichFragment(0)
                .bottomSheetState(Optional.of(3))
                .optionalKnownDetailData(data)
                .build();
        mApi.requestScreenTransition(st);

        /* Put the new page into edit mode. */
        Optional<BottomSheetPage> page = mApi.getPageForIdIfExists(0L, ev.getDetailType());
        // If the pager has a page for id 0 of that type, edit mode is stored in preferences and
        // set on the page. Writing DETAIL_EDIT_STATE also triggers this fragment's preference
        // listener, which updates the edit handler and, since the state is not EDITING_REPORT,
        // sets the button to plus.
        if (page.isPresent()) {
            MyBottomSheetPageBase pageBase = (MyBottomSheetPageBase) page.get();
            Log.e("e", "Setting edit mode for id=" + pageBase.displayedId() + " to editing ");
            SP.getDef().edit().putInt("DETAIL_EDIT_STATE", EditState.EDITING_OBJECT).apply();
            pageBase.setMyEditMode(EditState.EDITING_OBJECT);
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventSearch ev) {
        // Only search events carrying this fragment's number are handled.
        if (ev.getFragmentNumber() == fragmentNumber()) {
            initializeSearchView();
            if (mSearchView != null) {
                mSearchView.showSearch();
                showSearchBackdrop();
            }
        }
    }

    private void showSearchBackdrop() {
        // The backdrop starts one screen height below its place (dp times density, so 640 dp at
        // density 3.0 is 1920 px) and slides up to 0 over 300 ms.
        mSearchBackdrop.setTranslationY(MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity);
        mSearchBackdrop.setVisibility(View.VISIBLE);
        ViewPropertyAnimator anim = mSearchBackdrop.animate().setInterpolator(new AccelerateInterpolator()).
                setDuration(300);
        anim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        anim.translationY(0).start();
    }

    private void hideSearchBackdrop() {
        // Stays visible while it slides down by one screen height, and is set to GONE only when
        // the animation ends.
        mSearchBackdrop.setVisibility(View.VISIBLE);
        ViewPropertyAnimator anim = mSearchBackdrop.animate().setInterpolator(new AccelerateInterpolator()).
                setDuration(300);
        anim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSearchBackdrop.setVisibility(View.GONE);
            }
        });
        anim.translationY(MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity).start();
    }

    private AbstractSuggestionsAdapterMap getSearchAdapter() {
        return new MapSuggestionsAdapter(getActivity());
    }

    private void initializeSearchView() {
        if (mSearchView == null) {
            return;
        }

        // A new MapSuggestionsAdapter is installed when there is none or the current adapter
        // belongs to another fragment number; otherwise the existing adapter is kept.
        if (mSearchView.getAdapter() == null) {
            mSearchView.setAdapter(getSearchAdapter());
        } else if ((mSearchView.getAdapter() instanceof AbstractSuggestionsAdapter2) &&
                (((AbstractSuggestionsAdapter2) mSearchView.getAdapter()).getFragmentNumber() != fragmentNumber())) {
            mSearchView.setAdapter(getSearchAdapter());
        } else if ((mSearchView.getAdapter() instanceof MapSuggestionsAdapter) &&
                (((MapSuggestionsAdapter) mSearchView.getAdapter()).getFragmentNumber() != fragmentNumber())) {
            mSearchView.setAdapter(getSearchAdapter());
        }
        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submitted query is trimmed and stored as a recent search on the
                // USERINPUT_DB_WRITER thread group.
                AddRecentSearchQueryTask task = new AddRecentSearchQueryTask(
                        query.trim(), fragmentNumber());
                task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);

                /* Shut down suggestions. */
                mSearchView.dismissSuggestionsAndTint(true);

                Strings.sanitizeSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change stores the text under MAP_SEARCH_QUERY; returning false leaves the
                // default handling to the view.
                SP.getDef().edit().putString("MAP_SEARCH_QUERY", newText).
                        apply();
                return false;
            }
        });

        mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // The backdrop is hidden 100 ms after the search view closes.
                MainActivity.sUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSearchBackdrop();
                    }
                }, 100);
            }
        });
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(final EventSearchResultClicked ev) {
        // Only results for this fragment are handled. The search closes and the stored query is
        // cleared at once, and the transition to the result runs after a 1000 ms delay.
        if (ev.getFragmentNumber() == fragmentNumber()) {
            if (mSearchView != null) {
                mSearchView.closeSearch(true);
                SP.getDef().edit().putString("MAP_SEARCH_QUERY", "").apply();
            }
            MainActivity.sUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    /* Translate the datatype to a DetailTypeEnum. */
                    Datatype datatype = ev.getType();
                    // RELATION maps to TOWN, TRACK to TRACK, and any other datatype to POINT.
                    DetailTypeEnum type = DetailTypeEnum.POINT;
                    if (datatype == Datatype.RELATION) {
                        type = DetailTypeEnum.TOWN;
                    } else if (datatype == Datatype.TRACK) {
                        type = DetailTypeEnum.TRACK;
                    }
                    // An indirect transition with no known detail data and no version, opened with
                    // bottom sheet state 5.
                    ScreenTransition st = ScreenTransition.builder()
                            .type(ScreenTransition.Type.INDIRECT)
                            .whichFragment(0)
                            .detailType(Optional.of(type))
                            .bottomSheetState(Optional.of(5))
                            .optionalKnownDetailData(null)
                            .object_id(ev.getId())
                            .object_version(Optional.<Long>absent())
                            .build();
                    getApi().requestScreenTransition(st);
                }
            }, 1000);
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventSaveResourcesableSucceeded ev) {
        long object_id = ev.getObject_id();
        long object_version = ev.getObject_version();
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        // Only the selected page is updated, and only if it shows the object that was saved.
        if ((page != null) && (page.displayedId() == object_id)) {
            long curVer = SP.getDef().getLong("DETAIL_VERSION", 0L);
            // Accepts the new version when no version is stored or the stored one is exactly the
            // previous version. Example: while version 4 is shown, a save producing version 5
            // passes, but a stored version 3 does not. Preferences then point at the new version
            // as the last one.
            if ((curVer == 0) || (curVer == (object_version - 1))) {
                SP.getDef().edit()
                        .putLong("DETAIL_ID", object_id)
                        .putLong("DETAIL_VERSION", object_version)
                        .putBoolean("DETAIL_ISLASTVERSION", true)
                        .apply();
                // The page drops any version override and reloads only when not editing, so an
                // edit in progress is not replaced.
                if (SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING) ==
                        EditState.NOT_EDITING.convert()) {
                    page.setOverriddenVersion(Optional.<Long>absent());
                    page.reload();
                }
            }
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventReloadPointsUponSyncAdapter ev) {
        // A sync-adapter refresh forces the ordering loader to load again.
        restartLoader();
    }

    public Optional<Long> getSelectedOverriddenVersion() {
        MyBottomSheetPageBase page = (MyBottomSheetPageBase) mApi.getSelectedPage();
        // Absent when no page is selected.
        return (page == null ? Optional.<Long>absent() : page.overriddenVersion());
    }
}
