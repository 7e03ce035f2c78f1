/*
 * Converts HTML with Html.fromHtml, turns non-breaking spaces into plain spaces and trims trailing
 * whitespace; null gives null.
 */
package com.onegravity.rteditor.converter;

import android.text.Html;

/**
 * Turns rich text HTML into the plain text a reader sees (markup dropped, entities decoded).
 */
public class ConverterHtmlToText {

    public static String convert(String html) {
        if (html == null) {
            return null;
        }
        // &nbsp; decodes to U+00A0, which Character.isWhitespace does not count, so without this a
        // trailing one would survive the trim.
        String text = Html.fromHtml(html).toString().replace('\u00A0', ' ');
        // Paragraph ends become trailing newlines; they carry nothing for a plain reader.
        int end = text.length();
        // Example: "Hi\n\n" stops at end 2 and gives "Hi"; all-whitespace text gives "", and
        // leading whitespace is kept.
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }
}
