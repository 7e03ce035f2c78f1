/*
 * Maps notification action broadcasts onto the stored recording state. Pause and resume switch
 * between PAUSED and RECORDING. Complete resets the shape id and sets the state to OFF, then
 * announces the save. The location service's preference listener reacts to this state write by
 * starting or removing location updates.
 */
package com.taldatra.app.services.shaperecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Events.EventShapePointSaved;
import com.taldatra.app.util.SP;

import org.greenrobot.eventbus.EventBus;

public class ShapeRecorderNotificationReceiver extends BroadcastReceiver
{
	public static final String RESUME = "com.taldatra.app.RESUME";
	public static final String PAUSE = "com.taldatra.app.PAUSE";
	public static final String COMPLETE = "com.taldatra.app.COMPLETE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (PAUSE.equals(action))
		{
			SP.getDef().edit().putInt("RECORDING_SHAPE_STATE", ShapeRecorderState.PAUSED.convert()).apply();
		}
		else if (RESUME.equals(action))
		{
			SP.getDef().edit().putInt("RECORDING_SHAPE_STATE", ShapeRecorderState.RECORDING.convert()).apply();
		}
		else if (COMPLETE.equals(action))
		{
			// shape recording completed here
			SP.getDef().edit().putLong("RECORDING_SHAPE_ID", 0).putInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert()).apply();

			EventBus.getDefault().post(new EventShapePointSaved());
            NetworkUtils.notifyObjectSaved();
		}
		// Runs for every action, unknown ones included, so the notification is rebuilt from the
		// state just written.
		LocationUpdatesService.updateShapeRecordingNotification();

	}
}
