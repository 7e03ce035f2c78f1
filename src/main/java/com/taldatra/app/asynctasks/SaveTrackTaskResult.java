/*
 * Holds the outcome of SaveTrackTask. On success it carries the stored track with its id and
 * version; on failure the track is null and the id and version come from the input.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.hamp.type.Track;

public class SaveTrackTaskResult
{
	private final Track mTrack;
	private final long mId;
	private final long mVersion;
	private final boolean mSaveSucceeded;
	
	public SaveTrackTaskResult(Track item, long newId, long newVersion, boolean saveSucceeded)
	{
		mTrack = item;
		mId = newId;
		mVersion = newVersion;
		mSaveSucceeded = saveSucceeded;
	}
	
	public Track getTrack()
	{
		return mTrack;
	}
	
	public long getId()
	{
		return mId;
	}
	
	public long getVersion()
	{
		return mVersion;
	}

	public boolean saveSucceeded()
	{
		return mSaveSucceeded;
	}
}
