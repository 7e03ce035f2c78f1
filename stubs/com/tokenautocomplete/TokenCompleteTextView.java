// Stand-in for tokenautocomplete's TokenCompleteTextView (the fork): a text field whose completions become token views.
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Each token is the object's text followed by a comma, the text covered by a TokenImageSpan that
 * draws the view getViewForObject makes. Text after the last comma is the completion typed so far;
 * a picked completion (or defaultObject of the typed text) replaces it with a token. Deleting into
 * a token removes the whole token. The listener hears of every token that enters or leaves the
 * text, whoever changed it.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    /** What a tap on a token does while the view has focus. */
    public enum TokenClickStyle { None, Select }

    /** Hears of tokens added to and removed from the text. */
    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    /** Hears of taps on a token while the view has no focus (fork). */
    public interface UnfocusedTokenClickListener {
        void onClick(View anchor, Object token);
    }

    protected Tokenizer tokenizer;
    /** Fixed text at the start of the field that tokens and typing come after. */
    protected String prefix = "";
    protected UnfocusedTokenClickListener unfocusedTokenClickListener;

    private TokenListener<T> listener;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    private boolean allowDuplicates = true;
    private boolean performBestGuess = true;
    private Object selectedObject;
    private TokenSpanWatcher spanWatcher;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        spanWatcher = new TokenSpanWatcher();
        watch(getText());
    }

    /** The view drawn for a token. */
    protected abstract View getViewForObject(T object);

    /** The token made from typed text that matches no completion; null makes none. */
    protected abstract T defaultObject(String completionText);

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        tokenizer = t;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A new Editable replaces the old one and needs the watcher again.
        if (spanWatcher != null) {
            watch(getText());
        }
    }

    private void watch(Editable text) {
        if (text != null && text.getSpanStart(spanWatcher) < 0) {
            text.setSpan(spanWatcher, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    public void setTokenListener(TokenListener<T> l) {
        listener = l;
    }

    public void setUnfocusedTokenClickListener(UnfocusedTokenClickListener l) {
        unfocusedTokenClickListener = l;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    /** When on, typed text left over at focus loss becomes the first completion or the default object. */
    public void performBestGuess(boolean guess) {
        performBestGuess = guess;
    }

    /** Accepted for the library's API; this stand-in never collapses tokens. */
    public void allowCollapse(boolean allowCollapse) {
    }

    public void setPrefix(String p) {
        Editable text = getText();
        String old = prefix;
        prefix = p == null ? "" : p;
        if (text != null) {
            if (text.toString().startsWith(old)) {
                text.replace(0, old.length(), prefix);
            } else {
                text.insert(0, prefix);
            }
        }
    }

    /** The tokens in the order they stand in the text. */
    public List<T> getObjects() {
        List<T> objects = new ArrayList<T>();
        for (TokenImageSpan span : sortedSpans()) {
            objects.add(span.getToken());
        }
        return objects;
    }

    public void addObject(T object) {
        if (object == null || (!allowDuplicates && getObjects().contains(object))) {
            return;
        }
        getText().append(buildToken(object));
    }

    public void removeObject(T object) {
        Editable text = getText();
        for (TokenImageSpan span : sortedSpans()) {
            if (span.getToken() == null ? object == null : span.getToken().equals(object)) {
                deleteToken(text, span);
            }
        }
    }

    /** Adds plain text at the end, after the tokens so far. */
    public void appendText(CharSequence text) {
        getText().append(text);
    }

    /** Unselects every token. */
    public void clearSelections() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            span.view.setSelected(false);
        }
        invalidate();
    }

    @Override
    protected CharSequence convertSelectionToString(Object object) {
        // The picked object becomes a token in replaceText; the text itself is not used.
        selectedObject = object;
        return "";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence ignored) {
        clearComposingText();
        Editable text = getText();
        int end = getSelectionEnd();
        int start = Math.max(prefix.length(), tokenizer.findTokenStart(text, end));
        T object = selectedObject != null ? (T) selectedObject
                : defaultObject(text.subSequence(start, end).toString().trim());
        selectedObject = null;
        if (object == null) {
            return;
        }
        if (!allowDuplicates && getObjects().contains(object)) {
            text.delete(start, end);
            return;
        }
        text.replace(start, end, buildToken(object));
    }

    private CharSequence buildToken(T object) {
        String label = String.valueOf(object).replace(',', ' ');
        if (label.isEmpty()) {
            label = " ";
        }
        SpannableStringBuilder token = new SpannableStringBuilder(label + ",");
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxWidth <= 0) {
            maxWidth = getResources().getDisplayMetrics().widthPixels;
        }
        token.setSpan(new TokenImageSpan(getViewForObject(object), object, maxWidth), 0, label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return token;
    }

    private List<TokenImageSpan> sortedSpans() {
        final Editable text = getText();
        if (text == null) {
            return new ArrayList<TokenImageSpan>();
        }
        List<TokenImageSpan> spans = new ArrayList<TokenImageSpan>();
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            spans.add(span);
        }
        Collections.sort(spans, new Comparator<TokenImageSpan>() {
            @Override
            public int compare(TokenImageSpan a, TokenImageSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }

    /** Deletes a token with the comma after it. */
    private static void deleteToken(Editable text, Object span) {
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        if (start < 0) {
            return;
        }
        if (end < text.length() && text.charAt(end) == ',') {
            end++;
        }
        text.delete(start, end);
    }

    /** Deletes the selected token, or the token just before the cursor; false when there is none. */
    private boolean deleteTokenAtCursor() {
        Editable text = getText();
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            if (span.view.isSelected()) {
                deleteToken(text, span);
                return true;
            }
        }
        int cursor = getSelectionStart();
        if (cursor <= prefix.length() || cursor != getSelectionEnd()) {
            return false;
        }
        // The character before the cursor is a token's text or the comma closing it.
        for (TokenImageSpan span : text.getSpans(0, text.length(), TokenImageSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if ((start < cursor && cursor <= end) || (cursor - 1 == end && text.charAt(end) == ',')) {
                deleteToken(text, span);
                return true;
            }
        }
        return false;
    }

    private TokenImageSpan spanAt(MotionEvent event) {
        int offset = getOffsetForPosition(event.getX(), event.getY());
        if (offset < 0) {
            return null;
        }
        TokenImageSpan[] spans = getText().getSpans(offset, offset, TokenImageSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenImageSpan span = spanAt(event);
            if (span != null) {
                if (!isFocused()) {
                    if (unfocusedTokenClickListener != null) {
                        unfocusedTokenClickListener.onClick(this, span.getToken());
                        return true;
                    }
                } else if (tokenClickStyle == TokenClickStyle.Select) {
                    boolean select = !span.view.isSelected();
                    clearSelections();
                    span.view.setSelected(select);
                    invalidate();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteTokenAtCursor()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        // Soft keyboards delete through the connection rather than with key events.
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (beforeLength == 1 && afterLength == 0 && deleteTokenAtCursor()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The cursor stays out of the prefix.
        if (prefix != null && selStart < prefix.length() && getText().length() >= prefix.length()) {
            setSelection(prefix.length(), Math.max(prefix.length(), selEnd));
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previous) {
        super.onFocusChanged(hasFocus, direction, previous);
        if (!hasFocus) {
            clearSelections();
            if (performBestGuess) {
                Editable text = getText();
                int end = text.length();
                int start = Math.max(prefix.length(), tokenizer.findTokenStart(text, end));
                if (text.subSequence(start, end).toString().trim().length() > 0) {
                    if (getAdapter() != null && getAdapter().getCount() > 0) {
                        selectedObject = getAdapter().getItem(0);
                    }
                    setSelection(end);
                    replaceText("");
                }
            }
        }
    }

    /**
     * The span of one token: draws its view and keeps its object.
     */
    public class TokenImageSpan extends ViewSpan {
        private final T token;

        public TokenImageSpan(View view, T token, int maxWidth) {
            super(view, maxWidth);
            this.token = token;
        }

        public T getToken() {
            return token;
        }
    }

    /** Tells the listener of token spans entering or leaving the text. */
    private class TokenSpanWatcher implements SpanWatcher {
        @Override
        @SuppressWarnings("unchecked")
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            if (what instanceof TokenCompleteTextView.TokenImageSpan && listener != null) {
                listener.onTokenAdded(((TokenImageSpan) what).getToken());
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
            if (what instanceof TokenCompleteTextView.TokenImageSpan && listener != null) {
                listener.onTokenRemoved(((TokenImageSpan) what).getToken());
            }
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        }
    }
}
