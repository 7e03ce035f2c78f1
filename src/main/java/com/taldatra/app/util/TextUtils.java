/*
 * Null-tolerant text checks on plain Java types only: emptiness, content equality, detecting
 * stored HTML and locale-independent lower case.
 */
package com.taldatra.app.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The text checks the app uses, in plain Java so that code without an Android runtime (the
 * validator, coordinate parsing) can call them too.
 */
public final class TextUtils {

    /** An opening or closing tag such as <p>, <br/> or </a>. */
    private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>");

    private TextUtils() {}

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Null-safe equality of the characters; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        // The cheap length check runs before toString, so unequal lengths never build a string.
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        // contentEquals compares against any CharSequence, such as a StringBuilder, by characters.
        return a.toString().contentEquals(b);
    }

    /** True when the text holds at least one HTML tag, i.e. it was saved by the rich text editor. */
    public static boolean isHTML(String s) {
        // find() matches anywhere in the text. "x<br/>y" is HTML, while "a < b" is not, because a
        // tag needs a letter right after the "<".
        return s != null && HTML_TAG.matcher(s).find();
    }

    /** Lower case independent of the device locale; null stays null. */
    public static String toLowerCase(String s) {
        // Locale.US avoids locale-specific case rules, such as the Turkish dotless i.
        return s == null ? null : s.toLowerCase(Locale.US);
    }
}
