/*
 * Gathers the app's shared constants in one class: string keys for saved settings, screen state
 * and last-known location, integer ids for loaders, activity results and pending intents, unit
 * conversion factors, distance thresholds and default values. Most keys are String literals or
 * primitives, so they are compile-time constants that Java copies into each class that reads them,
 * and changing one means recompiling those classes too. The enum-based defaults and
 * RECORD_SEPARATOR_STRING are instead computed when this class initializes. AUTHORITY_MASTER is
 * the one field that is not final. A single instance is created eagerly and returned by
 * getInstance.
 */
package com.taldatra.app.util;

import com.taldatra.app.util.Enums.DistanceUnits;
import com.taldatra.app.util.Enums.ElevationUnits;
import com.taldatra.app.util.Enums.MapMaintenanceState;
import com.taldatra.app.util.Enums.SortEnum;

public class ConstantsBase {

    /**
     * Each feed filter key holds the same text as its constant name, so renaming a constant leaves
     * its key text unchanged, while editing the quoted text changes the key every caller gets.
     */
    public static final String FEED_FILTER_CRUMB ="FEED_FILTER_CRUMB";
    public static final String FEED_FILTER_UPDATEUSER ="FEED_FILTER_UPDATEUSER";
    public static final String FEED_FILTER_NEWUSER ="FEED_FILTER_NEWUSER";
    public static final String FEED_FILTER_NEWPOINT_NEWTOWN ="FEED_FILTER_NEWPOINT_NEWTOWN";
    public static final String FEED_FILTER_UPDATEPOINT_UPDATETOWN ="FEED_FILTER_UPDATEPOINT_UPDATETOWN";
    public static final String FEED_FILTER_COMMENTPOINT_COMMENTTOWN ="FEED_FILTER_COMMENTPOINT_COMMENTTOWN";
    public static final String FEED_FILTER_PHOTOPOINT_PHOTOTOWN ="FEED_FILTER_PHOTOPOINT_PHOTOTOWN";

    /**
     * Loader ids are not listed in numeric order and skip 5, 15 and 17; every value shown is
     * distinct, so check a new id against the whole list rather than only its neighbours.
     */
    public static final int LOADER_TREE = 1;
    public static final int LOADER_SYNC = 2;
    public static final int LOADER_FEED = 3;
    public static final int LOADER_MAP_ORDERING= 4;
    public static final int LOADER_DETAIL_PHOTO = 6;
    public static final int LOADER_DETAIL_PHOTO_COMMENTS = 7;
    public static final int LOADER_DETAIL_USER = 8;
    public static final int LOADER_MAP_MARKERS = 9;
    public static final int LOADER_MAP_LINES = 10;
    public static final int LOADER_ELEV_MARKERS = 11;
    public static final int LOADER_ELEV_LINES = 12;
    public static final int LOADER_DETAIL_TRACK = 13;
    public static final int LOADER_DETAIL_TOWN = 14;
    public static final int LOADER_ORDERS = 25;
    public static final int LOADER_RESUPPLY_SHIPPING = 26;
    public static final int LOADER_RESUPPLY_COLLECTIONS = 27;
    public static final int LOADER_RESUPPLY_PRODUCTS = 28;
    public static final int LOADER_RESUPPLY_SHIPPING_ADDRESS = 30;
    public static final int LOADER_CONTEST_INFO = 34;
    public static final int LOADER_CART = 31;
    public static final int LOADER_SELECTORS_FULL = 16;
    public static final int LOADER_MAP_LAYERS_DIALOG = 18;
    public static final int LOADER_DETAIL_PHOTO_METADATA = 19;
    public static final int LOADER_WIKI = 20;
    public static final int LOADER_TOWN_NAME_START = 21;
    public static final int LOADER_TOWN_NAME_END= 22;
    public static final int LOADER_SETTINGS_SPACE_USED= 23;
    public static final int LOADER_SETTINGS_STORAGE_DIRS= 24;
    public static final int LOADER_LEADERBOARD = 33;
    public static final int LOADER_RESUPPLY_PRODUCT_DETAIL = 29;
    public static final int LOADER_RESUPPLY_ETA = 32;

