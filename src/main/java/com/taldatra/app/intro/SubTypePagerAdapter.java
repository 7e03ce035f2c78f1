/*
 * Feeds a ViewPager with one page per selector that carries the tag type=subtype, or a single
 * placeholder page while no selector qualifies. init rebuilds a list of indexes into the selector
 * list, and page count, item lookup and view building all read through that list, so init has to
 * run after every change to the selector list. The adapter registers on the default EventBus when
 * built and rebuilds when an inventory-received event arrives. Subtype pages show the selector's
 * short name and its first image resource, read from the storage root; tapping a page posts its
 * preview blurb as an info crouton.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventInventoryReceived;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubTypePagerAdapter extends PagerAdapter {
	/**
	 * Holds the caller's list reference itself, so init sees whatever that list contains when it
	 * runs.
	 */
	private List<Selector> mSelectorList = new ArrayList<Selector>();
	/**
	 * Maps pager position to an index in mSelectorList; if only selectors 0 and 2 are subtypes it
	 * holds [0, 2], so position 1 shows selector 2.
	 */
	private List<Integer> mPosToSelectorListIdxMap = new ArrayList<Integer>();

	private enum ItemType {
		EMPTY, SUBTYPE
	};

	public SubTypePagerAdapter(List<Selector> selectorList) {
		// The subscriber is sticky, so an inventory event posted before this adapter existed can
		// still be delivered after registration.
		EventBus.getDefault().register(this);

		mSelectorList = selectorList;
		init();
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(EventInventoryReceived ev) {
		// Rebuild the map before notifying, because the pager re-reads count and pages through it.
		init();
		notifyDataSetChanged();
	}

	private void init() {
		mPosToSelectorListIdxMap.clear();
		// A null or empty list leaves the map empty, which gives the single placeholder page.
		if (mSelectorList == null || mSelectorList.size() <= 0) {
			return;
		}
		for (int i = 0; i < mSelectorList.size(); i++) {
			Selector s = mSelectorList.get(i);
			if (!s.isSetTags()) {
				continue;
			}
			for (Tag t : s.getTags()) {
				if (t.getK().equals("type") && t.getV().equals("subtype")) {
					mPosToSelectorListIdxMap.add(i);
					// Stop at the first matching tag so a selector is added once even if the tag
					// appears twice.
					break;
				}
			}
		}
	}

	public void setSelectorList(List<Selector> selectorList) {
		mSelectorList = selectorList;
		init();
		notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
		// since positions can shift whenever the map is rebuilt.
		return POSITION_NONE;
	}

	public Selector getItem(int position) {
		// Returns null for the placeholder page.
		return getItemType(position) == ItemType.EMPTY ? null : mSelectorList.get(mPosToSelectorListIdxMap.get(position));
	}

	@Override
	public int getCount() {
		// A single placeholder page is shown while there are no subtypes.
		return mPosToSelectorListIdxMap.size() == 0 ? 1 : mPosToSelectorListIdxMap.size();
	}

	private ItemType getItemType(int position) {
		// The type depends only on whether the map is empty, not on the position: once any subtype
		// exists, every position is SUBTYPE.
		return mPosToSelectorListIdxMap.size() == 0 ? ItemType.EMPTY : ItemType.SUBTYPE;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		if (getItemType(position) == ItemType.EMPTY) {
			int layoutResId = R.layout.intro3_picktrail_pageritem_loading;
			// When sync stopped because of network state, the placeholder switches from the
			// loading layout to the empty layout.
			if (SP.getDef().getBoolean("SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE", false)) {
				layoutResId = R.layout.intro3_picktrail_pageritem_empty;
			}
			view = inflater.inflate(layoutResId, container, false);
			// The button is looked up with a null check, so a layout without retryButton gets no
			// handler; a refresh that delivers inventory rebuilds the pages through onEvent.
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
			view = inflater.inflate(R.layout.intro3_picktrail_subtype_pageritem, null, false);
			TextView tv1 = (TextView) view.findViewById(R.id.tv1);
			tv1.setText(sel.getShortname());
			ImageView iv = (ImageView) view.findViewById(R.id.iv);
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
						Glide.with(container.getContext()).load(uri).placeholder(R.color.transparent).into(iv);
						// Only the first image resource is used.
						break;
					}
				}
			}
			// Without an image resource the picture area is filled light grey.
			if (!foundImage) {
				ColorDrawable cd = new ColorDrawable();
				cd.setColor(MyApplication.getInstance().getResources().getColor(R.color.LightGrey));
				iv.setImageDrawable(cd);
			}
			container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selectors without a previewBlurb tag do nothing on tap.
					Optional<String> previewBlurb = TagUtils.getStringByKey(sel.getTags(), "previewBlurb");
					if (previewBlurb.isPresent()) {
						EventBus.getDefault().post(new EventCrouton(previewBlurb.get(), Style.INFO));
					}
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// instantiateItem returns the page view as its key, so removing the key removes the page.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
