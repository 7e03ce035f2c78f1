/*
 * Shows a confirmation dialog for a chosen trail selector and, on confirmation, rewrites the
 * trail-related preferences and starts a database reset. showDialog stores the handler and
 * selector in static fields before showing a new instance, so both must be set before
 * onCreateDialog or activateTrail read them. The dialog's two spinners write the mobile-data
 * download setting and the storage root to preferences as soon as an item is picked, not on
 * confirm. The positive button dismisses the dialog and calls activateTrail. That method takes
 * initial values from resources or from the selector's tags, applies them in one editor, stops the
 * sync service and runs NukeDatabaseTask.
 */
package com.taldatra.app.intro;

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
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.asynctasks.NukeDatabaseTask;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Selector;

import java.util.List;

public class ConfirmSelectedTrailDialog extends DialogFragment {
	/**
	 * Static, so every instance shares it; showDialog sets it, and the positive button reads it to
	 * get the activity passed to activateTrail.
	 */
	private static IabHandler mIabHandler = null;
	/**
	 * Selector being confirmed, also static. onCreateDialog shows its long name, and activateTrail
	 * reads its id, names and tags and hands it to NukeDatabaseTask.
	 */
	private static Selector mSelector = null;

	public ConfirmSelectedTrailDialog() {
		// Retained so the fragment instance survives configuration changes instead of being
		// recreated.
		this.setRetainInstance(true);
	}
	@Override
	@NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without a selector set through showDialog there is nothing to confirm, so no dialog is
		// built.
		if(mSelector == null)
			return null;

		// inflate dialog view
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View view = inflater.inflate(R.layout.confirm_selected_trail, null);

		// set selector name
		TextView selector_name = (TextView) view.findViewById(R.id.selector_name);
		selector_name.setText(mSelector.getLongname());

		AppCompatSpinner spinnerAllow3G = (AppCompatSpinner) view.findViewById(R.id.spinnerAllow3G);
		// Position 0 allows mobile data and position 1 is WiFi only; the preselection below relies
		// on this order.
		final String[] s3g = {"WiFi + Mobile", "WiFi Only"};
		ArrayAdapter<String> adp3g = new ArrayAdapter<String>(getActivity(), R.layout.coordinates_spinner_collapsed, s3g);
		adp3g.setDropDownViewResource(R.layout.coordinates_spinner_item);
		spinnerAllow3G.setAdapter(adp3g);
		spinnerAllow3G.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Only the first label turns mobile download on; for example position 1 matches
				// "WiFi Only" and stores false.
				boolean allow3G = false;
				if("WiFi + Mobile".equals(s3g[position]))
					allow3G = true;

