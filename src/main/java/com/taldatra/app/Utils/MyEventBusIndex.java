/*
 * Builds a fixed table from subscriber classes to the event handler methods they declare, so that
 * EventBus can register a subscriber from this table instead of scanning the class by reflection.
 * The static block fills the table once, when the class is loaded, by passing one
 * SimpleSubscriberInfo per class to putIndex. After that, getSubscriberInfo only reads the table.
 * Each entry names a handler by its method name and event type, along with the thread it runs on;
 * some entries also give priority 0 and a sticky flag. The table takes effect only after an
 * instance is handed to the EventBus builder as an index, and any class without an entry gets null
 * here, which leaves the bus to its own reflection lookup.
 */
package com.taldatra.app.Utils;

import co.com.zenretia.custombottomsheetbehavior.lib.appbar.EventMergedAppBarVisibility;
import co.com.zenretia.custombottomsheetbehavior.lib.appbar.EventScrollAppBarVisibility;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetViewPager;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.API;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetPosition;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetState;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventMapCameraState;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventViewPagerPageSelected;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventViewPagerScrollStateChanged;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.MapViewWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.ViewPagerContentRefresher;
import co.com.zenretia.custombottomsheetbehavior.lib.views.MergedAppBarLayout;
import co.com.zenretia.custombottomsheetbehavior.lib.views.MergedFloatingActionButton;
import co.com.zenretia.custombottomsheetbehavior.lib.views.ScrollAppBarLayout;

import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.PhotoPagerCursorAdapter;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.adapters.detailviews.MyBottomSheetViewPager;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.adapters.navdrawer.NavDrawerHeaderItem;
import com.taldatra.app.adapters.navdrawer.NavDrawerListAdapter;
import com.taldatra.app.adapters.offlinemaps.ExpandableOfflineTilesAdapter;
import com.taldatra.app.fragments.DelayedEventFragment;
import com.taldatra.app.fragments.DetailPhotoFragment;
import com.taldatra.app.fragments.DetailUserFragment;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.fragments.FeedFragment;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.HelpFragment;
import com.taldatra.app.fragments.LeaderboardFragment;
import com.taldatra.app.fragments.OfflineTilesFragment;
import com.taldatra.app.fragments.PhotoMetadataEditFragment;
import com.taldatra.app.fragments.SearchViewFragment;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.fragments.TreeFragment;
import com.taldatra.app.fragments.handlers.VersionsHandler;
import com.taldatra.app.fragments.resupply.OrdersFragment;
import com.taldatra.app.fragments.resupply.ResupplyCartFragment;
import com.taldatra.app.fragments.resupply.ResupplyCollectionsFragment;
import com.taldatra.app.fragments.resupply.ResupplyOrderFragment;
import com.taldatra.app.fragments.resupply.ResupplyProductListFragment;
import com.taldatra.app.intro.FragmentTrailPicker;
import com.taldatra.app.intro.IntroActivity;
import com.taldatra.app.intro.SubTypePagerAdapter;
import com.taldatra.app.intro.TrailsPagerAdapter;
import com.taldatra.app.mapping.markers.MarkerContainer;
import com.taldatra.app.services.download.services.DownloadTask;
import com.taldatra.app.services.location.GpsState;
import com.taldatra.app.util.Events.EventAddOrUpdatePointMarker;
import com.taldatra.app.util.Events.EventAddOrUpdateTownMarker;
import com.taldatra.app.util.Events.EventAddPoint;
import com.taldatra.app.util.Events.EventAddPointAt;
import com.taldatra.app.util.Events.EventAddVariantToCart;
import com.taldatra.app.util.Events.EventAnimationFinished;
import com.taldatra.app.util.Events.EventBottomSheetViewPagerScrollState;
import com.taldatra.app.util.Events.EventCancelAllMapDownloads;
import com.taldatra.app.util.Events.EventClickMapLayers;
import com.taldatra.app.util.Events.EventClickedAddComment;
import com.taldatra.app.util.Events.EventClickedBottomSheet;
import com.taldatra.app.util.Events.EventCollectionClicked;
import com.taldatra.app.util.Events.EventCompassUpdate;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventDumpHelp;
import com.taldatra.app.util.Events.EventEtaDatePicked;
import com.taldatra.app.util.Events.EventForceFabToState;
import com.taldatra.app.util.Events.EventForceReloadFragment;
import com.taldatra.app.util.Events.EventInvalidateCurrentTiles;
import com.taldatra.app.util.Events.EventInvalidateOptionsMenu;
import com.taldatra.app.util.Events.EventInventoryReceived;
import com.taldatra.app.util.Events.EventLaunchBrowser;
import com.taldatra.app.util.Events.EventLocationUpdate;
import com.taldatra.app.util.Events.EventMinutelyTimer;
import com.taldatra.app.util.Events.EventObjectDownSynced;
import com.taldatra.app.util.Events.EventPdfNextPage;
import com.taldatra.app.util.Events.EventPdfPreviousPage;
import com.taldatra.app.util.Events.EventPhotoMetaEditReload;
import com.taldatra.app.util.Events.EventProductClicked;
import com.taldatra.app.util.Events.EventPurchaseComplete;
import com.taldatra.app.util.Events.EventRefreshMapPoints;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.app.util.Events.EventRefreshVersionsPopup;
import com.taldatra.app.util.Events.EventReloadCart;
import com.taldatra.app.util.Events.EventReloadCollections;
import com.taldatra.app.util.Events.EventReloadFeed;
import com.taldatra.app.util.Events.EventReloadMapOrdering;
import com.taldatra.app.util.Events.EventReloadPointsUponSyncAdapter;
import com.taldatra.app.util.Events.EventReloadProducts;
import com.taldatra.app.util.Events.EventResetMapWithNewTrail;
import com.taldatra.app.util.Events.EventSaveResourcesableSucceeded;
import com.taldatra.app.util.Events.EventScrollElevToMe;
import com.taldatra.app.util.Events.EventScrollFeedToPosition;
import com.taldatra.app.util.Events.EventScrollList;
import com.taldatra.app.util.Events.EventScrollListAndShow;
import com.taldatra.app.util.Events.EventSearch;
import com.taldatra.app.util.Events.EventSearchResultClicked;
import com.taldatra.app.util.Events.EventSearchSuggestionClicked;
import com.taldatra.app.util.Events.EventSecondlyTimer;
import com.taldatra.app.util.Events.EventShippingIdClicked;
import com.taldatra.app.util.Events.EventShippingLoaded;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnElevProfile;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.Events.EventShowPointSunriseSunset;
import com.taldatra.app.util.Events.EventShowPointWeather;
import com.taldatra.app.util.Events.EventShowProfilePhotoPicker;
import com.taldatra.app.util.Events.EventSyncFailureNetwork;
import com.taldatra.app.util.Events.EventSyncSuccess;
import com.taldatra.app.util.Events.EventTrySilentSignin;
import com.taldatra.app.util.Events.EventUpdatePointProxyId;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;
import com.taldatra.app.widgets.views.TickPlusFab;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Implements the library's index interface, whose single method is getSubscriberInfo. Every entry
 * below passes true as the second SimpleSubscriberInfo argument, which is the library's
 * superclass-check flag.
 */
