/*
 * Adds or removes an app-link span on the editor's current selection. The link's value is a
 * Long/Integer pair, which newSpan wraps in an AppLinkSpan.
 */
package com.onegravity.rteditor.effects;

import android.text.Spannable;
import android.text.Spanned;
import android.util.Pair;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.AppLinkSpan;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.utils.Selection;

/**
 * An app link.
 */
public class AppLinkEffect extends CharacterEffect<Pair<Long, Integer>, AppLinkSpan> {

    @Override
    protected RTSpan<Pair<Long, Integer>> newSpan(Pair<Long, Integer> value) {
        return new AppLinkSpan(value);
    }

    @Override
    public void applyToSelection(RTEditText editor, Pair<Long, Integer> idtype) {
        Selection selection = getSelection(editor);
        Spannable text = editor.getText();

        // A null value means removal: spans are collected in EXACT mode over the selection after
        // offset(1, 1), not over the bare selection.
        if (idtype == null) {
            // remove the AppLinkSpan applied to the chosen value
            for (RTSpan<Pair<Long, Integer>> span : getSpans(text, selection.offset(1, 1), SpanCollectMode.EXACT)) {
                text.removeSpan(span);
            }
        } else {
            // remove all AppLinkSpan
            for (RTSpan<Pair<Long, Integer>> span : getSpans(text, selection, SpanCollectMode.EXACT)) {
                text.removeSpan(span);
            }
            // apply the AppLinkSpan
            text.setSpan(newSpan(idtype), selection.start(), selection.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