    /**
     * These two are numeric defaults, while the four strings below are key names; with offset 0
     * and limit 300, a first page would cover items 0 to 299 and a following one would start at
     * 300.
     */
    public static final int DEFAULT_LOADER_OFFSET = 0;
    public static final int DEFAULT_LOADER_LIMIT = 300;
    public static final String FEED_LOADER_OFFSET = "FEED_LOADER_OFFSET";
    public static final String FEED_LOADER_LIMIT = "FEED_LOADER_LIMIT";
    public static final String LEADERBOARD_LOADER_OFFSET = "LEADERBOARD_LOADER_OFFSET";
    public static final String LEADERBOARD_LOADER_LIMIT = "LEADERBOARD_LOADER_LIMIT";

    // Shared preference keys
    public static final String SELECTED_SELECTOR = "SELECTED_TRAIL";
    /**
     * Unlike SELECTED_SELECTOR just above, whose key text is SELECTED_TRAIL, the keys in this
     * group mostly repeat their constant names as their text.
     */
    public static final String SELECTED_SELECTOR_SHORTNAME = "SELECTED_SELECTOR_SHORTNAME";
    public static final String SELECTED_SELECTOR_LONGNAME = "SELECTED_SELECTOR_LONGNAME";
    public static final String SELECTED_COORDINATES = "SELECTED_COORDINATES";
    public static final String SELECTED_DISTANCE = "SELECTED_DISTANCE";
    public static final String SELECTED_ELEVATION = "SELECTED_ELEVATION";
    public static final String SELECTED_TEMPERATURE = "SELECTED_TEMPERATURE";
    public static final String SELECTED_CIRCLE_DIRECTION = "SELECTED_CIRCLE_DIRECTION";
    public static final String SELECTED_START_TOWN_ID = "SELECTED_START_TOWN_ID";
    public static final String SELECTED_START_TOWN_NAME = "SELECTED_START_TOWN_NAME";
    public static final String SELECTED_END_TOWN_ID = "SELECTED_END_TOWN_ID";
    public static final String SELECTED_END_TOWN_NAME = "SELECTED_END_TOWN_NAME";
    /**
     * This key's text is camelCase and does not match its constant name, so a search of saved data
     * must use the quoted text.
     */
    public static final String SELECTED_ACCESS_POINT_FOR_TOWN = "selectedAccessPointForTown";
    /**
     * The E5 suffix on these mileage keys matches the E5/E6 suffixes used on other mileage and
     * coordinate keys in this class, so values stored under them are whole numbers, not decimals.
     */
    public static final String START_ACCESS_MILEAGE_E5 = "START_ACCESS_MILEAGE_E5";
    public static final String END_ACCESS_MILEAGE_E5 = "END_ACCESS_MILEAGE_E5";
    public static final String OFFSET_MILEAGE_E5= "OFFSET_MILEAGE_E5";
    public static final String MAINLINE_MILEAGE_MAX_E5= "MAINLINE_MILEAGE_MAX_E5";

    /**
     * Map centre latitude and longitude are kept under two separate keys, in the same E6 form as
     * the DEFAULT_LATE6/DEFAULT_LONE6 pair further down.
     */
    public static final String LAST_MAP_CENTER_LATE6 = "LAST_MAP_CENTER_LATE6";
    public static final String LAST_MAP_CENTER_LONE6 = "LAST_MAP_CENTER_LONE6";
    public static final String LAST_MAP_INFO_WINDOW_SHOWING= "LAST_MAP_INFO_WINDOW_SHOWING";
    public static final String LAST_MAP_ZOOM = "LAST_MAP_ZOOM";
    public static final String SHOW_LOCATION_FOOTER_ON_FEED = "SHOW_LOCATION_FOOTER_ON_FEED";

    public static final String INTRO_SEEN = "INTRO_SEEN";
    public static final String TOOLTIP_1_SEEN= "TOOLTIP_1_SEEN";
    public static final String TOOLTIP_2_SEEN= "TOOLTIP_2_SEEN";
    public static final String TOOLTIP_3_SEEN= "TOOLTIP_3_SEEN";
    public static final String TAGS_TRANSLATED = "TAGS_TRANSLATED";
    /**
     * The four sort-type keys line up with FEED_SORT_TYPE_DEFAULT, LIST_SORT_TYPE_DEFAULT,
     * TRACKS_SORT_TYPE_DEFAULT and DETAIL_TRACK_SORT_TYPE_DEFAULT further down.
     */
    public static final String FEED_SORT_TYPE = "FEED_SORT_TYPE";
    public static final String LIST_SORT_TYPE = "LIST_SORT_TYPE";
    public static final String TRACKS_SORT_TYPE = "TRACKS_SORT_TYPE";
    public static final String DETAIL_TRACK_SORT_TYPE = "DETAIL_TRACK_SORT_TYPE";