public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class. It is written only during static initialisation through
     * putIndex and is only read afterwards, so class-initialisation ordering lets lookups from any
     * thread see the completed map.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // This must run before the first putIndex call below, because putIndex writes into this
        // map and the field has no initialiser of its own.
        SUBSCRIBER_INDEX = new HashMap<>();

        // Entries without a ThreadMode use the library default, POSTING. As a result, the
        // EventCancelAllMapDownloads handler runs on whichever thread posted the event.
        putIndex(new SimpleSubscriberInfo(ExpandableOfflineTilesAdapter.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventCancelAllMapDownloads.class),
        }));

        // Two onEvent overloads in one class are told apart by their event parameter. The library
        // resolves each entry with the method name plus the event type, so the previous-page and
        // next-page entries map to two separate methods.
        putIndex(new SimpleSubscriberInfo(PhotoPagerCursorAdapter.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventPdfPreviousPage.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventPdfNextPage.class, ThreadMode.MAIN),
        }));

        // ResupplyCartFragment and OrdersFragment both register for EventReloadCart. One post of
        // that event reaches each of them that is registered at the time, on the main thread.
        putIndex(new SimpleSubscriberInfo(ResupplyCartFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventReloadCart.class, ThreadMode.MAIN),
        }));

        // The five-argument form also sets priority and sticky. Priority 0 keeps the default, and
        // true makes registration deliver the most recent event of that type posted with
        // postSticky. MainActivity therefore receives the latest EventLaunchBrowser, EventCrouton
        // or GpsState even if it was posted before the activity registered; its other seven
        // handlers get only events posted after registration.
        putIndex(new SimpleSubscriberInfo(MainActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventTrySilentSignin.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventLaunchBrowser.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventCrouton.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventAnimationFinished.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", GpsState.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventAddPoint.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventInvalidateOptionsMenu.class),
            new SubscriberMethodInfo("onEvent", EventScrollListAndShow.class),
            new SubscriberMethodInfo("onEvent", EventDetailReload.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventDetailUserReloadUser.class, ThreadMode.MAIN),
        }));

        // MyMapViewWithLoading handles ten event types, and all of them arrive on the main thread
        // except EventMinutelyTimer. That handler runs on the posting thread, which is the main
        // thread only when the poster is on it.
        putIndex(new SimpleSubscriberInfo(MyMapViewWithLoading.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventCompassUpdate.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventLocationUpdate.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventUpdatePointProxyId.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShowOnMap.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventResetMapWithNewTrail.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventMinutelyTimer.class),
            new SubscriberMethodInfo("onEvent", EventRefreshMapTracks.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventRefreshMapPoints.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventAddOrUpdatePointMarker.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventAddOrUpdateTownMarker.class, ThreadMode.MAIN),
        }));

        // EventMinutelyTimer reaches this fragment, MyMapViewWithLoading, LeaderboardFragment and
        // NavDrawerListAdapter, each on the posting thread. Both sync outcome events,
        // EventSyncSuccess and EventSyncFailureNetwork, are also delivered here on the posting
        // thread.
        putIndex(new SimpleSubscriberInfo(FeedFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventMinutelyTimer.class),
            new SubscriberMethodInfo("onEvent", EventReloadFeed.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventScrollFeedToPosition.class),
            new SubscriberMethodInfo("onEvent", EventSyncSuccess.class),
            new SubscriberMethodInfo("onEvent", EventSyncFailureNetwork.class),
        }));

        // EventRefreshVersionsPopup has only this subscriber in the table and is delivered on the
        // main thread.
        putIndex(new SimpleSubscriberInfo(VersionsHandler.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventRefreshVersionsPopup.class, ThreadMode.MAIN),
        }));

        // EventAnimationFinished goes to this fragment and to MainActivity, both on the main
        // thread and without sticky replay, so an instance that registers after the post misses
        // it.
        putIndex(new SimpleSubscriberInfo(DelayedEventFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventAnimationFinished.class, ThreadMode.MAIN),
        }));

        // EventInventoryReceived is sticky here and in TrailsPagerAdapter. Either adapter receives
        // the last inventory posted with postSticky as soon as it registers, even if the adapter
        // was created after the post.
        putIndex(new SimpleSubscriberInfo(SubTypePagerAdapter.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventInventoryReceived.class, ThreadMode.MAIN, 0, true),
        }));

        // EventObjectDownSynced has only this subscriber in the table and runs on the main thread.
        putIndex(new SimpleSubscriberInfo(MyBottomSheetPageBase.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventObjectDownSynced.class, ThreadMode.MAIN),
        }));

        // The method name string must match the declared handler exactly, which here is
        // onEventMainThread rather than onEvent. A mismatch makes the library throw when this
        // class first registers, not when the table is built. EventDetailUserReloadUser is sticky
        // here but not in MainActivity, so only this fragment gets a replay of the last one.
        putIndex(new SimpleSubscriberInfo(DetailUserFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEventMainThread", EventForceReloadFragment.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventDetailUserReloadUser.class, ThreadMode.MAIN, 0, true),
        }));

        // EventBottomSheetState has five subscribers in this table. Only this one and
        // ViewPagerContentRefresher take it as sticky, so only those two receive the last posted
        // state when they register.
        putIndex(new SimpleSubscriberInfo(MapViewWithLoading.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventBottomSheetState.class, ThreadMode.MAIN, 0, true),
        }));

        // GoogleMapFragment takes eleven event types, all on the main thread. It shares
        // EventSearch with SearchViewFragment, EventSaveResourcesableSucceeded with
        // CommentsAdapter and DetailPhotoFragment, and EventReloadPointsUponSyncAdapter with
        // MarkerContainer.
        putIndex(new SimpleSubscriberInfo(GoogleMapFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventClickMapLayers.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventReloadMapOrdering.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventInvalidateCurrentTiles.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventClickedAddComment.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShowPointSunriseSunset.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShowPointWeather.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventAddPointAt.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventSearch.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventSearchResultClicked.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventSaveResourcesableSucceeded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventReloadPointsUponSyncAdapter.class, ThreadMode.MAIN),
        }));

        // EventBottomSheetPosition is sticky both here and in TickPlusFab, so a button that
        // registers after the sheet has moved receives the last posted position straight away.
        // EventForceFabToState is likewise replayed on registration.
        putIndex(new SimpleSubscriberInfo(MergedFloatingActionButton.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventBottomSheetPosition.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventForceFabToState.class, ThreadMode.MAIN, 0, true),
        }));

        // The sticky visibility event lets an app bar that registers late receive the last
        // visibility that was posted.
        putIndex(new SimpleSubscriberInfo(MergedAppBarLayout.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventMergedAppBarVisibility.class, ThreadMode.MAIN, 0, true),
        }));

        // CommentsAdapter receives EventSaveResourcesableSucceeded on the main thread, alongside
        // GoogleMapFragment and DetailPhotoFragment.
        putIndex(new SimpleSubscriberInfo(CommentsAdapter.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventSaveResourcesableSucceeded.class, ThreadMode.MAIN),
        }));

        // Both handlers here are sticky. A newly registered TickPlusFab is therefore called at
        // once with the last pager scroll state and the last sheet position, if either was posted
        // sticky.
        putIndex(new SimpleSubscriberInfo(TickPlusFab.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventBottomSheetViewPagerScrollState.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventBottomSheetPosition.class, ThreadMode.MAIN, 0, true),
        }));

        // The sticky flag has the same effect as for MergedAppBarLayout: a late registrant
        // receives the last EventScrollAppBarVisibility that was posted sticky.
        putIndex(new SimpleSubscriberInfo(ScrollAppBarLayout.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventScrollAppBarVisibility.class, ThreadMode.MAIN, 0, true),
        }));

        // EventSecondlyTimer has only this subscriber in the table and runs on the posting thread.
        putIndex(new SimpleSubscriberInfo(NavDrawerHeaderItem.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventSecondlyTimer.class),
        }));

        // EventViewPagerPageSelected also reaches BottomSheetViewPagerWithLoading. Neither handler
        // here is sticky, so only events posted after registration arrive.
        putIndex(new SimpleSubscriberInfo(BottomSheetViewPager.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventViewPagerPageSelected.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventBottomSheetState.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(TrailsPagerAdapter.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventInventoryReceived.class, ThreadMode.MAIN, 0, true),
        }));

        // MarkerContainer and GoogleMapFragment both get EventReloadPointsUponSyncAdapter on the
        // main thread.
        putIndex(new SimpleSubscriberInfo(MarkerContainer.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventReloadPointsUponSyncAdapter.class, ThreadMode.MAIN),
        }));

        // API is one of the three non-sticky EventBottomSheetState subscribers, together with
        // BottomSheetViewPager and MyBottomSheetViewPager.
        putIndex(new SimpleSubscriberInfo(API.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventBottomSheetState.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ResupplyCollectionsFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventReloadCollections.class, ThreadMode.MAIN),
        }));

        // EventShowOnMap is handled here and in MyMapViewWithLoading, and EventShowOnElevProfile
        // here and in ElevProfileFragment. The bus calls every registered subscriber of the posted
        // type, and because all entries use priority 0, none is placed ahead of another by
        // priority.
        putIndex(new SimpleSubscriberInfo(FragmentSwitchingActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventShowOnMap.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShowOnElevProfile.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShowFragment.class, ThreadMode.MAIN),
        }));

        // EventForceReloadFragment is shared with DetailUserFragment and FragmentTrailPicker.
        // EventScrollList has no ThreadMode, so it runs on the posting thread.
        putIndex(new SimpleSubscriberInfo(TreeFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventForceReloadFragment.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventScrollList.class),
        }));

        // IntroActivity and MainActivity both take EventCrouton as sticky, so whichever registers
        // receives the last one posted with postSticky.
        putIndex(new SimpleSubscriberInfo(IntroActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventCrouton.class, ThreadMode.MAIN, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(BottomSheetViewPagerWithLoading.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventViewPagerPageSelected.class, ThreadMode.MAIN),
        }));

        // LeaderboardFragment is one of four EventMinutelyTimer subscribers, all on the posting
        // thread.
        putIndex(new SimpleSubscriberInfo(LeaderboardFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventMinutelyTimer.class),
        }));

        // SearchViewFragment shares EventSearch with GoogleMapFragment, and both get it on the
        // main thread.
        putIndex(new SimpleSubscriberInfo(SearchViewFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventSearchSuggestionClicked.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventSearch.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PhotoMetadataEditFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventPhotoMetaEditReload.class, ThreadMode.MAIN),
        }));

        // EventPurchaseComplete goes to DownloadTask and OfflineTilesFragment on the posting
        // thread, so both handlers run on whatever thread posted the purchase result.
        putIndex(new SimpleSubscriberInfo(DownloadTask.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventPurchaseComplete.class),
        }));

        // MyBottomSheetViewPager takes EventClickedBottomSheet and a non-sticky
        // EventBottomSheetState, both on the main thread.
        putIndex(new SimpleSubscriberInfo(MyBottomSheetViewPager.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventClickedBottomSheet.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventBottomSheetState.class, ThreadMode.MAIN),
        }));

        // NavDrawerListAdapter takes EventMinutelyTimer on the posting thread, while
        // NavDrawerHeaderItem takes the secondly timer.
        putIndex(new SimpleSubscriberInfo(NavDrawerListAdapter.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventMinutelyTimer.class),
        }));

        putIndex(new SimpleSubscriberInfo(OfflineTilesFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventPurchaseComplete.class),
        }));

        // DetailPhotoFragment is the third EventSaveResourcesableSucceeded subscriber, on the main
        // thread.
        putIndex(new SimpleSubscriberInfo(DetailPhotoFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventSaveResourcesableSucceeded.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(OrdersFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventReloadCart.class, ThreadMode.MAIN),
        }));

        // EventScrollElevToMe is sticky only for this subscriber, so a freshly registered profile
        // receives the last request. EventRefreshMapTracks is shared with MyMapViewWithLoading.
        putIndex(new SimpleSubscriberInfo(ElevProfileFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventRefreshMapTracks.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShowOnElevProfile.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventScrollElevToMe.class, ThreadMode.MAIN, 0, true),
        }));

        // ResupplyOrderFragment takes six event types, all on the main thread and none sticky.
        putIndex(new SimpleSubscriberInfo(ResupplyOrderFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventEtaDatePicked.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShippingLoaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventShippingIdClicked.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventCollectionClicked.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventProductClicked.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onEvent", EventAddVariantToCart.class, ThreadMode.MAIN),
        }));

        // EventDumpHelp has only this subscriber in the table.
        putIndex(new SimpleSubscriberInfo(HelpFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventDumpHelp.class, ThreadMode.MAIN),
        }));

        // EventReloadProducts has only this subscriber in the table and runs on the main thread.
        putIndex(new SimpleSubscriberInfo(ResupplyProductListFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventReloadProducts.class, ThreadMode.MAIN),
        }));

        // EventShowProfilePhotoPicker has only this subscriber in the table and runs on the main
        // thread.
        putIndex(new SimpleSubscriberInfo(SettingsFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventShowProfilePhotoPicker.class, ThreadMode.MAIN),
        }));

        // All three handlers here are sticky. Registering a ViewPagerContentRefresher immediately
        // replays the last camera state, pager scroll state and sheet state that were posted with
        // postSticky.
        putIndex(new SimpleSubscriberInfo(ViewPagerContentRefresher.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventMapCameraState.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventViewPagerScrollStateChanged.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("onEvent", EventBottomSheetState.class, ThreadMode.MAIN, 0, true),
        }));

        // FragmentTrailPicker is the third EventForceReloadFragment subscriber, on the main
        // thread.
        putIndex(new SimpleSubscriberInfo(FragmentTrailPicker.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", EventForceReloadFragment.class, ThreadMode.MAIN),
        }));

    }

    /**
     * The key is the class the info reports as its subscriber. Because HashMap.put overwrites, a
     * second entry for the same class would replace the first one.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * The bus calls this while collecting a subscriber's handlers. A class key matches only that
     * exact class, so a subclass of an indexed type that has no entry of its own gets null.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // A non-null result gives the bus the handler list that was built in the static block.
        if (info != null) {
            return info;
        } else {
            // Null tells the bus this index has nothing for the class, leaving the class to any
            // other index or to reflection.
            return null;
        }
    }
}
