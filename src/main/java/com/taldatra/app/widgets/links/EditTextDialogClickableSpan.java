/*
 * A link-styled span that lets the user edit a comment card's display name. The click opens an
 * AlertDialog holding an EditText that starts with the card's current reporter name. The keyboard
 * opens by itself after a short delay. Ok hands the typed text to the OnTextSetListener. Cancel
 * and every dismissal close the soft keyboard.
 */
package com.taldatra.app.widgets.links;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.util.Keyboard;

public class EditTextDialogClickableSpan extends ClickableSpan {

    private CommentsAdapter.CommentCursorCard mCard;
    private OnTextSetListener mOnTextSetListener;
    private Activity mActivity;

    /**
     * Called only from the Ok button. It receives the field's text as typed, which may be an empty
     * string.
     */
    public interface OnTextSetListener {

        void onTextSet(String reporterName);
    }

    public EditTextDialogClickableSpan(CommentsAdapter.CommentCursorCard comment, OnTextSetListener onTextSetListener,
                                         Activity activity) {
        mCard = comment;
        mOnTextSetListener = onTextSetListener;
        mActivity = activity;
    }

    /**
     * Same styling as the other dialog spans: blue text, no underline.
     */
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(MyApplication.getInstance().getResources().getColor(R.color.Blue));
        ds.setUnderlineText(false);
    }


    public void onClick(View widget) {
        // A null reporter name starts the field empty.
        String init = "";
        if (mCard.reporterName != null) {
            init = mCard.reporterName.toString();
        }

        LayoutInflater inflat =
                (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout's root must itself be an EditText for this cast to succeed. It is inflated
        // without a parent because the dialog becomes its parent through setView.
        final EditText et = (EditText) inflat.inflate(R.layout.edit_text, null);

        et.setText(init);
        // Places the cursor after the existing text, so typing appends.
        et.setSelection(init.length());

        et.requestFocus();
        // The 200 ms delay lets the dialog show before the field is touched. The down and up
        // events at the same instant form a tap, which raises the soft keyboard without the user
        // tapping the field.
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                /// auto open keyboard
                et.dispatchTouchEvent(
                        MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN,
                                Integer.MAX_VALUE,
                                Integer.MAX_VALUE,
                                0
                        )
                );
                et.dispatchTouchEvent(
                        MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP,
                                Integer.MAX_VALUE,
                                Integer.MAX_VALUE,
                                0
                        )
                );
            }}, 200);


        new AlertDialog.Builder(mActivity)
                .setTitle("Pick a Display Name:")
                .setView(et)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Ok does not close the keyboard itself; the dismiss listener that
                                // follows does.
                                mOnTextSetListener.onTextSet(et.getText().toString());
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // On Cancel the keyboard is closed here and again by the dismiss listener;
                    // closing twice is harmless for the result.
                    public void onClick(DialogInterface dialog, int whichButton) {
                                Keyboard.close(et);
                            }})
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Runs for every way the dialog closes, including Back and touches
                                // outside. Both the field and the activity are closed, so no
                                // keyboard stays up after the dialog is gone.
                                Keyboard.close(et);
                                Keyboard.close(mActivity);

                            }
                        }
                 ).show();



    }
}
