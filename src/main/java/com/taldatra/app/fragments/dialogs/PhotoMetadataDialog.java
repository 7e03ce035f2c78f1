/*
 * Shows the tags of the photo in a read-only PresetView, with CLOSE and, when editing is allowed,
 * an EDIT button. showDialog stores the photo fragment and the edit flag in static fields, which
 * onCreateDialog reads. So showDialog must run before the dialog is built, and a later call
 * changes them for any instance. EDIT dismisses, stores the resource id under "DETAIL_MP", and
 * then posts a reload event followed by a show-fragment event.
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

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.fragments.DetailPhotoFragment;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventPhotoMetaEditReload;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.PreSetTag;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.preset.PresetView;
import com.taldatra.hamp.type.Tag;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PhotoMetadataDialog extends DialogFragment {
	private PresetView mPresetView;
	/**
	 * Static, so it is shared by all instances and reloaded on each dialog creation.
	 */
	protected static PreSetTag[] mPreSetTags;
	/**
	 * Set only by showDialog and not saved in arguments. A recreated dialog therefore uses
	 * whatever the last call stored.
	 */
	private static DetailPhotoFragment mDpf;
	private static boolean mAllowEdit;

	public PhotoMetadataDialog() {
		super();
		setRetainInstance(true);
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.e("e", "onCreateDialog");

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.photo_metadata_dialog, null);

		mPresetView = (PresetView) view.findViewById(R.id.presetView);

		mPreSetTags = PreSetTag.loadPreSetTagsPhotoMeta();
		// Needs mDpf to be set, which showDialog does before showing.
		List<Tag> tagList = mDpf.getActiveResourceTagList();
		mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_metadata);
		mPresetView.setEditMode(EditState.NOT_EDITING);
		mPresetView.loadPhotoMetaPresets();
		mPresetView.loadRows(tagList);

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity()).setView(view).setCancelable(true)
				.setPositiveButton("CLOSE", null);

		// The EDIT button is added only when showDialog was called with allowEdit true.
		if (mAllowEdit) {
			builder.setNegativeButton("EDIT", null);
		}

		final AlertDialog dialog = builder.create();

		// setting on click listener here avoids dismiss of dialog
		// on button clicked
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PhotoMetadataDialog.this.dismiss();
							}
						});

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PhotoMetadataDialog.this.dismiss();
								// The resource id is saved before the events are posted, so
								// anything they trigger can read it.
								SP.getDef().edit()
										.putLong("DETAIL_MP", mDpf.getResourceId())
										.apply();
								EventBus.getDefault().post(
										new EventPhotoMetaEditReload());
								// Posted after the reload event; the argument values are passed as
								// they stand.
								EventBus.getDefault().post(
										new EventShowFragment(EventShowFragment.Type.REGULAR,
												17, Optional.absent(),
												Optional.absent(),
												null, Optional.absent()));
							}
						});
			}
		});
		Log.e("e", "onCreateDialog returning");
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static void showDialog(Activity activity, DetailPhotoFragment dpf,
			boolean allowEdit) {
		mDpf = dpf;
		mAllowEdit = allowEdit;

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("photo_metadata_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment d = new PhotoMetadataDialog();
		d.show(ft, "photo_metadata_dialog");
		return;
	}
}
