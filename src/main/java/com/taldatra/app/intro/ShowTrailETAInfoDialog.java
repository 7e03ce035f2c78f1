/*
 * Shows a dialog about a trail that is not yet available, with its long name as the header and,
 * when its tags hold an eta value, a message naming that time. showDialog stores the activity and
 * selector, removes any dialog already shown under the same tag and shows a new one in that same
 * transaction. onCreateDialog builds the view from the stored selector, or from the one in the
 * arguments when the static field is empty. The dialog has its own close button and a black window
 * background, and when it is shown its image is resized to keep the bitmap's proportions.
 */
package com.taldatra.app.intro;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Selector;

/**
 * Activity and selector are held statically; showDialog must set them before the dialog is built.
 * The selector is also kept in the arguments, for a dialog restored after the process was killed.
 */
public class ShowTrailETAInfoDialog extends DialogFragment {

    private static Activity mActivity = null;
    private static Selector mSelector = null;

    public ShowTrailETAInfoDialog() {
        super();
        // A retained instance survives configuration changes instead of being rebuilt.
        setRetainInstance(true);
    }

    @Override
    public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.intro_show_trail_eta_info_dialog, null);

        final TextView header = (TextView) view.findViewById(R.id.header);
        if (mSelector == null && getArguments() != null) {
            mSelector = (Selector) getArguments().getSerializable("selector");
        }
        // From here on mSelector must be non-null, whether set by showDialog or taken from the
        // arguments.
        header.setText(mSelector.getLongname());
        final TextView text = (TextView) view.findViewById(R.id.text);

        final Optional<String> eta = TagUtils.getStringByKey(mSelector.getTags(), "eta");
        // Without an eta tag the text view keeps the text from its layout.
        if(eta.isPresent()) {
            text.setText("We are working hard to bring this trail to you. Please check back in " + eta.get() + " !");
        }

        final AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(view.getContext(), R.style.DialogAnimated)).
                setView(view).
                setCancelable(true).
                create();

        final Button button = (Button)view.findViewById(R.id.button);
        // The layout's own button closes the dialog directly.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowTrailETAInfoDialog.this.dismiss();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShowTrailETAInfoDialog.this.dismiss();
                    }
                });
            }
        });

        // Together with setCancelable(true), both back and a tap outside close the dialog.
        dialog.setCanceledOnTouchOutside(true);

        Drawable d = new ColorDrawable(Color.BLACK);
        // Alpha 255 makes the black background fully opaque.
        d.setAlpha(255);
        dialog.getWindow().setBackgroundDrawable(d);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Size the image and its container to the image width, keeping the bitmap's aspect ratio.
                final View ll = dialog.findViewById(R.id.rl);
                final ImageView image = (ImageView) dialog.findViewById(R.id.iv);
                Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.dscf4031 );
                float imageWidthInPX = image.getWidth();
                // The height keeps the bitmap's ratio at the image view's current width; for
                // example a 4000 x 3000 bitmap in a 600 px wide view gives 600 x 450.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(imageWidthInPX), Math.round(bitmap.getHeight() * imageWidthInPX / bitmap.getWidth()));
                image.setLayoutParams(layoutParams);
                // The same params object is given to the image and its container, so both get that
                // size.
                ll.setLayoutParams(layoutParams);
            }
        });

        // The window attributes object is changed in place to wrap content and centre the window.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        return dialog;
    }

    public static void showDialog(final Activity activity, final Selector selector) {

        // These static fields are read by onCreateDialog, so they must be set before show is
        // called.
        mActivity = activity;
        mSelector = selector;

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = mActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("show_trail_eta_info_dialog");
        // Removing the old dialog and showing the new one in a single transaction leaves at most
        // one dialog under this tag.
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        ShowTrailETAInfoDialog d = new ShowTrailETAInfoDialog();
        Bundle args = new Bundle();
        // Kept in the arguments as well, so a restored dialog can rebuild its selector without the
        // static field.
        args.putSerializable("selector", selector);
        d.setArguments(args);
        // Set before show, so the dialog is created without a title and with the FullBleedDialog
        // style.
        d.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullBleedDialog);
        d.show(ft, "show_trail_eta_info_dialog");
    }

}
