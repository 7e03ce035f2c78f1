/*
 * Saves the device's last known position as a crumb on the current user's record. The position and
 * any trail mileage figures are read from values stored earlier in default shared preferences. The
 * crumb is built from them and passed to MeUserUtil while holding MasterProvider.sLock. A
 * confirmation message is posted only when that call reports success.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.ProxyIDWrapper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.MeUserUtil;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Mileage;

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public class SaveCrumbTask extends ThreadPoolAsyncTask<Void, Void, Boolean>  {

	@Override
    protected void onPostExecute(Boolean success) {
    	if (success) {
        	EventBus.getDefault().post(new EventCrouton("Location saved ...", Style.CONFIRM));
    	}
    }
	
    @Override
    protected Boolean doInBackground(Void... params) {

    	boolean success = false;
    	
    	// A task cancelled before it runs writes nothing and reports failure.
    	if (isCancelled()) {
    		return success;
    	}

		// The location time key is the test for whether any location was ever stored. Without it,
		// an alert is posted and nothing is saved.
		if (!SP.getDef().contains("LAST_ME_LOCATION_TIME")) {
            EventBus.getDefault().post(new EventCrouton("No location. Turn on GPS?", Style.ALERT));
			return success;
		}
		long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

		// A fresh proxy id and version 1 mark the crumb as new. Any location value missing from
		// preferences defaults to 0.
		Crumb c = new Crumb()
			.setId(ProxyIDWrapper.getInstance().getNewProxyID())
	        .setVersion(1)
	        .setLate6(SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0))
	        .setLone6(SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0))
	        .setEleme2(SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0))
	        .setTime(SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0))
	        .setSpeed(SP.getDef().getFloat("LAST_ME_LOCATION_SPEED", 0))
	        .setBearing(0.000001F * SP.getDef().getInt("LAST_ME_LOCATION_BEARING_E6", 0))
	        .setAccuracym(SP.getDef().getFloat("LAST_ME_LOCATION_ACCURACY", 0));
		
		// Each mileage block is added only if its miles key is present, so a crumb carries zero,
		// one or two mileages. The main and extra blocks both take the selected trail id.
		if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN")) {
			Mileage m_main = new Mileage()
				.setMileagee5(SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0))
				.setMilesfromtraile5(SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", 0))
				.setBearingfromtraile6(SP.getDef().getInt("LAST_ME_BEARING_FROM_TRAILE6_MAIN", 0))
				.setElevme2attrail(SP.getDef().getInt("LAST_ME_ELEVME2_AT_TRAIL_MAIN", 0))
				.setElevgainme2attrail(SP.getDef().getInt("LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN", 0))
				.setElevlossme2attrail(SP.getDef().getInt("LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN", 0))
				.setSelector_id(selector_id)
				.setTrack_id(SP.getDef().getLong("LAST_ME_MILEAGE_TRACK_ID_MAIN", 0));
			c.addToMileages(m_main);
		}
		if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_EXTRA")) {
			Mileage m_extra = new Mileage()
				.setMileagee5(SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_EXTRA", 0))
				.setMilesfromtraile5(SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_EXTRA", 0))
				.setBearingfromtraile6(SP.getDef().getInt("LAST_ME_BEARING_FROM_TRAILE6_EXTRA", 0))
				.setElevme2attrail(SP.getDef().getInt("LAST_ME_ELEVME2_AT_TRAIL_EXTRA", 0))
				.setElevgainme2attrail(SP.getDef().getInt("LAST_ME_ELEVGAINME2_AT_TRAIL_EXTRA", 0))
				.setElevlossme2attrail(SP.getDef().getInt("LAST_ME_ELEVLOSSME2_AT_TRAIL_EXTRA", 0))
				.setSelector_id(selector_id)
				.setTrack_id(SP.getDef().getLong("LAST_ME_MILEAGE_TRACK_ID_EXTRA", 0));
			c.addToMileages(m_extra);			
		}

		SP.getDef().getLong("LAST_ME_CRUMB_WRITE_TIME", c.getTime());
		
		// Holding MasterProvider.sLock serializes this add with any other code that synchronizes
		// on the same lock.
		synchronized (MasterProvider.sLock) {
			success = MeUserUtil.addCrumbToUser(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID), c);
		}
		
    	return success;
        
    }
	
}
