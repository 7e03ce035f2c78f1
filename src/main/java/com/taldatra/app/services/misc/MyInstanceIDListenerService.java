package com.taldatra.app.services.misc;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.taldatra.app.services.sync.SyncUtils;

/**
 * This service is used to provide a "callback" for when the InstanceID token is invalidated.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService
{
	private static final String TAG = "MyInstanceIDLS";

	/**
	 * Called if InstanceID token is updated. Triggers a sync so the new token gets used.
	 */
	@Override
	public void onTokenRefresh()
	{
		// Syncing with the refreshed token is the only reaction; nothing is stored here.
		SyncUtils.TriggerRefresh();

	}

}
