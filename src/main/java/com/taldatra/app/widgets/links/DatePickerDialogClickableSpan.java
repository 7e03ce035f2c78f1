/*
 * A link-styled span that opens a date picker for a comment card. The picker starts on the card's
 * observed date, else its commit time, else today, and cannot go past today. The picked date is
 * sent to the listener given to the constructor.
 */
package com.taldatra.app.widgets.links;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class DatePickerDialogClickableSpan extends ClickableSpan {

    private CommentsAdapter.CommentCursorCard mCard;
    private DatePickerDialog.OnDateSetListener mOnDateSetListener;
    private Activity mActivity;

    public DatePickerDialogClickableSpan(CommentsAdapter.CommentCursorCard comment, DatePickerDialog.OnDateSetListener OnDateSetListener,
                                         Activity activity) {
        mCard = comment;
        mOnDateSetListener = OnDateSetListener;
        mActivity = activity;
    }

    /**
     * The base styling is applied first, then overridden with the Blue resource colour and no
     * underline.
     */
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(MyApplication.getInstance().getResources().getColor(R.color.Blue));
        ds.setUnderlineText(false);
    }

    public void onClick(View widget) {
        Calendar init = Calendar.getInstance();
        // Both values are epoch milliseconds. When both are null, init keeps the current time from
        // Calendar.getInstance.
        if (mCard.dateObserved != null) {
            init.setTimeInMillis(mCard.dateObserved);
        } else if (mCard.committime != null) {
            init.setTimeInMillis(mCard.committime);
        }

        DatePickerDialog dpd = DatePickerDialog.newInstance(mOnDateSetListener, init.get(Calendar.YEAR), init.get(Calendar.MONTH), init.get(Calendar.DAY_OF_MONTH));
        FragmentManager fm = mActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing any earlier dialog with the same tag in the same transaction keeps at most one
        // picker open. show adds the new one and commits the transaction.
        Fragment prev = fm.findFragmentByTag("Datepickerdialog");
        if (prev != null) {
            ft.remove(prev);
        }

        dpd.vibrate(false);
        // The maximum is the moment of the click, so future days are not selectable.
        dpd.setMaxDate(Calendar.getInstance());
        dpd.show(ft, "Datepickerdialog");
    }
}
