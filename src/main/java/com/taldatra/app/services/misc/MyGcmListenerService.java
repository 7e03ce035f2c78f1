/*
 * Handles incoming push messages by reading a comma-separated selector_ids extra. Only when one id
 * equals the trail selected in shared preferences, or is 0, does it record the receipt time and
 * trigger a sync refresh. A message without that extra is ignored.
 */
package com.taldatra.app.services.misc;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.common.base.Splitter;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;

import java.util.List;

public class MyGcmListenerService extends GcmListenerService
{

	public static final String TAG = "GCM Intent Service";

	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		String message = data.getString("message");
		Log.e(TAG, "From: " + from);
		Log.e(TAG, "Message: " + message);

		boolean ignore = true; // ignore message unless we have a trail with that id active, or that trail id is 0
		try
		{
			String selector_id_list = data.getString("selector_ids");
			if (selector_id_list != null)
			{
				List<String> split_ids = null;
				// Ids are trimmed, so "5, 0" yields 5 and 0. With selected trail 7, 5 misses and 0
				// matches, which ends the loop and clears the ignore flag.
				split_ids = Splitter.on(",").trimResults().splitToList(selector_id_list);
				if (split_ids != null && split_ids.size()>0)
				{
					long active_selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
					for (String sid:split_ids)
					{
						if (TextUtils.isEmpty(sid)) continue;
						long lid = Long.parseLong(sid);
						if (active_selector_id == lid || lid == 0)
						{
							ignore = false;
							break;
						}
					}
				}

			}
		} catch (NumberFormatException e2)
		{
		}
		if (!ignore)
		{
			SP.getDef().edit().putLong("GCM_DATA_AVAILABLE_TIME", System.currentTimeMillis()).apply();

			SyncUtils.TriggerRefresh();
		}

	}
}
