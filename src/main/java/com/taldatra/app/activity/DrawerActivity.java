/*
 * Adds a navigation drawer on top of FragmentSwitchingActivity's fragment switching and back
 * stack. The drawer list is built from resource arrays with a header row at index 0, so a list
 * position is always the fragment number plus one. A tap on a menu row shows the about dialog,
 * starts an app invite, or waits for the drawer to close and then switches fragment through
 * showFragment, which also swaps the hamburger for a back arrow on deeper screens. Back presses
 * run through an ordered chain of cases. The drawer's open state is kept in shared preferences by
 * saveState and loadState.
 */
package com.taldatra.app.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.adapters.navdrawer.NavDrawerHeaderItem;
import com.taldatra.app.adapters.navdrawer.NavDrawerItem;
import com.taldatra.app.adapters.navdrawer.NavDrawerListAdapter;
import com.taldatra.app.adapters.navdrawer.NavDrawerListItem;
import com.taldatra.app.fragments.DetailPhotoFragment;
import com.taldatra.app.fragments.DetailUserFragment;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.IfBaseFragment;
import com.taldatra.app.fragments.PhotoMetadataEditFragment;
import com.taldatra.app.fragments.handlers.EditHandlingFragment;
import com.taldatra.app.fragments.resupply.ResupplyOrderFragment;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventAnimationFinished;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DrawerActivity extends FragmentSwitchingActivity {


	/**
	 * Request code sent with the app invite intent, so its result can be told apart from other
	 * activity results.
	 */
	private static final int REQUEST_INVITE = 9871;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * Created in onCreate and installed as the drawer listener; its indicator flag decides whether
	 * the toolbar home button toggles the drawer or acts as back.
	 */
	private CustomActionBarDrawerToggle mDrawerToggle;
	/**
	 * Looked up from the same id as mDrawerList, so both fields hold one view; it is the view
	 * passed to every open, close and isDrawerOpen call.
	 */
	private View mDrawerLL;
	private NavDrawerListAdapter adapter;
	/**
	 * Holds the newest DrawerLayout state constant, written by
	 * CustomActionBarDrawerToggle.onDrawerStateChanged.
	 */
	public int mDrawerState;

	@Override
	public void loadState() {
		final int activeFragment = SP.getDef().getInt("ACTIVE_FRAGMENT", Constants.DEFAULT_FRAGMENT);
		// The drawer list has a header entry at the top, so just make sure we don't run off the end
		if (activeFragment < mDrawerList.getCount() - 1) {
			// Example: with a list count of 8 there are 7 menu rows, so fragment 2 maps to row 3;
			// a stored fragment of 7 or more fails the check and nothing is selected.
			mDrawerList.setSelection(activeFragment+1);
			mDrawerList.setItemChecked(activeFragment+1, true);
			mDrawerList.scrollTo(0, 0);
		} 
		
		// Restore whether or not the drawer is/was open
		final boolean isDrawerOpen = SP.getDef().getBoolean("SLIDING_MENU_OPEN", false);
		if(isDrawerOpen){
			mDrawerLayout.openDrawer(mDrawerLL);
		}
		else
		{
			mDrawerLayout.closeDrawer(mDrawerLL);
		}
		// Runs after the drawer has been restored, so the parent's restore sees the drawer already
		// set.
		super.loadState();
	}

	@Override
	public void saveState() {
		// Save whether or not the drawer is/was open
		SP.getDef().edit().putBoolean("SLIDING_MENU_OPEN", mDrawerLayout.isDrawerOpen(mDrawerLL)).apply();
		// apply() writes the flag in the background; the parent state is saved after it.
		super.saveState();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// load slide menu items
		final String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		// nav drawer icons from resources
		final TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		// More precise list view definitions
		final String[] rowHeights = getResources().getStringArray(R.array.nav_drawer_rowheight_dp);
		// Each of these arrays is read with the same index as the titles, so each needs at least
		// as many entries as nav_drawer_items or the loop below throws.
		final String[] navIconSizes = getResources().getStringArray(R.array.nav_drawer_iconsize_dp);
		final String[] navTextSizes = getResources().getStringArray(R.array.nav_drawer_textsize_sp);
		final String[] showDivider = getResources().getStringArray(R.array.nav_drawer_show_divider_below);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLL = findViewById(R.id.drawer_lv);
		// Same id as mDrawerLL; the list view is the drawer itself.
		mDrawerList = (ListView) findViewById(R.id.drawer_lv);

		final ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();

		// Add header that contains profile photo, avatar, points, etc
		navDrawerItems.add(new NavDrawerHeaderItem());
		
		// adding nav drawer items to array
		for (int i = 0; i < navMenuTitles.length; i++) {
			
			// An icon entry without a resource gives -1; a divider flag counts as true only when
			// its number is above zero, and a non-numeric size throws NumberFormatException.
			navDrawerItems.add(new NavDrawerListItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1), 
					Float.parseFloat(rowHeights[i]), Float.parseFloat(navIconSizes[i]), Float.parseFloat(navTextSizes[i]), (Integer.parseInt(showDivider[i]) > 0 ? true : false)));
		}

		// Every icon id has been copied out by now, and the TypedArray must not be read after
		// recycling.
		navMenuIcons.recycle();

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(this, navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerList.smoothScrollToPosition(0);

		// Highlight the active fragment's menu index
		for (int posRaw=0; posRaw < mDrawerList.getAdapter().getCount(); posRaw++) {
			if (posRaw != 0) {
				final int position = posRaw - 1;
				if (mActiveFragment != null && position == mActiveFragment.fragmentNumber()) {
					// Get the nav drawer view at the corresponding active fragment index
					mDrawerList.setSelection(posRaw);
					mDrawerList.scrollTo(0, 0);
				}

			}
		}

		// Built without a toolbar; the two strings are the accessibility texts for the open and
		// closed states.
		mDrawerToggle = new CustomActionBarDrawerToggle(this, mDrawerLayout);

		// Set the DrawerToggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

    	// Used only while the drawer indicator is disabled, so the toolbar arrow behaves like the
    	// back key.
    	mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});

		mDrawerToggle.syncState();

		
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		// Repeats the sync after the instance state is restored, so the indicator matches the
		// drawer's restored open state.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onDestroy() {
		// The header item registered itself on the bus when it was built.
		EventBus.getDefault().unregister(adapter.getItem(0));
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mDrawerLL);
	}

	public int titleResourceId() {
		// Gives 0 when no fragment is active.
		return (mActiveFragment == null ? 0 : mActiveFragment.titleResourceId());
	}

	@Override
	public IfBaseFragment showFragment(final ScreenTransition transition) {
		final IfBaseFragment nextFrag = super.showFragment(transition);
		// Handle drawer indicator state
		final int nextLevel = nextFrag.fragmentLevel();
		
		
		// A level above 0 shows the back arrow instead of the hamburger, which also makes
		// onOptionsItemSelected treat home as back.
		if (nextLevel > 0) {
			mDrawerToggle.setDrawerIndicatorEnabled(false);
		}
		else {
			mDrawerToggle.setDrawerIndicatorEnabled(true);
		}
		
		// Highlight the active fragment's menu index
		if ((transition.type() != ScreenTransition.Type.BACK)  && (transition.whichFragment() < mDrawerList.getCount()-1)) {
			// Get the nav drawer view at the corresponding active fragment index
			mDrawerList.setSelection(transition.whichFragment() +1);
			mDrawerList.setItemChecked(transition.whichFragment()+1, true);
		}
		
		return nextFrag;
	}


	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			mDrawerLayout.closeDrawer(mDrawerLL);
		} 
		else {
			// Close an open search view before handling the rest
			final MaterialSearchView searchView = (MaterialSearchView) findViewById(R.id.search_view);
			// Closing the search does not end handling; the same press still goes on to the
			// fragment cases below.
			if (searchView != null && searchView.isSearchOpen() && searchView.isVisible()) {
				searchView.closeSearch(true);
			}

			// A full-size photo on the user screen is zoomed back to its thumbnail and the screen
			// stays.
			if (mActiveFragment instanceof DetailUserFragment && ((DetailUserFragment)mActiveFragment).isFullPhotoShowing()) {
				((DetailUserFragment)mActiveFragment).zoomFullToThumbnail();
			} 
			else if (mActiveFragment instanceof PhotoMetadataEditFragment) {
				
				if (mDrawerLayout.isDrawerOpen(mDrawerLL)) {
					mDrawerLayout.closeDrawer(mDrawerLL);
				} else {
					((PhotoMetadataEditFragment) mActiveFragment).save();
					Keyboard.close(this);
				}
			}

			else if (mActiveFragment instanceof EditHandlingFragment && ((EditHandlingFragment)mActiveFragment).getEditState() == EditState.EDITING_OBJECT) {
				if (mDrawerLayout.isDrawerOpen(mDrawerLL)) {
					mDrawerLayout.closeDrawer(mDrawerLL);
				} else {
					((EditHandlingFragment) mActiveFragment).getEditHandler().save();
					Keyboard.close(this);
				}
			}
			else if (mActiveFragment instanceof GoogleMapFragment && ((GoogleMapFragment)mActiveFragment).getEditState() == EditState.EDITING_REPORT) {
				if (mDrawerLayout.isDrawerOpen(mDrawerLL)) {
					mDrawerLayout.closeDrawer(mDrawerLL);
				} else {
					// The map's selected bottom-sheet page is cast to MyBottomSheetPageBase so its
					// open comment can be saved.
					MyBottomSheetPageBase mbsp = (MyBottomSheetPageBase)((GoogleMapFragment)mActiveFragment).getApi()
							.getSelectedPage();
					mbsp.saveActiveComment();

					Keyboard.close(this);
				}
			}
			// If shown one of the multi-page resupply order-related fragments, go back to prior page first
			else if (mActiveFragment instanceof ResupplyOrderFragment) {
				// update resupply active page but stay on same screen
				final int curPos = SP.getDef().getInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0);
				if (curPos > 0) {
					final int prevPos = curPos - 1;
					SP.getDef().edit().putInt("RESUPPLY_ORDER_ACTIVE_PAGE", prevPos).apply();
				}
				// Move to back stack previous page
				else {
					// This BACK transition leaves the drawer row as it was, unlike the general
					// back path further down.
					final ScreenTransition transition = ScreenTransition.builder().type(ScreenTransition.Type.BACK).build();
					showFragment(transition);
				}
			}
			// If it's the google map fragment
			else if (mActiveFragment instanceof GoogleMapFragment) {
				// A selected id must be present and non-zero to count as a selection.
				if (((GoogleMapFragment)mActiveFragment).getApi().getSelectedId().isPresent() && ((GoogleMapFragment)mActiveFragment).getApi().getSelectedId().get().longValue() != 0L) {
					final int bss = ((GoogleMapFragment)mActiveFragment).getApi().getBottomSheetState();
					// An expanded or anchored sheet is collapsed; otherwise drop the selection
					if (bss == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED || bss == BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT) {
						((GoogleMapFragment)mActiveFragment).getApi().setBottomSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED);
						Keyboard.close(this);
					} else {
						((GoogleMapFragment)mActiveFragment).getApi().clearSelection();
						Keyboard.close(this);
					}
				} 
				else 
				{
					((GoogleMapFragment)mActiveFragment).getApi().clearSelection();
					Keyboard.close(this);

					// With nothing selected, the selection is cleared and the parent's back
					// handling runs.
					super.onBackPressed();

				}
			} 
			else {
				Keyboard.close(this);
				// A photo detail opened from the map lets the fragment exit itself instead of
				// popping the back stack here.
				if (mActiveFragment instanceof DetailPhotoFragment) {
					if (mDrawerLayout.isDrawerOpen(mDrawerLL)) {
						mDrawerLayout.closeDrawer(mDrawerLL);
						return;
					}
					else if (mBackStack.size() > 0 && backStackPeekFragmentNumber() == CASE_MAP) {
						((DetailPhotoFragment)mActiveFragment).exit();
						return;
					}	
				}
				
				// With one screen or none on the stack there is nothing to go back to, so the
				// parent handling runs.
				if (mBackStack.size() <= 1) {
					if (!isDrawerOpen()) {
						super.onBackPressed();
					}
				} 
				else {

					// update nav drawer index to the preceding screen before showing it
					final int prevNavDrawerIx = mBackStack.get(mBackStack.size()-2).whichFragment(); // Get prior fragment
					if (prevNavDrawerIx >= 0 && prevNavDrawerIx < mDrawerList.getCount() -1) {
						mDrawerList.setSelection(prevNavDrawerIx+1);
						mDrawerList.setItemChecked(prevNavDrawerIx+1, true);
					}
					
					final ScreenTransition transition = ScreenTransition.builder().type(ScreenTransition.Type.BACK).build();
					showFragment(transition);
				}
			}
		}
	}

	/**
	 * Returns true only when this call closed the drawer, so a caller can tell whether the event
	 * was used up.
	 */
	protected boolean closeDrawerIfOpen() {
		boolean isOpen = false;
		if (mDrawerLayout.isDrawerOpen(mDrawerLL)) {
			mDrawerLayout.closeDrawer(mDrawerLL);
			isOpen = true;
		}
		return isOpen;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// With the back arrow showing, home acts as back and the item is then passed on to the
		// parent as well.
		if (!mDrawerToggle.isDrawerIndicatorEnabled() && item.getItemId() == android.R.id.home)
			onBackPressed();
		
		boolean returnVal;
		// Handle drawer toggling myself
		if (mDrawerToggle.isDrawerIndicatorEnabled()) {
			switch (item.getItemId()) {
			case android.R.id.home:
				Keyboard.close(this);
				if (mDrawerLayout.isDrawerOpen(mDrawerLL)) {
					mDrawerLayout.closeDrawer(mDrawerLL);
				} else {
					mDrawerLayout.openDrawer(mDrawerLL);
				}
				break;
			}
			// While the hamburger shows, every item reports handled, so the parent never sees menu
			// items then.
			returnVal =  true;
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}
		
		return returnVal;
	}

	
	public class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

		public CustomActionBarDrawerToggle(final Activity mActivity,
				final DrawerLayout mDrawerLayout) {
			super(
					mActivity,
					mDrawerLayout,
					R.string.drawer_open,
					R.string.drawer_close
					);
		}

		@Override
		public void onDrawerStateChanged(final int newState) {
			// Records the state for other code to read and rebuilds the options menu.
			mDrawerState = newState;
			invalidateOptionsMenu();
		}

		@Override
		public void onDrawerClosed(final View view) {
			if (getSupportActionBar() != null) {}
			invalidateOptionsMenu();

			// Tells bus subscribers that the drawer's close animation has ended.
			EventBus.getDefault().post(new EventAnimationFinished(EventAnimationFinished.AnimationType.DRAWER));
		}

		@Override
		public void onDrawerOpened(final View drawerView) {
			if (getSupportActionBar() != null) {}
			invalidateOptionsMenu();
			// Hides the soft keyboard from the opened drawer view.
			Keyboard.close(drawerView);
		}

	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int posRaw, final long id) {
			if (posRaw != 0) {
				// Taps on the header row at 0 do nothing.
				final int position = posRaw - 1; // offset for header to nav option index
				// Do nothing if same active item clicked
				if (position == mActiveFragment.fragmentNumber())
				{
					mDrawerLayout.closeDrawer(mDrawerLL);
				}
				else
				{
					
					// The about and invite rows do not change the active fragment; the drawer is
					// still closed after them.
					if (position == CASE_ABOUT) {
						Utils.showAbout((Activity)view.getContext());
					}
					else if (position == CASE_INVITE) 
					{
						Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
				                .setMessage(getString(R.string.invitation_message))
				                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
				            	.setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
				                .setCallToActionText(getString(R.string.invitation_cta))
				                .build();
						startActivityForResult(intent, REQUEST_INVITE);
						
					}
					else
					{
					
					final FragmentManager fm = getFragmentManager();
					if (fm != null) {
						fm.findFragmentByTag(String.valueOf(position));
					}
						
					// Show the chosen fragment once the drawer has closed
					mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

						@Override
						public void onDrawerStateChanged(int newState) {}
						
						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {}
						
						@Override
						public void onDrawerOpened(View drawerView) {}
						
						@Override
						public void onDrawerClosed(View drawerView) {
							mDrawerLayout.removeDrawerListener(this);
							// A DIRECT transition to the tapped fragment number; showFragment then
							// updates the indicator and checks the matching row.
							ScreenTransition transition = ScreenTransition.builder().type(ScreenTransition.Type.DIRECT).whichFragment(position).build();
							showFragment(transition);
						}
					});
					
					}

					// After the drawer closes, the listener added above shows the chosen fragment
					mDrawerLayout.closeDrawer(mDrawerLL);
				}
			}
		}
	}
}
