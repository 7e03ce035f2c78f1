/*
 * Bundles what SaveTrackTask needs: the track to save and the detail page that may be showing it;
 * the page may be null.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.hamp.type.Track;

public class SaveTrackTaskInput extends SaveTargetTaskInput
{
	private final MyBottomSheetPageBase mPage;
	private final Track mTrack;
	
	public SaveTrackTaskInput(MyBottomSheetPageBase page, Track track)
	{
		mPage = page;
		mTrack = track;
	}

	public MyBottomSheetPageBase getPage()
	{
		return mPage;
	}
	
	public Track getTrack()
	{
		return mTrack;
	}
}
