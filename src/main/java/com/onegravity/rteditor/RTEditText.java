/*
 * Extends EditText so that its content converts between HTML and spans and its links react to
 * taps. setRichTextEditing loads content through fromHtml, which runs sizeTags, then Html.fromHtml
 * with SIZE_TAG_HANDLER, then swaps URL and bold spans for the editor's own;
 * getText(RTFormat.HTML) writes back through toHtml. register and unregister attach an RTManager,
 * which then receives focus, selection and link click events; with none registered these events
 * are dropped. onTouchEvent follows a link only on a tap while the view is read-only.
 */
package com.onegravity.rteditor;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.spans.AppLinkSpan;
import com.onegravity.rteditor.spans.BoldSpan;
import com.onegravity.rteditor.spans.HttpLinkSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An EditText that reads and writes HTML with bold text, font sizes, web links and app links, and
 * passes the clicks on its links to the handlers of the RTManager it is registered with.
 * <p>
 * In HTML an app link is an &lt;a&gt; whose href is {@value #APP_LINK_SCHEME}type/id, with the
 * (id, type) pair of its AppLinkSpan; every other &lt;a&gt; is a web link.
 */
public class RTEditText extends EditText implements AppLinkSpan.AppLinkSpanListener,
        HttpLinkSpan.HttpLinkSpanListener {

    static final String APP_LINK_SCHEME = "applink://";
    /** The editor's own tag for a font size, followed by the size in hundredths of an em. */
    private static final String SIZE_TAG = "rtsize";
    /** A span tag, and the em size when it is a font-size span as Html.toHtml writes it. */
    private static final Pattern SPAN_TAG = Pattern.compile("<span style=\"font-size:(\\d+)[.,](\\d+)em;\">|<span\\b[^>]*>|</span>");

    private RTManager mRTManager;
    /**
     * True until register or setRichTextEditing says otherwise; while false, getText returns plain
     * text even when HTML is asked for.
     */
    private boolean mUseRTFormatting = true;
    /**
     * Where the last touch went down, so that the lift can be told apart from a drag.
     */
    private float mDownX;
    private float mDownY;

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Nothing is sent to the manager here; it only starts receiving this view's events.
     */
    void register(RTManager rtManager, boolean useRTFormatting) {
        mRTManager = rtManager;
        mUseRTFormatting = useRTFormatting;
    }

    void unregister() {
        mRTManager = null;
    }

    boolean usesRTFormatting() {
        return mUseRTFormatting;
    }

    /**
     * With rich text editing the content is HTML and its formatting is shown; without it the
     * content is shown as it is.
     */
    public void setRichTextEditing(boolean useRTFormatting, String content) {
        mUseRTFormatting = useRTFormatting;
        // Null content loads as empty text, since fromHtml treats null as empty.
        if (useRTFormatting) {
            setText(fromHtml(content));
        } else {
            setText(content);
        }
    }

    public String getText(RTFormat format) {
        // Without rich text formatting no HTML is produced; the raw text is returned for every
        // format.
        if (format == RTFormat.HTML && mUseRTFormatting) {
            return toHtml(getText());
        }
        return getText().toString();
    }

    /**
     * The text is read-only when it cannot take input; only then does a tap on a link follow it,
     * so that while editing a tap still places the cursor.
     */
    private boolean isReadOnly() {
        return !isEnabled() || getKeyListener() == null || !isFocusableInTouchMode();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isReadOnly()) {
            // Both axes must stay within the system touch slop; a finger that moved further is
            // treated as a scroll or selection, not a link tap.
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop
                    && getLayout() != null) {
                int offset = getOffsetForPosition(event.getX(), event.getY());
                ClickableSpan[] links = getText().getSpans(offset, offset, ClickableSpan.class);
                if (links.length > 0) {
                    // Only the first span at the offset gets the click; returning true keeps
                    // EditText from also handling the lift.
                    links[0].onClick(this);
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The manager is told only after EditText has handled the change.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mRTManager != null) {
            mRTManager.onFocusChanged(this, focused);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (mRTManager != null) {
            mRTManager.onSelectionChanged(this);
        }
    }

    @Override
    public void onClickAppLink(AppLinkSpan span) {
        if (mRTManager != null) {
            mRTManager.onAppLinkClicked(span);
        }
    }

    @Override
    public void onClickHttpLink(HttpLinkSpan span) {
        if (mRTManager != null) {
            mRTManager.onHttpLinkClicked(span);
        }
    }

    /**
     * Parses HTML with android.text.Html and swaps its spans for the editor's own: links become
     * app or web links, bold becomes BoldSpan. Html ends each paragraph with newlines, which are
     * dropped so that the text round-trips unchanged. Html writes a font size (a heading's) as a
     * font-size span that it does not read back, so such spans are read here (sizeTags).
     */
    @SuppressWarnings("deprecation")
    static Spannable fromHtml(String html) {
        // sizeTags must run before Html.fromHtml so that SIZE_TAG_HANDLER receives the font sizes
        // as its own tags.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(sizeTags(html == null ? "" : html), null, SIZE_TAG_HANDLER));
        // Each URLSpan is replaced over the same range: an applink url that parses becomes an
        // AppLinkSpan, and every other url, a malformed applink included, an HttpLinkSpan.
        for (URLSpan url : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(url);
            int end = text.getSpanEnd(url);
            text.removeSpan(url);
            Pair<Long, Integer> appLink = parseAppLink(url.getURL());
            Object link = appLink != null ? new AppLinkSpan(appLink) : new HttpLinkSpan(url.getURL());
            text.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (StyleSpan style : text.getSpans(0, text.length(), StyleSpan.class)) {
            // Bold StyleSpans that are not already BoldSpans are swapped; italic and other styles
            // stay as Html made them.
            if (style.getStyle() == android.graphics.Typeface.BOLD && !(style instanceof BoldSpan)) {
                int start = text.getSpanStart(style);
                int end = text.getSpanEnd(style);
                text.removeSpan(style);
                text.setSpan(new BoldSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        int end = text.length();
        // Only trailing newlines are trimmed, e.g. "a\n\nb\n\n" becomes "a\n\nb"; inner paragraph
        // breaks stay.
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        text.delete(end, text.length());
        return text;
    }

    /**
     * Renames each font-size span that Html.toHtml writes for a RelativeSizeSpan, with its closing
     * tag, to SIZE_TAG and the size in hundredths of an em, which SIZE_TAG_HANDLER reads.
     */
    private static String sizeTags(String html) {
        Matcher m = SPAN_TAG.matcher(html);
        // Each opening span pushes the closing tag it needs, so a </span> is replaced by the one
        // matching its own opener even when spans nest; an unmatched </span> stays as it is.
        Deque<String> closing = new ArrayDeque<>();
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String tag = m.group();
            if (tag.startsWith("</")) {
                tag = closing.isEmpty() ? tag : closing.pop();
            } else if (m.group(1) != null) {
                // E.g. font-size:1.50em becomes <rtsize150>, and </rtsize150> is pushed for its
                // closing tag.
                String name = SIZE_TAG + Math.round(Float.parseFloat(m.group(1) + "." + m.group(2)) * 100);
                tag = "<" + name + ">";
                closing.push("</" + name + ">");
            } else {
                // Other spans keep their tag, and their closing tag stays </span>.
                closing.push("</span>");
            }
            // quoteReplacement keeps characters such as $ in the tag from being read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(tag));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Sets a RelativeSizeSpan over the text of each SIZE_TAG, from a mark left where it opened. */
    private static final Html.TagHandler SIZE_TAG_HANDLER = new Html.TagHandler() {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (!tag.startsWith(SIZE_TAG)) {
                return;
            }
            // The current output length is the position in the text where this tag falls.
            int len = output.length();
            if (opening) {
                float size = Integer.parseInt(tag.substring(SIZE_TAG.length())) / 100f;
                // The opening leaves an empty SPAN_MARK_MARK span with the size, e.g. rtsize150
                // gives 1.5; the closing tag stretches it.
                output.setSpan(new RelativeSizeSpan(size), len, len, Spanned.SPAN_MARK_MARK);
                return;
            }
            RelativeSizeSpan[] sizes = output.getSpans(0, len, RelativeSizeSpan.class);
            // The last span still flagged SPAN_MARK_MARK is taken as the one this tag closes;
            // giving it exclusive flags both sets its end and marks it closed.
            for (int i = sizes.length - 1; i >= 0; i--) {
                if (output.getSpanFlags(sizes[i]) == Spanned.SPAN_MARK_MARK) {
                    output.setSpan(sizes[i], output.getSpanStart(sizes[i]), len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return;
                }
            }
        }
    };

    /**
     * Writes the text as HTML; app links are turned into &lt;a&gt; elements with their app link
     * url first, since android.text.Html only writes URLSpans as links.
     */
    @SuppressWarnings("deprecation")
    static String toHtml(Spanned spanned) {
        // Works on a copy, so the caller's text keeps its AppLinkSpans.
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (AppLinkSpan appLink : text.getSpans(0, text.length(), AppLinkSpan.class)) {
            int start = text.getSpanStart(appLink);
            int end = text.getSpanEnd(appLink);
            text.removeSpan(appLink);
            Pair<Long, Integer> value = appLink.getValue();
            if (value != null && value.first != null && value.second != null && start < end) {
                text.setSpan(new URLSpan(APP_LINK_SCHEME + value.second + "/" + value.first), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Empty text returns an empty string without calling Html.
        return text.length() == 0 ? "" : Html.toHtml(text);
    }

    /**
     * The (id, type) pair of an app link url, or null for any other url.
     */
    private static Pair<Long, Integer> parseAppLink(String url) {
        if (url == null || !url.startsWith(APP_LINK_SCHEME)) {
            return null;
        }
        String[] typeAndId = url.substring(APP_LINK_SCHEME.length()).split("/");
        if (typeAndId.length != 2) {
            return null;
        }
        try {
            // Returned as (id, type), the reverse of the url order.
            return new Pair<>(Long.parseLong(typeAndId[1]), Integer.parseInt(typeAndId[0]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
