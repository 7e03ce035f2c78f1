/*
 * Saves rendering orders for each cluster group to shared preferences, keyed by the number of
 * visible clustered markers, and reads them back. An index map from save time to size records
 * which sizes are stored. persistToDisk replaces any entry with the same size, evicts entries to
 * stay within MAX_PERSISTED_SIZES, and then writes both the index and the order. The read methods
 * check that index before loading an order and return an empty array when nothing matches.
 */
package com.androidmapsextensions.impl;

import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.Pair;

import com.taldatra.app.util.SP;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class RenderingOrder {

	private static final int MAX_PERSISTED_SIZES = 8;

	public static void persistToDisk(LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> renderingOrderForClusterGroup, List<DelegatingMarker> fullMarkerList)
	{
		// Only visible markers whose cluster group is not -1 are counted, and this count becomes
		// the key suffix.
		int size = 0;
		for (DelegatingMarker dm : fullMarkerList)
		{
			if (dm.isVisible() && dm.getClusterGroup() != -1)
				size++;
		}

		Log.e("e", "PersistingToDisk " + size);

		SortedMap<Long, Integer> createdTimes = SP.getDef().getLongIntegerSortedMap("renderingOrderUsingIdsCreatedTimes");
		// Removing existing entries of this size keeps one entry per size, so the new write
		// replaces the old one instead of adding a duplicate.
		if (createdTimes.containsValue(size)) {
			//delete these same markers as we will overwrite with latest
			List<Long> longs_to_delete = new ArrayList<>();
			List<Integer> ints_to_delete = new ArrayList<>();
			for (Map.Entry<Long, Integer> e : createdTimes.entrySet()) {
				if (e.getValue() == size) {
					longs_to_delete.add(e.getKey());
					ints_to_delete.add(e.getValue());
				}
			}

			for (int i = 0; i < longs_to_delete.size(); i++) {
				long lon = longs_to_delete.get(i);
				int integer = ints_to_delete.get(i);
				createdTimes.remove(lon);
				SP.getDef().edit().remove("renderingOrderUsingIds" + integer).apply();
			}
		}

		// The +1 makes room for the entry added below. For example, with 8 stored entries, 8+1-8 =
		// 1, so the first entry in the map's key order is removed.
		int toDelete = (createdTimes.size() + 1) - MAX_PERSISTED_SIZES;
		toDelete = Math.max(0, toDelete);

		if (toDelete > 0) {
			//delete x amount of entries from here
			List<Long> longs_to_delete = new ArrayList<>();
			List<Integer> ints_to_delete = new ArrayList<>();
			for (Map.Entry<Long, Integer> e : createdTimes.entrySet()) {
				longs_to_delete.add(e.getKey());
				ints_to_delete.add(e.getValue());
				if (longs_to_delete.size() == toDelete)
					break;
			}

			for (int i = 0; i < longs_to_delete.size(); i++) {
				long lon = longs_to_delete.get(i);
				int integer = ints_to_delete.get(i);
				createdTimes.remove(lon);
				SP.getDef().edit().remove("renderingOrderUsingIds" + integer).apply();
			}
		}

		createdTimes.put(System.currentTimeMillis(), size);
		SP.getDef().edit().putLongIntegerSortedMap("renderingOrderUsingIdsCreatedTimes", createdTimes).apply();
		SP.getDef().edit().putRenderingOrder("renderingOrderUsingIds" + size, renderingOrderForClusterGroup).apply();
	}

	@NonNull
	public static LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> readFromDisk(final int size) {
		SortedMap<Long, Integer> createdTimes = SP.getDef().getLongIntegerSortedMap("renderingOrderUsingIdsCreatedTimes");
		return (createdTimes.containsValue(size)) ? SP.getDef().getRenderingOrder("renderingOrderUsingIds" + size) :
														new LongSparseArray<>();
	}

	@NonNull
	public static LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> readFromDiskClosestSize(final int size) {
		SortedMap<Long, Integer> createdTimes = SP.getDef().getLongIntegerSortedMap("renderingOrderUsingIdsCreatedTimes");

		// best stays 0 until the first stored size is read. An exact match wins; otherwise the
		// smallest stored size above size is chosen, or, if there is none, the largest below it.
		// For example, with stored sizes 5, 12 and 20 and size 10: best is 5, then 12 (above 10
		// while best is not), and 20 is not smaller than 12, so the result is 12.
		int best = 0;
		for (int trySize : createdTimes.values()) {
			if (trySize == size) {
				best = trySize;
				break;
			}

			if (best == 0) {
				best = trySize;
				continue;
			}

			if (trySize < size && trySize > best) {
				best = trySize;
				continue;
			}

			if (trySize > size && best <= size) {
				best = trySize;
				continue;
			}

			if (trySize > size && best > size && trySize < best) {
				best = trySize;
			}
		}

		// When nothing is stored, best stays 0 and the result is an empty array, unless a size of
		// 0 was stored.
		return (createdTimes.containsValue(best)) ? SP.getDef().getRenderingOrder("renderingOrderUsingIds" + best) :
						new LongSparseArray<>();
	}
}
