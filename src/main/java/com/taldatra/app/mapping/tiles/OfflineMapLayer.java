/*
 * Holds an offline map layer: id, zoom bounds, icon, title, visibility and a set of overlay
 * layers, each grouping url patterns under a z-index. toJson writes the nested layout that
 * fromJson reads back into this same instance. fromJsonDeprecated reads an older flat layout into
 * a single overlay layer. addSelfToMap turns each overlay layer into a tile overlay on the given
 * map, using a provider obtained from MainActivity. The icon is not part of either JSON layout, so
 * parsing leaves any icon already set untouched.
 */
package com.taldatra.app.mapping.tiles;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.loaders.UrlPattern;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OfflineMapLayer implements MapLayer {

	private long mId;
	private int mMinZoom;
	private int mMaxZoom;
	private byte[] mIcon;
	private String mTitle;
	private boolean mVisible;
	private Set<OfflineOverlayLayer> mOfflineOverlayLayers = new HashSet<>();

	public OfflineMapLayer() {
	}

	public OfflineMapLayer(long id, int minZoom, int maxZoom, byte[] icon,
			String title, Collection<OfflineOverlayLayer> offlineOverlayLayers, boolean visible) {
		mId = id;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mIcon = icon;
		mTitle = title;
		// The given collection is copied into this layer's own set, so later changes to it do not
		// reach this layer.
		mOfflineOverlayLayers.addAll(offlineOverlayLayers);
		mVisible = visible;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public int getMinZoom() {
		return mMinZoom;
	}

	@Override
	public int getMaxZoom() {
		return mMaxZoom;
	}

	public byte[] getIcon() {
		return mIcon;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Returns the internal set itself, so callers that change it change this layer.
	 */
	public Set<OfflineOverlayLayer> getOfflineOverlayLayers() {
		return mOfflineOverlayLayers;
	}

	public void setIcon(byte[] icon) {
		mIcon = icon;
	}

	@Override
	public int getMapType() {
		return 0;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}
	
	/**
	 * Each overlay layer becomes an object with zIndex and urlPatternList, and each url pattern
	 * keeps all eight fields that fromJson reads; the icon is left out.
	 */
	public String toJson() throws JSONException {
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", mId);
		jsonObject.put("minZoom", mMinZoom);
		jsonObject.put("maxZoom", mMaxZoom);
		jsonObject.put("title", mTitle);
		JSONArray jaOfflineOverlayLayers = new JSONArray();
		
		for (OfflineOverlayLayer mOverlayLayer : mOfflineOverlayLayers) {
			JSONObject jo = new JSONObject();
			jo.put("zIndex", mOverlayLayer.getZindex());
			JSONArray jaUrlPatterns = new JSONArray();
			for (UrlPattern mUrlPattern : mOverlayLayer.getUrlPatternSet()) {
				JSONObject ju = new JSONObject();
				ju.put("minZoom", mUrlPattern.getMinZoom());
				ju.put("isMinZoomInclusive", mUrlPattern.isMinZoomInclusive());
				ju.put("maxZoom", mUrlPattern.getMaxZoom());
				ju.put("isMaxZoomInclusive", mUrlPattern.isMaxZoomInclusive());
				ju.put("fn", mUrlPattern.getFn());
				ju.put("alpha", mUrlPattern.getAlpha());
				ju.put("size", mUrlPattern.getSize());
				ju.put("baseUrl", mUrlPattern.getBaseUrl());
				jaUrlPatterns.put(ju);
			}
			jo.put("urlPatternList", jaUrlPatterns);
			jaOfflineOverlayLayers.put(jo);
		}
		jsonObject.put("offlineOverlayLayers", jaOfflineOverlayLayers);
		jsonObject.put("visible", mVisible);
		
		return jsonObject.toString();
	}

	/**
	 * The older layout has one alpha, zIndex and filename for the whole layer, applied to every
	 * url pattern, with the tile size fixed at 256. It yields exactly one overlay layer.
	 */
	public OfflineMapLayer fromJsonDeprecated(String json) throws JSONException {
		
		JSONTokener tokener = new JSONTokener(json);
		JSONObject jsonObject = (JSONObject) tokener.nextValue();
		mId = jsonObject.getLong("id");
		mMinZoom = jsonObject.getInt("minZoom");
		mMaxZoom = jsonObject.getInt("maxZoom");
		mTitle = jsonObject.getString("title");
		int mAlpha = jsonObject.getInt("alpha");
		int mZIndex = jsonObject.getInt("zIndex");
		String mFilename = jsonObject.getString("filename");
		
		// Clears the existing set in place, unlike fromJson, which swaps in a new set; a set
		// obtained earlier from getOfflineOverlayLayers sees this clear.
		mOfflineOverlayLayers.clear();
		
		JSONArray ja = jsonObject.getJSONArray("urlPatterns");
		Set<UrlPattern> mUrlPatterns = new HashSet<UrlPattern>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			// These locals shadow the fields of the same name; the layer's own bounds were already
			// set from the top-level keys above.
			int mMinZoom = jo.getInt("minZoom");
			boolean mIsMinZoomInclusive = jo.getBoolean("isMinZoomInclusive");
			int mMaxZoom = jo.getInt("maxZoom");
			boolean mIsMaxZoomInclusive = jo.getBoolean("isMaxZoomInclusive");
			String mBaseUrl = jo.getString("baseUrl");
			UrlPattern urlPattern = new UrlPattern(mMinZoom, mIsMinZoomInclusive, mMaxZoom, mIsMaxZoomInclusive, mFilename, mAlpha, 256, mBaseUrl);
			mUrlPatterns.add(urlPattern);
		}
		mOfflineOverlayLayers.add(new OfflineOverlayLayer(mZIndex, mUrlPatterns));
		mVisible = jsonObject.getBoolean("visible");
		return this;
	}
	
	public OfflineMapLayer fromJson(String json) throws JSONException {
		
		JSONTokener tokener = new JSONTokener(json);
		JSONObject jsonObject = (JSONObject) tokener.nextValue();
		mId = jsonObject.getLong("id");
		mMinZoom =jsonObject.getInt("minZoom");
		mMaxZoom = jsonObject.getInt("maxZoom");
		mTitle = jsonObject.getString("title");
		JSONArray ja = jsonObject.getJSONArray("offlineOverlayLayers");
		// A new set replaces the old one, so a set obtained earlier from getOfflineOverlayLayers
		// keeps the previous overlays.
		mOfflineOverlayLayers = new HashSet<OfflineOverlayLayer>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			int zIndex = jo.getInt("zIndex");
			JSONArray jaUrls = jo.getJSONArray("urlPatternList");
			Set<UrlPattern> urlPatternList = new HashSet<UrlPattern>();
			for (int j = 0; j < jaUrls.length(); j++) {
				JSONObject joUrl = jaUrls.getJSONObject(j);
				int minZoom = joUrl.getInt("minZoom");
				boolean isMinZoomInclusive = joUrl.getBoolean("isMinZoomInclusive");
				int maxZoom = joUrl.getInt("maxZoom");
				boolean isMaxZoomInclusive = joUrl.getBoolean("isMaxZoomInclusive");
				String fn = joUrl.getString("fn");
				int alpha = joUrl.getInt("alpha");
				int size = joUrl.getInt("size");
				String baseUrl = joUrl.getString("baseUrl");
				urlPatternList.add(new UrlPattern(minZoom, isMinZoomInclusive, maxZoom, isMaxZoomInclusive, fn, alpha, size, baseUrl));
			}
			mOfflineOverlayLayers.add(new OfflineOverlayLayer(zIndex, urlPatternList));
		}
		mVisible = jsonObject.getBoolean("visible");
		return this;
	}

	public void addSelfToMap(GoogleMap mapView) {
		for (OfflineOverlayLayer offlineOverlayLayer : mOfflineOverlayLayers) {
			TileProvider combinedProvider = MainActivity.getMapTileProvider(offlineOverlayLayer);
			int zIndex = offlineOverlayLayer.getZindex();
			// Stays 0, meaning fully opaque, when an overlay layer has no url patterns.
			float alpha = 0;
			// transparency comes from the first url pattern only
			for (UrlPattern urlPattern : offlineOverlayLayer.getUrlPatternSet()) {
				// Alpha 0..255 maps to transparency 1..0; for example, 255 gives 0 (opaque), 0
				// gives 1 (invisible) and 128 gives about 0.5.
				alpha = 1 - urlPattern.getAlpha() / 255f;
				break;
			}
			mapView.addTileOverlay(new TileOverlayOptions()
					.tileProvider(combinedProvider).zIndex(zIndex).transparency(alpha));
		}
	}
}
