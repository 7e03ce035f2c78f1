/*
 * Holds the point to save and whether its coordinates changed; only a true flag makes SaveViewTask
 * recompute the selected trail's mileages.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.hamp.type.Point;

public class SaveViewTaskInput extends SaveTargetTaskInput
{
	private final Point mPoint;
	private final boolean mCoordsChanged;
	
	public SaveViewTaskInput(Point point, boolean coordsChanged)
	{
		mPoint = point;
		mCoordsChanged = coordsChanged;
	}
	
	public Point getPoint()
	{
		return mPoint;
	}
	
	public boolean coordsChanged()
	{
		return mCoordsChanged;
	}
}
