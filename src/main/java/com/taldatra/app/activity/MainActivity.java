/*
 * Main screen that connects the app's fragments, background services and the EventBus.
 * attachBaseContext and onCreate set up the static UI handler, marker container, configuration,
 * API client, billing handler and preference listener, and start the download and inventory
 * services. onResume registers on the bus, starts location and schedules minute and second timer
 * events; onPause undoes each of these. Menu and XML click handlers check for a finished initial
 * sync and a signed-in user before editing, then change edit state in preferences or start
 * background tasks. Croutons posted while the drawer or a fragment exit is animating are held
 * until the matching EventAnimationFinished event arrives.
 */
package com.taldatra.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.panorama.Panorama;
import com.google.android.gms.security.ProviderInstaller;
import com.google.common.base.Optional;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.detailviews.MyAPIIf;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.adapters.filter.FilterFeedPopupAdapter;
import com.taldatra.app.adapters.filter.FilterListPopupAdapter;
import com.taldatra.app.asynctasks.DeleteObjectTask;
import com.taldatra.app.asynctasks.DeleteResourceTask;
import com.taldatra.app.asynctasks.DeleteVersionTask;
import com.taldatra.app.asynctasks.FailureCallback;
import com.taldatra.app.asynctasks.RotatePhotoTask;
import com.taldatra.app.asynctasks.SaveAnalyticsTask;
import com.taldatra.app.asynctasks.SuccessCallback;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.fragments.BaseFragment;
import com.taldatra.app.fragments.DetailPhotoFragment;
import com.taldatra.app.fragments.DetailUserFragment;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.IfBaseFragment;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.SearchViewFragment;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.fragments.TreeFragment;
import com.taldatra.app.fragments.WikiFragment;
import com.taldatra.app.fragments.dialogs.GpsOrCenterOfMapDialog;
import com.taldatra.app.fragments.dialogs.ItemPickerDialog;
import com.taldatra.app.fragments.dialogs.LocalLoginDialog;
import com.taldatra.app.fragments.dialogs.LocationPermissionNeverAskDialog;
import com.taldatra.app.fragments.dialogs.PhotoMetadataDialog;
import com.taldatra.app.fragments.handlers.EditHandlingFragment;
import com.taldatra.app.fragments.handlers.SnackbarHandler;
import com.taldatra.app.fragments.handlers.VersionsHandlingFragment;
import com.taldatra.app.intro.IabActivity;
import com.taldatra.app.intro.IabHandler;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.mapping.markers.MarkerContainer;
import com.taldatra.app.mapping.tiles.CustomCombinedProvider;
import com.taldatra.app.mapping.tiles.GoogleMapLayer;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.services.download.services.DownloadService;
import com.taldatra.app.services.location.GpsState;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.services.shaperecorder.LocationUpdatesService;
import com.taldatra.app.services.shopping.InventoryDownloaderService;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.CroutonUtil;
import com.taldatra.app.util.DependentEvent;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventAddPoint;
import com.taldatra.app.util.Events.EventAnimationFinished;
import com.taldatra.app.util.Events.EventClickMapLayers;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventDependentEvent;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventInvalidateCurrentTiles;
import com.taldatra.app.util.Events.EventInvalidateOptionsMenu;
import com.taldatra.app.util.Events.EventLaunchBrowser;
import com.taldatra.app.util.Events.EventMinutelyTimer;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.app.util.Events.EventScrollList;
import com.taldatra.app.util.Events.EventScrollListAndShow;
import com.taldatra.app.util.Events.EventSearch;
import com.taldatra.app.util.Events.EventSecondlyTimer;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowPointWeather;
import com.taldatra.app.util.Events.EventShowProfilePhotoPicker;
import com.taldatra.app.util.Events.EventSyncFailureNetwork;
import com.taldatra.app.util.Events.EventTrySilentSignin;
import com.taldatra.app.util.FromXML;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.app.widgets.ConfigurationAwareListPopupWindow;
import com.taldatra.app.widgets.ConfigurationChangeManager;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;
import com.taldatra.app.widgets.preset.PresetView;
import com.taldatra.hamp.type.AnalyticsSubmit;
import com.taldatra.hamp.type.AnalyticsType;
import com.taldatra.hamp.type.Selector;
import com.onegravity.rteditor.RTManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import icepick.State;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Implements IabActivity, so the billing code can reach the activity, its IabHandler and the trail
 * selection callbacks near the end of this class.
 */
public class MainActivity extends DrawerActivity implements IabActivity {
    public static final boolean RESIZE_TOOLBAR_IN_ONCREATE = false;
    private static final String TAG = "MainActivity";
    /**
     * Static, but onCreate builds a new client each time, so the newest activity instance replaces
     * it. onStart connects it and onStop disconnects it.
     */
    public static GoogleApiClient mClient;
    /**
     * Request code that onActivityResult checks to pick out invitation results.
     */
    public static final int REQUEST_INVITE = 9871;

    /**
     * Returns the handler that onCreate creates. It is null until the first onCreate runs, and
     * later instances replace it.
     */
    public static SnackbarHandler getSnackbarHandler() {
        return mSnackbarHandler;
    }

    /**
     * Set in attachBaseContext, which runs on the main thread, so posted runnables such as the
     * timer chains run there too.
     */
    public static Handler sUiHandler = null;
    /**
     * Created in attachBaseContext with this activity. onClickLogout moves the signed-in user's
     * marker id through it.
     */
    public static MarkerContainer sMarkerContainer = null;
    /**
     * Set from resources in onCreate and refreshed in onConfigurationChanged. sDensity is 0 until
     * onCreate runs.
     */
    public static Configuration sConfiguration = null;
    public static float sDensity = 0;
    /**
     * Gets every configuration change together with the density that onCreate recorded. The
     * density is not read again on a change.
     */
    public static final ConfigurationChangeManager sConfigurationChangeManager = new ConfigurationChangeManager();
    private static SnackbarHandler mSnackbarHandler;

