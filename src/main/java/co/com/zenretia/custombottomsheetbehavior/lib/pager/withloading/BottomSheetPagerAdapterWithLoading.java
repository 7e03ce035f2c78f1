/*
 * Supplies pages to the pager and recycles them. pageForPosition takes a kept page of the
 * position's detail type or inflates a new one, onPageShown makes it load, and onPageRemoved keeps
 * or destroys it. getItemPosition keeps a page in place only while its position still holds the
 * same id and type, so a data change rebuilds just the pages whose object moved.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPagerAdapter;

import com.taldatra.app.R;
import com.taldatra.app.util.Enums.DetailTypeEnum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adapter whose positions each show one object, by id and detail type. Pages that leave the pager
 * are kept and reused for a later position of the same type, since inflating a detail page is
 * slow; each page loads the data of the object at its new position.
 */
public abstract class BottomSheetPagerAdapterWithLoading extends BottomSheetPagerAdapter {

    /**
     * With two kept pages of a type, the next page of that type to be removed is destroyed
     * instead.
     */
    private static final int MAX_CACHED_PAGES_PER_TYPE = 2;
    /**
     * Static and atomic, so every page created in the process gets a distinct hash, starting at 1.
     */
    private static final AtomicInteger sNextPageHash = new AtomicInteger(1);

    private final WeakReference<BottomSheetViewPagerWithLoading> mViewPagerRef;
    private final List<BottomSheetPage> mCachedPages = new ArrayList<>();

    public BottomSheetPagerAdapterWithLoading(BottomSheetViewPagerWithLoading viewPager) {
        mViewPagerRef = new WeakReference<>(viewPager);
    }

    public BottomSheetViewPagerWithLoading viewPager() {
        return mViewPagerRef.get();
    }

    /**
     * The pages kept for reuse, out of the pager.
     */
    public Collection<BottomSheetPage> allCachedViews() {
        // Returns the live list, so changes made through it change the cache.
        return mCachedPages;
    }

    public abstract BottomSheetPage createNewPage(LayoutInflater inflater, int pageHash, DetailTypeEnum pageType);

    public abstract long getIdAtPosition(int position);

    /**
     * Negative when no position shows the object.
     */
    public abstract int getPositionForId(long id, DetailTypeEnum type);

    public abstract DetailTypeEnum getPageTypeForPosition(int position);

    @Override
    protected BottomSheetPage pageForPosition(ViewGroup container, int position) {
        DetailTypeEnum type = getPageTypeForPosition(position);
        for (Iterator<BottomSheetPage> it = mCachedPages.iterator(); it.hasNext(); ) {
            BottomSheetPage page = it.next();
            if (page.getPageType() == type) {
                // Removed before it is returned, so one kept page never serves two positions.
                it.remove();
                return page;
            }
        }
        return createNewPage(LayoutInflater.from(container.getContext()), sNextPageHash.getAndIncrement(), type);
    }

    /**
     * Every shown page, new or reused, loads again; the cast requires all pages to be
     * BottomSheetPageWithLoading.
     */
    @Override
    protected void onPageShown(BottomSheetPage page) {
        ((BottomSheetPageWithLoading) page).load();
    }

    @Override
    protected void onPageRemoved(BottomSheetPage page) {
        int sameType = 0;
        for (BottomSheetPage cached : mCachedPages) {
            if (cached.getPageType() == page.getPageType()) {
                sameType++;
            }
        }
        if (sameType < MAX_CACHED_PAGES_PER_TYPE) {
            mCachedPages.add(page);
        } else {
            page.onDestroy();
        }
    }

    /**
     * A page keeps its place while its position still shows the same object.
     */
    @Override
    public int getItemPosition(Object object) {
        BottomSheetPage page = (BottomSheetPage) ((View) object).getTag(R.id.BOTTOM_SHEET_PAGE);
        if (page instanceof BottomSheetPageWithLoading) {
            int position = page.getPosition();
            // Example: a page at position 3 with id 42 stays when position 3 still holds id 42 of
            // its type. Otherwise POSITION_NONE lets the ViewPager remove it and fill the position
            // anew.
            if (position >= 0 && position < getCount()
                    && getIdAtPosition(position) == ((BottomSheetPageWithLoading) page).mId
                    && getPageTypeForPosition(position) == page.getPageType()) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }
}
