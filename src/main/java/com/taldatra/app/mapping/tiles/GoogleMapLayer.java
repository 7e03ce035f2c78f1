/*
 * Describes a built-in base map layer identified by its map type, with a fixed zoom range of 3 to
 * 21 and a visibility flag.
 */
package com.taldatra.app.mapping.tiles;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoogleMapLayer implements MapLayer {

	private int mMapType;
	private boolean mVisible;
	
	public GoogleMapLayer() {
	}
	
	public GoogleMapLayer(int mapType, boolean visible) {
		mMapType = mapType;
		mVisible = visible;
	}

	@Override
	public long getId() {
		return mMapType;
	}

	@Override
	public int getMapType() {
		return mMapType;
	}

	@Override
	public int getMinZoom() {
		return 3;
	}

	@Override
	public int getMaxZoom() {
		return 21;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}
	
	public String toJson() throws JSONException {
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mapType", mMapType);
		jsonObject.put("visible", mVisible);
		
		return jsonObject.toString();
	}
	
	/**
	 * Overwrites this instance from the JSON written by toJson and returns it. Input whose
	 * top-level value is not an object fails the cast with ClassCastException.
	 */
	public GoogleMapLayer fromJson(String json) throws JSONException {
		
		JSONTokener tokener = new JSONTokener(json);
		JSONObject jsonObject = (JSONObject) tokener.nextValue();
		mMapType = jsonObject.getInt("mapType");
		mVisible = jsonObject.getBoolean("visible");
		
		return this;
	}
}
