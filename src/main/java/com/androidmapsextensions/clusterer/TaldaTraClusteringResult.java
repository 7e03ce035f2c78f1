/*
 * Pairs two maps, each keyed by a long marker id, holding minimum and maximum zoom values.
 */
package com.androidmapsextensions.clusterer;

import android.support.v4.util.LongSparseArray;

public class TaldaTraClusteringResult {

	LongSparseArray<Integer> minZoomToShow;
	LongSparseArray<Integer> maxZoomToShow;

}
