/*
 * Serves map tiles for one offline overlay layer by choosing, per zoom level, the tile source of
 * the url pattern that covers it. The constructor builds one TileDataSource per pattern, keyed by
 * pattern hash, and records the lowest minZoom and highest maxZoom over all patterns. getTile
 * walks down from the requested zoom through those bounds. At each level it first asks the chosen
 * source for a stored tile and, when a network is available, for a downloaded one. It returns
 * NO_TILE if every level fails.
 */
package com.taldatra.app.mapping.tiles;

import android.database.SQLException;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.loaders.UrlPattern;
import com.taldatra.app.services.download.error.CorruptedDataException;
import com.taldatra.app.services.download.error.LogInToWifiException;
import com.taldatra.app.services.download.error.NetworkTimeoutException;
import com.taldatra.app.services.download.error.NoMemoryException;
import com.taldatra.app.services.download.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class CustomCombinedProvider implements TileProvider {

	private final OfflineOverlayLayer mOfflineOverlayLayer;
	private final int mMaxZoom;
	private final int mMinZoom;
	private final Map<Integer, TileDataSource> sTileDataSources = new HashMap<>();
	
	public CustomCombinedProvider(OfflineOverlayLayer offlineOverlayLayer) throws SQLException {
		mOfflineOverlayLayer = offlineOverlayLayer;
		for(UrlPattern urlPattern : offlineOverlayLayer.getUrlPatternSet()) {
			int hash = urlPattern.getHash();
			// Patterns with equal hashes share one map entry; the later one replaces the earlier.
			sTileDataSources.put(hash, new TileDataSource(MyApplication.getInstance(), urlPattern));
		}
		
		// set the min and max zoom properties.
		int maxZoom = -1;
		int minZoom = Integer.MAX_VALUE;
		for (UrlPattern urlPattern : mOfflineOverlayLayer.getUrlPatternSet()) {
			if (urlPattern.getMaxZoom() > maxZoom) {
				maxZoom = urlPattern.getMaxZoom();
			}
			if (urlPattern.getMinZoom() < minZoom) {
				minZoom = urlPattern.getMinZoom();
			}
		}
		mMaxZoom = maxZoom;
		mMinZoom = minZoom;
	}
	
	/**
	 * Returns the source of the first pattern, in set order, whose range contains zoom, honouring
	 * the inclusive flags; for example, min 5 exclusive and max 10 inclusive matches 6 to 10.
	 * Otherwise a zoom at or above the largest maxZoom falls back to that pattern's source, and
	 * anything else gets null.
	 */
	private TileDataSource getTileDataSource(final int zoom) {
		UrlPattern highestZoomPattern = null;
		for (UrlPattern urlPattern : mOfflineOverlayLayer.getUrlPatternSet()) {
			if (highestZoomPattern == null || urlPattern.getMaxZoom() > highestZoomPattern.getMaxZoom()) {
				highestZoomPattern = urlPattern;
			}
			if (zoom >= urlPattern.getMinZoom() && zoom <= urlPattern.getMaxZoom() &&
				(zoom != urlPattern.getMinZoom() || urlPattern.isMinZoomInclusive()) &&
				(zoom != urlPattern.getMaxZoom() || urlPattern.isMaxZoomInclusive())) {
				
				return sTileDataSources.get(urlPattern.getHash());
			}
		}
		TileDataSource ds = null;
		if (zoom >= highestZoomPattern.getMaxZoom()) {
			ds = sTileDataSources.get(highestZoomPattern.getHash());
		}
		return ds;
	}

	@Override
	public final Tile getTile(final int xIn, final int yIn, final int zoomIn) {
		final Tile ret;
		// Checked once per request, not once per zoom level.
		final boolean isAnyNetworkAvailable = NetworkUtils.isAnyNetworkAvailable();
		// fallback across zoom levels that we know about and are not excluded.
		for (int z = Math.min(zoomIn, mMaxZoom - 1); z >= mMinZoom; --z) {
			TileDataSource ds = getTileDataSource(z);
			if (ds == null) {
				continue;
			}
			
			Tile tile;
			// check for the tile at the requested zoom level.
			tile = ds.getTileWithBlowupOrNull(xIn, yIn, zoomIn, z);
			if (tile != null) {
				return tile;
			}
			// If connected but unable to get tile...
			if (isAnyNetworkAvailable) {
				tile = ds.download512TileSaveAsyncAndBlowUp(xIn, yIn, zoomIn, z);
				if (tile != null) {
					return tile;
				}
			}
		}
		// Got nothing.
		ret = TileProvider.NO_TILE;
		return ret;
	}
	
	public final boolean getTileNoOp(final int x, final int y, final int z) throws CorruptedDataException, NetworkTimeoutException, LogInToWifiException, NoMemoryException {
		boolean ret;
		TileDataSource ds = getTileDataSource(z);
		if (ds != null) {
			ret = ds.getTileNoOp(x, y, z);
		} else {
			ret = false;
		}
		return ret;
	}
	
	public final void deleteTileNoOp(final int x, final int y, final int z) {
		TileDataSource ds = getTileDataSource(z);
		if (ds != null) {
			ds.deleteTileNoOp(x, y, z);
		}
	}
	
	public final void deleteAllTiles() {
		for (TileDataSource tileDataSource : sTileDataSources.values()) {
			tileDataSource.deleteAllTiles();
		}
	}

	public boolean moveAllTilesToFileSystem() {
		boolean ret = true;
		// Stops at the first source that reports failure, so later sources are not moved; HashMap
		// iteration order decides which ones ran.
		for (TileDataSource tileDataSource : sTileDataSources.values()) {
			ret &= tileDataSource.moveAllTilesToFileSystem();
			if (!ret) {
				break;
			}
		}
		return ret;
	}
}
