/*
 * Immutable event holding the sheet's visible height and the hash of the page shown, so a
 * subscriber can tell which page a move belongs to.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

/**
 * The detail sheet moved: position is how many pixels of it show above the bottom of its parent
 * (0 when hidden). Posted sticky.
 */
public class EventBottomSheetPosition {

    private final int mPosition;
    private final int mPageHash;

    public EventBottomSheetPosition(int position, int pageHash) {
        mPosition = position;
        mPageHash = pageHash;
    }

    public int position() {
        return mPosition;
    }

    public int pageHash() {
        return mPageHash;
    }
}
