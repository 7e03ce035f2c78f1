package com.taldatra.app.services.shaperecorder;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.mileagecalc.DistanceUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.util.ArrayList;

/**
 * Delivers location updates on a background looper while a shape is being recorded, and keeps the
 * recording notification in step with the "RECORDING_SHAPE_STATE" preference.
 */
public class LocationUpdatesService extends Service
{
	private static final String PACKAGE_NAME = "com.earthobservation.eocore.services.sync.locationupdatesforegroundservice";

	private static final String TAG = LocationUpdatesService.class.getSimpleName();

	private static final boolean FILTER = false;

	/**
	 * The desired interval for location updates. Inexact. Updates may be more or less frequent.
	 */
	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 6000;

	/**
	 * The fastest rate for active location updates. Updates will never be more frequent
	 * than this value.
	 */
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
			UPDATE_INTERVAL_IN_MILLISECONDS / 2;

	/**
	 * The identifier for the Notification when recording location updates. Used with startForeground(...),
	 * NotificationManager#notify() and NotificationManager#cancel() to put/update the notification.
	 */
	private static final int SHAPE_RECORDING_NOTIFICATION_ID = 1;
	private static final String SHAPE_RECORDING_NOTIFICATION_CHANNEL_ID = "SHP_REC_CH_ID";
	/**
	 * Shared across all instances and rebuilt in place by updateShapeRecordingNotification, so
	 * each call must reset everything that differs between states.
	 */
	private static final NotificationCompat.Builder mShapeRecordingNotificationBuilder = new NotificationCompat.Builder(
			MyApplication.getInstance(), SHAPE_RECORDING_NOTIFICATION_CHANNEL_ID);

	// The minimum distance to travel between covered polygon updates.
	public static final int POLYGON_CAPTURE_MIN_DISTANCE_M = 5;
	/**
	 * Unused in this class.
	 */
	public static final int POLYGON_CAPTURE_MIN_ACCURACY_M = 100;
	public static final int POLYGON_CAPTURE_MIN_TIME_INTERVAL = 1 * 1000;

	private static NotificationChannel mNotificationChannel = null;

	/**
	 * Used to check whether the bound activity has really gone away and not unbound as part of an orientation change. We create a foreground
	 * service notification only if the former takes place.
	 */
	private boolean mChangingConfiguration = false;

	private NotificationManager mNotificationManager;

	/**
	 * Contains parameters used by {@link FusedLocationProviderClient}.
	 */
	private LocationRequest mLocationRequest;

	/**
	 * Provides access to the Fused Location Provider API.
	 */
	private FusedLocationProviderClient mFusedLocationClient;

	/**
	 * Callback for changes in location.
	 */
	private LocationCallback mLocationCallback;

	private Handler mServiceHandler;

	/**
	 * The current location.
	 */
	private Location mLocation;

	/**
	 * Intent extra set when the service is started from the notification; the service then removes
	 * location updates and stops itself.
	 */
	private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME
			+ ".started_from_notification";

	public LocationUpdatesService()
	{
	}

	private final IBinder mBinder = new LocalBinder();

	private SharedPreferences.OnSharedPreferenceChangeListener mSPListener = null;