    /**
     * ACTIVE_FRAGMENT has the integer DEFAULT_FRAGMENT, 0, declared among the defaults below.
     */
    public static final String ACTIVE_FRAGMENT = "ACTIVE_FRAGMENT";
    public static final String FILTER_BY_DATASETID_MAP = "FILTER_BY_DATASETID_MAP";

    /**
     * Each list here has a pair of keys, one ending _POS_ID and one _POS_TOP; a new list should
     * get both so its pair matches the others.
     */
    public static final String POINTS_LISTVIEW_POS_ID = "POINTS_LISTVIEW_POS_ID";
    public static final String POINTS_LISTVIEW_POS_TOP = "POINTS_LISTVIEW_POS_TOP";
    public static final String TRACKS_LISTVIEW_POS_ID = "TRACKS_LISTVIEW_POS_ID";
    public static final String TRACKS_LISTVIEW_POS_TOP = "TRACKS_LISTVIEW_POS_TOP";
    public static final String SYNC_LISTVIEW_POS_ID = "SYNC_LISTVIEW_POS_ID";
    public static final String SYNC_LISTVIEW_POS_TOP = "SYNC_LISTVIEW_POS_TOP";
    public static final String FEED_LISTVIEW_POS_ID = "FEED_LISTVIEW_POS_ID";
    public static final String FEED_LISTVIEW_POS_TOP = "FEED_LISTVIEW_POS_TOP";
    public static final String COLLECTIONS_LISTVIEW_POS_ID = "COLLECTIONS_LISTVIEW_POS_ID";
    public static final String COLLECTIONS_LISTVIEW_POS_TOP = "COLLECTIONS_LISTVIEW_POS_TOP";
    public static final String CART_LISTVIEW_POS_ID = "CART_LISTVIEW_POS_ID";
    public static final String CART_LISTVIEW_POS_TOP = "CART_LISTVIEW_POS_TOP";
    public static final String PRODUCTS_LISTVIEW_POS_ID = "PRODUCTS_LISTVIEW_POS_ID";
    public static final String PRODUCTS_LISTVIEW_POS_TOP = "PRODUCTS_LISTVIEW_POS_TOP";
    public static final String ORDERS_LISTVIEW_POS_ID = "ORDERS_LISTVIEW_POS_ID";
    public static final String ORDERS_LISTVIEW_POS_TOP = "ORDERS_LISTVIEW_POS_TOP";
    public static final String SHIPPING_LISTVIEW_POS_ID = "SHIPPING_LISTVIEW_POS_ID";
    public static final String SHIPPING_LISTVIEW_POS_TOP = "SHIPPING_LISTVIEW_POS_TOP";
    public static final String DETAIL_TRACK_LISTVIEW_POS_ID = "DETAIL_TRACK_LISTVIEW_POS_ID";
    public static final String DETAIL_TRACK_LISTVIEW_POS_TOP = "DETAIL_TRACK_LISTVIEW_POS_TOP";
    public static final String LEADERBOARD_LISTVIEW_POS_ID = "LEADERBOARD_LISTVIEW_POS_ID";
    public static final String LEADERBOARD_LISTVIEW_POS_TOP= "LEADERBOARD_LISTVIEW_POS_TOP";


    /**
     * Only nine lists have a STACK_FROM_END key; the points list and the detail-track list have
     * position keys above but no key here.
     */
    public static final String TRACKS_LISTVIEW_STACK_FROM_END = "TRACKS_LISTVIEW_STACK_FROM_END";
    public static final String SYNC_LISTVIEW_STACK_FROM_END = "SYNC_LISTVIEW_STACK_FROM_END";
    public static final String FEED_LISTVIEW_STACK_FROM_END = "FEED_LISTVIEW_STACK_FROM_END";
    public static final String COLLECTIONS_LISTVIEW_STACK_FROM_END = "COLLECTIONS_LISTVIEW_STACK_FROM_END";
    public static final String CART_LISTVIEW_STACK_FROM_END = "CART_LISTVIEW_STACK_FROM_END";
    public static final String PRODUCTS_LISTVIEW_STACK_FROM_END = "PRODUCTS_LISTVIEW_STACK_FROM_END";
    public static final String ORDERS_LISTVIEW_STACK_FROM_END = "ORDERS_LISTVIEW_STACK_FROM_END";
    public static final String SHIPPING_LISTVIEW_STACK_FROM_END = "SHIPPING_LISTVIEW_STACK_FROM_END";
    public static final String LEADERBOARD_LISTVIEW_STACK_FROM_END = "LEADERBOARD_LISTVIEW_STACK_FROM_END";

