/*
 * Holds the outcome of SaveViewTask. On success it carries the written point with its stored id
 * and version; on failure the object is null and the id and version are the input point's.
 */
package com.taldatra.app.asynctasks;

public class SaveViewTaskResult
{
	private final Object mObject;
	private final long mId;
	private final long mVersion;
	private final boolean mSaveSucceeded;
	
	public SaveViewTaskResult(Object item, long newId, long newVersion, boolean saveSucceeded)
	{
		mObject = item;
		mId = newId;
		mVersion = newVersion;
		mSaveSucceeded = saveSucceeded;
	}
	
	public Object getObject()
	{
		return mObject;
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
