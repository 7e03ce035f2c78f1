/*
 * A two-value choice of the format an editor's text is read in.
 */
package com.onegravity.rteditor.api.format;

/**
 * The formats an editor's text can be read in: HTML keeps bold and links, PLAIN_TEXT only the
 * characters.
 */
public enum RTFormat {
    HTML,
    PLAIN_TEXT
}