    public static final String SLIDING_MENU_OPEN= "SLIDING_MENU_OPEN";
    public static final String FILTER_POINTS_ON_OFF = "FILTER_POINTS_ON_OFF";
    public static final String FILTER_TOWNS_ON_OFF = "FILTER_TOWNS_ON_OFF";
    public static final String FILTER_TRACKS_ON_OFF = "FILTER_TRACKS_ON_OFF";
    public static final String FILTER_AREAS_ON_OFF = "FILTER_AREAS_ON_OFF";
    public static final String FILTER_USERS_ON_OFF = "FILTER_USERS_ON_OFF";
    /**
     * HIDDEN_TOWNS uses camelCase text, unlike the upper-case toggle keys around it.
     */
    public static final String HIDDEN_TOWNS = "hiddenTowns";
    public static final String HIGHLIGHTED_TRACK_ID = "HIGHLIGHTED_TRACK_ID";

    public static final String STORAGE_ROOT = "STORAGE_ROOT";
    public static final String STORAGE_ROOT_REMOVED = "STORAGE_ROOT_REMOVED";

    public static final String DETAIL_POINT_SCROLL_POS = "DETAIL_POINT_SCROLL_POS";
    public static final String DETAIL_TOWN_SCROLL_POS = "DETAIL_TOWN_SCROLL_POS";
    public static final String DETAIL_TRACK_SCROLL_POS = "DETAIL_TRACK_SCROLL_POS";
    public static final String DETAIL_EDIT_STATE = "DETAIL_EDIT_STATE";
    public static final String DETAIL_SELECTOR_EDIT_STATE = "DETAIL_SELECTOR_EDIT_STATE";
    public static final String DETAIL_VERSION  = "DETAIL_VERSION";
    public static final String DETAIL_ISLASTVERSION  = "DETAIL_ISLASTVERSION";

    /**
     * The detail coordinate keys use the same LATE6/LONE6 suffixes as the map-centre and
     * last-location keys.
     */
    public static final String DETAIL_LATE6  = "DETAIL_LATE6";
    public static final String DETAIL_LONE6  = "DETAIL_LONE6";
    public static final String DETAIL_MP  = "DETAIL_MP";
    public static final String DETAIL_TYPE  = "DETAIL_TYPE";
    public static final String DETAIL_ID  = "DETAIL_ID";
    public static final String DETAIL_SELECTOR_ACTIVE_VERSION   = "DETAIL_SELECTOR_ACTIVE_VERSION";
    public static final String DETAIL_SELECTOR_ACTIVE_ISLASTVERSION   = "DETAIL_SELECTOR_ACTIVE_ISLASTVERSION";
    public static final String DETAIL_USER_ACTIVE_ID   = "DETAIL_USER_ACTIVE_ID";
    public static final String FOLLOW_ME_ON_MAP= "FOLLOW_ME_ON_MAP";
    public static final String SHOW_NOTIFICATIONS= "SHOW_NOTIFICATIONS";

    public static final String MAP_TRACKS_FOR_USER_ID = "MAP_TRACKS_FOR_USER_ID";
    public static final String DETAIL_USER_PHOTO_ACTIVE_MP = "DETAIL_USER_PHOTO_ACTIVE_MP";
    public static final String DETAIL_USER_PHOTO_ACTIVE_VERSION= "DETAIL_USER_PHOTO_ACTIVE_VERSION";
    public static final String DETAIL_PHOTO_METADATA_ACTIVE_WHICH_FRAGMENT= "DETAIL_PHOTO_METADATA_ACTIVE_WHICH_FRAGMENT";



    public static final String COLLAPSE_MAP = "COLLAPSE_MAP";

