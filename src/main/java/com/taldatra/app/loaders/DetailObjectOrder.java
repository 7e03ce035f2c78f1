/*
 * Holds the result of DetailObjectOrderLoader as it was built. The constructor checks nothing, and
 * every getter returns the very collection or selector it was given, so all callers see and share
 * the same instances.
 */
package com.taldatra.app.loaders;

import com.taldatra.app.autocomplete.Item;
import com.taldatra.hamp.type.Selector;

import java.util.List;
import java.util.Map;

/**
 * What the map's detail pager needs of the selected trail: the pages in order, the tracks and
 * towns that links and presets can name, the trails a point can be put on, and the trail itself.
 */
public class DetailObjectOrder {

	private final List<DetailObjectOrderItem> mOrderList;
	/**
	 * Keyed by object id; the loader fills both maps in id order.
	 */
	private final Map<Long, Item> mAllTracks;
	private final Map<Long, Item> mAllTowns;
	private final List<Selector> mAllSelectors;
	private final Selector mSelector;

	public DetailObjectOrder(List<DetailObjectOrderItem> orderList, Map<Long, Item> allTracks,
			Map<Long, Item> allTowns, List<Selector> allSelectors, Selector selector) {
		mOrderList = orderList;
		mAllTracks = allTracks;
		mAllTowns = allTowns;
		mAllSelectors = allSelectors;
		mSelector = selector;
	}

	public List<DetailObjectOrderItem> getOrderList() {
		return mOrderList;
	}

	public Map<Long, Item> getAllTracks() {
		return mAllTracks;
	}

	public Map<Long, Item> getAllTowns() {
		return mAllTowns;
	}

	public List<Selector> getAllSelectors() {
		return mAllSelectors;
	}

	public Selector getSelector() {
		return mSelector;
	}
}