	@Override
	public void onCreate()
	{
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		mLocationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				super.onLocationResult(locationResult);
				onNewLocation(locationResult.getLastLocation());
			}
		};

		createLocationRequest();
		getLastLocation();

		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mServiceHandler = new Handler(handlerThread.getLooper());
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel
			CharSequence name = getString(R.string.app_name);
			// Created at low importance, as updateShapeRecordingNotification creates it: whichever
			// comes first fixes the channel's sound, so the notification of each fix stays quiet.
			NotificationChannel mChannel = new NotificationChannel(SHAPE_RECORDING_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		// resume location updates if recording is already active
		int old_state = SP.getDef().getInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert());
		// Restarts updates after the service is recreated mid-recording, since START_NOT_STICKY
		// means no intent arrives to do it.
		if (old_state == ShapeRecorderState.RECORDING.convert())
		{
			requestLocationUpdates();
		}

		//update notification in any case
		updateShapeRecordingNotification();

		// react on outside changes to recording flag
		mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Any change of the state, including from the notification receiver, starts or
				// stops updates, so callers only need to write the preference.
				if (key.equals("RECORDING_SHAPE_STATE"))
				{
					int old_state = SP.getDef().getInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert());
					if (old_state == ShapeRecorderState.RECORDING.convert())
					{
						requestLocationUpdates();
					} else
					{
						removeLocationUpdates();
					}
				}

			}
		};
		SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "Service started");
		// Assumes a non-null intent; with START_NOT_STICKY the system does not redeliver a null
		// one.
		boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);

		// We got here because the user decided to remove location updates from the notification.
		if (startedFromNotification)
		{
			removeLocationUpdates();
			stopSelf();
		}

		// Tells the system to not try to recreate the service after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Stays true until the next bind or rebind clears it, so onUnbind skips going to the
		// foreground during a rotation.
		mChangingConfiguration = true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "in onBind()");
		// A bound client means the UI is visible, so the foreground notification is dropped while
		// bound.
		stopForeground(true);
		mChangingConfiguration = false;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent)
	{
		Log.i(TAG, "in onRebind()");
		stopForeground(true);
		mChangingConfiguration = false;
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "Last client unbound from service");

		// Called when the last client unbinds from this service. If this method is called due
		// to a configuration change, we do nothing. Otherwise, while recording, we make this
		// service a foreground service.
		int old_state = SP.getDef().getInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert());
		// Only a real departure of the UI while recording promotes the service; paused or off
		// leaves it in the background.
		if (!mChangingConfiguration && old_state == ShapeRecorderState.RECORDING.convert())
		{
			Log.i(TAG, "Starting foreground service");

			// The notification must be built before startForeground; the update afterwards
			// refreshes its text and actions for the current state.
			startForeground(SHAPE_RECORDING_NOTIFICATION_ID, mShapeRecordingNotificationBuilder.build());
			updateShapeRecordingNotification();
		}
		return true; // Ensures onRebind() is called when a client re-binds.
	}

	@Override
	public void onDestroy()
	{
		// Location updates and the preference listener are removed and pending handler work is
		// cleared; the handler thread stays running.
		mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		SP.getDef().unregisterOnSharedPreferenceChangeListener(mSPListener);
		mServiceHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Makes a request for location updates. Note that we merely log the {@link SecurityException}.
	 */
	public void requestLocationUpdates()
	{
		Log.i(TAG, "Requesting location updates");

		// start the service so that it keeps running even if the UI unbinds
		Intent count_intent = new Intent(getApplicationContext(), LocationUpdatesService.class);
		// Starting as well as binding keeps the service alive after the last client unbinds.
		startService(count_intent);

		try
		{
			// Callbacks run on the handler thread, so onNewLocation runs off the main thread.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest,
					mLocationCallback, mServiceHandler.getLooper());
		}
		catch (SecurityException unlikely)
		{
			Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
		}
	}

	/**
	 * Removes location updates. Note that we merely log the {@link SecurityException}.
	 */
	public void removeLocationUpdates()
	{
		Log.i(TAG, "Removing location updates");
		try
		{
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
			// Stops the started service unless paused, which ends it once no client is still bound.
			if (SP.getDef().getInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert()) != ShapeRecorderState.PAUSED.convert())
			{
				stopSelf();
			}
		}
		catch (SecurityException unlikely)
		{
			Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
		}

		updateShapeRecordingNotification();
	}

	/**
	 * Static and synchronized so the receiver and service can both refresh it; it runs on the
	 * service's handler thread as well as the main thread.
	 */
	public static synchronized void updateShapeRecordingNotification()
	{
		NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		//one time code
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel is created once per process; later calls reuse it.
			if (mNotificationChannel == null)
			{
				// Create the NotificationChannel
				CharSequence name = "Shape Recording";
				int importance = NotificationManager.IMPORTANCE_LOW; // show icon in status bar but don't disturb
				mNotificationChannel = new NotificationChannel(SHAPE_RECORDING_NOTIFICATION_CHANNEL_ID, name, importance);
				mNotificationChannel.setDescription("Shape Recording");
				mNotificationChannel.setLightColor(Color.RED);
				mNotificationChannel.setVibrationPattern(new long[]{-1});
				mNotificationChannel.enableVibration(false);
				mNotificationChannel.setSound(null, null);

				notificationManager.createNotificationChannel(mNotificationChannel);
			}
		}
		// vibration and sound off
		mShapeRecordingNotificationBuilder
			.setVibrate(new long[]{-1})
			.setSound(null)
		.setSmallIcon(R.drawable.ic_route_white_24dp)
		.setTicker("Recording Shape")
		.setContentTitle(MyApplication.getInstance().getResources().getString(R.string.app_name))
		.setWhen(0)
		.setShowWhen(false)
		.setOngoing(true);

		// clear previous actions
		mShapeRecordingNotificationBuilder.mActions = new ArrayList<NotificationCompat.Action>();

		// An unknown stored value yields whatever findByValue returns for it, which matches no
		// branch and still gets posted.
		ShapeRecorderState shapeRecorderState = ShapeRecorderState.findByValue(SP.getDef().getInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert()));

		if (shapeRecorderState == ShapeRecorderState.OFF)
		{
			if (notificationManager != null)
			{
				notificationManager.cancel(SHAPE_RECORDING_NOTIFICATION_ID);
				// The return sits inside the null check, so a missing NotificationManager falls
				// through to notify below.
				return;
			}
		} else if (shapeRecorderState == ShapeRecorderState.RECORDING)
		{
			mShapeRecordingNotificationBuilder.
				setProgress(100, 0, true).
				setContentText("Recording ..."
				);

			// Creates an Intent for the Activity
			Intent notifyIntent = new Intent(MyApplication.getInstance(), MainActivity.class);
			// Creates the PendingIntent
			PendingIntent notifyPendingIntent =
					PendingIntent.getActivity(MyApplication.getInstance(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mShapeRecordingNotificationBuilder.setContentIntent(notifyPendingIntent);

			Intent pauseIntent = null;
			PendingIntent pendingIntentPause = null;
			NotificationCompat.Action actionPause = null;

			mShapeRecordingNotificationBuilder.mActions = new ArrayList<NotificationCompat.Action>();

			// add action to pause recording
			pauseIntent = new Intent(MyApplication.getInstance(), ShapeRecorderNotificationReceiver.class);
			pauseIntent.setAction(ShapeRecorderNotificationReceiver.PAUSE);
			// The Pause and Complete actions use the same request code 12352 with different
			// actions, so they remain distinct PendingIntents.
			pendingIntentPause = PendingIntent.getBroadcast(MyApplication.getInstance(), Constants.SHAPE_RECORDING_PENDING_INTENT_ID, pauseIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			actionPause = new NotificationCompat.Action.Builder(R.drawable.ic_pause_white_24dp, "Pause", pendingIntentPause).build();
			mShapeRecordingNotificationBuilder.addAction(actionPause);

			// add action to complete recording
			Intent completeIntent = new Intent(MyApplication.getInstance(), ShapeRecorderNotificationReceiver.class);
			completeIntent.setAction(ShapeRecorderNotificationReceiver.COMPLETE);
			pendingIntentPause = PendingIntent.getBroadcast(MyApplication.getInstance(), Constants.SHAPE_RECORDING_PENDING_INTENT_ID, completeIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Action actionComplete = new NotificationCompat.Action.Builder(R.drawable.ic_stop_white_24dp, "Complete", pendingIntentPause).build();
			mShapeRecordingNotificationBuilder.addAction(actionComplete);


		} else if (shapeRecorderState == ShapeRecorderState.PAUSED)
		{
			mShapeRecordingNotificationBuilder.
					setProgress(100, 25, false).
					setContentText("Recording paused ..."
			);

			// Creates an Intent for the Activity
			Intent notifyIntent = new Intent(MyApplication.getInstance(), MainActivity.class);
			// Creates the PendingIntent
			PendingIntent notifyPendingIntent =
					PendingIntent.getActivity(MyApplication.getInstance(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mShapeRecordingNotificationBuilder.setContentIntent(notifyPendingIntent);

			Intent pauseIntent = null;
			PendingIntent pendingIntentPause = null;
			NotificationCompat.Action actionPause = null;

			mShapeRecordingNotificationBuilder.mActions = new ArrayList<NotificationCompat.Action>();

			// add action to resume recording
			pauseIntent = new Intent(MyApplication.getInstance(), ShapeRecorderNotificationReceiver.class);
			pauseIntent.setAction(ShapeRecorderNotificationReceiver.RESUME);
			pendingIntentPause = PendingIntent.getBroadcast(MyApplication.getInstance(), Constants.SHAPE_RECORDING_PENDING_INTENT_ID, pauseIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			actionPause = new NotificationCompat.Action.Builder(R.drawable.ic_fiber_manual_record_white_24dp, "Resume", pendingIntentPause).build();
			mShapeRecordingNotificationBuilder.addAction(actionPause);
		}


		// turn vibration off on the built notification as well
		Notification nf = mShapeRecordingNotificationBuilder.build();
		// This built copy is not the one posted; notify builds a fresh notification from the
		// builder.
		nf.vibrate = new long[] { -1 };
		notificationManager.notify(SHAPE_RECORDING_NOTIFICATION_ID, mShapeRecordingNotificationBuilder.build());

	}

	/**
	 * Provides a simple way of getting a device's location and is well suited for applications that do not require a fine-grained
	 * location and that do not need location updates. Gets the best and most recent location currently available, which may be null
	 * in rare cases when a location is not available.
	 * <p>
	 * Note: this method should be called after location permission has been granted.
	 */
	private void getLastLocation()
	{
		try
		{
			mFusedLocationClient.getLastLocation()
					.addOnCompleteListener(new OnCompleteListener<Location>()
					{
						@Override
						public void onComplete(@NonNull Task<Location> task)
						{
							if (task.isSuccessful() && task.getResult() != null)
							{
								mLocation = task.getResult();
							}
							else
							{
								Log.w(TAG, "Failed to get location.");
							}
						}
					});
		} catch (SecurityException unlikely)
		{
			Log.e(TAG, "Lost location permission." + unlikely);
		}
	}

	private void onNewLocation(Location location)
	{
		Log.i(TAG, "New location: " + location);

		// Updates the notification for every fix, about every 6 s at most every 3 s.
		mLocation = location;

		updateShapeRecordingNotification();

		Log.e("e", "onLocationChanged " + location);

		SP.Editor locationData = SP.getDef().edit();
		if (location != null)
		{
			// Coordinates are stored as integer micro-degrees, e.g. latitude 47.123456 becomes
			// 47123456; altitude in centimetres, e.g. 512.34 m becomes 51234.
			locationData.putInt("LAST_ME_LOCATION_LATE6", (int) (location.getLatitude() * 1e6))
					.putInt("LAST_ME_LOCATION_LONE6", (int) (location.getLongitude() * 1e6))
					.putInt("LAST_ME_LOCATION_ELEME2", (int) (location.getAltitude() * 100))
					.putFloat("LAST_ME_LOCATION_ACCURACY", location.getAccuracy())
					.putLong("LAST_ME_LOCATION_TIME", location.getTime())
					.putFloat("LAST_ME_LOCATION_SPEED", location.getSpeed())
					.putInt("LAST_ME_LOCATION_BEARING_E6", (int) (location.getBearing() * 1e6));
			locationData.apply();
		}
		else
		{
			// A null fix leaves all stored values untouched.
			return;
		}

		SP.getDef().getLong("RECORDING_SHAPE_ID", 0);

		{
			// only update shape if recording
			ShapeRecorderState shapeRecorderState = ShapeRecorderState.findByValue(SP.getDef().getInt("RECORDING_SHAPE_STATE", ShapeRecorderState.OFF.convert()));
			// Paused and off both stop here, after the last-known position has already been saved.
			if (!(shapeRecorderState == ShapeRecorderState.RECORDING))
			{
				Log.e("e", "onLocationChanged: not recording or paused");
				return;
			}
			else
			{
				SP.getDef().getLong("RECORDING_LAST_TIME", 0);
				int last_recorded_shape_late6 = SP.getDef().getInt("RECORDING_LAST_LATE6", 0);
				int last_recorded_shape_lon6 = SP.getDef().getInt("RECORDING_LAST_LONE6", 0);

				// Its result is discarded; every fix while recording overwrites the last recorded
				// point.
				DistanceUtils.getInstance().distanceMilesCoplanar(
						last_recorded_shape_late6,
						last_recorded_shape_lon6,
						(int)(location.getLatitude() * 1e6),
						(int)(location.getLongitude() * 1e6));

				// On the first fix the previous point is the 0,0 default, since nothing has been
				// stored yet.
				SP.getDef().edit().
						putInt("RECORDING_LAST_LATE6", (int) (location.getLatitude() * 1e6)).
						putInt("RECORDING_LAST_LONE6", (int) (location.getLongitude() * 1e6)).
						putLong("RECORDING_LAST_TIME", location.getTime()).
						apply();
			}
		}
	}

	/**
	 * Sets the location request parameters.
	 */
	private void createLocationRequest()
	{
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		// Half of 6000 ms, so fixes arrive no more often than every 3 s.
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	}

	/**
	 * Returns true if this is a foreground service.
	 *
	 * @param context The {@link Context}.
	 */
	public boolean serviceIsRunningInForeground(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		// getRunningServices is restricted on newer Android versions and may list only this app's
		// services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
				Integer.MAX_VALUE))
		{
			if (getClass().getName().equals(service.service.getClassName()))
			{
				if (service.foreground)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gives bound clients in the same process direct access to the service instance.
	 */
	public class LocalBinder extends Binder
	{
		public LocationUpdatesService getService()
		{
			return LocationUpdatesService.this;
		}
	}
}
