/*
 * Defines the TYPE extra key and its integer codes, which are distinct powers of two.
 */
package com.taldatra.app.services.download.utils;

public class DUIntents {
	public static final String TYPE ="type";
    public class Types {
		public static final int COMPLETE =1;
		public static final int START =2;
		public static final int DELETE =4;
	}
}
