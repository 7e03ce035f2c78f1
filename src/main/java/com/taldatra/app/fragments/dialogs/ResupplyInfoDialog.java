/*
 * Shows the resupply_info layout in a cancelable AlertDialog that closes from its CLOSE button.
 * showDialog removes any dialog already tagged "resupply_info_dialog" in the same transaction that
 * shows a new one, so only one stays open.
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
import android.widget.Button;

import com.taldatra.app.R;

public class ResupplyInfoDialog extends DialogFragment {


    /**
     * Default constructor
     */
    public ResupplyInfoDialog() {
        // Keeps the fragment instance across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.e("e", "onCreateDialog");
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View rootView = inflater.inflate(R.layout.resupply_info_dialog, null);
        // Only a positive button is set; its null listener is replaced once the dialog is shown.
        AlertDialog.Builder bD = new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .setCancelable(true)
                .setPositiveButton("CLOSE", null);
        final AlertDialog dialog = bD.create();

        // Buttons can be fetched only after the dialog is shown, so click handlers are attached
        // here; each calls the fragment's dismiss, which removes the fragment as well.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });


                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });




            }


        });


        return dialog;
    }


    /**
     * Needs an Activity whose fragment manager hosts the dialog under the tag
     * "resupply_info_dialog".
     */
    public static void showDialog(final Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("resupply_info_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        new ResupplyInfoDialog().show(ft, "resupply_info_dialog");
    }




}
