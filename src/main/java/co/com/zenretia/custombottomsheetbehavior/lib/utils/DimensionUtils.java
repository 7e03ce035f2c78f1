/*
 * Reads pixel sizes from platform and app resources for laying out the sheet, its toolbars and the
 * map; dp values come back already scaled to the device's density.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.taldatra.app.R;

/**
 * Pixel sizes of the screen parts the detail sheet and the map lay themselves out around.
 */
public class DimensionUtils {

    private static final int DEFAULT_TOOLBAR_HEIGHT_DP = 56;

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks the platform dimen up by name; an id of 0 means it was not found, and the height
        // is then taken as 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * The theme's action bar height, or the standard 56dp when the theme has none.
     */
    public static int getToolbarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // The attribute holds a complex dimension, so it has to be unpacked with the display
            // metrics rather than read as a plain int.
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        // Fallback is 56dp times density, rounded: at density 2.625 that is 147 px.
        return Math.round(DEFAULT_TOOLBAR_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    public static int getScrollToolbarPaddingTop(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.scroll_toolbar_padding_top);
    }

    /**
     * How much of the detail sheet shows in its anchor state.
     */
    public static int getAnchorHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.anchor_point);
    }

    /**
     * How much of the detail sheet shows in its collapsed state.
     */
    public static int getPeekHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_peek_height);
    }
}
