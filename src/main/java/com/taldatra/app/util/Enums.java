/*
 * Most enums here pair each constant with an explicit int code and turn stored codes back into
 * constants through a per-enum ReverseEnumMap built once, when the class is initialized. For every
 * listed code, convert() and findByValue are inverses. findByValue returns null for a code no
 * constant has, so callers that read stored values must handle null. LineType, ApplyBatchParams
 * and TreeCardTypeEnum have no code and no lookup.
 */
package com.taldatra.app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's shared enums. Those kept in SharedPreferences, the database or uploaded tags are
 * stored as their convert() code, never as ordinal(), so the codes below must not change.
 */
public final class Enums {

    /**
     * The private constructor keeps this class a namespace for nested types that is never
     * instantiated.
     */
    private Enums() {}

    /**
     * An enum with a fixed int code: convert() gives the stored form, and a ReverseEnumMap built
     * from the constants turns a stored code back into the constant.
     */
    public interface EnumConverter<E extends Enum<E> & EnumConverter<E>> {
        /**
         * Each enum's codes must be distinct, because ReverseEnumMap keeps only one constant per
         * code.
         */
        int convert();
    }

    /**
     * Lookup from convert() codes to the constants of one EnumConverter enum; a code that no
     * constant has gives null.
     */
    public static class ReverseEnumMap<V extends Enum<V> & EnumConverter<V>> {
        private final Map<Integer, V> mMap = new HashMap<>();

        public ReverseEnumMap(Class<V> valueType) {
            // getEnumConstants returns the constants in declaration order, so if two constants
            // shared a code, the later put would overwrite the earlier one.
            for (V v : valueType.getEnumConstants()) {
                mMap.put(v.convert(), v);
            }
        }

        public V get(int value) {
            // The int is autoboxed for the lookup, and a code no constant uses gives null rather
            // than an exception.
            return mMap.get(value);
        }
    }

    /**
     * How Utils.applyBatchAndNotify applies a batch: both apply on the calling thread;
     * THIS_THREAD_NO_NOTIFY leaves out the change notification of the touched URIs.
     */
    public enum ApplyBatchParams {
        THIS_THREAD,
        THIS_THREAD_NO_NOTIFY
    }

    /**
     * Attribute codes of the feed's "attributename" column; toString() gives the word the feed
     * text shows ("changed his name", "added hours").
     */
    public enum AttributeName implements EnumConverter<AttributeName> {
        POINT_NAME(0, "name"),
        POINT_DESCRIPTION(1, "description"),
        POINT_COORDINATES(2, "coordinates"),
        POINT_HOURS(3, "hours"),
        /**
         * POINT_NAME and USER_NAME share the label "name" but have distinct codes 0 and 4, so
         * toString() is not unique and cannot identify a constant; resolve codes with findByValue.
         */
        USER_NAME(4, "name");

        private final int mValue;
        private final String mLabel;
        /**
         * Enum constants are initialized before other static fields, so when this map is built,
         * getEnumConstants already sees all five constants.
         */
        private static final ReverseEnumMap<AttributeName> mMap = new ReverseEnumMap<>(AttributeName.class);

        AttributeName(int value, String label) {
            mValue = value;
            mLabel = label;
        }

        @Override
        public int convert() {
            return mValue;
        }

        @Override
        public String toString() {
            // Returns the feed word, not the constant name; use name() for the identifier.
            return mLabel;
        }

        public static AttributeName findByValue(int value) {
            // For example, findByValue(3) gives POINT_HOURS and findByValue(5) gives null.
            return mMap.get(value);
        }
    }

    /**
     * The kind of object a detail page shows; stored under "DETAIL_TYPE".
     */
    public enum DetailTypeEnum implements EnumConverter<DetailTypeEnum> {
        /**
         * Stored values are these codes, not ordinals, so reordering the constants keeps saved
         * data valid, while changing a number breaks it.
         */
        POINT(0), TOWN(1), TRACK(2);

        private final int mValue;
        private static final ReverseEnumMap<DetailTypeEnum> mMap = new ReverseEnumMap<>(DetailTypeEnum.class);

        DetailTypeEnum(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static DetailTypeEnum findByValue(int value) {
            // Any code outside 0 to 2 gives null.
            return mMap.get(value);
        }
    }

    /**
     * Distance unit chosen by the user; stored under "SELECTED_DISTANCE".
     */
    public enum DistanceUnits implements EnumConverter<DistanceUnits> {
        /**
         * MILES is 0 and KM is 1, so a stored 1 resolves to KM.
         */
        MILES(0), KM(1);

        private final int mValue;
        private static final ReverseEnumMap<DistanceUnits> mMap = new ReverseEnumMap<>(DistanceUnits.class);

