package com.taldatra.app.widgets.links;

import android.text.style.UnderlineSpan;

/**
 * An underline the user chose. The keyboard underlines the word being composed with a plain
 * UnderlineSpan; having a class of its own lets SpanStringConverter save this one and not that.
 */
public class MyUnderlineSpan extends UnderlineSpan {
}
