/*
 * Carries a selector id, a start id, an end id and an optional clockwise flag, all set once by the
 * constructor and exposed only through getters, with no setters.
 */
package com.taldatra.app.asynctasks;

import com.google.common.base.Optional;

public class ComputeWalkMileagesTaskInput {
	
	private long mSelectorId;
	private long mStartId;
	private long mEndId;
	private Optional<Boolean> mIsClockwise = Optional.of(true);

	public ComputeWalkMileagesTaskInput(long selectorId, long startId, long endId, Optional<Boolean> isClockwise) {
		this.mSelectorId = selectorId;
		this.mStartId = startId;
		this.mEndId = endId;
		this.mIsClockwise = isClockwise;
	}

	public long getSelectorId() {
		return mSelectorId;
	}

	public long getStartId() {
		return mStartId;
	}

	public long getEndId() {
		return mEndId;
	}

	/**
	 * Returns the Optional exactly as it was passed to the constructor, so it may be absent.
	 */
	public Optional<Boolean> isClockwise() {
		return mIsClockwise;
	}

}
