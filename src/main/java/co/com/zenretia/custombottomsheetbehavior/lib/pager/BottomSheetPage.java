/*
 * Wraps one pager position: a layout inflated on demand, plus calls that forward sheet requests to
 * the owning pager. getView inflates against the pager without attaching to it, so the adapter
 * adds the view itself and then calls setNewAdapterPosition. The pager is held weakly; once it is
 * gone, sheet calls do nothing and getBottomSheetState returns 0.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.util.Enums.DetailTypeEnum;

import java.lang.ref.WeakReference;

/**
 * One page of the detail pager. Its layout is inflated on first use, and initializeUI runs then,
 * once the subclass is fully constructed. The layout scrolls its own content; the sheet itself
 * belongs to the pager, and the page's sheet calls act on it.
 */
public abstract class BottomSheetPage {

    private final LayoutInflater mInflater;
    private final WeakReference<BottomSheetViewPager> mPagerRef;
    /**
     * Identifies the page in the sheet events the pager posts; it is set by whoever builds the
     * page.
     */
    private final int mPageHash;

    /**
     * The page's layout, the view the pager holds.
     */
    protected View mInflatedView;

    /**
     * The adapter position the page shows, -1 before it is placed.
     */
    protected int mPosition = -1;

    public BottomSheetPage(LayoutInflater inflater, BottomSheetViewPager viewPager, int pageHash) {
        mInflater = inflater;
        mPagerRef = new WeakReference<>(viewPager);
        mPageHash = pageHash;
    }

    public int pageHash() {
        return mPageHash;
    }

    @LayoutRes
    public abstract int layoutRes();

    public abstract DetailTypeEnum getPageType();

    public abstract void setUI(BottomSheetData bottomSheetData);

    /**
     * Shows the page empty, as while its data loads.
     */
    public abstract void setUILoading();

    /**
     * Finds and sets up the page's views; mInflatedView is set by then.
     */
    protected void initializeUI() {
    }

    public View getView() {
        // Inflating with attachToRoot false uses the pager only for layout params; if the pager is
        // gone, the parent is null.
        if (mInflatedView == null) {
            ViewGroup pager = mPagerRef.get();
            mInflatedView = mInflater.inflate(layoutRes(), pager, false);
            // Runs after the field is assigned, so subclasses can look up views from
            // mInflatedView.
            initializeUI();
        }
        return mInflatedView;
    }

    protected void setNewAdapterPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setBottomSheetState(int state, boolean animate) {
        BottomSheetViewPager pager = mPagerRef.get();
        if (pager != null) {
            pager.setBottomSheetState(state, animate);
        }
    }

    public int getBottomSheetState() {
        BottomSheetViewPager pager = mPagerRef.get();
        // 0 matches none of the sheet state constants, so it means the pager is gone.
        return pager != null ? pager.getBottomSheetState() : 0;
    }

    /**
     * Room at the bottom of the page for an open keyboard, so the page can scroll its last views
     * above it; 0 when the keyboard closes.
     */
    public void setBottomSheetHeightForKeyboardOpen(int keyboardHeight) {
        // getView inflates the layout if needed, so this also works before the page is shown; the
        // left, top and right padding are kept.
        View view = getView();
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), keyboardHeight);
    }

    /**
     * Called when the page is dropped for good.
     */
    public void onDestroy() {
    }
}
