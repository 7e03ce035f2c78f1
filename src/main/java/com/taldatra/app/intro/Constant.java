/*
 * Holds two seven-entry int arrays, every entry set to -1.
 */
package com.taldatra.app.intro;

public class Constant {
	public static int[] vibrantColors = new int[] {
		-1, -1, -1, -1, -1, -1, -1
	};

	public static int[] mutedColors = new int[] {
		-1, -1, -1, -1, -1, -1, -1
	};
}
