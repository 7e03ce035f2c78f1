/*
 * A dialog fragment that lets the user choose whether downloads may use mobile data and which
 * mounted storage directory to use. Each choice is written to the default shared preferences as
 * soon as a spinner item is selected. showDialog is the entry point: it removes any earlier
 * instance by tag and shows a new one. Both spinners start on the stored values, and the DOWNLOAD
 * button only dismisses, because the choices are already saved.
 */
package com.taldatra.app.intro;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.util.List;

public class UseMobileDialog extends DialogFragment {
	private static Activity mActivity = null;
	
	public UseMobileDialog() {
		// Retain this fragment across configuration changes
		setRetainInstance(true);
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.use_mobile_dialog, null);

		AppCompatSpinner spinnerAllow3G = (AppCompatSpinner)view.findViewById(R.id.spinnerAllow3G);
		// The listener compares labels by text, so position 0 means mobile data is allowed and
		// position 1 means WiFi only.
		final String[] s3g = {"WiFi + Mobile", "WiFi Only"};

		ArrayAdapter<String> adp3g = new ArrayAdapter<String>(getActivity(), R.layout.coordinates_spinner_collapsed, s3g);
		adp3g.setDropDownViewResource(R.layout.coordinates_spinner_item);
		spinnerAllow3G.setAdapter(adp3g);
		spinnerAllow3G.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				boolean allow3G = false;
				if (s3g[ position ].equals("WiFi + Mobile")) {
					allow3G = true;
				}
				// apply saves without blocking the main thread.
				SP.getDef().edit().putBoolean("DOWNLOAD_OVER_3G", allow3G).apply();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		// The value from Constants is used when the preference has never been set.
		boolean allow3G = SP.getDef().getBoolean("DOWNLOAD_OVER_3G", Constants.DEFAULT_DOWNLOAD_OVER_3G);
		if (allow3G) {
			spinnerAllow3G.setSelection(0);
		} else {
			spinnerAllow3G.setSelection(1);
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		final List<MountPoint> dirs = Mounts.getAllMounts(MyApplication.getInstance().getApplicationContext());
		Spinner spinnerStorageDir = (Spinner)view.findViewById(R.id.storageDirSpinner);
		// Labels keep mount order, so spinner position i always matches dirs.get(i), which the
		// listener relies on.
		CharSequence[] d = Lists.transform(dirs, new Function<MountPoint, CharSequence>() {
			public CharSequence apply(MountPoint mp) {
				return mp.getPrettyString();
			}
		}).toArray(new CharSequence[dirs.size()]);
		int storageDirPosition = -1;
		String selectedStorageDir = Mounts.getRoot();
		// Finds the mount whose path equals the current root; without a break, the last such mount
		// wins.
		for (int i = 0; i < dirs.size(); i++) {
			if (dirs.get(i).path.equals(selectedStorageDir)) {
				storageDirPosition = i;
			}
		}
		
		ArrayAdapter<CharSequence> adp = new ArrayAdapter<CharSequence>(getActivity(), R.layout.storage_spiner_collapsed_intro, d);
		adp.setDropDownViewResource(R.layout.storage_spinner_item);
		spinnerStorageDir.setAdapter(adp);
		// Passing false makes the selection without animation.
		spinnerStorageDir.setSelection(storageDirPosition, false);
		spinnerStorageDir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Stores the selected mount's path, not its pretty label.
				SP.getDef().edit().putString("STORAGE_ROOT", dirs.get(position).path).apply();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	    
		
		// Create the AlertDialog object and return it.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		  .setView(view)
		  .setCancelable(true)
		  .setPositiveButton("DOWNLOAD", null)
		  .create();
		
		// Button listeners are set in onShow because AlertDialog creates its buttons only when the
		// dialog is shown.
		dialog.setOnShowListener(new OnShowListener() {
		    @Override
		    public void onShow(final DialogInterface dialog) {
		        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	// Dismisses only; the preferences were already written by the spinners.
		            	UseMobileDialog.this.dismiss();
		            }
		        });
		        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	UseMobileDialog.this.dismiss();
		            }
		        });
		    }
		});
		return dialog;

	}

	public static void showDialog(Activity activity) {
		// Keeps the activity in a static field and uses its fragment manager for the transaction.
		mActivity = activity;
		// Create the fragment and show it as a dialog.
		FragmentManager fm = mActivity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Remove any existing dialogs.
		Fragment prev = fm.findFragmentByTag("use_mobile_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment dialogFragment = new UseMobileDialog();
		// show adds the fragment under the same tag and commits the transaction, including the
		// removal.
		dialogFragment.show(ft, "use_mobile_dialog");
	}

	
}
