/*
 * Hands out negative proxy ids that count down by one per call and persists the last one under
 * LAST_GENERATED_PROXY_ID in the default preferences. Until that key exists, counting starts below
 * the lowest id in the proxyIDuris tables, capped at 0.
 */
package com.taldatra.app.hampclientwrappers;

import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyIDWrapper {
	private static ProxyIDWrapper INSTANCE = new ProxyIDWrapper();
	private long mLastProxy = 0; 
	
	public static ProxyIDWrapper getInstance(){
		return INSTANCE;
	}
	
	public long getNewProxyID() throws SQLException{
		long lastProxy;
		if (!SP.getDef().contains("LAST_GENERATED_PROXY_ID")){
			if (mLastProxy == 0) {
				List<Long> minList = new ArrayList<Long>();
				for (Uri uri : MasterContract.proxyIDuris){
					try (Cursor c = MyApplication.getInstance().getContentResolver().query(
							uri,
							new String[]{"MIN(id)"},
							null, null, null)) {
						while (c!=null && c.moveToNext()) {
							minList.add(c.getLong(0));
						}
					}

					// After each URI this holds the smallest MIN(id) so far, capped at 0; e.g.
					// minimums -5 and 3 give -5, so the next id is -6.
					mLastProxy = Math.min(minList.size() > 0 ? Collections.min(minList).longValue() :0, 0);
				}
			}
			mLastProxy = mLastProxy - 1;
			lastProxy = mLastProxy;
			SP.getDef().edit().putLong("LAST_GENERATED_PROXY_ID", mLastProxy).commit();;
		} else {
			lastProxy = SP.getDef().getLong("LAST_GENERATED_PROXY_ID", Constants.DEFAULT_LAST_GENERATED_PROXY_ID);
			lastProxy = lastProxy - 1;
			SP.getDef().edit().putLong("LAST_GENERATED_PROXY_ID", lastProxy).commit();;
		}
		
		return lastProxy;
	}
}
