/*
 * Immutable record of one back-stack position: the fragment number and level, plus an optional
 * detail type and object id and version. Values are set once in the constructor and read back
 * through getters. The resource id and version are part of the getter set, but no constructor
 * takes them, so they are always absent.
 */
package com.taldatra.app.activity.backstack;

import com.google.common.base.Optional;
import com.taldatra.app.util.Enums.DetailTypeEnum;

public class BackStackEntry
{
	private final int mWhichFragment;
	private final int mFragmentLevel;
	private final Optional<DetailTypeEnum> mDetailType;
	private final Optional<Long> mObject_id;
	private final Optional<Long> mObject_version;
	private final Optional<Long> mResource_id;
	private final Optional<Long> mResource_version;

	public BackStackEntry(
			int whichFragment,
			int fragmentLevel,
			Optional<DetailTypeEnum> detailType,
			Optional<Long> object_id,
			Optional<Long> object_version)
	{
		mWhichFragment = whichFragment;
		mFragmentLevel = fragmentLevel;
		mDetailType = detailType;
		mObject_id = object_id;
		mObject_version = object_version;
		// With no constructor taking resource values, resource_id() and resource_version() always
		// return absent.
		mResource_id =Optional.absent();
		mResource_version= Optional.absent();
	}

	public int whichFragment() { return mWhichFragment; }
	public int fragmentLevel() {return mFragmentLevel;}
	public Optional<DetailTypeEnum> detailType() {return mDetailType;}
	public Optional<Long> object_id() { return mObject_id; }
	public Optional<Long> object_version() { return mObject_version; }
	public Optional<Long> resource_id() { return mResource_id; }
	public Optional<Long> resource_version() { return mResource_version; }

	@Override
	public String toString()
	{
		// Prints only the fragment and level; every Optional field is left out.
		return "whichFragment=" + mWhichFragment + " fragmentLevel=" + mFragmentLevel ;
	}
}
