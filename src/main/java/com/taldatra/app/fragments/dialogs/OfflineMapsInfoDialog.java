/*
 * Shows a fixed info layout in a cancelable dialog with a CLOSE button. showDialog removes any
 * dialog already shown under the same tag and shows a new one in the same transaction. The
 * instance is retained across configuration changes.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.taldatra.app.R;

public class OfflineMapsInfoDialog extends DialogFragment {
	public OfflineMapsInfoDialog() {
		super();
		// A retained instance is kept across activity recreation rather than being rebuilt.
		setRetainInstance(true);
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.e("e", "onCreateDialog");

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.offline_maps_info_dialog, null);

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity()).setView(view).setCancelable(true)
				.setPositiveButton("CLOSE", null);

		final AlertDialog dialog = builder.create();

		// setting on click listener here avoids dismiss of dialog
		// on button clicked
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// getButton returns the buttons only once the dialog is shown, which is why the
				// handlers are attached here.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OfflineMapsInfoDialog.this.dismiss();
							}
						});

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OfflineMapsInfoDialog.this.dismiss();
							}
						});
			}
		});

		return dialog;
	}

	/**
	 * Removing the old fragment and showing the new one in one transaction keeps at most one copy
	 * under this tag.
	 */
	public static void showDialog(Activity activity) {
		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("offline_maps_info_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment d = new OfflineMapsInfoDialog();
		d.show(ft, "offline_maps_info_dialog");
		return;
	}
}
