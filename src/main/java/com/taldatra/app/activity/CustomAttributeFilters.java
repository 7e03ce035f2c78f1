/*
 * Keeps an ordered list of filter/enabled pairs that callers address by position, merges the
 * enabled ones into one hash set, and writes the whole list to a JSON string and back. fromJson
 * replaces the contents of this instance and returns it, so it can be chained after construction.
 */
package com.taldatra.app.activity;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's custom attribute filters, each with its on/off switch, in the order they were made;
 * SP keeps them as JSON. The points the map, list, elevation profile and search show are those
 * with any attribute of the active set, the union of the attributes of the switched-on filters.
 */
public class CustomAttributeFilters {

	private final List<Pair<CustomAttributeFilter, Boolean>> mFilters = new ArrayList<>();

	public int size() {
		return mFilters.size();
	}

	public Pair<CustomAttributeFilter, Boolean> get(int location) {
		return mFilters.get(location);
	}

	public void set(int location, Pair<CustomAttributeFilter, Boolean> filter) {
		mFilters.set(location, filter);
	}

	public void add(Pair<CustomAttributeFilter, Boolean> filter) {
		mFilters.add(filter);
	}

	public void remove(int location) {
		mFilters.remove(location);
	}

	/** The attribute hashes of the switched-on filters; empty when no filter is on. */
	public Set<Integer> getActiveSet() {
		Set<Integer> ret = new HashSet<>();
		for (Pair<CustomAttributeFilter, Boolean> filter : mFilters) {
			if (filter.second) {
				// Duplicates collapse in the set: filters {1,2} and {2,3}, both switched on, give
				// {1,2,3}.
				ret.addAll(filter.first.getList());
			}
		}
		return ret;
	}

	/** [{"list":[hash, ...], "enabled":true}, ...] */
	public String toJson() throws JSONException {
		JSONArray ja = new JSONArray();
		for (Pair<CustomAttributeFilter, Boolean> filter : mFilters) {
			JSONArray list = new JSONArray();
			for (Integer hash : filter.first.getList()) {
				list.put(hash);
			}
			ja.put(new JSONObject().put("list", list).put("enabled", filter.second));
		}
		return ja.toString();
	}

	public CustomAttributeFilters fromJson(String json) throws JSONException {
		// Cleared first, so the result holds only what the string holds; if parsing then fails,
		// the list is left partly filled.
		mFilters.clear();
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			JSONArray list = jo.getJSONArray("list");
			List<Integer> hashes = new ArrayList<>();
			for (int j = 0; j < list.length(); j++) {
				// getInt throws JSONException for an entry that cannot be read as a number, which
				// ends the whole load.
				hashes.add(list.getInt(j));
			}
			mFilters.add(new Pair<>(new CustomAttributeFilter(hashes), jo.getBoolean("enabled")));
		}
		return this;
	}
}
