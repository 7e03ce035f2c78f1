/*
 * Two read modes, each tied to an int (SYNC_ADAPTER 0, USER 1); convert() gives the int and
 * convert(int) maps it back through a ReverseEnumMap.
 */
package com.taldatra.app.hampclientwrappers;

import com.taldatra.app.util.Enums.EnumConverter;
import com.taldatra.app.util.Enums.ReverseEnumMap;

public enum ReadType implements EnumConverter<ReadType> {
	SYNC_ADAPTER (0),
	USER (1);

	private final int mValue;
	private static final ReverseEnumMap<ReadType> mMap = new ReverseEnumMap<ReadType>(ReadType.class);

	ReadType(int value) {
		mValue = value;
	}

	public int convert() {
		return mValue;
	}

	public static ReadType convert(int value) {
		return mMap.get(value);
	}
}
