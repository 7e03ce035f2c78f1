/*
 * Shows a star-rating prompt built from a Builder and records the user's answer in the default
 * shared preferences. A rating, "Never" and "Maybe later" each write one key, and the check
 * methods read those keys back, so the caller can decide whether to prompt before showing
 * anything. A rating is compared with the threshold and handed to the listener for its side. A low
 * rating with no listener swaps the button row for a feedback form, whose submit passes the
 * trimmed text to the form listener.
 */
package com.taldatra.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.SP;

/**
 * Asks the user to rate the app with stars. A rating at or above the threshold goes to the
 * "cleared" listener (the store page), a lower one to the "failed" listener or, without one, to a
 * short feedback form. "Maybe later" holds the prompt back for a number of days, "Never" for good;
 * once the user has rated, the prompt is not offered again.
 */
public class RatingDialog extends AppCompatDialog {
    /**
     * Boolean key, set both by "Never" and by any rating; checkIfUserChoseShowNever reads it.
     */
    private static final String SP_SHOW_NEVER = "RATING_DIALOG_SHOW_NEVER";
    /**
     * Millisecond time of the last "Maybe later". 0, the default on reading, means it was never
     * chosen.
     */
    private static final String SP_MAYBE_LATER_TIME = "RATING_DIALOG_MAYBE_LATER_TIME";
    /**
     * 86,400,000 ms, held as a long so that days * DAY_MS is computed in long arithmetic.
     */
    private static final long DAY_MS = 24L * 3600L * 1000L;

    private final Builder mBuilder;

    /**
     * Private: instances come only from Builder.build, and the dialog reads the builder's fields
     * through the reference it keeps.
     */
    private RatingDialog(Builder builder) {
        super(builder.mContext);
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views can only be found after the layout is set; colours are applied only where the
        // builder set one.
        setContentView(R.layout.rating_dialog);

        TextView title = (TextView) findViewById(R.id.rating_dialog_title);
        title.setText(mBuilder.mTitle);
        applyTextColor(title, mBuilder.mTitleTextColor);

        Button later = (Button) findViewById(R.id.rating_dialog_later);
        applyTextColor(later, mBuilder.mPositiveButtonTextColor);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes in the background; the stored time is what
                // checkShowMaybeLaterDelay measures from.
                SP.getDef().edit().putLong(SP_MAYBE_LATER_TIME, System.currentTimeMillis()).apply();
                dismiss();
            }
        });

        Button never = (Button) findViewById(R.id.rating_dialog_never);
        applyTextColor(never, mBuilder.mNegativeButtonTextColor);
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SP.getDef().edit().putBoolean(SP_SHOW_NEVER, true).apply();
                dismiss();
            }
        });

        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_dialog_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Ignores rating changes made by code, so only a user's tap counts as an answer.
                if (fromUser) {
                    onRated(rating);
                }
            }
        });

        final EditText feedback = (EditText) findViewById(R.id.rating_dialog_feedback_text);
        findViewById(R.id.rating_dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so text of only spaces counts as empty and shows the hint as an error
                // instead of closing the dialog.
                String text = feedback.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    feedback.setError(getContext().getString(R.string.rating_dialog_feedback_hint));
                    return;
                }
                // Without a form listener the text is dropped, and the dialog still closes.
                if (mBuilder.mFormListener != null) {
                    mBuilder.mFormListener.onFormSubmitted(text);
                }
                dismiss();
            }
        });
    }

    private void onRated(float rating) {
        // The user has answered, so the prompt is not offered again.
        SP.getDef().edit().putBoolean(SP_SHOW_NEVER, true).apply();
        // With the default threshold of 5, only five stars clear it; 4.5 goes to the failed side.
        boolean thresholdCleared = rating >= mBuilder.mThreshold;
        if (thresholdCleared) {
            // The dialog is not dismissed on this path, so the cleared listener must close it if
            // it should close.
            if (mBuilder.mClearedListener != null) {
                mBuilder.mClearedListener.onThresholdCleared(this, rating, true);
            } else {
                dismiss();
            }
        } else if (mBuilder.mFailedListener != null) {
            // As on the cleared side, the dialog stays open unless the failed listener dismisses
            // it.
            mBuilder.mFailedListener.onThresholdFailed(this, rating, false);
        } else {
            // The form replaces the buttons within the same dialog, which stays open until a
            // non-empty submit.
            findViewById(R.id.rating_dialog_feedback).setVisibility(View.VISIBLE);
            findViewById(R.id.rating_dialog_buttons).setVisibility(View.GONE);
        }
    }

    private void applyTextColor(TextView view, @ColorRes int color) {
        // 0 is the unset default of the builder's colour fields, so in that case the layout's own
        // colour is kept.
        if (color != 0) {
            view.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    /**
     * True once the user chose "Never" or has rated.
     */
    public boolean checkIfUserChoseShowNever() {
        return SP.getDef().getBoolean(SP_SHOW_NEVER, false);
    }

    /**
     * True while fewer than the given days have passed since the user chose "Maybe later".
     */
    public boolean checkShowMaybeLaterDelay(int days) {
        long laterTime = SP.getDef().getLong(SP_MAYBE_LATER_TIME, 0L);
        // Example: with days = 7, a choice made three days ago gives 3 * DAY_MS < 7 * DAY_MS, so
        // this is true. A clock set back makes the difference negative, which is also true.
        return laterTime != 0L && System.currentTimeMillis() - laterTime < days * DAY_MS;
    }

    /**
     * Collects the prompt's text, colours, threshold and listeners.
     */
    public static class Builder {
        /** Called with a rating at or above the threshold. */
        public interface RatingThresholdClearedListener {
            void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared);
        }

        /** Called with a rating below the threshold. */
        public interface RatingThresholdFailedListener {
            void onThresholdFailed(RatingDialog ratingDialog, float rating, boolean thresholdCleared);
        }

        /** Called with the text of the feedback form. */
        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        private final Context mContext;
        /**
         * Stars needed to clear; rating >= threshold counts as cleared.
         */
        private float mThreshold = 5;
        private CharSequence mTitle = "";
        /**
         * Colour resource ids; 0, the default, leaves the layout's colour in place.
         */
        private @ColorRes int mTitleTextColor;
        private @ColorRes int mPositiveButtonTextColor;
        private @ColorRes int mNegativeButtonTextColor;
        private RatingThresholdClearedListener mClearedListener;
        private RatingThresholdFailedListener mFailedListener;
        private RatingDialogFormListener mFormListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder threshold(float threshold) {
            mThreshold = threshold;
            return this;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder titleTextColor(@ColorRes int color) {
            mTitleTextColor = color;
            return this;
        }

        public Builder positiveButtonTextColor(@ColorRes int color) {
            mPositiveButtonTextColor = color;
            return this;
        }

        public Builder negativeButtonTextColor(@ColorRes int color) {
            mNegativeButtonTextColor = color;
            return this;
        }

        public Builder onThresholdCleared(RatingThresholdClearedListener listener) {
            mClearedListener = listener;
            return this;
        }

        public Builder onThresholdFailed(RatingThresholdFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            mFormListener = listener;
            return this;
        }

        public RatingDialog build() {
            // Only builds the dialog; onCreate, and with it all view setup, runs when the caller
            // shows it.
            return new RatingDialog(this);
        }
    }
}
