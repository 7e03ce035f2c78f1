/*
 * Adds a photo or PDF pick flow to a loader-backed screen. showPhotoPicker either opens the picker
 * at once or asks for storage access, and onRequestPermissionsResult continues the same flow once
 * the prompt is answered. onActivityResult routes the picker's answer to the subclass's
 * processPickedPhoto. Results are told apart only by the request code the subclass supplies, so it
 * must differ from every other result code the screen handles.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.taldatra.app.R;
import com.taldatra.app.util.Events.EventCrouton;

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.PermissionUtils;

/**
 * A loader-filled screen that lets the user pick a photo or PDF from the device: showPhotoPicker
 * asks for storage access where it is missing, opens the system picker, and hands the picked
 * file's URI to processPickedPhoto.
 */
public abstract class PhotoPickerFragment<D> extends DelayedEventFragment<D> {

    /** Request code of the storage permission prompt; the picker itself uses the subclass's code. */
    private static final int REQUEST_STORAGE = 3;
    /**
     * The same array is used for the check and for the request, so both always cover the same
     * permissions.
     */
    private static final String[] PERMISSION_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE"};

    /** Request code under which the picker's result comes back; distinct per screen. */
    protected abstract int getSelectPictureRequestCode();

    /** Called on the main thread with the picked file; heavy work belongs on a background task. */
    protected abstract void processPickedPhoto(Uri uri);

    public void showPhotoPicker() {
        // Before Android 6 the permission is granted at install, so only later versions ask.
        if (Build.VERSION.SDK_INT < 23 || PermissionUtils.hasSelfPermissions(getActivity(), PERMISSION_STORAGE)) {
            showPhotoPickerHavePermissions();
        } else {
            requestPermissions(PERMISSION_STORAGE, REQUEST_STORAGE);
        }
    }

    public void showPhotoPickerHavePermissions() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The chooser asks the user to pick an app each time instead of using a remembered
            // default.
            startActivityForResult(Intent.createChooser(intent, "Select photo"), getSelectPictureRequestCode());
        } catch (ActivityNotFoundException e) {
            // When no app can handle the pick, the user sees a message instead of the app
            // crashing.
            EventBus.getDefault().post(new EventCrouton("No app found to pick a photo with.", Style.ALERT));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes fall through, handled only by the superclass call above.
        if (requestCode == REQUEST_STORAGE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                showPhotoPickerHavePermissions();
            } else {
                // A denial ends the flow; the picker opens again only on a new showPhotoPicker
                // call.
                EventBus.getDefault().post(new EventCrouton(getResources().getString(R.string.permission_storage_rationale), Style.ALERT));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a URI leaves everything as it was.
        if (requestCode == getSelectPictureRequestCode() && resultCode == Activity.RESULT_OK) {
            // data may be null even on RESULT_OK, hence the guard before getData.
            final Uri uri = data == null ? null : data.getData();
            if (uri != null) {
                processPickedPhoto(uri);
            }
        }
    }
}
