/*
 * Runs the settings screen. Every shown value is read from the default preferences, and user
 * choices are written straight back. A preference listener reacts to changes by restarting the
 * town name loaders or calling refresh. onActivityCreated wires the listener, buttons and spinners
 * first, then fills the view and starts the loaders, so everything is bound before the first load
 * arrives. Slow work runs on background thread groups and reports back through EventBus messages:
 * the walk computation, the display name save, the data move and the profile photo save. The photo
 * flow starts with an EventBus event, goes through the superclass's permission and picker steps,
 * and ends in SaveProfilePhotoTask.
 */
package com.taldatra.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.asynctasks.ComputeWalkMileagesTask;
import com.taldatra.app.asynctasks.ComputeWalkMileagesTaskInput;
import com.taldatra.app.asynctasks.FailureCallback;
import com.taldatra.app.asynctasks.MoveAppDataTask;
import com.taldatra.app.asynctasks.SaveDisplaynameTask;
import com.taldatra.app.asynctasks.SuccessCallback;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventShowProfilePhotoPicker;
import com.taldatra.app.util.ExifUtil;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Settings (fragment 8): the account (display name, profile photo, sign in or out), the trail and
 * the stretch of it being walked, units, mobile data, where the app keeps its data, and the
 * licences and changelog. Buttons that change screens or the account call MainActivity's onClick
 * handlers from the layout; loaders 21 and 22 fetch the names of the start and end towns.
 */
public class SettingsFragment extends PhotoPickerFragment<Cursor> {

    /**
     * onCreateLoader and onLoadFinishedAfterDrawerClose tell start and end apart only by these
     * ids, so the two must stay distinct from each other and from any other loader of this
     * fragment.
     */
    private static final int LOADER_TOWN_NAME_START = 21;
    private static final int LOADER_TOWN_NAME_END = 22;

    /**
     * The walk computation running, if any; ComputeWalkMileagesTask clears it once it has stored
     * its result.
     */
    public static ComputeWalkMileagesTask mComputeWalkMileagesTask = null;

    /** Shown by MoveAppDataTask while the data moves; kept here so a second run reuses it. */
    public ProgressDialog mMoveToSDCardProgressDialog = null;

    /** Storage choice to revert to when the user declines a move. */
    private int mStorageDirPosition = -1;

