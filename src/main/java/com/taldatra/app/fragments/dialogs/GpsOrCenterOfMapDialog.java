/*
 * Lets the user pick where a new point of the given detail type goes: either the current centre of
 * the map camera or the last own location saved in preferences. Both buttons turn the chosen
 * coordinate into whole microdegrees and call proceed. proceed resets the stored detail selection,
 * asks for the regular fragment and posts a sticky add-point event. The dialog then dismisses
 * itself. showDialog replaces any earlier instance shown under the same tag.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventAddPointAt;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.SP;

import org.greenrobot.eventbus.EventBus;

public class GpsOrCenterOfMapDialog extends DialogFragment {

    /**
     * Detail type written into preferences as its converted int and carried in the add-point
     * event.
     */
    private final DetailTypeEnum mType;

    public GpsOrCenterOfMapDialog(DetailTypeEnum type) {
        super();
        // A retained instance survives activity recreation, so mType is kept without being saved
        // to a Bundle.
        setRetainInstance(true);
        mType = type;
    }

    /**
     * Resets the stored detail to an empty selection (id, version and MP set to 0, marked as last
     * version) of type mType; apply() writes the preferences asynchronously.
     */
    private void proceed(int late6, int lone6) {
        //clear the detail
        SP.getDef().edit()
                .putLong("DETAIL_ID", 0)
                .putLong("DETAIL_VERSION", 0)
                .putInt("DETAIL_TYPE", mType.convert())
                .putBoolean("DETAIL_ISLASTVERSION", true)
                .putLong("DETAIL_MP", 0)
                .apply();
        EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 0, Optional.absent(), Optional.absent(), null, Optional.absent()));
        // Sticky, so a subscriber that registers after this post still receives the coordinates,
        // for example one in the fragment shown by the event posted just before.
        EventBus.getDefault().postSticky(new EventAddPointAt(late6, lone6, mType));
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.gps_or_center, null);
        view.findViewById(R.id.centerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map fragment is looked up under the tag "0"; if it is absent, both
                // coordinates stay 0.
                GoogleMapFragment gf = (GoogleMapFragment) getFragmentManager().findFragmentByTag(String.valueOf(0));
                int late6 = 0;
                int lone6 = 0;
                if (gf != null) {
                    // Degrees times 1E6, truncated toward zero by the cast: 47.1234567 gives
                    // 47123456 and -12.3456789 gives -12345678.
                    late6 = (int) (gf.getExtendedMap().getCameraPosition().target.latitude * 1E6);
                    lone6 = (int) (gf.getExtendedMap().getCameraPosition().target.longitude * 1E6);
                }
                proceed(late6, lone6);
                GpsOrCenterOfMapDialog.this.dismiss();
            }
        });
        view.findViewById(R.id.gpsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved own location in microdegrees; if none was ever stored, the default 0,0 is
                // used.
                int late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
                int lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
                proceed(late6, lone6);
                GpsOrCenterOfMapDialog.this.dismiss();
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(true)
                .create();
        return dialog;
    }


    public static void showDialog(Activity activity, DetailTypeEnum type) {
        FragmentManager fm = activity.getFragmentManager();
        // The old dialog is removed in the same transaction that show() adds the new one to and
        // commits.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_gps_or_center");
        if (prev != null) {
            ft.remove(prev);
        }
        GpsOrCenterOfMapDialog gpsOrCenterDialog = new GpsOrCenterOfMapDialog(type);
        gpsOrCenterDialog.show(ft, "dialog_gps_or_center");
    }
}
