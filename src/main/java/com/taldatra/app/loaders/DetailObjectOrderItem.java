/*
 * An immutable page descriptor whose scroll flags are fixed at construction, so changing a
 * neighbour means building a new item, as DetailObjectOrderLoader does.
 */
package com.taldatra.app.loaders;

import com.taldatra.app.util.Enums.DetailTypeEnum;

/**
 * One page of the map's detail pager: the object it shows and whether the user may step to the
 * page before or after it.
 */
public class DetailObjectOrderItem {

	/**
	 * 0 for the pages that add a new object of the detail type.
	 */
	private final long mId;
	private final DetailTypeEnum mDetailType;
	private final boolean mScrollLeft;
	private final boolean mScrollRight;

	public DetailObjectOrderItem(long id, DetailTypeEnum detailType, boolean scrollLeft, boolean scrollRight) {
		mId = id;
		mDetailType = detailType;
		mScrollLeft = scrollLeft;
		mScrollRight = scrollRight;
	}

	public long getId() {
		return mId;
	}

	public DetailTypeEnum getDetailType() {
		return mDetailType;
	}

	public boolean scrollLeft() {
		return mScrollLeft;
	}

	public boolean scrollRight() {
		return mScrollRight;
	}
}