				SP.getDef().edit().putBoolean("DOWNLOAD_OVER_3G", allow3G).apply();
			}
			@Override
			public void onNothingSelected (AdapterView<?> parentView) {
			}
		});

		// Preselects from the stored flag, falling back to Constants.DEFAULT_DOWNLOAD_OVER_3G when
		// it is unset. The listener is already attached, so if it fires for this selection it just
		// writes back the same value.
		if(SP.getDef().getBoolean("DOWNLOAD_OVER_3G", Constants.DEFAULT_DOWNLOAD_OVER_3G))
			spinnerAllow3G.setSelection(0);
		else
			spinnerAllow3G.setSelection(1);

		// storage directory selector
		final List<MountPoint> dirs = Mounts.getAllMounts(MyApplication.getInstance().getApplicationContext());
		Spinner spinnerStorageDir = (Spinner) view.findViewById(R.id.storageDirSpinner);
		// Lists.transform maps each mount to its display string, and toArray copies the result, so
		// index i in the adapter is index i in dirs.
		CharSequence[] d = Lists.transform(dirs, new Function<MountPoint, CharSequence>(){
			@Override
			public CharSequence apply(MountPoint mp)
			{
				return mp.getPrettyString();
			}
		}).toArray(new CharSequence[dirs.size()]);

		// pre-select the current storage root
		int storageDirPosition = -1;
		// Finds the mount whose path equals the current root; if several match the last one wins,
		// and if none match the position stays -1.
		String selectedStorageDir = Mounts.getRoot();
		for (int i = 0; i < dirs.size(); i++) {
			if (dirs.get(i).path.equals(selectedStorageDir))
				storageDirPosition = i;
		}

		ArrayAdapter<CharSequence> adp = new ArrayAdapter<CharSequence>(getActivity(),
				R.layout.storage_spiner_collapsed_intro, d);
		adp.setDropDownViewResource(R.layout.storage_spinner_item);
		spinnerStorageDir.setAdapter(adp);
		spinnerStorageDir.setSelection(storageDirPosition, false);

		// Picking an entry stores that mount's path as STORAGE_ROOT at once, using the same index
		// into dirs as the adapter.
		spinnerStorageDir.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// chosen storage root
				SP.getDef().edit().putString("STORAGE_ROOT", dirs.get(position).path).apply();
			}
			@Override
			public void onNothingSelected (AdapterView<?> parentView) {
			}
		});

		// build dialog
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setCancelable(true)
			.setPositiveButton("DOWNLOAD", null) // click listener is set in onShow
			.setNegativeButton("CANCEL", null) // click listener is set in onShow
			.create();

		// setting the listeners here keeps the buttons from automatically dismissing the dialog
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton only returns the buttons once the dialog is shown, which is why these
				// listeners are attached in onShow; each handler then dismisses the dialog itself.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// dismiss the dialog first -- before any delayed loading
						ConfirmSelectedTrailDialog.this.dismiss();
						// The activity comes from the static handler set in showDialog, and the
						// dialog itself is passed on to NukeDatabaseTask.
						activateTrail(alertDialog, mIabHandler.getIabActivity());
					}
				});
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// just dismiss the dialog
						ConfirmSelectedTrailDialog.this.dismiss();
					}
				});
			}
		});

		return alertDialog;
	}

	/**
	 * Stores the handler and selector in the static fields before creating the fragment, because
	 * onCreateDialog reads them. Any earlier dialog under the same tag is removed in the same
	 * transaction, so only one confirmation is shown; show adds the new fragment and commits.
	 */
	public static void showDialog(IabHandler iabHandler, Selector selector) {
		mIabHandler = iabHandler;
		mSelector = selector;
		FragmentManager fm = mIabHandler.getIabActivity().getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("confirm_selected_trail_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		new ConfirmSelectedTrailDialog().show(ft, "confirm_selected_trail_dialog");
	}

	/**
	 * Writes the chosen trail's starting configuration through one editor, then stops sync and
	 * starts the database reset. It reads the static mSelector, which is also passed to
	 * NukeDatabaseTask in both branches, so showDialog must have run first.
	 */
	public static void activateTrail(DialogInterface dialog, IabActivity iabActivity) {
		// the initial values come either from the selector's tags or from strings.xml/integers.xml
		Long initialSelectorId;
		String initialSelectorShortname;
		String initialSelectorLongname;
		// The optional values start absent, so a value that the chosen source lacks either leaves
		// its preference untouched or takes the default chosen below.
		Optional<Integer> initialMapLatE6 = Optional.absent();
		Optional<Integer> initialMapLonE6 = Optional.absent();
		Optional<Float> initialZoom = Optional.absent();
		Optional<Boolean> isMainlineCircular = Optional.absent();
		Optional<Integer> initialWalkIsClockwise = Optional.absent();
		Optional<Integer> showLocationFooterOnFeed = Optional.absent();
		Optional<Long> initialWalkStartId = Optional.absent();
		Optional<Long> initialWalkEndId = Optional.absent();


		Activity activity = iabActivity.getActivity();

		// choose (trail) strings.xml / integers.xml if the trail picker is disabled, else the selector's tags
		if(activity.getResources().getBoolean(R.bool.intro_show_trail_picker) == false) {
			initialSelectorId = Long.parseLong(activity.getResources().getString(R.string.initialSelectorId));
			initialSelectorShortname = activity.getResources().getString(R.string.initialSelectorShortname);
			initialSelectorLongname = activity.getResources().getString(R.string.initialSelectorLongname);
			initialMapLatE6 = Optional.of(activity.getResources().getInteger(R.integer.initialMapLatE6));
			initialMapLonE6 = Optional.of(activity.getResources().getInteger(R.integer.initialMapLonE6));
			initialZoom = Optional.of((float)(activity.getResources().getInteger(R.integer.initialZoom)));
			isMainlineCircular = Optional.of(activity.getResources().getBoolean(R.bool.isMainlineCircular));
			initialWalkIsClockwise = Optional.of((activity.getResources().getBoolean(R.bool.initialWalkIsClockwise)) ? 1 : 0);
			showLocationFooterOnFeed = Optional.of((activity.getResources().getInteger(R.integer.showLocationFooterOnFeed)));
			initialWalkStartId = Optional.of(Long.parseLong(activity.getResources().getString(R.string.initialWalkStartId)));
			initialWalkEndId = Optional.of(Long.parseLong(activity.getResources().getString(R.string.initialWalkEndId)));
		}
		else {
			// With the picker enabled, values come from the selector; each TagUtils lookup returns
			// an Optional, so any tag may be missing.
			initialSelectorId = mSelector.getId();
			initialSelectorShortname = mSelector.getShortname();
			initialSelectorLongname = mSelector.getLongname();
			initialMapLatE6 = TagUtils.getIntByKey(mSelector.getTags(), "initialMapLatE6");
			initialMapLonE6 = TagUtils.getIntByKey(mSelector.getTags(), "initialMapLonE6");
			initialZoom = TagUtils.getFloatByKey(mSelector.getTags(), "initialZoom");
			isMainlineCircular = TagUtils.getBoolByKey(mSelector.getTags(), "isMainlineCircular");
			initialWalkIsClockwise = TagUtils.getIntByKey(mSelector.getTags(), "initialWalkIsClockwise");
			showLocationFooterOnFeed = TagUtils.getIntByKey(mSelector.getTags(), "showLocationFooterOnFeed");
			initialWalkStartId = TagUtils.getLongByKey(mSelector.getTags(), "initialWalkStartId");
			initialWalkEndId = TagUtils.getLongByKey(mSelector.getTags(), "initialWalkEndId");
		}

		// write to shared prefs
		SP.Editor e = SP.getDef().edit().putLong("SELECTED_TRAIL", initialSelectorId);

		// selector short name
		e.putString("SELECTED_SELECTOR_SHORTNAME", initialSelectorShortname);

		// map config
		if(initialMapLatE6.isPresent() && initialMapLonE6.isPresent() && initialZoom.isPresent()) {
			// Center and zoom are written only when all three are present, so a partial set leaves
			// the stored map position as it was.
			e.putInt("LAST_MAP_CENTER_LATE6", initialMapLatE6.get());
			e.putInt("LAST_MAP_CENTER_LONE6", initialMapLonE6.get());
			e.putFloat("LAST_MAP_ZOOM", initialZoom.get());
		}
		// An absent flag counts as not circular, so IS_MAINLINE_CIRCULAR is always overwritten.
		// The walk direction after it is written only when present, and only the value 1 maps to
		// Clockwise: 0 or 2 both give Anti-Clockwise.
		if(isMainlineCircular.isPresent() && isMainlineCircular.get() == true)
			e.putBoolean("IS_MAINLINE_CIRCULAR", true);
		else
			e.putBoolean("IS_MAINLINE_CIRCULAR", false);

		// walk direction
		if(initialWalkIsClockwise.isPresent())
			e.putString("SELECTED_CIRCLE_DIRECTION",
					(initialWalkIsClockwise.get() == 1)? "Clockwise":"Anti-Clockwise");

		// location footer
		boolean bShowLocationFooterOnFeed = true;
		// The footer is shown unless the value is exactly 0, so an absent value or any other
		// number, such as 2, stores true.
		if(showLocationFooterOnFeed.isPresent() && showLocationFooterOnFeed.get() == 0)
			bShowLocationFooterOnFeed = false;
		e.putBoolean("SHOW_LOCATION_FOOTER_ON_FEED", bShowLocationFooterOnFeed);

		// walk ids
		if(initialWalkStartId.isPresent() && initialWalkEndId.isPresent()) {
			// Start and end ids are stored only as a pair; otherwise both are removed so no
			// earlier endpoints remain.
			e.putLong("SELECTED_START_TOWN_ID", initialWalkStartId.get());
			e.putLong("SELECTED_END_TOWN_ID", initialWalkEndId.get());
		}
		else {
			e.remove("SELECTED_START_TOWN_ID");
			e.remove("SELECTED_END_TOWN_ID");
		}
		// Town names and the computed-walk flag are cleared in every case, so the walk has to be
		// chosen and computed again.
		e.remove("SELECTED_START_TOWN_NAME");
		e.remove("SELECTED_END_TOWN_NAME");
		e.remove("WALK_COMPUTED");

		// trail long name
		e.putString("SELECTED_SELECTOR_LONGNAME", initialSelectorLongname);

		// put the initial sync on hold for database maintenance
		e.putInt("INITIAL_SYNC_STATE", InitialSyncState.ON_HOLD_FOR_DB_MAINTENANCE);
		// apply writes asynchronously, but every change above, including the on-hold sync state,
		// goes through this one editor and lands together.
		e.apply();

		// stop the background sync service
		SyncUtils.StopService();

		// The reset runs on the USERINPUT_DB_WRITER thread group and receives the dialog, the
		// activity and the selector.
		NukeDatabaseTask nukeDatabaseTask = new NukeDatabaseTask(dialog, iabActivity, mSelector);
		nukeDatabaseTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
	}
}
