/*
 * Shows a login prompt: the rationale message, a "Not Now" button and the sign-in button owned by
 * a LoginHandler. The handler gets this fragment and the success callback. Activity results
 * reaching the fragment are forwarded to it, and onSuccess dismisses the dialog. The retained
 * instance keeps the same handler and button across activity recreation. showLoginDialog replaces
 * any dialog already shown under the dialog_login tag.
 */
package com.taldatra.app.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.taldatra.app.fragments.LoginHandlingFragment;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.handlers.LoginHandler;

public class LocalLoginDialog extends DialogFragment implements LoginHandlingFragment {

    private CharSequence mRationale;
    /**
     * Created once in the constructor and reused by every onCreateDialog call of this retained
     * instance.
     */
    private LoginHandler mLoginHandler;

    public LocalLoginDialog(CharSequence rationale, LoginSuccessCallback loginSuccessCallback) {
        super();
        mRationale = rationale;
        mLoginHandler = new LoginHandler(this, loginSuccessCallback);
        setRetainInstance(true);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        RelativeLayout rl = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        float density = getResources().getDisplayMetrics().density;
        // A 20 dp top margin converted to pixels: at density 2.0 it is 40 px.
        sp.setMargins(0, (int) (20 * density), 0, 0);
        mLoginHandler.getSignInButton().setLayoutParams(sp);
        // A view can have only one parent, and addView throws if the button still sits in the
        // layout of a previous dialog, for example after recreation, so it is detached first.
        if (mLoginHandler.getSignInButton().getParent() != null) {
            ViewGroup parent = (ViewGroup) mLoginHandler.getSignInButton().getParent();
            parent.removeView(mLoginHandler.getSignInButton());
        }
        rl.addView(mLoginHandler.getSignInButton());

        return new AlertDialog.Builder(getActivity())
                .setView(rl)
                .setMessage(mRationale)
                .setCancelable(true)
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Closes the dialog as a cancellation, the same as a back press, since the
                        // dialog is cancelable.
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onSuccess() {
        // dismiss() needs the fragment manager, which is null once the fragment is detached, so a
        // late success leaves nothing to dismiss.
        if (getFragmentManager() != null) {
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The sign-in flow's result reaches this fragment and is handed to the handler after the
        // default processing.
        mLoginHandler.passOnActivityResult(requestCode, resultCode, data);
    }

    public static void showLoginDialog(Activity activity, CharSequence rationale, LoginSuccessCallback loginSuccessCallback) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The old dialog is removed in the same transaction that show() adds the new one to and
        // commits.
        Fragment prev = fm.findFragmentByTag("dialog_login");
        if (prev != null) {
            ft.remove(prev);
        }
        LocalLoginDialog loginDialog = new LocalLoginDialog(rationale, loginSuccessCallback);
        loginDialog.show(ft, "dialog_login");
    }
}