    /**
     * Set to the newest instance in onCreate and returned by getSelf. Nothing in this class clears
     * it.
     */
    private static MainActivity sMainActivity;
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener;
    /**
     * Holds croutons that are waiting for an animation to end. onEvent(EventCrouton) adds to it,
     * and onEvent(EventAnimationFinished) shows and removes entries in insertion order.
     */
    private List<DependentEvent> mDependentEventStack = new ArrayList<>();
    /**
     * Cache of tile providers keyed by overlay hash. Access goes through the synchronized
     * getMapTileProvider, and entries are never removed.
     */
    private static final Map<Integer, CustomCombinedProvider> sMapTileProviders = new HashMap<Integer, CustomCombinedProvider>();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Bound while visible: the shape recorder then follows RECORDING_SHAPE_STATE, and goes to the
     * foreground only when this screen leaves during a recording.
     */
    private final ServiceConnection mShapeRecorderConnection = new ServiceConnection() {
        // Neither callback keeps the binder. The binding made in onStart and released in onStop is
        // the only effect this connection has here.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Synchronized on the class, so concurrent callers with the same overlay hash get one shared
     * provider. Example: the first call for hash 42 builds and caches a provider, and later calls
     * for 42 return that same object, even for a different overlay with an equal hash. If the
     * constructor throws SQLException, nothing is cached and the next call tries again.
     */
    public static synchronized CustomCombinedProvider getMapTileProvider(OfflineOverlayLayer oll) throws SQLException {
        CustomCombinedProvider ctp;
        final int hash = oll.getHash();
        ctp = sMapTileProviders.get(hash);
        if (ctp == null) {
            ctp = new CustomCombinedProvider(oll);
            sMapTileProviders.put(hash, ctp);
        }

        return ctp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // The null check covers results that arrive before onCreate has created the handler.
        if (mIabHandler != null && mIabHandler.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else if (requestCode == REQUEST_INVITE) {
            // Invitation ids are only logged, and only when the invite screen reports RESULT_OK.
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                for (String id : ids) {
                    Log.d(TAG, "onActivityResult: sent invitation " + id);
                }
            }
        } else if (requestCode == Constants.DETAIL_TRACK_FILE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The GPX file picked for a track: the preset view of the page on show asked for it.
            final GoogleMapFragment gmf = (GoogleMapFragment) getFragmentManager().findFragmentByTag(String.valueOf(CASE_MAP));
            // The picked file goes to the PresetView of the map fragment's selected page. If there
            // is no map fragment or no selected page, the picked URI is dropped.
            if (gmf != null && gmf.getApi().getSelectedPage() != null) {
                ((PresetView) gmf.getApi().getSelectedPage().getView().findViewById(R.id.presetView)).processPickedFile(data.getData());
            }
        }
    }

    @Override
    public void startActivityForResult(Intent i, int request) {
        Intent injected = (i == null ? new Intent() : i);
        super.startActivityForResult(injected, request);
    }

    /**
     * Null until onCreateOptionsMenu first runs.
     */
    public Menu getMenu() {
        return mOptionsMenu;
    }

    public boolean isDrawerAnimating() {
        // Drawer states 1 and 2 count as moving. Any other value, including 0, lets croutons show
        // at once.
        return (mDrawerState == 1 || mDrawerState == 2);
    }

    public boolean isAnyFragmentAnimatingExit() {
        // Checks fragments tagged "0" to "19", the string form of the CASE_ indexes used elsewhere
        // as fragment tags, and returns true at the first one that is animating its exit.
        FragmentManager fm = getFragmentManager();
        for (int i = 0; i <= 19; i++) {
            Fragment f = fm.findFragmentByTag(String.valueOf(i));
            // hack
            if (!(f instanceof GoogleMapFragment)) {
                final BaseFragment baseFragment = (BaseFragment) f;
                if (baseFragment != null && baseFragment.isFragmentAnimatingExit()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Protected so that subclasses can queue their own dependent events.
     * onEvent(EventAnimationFinished) only shows EventDependentEvent entries.
     */
    protected void addToDependentEventStack(DependentEvent ev) {
        mDependentEventStack.add(ev);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventTrySilentSignin ev) {
        // Despite the event's name, this always shows the login dialog, with the event's rationale
        // and success callback.
        LocalLoginDialog.showLoginDialog(this, ev.getRationale(), ev.getLoginSuccessCallback());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventLaunchBrowser ev) {
        // The subscription is sticky, so an event posted before onResume registers is delivered
        // when registration happens. With no network an alert crouton is shown instead of starting
        // the intent.
        if (!NetworkUtils.isAnyNetworkAvailable()) {
            EventBus.getDefault().post(new EventCrouton("No network...", Style.ALERT));
        } else {
            startActivity(ev.getIntent());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final EventCrouton eventCrouton) {
        // Removing the sticky copy first keeps a later register in onResume from showing the same
        // crouton again.
        EventBus.getDefault().removeStickyEvent(eventCrouton);
        // The drawer check comes first. A crouton posted while both the drawer and a fragment exit
        // are moving waits for the DRAWER finish only.
        if (isDrawerAnimating()) {
            addToDependentEventStack(new EventDependentEvent<>(eventCrouton, new EventAnimationFinished(EventAnimationFinished.AnimationType.DRAWER)));
        } else if (isAnyFragmentAnimatingExit()) {
            addToDependentEventStack(new EventDependentEvent<>(eventCrouton, new EventAnimationFinished(EventAnimationFinished.AnimationType.FRAGMENT_EXIT)));
        } else {
            CroutonUtil.showCrouton(this, eventCrouton);
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventAnimationFinished ev) {
        // The explicit iterator lets matched entries be removed inside the loop without a
        // ConcurrentModificationException.
        for (final Iterator<DependentEvent> iterator = mDependentEventStack.iterator(); iterator.hasNext(); ) {
            final DependentEvent e = iterator.next();
            // An entry is processed only when its dependency's animation type equals the finished
            // type. Example: a crouton queued during a drawer slide stays through a FRAGMENT_EXIT
            // finish and is shown on the next DRAWER finish.
            if (e.getDependency() instanceof EventAnimationFinished
                    && ((EventAnimationFinished) e.getDependency()).getAnimationType() == EventAnimationFinished.AnimationType.DRAWER
                    && ev.getAnimationType() == EventAnimationFinished.AnimationType.DRAWER) {
            } else if (e.getDependency() instanceof EventAnimationFinished
                    && ((EventAnimationFinished) e.getDependency()).getAnimationType() == EventAnimationFinished.AnimationType.FRAGMENT_EXIT
                    && ev.getAnimationType() == EventAnimationFinished.AnimationType.FRAGMENT_EXIT) {
            } else {
                // these don't match
                continue;
            }

            // Every entry this class queues wraps an EventCrouton, so the cast holds for those
            // entries. Entries of other types are logged and stay in the list.
            if (e instanceof EventDependentEvent) {
                CroutonUtil.showCrouton(this, (EventCrouton) ((EventDependentEvent) e).getData());
                iterator.remove();
            } else {
                Log.e("e", "no onloadfinished dependency");
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(GpsState gpsState) {
        if (mOptionsMenu != null) {
            MenuItem menuItem = null;
            if (null != menuItem) {
                GpsState oldState = GpsState.findByValue(menuItem.getIcon().getLevel());
                GpsState newState = EventBus.getDefault().getStickyEvent(GpsState.class);
                if (oldState == null || oldState != newState) {
                    supportInvalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the handler and marker container exist before any code in
        // onCreate or its callbacks uses them, such as the delayed keyboard close in the rating
        // form listener.
        super.attachBaseContext(base);
        // This can happen here because it doesn't depend on any views etc.
        sUiHandler = new Handler();
        sMarkerContainer = new MarkerContainer(this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The static configuration is updated before listeners are notified, so anything that
        // reads sConfiguration during the callback sees the new value.
        sConfiguration = configuration;
        sConfigurationChangeManager.configurationChanged(this, configuration, sDensity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnect and unbindService in onStop. BIND_AUTO_CREATE creates the
        // recorder service if it is not already running. The unbind in onStop relies on this bind
        // having happened, because unbinding a connection that is not bound throws.
        mClient.connect();
        bindService(new Intent(this, LocationUpdatesService.class), mShapeRecorderConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // disable state saving; we will have to recreate our state ourselves.
        super.onCreate(null);
        // Crashlytics is set up before logUser, so the user identifier and name are attached to an
        // initialized kit.
        Fabric.with(this, new Crashlytics());
        logUser();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mSnackbarHandler = new SnackbarHandler(this);
        // Each new instance replaces the static snackbar handler and self reference that other
        // classes read.
        sMainActivity = this;

        if (Build.VERSION.SDK_INT >= 19) {
        }

        // The client adds only the Panorama API. Its callbacks only log, and no code path here
        // waits for onConnected.
        mClient = new GoogleApiClient.Builder(this,
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.i(TAG, "connection suspended: " + cause);
                    }
                }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Log.i(TAG, "connection failed: " + connectionResult);
            }
        })
                .addApi(Panorama.API)
                .build();

        // initializeIab may later replace this handler. onDestroy disposes whichever one is
        // current.
        mIabHandler = new IabHandler(this);
        sConfiguration = getResources().getConfiguration();
        sDensity = getResources().getDisplayMetrics().density;

        Intent downloadService;
        // Started through the application context with type extra 2 on every create, whatever the
        // network state.
        downloadService = new Intent(MyApplication.getInstance(), DownloadService.class);
        downloadService.putExtra("type", 2);
        MyApplication.getInstance().startService(downloadService);

        final long last_successfuL_inventory_download = SP.getDef().getLong("LAST_SUCCESSFULL_INVENTORY_DOWNLOAD", 0);
        // Throttles the inventory download to once per 86,400,000 ms (24 hours) since the stored
        // success time. Example: with the default of 0 the difference is the whole current epoch
        // time, so a fresh install always starts it.
        if (System.currentTimeMillis() - last_successfuL_inventory_download >= 86400000L) {
            Intent intentService = new Intent(MyApplication.getInstance(), InventoryDownloaderService.class);
            intentService.putExtra("type", 0);
            MyApplication.getInstance().startService(intentService);
        }

        // close keyboard (don't reopen search view)
        Keyboard.close(this);
        NetworkUtils.setNetworkStateReceiver(false);

        // ProviderInstaller.installIfNeeded is synchronous, so onCreate waits here until the
        // provider check finishes.
        checkAndUpdateAndroidSecurityProvider();

        // Check device for Play Services APK.
        String regid = "";
        // regid is only logged. getRegistrationId returns an empty string when nothing is stored
        // or the app version changed.
        if (checkPlayServices()) {
            regid = getRegistrationId(getApplicationContext());
            Log.e("e", "regid=" + regid);
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }

        // On the first run the current version name is recorded as already shown. On every later
        // run showChangelog is called.
        if (SP.getDef().getBoolean("IS_FIRST_APP_RUN", true)) {
            SP.getDef().edit().putBoolean("IS_FIRST_APP_RUN", false).apply();
            SP.getDef().edit().putString("CHANGELOG_SHOWN_VERSION", Utils.getVersionName(this)).apply(); // so that changelog wont show on first install
        } else {
            Utils.showChangelog(this);
        }

        // The stored list must be modifiable, because missing built-in layers are appended to it.
        List<MapLayer> existing = SP.getDef().getMapLayerList();
        List<GoogleMapLayer> googleMapLayerList = new ArrayList<>();
        googleMapLayerList.add(new GoogleMapLayer(1, true));
        googleMapLayerList.add(new GoogleMapLayer(2, false));
        googleMapLayerList.add(new GoogleMapLayer(3, false));
        googleMapLayerList.add(new GoogleMapLayer(4, false));

        // Each built-in layer with ids 1 to 4 is added only when no stored layer has its id, so
        // stored entries and their settings are kept. Example: stored ids [2, 7] become [2, 7, 1,
        // 3, 4]. The merged list is written back on every create.
        for (GoogleMapLayer gml : googleMapLayerList) {
            boolean haveit = false;
            for (MapLayer ml : existing) {
                if (ml.getId() == gml.getId()) {
                    haveit = true;
                    break;
                }
            }

            if (!haveit) {
                existing.add(gml);
            }
        }

        SP.getDef().edit().putMapLayerList(existing).apply();

        // Held in a field so that the same instance can be unregistered in onDestroy.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A trail change restarts the tree loader when that fragment exists and asks the
                // map to redraw tracks. Both checks test the same key.
                if (key.equals("SELECTED_TRAIL")) {
                    FragmentManager fm = getFragmentManager();
                    TreeFragment treeFragment = (TreeFragment) fm.findFragmentByTag(String.valueOf(CASE_TREE));
                    if (treeFragment != null) {
                        getLoaderManager().restartLoader(Constants.LOADER_TREE, null, treeFragment);
                    }
                }
                if (key.equals("SELECTED_TRAIL")) {
                    EventBus.getDefault().post(new EventRefreshMapTracks());
                }
                // onClickLogout writes both "id" and "displayname", so signing out refreshes an
                // open settings screen through this branch.
                if (key.equals("id") || key.equals("displayname")) {
                    FragmentManager fm = getFragmentManager();
                    SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag(String.valueOf(CASE_SETTINGS));
                    if (settingsFragment != null) {
                        settingsFragment.refresh();
                        Log.e("e", "refreshing settings fragment");
                    }
                }
                if (key.equals("LAST_ME_LOCATION_TIME")) {
                }
            }
        };
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);

        // When the system opens the app for its network usage settings, the settings fragment is
        // shown directly.
        if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(getIntent().getAction())) {
            ScreenTransition st = ScreenTransition.builder().type(ScreenTransition.Type.DIRECT).
                    whichFragment(CASE_SETTINGS).build();
            showFragment(st);
        }

        // Get intent, action and data
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        Log.e("e", "Showing intent");

        // The rating prompt needs a network connection and at least seven days since first
        // install.
        boolean networkAvailable = NetworkUtils.isAnyNetworkAvailable();
        long firstInstallTime = 0;
        try {
            firstInstallTime = MyApplication.getInstance().getPackageManager().getPackageInfo(this.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Milliseconds times 0.001 gives seconds, and dividing by 86,400 gives days. Example:
        // 604,800,000 ms becomes 604,800 s, which is 7.0 days and meets the check. If
        // getPackageInfo fails, firstInstallTime stays 0, the result is very large, and only the
        // network check still applies.
        double daysSinceFirstInstall = (System.currentTimeMillis() - firstInstallTime) * 0.001 / (3600 * 24.0);

        if (networkAvailable && daysSinceFirstInstall >= 7) {
            // The cleared listener opens the store page for this package. The failed listener
            // starts an e-mail intent. Both dismiss the dialog themselves.
            RatingDialog ratingDialog = new RatingDialog.Builder(this)
                    .threshold(5)
                    .title("Looks like you are enjoying this app. How would you rate us?")
                    .titleTextColor(R.color.Black)
                    .positiveButtonTextColor(R.color.grey600)
                    .negativeButtonTextColor(R.color.grey600)
                    .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                        @Override
                        public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                            // https://play.google.com/store/apps/details?id= < package name >
                            try {
                                // The market scheme is tried first. If no activity can handle it,
                                // ActivityNotFoundException falls back to the web store page for
                                // the same package id.
                                final Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getPackageName());
                                final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                                MainActivity.this.startActivity(goMarket);
                            } catch (ActivityNotFoundException ne) {
                                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName());
                                final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                                MainActivity.this.startActivity(goMarket);
                            }
                            ratingDialog.dismiss();
                        }
                    })
                    .onThresholdFailed(new RatingDialog.Builder.RatingThresholdFailedListener() {
                        @Override
                        public void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                            Utils.launchEmailToIntent(MainActivity.this.getActivity());
                            ratingDialog.dismiss();
                        }
                    })
                    .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(String feedback) {
                            // The keyboard is closed 1000 ms later on the main handler, while the
                            // crouton echoing the feedback is posted at once.
                            sUiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Keyboard.close(MainActivity.this.getActivity());
                                }
                            }, 1000);
                            EventBus.getDefault().post(new EventCrouton("Submitting: " + feedback, Style.CONFIRM));
                        }
                    })
                    .build();

            // The dialog is shown only when both checks on the dialog return false.
            if(!ratingDialog.checkIfUserChoseShowNever() && !ratingDialog.checkShowMaybeLaterDelay(5)) {
                ratingDialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AndroidBug5497Workaround.assistActivity(this);

        getWindow().setBackgroundDrawable(null);

        // Both branches post the sticky SEARCHING state before the bus registration below, so this
        // activity's own GpsState subscriber receives it on registering. When location is
        // simulated, LocationService is started with type extra 3 and the permission and GPS
        // checks in turnGpsOn are skipped.
        if (checkPlayServices()) {
            final boolean simulating = SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false);
            if (simulating) {
                EventBus.getDefault().postSticky(GpsState.SEARCHING);
                Intent i = new Intent(MyApplication.getInstance(), LocationService.class);
                i.putExtra("type", 3);
                MyApplication.getInstance().startService(i);
            } else {
                EventBus.getDefault().postSticky(GpsState.SEARCHING);
                turnGpsOn();
            }
        } else {
            Log.e(TAG, "No valid Google Play Services APK found.");
        }
        // Follow-me is switched back on every time the screen resumes.
        SP.getDef().edit().putBoolean("FOLLOW_ME_ON_MAP", true).apply();

        // A registration error is logged instead of crashing the resume. Registration is paired
        // with the unregister in onPause.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            Log.e("e", "EventBusException " + e.toString());
            e.printStackTrace();
        }