    /**
     * Recomputes the walk between the chosen start and end towns on the selected trail, in the
     * chosen direction where the trail is a loop. A computation still running is dropped for the
     * new one.
     */
    public static void recomputeMileages() {
        // cancel(true) also interrupts the running thread, and the field is then overwritten, so
        // only the newest run stays reachable from here.
        if (mComputeWalkMileagesTask != null) {
            mComputeWalkMileagesTask.cancel(true);
        }
        // A direction is passed only on a circular trail: absent on a line, otherwise true for
        // "Clockwise" and false for any other stored string, "Anti-Clockwise" included.
        final Optional<Boolean> clockwise = SP.getDef().getBoolean("IS_MAINLINE_CIRCULAR", Constants.DEFAULT_IS_MAINLINE_CIRCULAR)
                ? Optional.of("Clockwise".equals(SP.getDef().getString("SELECTED_CIRCLE_DIRECTION", Constants.DEFAULT_CIRCLE_DIRECTION)))
                : Optional.<Boolean>absent();
        // The input is built from preference values read now, so later preference changes take
        // effect only through another call; unset ids fall back to their Constants defaults.
        mComputeWalkMileagesTask = new ComputeWalkMileagesTask(new ComputeWalkMileagesTaskInput(
                SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID),
                SP.getDef().getLong("SELECTED_START_TOWN_ID", Constants.DEFAULT_START_END_TOWN_ID),
                SP.getDef().getLong("SELECTED_END_TOWN_ID", Constants.DEFAULT_START_END_TOWN_ID),
                clockwise));
        mComputeWalkMileagesTask.executeOnThreadGroup(ThreadGroup.MILEAGE_CALCULATOR);
    }

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_settings;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.settings;
    }

    @Override
    public int menuResourceId() {
        return R.menu.settings;
    }

    @Override
    public int fragmentLevel() {
        return 1;
    }

    @Override
    public int fragmentNumber() {
        return 8;
    }

    @Override
    public boolean loggedInUsersOnly() {
        // Signed-out users may open the screen too; refresh then shows them the create account row
        // instead of the account fields.
        return false;
    }

    @Override
    protected int getSelectPictureRequestCode() {
        // PhotoPickerFragment.onActivityResult matches this code to hand the picked file to
        // processPickedPhoto.
        return 12346;
    }

    /**
     * Nothing to keep: every value shown here lives in the preferences and is read again by
     * refresh and the spinner bindings.
     */
    @Override
    protected void saveState() {
    }

    /**
     * Nothing to restore, for the same reason: every shown value is read back from the
     * preferences.
     */
    @Override
    protected void resumeState() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mSPListener is a field declared outside this class; it is assigned here before
        // super.onActivityCreated runs at the end.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A SELECTED_TRAIL change matches both of the first two checks, which is why they
                // are separate ifs and not else-if: both town names reload.
                if (key.equals("SELECTED_START_TOWN_ID") || key.equals("SELECTED_TRAIL")) {
                    getLoaderManager().restartLoader(LOADER_TOWN_NAME_START, null, SettingsFragment.this);
                }
                if (key.equals("SELECTED_END_TOWN_ID") || key.equals("SELECTED_TRAIL")) {
                    getLoaderManager().restartLoader(LOADER_TOWN_NAME_END, null, SettingsFragment.this);
                }
                // These keys only change what refresh draws; "image" is written by
                // SaveProfilePhotoTask.onPostExecute, so a new photo redraws here.
                if (key.equals("SELECTED_SELECTOR_LONGNAME") || key.equals("IS_MAINLINE_CIRCULAR") || key.equals("image")) {
                    refresh();
                }
            }
        };

        // Only this button starts a save, so typing alone never writes a name.
        getView().findViewById(R.id.settings_save_displayname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDisplayname();
            }
        });
        // The spinners read their own preferences and need the view, so they are bound here,
        // before refresh and before the loaders start.
        bindUnitSpinners();
        bindStorageSpinner();
        ((TextView) getView().findViewById(R.id.settings_version)).setText(
                getString(R.string.settings_version, Utils.getVersionName(getActivity())));

        refresh();
        prepareActionBar();
        // initLoader reuses an existing loader with the same id, while the preference listener
        // uses restartLoader to force a new query.
        getLoaderManager().initLoader(LOADER_TOWN_NAME_START, null, this);
        getLoaderManager().initLoader(LOADER_TOWN_NAME_END, null, this);
        // The superclass runs last, when the view is already fully bound.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Brings the account and trail rows up to date: signed in shows the name, photo, photo and
     * logout buttons; signed out shows only the create account button.
     */
    public void refresh() {
        // refresh is also reached from the preference listener and from the failed name save,
        // which can run after the view is gone.
        if (getView() == null) {
            return;
        }
        final boolean loggedIn = Utils.isUserLoggedIn();
        getView().findViewById(R.id.settings_logged_in).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.settings_create_account).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        if (loggedIn) {
            // The stored id picks whose circle photo is drawn; DEFAULT_ME_ID is used when none is
            // stored.
            final long meId = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
            ((EditText) getView().findViewById(R.id.settings_displayname)).setText(SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME));
            ((ImageView) getView().findViewById(R.id.settings_profile_photo)).setImageBitmap(
                    ProfilePictures.getInstance().getCircleCenterCrop(meId, ProfilePictures.Size.FULL));
        }
        ((TextView) getView().findViewById(R.id.settings_trail_name)).setText(
                SP.getDef().getString("SELECTED_SELECTOR_LONGNAME", ""));
        // The walking direction only means something on a trail that is a loop.
        getView().findViewById(R.id.settings_direction_row).setVisibility(
                SP.getDef().getBoolean("IS_MAINLINE_CIRCULAR", Constants.DEFAULT_IS_MAINLINE_CIRCULAR) ? View.VISIBLE : View.GONE);
    }

    private void saveDisplayname() {
        // The text is trimmed, so a name made only of spaces counts as empty and is refused.
        final EditText editText = (EditText) getView().findViewById(R.id.settings_displayname);
        final String displayname = editText.getText().toString().trim();
        // The keyboard closes before either early return, so it also closes when a name is refused
        // or unchanged.
        Keyboard.close(getActivity());
        if (TextUtils.isEmpty(displayname)) {
            EventBus.getDefault().post(new EventCrouton("Please enter a name.", Style.ALERT));
            return;
        }
        // An unchanged name starts no task and shows no message.
        if (displayname.equals(SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME))) {
            return;
        }
        // The name is stored only in onSuccess, so after a failure the old name stays stored, and
        // refresh in onFailure puts it back into the field.
        new SaveDisplaynameTask(displayname, new SuccessCallback() {
            @Override
            public void onSuccess() {
                // MainActivity refreshes this screen when the stored name changes.
                SP.getDef().edit().putString("displayname", displayname).apply();
                EventBus.getDefault().post(new EventCrouton("Name saved.", Style.CONFIRM));
            }
        }, new FailureCallback() {
            @Override
            public void onFailure() {
                EventBus.getDefault().post(new EventCrouton("Could not save the name.", Style.ALERT));
                refresh();
            }
        }).executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER);
    }

    /** Receives the choice a settings spinner was moved to. */
    private interface ChoiceListener {
        void chosen(int position);
    }

    /**
     * Fills a spinner with labels and shows the stored choice; the listener hears only changes
     * away from that choice, not the spinner's first report of it.
     */
    private void bindChoice(int spinnerId, String[] labels, final int selected, final ChoiceListener listener) {
        // Builds a fresh adapter from the given labels on every call; labels and positions line up
        // one to one.
        final Spinner spinner = (Spinner) getView().findViewById(spinnerId);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.coordinates_spinner_collapsed, labels);
        adapter.setDropDownViewResource(R.layout.coordinates_spinner_item);
        spinner.setAdapter(adapter);
        // The stored choice is set without animation before the listener is attached.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // mCurrent starts at the stored choice, so the spinner's own first report of that
            // position, sent after layout, is ignored.
            private int mCurrent = selected;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: stored choice 1; the first report of 1 is ignored; the user picks 0, so
                // mCurrent becomes 0 and the listener fires once; a later report of 0 is ignored
                // again.
                if (position != mCurrent) {
                    mCurrent = position;
                    listener.chosen(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Units and coordinate format are stored as the codes their readers compare against: the
     * spinner position is the code.
     */
    private void bindUnitSpinners() {
        // The initial position is read from the same key the listener writes, so the spinner
        // always opens on the stored code.
        bindChoice(R.id.settings_distance, getResources().getStringArray(R.array.settings_distance_units),
                SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE), new ChoiceListener() {
                    @Override
                    public void chosen(int position) {
                        SP.getDef().edit().putInt("SELECTED_DISTANCE", position).apply();
                    }
                });
        bindChoice(R.id.settings_elevation, getResources().getStringArray(R.array.settings_elevation_units),
                SP.getDef().getInt("SELECTED_ELEVATION", Constants.DEFAULT_ELEVATION), new ChoiceListener() {
                    @Override
                    public void chosen(int position) {
                        SP.getDef().edit().putInt("SELECTED_ELEVATION", position).apply();
                    }
                });
        bindChoice(R.id.settings_coordinates, getResources().getStringArray(R.array.settings_coordinate_formats),
                SP.getDef().getInt("SELECTED_COORDINATES", Constants.DEFAULT_SELECTED_COORDINATES), new ChoiceListener() {
                    @Override
                    public void chosen(int position) {
                        SP.getDef().edit().putInt("SELECTED_COORDINATES", position).apply();
                    }
                });
        // Position 0 is "WiFi + Mobile", as on the trail confirmation dialog.
        bindChoice(R.id.settings_mobile_data, getResources().getStringArray(R.array.settings_mobile_data),
                SP.getDef().getBoolean("DOWNLOAD_OVER_3G", Constants.DEFAULT_DOWNLOAD_OVER_3G) ? 0 : 1, new ChoiceListener() {
                    @Override
                    public void chosen(int position) {
                        // Position 0 stores true and position 1 stores false; the initial
                        // selection maps back the same way, true to 0.
                        SP.getDef().edit().putBoolean("DOWNLOAD_OVER_3G", position == 0).apply();
                    }
                });
        final String[] directions = getResources().getStringArray(R.array.settings_directions);
        // Any stored direction other than "Clockwise" shows as position 1.
        bindChoice(R.id.settings_direction, directions,
                "Clockwise".equals(SP.getDef().getString("SELECTED_CIRCLE_DIRECTION", Constants.DEFAULT_CIRCLE_DIRECTION)) ? 0 : 1, new ChoiceListener() {
                    @Override
                    public void chosen(int position) {
                        // ComputeWalkMileagesTask compares the stored value with "Clockwise".
                        SP.getDef().edit().putString("SELECTED_CIRCLE_DIRECTION", position == 0 ? "Clockwise" : "Anti-Clockwise").apply();
                        // Changing the direction recomputes the walk at once; the unit spinners
                        // start no recomputation.
                        recomputeMileages();
                    }
                });
    }

    /**
     * Lists the places the data can live; picking another asks before MoveAppDataTask copies the
     * data there and restarts the app.
     */
    private void bindStorageSpinner() {
        // dirs, labels and spinner positions line up index for index, so a position picks its
        // MountPoint directly.
        final List<MountPoint> dirs = Mounts.getAllMounts(MyApplication.getInstance().getApplicationContext());
        final String[] labels = new String[dirs.size()];
        final String root = Mounts.getRoot();
        for (int i = 0; i < dirs.size(); i++) {
            labels[i] = dirs.get(i).getPrettyString().toString();
            // The current root is found by exact path comparison; a later match overwrites an
            // earlier one, and with no match mStorageDirPosition stays -1 and no selection is set.
            if (dirs.get(i).path.equals(root)) {
                mStorageDirPosition = i;
            }
        }
        final Spinner spinner = (Spinner) getView().findViewById(R.id.storageDirSpinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.storage_spiner_collapsed_intro, labels);
        adapter.setDropDownViewResource(R.layout.storage_spinner_item);
        spinner.setAdapter(adapter);
        if (mStorageDirPosition >= 0) {
            spinner.setSelection(mStorageDirPosition, false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A report of the current position opens no dialog; this includes the spinner's
                // first report after layout.
                if (position != mStorageDirPosition) {
                    confirmMove(spinner, dirs.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The dialog is not cancelable, so it closes only through its two buttons: the data moves or
     * the spinner is reset.
     */
    private void confirmMove(final Spinner spinner, final MountPoint to) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.settings_move_data_confirm, to.path))
                .setCancelable(false)
                .setPositiveButton(R.string.settings_move_data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The move runs from the current root to the chosen mount; the task also
                        // gets this fragment, the dialog and the spinner.
                        new MoveAppDataTask(new File(Mounts.getRoot()), new File(to.path), SettingsFragment.this, dialog, spinner)
                                .executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mStorageDirPosition is unchanged here, so the listener's report of the
                        // restored position opens no new dialog.
                        spinner.setSelection(mStorageDirPosition, false);
                    }
                })
                .show();
    }

    /**
     * The name of a town at its latest version; loaders 21 and 22 differ only in the preference
     * naming the town.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 21 reads the start town id, and any other id reads the end town id.
        final long townId = SP.getDef().getLong(id == LOADER_TOWN_NAME_START ? "SELECTED_START_TOWN_ID" : "SELECTED_END_TOWN_ID",
                Constants.DEFAULT_START_END_TOWN_ID);
        // rowid is aliased to _id, the column cursor adapters expect. The query takes the 'name'
        // tag of the town at the highest version found in relations for that id, so the same id is
        // bound to both placeholders.
        return new CursorLoader(getActivity(), MasterContract.Tags.CONTENT_URI, new String[]{"rowid _id", "v"},
                "k='name' AND target_id=? AND target_version=(SELECT MAX(version) FROM relations WHERE id=?)",
                new String[]{String.valueOf(townId), String.valueOf(townId)}, null);
    }

    @Override
    protected void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor cursor) {
        // Load results can arrive after the view is destroyed.
        if (getView() == null) {
            return;
        }
        final TextView target = (TextView) getView().findViewById(
                loader.getId() == LOADER_TOWN_NAME_START ? R.id.settings_start_point : R.id.settings_end_point);
        // A town not synced yet has no name to show.
        String name = getString(R.string.settings_town_unknown);
        // Only the first row is used; a null, closed or empty cursor keeps the unknown-town text.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("v"));
        }
        target.setText(name);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /** Posted by MainActivity's change photo button. */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowProfilePhotoPicker ev) {
        // The event is dropped for signed-out users, which matches refresh hiding the account rows
        // from them.
        if (Utils.isUserLoggedIn()) {
            showPhotoPicker();
        }
    }

    /**
     * Makes the picked picture the profile photo: it becomes the user's image resource (which
     * syncs up with the user) and the locally kept "image" that the drawer, map and profile show.
     */
    @Override
    protected void processPickedPhoto(final Uri uri) {
        // The user id is read now, on the main thread, so the photo is saved for the account
        // signed in when it was picked.
        new SaveProfilePhotoTask(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)).executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER, uri);
    }

    /** Scales and turns the picked picture upright off the main thread, then stores it. */
    private static final class SaveProfilePhotoTask extends ThreadPoolAsyncTask<Uri, Void, byte[]> {
        /** Longest side of the stored photo, plenty for the largest circle it is shown in. */
        private static final int SIZE_PX = 512;
        /**
         * Id read on the main thread and used both for the database write and for the cache
         * eviction afterwards.
         */
        private final long mUserId;

        SaveProfilePhotoTask(long userId) {
            mUserId = userId;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the work starts, so the message shows at once.
            EventBus.getDefault().post(new EventCrouton("Processing photo ...", Style.INFO));
        }

        @Override
        protected byte[] doInBackground(Uri... uris) {
            try {
                // The decoded bitmap may still exceed SIZE_PX on its longest side, which the scale
                // below handles.
                Bitmap bitmap = ExifUtil.readSubsampledBitmapFromUri(uris[0], SIZE_PX, SIZE_PX);
                if (bitmap == null) {
                    EventBus.getDefault().post(new EventCrouton("Format not recognized ...", Style.ALERT));
                    return null;
                }
                final int rotation = ExifUtil.getRotationDegrees(ExifUtil.getExifOrientation(uris[0]));
                // Example: a 1024x768 decode gives 512/1024 = 0.5 and a 512x384 result; a 400x300
                // decode gives 512/400, capped at 1, so it is never enlarged.
                final float scale = Math.min(1f, (float) SIZE_PX / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                // An upright picture that is already small enough is used as decoded, without a
                // copy.
                if (rotation != 0 || scale < 1f) {
                    final Matrix matrix = new Matrix();
                    // Scale comes first and rotation second; createBitmap applies both in one
                    // pass, and with filter true the scaled pixels are smoothed.
                    matrix.postScale(scale, scale);
                    matrix.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // These exact JPEG bytes (quality 90) are stored with the user and also returned
                // for the local "image" copy, so both hold the same picture.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                final byte[] jpeg = bos.toByteArray();

                final User user = new UserWrapper().read(mUserId, Optional.<Long>absent(), true, true, ReadType.USER, true, true);
                if (user == null) {
                    EventBus.getDefault().post(new EventCrouton("Could not change the photo.", Style.ALERT));
                    return null;
                }
                // The old picture is deleted, as DeleteResourceTask deletes a photo, so that the
                // new one is the user's only image.
                if (user.getResources() != null) {
                    for (Resource r : user.getResources()) {
                        // Only live image resources are marked: each gets the current time as its
                        // deletion time and its version raised by one.
                        if (Utils.isImageMime(r.getMime()) && r.getDeleted() == 0) {
                            r.setDeleted(System.currentTimeMillis());
                            r.setVersion(r.getVersion() + 1);
                        }
                    }
                }
                // The body hash is the MD5 of the same bytes that form the body.
                user.addToResources(new Resource().setMime("image/jpeg")
                        .setFull(new Data().setBody(jpeg).setBodyHash(Utils.computeMD5(jpeg))));
                final ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
                // The user's changes are collected in oplist and applied below as one batch on
                // this worker thread.
                new UserWrapper(user).write(oplist, WriteParams.USER_META_ONLY);
                // When the batch fails, the alert is posted and onPostExecute gets null, so
                // neither the cache nor the "image" preference changes.
                if (!Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD)) {
                    EventBus.getDefault().post(new EventCrouton("Could not change the photo.", Style.ALERT));
                    return null;
                }
                return jpeg;
            } catch (IOException | OperationApplicationException | RemoteException | IllegalArgumentException e) {
                EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] jpeg) {
            if (jpeg != null) {
                // The eviction comes before the "image" write, so it has already run by the time
                // listeners of that key redraw.
                ProfilePictures.getInstance().evictIdFromCache(mUserId);
                // Listeners of "image" (drawer header, map marker, this screen) redraw from it.
                SP.getDef().edit().putBlob("image", jpeg).apply();
                EventBus.getDefault().post(new EventCrouton("Photo changed.", Style.CONFIRM));
            }
        }
    }
}
