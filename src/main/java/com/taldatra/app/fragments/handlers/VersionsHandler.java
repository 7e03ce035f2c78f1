/*
 * Manages a popup list of versions for the item selected in a VersionsHandlingFragment, together
 * with the versions icon in that fragment's toolbar. The handler registers itself on the default
 * EventBus when it is built. A refresh event for the selected id swaps a fresh cursor into the
 * popup, if one exists, while keeping its scroll position. showPopup builds the popup from the
 * fragment's versions cursor, reset closes it, and setActiveVersion records a chosen version under
 * a preference key the fragment supplies.
 */
package com.taldatra.app.fragments.handlers;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.adapters.VersionsPopupAdapter;
import com.taldatra.app.adapters.detailviews.MyAPIIf;
import com.taldatra.app.util.Events.EventRefreshVersionsPopup;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.ConfigurationAwareListPopupWindow;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Events Receivers:
 *
 * EventRefreshVersionPopup
 * @see EventRefreshVersionsPopup
 */
public class VersionsHandler {
	private VersionsHandlingFragment mVhf = null;
	private ConfigurationAwareListPopupWindow mListPopupWindowVersions = null;

	/**
	 * Events Receivers:
	 *
	 * EventRefreshVersionPopup
	 * @see EventRefreshVersionsPopup
	 */
	public VersionsHandler(VersionsHandlingFragment vhf) {
		this.mVhf = vhf;
		try {
			// Registration failures are logged rather than thrown, so construction still
			// completes.
			EventBus.getDefault().register(this);
		}
		catch (EventBusException e) {
			Log.e("e", "EventBusException "+e.toString());
			e.printStackTrace();
		}
	}
	
	@Subscribe(sticky=false, threadMode = ThreadMode.MAIN)
 	public void onEvent(EventRefreshVersionsPopup ev) {
		MyAPIIf api = mVhf.getApi();
		Optional<Long> selected = api.getSelectedId();
		if (selected.isPresent() && selected.get() == ev.getId()) {
			setVersionsCursor(mVhf.getVersionsCursor());
		}
	}
	
	public void reset() {
		// The field is cleared only when the popup was showing; a popup that exists but is hidden
		// is kept.
		if (null != mListPopupWindowVersions && mListPopupWindowVersions.isShowing()) {
			mListPopupWindowVersions.dismiss();
			mListPopupWindowVersions = null;
		}
	}

	public void showPopup() {
		// A popup already on screen is left as is; otherwise a new one replaces any hidden one.
		if (mListPopupWindowVersions == null || !mListPopupWindowVersions.isShowing()) {
			final View anchor = getPopupAnchor();
			mListPopupWindowVersions = new ConfigurationAwareListPopupWindow(mVhf.getFragment().getActivity(), anchor, 230);

			mListPopupWindowVersions.setAdapter(new VersionsPopupAdapter(mVhf.getFragment().getActivity(), mVhf, R.layout.versions_list_item, mVhf.getVersionsCursor()));

			mListPopupWindowVersions.show();
			// Scrollbar settings are applied after show(), and only when the popup has a list
			// view.
			if (mListPopupWindowVersions.getListView() != null) {
				mListPopupWindowVersions.getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				mListPopupWindowVersions.getListView().setScrollbarFadingEnabled(false);
			}
		}
	}
	
	public void setVersionsCursor(Cursor versionsCursor) {
		// Example: first visible position 5, first child top -12 and list padding 4 give index 5
		// and top -16, and setSelectionFromTop(5, -16) puts the new list at the same spot.
		int index = 0;
		int top = 0;
		if (null != mListPopupWindowVersions && null != mListPopupWindowVersions.getListView()) {
			index = mListPopupWindowVersions.getListView().getFirstVisiblePosition();
			View v = mListPopupWindowVersions.getListView().getChildAt(0);
			top = (v == null) ? 0 : v.getTop() - mListPopupWindowVersions.getListView().getPaddingTop();
			// The old adapter's cursor is closed before the new adapter takes over.
			VersionsPopupAdapter adpOld = (VersionsPopupAdapter) mListPopupWindowVersions.getListView().getAdapter();
			if (null != adpOld) {
				adpOld.closeCursor();
			}
		}
		if (null != mListPopupWindowVersions && null != mVhf.getFragment().getActivity()) {
			VersionsPopupAdapter adp = new VersionsPopupAdapter(mVhf.getFragment().getActivity(), mVhf, R.layout.versions_list_item, versionsCursor);
			mListPopupWindowVersions.setAdapter(adp);
			adp.notifyDataSetChanged();
			if (mListPopupWindowVersions.getListView() != null)
				mListPopupWindowVersions.getListView().setSelectionFromTop(index, top);
		}
	}

	public void setActiveVersion(long version) {
		// commit() writes to the default preferences synchronously, under the key the fragment
		// supplies.
		SP.getDef().edit().putLong(mVhf.getSPActiveVersion(), version).commit();
	}

	@Nullable
	private View getPopupAnchor() {
		View anchor = null;
		if (null != mVhf.getFragment().getView() && null != mVhf.getFragment().getView().getRootView()) {
			anchor = mVhf.getFragment().getView().getRootView().findViewById(R.id.popup_anchor);
		}
		return anchor;
	}

	/**
	 * Requires the fragment's view to exist. The versions icon shows level 1 when an overridden
	 * version is selected and level 0 otherwise.
	 */
	public void onPrepareOptionsMenu() {
		Toolbar merged_toolbar = (Toolbar)mVhf.getFragment().getView().findViewById(R.id.merged_toolbar);
		if (null != merged_toolbar) {
			Menu menu = merged_toolbar.getMenu();
			
			MyAPIIf api = mVhf.getApi();
			Optional<Long> overriddenVersion = api.getSelectedOverriddenVersion();
			
			MenuItem miv = menu.findItem(R.id.action_versions);
			if (null != miv) {
				if (!overriddenVersion.isPresent()) {
					miv.getIcon().setLevel(0); // non-override icon
				} else {
					miv.getIcon().setLevel(1); // override icon
				}
			}
		}
	}
}
