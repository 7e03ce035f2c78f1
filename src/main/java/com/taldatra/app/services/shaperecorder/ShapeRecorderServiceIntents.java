/*
 * Holds an intent extra key and its off and on integer values.
 */
package com.taldatra.app.services.shaperecorder;

public class ShapeRecorderServiceIntents
{
	public static final String TYPE = "type";

	public class Types
	{
		public static final int OFF = 0;
		public static final int ON = 1;
	}
}
