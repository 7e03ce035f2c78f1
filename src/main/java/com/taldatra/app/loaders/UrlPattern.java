/*
 * Holds one fixed tile-URL template together with its zoom range, inclusivity flags, alpha, size
 * and fn, all set once in the constructor. getUrl fills the template for a tile coordinate, and
 * getHash folds the settings into an int.
 */
package com.taldatra.app.loaders;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlPattern {
	private final int mMinZoom;
	private final int mMaxZoom;
	private final String mFn;
	private final int mAlpha;
	private final String mBaseUrl;
	private final int mSize;
	private final boolean mIsMinZoomInclusive;
	private final boolean mIsMaxZoomInclusive;
	
	public UrlPattern(int minZoom, boolean isMinZoomInclusive, int maxZoom, boolean isMaxZoomInclusive,
			String fn, int alpha, int size, String baseUrl) {
		mMinZoom = minZoom;
		mIsMinZoomInclusive = isMinZoomInclusive;
		mMaxZoom = maxZoom;
		mIsMaxZoomInclusive = isMaxZoomInclusive;
		mFn = fn;
		mAlpha = alpha;
		mSize = size;
		mBaseUrl = baseUrl;
	}
	
	public int getMinZoom() {
		return mMinZoom;
	}
	
	public boolean isMinZoomInclusive() {
		return mIsMinZoomInclusive;
	}
	
	public int getMaxZoom() {
		return mMaxZoom;
	}
	
	public boolean isMaxZoomInclusive() {
		return mIsMaxZoomInclusive;
	}
	
	public String getFn() {
		return mFn;
	}
	
	public int getAlpha() {
		return mAlpha;
	}
			
	public int getSize() {
		return mSize;
	}
	public String getBaseUrl() {
		return mBaseUrl;
	}
	
	@Override
	public String toString() {
		return "minZoom=" + mMinZoom + " maxZoom=" + mMaxZoom + " mBaseurl=" + mBaseUrl;
	}
	
	/**
	 * Every occurrence of §x, §y and §z is replaced, so a template ending "§z/§x/§y.png" with x=3,
	 * y=5, z=4 yields "4/3/5.png"; a result that is not a valid URL is rethrown as AssertionError.
	 */
	public URL getUrl(int x, int y, int z) {
		URL url;
		String urlAsString = mBaseUrl;
		urlAsString = urlAsString.replace("§x", String.valueOf(x));
		urlAsString = urlAsString.replace("§y", String.valueOf(y));
		urlAsString = urlAsString.replace("§z", String.valueOf(z));
		
		try {
			url = new URL(urlAsString);
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		} 
		Log.e("e", "Returning url=" + url);
		return url;
	}
	
	/**
	 * Multiply-add over every field except size, starting at 17 with factor 37, so minZoom 5 gives
	 * 37*17+5=634 after the first step. A null fn or base URL throws NullPointerException here.
	 */
	public int getHash() {
		final int prime = 37;
		int result = 17;
		result = prime * result + mMinZoom;
		result = prime * result + (mIsMinZoomInclusive ? 1 : 0);
		result = prime * result + mMaxZoom;
		result = prime * result + (mIsMaxZoomInclusive ? 1 : 0);
		result = prime * result + mFn.hashCode();
		result = prime * result + mAlpha;
		result = prime * result + mBaseUrl.hashCode();
		return result;
		
	}
	
}
