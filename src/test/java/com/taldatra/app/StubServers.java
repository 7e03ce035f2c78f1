/*
 * Starts the servers the tests talk to and writes their addresses into the app's preferences.
 * Tile, shop and weather servers bind to free ports once per class loader. HAMP is rebuilt from
 * its seed on every call, so each test sees only the seeded data. HAMP's ports are fixed, so a
 * Runnable that stops the previous HAMP is kept in the JVM-wide system properties, where another
 * Robolectric sandbox's copy of this class can find it.
 */
package com.taldatra.app;

import com.shopify.buy.stub.ShopServer;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.stub.hamp.HampStubServer;
import com.taldatra.stub.tiles.TileStubServer;
import com.taldatra.stub.weather.WeatherStubServer;

import org.apache.thrift.transport.TTransportException;

/**
 * Starts the stand-in servers (HAMP, tiles, shop, weather) on loopback once per test JVM, with the
 * data they ship with, and points the app's host settings at them.
 */
public final class StubServers {

	/**
	 * System properties belong to one JVM-wide object, so every class loader sees the same stopper
	 * under this key.
	 */
	private static final String HAMP_STOPPER = "taldatra.test.hampStopper";

	/**
	 * Static so tests read the running servers directly; AppTest uses hamp to list selectors.
	 */
	public static HampStubServer hamp;
	public static TileStubServer tiles;
	public static ShopServer shop;
	public static WeatherStubServer weather;

	private StubServers() {
	}

	/** Starts the servers that are not running yet, HAMP afresh, and writes the host settings. */
	public static synchronized void startAndPointAppAtThem() throws Exception {
		// each test starts from the seeded trail alone, whatever an earlier test uploaded; the HAMP
		// ports are fixed, and a test in another Robolectric sandbox (another class loader) may
		// hold them: the stopper is kept where every sandbox sees it
		Runnable stopRunning = (Runnable) System.getProperties().remove(HAMP_STOPPER);
		if (stopRunning != null) {
			stopRunning.run();
		}
		// Only tiles is checked: the three servers start together, on port 0, which means any free
		// port.
		if (tiles == null) {
			tiles = TileStubServer.withBundledRegions();
			tiles.start(0);
			shop = ShopServer.withBundledCatalogue();
			shop.start(0);
			weather = WeatherStubServer.withBundledForecasts();
			weather.start(0);
		}
		// setTileServer is called before start, so HAMP starts with the tile server's address.
		hamp = HampStubServer.withBundledSeed();
		hamp.setTileServer(tiles.getBaseUrl());
		// the stopped server's ports may take a moment to be free again
		for (int tries = 0; ; tries++) {
			try {
				hamp.start();
				break;
			} catch (TTransportException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		final HampStubServer running = hamp;
		// The stopper captures the server just started, so a later call stops this one and not
		// whichever hamp is current then.
		System.getProperties().put(HAMP_STOPPER, (Runnable) running::stop);
		// HAMP is given only a loopback address because its port is fixed; the other servers'
		// ports vary, so their full base URLs are stored. commit() is synchronous, so the app
		// reads the new hosts at once.
		SP.getDef().edit()
				.putString(Constants.HAMP_HOST, "127.0.0.1")
				.putString(Constants.TILE_HOST, tiles.getBaseUrl())
				.putString(Constants.SHOP_HOST, shop.getBaseUrl())
				.putString(Constants.WEATHER_HOST, weather.getBaseUrl())
				.commit();
	}
}
