/*
 * Describes each tag the preset view offers as an immutable value, and builds fixed lists of them
 * per object type. Each load method builds a fresh array through the private tag helper, which
 * gives every tag one row, no privilege to see, and the numeric value of a PrivilegeType to edit.
 * Callers read the getters, and toString returns the display name so an array adapter can show
 * tags directly. Most tags share the privilege named at the top of their method; town size and
 * priority, the GPX file and the photo date use their own.
 */
package com.taldatra.app.util;

import android.support.annotation.DrawableRes;
import android.text.InputType;

import com.taldatra.app.R;
import com.taldatra.hamp.type.PrivilegeType;

/**
 * One kind of tag the preset view offers for an object type: its key, the name and icon shown in
 * the category spinner, the hint and input type of its row, how many rows of it an object may
 * have, and the privileges needed to see and to edit it (0 when none is needed). The keys are the
 * ones PresetView and the detail pages handle specially (spinners, tokens, links, dates).
 */
public final class PreSetTag {

    /** Not a real InputType: PresetView makes it a number field that also takes '-'. */
    private static final int NUMBER_OR_MINUS = 987;

    /**
     * Free text whose keyboard starts each sentence with a capital letter.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
    /**
     * Digits only, with no sign or decimal point, so it suits counts, ids and 1-or-0 flags;
     * negative values need NUMBER_OR_MINUS.
     */
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
    /**
     * Allows a decimal point but not a minus sign, since TYPE_NUMBER_FLAG_SIGNED is not set; for
     * example, a town size of 2.5 can be typed but -2.5 cannot.
     */
    private static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /**
     * Keys are unique within each list, but the same key, such as "addr:full", appears in both the
     * point and the town lists.
     */
    private final String mKey;
    private final String mName;
    /**
     * A drawable resource id; several tags share one icon, such as "cf" and "ce", so the key, not
     * the icon, tells them apart.
     */
    private final int mIcon;
    private final String mHint;
    private final int mInputType;
    /**
     * The tag helper always passes 1, so every tag in these lists allows a single row; other
     * counts need the public constructor.
     */
    private final int mMaxRowsOfThisType;
    /**
     * Both are ints; the edit value comes from PrivilegeType.getValue(), and the tag helper always
     * sets the see value to 0.
     */
    private final int mPrivilegeTypeToSee;
    private final int mPrivilegeTypeToEdit;

    /**
     * Stores every argument as given with no checks; null or empty strings and any int are
     * accepted.
     */
    public PreSetTag(String key, String name, @DrawableRes int icon, String hint, int inputType,
                     int maxRowsOfThisType, int privilegeTypeToSee, int privilegeTypeToEdit) {
        mKey = key;
        mName = name;
        mIcon = icon;
        mHint = hint;
        mInputType = inputType;
        mMaxRowsOfThisType = maxRowsOfThisType;
        mPrivilegeTypeToSee = privilegeTypeToSee;
        mPrivilegeTypeToEdit = privilegeTypeToEdit;
    }

    /**
     * Only getters follow, so a tag never changes after construction and one instance can be
     * shared by any number of views.
     */
    public String getKey() { return mKey; }
    public String getName() { return mName; }
    @DrawableRes public int getIcon() { return mIcon; }
    public String getHint() { return mHint; }
    public int getInputType() { return mInputType; }
    public int getMaxRowsOfThisType() { return mMaxRowsOfThisType; }
    public int getPrivilegeTypeToSee() { return mPrivilegeTypeToSee; }
    public int getPrivilegeTypeToEdit() { return mPrivilegeTypeToEdit; }

    /** The spinner shows the name. */
    @Override
    public String toString() {
        return mName;
    }

    private static PreSetTag tag(String key, String name, @DrawableRes int icon, String hint, int inputType,
                                 PrivilegeType toEdit) {
        // Fills in the constructor's fixed arguments, 1 row and 0 to see, so each list entry
        // states only what differs between tags.
        return new PreSetTag(key, name, icon, hint, inputType, 1, 0, toEdit.getValue());
    }

    public static PreSetTag[] loadPreSetTagsPoints() {
        // Every point tag needs this one privilege to edit.
        PrivilegeType e = PrivilegeType.EDIT_POINT_PRESETS;
        // A new array of new tags is built on each call, so a caller may reorder or change its
        // array without affecting others. Empty hints leave the field blank, and "ce" uses
        // NUMBER_OR_MINUS so an elevation below zero can be typed.
        return new PreSetTag[] {
                tag("addr:full", "Address", R.drawable.navigation_map_small, "Street, City, ST 12345",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, e),
                tag("contact:phone", "Phone", R.drawable.amenity_payphone_small, "Phone number",
                        InputType.TYPE_CLASS_PHONE, e),
                tag("contact:website", "Website", R.drawable.navigation_information_small, "www.example.com",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, e),
                tag("contact:email", "Email", R.drawable.ic_contact_mail_grey600_24dp, "name@example.com",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, e),
                tag("contact:facebook", "Facebook", R.drawable.ic_person_grey600_24dp, "facebook.com/page",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, e),
                tag("opening_hours", "Opening hours", R.drawable.ic_schedule_grey600_24dp, "Mo-Fr 08:00-17:00", TEXT, e),
                tag("jx", "Junction of tracks", R.drawable.navigation_guidepost_small, "Track names", TEXT, e),
                tag("ta", "Access to towns", R.drawable.navigation_place_city_small, "Town names", TEXT, e),
                tag("td", "Directions to town", R.drawable.navigation_road1_small, "e.g. 3 mi west on Hwy 2", TEXT, e),
                tag("n:s", "Shelter sleeps", R.drawable.accommodation_shelter2_small, "Number of people", NUMBER, e),
                tag("n:t", "Tent spaces", R.drawable.accommodation_tent2_small, "Number of tents", NUMBER, e),
                tag("n:c", "Parking spaces", R.drawable.transport_parking_car_small, "Number of cars", NUMBER, e),
                tag("sfc", "Parking surface", R.drawable.transport_parking_car_small, "e.g. Gravel", TEXT, e),
                tag("cf", "Campfires", R.drawable.amenity_fire_ring_small, "", TEXT, e),
                tag("ce", "No fires above", R.drawable.amenity_fire_ring_small, "Elevation in ft", NUMBER_OR_MINUS, e),
                tag("tt", "Toilets", R.drawable.amenity_toilets_small, "", TEXT, e),
                tag("fs", "Food storage", R.drawable.amenity_bear_box_small, "", TEXT, e),
                tag("ma", "Managing agency", R.drawable.poi_public_building_small, "", TEXT, e),
                tag("ac", "Access", R.drawable.barrier_kissing_gate_small, "", TEXT, e),
                tag("sr", "Stock restraint", R.drawable.barrier_corral_small, "", TEXT, e),
        };
    }

