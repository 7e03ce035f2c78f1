/*
 * Filters keystrokes into a text field that holds a "latitude longitude" pair, written either as
 * decimal degrees or as degrees, minutes and seconds separated by colons. The base
 * NumberKeyListener first drops any character that is not accepted. filter then applies layout
 * rules to single-character input and checks the range of the numeric field being edited. To
 * reject a keystroke it returns an empty SpannableStringBuilder; to accept one it returns the base
 * result, or null to keep the input as typed. getInstance returns one shared, lazily created
 * instance, which holds no per-field state.
 */
package com.taldatra.app.util;

import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class CoordinateKeyListener extends NumberKeyListener {

    /**
     * The minus sign, the digits, the decimal point, the colon and the space; super.filter removes
     * every other character.
     */
    private static final char[] CHARACTERS = new char[] {'-','0','1','2','3','4','5','6','7','8','9','.',':',' '};
    private final char[] mAccepted = CHARACTERS;
    private static CoordinateKeyListener sInstance;

    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    private CoordinateKeyListener() {
    }

    public static CoordinateKeyListener getInstance() {
        if (sInstance == null) {
            sInstance = new CoordinateKeyListener();
        }
        return sInstance;
    }

    @Override
    public int getInputType() {
        // Reports the number class with the decimal flag as the field's input type.
        return InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
    }

    // Override of method NumberKeyListener.filter() to filter input while typing. A rejected character is
    // replaced by an empty SpannableStringBuilder.

    @Override
    public CharSequence filter(@NonNull CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // The base filter returns null when every character is accepted; otherwise it returns the
        // source with the rejected characters removed. In that case the checks below run on the
        // filtered text.
        CharSequence declaredInputForEdittext = super.filter(source, start, end, dest, dstart, dend);
        SpannableStringBuilder invalidEntryInSequence;

        if (declaredInputForEdittext != null) {
            // Points start and end at the whole filtered sequence, so later checks read the text
            // that would actually be inserted.
            start = 0;
            end = declaredInputForEdittext.length();
            source = declaredInputForEdittext;
        }

        // Only single characters are filtered; longer input such as paste passes through.
        if (source != null && source.toString() == null || source.toString().length() <= 1) {

            // No decimal point, colon or space at the start

            if (dstart == 0 && source.equals(".") ||
                dstart == 0 && source.equals(":") ||
                dstart == 0 && source.equals(" ")) {

                // Returning an empty builder replaces the typed character with nothing, which is
                // how each rule below rejects input.
                invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                invalidEntryInSequence.delete(start, end);

                if (invalidEntryInSequence != null) {
                    return invalidEntryInSequence;
                }
            }

            // Only one space

            if (source.equals(" ")) {

                // Searches the text outside the replaced range for a space that is already there.
                for (int i = dest.length() - 1; i > 0; i--) {
                    char character = dest.charAt(i);

                    // The i < dstart || i >= dend test skips the characters being replaced, so
                    // typing a space over the one existing space is allowed. For example, with "12
                    // 3" and a space typed at the end, index 2 matches and the space is rejected.
                    if (source.equals(String.valueOf(character)) && (i < dstart || i >= dend)) {

                        invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                        invalidEntryInSequence.delete(start, end);

                        if (invalidEntryInSequence != null) {
                            return invalidEntryInSequence;
                        }
                    }
                }
            }

            // Negative sign only at the start or right after a space

            if (source.equals("-") && dstart > 0) {

                // Reads the character just before the insertion point. "45 " followed by "-" is
                // accepted, because the minus starts the longitude; "45" followed by "-" is
                // rejected.
                char char_before = dest.charAt(dend - 1);

                if (!String.valueOf(char_before).equals(" ")) {

                    invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                    invalidEntryInSequence.delete(start, end);

                    if (invalidEntryInSequence != null) {
                        return invalidEntryInSequence;
                    }
                }
            }

            // No symbols after other symbols

            if (source.equals(":") && dstart > 0 ||
                source.equals(" ") && dstart > 0 ||
                source.equals(".") && dstart > 0 ) {

                // Stops two separators in a row. For example, "12:" followed by "." or by " " is
                // rejected.
                char char_before = dest.charAt(dend - 1);

                if (String.valueOf(char_before).equals(" ") ||
                    String.valueOf(char_before).equals(":") ||
                    String.valueOf(char_before).equals(".")) {

                    invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                    invalidEntryInSequence.delete(start, end);

                    if (invalidEntryInSequence != null) {
                        return invalidEntryInSequence;
                    }
                }
            }

            // No multiple decimals

            if (source.equals(".")) {

                int lastSpaceLocation = -1;

                // Scans back from the insertion point; a "." found before any space lies in the
                // same coordinate. "12.5" plus "." is rejected. For "12.5 30" plus ".", the space
                // at index 4 is met first, so the "." at index 2 does not block the new one.
                for (int i = dend - 1; i > 0; i--) {
                    char character = dest.charAt(i);

                    if (String.valueOf(character).equals(" ")) {
                        lastSpaceLocation = i;
                    }

                    if (     String.valueOf(character).equals(".") && lastSpaceLocation < 0
                          || String.valueOf(character).equals(".") && lastSpaceLocation == dend - 1) {

                        invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                        invalidEntryInSequence.delete(start, end);

                        if (invalidEntryInSequence != null) {
                            return invalidEntryInSequence;
                        }
                    }
                }
            }

            // No multiple colons and no colons after decimals

            if (source.equals(":")) {

                int colonCount = 0;
                int decimalCount = 0;
                int spaceLocation = -1;

                // Counts the colons and decimals that sit between the cursor and the nearest space
                // behind it. "10:20" plus ":" finds one colon and is accepted; "10:20:30" plus ":"
                // reaches two colons and is rejected, and so is "10.5" plus ":".
                for (int i = dend - 1; i > 0; i--) {
                    char character = dest.charAt(i);

                    if (String.valueOf(character).equals(" ")) {
                        spaceLocation = i;
                    } else if (String.valueOf(character).equals(":") && spaceLocation < 0) {
                        colonCount++;
                    } else if (String.valueOf(character).equals(".") && spaceLocation < 0) {
                        decimalCount++;
                    }

                    if (colonCount == 2 || decimalCount > 0) {

                        invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                        invalidEntryInSequence.delete(start, end);

                        if (invalidEntryInSequence != null) {
                            return invalidEntryInSequence;
                        }
                    }
                }
            }

            if (     source.length() > 0
                  && Character.isDigit(source.charAt(0))) {

                // Builds the current field from the new digit and the characters back to the
                // previous colon or space and forward to the next one. For example, text "45:3"
                // plus a typed "7" gives "37".
                String rearSearchDigit = source.toString();
                int charIterator;

                for (charIterator = dstart - 1; charIterator >= 0; charIterator--) {

                    char character = dest.charAt(charIterator);

                    if (String.valueOf(character).equals(":") ||
                        String.valueOf(character).equals(" ")) {

                        break;
                    }

                    rearSearchDigit = character + rearSearchDigit;
                }

                for (charIterator = dend; charIterator < dest.length(); charIterator++) {

                    char character = dest.charAt(charIterator);

                    if (String.valueOf(character).equals(":") ||
                        String.valueOf(character).equals(" ")) {

                        break;
                    }

                    rearSearchDigit = rearSearchDigit + character;
                }

                // Ensure valid range of coordinates and length

                if (rearSearchDigit.length() > 0) {

                    double coordinateValue;
                    try {
                        // A field that does not parse as a double is rejected with a new empty
                        // builder.
                        coordinateValue = Double.parseDouble(rearSearchDigit);
                    } catch (NumberFormatException e) {
                        return new SpannableStringBuilder();
                    }

                    // The scan up to the cursor sets which value is being edited: a space switches
                    // to longitude and resets the colon count, so colonLocation 0, 1 or 2 selects
                    // degrees, minutes or seconds within the current coordinate.
                    boolean latitudeMode = true;

                    char character;

                    int colonLocation = 0;

                    for (charIterator = 0; charIterator <= dstart - 1; charIterator++) {

                        character = dest.charAt(charIterator);

                        if (String.valueOf(character).equals(" ")) {

                            latitudeMode = false;

                            colonLocation = 0;
                        }

                        if (String.valueOf(character).equals(":")) {
                            colonLocation++;
                        }
                    }

                    // no leading zero before a value of 10 or more
                    if (    String.valueOf(rearSearchDigit.charAt(0)).equals("0")
                         && coordinateValue >= 10.0
                         || rearSearchDigit.length() >= 2
                         && String.valueOf(rearSearchDigit.charAt(0)).equals("-")
                         && String.valueOf(rearSearchDigit.charAt(1)).equals("0")
                         && coordinateValue <= -10.0

                        // value range
                         || latitudeMode && colonLocation == 0
                         && (coordinateValue < -90.0 || coordinateValue > 90.0)
                         || !latitudeMode && colonLocation == 0
                         && (coordinateValue < -180.0 || coordinateValue > 180.0)

                         // minutes and seconds below 60

                         || colonLocation == 1 && coordinateValue >= 60.0 ||
                            colonLocation == 2 && coordinateValue >= 60.0) {

                        // If any of the above happen:
                        invalidEntryInSequence = new SpannableStringBuilder(source, start, end);

                        // Reached when the field breaks one of the limits. For example, latitude
                        // "9" plus "5" gives 95, which is over 90; "45 18" plus "1" gives 181,
                        // which is over 180; and "01" plus "0" gives "010", a value of 10 with a
                        // leading zero. All three are rejected.
                        invalidEntryInSequence.delete(start, end);

                        if (invalidEntryInSequence != null) {
                            return invalidEntryInSequence;
                        }
                    }
                }
            }

        }

        // When every rule passes, returns the base filter's result: the cleaned text if it changed
        // anything, otherwise null, so the typed text goes in unchanged.
        if (declaredInputForEdittext != null) {
            return declaredInputForEdittext;
        }
        else
        {
            return null;
        }
    }
}
