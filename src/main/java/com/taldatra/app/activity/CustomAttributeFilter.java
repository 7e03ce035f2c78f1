/*
 * Holds a filter's attribute hashes in its own copy of the list passed in, so later changes to the
 * caller's list do not reach it.
 */
package com.taldatra.app.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * One custom filter: the attributes a point must show to pass, each as the hash of its positive
 * ("has it") or negative ("doesn't have it") form, as Attribute gives them.
 */
public class CustomAttributeFilter {

	private final List<Integer> mList;

	public CustomAttributeFilter(List<Integer> list) {
		mList = new ArrayList<>(list);
	}

	public List<Integer> getList() {
		// Returns the stored list itself, not a copy.
		return mList;
	}
}
