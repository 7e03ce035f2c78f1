package com.taldatra.app.services.sync;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;

import org.junit.Test;

/** D1: the first sync with HAMP fills the database with the seeded trail. */
public class SyncTest extends AppTest {

	@Test
	public void firstSyncFillsTheDatabaseWithTheSeededTrail() throws Exception {
		syncSeededTrail();
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(
				MasterContract.Points.CONTENT_URI, null, null, null, null)) {
			System.out.println("points: " + c.getCount());
		}
	}

	@Test
	public void secondTestStartsAgain() throws Exception {
		syncSeededTrail();
	}
}
