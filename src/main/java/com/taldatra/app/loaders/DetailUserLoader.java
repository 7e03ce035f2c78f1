/*
 * Builds a FullUserDetail in the background for the user whose id is stored under
 * DETAIL_USER_ACTIVE_ID in shared preferences. It combines that user, the selector stored under
 * SELECTED_TRAIL, the location-sharing lists and the current user's votes on that user's first
 * resource. The constructor registers one ForceLoadContentObserver on the users, resources and
 * tags URIs, so a change under any of them marks the content changed and triggers a reload while
 * the loader is started. onStartLoading hands back the cached result and reloads only when content
 * changed or nothing is cached. deliverResult keeps that cache, and onReset cancels the load,
 * unregisters the observer and drops the cache.
 */
package com.taldatra.app.loaders;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Enums.SharingLocationOnOff;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DetailUserLoader extends ThreadPoolAsyncTaskLoader<FullUserDetail> {
	// Observes the DB for changes
	private final Loader<FullUserDetail>.ForceLoadContentObserver mObserver;

	/**
	 * Both flags are passed unchanged to UserWrapper.read as its resource options on every load.
	 */
	private boolean mWithFullResources;
	private boolean mWithPreviewResources;

	/**
	 * Last result given to deliverResult while not reset; onStartLoading redelivers it at once,
	 * and onReset clears it.
	 */
	private FullUserDetail mFullUserDetail;

	public DetailUserLoader(Context context, boolean withFullResources, boolean withPreviewResources) {
		super(context);
		mWithFullResources = withFullResources;
		mWithPreviewResources = withPreviewResources;

		// creates an empty observer to register
		mObserver = new ForceLoadContentObserver();
		// Registers this observer to the supplied uri
		Uri usersUri = MasterContract.Users.CONTENT_URI;

		MyApplication.getInstance().getContentResolver().registerContentObserver(
				usersUri,
				true, mObserver);

		Uri resourcesUri = MasterContract.Resources.CONTENT_URI;
		MyApplication.getInstance().getContentResolver().registerContentObserver(
				resourcesUri,
				true, mObserver);

		Uri tagsUri = MasterContract.Tags.CONTENT_URI;
		MyApplication.getInstance().getContentResolver().registerContentObserver(
				tagsUri,
				true, mObserver);
	}

	@Override
	protected void onStartLoading() {
		if (mFullUserDetail != null) {
			deliverResult(mFullUserDetail);
		}

		// takeContentChanged also clears the flag set by the observer, so each pending change
		// causes one reload.
		if (takeContentChanged() || mFullUserDetail == null) {
			forceLoad();
		}
	}

	// stop loading
	@Override
	protected void onStopLoading() {
		// Attempts to cancel the current load task if possible
		cancelLoad();
	}


	@Override
	public void onCanceled(FullUserDetail data) {
	}

	// react to reset
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// The observer was registered once for three URIs, and this single call removes it from
		// all of them.
		MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);

		mFullUserDetail = null;
	}

	// Loads the active user with the sharing-location lists and my votes on the user's resource
	@Override
	public FullUserDetail loadInBackground() {
		FullUserDetail ret;
		// Falls back to -1 when no id is stored, and that value is passed to read as it is.
		long active_id = SP.getDef().getLong("DETAIL_USER_ACTIVE_ID", -1L);

		UserWrapper uw = new UserWrapper();
		SelectorWrapper sw = new SelectorWrapper();

		try{
			Log.e("e", "FullUserDetail loadInBackground() id="+active_id);
			User u = uw.read(active_id, Optional.absent(), mWithFullResources, mWithPreviewResources, ReadType.USER, true, true);
			long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
			Selector s = sw.read(selectorId, Optional.absent(), false, false);

			SharingLocationOnOff sharingLocationOnOff = SharingLocationOnOff.FRIENDS; // default value actually
			List<Item> sharingLocationWith = new ArrayList<>();
			Set<Item> othersSharingWithMe = new HashSet<>();
			List<Item> allUsers = new ArrayList<>();

			// The full user list, the sharing-with list and the on/off setting are filled only
			// when the detail is for the current user; for anyone else they stay empty and
			// FRIENDS.
			if(active_id == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)){
				// With SQLite's bare-column handling of MAX, each id keeps its highest-version
				// row, so displayname and deleted come from that row; deleted users, ids 1 and 9
				// and the active user are dropped, sorted by name ignoring case.
				String sql = "SELECT "
						+" id, displayname, MAX(version)"
						+" FROM users"
						+" GROUP BY id"
						+" HAVING deleted=0 AND id!=1 AND id!=9 AND id!=" +active_id
						+" ORDER BY displayname COLLATE NOCASE ASC;";
				// The SQL reaches the content provider as the rawquery parameter on the base URI;
				// every other query argument is null.
				Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon()
						.appendQueryParameter("rawquery",sql).build();
				try(
						Cursor c = MyApplication.getInstance().getContentResolver().query(
								uri,
								null,
								null,
								null,
								null
						);
				) {
					if (c.moveToFirst()) {
						do {
							long id = c.getLong(c.getColumnIndexOrThrow("id"));
							String displayname = c.getString(c.getColumnIndexOrThrow("displayname"));
							Item hiker = new Item(id, displayname, null, null, FilterableOfferTypeEnum.USERS);
							allUsers.add(hiker);
						} while (c.moveToNext());
					}
				} catch (SQLException e) {
				}

				if(u!=null) {
					// looping through list of ids of users the active user is sharing location with
					Optional<List<Long>> sharingLocationWithIDs = TagUtils.getLongListByKey(
							u.getTags(),
							"sharing_location_with"
					);
					if (sharingLocationWithIDs.isPresent()) {
						// Each id from the tag is looked up in allUsers, so ids not in that list
						// are skipped and the result follows the tag's order.
						for (long user_id : sharingLocationWithIDs.get()) {
							for (Item _hiker : allUsers) {
								// if an "Item" objetc has same id...
								if (_hiker.getId() == user_id) {
									sharingLocationWith.add(_hiker);
									break; // no need to look below
								}
							}
						}
					}
				}
				// the sharingLocationOnOff setting is taken from the user's tags
				if(u!=null) {
					Optional<Integer> slonoff = TagUtils.getIntByKey(u.getTags(), "sharing_location_onoff");
					// Without the tag the FRIENDS default stays; otherwise the stored integer is
					// mapped by findByValue.
					if (slonoff.isPresent()) sharingLocationOnOff = SharingLocationOnOff.findByValue(slonoff.get());
				}
			}

			long me_id = SP.getDef().getLong("id", 0L);

			// Finds other users whose latest version has sharing_location_onoff set to ANYONE, or
			// set to FRIENDS with me_id in their comma-separated sharing_location_with value; the
			// four tests cover me_id as the only, a middle, the first or the last element. With
			// me_id 7, the values "7", "3,7,9", "7,9" and "3,7" match, but "17" does not.
			String sql2 = "SELECT "+
					"umax.id id, "+
					"umax.displayname displayname "+
					"FROM (SELECT "+
					"id, MAX(version) version, displayname "+
					"FROM users GROUP BY id "+
					"HAVING deleted=0 AND id !="+SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)+") umax "+
					" LEFT JOIN tags tonoff ON (tonoff.target_id=umax.id AND tonoff.target_version=umax.version AND tonoff.k='sharing_location_onoff')"+
					" LEFT JOIN tags tlist  ON (tlist.target_id=umax.id AND tlist.target_version=umax.version AND tlist.k='sharing_location_with')"+
					" WHERE "+
					"  ( tonoff.v='"+SharingLocationOnOff.FRIENDS.convert() +"'"+
					"    AND (tlist.v='" + me_id +"' OR tlist.v LIKE '%,"+me_id+",%' "+
					"         OR tlist.v LIKE '"+me_id+",%' OR tlist.v LIKE '%,"+me_id+"') )"+
					"  OR "+
					"  ( tonoff.v='"+SharingLocationOnOff.ANYONE.convert() +"') ";
			Uri uri2 = MasterContract.BASE_CONTENT_URI.buildUpon()
					.appendQueryParameter("rawquery", sql2).build();
			try(Cursor c = MyApplication.getInstance().getContentResolver().query(
					uri2,
					null,
					null,
					null,
					null
			);) {
				if (c.moveToFirst()) {
					do {
						long id = c.getLong(c.getColumnIndexOrThrow("id"));
						String displayname = c.getString(c.getColumnIndexOrThrow("displayname"));
						Item hiker = new Item(id, displayname, null, null, FilterableOfferTypeEnum.USERS);
						// Results go into a set, so iterating it need not follow the query's row
						// order.
						othersSharingWithMe.add(hiker);
					} while (c.moveToNext());
				}
			} catch (SQLException e) {
			}

			// With no user or no resources both stay 0, and the vote query below still runs with
			// them.
			long resourceId = 0, resourceVersion = 0;
			if(u!=null && u.getResourcesSize() > 0){
				// Only the first element the resources iterator yields is used.
				resourceId = u.getResourcesIterator().next().getId();
				resourceVersion = u.getResourcesIterator().next().getVersion();
			}

			List<Vote> myVotes = new ArrayList<>();
			// Reads the current user's votes on that resource version; each row becomes a Vote
			// whose type is mapped by VoteType.findByValue.
			String sqlVotes = "SELECT vote_type, value FROM votes"
					+" WHERE target_id="+ resourceId
					+" AND target_version="+ resourceVersion
					+" AND user_id="+SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
			Uri uriVotes = MasterContract.BASE_CONTENT_URI.
					buildUpon().appendQueryParameter("rawquery", sqlVotes).
					build();
			try(
					Cursor c = MyApplication.getInstance().getContentResolver().query(
							uriVotes,
							null,
							null,
							null,
							null
					);
			) {
				if (c.moveToFirst()) {
					do {
						int vote_type = c.getInt(c.getColumnIndexOrThrow("vote_type"));
						int value = c.getInt(c.getColumnIndexOrThrow("value"));
						Vote v = new Vote()
								.setVote_type(VoteType.findByValue(vote_type))
								.setValue(value);
						myVotes.add(v);
					} while (c.moveToNext());
				}
			}

			ret = new FullUserDetail(
					u, s, sharingLocationOnOff, sharingLocationWith, allUsers, othersSharingWithMe, myVotes
			);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// A null result is still cached by deliverResult, so the next onStartLoading loads
			// again.
			ret = null;
		}
		return ret;
	}
	// This method delivers the results of the loader's work.
	@Override
	public void deliverResult(FullUserDetail detail) {

		// Results arriving after a reset are dropped; while stopped they are cached and handed on
		// only when onStartLoading redelivers them.
		if(!isReset()){
			mFullUserDetail = detail;
			if(isStarted()){
				// if loader is in started state deliver data
				// to loader callback
				super.deliverResult(mFullUserDetail);
			}
		}

	}
}