    // Last known location and trail position of the user
    public static final String LAST_ME_ADDRESS1= "LAST_ME_ADDRESS1";
    /**
     * The last-location keys split one reading into separate values (address, coordinates,
     * elevation, speed, bearing, accuracy, time), each under its own key.
     */
    public static final String LAST_ME_ADDRESS2 = "LAST_ME_ADDRESS2";
    public static final String LAST_ME_ADDRESS_TIME = "LAST_ME_ADDRESS_TIME";
    public static final String LAST_ME_LOCATION_LATE6 = "LAST_ME_LOCATION_LATE6";
    public static final String LAST_ME_LOCATION_LONE6= "LAST_ME_LOCATION_LONE6";
    public static final String LAST_ME_LOCATION_ELEME2 = "LAST_ME_LOCATION_ELEME2";
    public static final String LAST_ME_LOCATION_SPEED= "LAST_ME_LOCATION_SPEED";
    public static final String LAST_ME_LOCATION_BEARING_E6 = "LAST_ME_LOCATION_BEARING_E6";
    public static final String LAST_ME_LOCATION_ACCURACY = "LAST_ME_LOCATION_ACCURACY";
    public static final String LAST_ME_LOCATION_TIME = "LAST_ME_LOCATION_TIME";
    /**
     * From here through LAST_ME_MILEAGESYSTEM_SHORTNAME every key comes as a _MAIN and _EXTRA
     * pair, eight pairs in all; adding a measurement here means adding both halves.
     */
    public static final String LAST_ME_MILEAGE_TRACK_ID_MAIN = "LAST_ME_MILEAGE_TRACK_ID_MAIN";
    public static final String LAST_ME_MILEAGE_TRACK_ID_EXTRA = "LAST_ME_MILEAGE_TRACK_ID_EXTRA";
    public static final String LAST_ME_MILEAGE_MILESE5_MAIN = "LAST_ME_MILEAGE_MILESE5_MAIN";
    public static final String LAST_ME_MILEAGE_MILESE5_EXTRA = "LAST_ME_MILEAGE_MILESE5_EXTRA";
    public static final String LAST_ME_MILES_FROM_TRAILE5_MAIN = "LAST_ME_MILES_FROM_TRAILE5_MAIN";
    public static final String LAST_ME_MILES_FROM_TRAILE5_EXTRA = "LAST_ME_MILES_FROM_TRAILE5_EXTRA";
    public static final String LAST_ME_BEARING_FROM_TRAILE6_MAIN = "LAST_ME_BEARING_FROM_TRAILE6_MAIN";
    public static final String LAST_ME_BEARING_FROM_TRAILE6_EXTRA = "LAST_ME_BEARING_FROM_TRAILE6_EXTRA";
    public static final String LAST_ME_ELEVME2_AT_TRAIL_MAIN = "LAST_ME_ELEVME2_AT_TRAIL_MAIN";
    public static final String LAST_ME_ELEVME2_AT_TRAIL_EXTRA = "LAST_ME_ELEVME2_AT_TRAIL_EXTRA";
    public static final String LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN = "LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN";
    public static final String LAST_ME_ELEVGAINME2_AT_TRAIL_EXTRA = "LAST_ME_ELEVGAINME2_AT_TRAIL_EXTRA";
    public static final String LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN = "LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN";
    public static final String LAST_ME_ELEVLOSSME2_AT_TRAIL_EXTRA = "LAST_ME_ELEVLOSSME2_AT_TRAIL_EXTRA";
    public static final String LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN= "LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN";
    public static final String LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA = "LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA";

    /**
     * DEFAULT_LAST_GENERATED_PROXY_ID, declared below, is -1 for this key.
     */
    public static final String LAST_GENERATED_PROXY_ID= "LAST_GENERATED_PROXY_ID";
    public static final String LAST_SYNC_TIME_STARTED = "LAST_SYNC_TIME_STARTED";
    public static final String LAST_CLEANEDUP_CHANGESET_ID = "LAST_CLEANEDUP_CHANGESET_ID";
    public static final String GCM_DATA_AVAILABLE_TIME = "GCM_DATA_AVAILABLE_TIME";
    public static final String APP_VERSION_REGISTERED_GCM = "APP_VERSION_REGISTERED_GCM";
    public static final String LAST_SUCCESSFULL_INVENTORY_DOWNLOAD = "LAST_SUCCESSFULL_INVENTORY_DOWNLOAD";
    public static final String CHANGELOG_SHOWN_VERSION = "CHANGELOG_SHOWN_VERSION";

    public static final String IS_TEST_NET_APP= "IS_TEST_NET_APP";
    /**
     * IS_MAINLINE_CIRCULAR has DEFAULT_IS_MAINLINE_CIRCULAR, false, below; ANTI_CIRCLE_DIRECTION
     * and DEFAULT_CIRCLE_DIRECTION give the two direction strings.
     */
    public static final String IS_MAINLINE_CIRCULAR = "IS_MAINLINE_CIRCULAR";

