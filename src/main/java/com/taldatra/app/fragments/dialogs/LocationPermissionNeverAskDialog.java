/*
 * Explains why location is needed and, on the positive button, sends the user to this app's
 * details screen in the system settings; the negative button and a back press just close it.
 * showDialog swaps any copy already showing under the tag for a fresh one, in a single
 * transaction.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.taldatra.app.R;

/**
 * Shown once the user has told the system never to ask for the location permission again: the app
 * can no longer ask, so the dialog explains why location is needed and opens the app's system
 * settings, where the permission can still be granted.
 */
public class LocationPermissionNeverAskDialog extends DialogFragment {
	private static final String TAG = "location_permission_never_ask_dialog";

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.permission_location_never_ask_title)
				.setMessage(R.string.permission_location_never_ask)
				.setCancelable(true)
				.setPositiveButton(R.string.permission_button_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppSettings();
					}
				})
				.setNegativeButton(R.string.permission_button_not_now, null)
				.create();
	}

	private void openAppSettings() {
		Activity activity = getActivity();
		// The button can fire after the fragment has left its activity; with no activity there is
		// no package name and no context to start from, so nothing happens.
		if (activity == null) {
			return;
		}
		// The "package" scheme with this app's own package name makes the details screen open on
		// this app rather than on a list of apps.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No settings screen on this device: nothing more the app can offer.
		}
	}

	/**
	 * Removes any copy already shown under the same tag before showing a new one.
	 */
	public static void showDialog(Activity activity) {
		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(TAG);
		if (prev != null) {
			// Removal and show share one transaction, which show commits, so the old copy and the
			// new one never appear together.
			ft.remove(prev);
		}
		new LocationPermissionNeverAskDialog().show(ft, TAG);
	}
}
