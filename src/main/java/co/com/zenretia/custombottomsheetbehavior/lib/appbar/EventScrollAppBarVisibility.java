/*
 * Immutable event holding whether the floating app bar should show; the pager always posts it as
 * the inverse of the merged one.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.appbar;

/**
 * Show or hide the app bar that floats over the map. Posted sticky.
 */
public class EventScrollAppBarVisibility {

    private final boolean mVisible;

    public EventScrollAppBarVisibility(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
