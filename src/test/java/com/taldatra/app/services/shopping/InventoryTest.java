/*
 * Starts InventoryDownloaderService as the app does and checks the shop catalogue it writes, read
 * back through the same ProductsLoader and CollectionsLoader the resupply screens use. The loaders
 * are called with loadInBackground on the test thread, and every read goes through titles(), which
 * closes the cursor. RESUPPLY_COLLECTION_ID in preferences picks the collection whose products
 * ProductsLoader lists, so the test sets it and polls for each collection in turn.
 */
package com.taldatra.app.services.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.fragments.resupply.loaders.CollectionsLoader;
import com.taldatra.app.fragments.resupply.loaders.ProductsLoader;
import com.taldatra.app.util.SP;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The shop's inventory downloaded into the resupply tables. */
public class InventoryTest extends AppTest {

	@Test
	public void inventoryDownloadListsTheShopsProductsInTheResupplyLoaders() throws Exception {
		syncSeededTrail();
		// as MainActivity and the orders screen start it
		Robolectric.buildService(InventoryDownloaderService.class, new Intent(MyApplication.getInstance(),
				InventoryDownloaderService.class).putExtra("type", 0)).create().startCommand(0, 1);
		// Before any collection is chosen, the test waits until the products loader lists four
		// titles and the collections loader lists two.
		waitUntil("the catalogue", () -> titles(new ProductsLoader().loadInBackground()).size() == 4
				&& titles(new CollectionsLoader().loadInBackground()).size() == 2, 20000);
		assertEquals(List.of("Gear & Care", "Trail Food"), titles(new CollectionsLoader().loadInBackground()));
		// a variant's row names the product it belongs to
		try (Cursor variant = MyApplication.getInstance().getContentResolver().query(MasterContract.BASE_CONTENT_URI.buildUpon()
				.appendQueryParameter("rawquery", "SELECT productTitle FROM productVariants WHERE variantId = 3001").build(), null, null, null, null)) {
			assertTrue(variant.moveToFirst());
			assertEquals("Instant Oatmeal", variant.getString(0));
		}

		// each collection's products (each collection's list is written apart)
		SP.getDef().edit().putLong("RESUPPLY_COLLECTION_ID", 1001).commit();
		waitUntil("a collection's products", () -> titles(new ProductsLoader().loadInBackground())
				.equals(List.of("Instant Oatmeal", "Peanut Butter Squeeze Packs")), 10000);
		SP.getDef().edit().putLong("RESUPPLY_COLLECTION_ID", 1002).commit();
		waitUntil("the other collection's products", () -> titles(new ProductsLoader().loadInBackground())
				.equals(List.of("Blister Care Kit", "Water Filter Cartridge")), 10000);
	}

	private static List<String> titles(Cursor c) {
		List<String> ret = new ArrayList<>();
		// Closes the cursor it is given even when reading fails.
		try (Cursor cursor = c) {
			while (cursor.moveToNext()) {
				// getColumnIndexOrThrow fails on a cursor without a title column instead of
				// reading column -1.
				ret.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			}
		}
		return ret;
	}
}
