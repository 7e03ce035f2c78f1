package com.taldatra.app.util;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateTextWatcher implements TextWatcher {

    // Patterns for a "latitude longitude" pair in each coordinate format; character checks while typing
    // take place within the CoordinateKeyListener class.
    // degrees:minutes:seconds
    private static final Pattern sPattern_SECONDS = Pattern.compile("-?[0-9]{0,3}\\:([0-9]|[0-5][0-9]|)\\:([0-9]|[0-5][0-9]|)(\\.[0-9]{0,4})? -?[0-9]{0,3}\\:([0-9]|[0-5][0-9]|)\\:([0-9]|[0-5][0-9]|)(\\.[0-9]{0,4})?");
    // degrees:minutes
    private static final Pattern sPattern_MINUTES = Pattern.compile("-?[0-9]{0,3}\\:([0-9]|[0-5][0-9]|)(\\.[0-9]{0,5})? -?[0-9]{0,3}\\:([0-9]|[0-5][0-9]|)(\\.[0-9]{0,5})?");
    // decimal degrees
    private static final Pattern sPattern_DEGREES = Pattern.compile("-?[0-9]{0,3}(\\.[0-9]{0,6})? -?[0-9]{0,3}(\\.[0-9]{0,6})?");

    /**
     * One shared instance holds mOldText. Attaching it to several fields at once would mix their
     * saved text.
     */
    private static CoordinateTextWatcher sInstance = null;

    /**
     * The replace() call in afterTextChanged fires this watcher again. This flag skips that
     * re-entrant call.
     */
    private boolean mClassModified = false;
    private CharSequence mOldText = null;

    public static CoordinateTextWatcher getInstance() {
        if (sInstance == null) {
            sInstance = new CoordinateTextWatcher();
        }
        return sInstance;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Takes a copy because charSequence is the live text, which will change.
        mOldText = new SpannableStringBuilder(charSequence);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

    // Compares the text with the pattern of the selected coordinate format; the text saved in
    // beforeTextChanged is put back when it is flagged invalid.

    @Override
    public void afterTextChanged(Editable editable) {
       if (mClassModified) {
           mClassModified = false;
           return;
       }

        boolean matchesPattern = false;

        // The format comes from the default preferences and defaults to 2. Value 2 is
        // degrees:minutes:seconds, 1 is degrees:minutes and 0 is decimal degrees.
        int inputFormat = SP.getDef().getInt("SELECTED_COORDINATES", Constants.DEFAULT_SELECTED_COORDINATES);

        if (     inputFormat == 2 && matchesOrCouldMatch(sPattern_SECONDS, editable)) {

            // DMS valid

            matchesPattern = true;
        }
        else if (    inputFormat == 1 && matchesOrCouldMatch(sPattern_MINUTES, editable)) {

            // DM valid

            matchesPattern = true;
        }
        else if (    inputFormat == 0 && matchesOrCouldMatch(sPattern_DEGREES, editable)) {

            // D valid

            matchesPattern = true;
        }

        if (!matchesPattern) {
            mClassModified = true;
            editable.replace(0, editable.length(), mOldText);
        }

    }

    /** True when the text matches the pattern, or could still match it once more is typed. */
    private static boolean matchesOrCouldMatch(Pattern pattern, CharSequence text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.matches() || matcher.hitEnd();
    }

}