    public static final String BOTTOM_SHEET_STATE = "BOTTOM_SHEET_STATE";
    public static final String IS_FIRST_APP_RUN = "IS_FIRST_APP_RUN";
    public static final String WALK_COMPUTED = "WALK_COMPUTED";
    public static final String CUSTOM_ATTRIBUTE_FILTERS = "CUSTOM_ATTRIBUTE_FILTERS";

    public static final String INITIAL_SYNC_STATE = "INITIAL_SYNC_STATE";

    public static final String LAST_ELEV_CHART_SCALEX = "LAST_ELEV_CHART_SCALEX";
    public static final String LAST_ELEV_CHART_SCALEY = "LAST_ELEV_CHART_SCALEY";
    public static final String LAST_ELEV_CHART_CENTER_XVALUE = "LAST_ELEV_CHART_CENTER_XVALUE";
    public static final String LAST_ELEV_CHART_CENTER_YVALUE = "LAST_ELEV_CHART_CENTER_YVALUE";
    public static final String ACTIVE_CAB_MODE = "ACTIVE_CAB_MODE";
    /**
     * CAB_MODE_NONE and CAB_MODE_MAP_PICKLOC are int values, not keys, declared right after the
     * ACTIVE_CAB_MODE key.
     */
    public static final int CAB_MODE_NONE= 0;
    public static final int CAB_MODE_MAP_PICKLOC= 1;

    public static final String OFFLINE_MAP_FORMAT_MODIFIED = "OFFLINE_MAP_FORMAT_MODIFIED";
    public static final String TOWN_CONTENTS_SORTING = "TOWN_CONTENTS_SORTING";

    /**
     * The ME_ keys and the two TAG_SHARING keys use lower-case or camelCase text that differs from
     * their constant names, unlike most keys in this class.
     */
    public static final String ME_ID= "id";
    public static final String ME_UUID = "uuid";
    public static final String ME_REGISTRATION_ID= "registration_id";
    public static final String ME_DISPLAY_NAME = "displayname";
    public static final String ME_GENDER = "gender";
    public static final String ME_IMAGE = "image";
    public static final String ME_AUTH_TOKEN= "authenticationToken";
    public static final String ME_TOKEN_EXPIRATION = "tokenExpiration";
    public static final String TAG_SHARING_LOCATION_WITH = "sharing_location_with";
    public static final String TAG_SHARING_LOCATION_ONOFF = "sharing_location_onoff";
    public static final String ME_SELECTOR_CHANGESET_ID_HWM = "selector_changeset_id_hwm";
    public static final String LAST_ME_CRUMB_WRITE_TIME = "LAST_ME_CRUMB_WRITE_TIME";

    /**
     * Each screen with a search box has its own query key, so a query typed on one screen is kept
     * apart from the others.
     */
    public static final String MAP_SEARCH_QUERY = "MAP_SEARCH_QUERY";
    public static final String FEED_SEARCH_QUERY = "FEED_SEARCH_QUERY";
    public static final String LIST_SEARCH_QUERY = "LIST_SEARCH_QUERY";
    public static final String LEADERBOARD_SEARCH_QUERY= "LEADERBOARD_SEARCH_QUERY";
    public static final String SHIPPING_SEARCH_QUERY= "SHIPPING_SEARCH_QUERY";

    /**
     * The simulated-location keys use the same LATE6, LONE6 and ELEME2 suffixes as the
     * LAST_ME_LOCATION keys, so both sets hold values in the same form.
     */
    public static final String SIMULATED_LOCATION_LATE6= "SIMULATED_LOCATION_LATE6";
    public static final String SIMULATED_LOCATION_LONE6= "SIMULATED_LOCATION_LONE6";
    public static final String SIMULATED_LOCATION_ELEME2= "SIMULATED_LOCATION_ELEME2";
    public static final String SIMULATED_LOCATION_TIME= "SIMULATED_LOCATION_TIME";
    public static final String SIMULATED_LOCATION_ACCURACY= "SIMULATED_LOCATION_ACCURACY";
    public static final String SIMULATING_LOCATION_ONOFF= "SIMULATING_LOCATION_ONOFF";

    public static final String MAP_LAYERS= "MAP_LAYERS";
    /**
     * MAP_MAINTENANCE_STATE_DEFAULT, declared below, is MapMaintenanceState.COMPLETED.
     */
    public static final String MAP_MAINTENANCE_STATE= "MAP_MAINTENANCE_STATE";

