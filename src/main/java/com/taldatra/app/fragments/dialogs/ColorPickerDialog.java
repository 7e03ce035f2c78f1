/*
 * Builds a four-column grid of coloured swatches from the color_picker_colors array and puts it in
 * an AlertDialog. A tap on a swatch passes that swatch's colour to the listener and then dismisses
 * the dialog. The static showDialog is the entry point: it creates the fragment, sets its listener
 * before showing it, and replaces any picker already present under the same tag.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridLayout;

import com.taldatra.app.R;

/**
 * Lets the user pick a track colour from a palette of swatches; the picked ARGB colour goes to the
 * listener and the dialog closes.
 */
public class ColorPickerDialog extends DialogFragment {
	private static final String TAG = "color_picker_dialog";
	/**
	 * With 4 columns, a palette of 10 colours fills two full rows and a third row of two swatches.
	 */
	private static final int COLUMNS = 4;

	/** Receives the colour the user picked. */
	public interface OnColorSelectedListener {
		void onColorSelected(int newColor);
	}

	/**
	 * Set only by showDialog; a picker built any other way has no listener, and a tap then only
	 * dismisses.
	 */
	private OnColorSelectedListener mListener;

	public ColorPickerDialog() {
		super();
		// Retained so that the listener, which is not parcelable, survives rotation.
		setRetainInstance(true);
	}

	@Override
	public @NonNull
	Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		GridLayout grid = new GridLayout(activity);
		grid.setColumnCount(COLUMNS);
		int size = getResources().getDimensionPixelSize(R.dimen.color_picker_swatch_size);
		int margin = getResources().getDimensionPixelSize(R.dimen.color_picker_swatch_margin);
		grid.setPadding(margin, margin, margin, margin);

		TypedArray palette = getResources().obtainTypedArray(R.array.color_picker_colors);
		for (int i = 0; i < palette.length(); i++) {
			// The second argument, 0, is the value returned for an entry that holds no colour.
			final int color = palette.getColor(i, 0);
			View swatch = new View(activity);
			swatch.setBackgroundColor(color);
			// Spoken text is the ARGB value as eight hex digits, so opaque red 0xFFFF0000 reads
			// "#FFFF0000".
			swatch.setContentDescription(String.format("#%08X", color));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onColorSelected(color);
					}
					// Dismissed after the callback, so the listener has already run when the
					// dialog goes.
					dismiss();
				}
			});
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
			lp.width = size;
			lp.height = size;
			lp.setMargins(margin, margin, margin, margin);
			grid.addView(swatch, lp);
		}
		// The TypedArray is handed back once all colours are read; no palette read may follow this
		// line.
		palette.recycle();

		return new AlertDialog.Builder(activity)
				.setTitle(R.string.color_picker_title)
				.setView(grid)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * Removes any picker already shown before showing a new one, so only one is on screen.
	 */
	public static void showDialog(Activity activity, OnColorSelectedListener listener) {
		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ColorPickerDialog dialog = new ColorPickerDialog();
		dialog.mListener = listener;
		dialog.show(ft, TAG);
	}
}
