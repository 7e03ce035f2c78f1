/*
 * Pairs a z index with a set of URL patterns, and getHash combines the two into one key.
 */
package com.taldatra.app.loaders;

import java.util.Set;

/**
 * One tile overlay of an offline map layer: the URL patterns that give its tiles at the different
 * zoom levels, drawn at its z index.
 */
public class OfflineOverlayLayer {

	private final int mZindex;
	private final Set<UrlPattern> mUrlPatternSet;

	public OfflineOverlayLayer(int zIndex, Set<UrlPattern> urlPatternSet) {
		mZindex = zIndex;
		mUrlPatternSet = urlPatternSet;
	}

	public int getZindex() {
		return mZindex;
	}

	/** The live set; the offline tiles list adds patterns to it while it builds the layer. */
	public Set<UrlPattern> getUrlPatternSet() {
		return mUrlPatternSet;
	}

	/**
	 * Same for layers with the same z index and patterns, whatever the order of the set, so such
	 * layers share one tile provider.
	 */
	public int getHash() {
		int result = 17;
		result = 37 * result + mZindex;
		// The sum does not depend on set order. Example: z index 2 with pattern hashes 5 and 7
		// gives 37 * (37 * 17 + 2) + 12 = 23359; int overflow simply wraps.
		int patterns = 0;
		for (UrlPattern urlPattern : mUrlPatternSet) {
			patterns += urlPattern.getHash();
		}
		return 37 * result + patterns;
	}
}