    /** Size and map priority are required of every town (Validator.validateTown). */
    public static PreSetTag[] loadPreSetTagsTowns() {
        PrivilegeType e = PrivilegeType.EDIT_TOWN_PRESETS;
        // Size and priority come first and carry their own privileges, so a user can be allowed to
        // edit a town's contact rows but not its size or priority. Both are DECIMAL, so they take
        // fractions but no minus sign.
        return new PreSetTag[] {
                tag("sizeMi", "Town size", R.drawable.navigation_place_city_small, "Size in miles", DECIMAL,
                        PrivilegeType.EDIT_TOWN_SIZE),
                tag("mappriority", "Map priority", R.drawable.navigation_map_small, "Higher shows first", DECIMAL,
                        PrivilegeType.EDIT_TOWN_PRIORITY),
                tag("addr:full", "Address", R.drawable.navigation_map_small, "Street, City, ST 12345",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, e),
                tag("contact:phone", "Phone", R.drawable.amenity_payphone_small, "Phone number",
                        InputType.TYPE_CLASS_PHONE, e),
                tag("contact:website", "Website", R.drawable.navigation_information_small, "www.example.com",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, e),
        };
    }

    /** The GPX file replaces the track's points, so it needs the track points privilege. */
    public static PreSetTag[] loadPreSetTagsTracks() {
        PrivilegeType e = PrivilegeType.EDIT_TRACK_TAGS;
        return new PreSetTag[] {
                tag("track_type", "Track type", R.drawable.navigation_trail_register_small, "", TEXT, e),
                tag("color", "Track color", R.drawable.ic_colorize_grey600_24dp, "", TEXT, e),
                tag("filename", "GPX file", R.drawable.ic_route_white_24dp, "Pick a GPX file", TEXT,
                        PrivilegeType.EDIT_TRACK_POINTS),
        };
    }

    public static PreSetTag[] loadPreSetTagsPhotoMeta() {
        // One tag only; the date is a TEXT field, so the keyboard does not restrict what is typed.
        return new PreSetTag[] {
                tag("meta:date", "Date taken", R.drawable.ic_insert_invitation_blue_18dp, "Date", TEXT,
                        PrivilegeType.EDIT_PHOTO_METADATA),
        };
    }

    /** The selector tags the trail picker and ConfirmSelectedTrailDialog read. */
    public static PreSetTag[] loadPreSetTagsSelector() {
        // All selector tags share this one edit privilege.
        PrivilegeType e = PrivilegeType.EDIT_SELECTOR_TAGS;
        // Start latitude and longitude are whole numbers of degrees times one million, and they
        // use NUMBER_OR_MINUS because southern and western values are negative. For example, 47.25
        // degrees is typed as 47250000 and -122.3 as -122300000. The start and end ids and the
        // 1-or-0 flags use NUMBER.
        return new PreSetTag[] {
                tag("subtype", "Trail type", R.drawable.navigation_trail_register_small, "trail or subtype", TEXT, e),
                tag("previewBlurb", "Preview text", R.drawable.ic_mode_edit_grey600_24dp, "Short description", TEXT, e),
                tag("previewColor", "Preview color", R.drawable.ic_colorize_grey600_24dp, "#RRGGBB", TEXT, e),
                tag("eta", "Available in", R.drawable.ic_schedule_grey600_24dp, "e.g. 2 weeks", TEXT, e),
                tag("initialMapLatE6", "Start map latitude", R.drawable.ic_place_grey600_24dp, "Degrees x 1000000",
                        NUMBER_OR_MINUS, e),
                tag("initialMapLonE6", "Start map longitude", R.drawable.ic_place_grey600_24dp, "Degrees x 1000000",
                        NUMBER_OR_MINUS, e),
                tag("initialZoom", "Start map zoom", R.drawable.navigation_map_small, "e.g. 10", DECIMAL, e),
                tag("initialWalkStartId", "Start town id", R.drawable.navigation_place_hamlet_small, "Town id", NUMBER, e),
                tag("initialWalkEndId", "End town id", R.drawable.navigation_place_hamlet_small, "Town id", NUMBER, e),
                tag("isMainlineCircular", "Circular trail", R.drawable.navigation_guidepost_small, "1 or 0", NUMBER, e),
                tag("initialWalkIsClockwise", "Walked clockwise", R.drawable.navigation_guidepost_small, "1 or 0", NUMBER, e),
                tag("showLocationFooterOnFeed", "Show location on feed", R.drawable.ic_place_grey600_24dp, "1 or 0",
                        NUMBER, e),
        };
    }
}
