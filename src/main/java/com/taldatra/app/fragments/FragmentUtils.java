/*
 * Keeps the filter icons of the action bar menus in step with the stored filter preferences, and
 * sets up a screen's search view. Both icon methods read SP.getDef() afresh on each call, reduce
 * what they find to one of two drawable levels, and pass it to setIconLevel. setIconLevel skips
 * menus that lack the item or whose item has no icon. Nothing here listens for preference changes,
 * so an icon follows a changed filter only when these methods are called again while the menu is
 * prepared.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.taldatra.app.R;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.SP;

/**
 * Menu helpers the screens share: the filter icon (a level-list, level 0 while nothing is
 * filtered out, level 1 while a filter is on) and the search view of the screens that have one.
 */
public final class FragmentUtils {

    /**
     * Levels the filter icon's level-list is switched between; they must match the levels defined
     * in that drawable.
     */
    private static final int LEVEL_UNFILTERED = 0;
    private static final int LEVEL_FILTERED = 1;

    /** The feed filter toggles that FilterFeedPopupAdapter stores; each defaults to shown. */
    private static final String[] FEED_FILTER_KEYS = {
            "FEED_FILTER_NEWUSER", "FEED_FILTER_UPDATEUSER", "FEED_FILTER_NEWPOINT_NEWTOWN",
            "FEED_FILTER_UPDATEPOINT_UPDATETOWN", "FEED_FILTER_COMMENTPOINT_COMMENTTOWN",
            "FEED_FILTER_PHOTOPOINT_PHOTOTOWN", "FEED_FILTER_CRUMB"
    };

    private FragmentUtils() {
    }

    /**
     * Sets the filter icon of the map, list or elevation menu: filtered when one of the types the
     * screen offers is switched off (FilterListPopupAdapter's FILTER_<TYPE>_ON_OFF keys) or a
     * custom attribute filter is active.
     */
    public static void prepareFilterIconLevel(IfFilteringFragment fragment, Menu menu) {
        // Starts from the custom attribute filters, so an active one marks the screen filtered
        // even when every type toggle is on.
        boolean filtered = !SP.getDef().getCustomAttributeFilters().getActiveSet().isEmpty();
        for (FilterableOfferTypeEnum type : fragment.filterOfferTypes()) {
            // A missing key reads as true, so a type never toggled counts as shown; a type named X
            // is looked up as FILTER_X_ON_OFF.
            if (!SP.getDef().getBoolean("FILTER_" + type.name() + "_ON_OFF", true)) {
                filtered = true;
            }
        }
        int level = filtered ? LEVEL_FILTERED : LEVEL_UNFILTERED;
        // All three filter ids get the same level; setIconLevel skips any id the current menu does
        // not contain.
        setIconLevel(menu, R.id.action_filter_map, level);
        setIconLevel(menu, R.id.action_filter_list, level);
        setIconLevel(menu, R.id.action_filter_elev, level);
    }

    /**
     * Sets the feed filter icon: filtered when any feed event kind is switched off.
     */
    public static void prepareFilterIconLevelFeed(Fragment fragment, Menu menu) {
        boolean filtered = false;
        for (String key : FEED_FILTER_KEYS) {
            if (!SP.getDef().getBoolean(key, true)) {
                filtered = true;
            }
        }
        setIconLevel(menu, R.id.action_filter_feed, filtered ? LEVEL_FILTERED : LEVEL_UNFILTERED);
    }

    /**
     * Gives the menu's search view, where it has one, the screen's hint and suggestions.
     */
    public static void prepareSearchView(Activity activity, IfSearchViewFragment fragment, Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        // A menu without a search item, or a null activity, leaves the search view untouched.
        if (item == null || activity == null) {
            return;
        }
        View actionView = item.getActionView();
        // The instanceof check also covers an item with no action view (null).
        if (actionView instanceof SearchView) {
            SearchView searchView = (SearchView) actionView;
            searchView.setQueryHint(activity.getString(fragment.searchHint()));
            searchView.setSuggestionsAdapter(fragment.suggestionsAdapter(searchView));
        }
    }

    /**
     * Sets the level on the item's icon drawable in place; a null item or icon is ignored, so
     * callers may pass ids the current menu lacks.
     */
    private static void setIconLevel(Menu menu, int itemId, int level) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setLevel(level);
            }
        }
    }
}