        checkPlayServices();

        // Both timer chains start here and are removed in onPause, so only one chain of each runs
        // while the screen is resumed.
        sUiHandler.postDelayed(reloadEveryMinute, AGE_DATA_MINUTE_MSEC);
        sUiHandler.postDelayed(reloadEverySecond, AGE_DATA_SECOND_MSEC);

        // Sync is triggered on every resume until the stored state is COMPLETE. A missing value
        // counts as NOT_STARTED.
        final InitialSyncState initialSyncState = InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED));
        if (initialSyncState != InitialSyncState.COMPLETE) {
            SyncUtils.TriggerRefresh();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent. The network-usage check in onCreate does
        // not run again for it.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("e", "ONPAUSE");
        // Location is turned off only when not simulating, which matches the split in onResume.
        if (!SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false)) {
            turnGpsOff();
        }
        EventBus.getDefault().unregister(this);

        // Removing both runnables breaks their self-reposting chains, so no timer events are
        // posted while paused.
        sUiHandler.removeCallbacks(reloadEveryMinute);
        sUiHandler.removeCallbacks(reloadEverySecond);
    }

    @Override
    public void onStop() {
        // Disconnects the client, unbinds the recorder connection made in onStart, and clears
        // queued croutons so none appear over another screen.
        super.onStop();
        mClient.disconnect();
        unbindService(mShapeRecorderConnection);
        Crouton.clearCroutonsForActivity(this);

    }

    /**
     * Kept so that getMenu and the GpsState handler can reach the current menu. Null until the
     * menu is first created.
     */
    private Menu mOptionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        GpsState gpsState = EventBus.getDefault().getStickyEvent(GpsState.class);
        MenuItem menuItem = null;
        if (null != menuItem) {
            menuItem.getIcon().setLevel(gpsState != null ? gpsState.convert() : GpsState.OFF.convert());
        }
        if (mActiveFragment instanceof SearchViewFragment) {
            final SearchViewFragment searchViewFragment = (SearchViewFragment) mActiveFragment;
            searchViewFragment.setSearchViewState();
        } else {
            final MaterialSearchView searchView = (MaterialSearchView) findViewById(R.id.search_view);
            if (searchView != null) {
                searchView.hideSearch();
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code that onRequestPermissionsResult matches, paired with the single fine-location
     * permission.
     */
    private static final int REQUEST_LOCATION = 2;
    private static final String[] PERMISSION_LOCATION = {"android.permission.ACCESS_FINE_LOCATION"};
    private IabHandler mIabHandler = null;

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // An unrecoverable result also finishes the activity. Both failure paths return false, and
        // callers then skip their location or registration steps.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        getResources().getInteger(R.integer.PlayServicesResolutionRequest)).show();
            } else {
                Log.e(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    private void checkAndUpdateAndroidSecurityProvider() {
        // A missing Play Services install is only logged, and onCreate goes on.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            final int resultCode = e.getConnectionStatusCode();
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Well, not much you can do then.
            Log.e("SecurityException", "Google Play Services not available.");
        }

    }

    /**
     * Returns an empty string when no id is stored, or when the stored version differs from the
     * current versionCode. Example: stored 41 and current 42 give "". The default of
     * Integer.MIN_VALUE keeps a missing stored version from ever matching.
     */
    public static String getRegistrationId(Context context) {
        final String registrationId = SP.getDef().getString("registration_id", "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear registration ID
        // since the existing registration ID is not guaranteed to work with
        // the new app version.
        final int registeredVersion = SP.getDef().getInt("APP_VERSION_REGISTERED_GCM", Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.e(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Returns the installed versionCode. The lookup for this app's own package is not expected to
     * fail, so a failure becomes a RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final String name = context.getPackageName();
            final PackageInfo packageInfo = packageManager.getPackageInfo(name, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public void onClickActionSaveWiki(MenuItem item) {
        // Saves only when the wiki fragment is in EDITING_OBJECT state. The cast relies on
        // WikiFragment also being an EditHandlingFragment.
        if (mActiveFragment instanceof WikiFragment) {
            final WikiFragment wikiFragment = (WikiFragment) mActiveFragment;
            if (wikiFragment.getEditState() == EditState.EDITING_OBJECT) {
                ((EditHandlingFragment) mActiveFragment).getEditHandler().save();
                Keyboard.close(this);
            }
        }
    }

    public void onClickActionEditWiki(MenuItem item) {
        // Nothing happens while initial sync is incomplete. A signed-out user first sees the login
        // dialog, whose success callback goes on to the same logged-in step.
        if(!Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            if (!Utils.isUserLoggedIn()) {
                LocalLoginDialog.showLoginDialog(this, "You need to be signed in to edit ...", new LoginSuccessCallback() {
                    @Override
                    public void loginSuccess() {
                        onClickActionEditWikiLoggedIn();
                    }
                });
            } else {
                onClickActionEditWikiLoggedIn();
            }
        }
    }

    private void onClickActionEditWikiLoggedIn() {
        // Edit mode is switched through the DETAIL_SELECTOR_EDIT_STATE preference, which is kept
        // apart from the DETAIL_EDIT_STATE key used by map details.
        SP.getDef().edit().
                putInt("DETAIL_SELECTOR_EDIT_STATE", EditState.EDITING_OBJECT).
                apply();
    }

    public void onClickActionEdit(MenuItem item) {
        // Uses the same sync and login checks as the wiki edit, but for map detail editing.
        if(!Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            if (!Utils.isUserLoggedIn()) {
                LocalLoginDialog.showLoginDialog(this, "You need to be signed in to edit ...", new LoginSuccessCallback() {
                    @Override
                    public void loginSuccess() {
                        onClickActionEditLoggedIn();
                    }
                });
            } else {
                onClickActionEditLoggedIn();
            }
        }
    }

    private void onClickActionEditLoggedIn() {
        // Writes DETAIL_EDIT_STATE, which onClickActionUndo later compares with EDITING_OBJECT.
        SP.getDef().edit().
                putInt("DETAIL_EDIT_STATE", EditState.EDITING_OBJECT).
                apply();
    }

    public void onClickActionUndoWiki(MenuItem item) {
        if (mActiveFragment instanceof WikiFragment) {
            // Acts only if the wiki is being edited. It resets the edit state, marks the latest
            // version as active, refreshes the menu and restarts the wiki loader so the saved text
            // is reloaded.
            if (SP.getDef().getInt("DETAIL_SELECTOR_EDIT_STATE", EditState.NOT_EDITING) == EditState.EDITING_OBJECT.convert()) {
                Keyboard.close(this);
                SP.getDef().edit().
                        putInt("DETAIL_SELECTOR_EDIT_STATE", EditState.NOT_EDITING).
                        putBoolean("DETAIL_SELECTOR_ACTIVE_ISLASTVERSION",true).
                        apply();
                supportInvalidateOptionsMenu();
                EventBus.getDefault().post(new EventCrouton("Edit Discarded", Style.INFO));


                final WikiFragment wf = (WikiFragment) getFragmentManager().findFragmentByTag(String.valueOf(CASE_WIKI));
                if (wf != null) {
                    wf.restartLoader();
                }
            }
        }
    }


    public void onClickActionUndoPhotoMeta(MenuItem item) {
        // Goes back first. If the fragment shown after BACK is the photo detail, the metadata
        // dialog is opened on it again.
        Keyboard.close(this);

        final ScreenTransition st = ScreenTransition.builder().type(ScreenTransition.Type.BACK).build();
        final IfBaseFragment dpf = showFragment(st);

        if (dpf instanceof DetailPhotoFragment) {
            PhotoMetadataDialog.showDialog(this, (DetailPhotoFragment) dpf, true);
        }
    }

    public void onClickActionUndo(MenuItem item) {
        // Comment editing is handled first: the selected page reverts its comment, or with no page
        // the edit state is simply cleared. Otherwise an object edit is undone only when the
        // stored state is EDITING_OBJECT.
        if(mActiveFragment instanceof GoogleMapFragment) {
            if(((GoogleMapFragment)mActiveFragment).isEditingComment()) {
                final MyBottomSheetPageBase page = (MyBottomSheetPageBase) ((GoogleMapFragment)mActiveFragment).getApi().getSelectedPage();
                if(page != null) {
                    page.revertCommentEdit();
                } else {
                    SP.getDef().edit().
                            putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING).
                            apply();
                }
                Keyboard.close(this);
            } else {
                if (SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING) == EditState.EDITING_OBJECT.convert()) {
                    Keyboard.close(this);
                    SP.getDef().edit().
                            putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING).
                            putBoolean("DETAIL_ISLASTVERSION",true).
                            apply();
                    supportInvalidateOptionsMenu();

                    long id = SP.getDef().getLong("DETAIL_ID", 0);
                    // A DETAIL_ID of 0 marks a new, unsaved object. Example: cancelling a new
                    // point shows "New Point Discarded", takes the page out of edit mode and goes
                    // back. Any other id keeps the screen and restarts the loader to show the
                    // saved data.
                    if (id == 0) {
                        EventBus.getDefault().post(new EventCrouton("New Point Discarded", Style.INFO));
                        GoogleMapFragment mapFragment = (GoogleMapFragment) getFragmentManager().findFragmentByTag(String.valueOf(CASE_MAP));
                        if(mapFragment != null && mapFragment.getApi().getSelectedPage() != null) {
                            ((MyBottomSheetPageBase)mapFragment.getApi().getSelectedPage()).setMyEditMode(EditState.NOT_EDITING);
                        }
                        onBackPressed();
                    } else {
                        EventBus.getDefault().post(new EventCrouton("Edit Discarded", Style.INFO));

                        GoogleMapFragment mapFragment = (GoogleMapFragment) getFragmentManager().findFragmentByTag(String.valueOf(CASE_MAP));
                        if(mapFragment != null) {
                            mapFragment.restartLoader();
                        }
                    }
                }
            }
        }
    }

    public void onClickActionVersions(MenuItem item) {
        // Does nothing unless the active fragment handles versions.
        if(mActiveFragment instanceof VersionsHandlingFragment) {
            ((VersionsHandlingFragment)mActiveFragment).getVersionsHandler().showPopup();
        }
    }

    public void onClickActionPointWeather(MenuItem item) {
        EventBus.getDefault().post(new EventShowPointWeather());
    }

    public void onClickForceSync(MenuItem item) {
        // The forced-sync flag is written before the network check, so it stays set even when no
        // sync starts.
        SP.getDef().edit().putBoolean("USER_FORCED_SYNC", true).apply();
        final NetworkUtils.SyncNetworkAvailability syncNetworkAvailability = NetworkUtils.isSyncNetworkConnected();
        // Sync starts only when availability is neither NONE nor NO_WIFI. Otherwise the failure
        // event carries the availability value so subscribers can explain why.
        if (syncNetworkAvailability != NetworkUtils.SyncNetworkAvailability.NONE &&
                syncNetworkAvailability != NetworkUtils.SyncNetworkAvailability.NO_WIFI) {
            SyncUtils.TriggerRefresh();
        } else {
            EventBus.getDefault().post(new EventSyncFailureNetwork(syncNetworkAvailability));
        }
    }

    /**
     * Returns true when any listed type's visibility toggle is off (all default to on), or when
     * POINTS is listed and any custom attribute filter is active. An empty collection gives false,
     * and an unlisted enum value throws. Example: [TOWNS, POINTS] with FILTER_POINTS_ON_OFF false
     * stops the loop at POINTS and returns true.
     */
    public static boolean isFragmentFiltered(Collection<FilterableOfferTypeEnum> offerTypes) {
        boolean isFiltered = false;

        for (FilterableOfferTypeEnum offerType : offerTypes) {
            String prefKey;
            if (offerType == FilterableOfferTypeEnum.TOWNS) {
                prefKey = "FILTER_TOWNS_ON_OFF";
            } else if (offerType == FilterableOfferTypeEnum.POINTS) {
                prefKey = "FILTER_POINTS_ON_OFF";
            } else if (offerType == FilterableOfferTypeEnum.USERS) {
                prefKey = "FILTER_USERS_ON_OFF";
            } else if (offerType == FilterableOfferTypeEnum.TRACKS) {
                prefKey = "FILTER_TRACKS_ON_OFF";
            } else if (offerType == FilterableOfferTypeEnum.AREAS) {
                prefKey = "FILTER_AREAS_ON_OFF";
            } else {
                throw new IllegalStateException("");
            }
            if (SP.getDef().getBoolean(prefKey, true) == false) {
                isFiltered = true;
                break;
            }
        }

        if (offerTypes.contains(FilterableOfferTypeEnum.POINTS)) {
            CustomAttributeFilters customAttributeFilters = SP.getDef().getCustomAttributeFilters();
            for (int i = 0; i < customAttributeFilters.size(); i++) {
                if (customAttributeFilters.get(i).second) {
                    return true;
                }
            }
        }
        return isFiltered;
    }

    public void onClickActionFilterMap(MenuItem item) {
        // The map filter lists all five types, the elevation filter leaves out AREAS, and the list
        // filter shows only USERS. All three use a 230 dp popup with the tag option.
        List<FilterableOfferTypeEnum> offerTypes = new ArrayList<>();
        offerTypes.add(FilterableOfferTypeEnum.TOWNS);
        offerTypes.add(FilterableOfferTypeEnum.POINTS);
        offerTypes.add(FilterableOfferTypeEnum.USERS);
        offerTypes.add(FilterableOfferTypeEnum.TRACKS);
        offerTypes.add(FilterableOfferTypeEnum.AREAS);
        showFilterPopup(offerTypes, true, 230);
    }

    public void onClickActionFilterElev(MenuItem item) {
        List<FilterableOfferTypeEnum> offerTypes = new ArrayList<>();
        offerTypes.add(FilterableOfferTypeEnum.TOWNS);
        offerTypes.add(FilterableOfferTypeEnum.POINTS);
        offerTypes.add(FilterableOfferTypeEnum.USERS);
        offerTypes.add(FilterableOfferTypeEnum.TRACKS);
        showFilterPopup(offerTypes, true, 230);
    }

    public void onClickActionFilterList(MenuItem item) {
        List<FilterableOfferTypeEnum> offerTypes = new ArrayList<>();
        offerTypes.add(FilterableOfferTypeEnum.USERS);
        showFilterPopup(offerTypes, true, 230);
    }

    private void showFilterFeedPopup() {
        // The popup is anchored to the popup_anchor view and is 270 dp wide, with a
        // FilterFeedPopupAdapter.
        final View anchor = findViewById(R.id.popup_anchor);
        int targetSize = 270;

        final ConfigurationAwareListPopupWindow filterFeedPopupWindow = new ConfigurationAwareListPopupWindow(
                this,
                anchor, targetSize);
        filterFeedPopupWindow.setAdapter(new FilterFeedPopupAdapter(this));
        filterFeedPopupWindow.show();
        filterFeedPopupWindow.getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        filterFeedPopupWindow.getListView().setScrollbarFadingEnabled(false);
    }

    private void showFilterPopup(List<FilterableOfferTypeEnum> offerTypes, boolean showFilterByTagOption, int target_width_dp) {
        // The width argument is in dp, like the other popups. Scrollbars are drawn outside the
        // content and do not fade, so a long filter list looks scrollable.
        final View anchor = findViewById(R.id.popup_anchor);

        final ConfigurationAwareListPopupWindow filterListPopupWindow = new ConfigurationAwareListPopupWindow(
                this,
                anchor, target_width_dp);
        filterListPopupWindow.setAdapter(new FilterListPopupAdapter(this, offerTypes, showFilterByTagOption));
        filterListPopupWindow.show();
        filterListPopupWindow.getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        filterListPopupWindow.getListView().setScrollbarFadingEnabled(false);
    }

    public void onClickActionFilterFeed(MenuItem item) {
        showFilterFeedPopup();
    }

    /**
     * Callers supply the adapter. The popup is 185 dp wide and anchored like the filter popups.
     */
    public void showSortPopup(ListAdapter adapter) {
        final View anchor = findViewById(R.id.popup_anchor);
        int targetSize = 185;

        final ConfigurationAwareListPopupWindow sortPopupWindow = new ConfigurationAwareListPopupWindow(
                this,
                anchor, targetSize);
        sortPopupWindow.setAdapter(adapter);
        sortPopupWindow.show();
        sortPopupWindow.getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        sortPopupWindow.getListView().setScrollbarFadingEnabled(false);
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventAddPoint ev) {
        onClickActionAddPoint(null);
    }

    public void onClickActionAddPoint(MenuItem item) {
        if(!Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            if (!Utils.isUserLoggedIn()) {
                LocalLoginDialog.showLoginDialog(this, "You need to be signed in to add points...", new LoginSuccessCallback() {
                    @Override
                    public void loginSuccess() {
                        onClickActionAddPointLoggedIn();
                    }
                });
            } else {
                onClickActionAddPointLoggedIn();
            }
        }
    }

    private void onClickActionAddPointLoggedIn() {
        // The dialog lets the user place the new point at the GPS position or at the center of the
        // map.
        GpsOrCenterOfMapDialog.showDialog(this, DetailTypeEnum.POINT);
    }

    public void onClickActionAddTown(MenuItem item) {
        if(!Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            if (!Utils.isUserLoggedIn()) {
                LocalLoginDialog.showLoginDialog(this, "You need to be signed in to add towns...", new LoginSuccessCallback() {
                    @Override
                    public void loginSuccess() {
                        onClickActionAddTownLoggedIn();
                    }
                });
            } else {
                onClickActionAddTownLoggedIn();
            }
        }
    }

    public void onClickActionAddTrack(MenuItem item) {
        if(!Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            if (!Utils.isUserLoggedIn()) {
                LocalLoginDialog.showLoginDialog(this, "You need to be signed in to add tracks...", new LoginSuccessCallback() {
                    @Override
                    public void loginSuccess() {
                        onClickActionAddTrackLoggedIn();
                    }
                });
            } else {
                onClickActionAddTrackLoggedIn();
            }
        }
    }

    private void onClickActionAddTownLoggedIn() {
        GpsOrCenterOfMapDialog.showDialog(this, DetailTypeEnum.TOWN);
    }

    private void onClickActionAddTrackLoggedIn() {
        // Preferences are set for a new track before the transition: id and version 0, latest
        // version, editing.
        SP.getDef().edit().
                putLong("DETAIL_ID", 0).
                putLong("DETAIL_VERSION", 0).
                putInt("DETAIL_TYPE", DetailTypeEnum.TRACK).
                putBoolean("DETAIL_ISLASTVERSION",true).
                putInt("DETAIL_EDIT_STATE", EditState.EDITING_OBJECT).
                putLong("DETAIL_MP", 0).
                apply();

        OptionalKnownDetailData data = new OptionalKnownDetailData();
        data.isLastVersion = true;
        data.resetActivePhoto = true;

        // Builds a map transition for track id 0 with bottom sheet state 3 and known data that
        // marks it as the latest version and resets the active photo.
        final ScreenTransition st = ScreenTransition.builder().
                detailType(Optional.of(DetailTypeEnum.TRACK)). // one of point, town, area, etc..
                object_id(0).
                object_version(0).
                whichFragment(CASE_MAP).
                bottomSheetState(Optional.of(3)).
                optionalKnownDetailData(data).
                build();

        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // The map fragment must exist here, because its API is used without a null check.
            final GoogleMapFragment gmf = (GoogleMapFragment) fm.findFragmentByTag(String.valueOf(CASE_MAP));
            gmf.getApi().requestScreenTransition(st);
            // If a page for the new track already exists, it is put into edit mode straight away,
            // together with the stored edit state.
            Optional<BottomSheetPage> page = gmf.getApi().getPageForIdIfExists(0L, DetailTypeEnum.TRACK);
            if (page.isPresent()) {
                final MyBottomSheetPageBase pageBase = (MyBottomSheetPageBase)page.get();
                Log.e("e", "Setting edit mode for id=" + pageBase.displayedId() + " to editing ");
                SP.getDef().edit().
                        putInt("DETAIL_EDIT_STATE", EditState.EDITING_OBJECT).
                        apply();
                pageBase.setMyEditMode(EditState.EDITING_OBJECT);
            }
        }
    }


    @FromXML
    public void onClickChangePhoto(View view) {
        // Only posts the event. Whichever subscriber is registered opens the picker.
        EventBus.getDefault().post(new EventShowProfilePhotoPicker());
    }

    public void onClickDelete(MenuItem item) {
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            final GoogleMapFragment bdf = (GoogleMapFragment) fm.findFragmentByTag(String.valueOf(CASE_MAP));

            final MyAPIIf api = bdf.getApi();
            // Type and id come from the map's selected page. When no id is selected, nothing is
            // deleted.
            final DetailTypeEnum type = api.getSelectedPageType();
            final Optional<Long> id = api.getSelectedId();

            if (id != null && id.isPresent()) {
                DeleteObjectTask deleteObjectTask = new DeleteObjectTask(this, type, id.get());
                // Deletion runs as a background task on the USERINPUT_DB_WRITER thread group.
                deleteObjectTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
            }
        }

    }

    public void onClickDeleteVersion(MenuItem item) {
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            final GoogleMapFragment gmf = (GoogleMapFragment) fm.findFragmentByTag(String.valueOf(CASE_MAP));
            // Deletes the version the map fragment is currently showing for its active id, on the
            // same thread group as other user-input writes.
            final DeleteVersionTask task = new DeleteVersionTask(this,
                    gmf,
                    gmf.getActiveID(),
                    gmf.getSelectedOverriddenVersion());
            task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
        }
    }

    public void onClickDeleteResource(MenuItem item) {
        // Reads ids from the active fragment, which must be a DetailPhotoFragment when this runs,
        // or the cast fails.
        final long active_id = ((DetailPhotoFragment) mActiveFragment).getTargetId();
        final long resource_id = ((DetailPhotoFragment) mActiveFragment).getResourceId();
        DeleteResourceTask deleteResourceTask = new DeleteResourceTask(active_id, resource_id, new SuccessCallback() {
            @Override
            public void onSuccess() {
                // The active fragment may have changed before the task finishes, so the type is
                // checked again before resetting the version and going back. Failure does nothing.
                if(mActiveFragment instanceof DetailPhotoFragment) {
                    ((DetailPhotoFragment)mActiveFragment).resetVersionToLatest();
                    onBackPressed();
                }
            }
        }, new FailureCallback() {
            @Override
            public void onFailure() {

            }
        });
        deleteResourceTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
    }


    public void onClickRotateClockwise(MenuItem item) {
        final long active_id = ((DetailPhotoFragment) mActiveFragment).getTargetId();
        final long resource_id = ((DetailPhotoFragment) mActiveFragment).getResourceId();
        // true asks for a clockwise turn and the method below passes false. On success the photo
        // view resets to its latest version if it is still active.
        RotatePhotoTask rotatePhotoTask = new RotatePhotoTask(active_id, resource_id, true, new SuccessCallback() {
            @Override
            public void onSuccess() {
                if(mActiveFragment instanceof DetailPhotoFragment) {
                    ((DetailPhotoFragment) mActiveFragment).resetVersionToLatest();
                }
            }
        }, new FailureCallback() {
            @Override
            public void onFailure() {

            }
        });
        rotatePhotoTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
    }

    public void onClickRotateCounterClockwise(MenuItem item) {
        final long active_id = ((DetailPhotoFragment) mActiveFragment).getTargetId();
        final long resource_id = ((DetailPhotoFragment) mActiveFragment).getResourceId();
        RotatePhotoTask rotatePhotoTask = new RotatePhotoTask(active_id, resource_id, false, new SuccessCallback() {
            @Override
            public void onSuccess() {
                if(mActiveFragment instanceof DetailPhotoFragment) {
                    ((DetailPhotoFragment) mActiveFragment).resetVersionToLatest();
                }
            }
        }, new FailureCallback() {
            @Override
            public void onFailure() {

            }
        });
        rotatePhotoTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
    }

    @FromXML
    public void onClickCreateAccount(View view) {
        // Signed-in users are ignored. Otherwise the drawer closes and the create-account fragment
        // is shown directly.
        if (!Utils.isUserLoggedIn()) {
            closeDrawerIfOpen();
            final ScreenTransition st = ScreenTransition.builder().
                    type(ScreenTransition.Type.DIRECT).
                    whichFragment(CASE_CREATE_ACCOUNT).
                    build();
            showFragment(st);
        }
    }

    @FromXML
    public void onClickLogout(View view) {
        // The old id is read before it is overwritten with -1, so it can still be used for the
        // user detail check and marker update below.
        final long me_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
        final SP.Editor e = SP.getDef().edit().
                putLong("id", -1);
        e.remove("image");
        e.remove("me_privilege_type_map");
        e.putString("displayname", "Me");

        // A user detail screen showing this user is pointed at -1. Example: a stored id of 57 and
        // an active detail id of 57 reset it, while 12 stays.
        if (SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", 0) == me_id) {
            e.putLong("DETAIL_USER_ACTIVE_ID", -1);
        }

        // One apply writes all changes, and the preference listener then refreshes the settings
        // fragment for the "id" and "displayname" keys.
        e.apply();

        if (getFragmentManager() != null) {
            sMarkerContainer.updateMarkerId(me_id, -1);
        }
    }

    @FromXML
    public void onClickLicenses(View v) {
        final ScreenTransition st = ScreenTransition.builder().
                type(ScreenTransition.Type.INDIRECT).
                whichFragment(CASE_LICENSES).
                build();
        showFragment(st);
    }

    @FromXML
    public void onClickChangelog(View v) {
        // Passing true shows the changelog even when it has been shown for this version.
        Utils.showChangelog(this, true);
    }


    @FromXML
    public void onClickTrails(View v) {
        final ScreenTransition st = ScreenTransition.builder().
                type(ScreenTransition.Type.INDIRECT).
                whichFragment(CASE_TRAIL_PICKER).
                build();
        showFragment(st);
    }

    @FromXML
    public void onClickStartPoint(View v) {
        // Blocked with an alert until initial sync is COMPLETE. The picker only offers towns, and
        // a chosen town's id is stored as the start and mileages are recomputed.
        final int state = SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED);
        if (state != InitialSyncState.COMPLETE.convert()) {
            EventBus.getDefault().post(new EventCrouton("Please wait for initial sync to complete.", Style.ALERT));
        } else {
            RTManager.LinkPickerCallback linkPickerCallback = new RTManager.LinkPickerCallback() {
                @Override
                public void linkPickerDialogCancelled() {
                }

                @Override
                public void linkPickerTargetSelected(Object object) {
                    if (object != null) {
                        final Item item = (Item) object;
                        SP.getDef().edit().putLong("SELECTED_START_TOWN_ID", item.getId()).apply();
                        SettingsFragment.recomputeMileages();
                    }
                }
            };

            final FragmentManager fm = getFragmentManager();

            final FragmentTransaction ft = fm.beginTransaction();
            // An earlier start-point dialog is removed and the transaction goes on the back stack,
            // so Back closes the new dialog.
            final Fragment prev = fm.findFragmentByTag("dialog_pick_start_point");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            final Set<FilterableOfferTypeEnum> allowedTypes = new HashSet<>();
            allowedTypes.add(FilterableOfferTypeEnum.TOWNS);
            final ItemPickerDialog picker = new ItemPickerDialog(allowedTypes, "Pick a Start Point:", linkPickerCallback, false);


            // A new dialog is shown only when no earlier one is attached. The
            // IllegalStateException from committing after state has been saved is swallowed, and
            // the tap is then lost.
            if (prev == null || (prev != null && !prev.isAdded())) {
                try {
                    picker.show(ft, "dialog_pick_start_point");
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    @FromXML
    public void onClickEndPoint(View v) {
        // Same flow as onClickStartPoint, but the chosen town is stored as the end point.
        final int state = SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED);
        if (state != InitialSyncState.COMPLETE.convert()) {
            EventBus.getDefault().post(new EventCrouton("Please wait for initial sync to complete.", Style.ALERT));
        } else {
            RTManager.LinkPickerCallback linkPickerCallback = new RTManager.LinkPickerCallback() {
                @Override
                public void linkPickerDialogCancelled() {
                }

                @Override
                public void linkPickerTargetSelected(@Nullable Object object) {
                    if (object != null) {
                        final Item item = (Item) object;
                        SP.getDef().edit().putLong("SELECTED_END_TOWN_ID", item.getId()).apply();
                        SettingsFragment.recomputeMileages();
                    }
                }
            };

            final FragmentManager fm = getFragmentManager();

            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment prev = fm.findFragmentByTag("dialog_pick_end_point");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            final Set<FilterableOfferTypeEnum> allowedTypes = new HashSet<>();
            allowedTypes.add(FilterableOfferTypeEnum.TOWNS);
            final ItemPickerDialog picker = new ItemPickerDialog(allowedTypes, "Pick a End Point:", linkPickerCallback, false);

            if (prev == null || (prev != null && !prev.isAdded())) {
                try {
                    picker.show(ft, "dialog_pick_end_point");
                } catch (IllegalStateException e) {
                }
            }
        }
    }

    @FromXML
    public void onClickCreateNewTrail(View v) {
        // Opens the new-selector fragment directly.
        final ScreenTransition st = ScreenTransition.builder().
                type(ScreenTransition.Type.DIRECT).
                whichFragment(CASE_NEW_SELECTOR).
                build();
        showFragment(st);
    }

    @FromXML
    public void onClickSyncNow(MenuItem item) {
        // Unlike onClickForceSync, this starts a sync without checking the network or setting the
        // forced flag.
        SyncUtils.TriggerRefresh();
    }

    public void turnGpsOn() {
        // Without the permission the request is made, and onRequestPermissionsResult continues
        // once the user answers.
        if (PermissionUtils.hasSelfPermissions(this, PERMISSION_LOCATION)) {
            turnGpsOnHavePermission();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_LOCATION, REQUEST_LOCATION);
        }
    }

    private void turnGpsOnHavePermission() {
        final LocationManager manager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider disabled, the user is asked to enable it and LocationService is
        // not started. The next onResume tries again.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            Intent i = new Intent(MyApplication.getInstance(), LocationService.class);
            i.putExtra("type", 2);
            MyApplication.getInstance().startService(i);
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with Back. Yes opens the system location settings and No
        // only closes it.
        builder.setMessage("Your GPS is disabled. Enable?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public void turnGpsOff() {
        // Sends type extra 0 to LocationService through startService.
        Intent i = new Intent(MyApplication.getInstance(), LocationService.class);
        i.putExtra("type", 0);
        MyApplication.getInstance().startService(i);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant continues the GPS start. A denial for which no rationale should be shown opens
        // the never-ask dialog; any other denial shows a crouton.
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    turnGpsOnHavePermission();
                } else  {
                    // shouldShowRequestPermissionRationale is false after the user chose never to
                    // be asked again, so that case goes to the settings dialog.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(MainActivity.this, PERMISSION_LOCATION)) {
                        showNeverAskForLocation();
                    } else {
                        showDeniedForLocation();
                    }
                }
                break;
            default:
                break;
        }
    }

    void showRationaleForLocation(final PermissionRequest request) {
        // Need Rationale
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(R.string.permission_location_rationale)
                .setPositiveButton(R.string.permission_button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.permission_button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Called when the user denied the permission.
     */
    void showDeniedForLocation() {
        EventBus.getDefault().post(new EventCrouton(getResources().getString(R.string.permission_location_denied), Style.ALERT));
    }

    /**
     * Called when the user requested that the permission never be asked again.
     */
    void showNeverAskForLocation() {
        LocationPermissionNeverAskDialog.showDialog(this);
    }

    public void onClickSearchRequested(MenuItem item) {
        // Forwards to the activity's standard search request.
        onSearchRequested();
    }

    /**
     * No thread mode is given, so this runs on the thread that posted the event.
     */
    @Subscribe(sticky = false)
    public void onEvent(EventInvalidateOptionsMenu ev) {
        supportInvalidateOptionsMenu();
    }

    @Subscribe(sticky = false)
    public void onEvent(final EventScrollListAndShow ev) {
        EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, ev.getFragment(), Optional.of(ev.getId()), ev.getVersion(), null, Optional.absent()));

        EventBus.getDefault().postSticky(
                new EventScrollList(ev.getFragment(),
                        ev.getId(),
                        ev.getVersion(),
                        EventScrollList.ScrollType.SCROLL_TO_UNKNOWN
                ));
    }

    /**
     * Posts a minute tick and schedules itself again. Removing it from the handler in onPause ends
     * the chain.
     */
    private final Runnable reloadEveryMinute = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new EventMinutelyTimer());
            sUiHandler.postDelayed(reloadEveryMinute, AGE_DATA_MINUTE_MSEC);
        }
    };

    private final Runnable reloadEverySecond = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new EventSecondlyTimer());
            sUiHandler.postDelayed(reloadEverySecond, AGE_DATA_SECOND_MSEC);
        }
    };

    /**
     * 60,000 ms for the minute tick and 1,000 ms for the second tick.
     */
    private static final int AGE_DATA_MINUTE_MSEC = 60 * 1000;
    private static final int AGE_DATA_SECOND_MSEC = 1000;

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(final EventDetailReload ev) {
        final OptionalKnownDetailData optionalKnownDetailData = new OptionalKnownDetailData();
        // Missing miles become an empty string. Both coordinates are kept only when present
        // together; otherwise both are 0.
        optionalKnownDetailData.miles = ev.getMiles() != null ? ev.getMiles().toString() : "";
        if(ev.getLate6().isPresent() && ev.getLone6().isPresent()) {
            optionalKnownDetailData.late6 = ev.getLate6().get();
            optionalKnownDetailData.lone6 = ev.getLone6().get();
        } else {
            optionalKnownDetailData.late6 = 0;
            optionalKnownDetailData.lone6 = 0;
        }
        if (ev.getName() != null) {
            optionalKnownDetailData.name = ev.getName().toString();
        }
        if (ev.getDescription() != null) {
            optionalKnownDetailData.description = ev.getDescription().toString();
        }
        if (ev.getAttributeSet() != null) {
            optionalKnownDetailData.attributeSet = ev.getAttributeSet();
        }
        // With no version flag given, the detail is treated as the latest version.
        if(ev.isLastVersion().isPresent()) {
            optionalKnownDetailData.isLastVersion = ev.isLastVersion().get();
        }
        else {
            optionalKnownDetailData.isLastVersion = true;
        }
        optionalKnownDetailData.resetActivePhoto = ev.resetActivePhoto();

        ScreenTransition st;
        // REGULAR maps to an INDIRECT transition and LINK to a LINK transition. Both open the map
        // with bottom sheet state 3, and any other type throws.
        if (ev.type() == EventDetailReload.Type.REGULAR) {
            st = ScreenTransition.builder().type(ScreenTransition.Type.INDIRECT).
                    whichFragment(CASE_MAP).
                    detailType(Optional.of(ev.which())). // one of point, town, area, etc..
                    bottomSheetState(Optional.of(3)).
                    optionalKnownDetailData(optionalKnownDetailData).
                    object_id(ev.getId()).
                    object_version(ev.getVersion()).
                    build();
        } else if (ev.type() == EventDetailReload.Type.LINK) {
            st = ScreenTransition.builder().
                    type(ScreenTransition.Type.LINK).
                    whichFragment(CASE_MAP).
                    detailType(Optional.of(ev.which())). // one of point, town, area, etc..
                    bottomSheetState(Optional.of(3)).
                    optionalKnownDetailData(optionalKnownDetailData).
                    object_id(ev.getId()).
                    object_version(ev.getVersion()).
                    build();
        } else {
            throw new IllegalArgumentException();
        }
        // The transition is also requested on the map API directly, so an already visible map
        // updates its page.
        GoogleMapFragment detailFragment = (GoogleMapFragment) showFragment(st);
        if (detailFragment != null) {
            detailFragment.getApi().requestScreenTransition(st);
        }
        invalidateOptionsMenu();
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(final EventDetailUserReloadUser ev) {
        // The screen view is written in the background on the analytics thread group, before the
        // user detail opens.
        final AnalyticsSubmit analyticsSubmit = new AnalyticsSubmit().setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)).
                setTarget_id(ev.getUser_id()).
                setTarget_version(0).
                setEvent_type(AnalyticsType.ANALYTICS_SCREENVIEW).
                setTimestamp(System.currentTimeMillis());

        final ThreadPoolAsyncTask<Void, Void, Void> saveAnalyticsTask = new SaveAnalyticsTask(analyticsSubmit);
        saveAnalyticsTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.ANALYTICS_WRITER);

        SP.getDef().edit().putLong("DETAIL_USER_ACTIVE_ID", ev.getUser_id()).apply();

        final ScreenTransition st = ScreenTransition.builder().
                type(ScreenTransition.Type.INDIRECT).
                whichFragment(CASE_DETAIL_USER).
                object_id(ev.getUser_id()).
                object_version(Optional.<Long>absent()).
                build();

        // The fragment returned by showFragment is replaced with the one found by tag, when a
        // fragment manager exists.
        DetailUserFragment duf = (DetailUserFragment) showFragment(st);
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            duf = (DetailUserFragment) fm.findFragmentByTag(String.valueOf(CASE_DETAIL_USER));
        }
        if (duf != null) {
            // The display name is set at once when the view query is ready, and the loader
            // restarts. If it is already started, onContentChanged makes it load again.
            if (duf.aq != null) {
                duf.aq.id(R.id.userDisplayName).text(ev.getDisplayName());


                LoaderManager lm = getLoaderManager();
                if (lm != null) {
                    Loader lod = lm.restartLoader(Constants.LOADER_DETAIL_USER, null, duf);
                    if (lod != null) {
                        if (lod.isStarted()) {
                            lod.onContentChanged();  // To load an actual value
                        }
                    }
                }
            }
        }

        closeDrawerIfOpen();
        invalidateOptionsMenu();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the preference listener added in onCreate and cancels any croutons still queued.
        SP.getDef().unregisterOnSharedPreferenceChangeListener(mSPListener);
        Crouton.cancelAllCroutons();
        if (mIabHandler != null) {
            // The current billing handler is disposed once its pending work is done.
            mIabHandler.disposeWhenFinished();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setActiveTrail(Selector selector) {
        // Stores the trail chosen in the pager in the field below.
        mTrailPagerSelectedSelector = selector;
    }

    @Override
    public IabHandler getIabHandler() {
        return mIabHandler;
    }

    public static MainActivity getSelf() {
        // Null until the first onCreate, and afterwards the newest instance.
        return sMainActivity;
    }

    @Override
    public void initializeIab() {
        // Replaces the handler built in onCreate. onActivityResult and onDestroy use the new one.
        mIabHandler = new IabHandler(this);
    }

    /**
     * Icepick marks this field for its saving and restoring calls.
     */
    @State
    public Selector mTrailPagerSelectedSelector = null;

    @Override
    public void trailSelectionConfirmed() {
        // Leaves the selection screen first, then starts a sync.
        onBackPressed();
        SyncUtils.TriggerRefresh();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final boolean handled;
        // Only action_search_map is counted as handled here. Every other branch runs its action
        // and then still returns the superclass result.
        final int id = item.getItemId();

        if (id == R.id.action_search_map) {
            EventBus.getDefault().post(new EventSearch(0));
            handled = true;
        } else {
            if (id == R.id.action_undo_photo_meta) {
                onClickActionUndoPhotoMeta(item);
            } else if (id == R.id.action_filter_map) {
                onClickActionFilterMap(item);
            } else if (id == R.id.action_invalidate_tiles) {
                EventBus.getDefault().post(new EventInvalidateCurrentTiles());
            } else if (id == R.id.action_maplayers) {
                EventBus.getDefault().post(new EventClickMapLayers());
            } else if (id == R.id.action_undo) {
                onClickActionUndo(item);
            } else if (id == R.id.action_versions) {
                onClickActionVersions(item);
            } else if (id == R.id.action_edit) {
                onClickActionEdit(item);
            } else if (id == R.id.action_delete_point || id == R.id.action_delete_town || id == R.id.action_delete_track) {
                onClickDelete(item);
            } else if (id == R.id.action_delete_object_version) {
                onClickDeleteVersion(item);
            } else if (id == R.id.action_add_town) {
                onClickActionAddTown(item);
            } else if (id == R.id.action_add_track) {
                onClickActionAddTrack(item);
            } else if (id == R.id.action_search) {
                onClickSearchRequested(item);
            } else if (id == R.id.action_edit_wiki) {
                onClickActionEditWiki(item);
            } else if (id == R.id.action_save_wiki) {
                onClickActionSaveWiki(item);
            } else if (id == R.id.action_undo_wiki) {
                onClickActionUndoWiki(item);
            } else if (id == R.id.action_versions) {
                onClickActionVersions(item);
            } else if (id == R.id.action_delete_wiki_version) {
            }
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void logUser() {
        long userID = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
        // -1 is the signed-out id that onClickLogout writes, so nothing is set for a signed-out
        // user.
        if (userID != -1) {
            Crashlytics.setUserIdentifier(String.valueOf(userID));
            String userName = SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME);
            Crashlytics.setUserName(userName);
        }
    }

    /**
     * Requests the {@link android.Manifest.permission#ACCESS_FINE_LOCATION} permission again
     * or reports the denial.
     */
    private final class LocationPermissionRequest implements PermissionRequest {
        /**
         * Each action runs only while the activity can still be reached through the weak
         * reference; otherwise it does nothing.
         */
        private final WeakReference<MainActivity> weakTarget;

        private LocationPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_LOCATION, REQUEST_LOCATION);
            }
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target != null) {
                target.showDeniedForLocation();
            }
        }
    }
}
