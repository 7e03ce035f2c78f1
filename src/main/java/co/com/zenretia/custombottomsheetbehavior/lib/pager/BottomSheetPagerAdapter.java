/*
 * Keeps a map from position to each view the pager currently holds. instantiateItem fills it and
 * destroyItem clears it, so a page can be found from a position through the view's tag. Subclasses
 * supply pages through pageForPosition and get hooks when a page enters or leaves. Because
 * getItemPosition always answers POSITION_NONE, notifyDataSetChanged makes the pager destroy and
 * instantiate every item again.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.R;

/**
 * Adapter of the detail pager. Each position shows a BottomSheetPage; the page's view is what the
 * pager holds, tagged with its page under R.id.BOTTOM_SHEET_PAGE.
 */
public abstract class BottomSheetPagerAdapter extends PagerAdapter {

    /**
     * Holds views rather than pages; the page is read back from the view's tag.
     */
    private final SparseArray<View> mActiveViews = new SparseArray<>();

    /**
     * The views now in the pager, by position.
     */
    public SparseArray<View> allActiveViews() {
        // Returns the live map, not a copy, so changes to it affect lookups.
        return mActiveViews;
    }

    /**
     * The page at the position, or null when the pager holds none there.
     */
    public BottomSheetPage getBottomSheetAtPosition(int position) {
        View view = mActiveViews.get(position);
        return view == null ? null : (BottomSheetPage) view.getTag(R.id.BOTTOM_SHEET_PAGE);
    }

    protected abstract BottomSheetPage pageForPosition(ViewGroup container, int position);

    /**
     * Called once the page is in the pager at its position.
     */
    protected void onPageShown(BottomSheetPage page) {
    }

    /**
     * Called once the page has left the pager.
     */
    protected void onPageRemoved(BottomSheetPage page) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BottomSheetPage page = pageForPosition(container, position);
        View view = page.getView();
        view.setTag(R.id.BOTTOM_SHEET_PAGE, page);
        // A view can have only one parent, so a page view still attached elsewhere is detached
        // first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        mActiveViews.put(position, view);
        // The position is set after the view is in the container and before onPageShown, so the
        // hook sees it.
        page.setNewAdapterPosition(position);
        onPageShown(page);
        // The view itself is the item object the pager later passes back to destroyItem.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The entry is cleared only if this position still holds this view, so a newer view at the
        // same position is not lost when the old one is destroyed later.
        if (mActiveViews.get(position) == view) {
            mActiveViews.remove(position);
        }
        BottomSheetPage page = (BottomSheetPage) view.getTag(R.id.BOTTOM_SHEET_PAGE);
        if (page != null) {
            onPageRemoved(page);
        }
    }

    /**
     * Pages are placed anew after every data change; subclasses keep those that still fit.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
