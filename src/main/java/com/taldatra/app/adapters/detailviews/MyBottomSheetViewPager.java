/*
 * Extends the loading bottom-sheet pager with the app's behaviour. Each time a page is selected it
 * sets the allowed scroll directions from that page's order item, recolours the merged background
 * by detail type, queues a screen-view analytics record on a background thread group and refreshes
 * the merged toolbar title. It also moves to pages by id and version or by screen transition, and
 * steps one page left or right on click events. It pauses or resumes Picasso loads tagged
 * PHOTO_PAGER_ITEM as the sheet moves and settles. Track, town and selector lookup data are stored
 * here through plain setters; EventBus delivers the subscribed events on the main thread.
 */
package com.taldatra.app.adapters.detailviews;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPagerAdapter;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetState;
import co.com.zenretia.custombottomsheetbehavior.lib.views.PartialFillView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.asynctasks.SaveAnalyticsTask;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.loaders.BaseFullDetail;
import com.taldatra.app.loaders.DetailObjectOrderItem;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventBottomSheetViewPagerScrollState;
import com.taldatra.app.util.Events.EventClickedBottomSheet;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.AnalyticsSubmit;
import com.taldatra.hamp.type.AnalyticsType;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Track;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyBottomSheetViewPager extends BottomSheetViewPagerWithLoading {

	public MyBottomSheetViewPager(Context context) {
		super(context);
		init();
	}

	public MyBottomSheetViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	
	/**
	 * Both constructors call this, so every instance reacts to page selection and scroll-state
	 * changes.
	 */
	private void init() {
		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The adapter must be a MyBottomSheetViewPagerAdapter holding an item at this
				// position. The item's scrollLeft and scrollRight flags also control stepping in
				// onEvent(EventClickedBottomSheet).
				final DetailObjectOrderItem item = ((MyBottomSheetViewPagerAdapter)getAdapter()).getObjectOrderItemAtPosition(position);
				setScrollLeft(item.scrollLeft());
				setScrollRight(item.scrollRight());	
				
				PartialFillView partialFillView = (PartialFillView)getRootView().findViewById(R.id.merged_background);
				// Any other detail type leaves the previous colour in place.
				if (item.getDetailType()==DetailTypeEnum.POINT) {
					partialFillView.setColor(R.color.pointOverlayColorOpaque);
				} else if (item.getDetailType()==DetailTypeEnum.TOWN) {
					partialFillView.setColor(R.color.townOverlayColorOpaque);
				} else if (item.getDetailType()==DetailTypeEnum.TRACK) {
					partialFillView.setColor(R.color.trackOverlayColorOpaque);
				}

				// The page may not be built yet; in that case no analytics record is sent and the
				// title is not refreshed.
				final MyBottomSheetPageBase page = (MyBottomSheetPageBase) ((MyBottomSheetViewPagerAdapter)getAdapter()).getBottomSheetAtPosition(position);
				if (page != null) {
					page.ticklePhotosIndicator();
					Log.e("e", "Mirrorin current page hash="+page.pageHash());
					
					// The version is 0 when the page has no override, the same value the MyAPI
					// selection listener stores. The user id falls back to
					// Constants.DEFAULT_ME_ID, and the uuid may be null.
					final AnalyticsSubmit analyticsSubmit = new AnalyticsSubmit().setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
							.setUUID(SP.getDef().getString("uuid", null))
							.setTarget_id(page.displayedId())
							.setTarget_version(page.overriddenVersion().isPresent() ? page.overriddenVersion().get() : 0)
							.setEvent_type(AnalyticsType.ANALYTICS_SCREENVIEW)
							.setTimestamp(System.currentTimeMillis());
					// Runs on the ANALYTICS_WRITER thread group, so the write happens off the UI
					// thread.
					ThreadPoolAsyncTask<Void, Void, Void> saveAnalyticsTask = new SaveAnalyticsTask(analyticsSubmit);
					saveAnalyticsTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.ANALYTICS_WRITER, new Void[] {});
					
					refreshMergedToolbarTitle();	
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Rebroadcasts ViewPager's scroll-state int through EventBus.
				EventBus.getDefault().post(new EventBottomSheetViewPagerScrollState(state));
			}
		});
	}
	
	
	/**
	 * Finds the title view once and caches it. A missing link anywhere in the chain page → detail
	 * → target → wrapped object sets the text to a single space. The wrapped object is cast by
	 * page type: a Point gives its name, a Relation gives its "name" tag (or a space), and a Track
	 * gives its name. Any other type leaves the text unchanged.
	 */
	private void refreshMergedToolbarTitle() {
		if (mToolbarTitleTextView == null) {
			Toolbar merged_toolbar = (Toolbar)getRootView().findViewById(R.id.merged_toolbar);
			mToolbarTitleTextView = findTitleTextView(merged_toolbar);
		}
		if (mToolbarTitleTextView != null) {
			MyBottomSheetViewPagerAdapter adp = (MyBottomSheetViewPagerAdapter) getAdapter();
			MyBottomSheetPageBase page = (MyBottomSheetPageBase)adp.getBottomSheetAtPosition(getCurrentItem());
			if (page == null) {
				mToolbarTitleTextView.setText(" ");
			} else {
				BaseFullDetail bfd = page.getBaseFullDetail();
				if (bfd == null) {
					mToolbarTitleTextView.setText(" ");
				} else {
					Resourcesable resourcesable = bfd.getTarget();
					if (resourcesable == null) {
						mToolbarTitleTextView.setText(" ");
					} else {
						Object wrappedObject = resourcesable.getWrappedObject();
						if (wrappedObject == null) {
							mToolbarTitleTextView.setText(" ");
						} else {
							if (page.getPageType()==DetailTypeEnum.POINT) {
								Point point = (Point) wrappedObject;
								mToolbarTitleTextView.setText(point.getName());
							} else if (page.getPageType()==DetailTypeEnum.TOWN) {
								Relation town = (Relation) wrappedObject;
								Optional<String> name = TagUtils.getStringByKey(town.getTags(), "name");
								mToolbarTitleTextView.setText(name.isPresent() ? name.get() : " ");
							} else if (page.getPageType()==DetailTypeEnum.TRACK) {
								Track track = (Track) wrappedObject;
								mToolbarTitleTextView.setText(track.getName());
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Cached title view; while it stays null, the lookup is retried on each refresh.
	 */
	private TextView mToolbarTitleTextView = null;
	/**
	 * Returns the toolbar's first TextView child, or null if it has none.
	 */
	private TextView findTitleTextView(Toolbar toolbar) {
	    for (int i = 0; i < toolbar.getChildCount(); i++) {
	        View toolBarChild = toolbar.getChildAt(i);
	        // You can even check for the contentDescription
	        if (toolBarChild instanceof TextView) {
	            TextView title = (TextView) toolBarChild;
	            return title;
	        }
	    }
	    return null;
	}
	
	
	/**
	 * Null until the matching setter is called; the getters hand back the same references.
	 */
	private Map<Long,Item> mAllTracks = null;
	private Map<Long,Item> mAllTowns = null;
	private List<Selector> mAllSelectors = null;
	private Selector mSelector = null;

	@Nullable
	public Selector getSelector() {
		return mSelector;
	}
	public Map<Long,Item> getAllTracks() {
		return mAllTracks;
	}
	public Map<Long,Item> getAllTowns() {
		return mAllTowns;	
	}
	public List<Selector> getAllSelectors() {
		return mAllSelectors;
	}

	public void setAllTracks(Map<Long,Item> allTracks) {
		mAllTracks = allTracks;
	}
	public void setAllTowns(Map<Long,Item> allTowns) {
		mAllTowns = allTowns;	
	}
	public void setAllSelectors(List<Selector> allSelectors) {
		mAllSelectors = allSelectors;
	}
	public void setSelector(Selector selector) {
		mSelector = selector;
	}
	
	
	/**
	 *	Scroll to a specific detail object given it's ID.
	 */
	public void scrollToIdVersion(long id, Optional<Long> version, DetailTypeEnum type, boolean animate) {
			MyBottomSheetViewPagerAdapter adapter = (MyBottomSheetViewPagerAdapter) getAdapter();
			if (adapter != null) {
				int position = adapter.getPositionForId(id, type);
				if (position >= 0 && position < adapter.getCount()) {
					setCurrentItem(position,animate);
					MyBottomSheetPageBase page = (MyBottomSheetPageBase) adapter.getBottomSheetAtPosition(position);
					if (page != null) {
						page.setOverriddenVersion(version);
					}
				} else {
					// No such position. Default to zero.
					setCurrentItem(0, false);
				}
			}
	}
	
	
	/**
	 *	Scroll to a specific detail object given it's ID.
	 */
	public void scrollToTransition(ScreenTransition st, boolean animate) {
		// Needs both target_id and detailType, or nothing happens. Unlike scrollToIdVersion, only
		// a negative position is checked here. The transition's UI is applied before the optional
		// sheet state.
		if (st.target_id().isPresent() && st.detailType().isPresent()) {
			BottomSheetPagerAdapterWithLoading adapter = (BottomSheetPagerAdapterWithLoading) getAdapter();
			if (adapter != null) {
				int position = adapter.getPositionForId(st.target_id().get(),st.detailType().get());
				if (position >= 0) {
					setCurrentItem(position,animate);
					MyBottomSheetPageBase page = (MyBottomSheetPageBase) adapter.getBottomSheetAtPosition(position);
					if (page != null) {
						page.setUIFromTransition(st);
						if (st.bottomSheetState().isPresent())
							page.setBottomSheetState(st.bottomSheetState().get(), false);
					}
				} else {
					// No such position. Default to zero.
					setCurrentItem(0, false);
				}
			}
		}
	}
	
	
	/**
	 * Acts only when the loaded id equals the id at the current position. It then refreshes the
	 * title and asks the edit handler to prepare the options menu; api must be a MyAPI whose
	 * handler is set.
	 */
	@Override
	public void onUIloaded(long loadedid) { 
		int pos = getCurrentItem();
		BottomSheetPagerAdapterWithLoading adapter = (BottomSheetPagerAdapterWithLoading) MyBottomSheetViewPager.this.getAdapter();
		if( adapter != null ){
			long selectedId = adapter.getIdAtPosition(pos);
			if (selectedId == loadedid) {
				refreshMergedToolbarTitle();
				((MyAPI)api).getEditHandler().onPrepareOptionsMenu();
			}
		}
	}
	
	
	@Subscribe(sticky=false,threadMode=ThreadMode.MAIN)
	public void onEvent(EventClickedBottomSheet ev) {
		// Steps one page, with animation, only if the current item allows that direction and the
		// pager is not at the edge. With 5 pages, LEFT does nothing at position 0 and RIGHT does
		// nothing at position 4.
		int curPos = getCurrentItem();
		final DetailObjectOrderItem item = ((MyBottomSheetViewPagerAdapter)MyBottomSheetViewPager.this.getAdapter()).getObjectOrderItemAtPosition(curPos);
		if (ev.getType() == EventClickedBottomSheet.Type.LEFT) {
			if (item.scrollLeft() && curPos > 0)
				setCurrentItem(curPos - 1, true);
		} else if (ev.getType() == EventClickedBottomSheet.Type.RIGHT) {
			if (item.scrollRight() && curPos < getAdapter().getCount() - 1)
				setCurrentItem(curPos + 1, true);
		}
	}

	
	@Override
	@Subscribe(sticky=false,threadMode=ThreadMode.MAIN)
	public void onEvent(EventBottomSheetState ev) {
		// The superclass handles the event first. An event from another page resumes Picasso once
		// its state is stable. For the current page, or when there is no page, Picasso is paused
		// while the state is unstable and resumed once it is stable, and at state 3 the photos
		// indicator is nudged.
		super.onEvent(ev);
		
		BottomSheetPagerAdapter adp = (BottomSheetPagerAdapter) getAdapter();
		MyBottomSheetPageBase page = (MyBottomSheetPageBase)adp.getBottomSheetAtPosition(getCurrentItem());
		if (page != null && (ev.pageHash() != page.pageHash())) {
			// Page is being SCROLLED. Test to see if it is stopped.
			if (BottomSheetBehaviorGoogleMapsLike.isStateStable(ev.state())) {
				// Now stopped
				Picasso cur = Picasso.with(getContext());
				cur.resumeTag(R.id.PHOTO_PAGER_ITEM);
			}
		} else {
			// else Page is the same as current page
			if (!BottomSheetBehaviorGoogleMapsLike.isStateStable(ev.state())) {
				Picasso cur = Picasso.with(getContext());
				cur.pauseTag(R.id.PHOTO_PAGER_ITEM);			
			} else {
				Picasso cur = Picasso.with(getContext());
				cur.resumeTag(R.id.PHOTO_PAGER_ITEM);
			}
			if (ev.state() == 3) {
				if (page != null)
					page.ticklePhotosIndicator();
			}
		}
	}
	
	
}
