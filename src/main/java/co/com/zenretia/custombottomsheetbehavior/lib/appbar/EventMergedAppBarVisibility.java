/*
 * Immutable event holding one flag, whether the merged app bar should show; the pager posts it and
 * readers call isVisible.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.appbar;

/**
 * Show or hide the app bar merged into the top of the expanded detail sheet. Posted sticky.
 */
public class EventMergedAppBarVisibility {

    private final boolean mVisible;

    public EventMergedAppBarVisibility(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
