/*
 * Carries the loaded profile data to the view as one object. The constructor stores each reference
 * as given, without checks or copies, and the getters hand the same instances back. A null
 * argument therefore comes back as null, and a change one reader makes to a list is seen by all.
 */
package com.taldatra.app.loaders;

import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.util.Enums.SharingLocationOnOff;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.Vote;

import java.util.List;
import java.util.Set;

/**
 * What the user profile shows: the user, the selected trail, with whom the user shares the
 * location (only for the signed-in user's own profile), the hikers that could be picked, the
 * hikers sharing with the signed-in user, and the signed-in user's votes on the profile photo.
 */
public class FullUserDetail {

	private final User mUser;
	private final Selector mSelector;
	private final SharingLocationOnOff mSharingLocationOnOff;
	private final List<Item> mSharingLocationWith;
	private final List<Item> mAllUsers;
	/**
	 * A Set, unlike the other collections, so what it offers is membership rather than order.
	 */
	private final Set<Item> mOthersSharingWithMe;
	private final List<Vote> mMyVotes;

	public FullUserDetail(User user, Selector selector, SharingLocationOnOff sharingLocationOnOff,
			List<Item> sharingLocationWith, List<Item> allUsers, Set<Item> othersSharingWithMe, List<Vote> myVotes) {
		mUser = user;
		mSelector = selector;
		mSharingLocationOnOff = sharingLocationOnOff;
		mSharingLocationWith = sharingLocationWith;
		mAllUsers = allUsers;
		mOthersSharingWithMe = othersSharingWithMe;
		mMyVotes = myVotes;
	}

	public User getUser() {
		return mUser;
	}

	public Selector getSelector() {
		return mSelector;
	}

	public SharingLocationOnOff getSharingLocationOnOff() {
		return mSharingLocationOnOff;
	}

	public List<Item> getSharingLocationWith() {
		return mSharingLocationWith;
	}

	public List<Item> getAllUsers() {
		return mAllUsers;
	}

	public Set<Item> getOthersSharingWithMe() {
		return mOthersSharingWithMe;
	}

	public List<Vote> getMyVotes() {
		return mMyVotes;
	}
}