        DistanceUnits(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static DistanceUnits findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * Whether a detail is being edited; stored under "DETAIL_EDIT_STATE" and
     * "DETAIL_SELECTOR_EDIT_STATE".
     */
    public enum EditState implements EnumConverter<EditState> {
        /**
         * Three distinct codes: findByValue(2) gives EDITING_REPORT and findByValue(3) gives null.
         */
        NOT_EDITING(0), EDITING_OBJECT(1), EDITING_REPORT(2);

        private final int mValue;
        private static final ReverseEnumMap<EditState> mMap = new ReverseEnumMap<>(EditState.class);

        EditState(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static EditState findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * Elevation unit chosen by the user; stored under "SELECTED_ELEVATION".
     */
    public enum ElevationUnits implements EnumConverter<ElevationUnits> {
        FEET(0), METERS(1);

        private final int mValue;
        private static final ReverseEnumMap<ElevationUnits> mMap = new ReverseEnumMap<>(ElevationUnits.class);

        ElevationUnits(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static ElevationUnits findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * Feed event codes of the "eventtype" column. The feed queries name codes as literals:
     * 4 to 6 are the user events, which carry their own time tm, and 14 to 17 the town events,
     * whose name and position come from the relation's tags.
     */
    public enum EventType implements EnumConverter<EventType> {
        /**
         * Codes 0 to 17 form groups: points 0 to 3, users 4 to 9, tracks 10 to 13 and towns 14 to
         * 17. The point, track and town groups each run NEW, UPDATE, PHOTO, REPORT in that order,
         * so TOWNPHOTO is 14 + 2 = 16.
         */
        POINTNEW(0), POINTUPDATE(1), POINTPHOTO(2), POINTREPORT(3),
        USERNEW(4), USERUPDATE(5), USERCRUMB(6),
        USERPOINTCONFIRM(7), USERTOWNCONFIRM(8), USERTRACKCONFIRM(9),
        TRACKNEW(10), TRACKUPDATE(11), TRACKPHOTO(12), TRACKREPORT(13),
        TOWNNEW(14), TOWNUPDATE(15), TOWNPHOTO(16), TOWNREPORT(17);

        private final int mValue;
        private static final ReverseEnumMap<EventType> mMap = new ReverseEnumMap<>(EventType.class);

        EventType(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static EventType findByValue(int value) {
            // Codes below 0 or above 17 give null.
            return mMap.get(value);
        }
    }

    /**
     * Object kinds that filters, pickers and links name; the code is saved in description links
     * ("f") and app links.
     */
    public enum FilterableOfferTypeEnum implements EnumConverter<FilterableOfferTypeEnum> {
        /**
         * Codes 0 to 2 equal DetailTypeEnum's POINT, TOWN and TRACK codes, but the enums are
         * separate types, so resolve a code with the enum it was stored from.
         */
        POINTS(0), TOWNS(1), TRACKS(2), USERS(3), AREAS(4);

        private final int mValue;
        private static final ReverseEnumMap<FilterableOfferTypeEnum> mMap =
                new ReverseEnumMap<>(FilterableOfferTypeEnum.class);

        FilterableOfferTypeEnum(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static FilterableOfferTypeEnum findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * Progress of the first download of a trail's data; stored under "INITIAL_SYNC_STATE".
     */
    public enum InitialSyncState implements EnumConverter<InitialSyncState> {
        /**
         * The codes are not a progress scale: PAUSED (2) and ABORTED (3) sit below COMPLETE (4),
         * and ON_HOLD_FOR_DB_MAINTENANCE is 5. Compare states by identity, not by numeric code.
         */
        NOT_STARTED(0), RUNNING(1), PAUSED(2), ABORTED(3), COMPLETE(4), ON_HOLD_FOR_DB_MAINTENANCE(5);

        private final int mValue;
        private static final ReverseEnumMap<InitialSyncState> mMap = new ReverseEnumMap<>(InitialSyncState.class);

        InitialSyncState(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static InitialSyncState findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * How a track's line is drawn.
     */
    public enum LineType {
        /**
         * Has no code and no findByValue, so anything that persisted it would have to rely on
         * name() or ordinal().
         */
        SOLID, DASHED
    }

    /**
     * Whether the tiles have moved from the tiles table to files; stored under
     * "MAP_MAINTENANCE_STATE".
     */
    public enum MapMaintenanceState implements EnumConverter<MapMaintenanceState> {
        /**
         * A missing or unknown stored code resolves to null through findByValue, not to
         * NOT_PERFORMED.
         */
        NOT_PERFORMED(0), COMPLETED(1);

        private final int mValue;
        private static final ReverseEnumMap<MapMaintenanceState> mMap =
                new ReverseEnumMap<>(MapMaintenanceState.class);

        MapMaintenanceState(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static MapMaintenanceState findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * Who may see the user's location; the code is the value of the user's
     * "sharing_location_onoff" tag.
     */
    public enum SharingLocationOnOff implements EnumConverter<SharingLocationOnOff> {
        /**
         * The codes rise with a wider audience: 0 is nobody, 1 friends and 2 anyone.
         */
        NOBODY(0), FRIENDS(1), ANYONE(2);

        private final int mValue;
        private static final ReverseEnumMap<SharingLocationOnOff> mMap =
                new ReverseEnumMap<>(SharingLocationOnOff.class);

        SharingLocationOnOff(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static SharingLocationOnOff findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * Sort orders of the lists; stored under "FEED_SORT_TYPE", "LIST_SORT_TYPE" and the like.
     */
    public enum SortEnum implements EnumConverter<SortEnum> {
        /**
         * One shared set for every list: BY_NEWEST_FIRST (5) is a separate code from BY_TIME (0),
         * and each list's preference stores whichever code it uses.
         */
        BY_TIME(0), BY_HIKER_NAME(1), BY_RECORD_NAME(2), BY_MILEAGE(3), BY_DISTANCE(4), BY_NEWEST_FIRST(5);

        private final int mValue;
        private static final ReverseEnumMap<SortEnum> mMap = new ReverseEnumMap<>(SortEnum.class);

        SortEnum(int value) {
            mValue = value;
        }

        @Override
        public int convert() {
            return mValue;
        }

        public static SortEnum findByValue(int value) {
            return mMap.get(value);
        }
    }

    /**
     * The kind of card a node of the trail list shows.
     */
    public enum TreeCardTypeEnum {
        /**
         * Like LineType, this has no code, so its only stable forms are name() and the
         * declaration-order ordinal.
         */
        SEGMENTS, TOWNS, POINTS, TRACKS, USERS
    }
}
