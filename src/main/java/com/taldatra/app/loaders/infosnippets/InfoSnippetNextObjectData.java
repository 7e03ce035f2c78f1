/*
 * Holds the two point lists a loader builds, one for points ahead and one for points behind, and
 * hands them back uncopied through the getters.
 */
package com.taldatra.app.loaders.infosnippets;

import com.taldatra.app.widgets.infosnippet.InfoSnippetDataIf;
import com.taldatra.hamp.type.Point;

import java.util.List;

public class InfoSnippetNextObjectData implements InfoSnippetDataIf {

	private final List<Point> mAhead;
	private final List<Point> mBehind;

	InfoSnippetNextObjectData(List<Point> ahead, List<Point> behind) {
		mAhead = ahead;
		mBehind = behind;
	}

	public List<Point> getAhead() {
		return mAhead;
	}

	public List<Point> getBehind() {
		return mBehind;
	}

}
