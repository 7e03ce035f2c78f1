/*
 * Base for effects carried by one span class. Subclasses create spans with newSpan and apply them
 * in applyToSelection. getSpans finds the existing spans of that class in a selection. spanClazz
 * finds the class by reflection on the subclass's generic superclass and caches it on first use.
 */
package com.onegravity.rteditor.effects;

import android.text.Spannable;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.utils.Selection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An effect applied to characters through one kind of span. V is the span's value, C the span
 * class; the subclass names C in its type arguments, which is how the spans are found again.
 */
public abstract class CharacterEffect<V, C extends RTSpan<V>> {

    /**
     * How getSpans decides which spans belong to a range.
     */
    public enum SpanCollectMode {
        /**
         * Spans that overlap the range; for an empty range, spans that touch its position.
         */
        EXACT
    }

    /**
     * Filled lazily by spanClazz.
     */
    private Class<? extends RTSpan<V>> mSpanClazz;

    protected abstract RTSpan<V> newSpan(V value);

    public abstract void applyToSelection(RTEditText editor, V value);

    /**
     * Reads the editor's selection at the moment of the call.
     */
    protected Selection getSelection(RTEditText editor) {
        return new Selection(editor);
    }

    /**
     * The spans of this effect's class in the range, clamped to the text.
     */
    protected List<RTSpan<V>> getSpans(Spannable str, Selection selection, SpanCollectMode mode) {
        // A range past the text's end is clamped so getSpans never queries beyond it.
        int len = str.length();
        int start = Math.min(selection.start(), len);
        int end = Math.min(selection.end(), len);
        List<RTSpan<V>> result = new ArrayList<>();
        // The query is widened by one on each side so that spans just touching the range come back
        // and are judged by the test below.
        for (RTSpan<V> span : str.getSpans(Math.max(0, start - 1), Math.min(len, end + 1), spanClazz())) {
            int spanStart = str.getSpanStart(span);
            int spanEnd = str.getSpanEnd(span);
            // Example: a caret at 4 takes span [1,4), because touching is enough; range [4,6) does
            // not take [1,4), since spanEnd 4 is not past start 4.
            boolean belongs = start == end
                    ? spanStart <= start && start <= spanEnd
                    : spanStart < end && spanEnd > start;
            if (belongs) {
                result.add(span);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends RTSpan<V>> spanClazz() {
        if (mSpanClazz == null) {
            // The span class is the second type argument given by the concrete effect.
            Type type = getClass().getGenericSuperclass();
            // Walks up past non-generic subclasses to the nearest parameterized superclass.
            while (!(type instanceof ParameterizedType)) {
                type = ((Class<?>) type).getGenericSuperclass();
            }
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[1];
            if (arg instanceof ParameterizedType) {
                // A generic span class such as Foo<Bar> is reduced to its raw class Foo.
                arg = ((ParameterizedType) arg).getRawType();
            }
            mSpanClazz = (Class<? extends RTSpan<V>>) arg;
        }
        return mSpanClazz;
    }
}