    public static final String USER_FORCED_SYNC = "USER_FORCED_SYNC";
    public static final String SYNC_SCHEDULED = "SYNC_SCHEDULED";
    /**
     * DOWNLOAD_FULL_HISTORY, DOWNLOAD_OVER_3G and AUTO_DOWNLOAD_PHOTOS line up with
     * DEFAULT_DOWNLOAD_FULL_HISTORY false, DEFAULT_DOWNLOAD_OVER_3G true and
     * DEFAULT_AUTO_DOWNLOAD_PHOTOS true below.
     */
    public static final String DOWNLOAD_FULL_HISTORY= "DOWNLOAD_FULL_HISTORY";
    public static final String DOWNLOAD_OVER_3G= "DOWNLOAD_OVER_3G";
    public static final String AUTO_DOWNLOAD_PHOTOS= "AUTO_DOWNLOAD_PHOTOS";
    public static final String SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE= "SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE";
    public static final String DOWNLOAD_INTERRUPTED_DUE_TO_NETWORK_STATE= "DOWNLOAD_INTERRUPTED_DUE_TO_NETWORK_STATE";

    public static final String PHOTOS_MIGRATED_OUT_OF_SQLITE= "PHOTOS_MIGRATED_OUT_OF_SQLITE";

    // activity request codes
    public  final static int DETAIL_POINT_PICTURE_REQUEST_CODE = 12345;
    /**
     * The request codes and the pending-intent ids below share one range, 12341 to 12352, with
     * only 12344 unused; all eleven values are distinct, and the town and track codes are listed
     * out of numeric order.
     */
    public  final static int DETAIL_TOWN_PICTURE_REQUEST_CODE = 12347;
    public  final static int DETAIL_TRACK_PICTURE_REQUEST_CODE = 12346;
    public  final static int DETAIL_POINT_FILE_REQUEST_CODE = 12348;
    public  final static int DETAIL_TRACK_FILE_REQUEST_CODE = 12349;
    public  final static int DETAIL_TOWN_FILE_REQUEST_CODE= 12350;

    public  final static int SETTINGS_PICTURE_REQUEST_CODE = 12343;

    // moving app data
    public  final static int MOVE_APP_DATA_PENDING_INTENT_ID = 12341;
    // sync app data
    public  final static int SYNC_PENDING_INTENT_ID = 12342;
    // map maintenance
    public  final static int MAINTENANCE_PENDING_INTENT_ID= 12351;
    // shape recording
    public  final static int SHAPE_RECORDING_PENDING_INTENT_ID= 12352;

    /**
     * U+001F is an ASCII control character; RECORD_SEPARATOR_STRING is built from this char, so
     * the char and the string always hold the same single character.
     */
    public static final char RECORD_SEPARATOR = '\u001f';
    public static final String RECORD_SEPARATOR_STRING = String.valueOf(RECORD_SEPARATOR);

    public static final String RESUPPLY_COLLECTION_ID= "RESUPPLY_COLLECTION_ID";
    public static final String RESUPPLY_PRODUCT_ID= "RESUPPLY_PRODUCT_ID";
    public static final String RESUPPLY_ORDER_ID= "RESUPPLY_ORDER_ID";
    public static final String RESUPPLY_ORDER_ACTIVE_PAGE= "RESUPPLY_ORDER_ACTIVE_PAGE";

    public static final String EQUAL_SIGN_STRING = "=";
    public static final String MAP_SHOW_CENTER_MARKER = "MAP_SHOW_CENTER_MARKER";
    /**
     * DEFAULT_TEMPERATURE writes its own degree sign literal instead of using DEGREE, so changing
     * DEGREE would not change it.
     */
    public static final char DEGREE = '\u00B0';

    /**
     * The recording keys keep the last recorded point as separate LATE6, LONE6 and time values.
     */
    public static final String RECORDING_SHAPE_STATE = "RECORDING_SHAPE_STATE";
    public static final String RECORDING_SHAPE_ID = "RECORDING_SHAPE_ID";
    public static final String RECORDING_LAST_LATE6 = "RECORDING_LAST_LATE6";
    public static final String RECORDING_LAST_LONE6= "RECORDING_LAST_LONE6";
    public static final String RECORDING_LAST_TIME= "RECORDING_LAST_TIME";

    /**
     * Created when the class initializes and never reassigned here, so getInstance returns the
     * same object on every call; every member declared here is static, so the instance is not
     * needed to reach any of them.
     */
    private static ConstantsBase sInstance = new ConstantsBase();
    /**
     * Unlike every other field here, this one is not final, so any code can reassign it, and a
     * reader gets whatever value was last stored rather than a value fixed when the class was
     * compiled.
     */
    public static String AUTHORITY_MASTER="com.taldatra.app";

