/*
 * Defines the three shape recording states and the fixed integers stored under the
 * RECORDING_SHAPE_STATE preference.
 */
package com.taldatra.app.services.shaperecorder;

import com.taldatra.app.util.Enums.EnumConverter;
import com.taldatra.app.util.Enums.ReverseEnumMap;

public enum ShapeRecorderState implements EnumConverter<ShapeRecorderState>
{
  	OFF(0), RECORDING(1), PAUSED(2);

	private final int mValue;
	private static ReverseEnumMap<ShapeRecorderState> mMap = new ReverseEnumMap<ShapeRecorderState>(ShapeRecorderState.class);

	private ShapeRecorderState(final int val)
	{
		mValue = val;
	}

	@Override
	public int convert()
	{
		return mValue;
	}

	/**
	 * Turns a stored integer back into a state through the reverse map, so for example 2 gives
	 * PAUSED.
	 */
	public static ShapeRecorderState findByValue(int val)
	{
		return mMap.get(val);
	}
}
