/*
 * Feeds a ViewPager with one page per trail selector whose subtype tag equals the current subtype,
 * or a single placeholder page while none match. init rebuilds a position-to-index list that every
 * lookup goes through, and it reruns on a new selector list, a new subtype, or an inventory event
 * from the default EventBus. Trail pages show the long name, the preview blurb and the first image
 * resource, and a shadow fades in once that image has loaded. The IabHandler decides between the
 * three price badges and receives taps on a page.
 */
package com.taldatra.app.intro;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Events.EventInventoryReceived;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrailsPagerAdapter extends PagerAdapter {
	private List<Selector> mSelectorList = new ArrayList<Selector>();
	private List<Integer> mPosToSelectorListIdxMap = new ArrayList<Integer>();
	/**
	 * Subtype that trails must carry; init filters on it, so it is changed through setSubType,
	 * which rebuilds and refreshes the pages.
	 */
	private String mSubType = "";
	/**
	 * Queried for paid and purchased state on every trail page and given each tap, so it must be
	 * non-null before trail pages are built.
	 */
	private IabHandler mIabHandler = null;
	private enum ItemType {
		EMPTY, TRAIL
	};

	public TrailsPagerAdapter(List<Selector> selectorList, IabHandler iabHandler) {
		EventBus.getDefault().register(this);
		
		mSelectorList = selectorList;
		mIabHandler = iabHandler;
		init();
	}
	
	void setSelectorList(List<Selector> selectorList) {
		mSelectorList = selectorList;
		init();
		notifyDataSetChanged();
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(EventInventoryReceived ev) {
		init();
		notifyDataSetChanged();
	}
	
	void setSubType(String subtype) {
		mSubType = subtype;
		init();
		notifyDataSetChanged();
	}


	/**
	 * Clears first, so a null or empty list leaves no matches and the placeholder page appears.
	 */
	private void init() {
		mPosToSelectorListIdxMap.clear();
		if (mSelectorList == null || mSelectorList.size() <= 0) {
			return;
		}
		for (int i = 0; i < mSelectorList.size(); i++) {
			Selector s = mSelectorList.get(i);
			if (doesSelectorSatisfySubtype(s, mSubType)) {
				mPosToSelectorListIdxMap.add(i);
			}
		}
	}

	/**
	 * Both tags are needed, in any order: tags {type=trail, subtype=coast} with subType "coast"
	 * give true, while {type=trail} alone, or a null selector, give false.
	 */
	static boolean doesSelectorSatisfySubtype(Selector selector, String subType) {
		if (selector != null) {
			boolean isTrail = false;
			boolean isCorrectSubType = false;
			if (selector.isSetTags()) {
				for (Tag t : selector.getTags()) {
					if (t.getK().equals("type") && t.getV().equals("trail")) {
						isTrail = true;
					} else if (t.getK().equals("subtype") && t.getV().equals(subType)) {
						isCorrectSubType = true;
					}
				}
			}
			return (isTrail && isCorrectSubType);
		}
		return false;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE forces every page to be rebuilt on notifyDataSetChanged, because filtering
		// by subtype can move any trail to another position.
		return POSITION_NONE;
	}

	/* 
	 * Returns -1 if not found, or mSelectorList is empty.
	 */
	public int getPositionForSelectorID(long selector_id) {
		// Walks positions rather than the raw list, so the result is a pager position: with map
		// [1, 4], the selector stored at index 4 gives 1. It also returns -1 when no trail matches
		// the subtype.
		for (int i = 0; i < mPosToSelectorListIdxMap.size(); i++) {
			Selector sel = mSelectorList.get(mPosToSelectorListIdxMap.get(i));
			if (sel.getId() == selector_id) {
				return i;
			}
		}
		return -1;
	}
	
	public Selector getItem(int position) {
		// Returns null for the placeholder page.
		return getItemType(position) == ItemType.EMPTY ? null : mSelectorList.get(mPosToSelectorListIdxMap.get(position));
	}

	@Override
	public int getCount() {
		// A single placeholder page is shown while there are no trails.
		return mPosToSelectorListIdxMap.size() == 0 ? 1 : mPosToSelectorListIdxMap.size();
	}

	private ItemType getItemType(int position) {
		// Depends only on whether any trail matched, not on the position.
		return mPosToSelectorListIdxMap.size() == 0 ? ItemType.EMPTY : ItemType.TRAIL;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		if (getItemType(position) == ItemType.EMPTY) {
			int layoutResId = R.layout.intro3_picktrail_pageritem_loading;
			// The empty layout replaces the loading one when sync stopped because of network
			// state.
			if (SP.getDef().getBoolean("SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE", false)) {
				layoutResId = R.layout.intro3_picktrail_pageritem_empty;
			}
			view = inflater.inflate(layoutResId, container, false);
			// Only layouts containing retryButton get the refresh handler.
			Button button = (Button)view.findViewById(R.id.retryButton);
			if (button  != null) {
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SyncUtils.TriggerRefresh();
					}
				});
			}
			container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
		} else {
			final Selector sel = mSelectorList.get(mPosToSelectorListIdxMap.get(position));
			view = inflater.inflate(R.layout.intro3_picktrail_pageritem, null, false);
			TextView tv1 = (TextView) view.findViewById(R.id.tv1);
			TextView tv2 = (TextView) view.findViewById(R.id.tv2);
			tv1.setText(sel.getLongname());
			// Without a previewBlurb tag, tv2 keeps whatever text the layout gives it.
			Optional<String> previewBlurb = TagUtils.getStringByKey(sel.getTags(), "previewBlurb");
			if (previewBlurb.isPresent()) {
				tv2.setText(previewBlurb.get());
			}
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
			final View iv_shadow = view.findViewById(R.id.iv_shadow);
			// The shadow stays hidden until an image has loaded, so it never shows over the
			// placeholder or the grey fill.
			iv_shadow.setVisibility(View.GONE);
			boolean foundImage = false;
			if (sel.isSetResources()) {
				for (Resource res : sel.getResources()) {
					if (Utils.isImageMime(res.getMime())) {
						foundImage = true;
						String root = Mounts.getRoot();
						File path = new File(root, "/resources/");
						// The file is named id.dataVersion.hb under root/resources, so id 42 with
						// data version 3 reads resources/42.3.hb.
						File filename = new File(path, res.getId() + "." + res.getData_version() + ".hb");
						Uri uri = Uri.fromFile(filename);
						Glide
						.with(container.getContext())
						.load(uri)
						.placeholder(R.color.White)
						.listener(new RequestListener<Uri, GlideDrawable>() {

							@Override
							public boolean onException(Exception e,
									Uri model, Target<GlideDrawable> target,
									boolean isFirstResource) {
								// Returning false leaves failure handling to Glide; the shadow
								// stays hidden.
								return false;
							}

							@Override
							public boolean onResourceReady(GlideDrawable resource,
									Uri model,
									Target<GlideDrawable> target,
									boolean isFromMemoryCache,
	boolean isFirstResource) {
								// Runs once the image is ready; returning false below still lets
								// Glide put the drawable into the target.
								iv_shadow.setVisibility(View.VISIBLE);
								Animation fadeInAnimation = AnimationUtils.loadAnimation(iv_shadow.getContext(), R.anim.fade_in_old);
								iv_shadow.startAnimation(fadeInAnimation);
								return false;
							}					    
						})
						.into(iv);
						// Only the first image resource is used.
						break;
					}
				}
			}
			if (!foundImage) {
				ColorDrawable cd = new ColorDrawable();
				cd.setColor(MyApplication.getInstance().getResources().getColor(R.color.LightGrey));
				iv.setImageDrawable(cd);
				iv_shadow.setVisibility(View.GONE);
			}
			ImageView iv_price = (ImageView) view.findViewById(R.id.iv_price);
			// Three badges: a trail that is not paid shows free, a paid and purchased trail shows
			// free_invoice, and a paid trail not yet purchased shows free_sale.
			if (!mIabHandler.isTrailPaid(sel)) {
				iv_price.setImageResource(R.drawable.free);	
			} else if (mIabHandler.isTrailPurchased(sel)) {
				iv_price.setImageResource(R.drawable.free_invoice);	
			} else {
				iv_price.setImageResource(R.drawable.free_sale);	
			}
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tap handling, such as opening or buying the trail, is left to the handler.
					mIabHandler.handleTrailClick(sel);
				}
			});
			container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page view is its own key, so removing the key removes the page.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
