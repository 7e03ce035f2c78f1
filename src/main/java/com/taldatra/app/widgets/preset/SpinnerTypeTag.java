/*
 * Immutable option for value spinners, holding a display name, an icon resource id, an encoded
 * value and a multi-choice flag. Each public loader builds the options for one category from four
 * app resources. These are a flag string plus three parallel arrays of names, icons and values.
 * All loaders go through one private method that reads those resources from the application
 * instance. Every tag returned by one call shares the same flag, because the flag is read once per
 * category.
 */
package com.taldatra.app.widgets.preset;

import android.content.res.TypedArray;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.widgets.MultiSpinnerObject;

public final class SpinnerTypeTag implements MultiSpinnerObject {

    /**
     * Same for every tag of a category, since the loader reads a single flag string per call.
     */
    private final boolean mIsMultiChoice;
    private final String mName;
    /**
     * Drawable resource id, or -1 when the icon array entry is not a resource.
     */
    private final int mIcon;
    //encoded value matching the name above
    private final String mEncoding;

    public SpinnerTypeTag(boolean isMultiChoice, String name, int icon, String encoding) {
        mIsMultiChoice = isMultiChoice;
        mName = name;
        mIcon = icon;
        mEncoding = encoding;
    }

    public boolean isMultiChoice() {
        return mIsMultiChoice;
    }

    @Override
    public String getName() {
        return mName;
    }

    public int getIcon() {
        return mIcon;
    }

    @Override
    public String getEncoding() {
        return mEncoding;
    }

    /**
     * The public loaders differ only in the resource ids they pass. A new category needs a flag
     * string plus names, icons and values arrays whose entries line up by index.
     */
    public static SpinnerTypeTag[] loadTrackTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_track_types_is_multichoice, R.array.allowed_track_type_names, R.array.allowed_track_type_icons, R.array.allowed_track_type_values);
    }

    public static SpinnerTypeTag[] loadToiletTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_toilet_types_is_multichoice, R.array.allowed_toilet_type_names, R.array.allowed_toilet_type_icons, R.array.allowed_toilet_type_values);
    }

    public static SpinnerTypeTag[] loadCampfireTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_campfire_type_names_is_multichoice, R.array.allowed_campfire_type_names, R.array.allowed_campfire_type_icons, R.array.allowed_campfire_type_values);
    }

    public static SpinnerTypeTag[] loadYesNoTags() {
        return loadSpinnerTypeOptions(R.string.allowed_yes_no_is_multichoice, R.array.allowed_yes_no_names, R.array.allowed_yes_no_icons, R.array.allowed_yes_no_values);
    }

    public static SpinnerTypeTag[] loadFoodStorageTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_foodstorage_type_is_multichoice, R.array.allowed_foodstorage_type_names, R.array.allowed_foodstorage_type_icons, R.array.allowed_foodstorage_type_values);
    }

    public static SpinnerTypeTag[] loadStockRestraintTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_stockrestraint_type_is_multichoice, R.array.allowed_stockrestraint_type_names, R.array.allowed_stockrestraint_type_icons, R.array.allowed_stockrestraint_type_values);
    }

    public static SpinnerTypeTag[] loadAgencyTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_agency_type_is_multichoice, R.array.allowed_agency_type_names, R.array.allowed_agency_type_icons, R.array.allowed_agency_type_values);
    }

    public static SpinnerTypeTag[] loadAccessTypeTags() {
        return loadSpinnerTypeOptions(R.string.allowed_access_type_is_multichoice, R.array.allowed_access_type_names, R.array.allowed_access_type_icons, R.array.allowed_access_type_values);
    }

    private static SpinnerTypeTag[] loadSpinnerTypeOptions(
            @StringRes int resIsMultiChoice,
            @ArrayRes int resAllowedNames,
            @ArrayRes int resAllowedIcons,
            @ArrayRes int resAllowedValues) {
        // The flag counts as true only when the string is exactly "1"; any other text, such as
        // "true", gives single choice.
        String isMultiChoice = MyApplication.getInstance().getResources().getString(resIsMultiChoice);
        String[] allowedNames = MyApplication.getInstance().getResources().getStringArray(resAllowedNames);
        TypedArray icons = MyApplication.getInstance().getResources().obtainTypedArray(resAllowedIcons);
        String[] allowedValues = MyApplication.getInstance().getResources().getStringArray(resAllowedValues);
        // Icon entries are turned into resource ids, with -1 as the default for entries that have
        // none.
        int[] allowedIcons = new int[icons.length()];
        for (int i = 0; i < icons.length(); i++) {
            allowedIcons[i] = icons.getResourceId(i, -1);
        }
        // The count comes from the icons array alone. Names and values need at least that many
        // entries, and any extras are ignored. Example: 3 icons and 3 names give 3 tags, but 3
        // icons and 2 names throw ArrayIndexOutOfBoundsException at i = 2.
        int n = icons.length();
        SpinnerTypeTag[] ret = new SpinnerTypeTag[n];
        for (int i = 0; i < n; i++) {
            ret[i] = new SpinnerTypeTag("1".equals(isMultiChoice), allowedNames[i], allowedIcons[i], allowedValues[i]);
        }
        // The TypedArray is recycled only after its last use and before returning, since it must
        // not be read after recycle.
        icons.recycle();
        return ret;
    }
}
