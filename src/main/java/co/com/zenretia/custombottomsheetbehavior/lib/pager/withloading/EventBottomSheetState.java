/*
 * Immutable event; API and MapViewWithLoading keep its state only when
 * BottomSheetBehaviorGoogleMapsLike.isStateStable accepts it, so other states are ignored by both.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

/**
 * The detail sheet reached a new state (the BottomSheetBehaviorGoogleMapsLike STATE_ values)
 * while the page with the given hash was shown. Posted sticky.
 */
public class EventBottomSheetState {

    private final int mState;
    private final int mPageHash;

    public EventBottomSheetState(int state, int pageHash) {
        mState = state;
        mPageHash = pageHash;
    }

    public int state() {
        return mState;
    }

    public int pageHash() {
        return mPageHash;
    }
}