    /**
     * Multiply metres by FEET_IN_METER to get feet, for example 100 m times 3.28084 is 328.084 ft;
     * METERS_IN_MILE turns miles into metres, for example 2 miles times 1609.344 is 3218.688 m.
     * Both are floats, so results carry about seven significant digits.
     */
    public static final float FEET_IN_METER = 3.28084f;
    public static final float METERS_IN_MILE = 1609.344f;

    /**
     * Using METERS_IN_MILE, the .02-mile thresholds are about 32.19 m and the .1-mile threshold
     * about 160.93 m.
     */
    public static final double NEARBY_CROW_THRESHHOLD_MILES = .02;
    public static final double MILES_FROM_TRAIL_THRESHHOLD_COMPASS = .02;
    public static final double MILES_FROM_TRAIL_THRESHHOLD = .1;
    /**
     * Read as hundredths of a metre, like the other ME2 values, 3000 is 30 m.
     */
    public static final double ELEVATION_DIFF_CROW_THRESHOLD_ME2 = 3000d;

    // Defaults
    public static final int DEFAULT_LATE6 = 32590000;
    /**
     * Read as millionths of a degree, this pair gives 32.59 and -116.45, both inside the valid
     * latitude and longitude ranges.
     */
    public static final int DEFAULT_LONE6 = -116450000;
    public static final String DEFAULT_DIRECTION = "NoBo";
    public static final String DEFAULT_SELECTOR_SHORTNAME = "PCT";
    /**
     * Both are computed by calling enum methods while the class initializes, so they are boxed
     * Integer objects rather than compile-time constants, and their values are read from this
     * class at run time instead of being copied into callers.
     */
    public static final Integer DEFAULT_DISTANCE = DistanceUnits.MILES.convert();
    public static final Integer DEFAULT_ELEVATION =ElevationUnits.FEET.convert();
    public static final String DEFAULT_TEMPERATURE = "\u00B0" +"F";
    public static final long DEFAULT_LAST_GENERATED_PROXY_ID= -1;
    public static final long DEFAULT_START_END_TOWN_ID = 1635;
    public static final long DEFAULT_SELECTOR_ID = 3;
    public static final boolean DEFAULT_IS_MAINLINE_CIRCULAR = false;
    /**
     * DEFAULT_ME_ID and DEFAULT_LAST_GENERATED_PROXY_ID are both -1.
     */
    public static final long DEFAULT_ME_ID = -1;
    public static final String DEFAULT_DISPLAY_NAME = "Me";

    public static final boolean DEFAULT_DOWNLOAD_FULL_HISTORY = false;
    public static final boolean DEFAULT_DOWNLOAD_OVER_3G= true;
    public static final boolean DEFAULT_AUTO_DOWNLOAD_PHOTOS= true;
    public static final int DEFAULT_FRAGMENT = 0;
    public static final int DEFAULT_BOTTOM_SHEET_STATE=6;
    /**
     * Each sort default is an enum value matching one of the sort-type keys above.
     */
    public static final SortEnum FEED_SORT_TYPE_DEFAULT = SortEnum.BY_TIME;
    public static final SortEnum LIST_SORT_TYPE_DEFAULT = SortEnum.BY_MILEAGE;
    public static final SortEnum TRACKS_SORT_TYPE_DEFAULT = SortEnum.BY_MILEAGE;
    public static final SortEnum DETAIL_TRACK_SORT_TYPE_DEFAULT = SortEnum.BY_NEWEST_FIRST;

    public static final int DEFAULT_SELECTED_COORDINATES= 2;
    public static final int DEFAULT_TOWN_CONTENTS_SORTING = 0;

    public static final String ANTI_CIRCLE_DIRECTION = "Anti-Clockwise";
    /**
     * The default circle direction is the clockwise string; ANTI_CIRCLE_DIRECTION holds the other
     * choice.
     */
    public static final String DEFAULT_CIRCLE_DIRECTION = "Clockwise";

    public static final MapMaintenanceState MAP_MAINTENANCE_STATE_DEFAULT = MapMaintenanceState.COMPLETED;

    /**
     * DELETE and DOWNLOAD are distinct int values, 1 and 0.
     */
    public static final int DELETE  = 1;
    public static final int DOWNLOAD  = 0;

    /**
     * Returns the one instance created in sInstance; no object is built here and there is no
     * locking, since static initialization has already made it.
     */
    public static ConstantsBase getInstance() {
        return sInstance;
    }

}
