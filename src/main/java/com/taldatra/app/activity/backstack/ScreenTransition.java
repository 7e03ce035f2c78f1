/*
 * Describes one move to another screen as an immutable value made through Builder. builder() gives
 * a Builder whose fields start at defaults: whichFragment -1, Optionals absent, bundle and detail
 * data null. Each setter stores its value and returns the builder as Build so calls chain, and
 * build() checks the fragment and copies every field into a new ScreenTransition. Getters hand
 * back the stored references unchanged.
 */
package com.taldatra.app.activity.backstack;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.taldatra.app.util.Enums.DetailTypeEnum;

// Describes a transition from the current screen to another fragment
public class ScreenTransition
{
	/**
	 * Null when the builder never had type() called.
	 */
	private final Type mType;
	private final int mWhichFragment;
	private final Optional<DetailTypeEnum> mDetailType;
	private final Optional<Integer> mBottomSheetState;
	private final OptionalKnownDetailData mOptionalKnownDetailData;
	private final Optional<Long> mObject_id;
	private final Optional<Long> mObject_version;
	private final Bundle mBundle;
	private final Optional<Integer> mPhotoFragmentUnderneath;

	private ScreenTransition(Builder builder)
	{
		mType = builder.type;
		mWhichFragment = builder.whichFragment;
		mDetailType = builder.detail_type;
		mBottomSheetState = builder.bottomSheetState;
		mOptionalKnownDetailData = builder.optionalKnownDetailData;
		mObject_id = builder.object_id;
		mObject_version = builder.object_version;
		mBundle = builder.bundle;
		// References are copied, so the Bundle and OptionalKnownDetailData are the same objects
		// the builder held.
		mPhotoFragmentUnderneath = builder.photoFragmentUnderneath;
	}

	/**
	 * BACK is the only value that build() accepts without a fragment number.
	 */
	public enum Type
	{
		DIRECT,// used for fragments displayed directly from the NavDrawer
		INDIRECT,
		CAB, // Context Action Bar
		LINK, // Not back - move to other fragments
		BACK,
		RESTORE
	}

	public Type type() {return mType;}
	public int whichFragment() { return mWhichFragment; }
	public Optional<DetailTypeEnum> detailType() { return mDetailType; }
	public Optional<Integer> bottomSheetState() {return mBottomSheetState;}
	public OptionalKnownDetailData optionalKnownDetailData() {return mOptionalKnownDetailData;}
	/**
	 * Returns the value set through object_id on the builder; only the names differ.
	 */
	public Optional<Long> target_id() { return mObject_id; }
	public Optional<Long> target_version() { return mObject_version; }
	public Bundle bundle() {return mBundle;}
	public Optional<Integer> photoFragmentUnderneath() {return mPhotoFragmentUnderneath;}

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Setters return Build, which has no type(), so in a chain type() must come first on the
	 * Builder from builder(); once only a Build is held, the type can no longer be set.
	 */
	public interface Build{
		ScreenTransition build();
		Build object_id(long id);
		Build object_version(long version);
		Build object_id(Optional<Long> object_id);
		Build object_version(Optional<Long> object_version);
		Build detailType(Optional<DetailTypeEnum> detail_type);
		Build bottomSheetState(Optional<Integer> bottomSheetState);
		Build optionalKnownDetailData(OptionalKnownDetailData optionalKnownDetailData);
		Build bundle(Bundle bundle);
		Build whichFragment(int whichFragment);
		Build photoFragmentUnderneath(Optional<Integer> photoFragmentUnderneath);
	}

	/**
	 * Package-private, so type() is reachable from outside only through the public Builder.
	 */
	interface transitionType{
		Build type(Type type);
	}

	public static final class Builder implements transitionType, Build
	{
		private Type type;
		/**
		 * -1 means no fragment chosen; build() treats any negative value as missing, while 0
		 * counts as set.
		 */
		private int whichFragment = -1;
		private Optional<DetailTypeEnum>detail_type = Optional.absent();
		private Optional<Integer> bottomSheetState = Optional.absent();
		/**
		 * Defaults to null rather than absent, so optionalKnownDetailData() returns null when
		 * never set.
		 */
		private OptionalKnownDetailData optionalKnownDetailData=null;
		private Optional<Long>object_id = Optional.absent();
		private Optional<Long> object_version=Optional.absent();
		private Bundle bundle=null;
		private Optional<Integer> photoFragmentUnderneath=Optional.absent();

		private Builder() {}

		@Override
		public Build type(Type type)
		{
			this.type=type;
			return this;
		}

		@Override
		public Build whichFragment(int whichFragment)
		{
			this.whichFragment=whichFragment;
			return this;
		}

		@Override
		public Build detailType(Optional<DetailTypeEnum>detail_type)
		{
			this.detail_type=detail_type;
			return this;
		}

		@Override
		public Build bottomSheetState(Optional<Integer>bottomSheetState)
		{
			this.bottomSheetState=bottomSheetState;
			return this;
		}

		@Override
		public Build optionalKnownDetailData(OptionalKnownDetailData optionalKnownDetailData)
		{
			this.optionalKnownDetailData=optionalKnownDetailData;
			return this;
		}

		@Override
		public Build object_id(Optional<Long> object_id)
		{
			this.object_id=object_id;
			return this;
		}

		@Override
		public Build object_id(long object_id)
		{
			// Optional.of makes the id present; use the Optional overload to pass absent.
			this.object_id=Optional.of(object_id);
			return this;
		}

		@Override
		public Build object_version(Optional<Long> object_version)
		{
			this.object_version=object_version;
			return this;
		}

		@Override
		public Build object_version(long object_version)
		{
			this.object_version=Optional.of(object_version);
			return this;
		}

		@Override
		public Build bundle(Bundle bundle)
		{
			this.bundle=bundle;
			return this;
		}

		@Override
		public Build photoFragmentUnderneath(Optional<Integer> photoFragmentUnderneath)
		{
			this.photoFragmentUnderneath=photoFragmentUnderneath;
			return this;
		}

		@Override
		public ScreenTransition build()
		{
			// Example: type BACK with whichFragment -1 builds; type DIRECT, or a never-set null
			// type, with -1 throws.
			if(type!=Type.BACK && whichFragment<0)
			{
				throw new IllegalStateException("fragment not specified");
			}
			return new ScreenTransition(this);
		}
	}

	@Override
	public String toString()
	{
		// Leaves out detail type, bottom sheet state, detail data and photo fragment; the version
		// is labelled target_version.
		return "type=" + mType + " whichFragment=" + mWhichFragment + " object_id=" + mObject_id + " target_version=" + mObject_version + " bundle=" + mBundle;
	}

}
