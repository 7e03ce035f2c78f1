/*
 * Keeps the registered RTEditText editors and RTToolbar views in step. Editors report focus,
 * selection and link clicks through the package-private callbacks. The manager tracks the focused
 * editor in mActiveEditor and derives toolbar visibility and the bold button state from it. The
 * toolbar buttons call onBold, onAppLink and onHttpLink, which all act on mActiveEditor and return
 * at once while it is null. The visibility mode survives recreation through onSaveInstanceState
 * and the constructor's Bundle, and onDestroy undoes every registration.
 */
package com.onegravity.rteditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.onegravity.rteditor.api.RTApi;
import com.onegravity.rteditor.effects.AppLinkEffect;
import com.onegravity.rteditor.spans.AppLinkSpan;
import com.onegravity.rteditor.spans.BoldSpan;
import com.onegravity.rteditor.spans.HttpLinkSpan;
import com.onegravity.rteditor.utils.AppLinkClickHandler;
import com.onegravity.rteditor.utils.HttpLinkClickHandler;
import com.onegravity.rteditor.utils.Selection;
import com.taldatra.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ties rich text editors to toolbars: the toolbar buttons act on the focused editor, link clicks
 * in the editors go to the click handlers, and the app link button asks the app's picker for the
 * link target.
 */
public class RTManager {

    /**
     * AUTOMATIC shows the toolbars only while a rich text editor that takes input has focus.
     */
    public enum ToolbarVisibility {
        AUTOMATIC, SHOW, HIDE
    }

    /**
     * Lets the user pick the target of an app link; the callback gets an (id, type) pair.
     */
    public interface AppLinkPicker {
        void launch(LinkPickerCallback linkPickerCallback);
    }

    /**
     * The callback that onAppLink passes does nothing on cancel and links only when the selected
     * object is a Pair.
     */
    public interface LinkPickerCallback {
        void linkPickerDialogCancelled();

        void linkPickerTargetSelected(Object object);
    }

    /**
     * Bundle key holding the visibility mode's enum name; the constructor reads it back with
     * valueOf, so a stored name that is no longer a constant throws IllegalArgumentException.
     */
    private static final String KEY_TOOLBAR_VISIBILITY = "RTManager.toolbarVisibility";

    private final RTApi mRTApi;
    private final List<RTEditText> mEditors = new ArrayList<>();
    /**
     * Insertion order is kept, so toolbars are updated in registration order; a null value means
     * the toolbar view itself is shown and hidden.
     */
    private final Map<RTToolbar, ViewGroup> mToolbars = new LinkedHashMap<>();
    private ToolbarVisibility mToolbarVisibility = ToolbarVisibility.AUTOMATIC;
    /**
     * The focused editor or null; set by registerEditor and onFocusChanged, and read by every
     * toolbar action.
     */
    private RTEditText mActiveEditor;
    private AppLinkPicker mAppLinkPicker;
    private AppLinkClickHandler mAppLinkClickHandler;
    private HttpLinkClickHandler mHttpLinkClickHandler;
    /**
     * The last web link dialog, kept so onDestroy can dismiss it.
     */
    private Dialog mLinkDialog;

    public RTManager(RTApi rtApi, Bundle savedInstanceState) {
        mRTApi = rtApi;
        // Only a stored non-null name overrides the AUTOMATIC default.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_TOOLBAR_VISIBILITY) != null) {
            mToolbarVisibility = ToolbarVisibility.valueOf(savedInstanceState.getString(KEY_TOOLBAR_VISIBILITY));
        }
    }

    public void registerEditor(RTEditText editor, boolean useRichTextEditing) {
        // A second registration of the same editor is ignored, so editor.register runs once and
        // the list holds no duplicates.
        if (editor != null && !mEditors.contains(editor)) {
            mEditors.add(editor);
            editor.register(this, useRichTextEditing);
            // Focus the editor already has at registration is taken over so the toolbars can show
            // at once.
            if (editor.hasFocus()) {
                mActiveEditor = editor;
            }
            updateToolbarVisibility();
        }
    }

    /**
     * The container is what is shown and hidden; a layout without a toolbar passes null.
     */
    public void registerToolbar(ViewGroup toolbarContainer, RTToolbar toolbar) {
        if (toolbar != null) {
            toolbar.setRTManager(this);
            // Registering the same toolbar again replaces its container.
            mToolbars.put(toolbar, toolbarContainer);
            updateToolbarVisibility();
        }
    }

    public void setToolbarVisibility(ToolbarVisibility toolbarVisibility) {
        mToolbarVisibility = toolbarVisibility;
        updateToolbarVisibility();
    }

    public void setAppLinkPicker(AppLinkPicker appLinkPicker) {
        mAppLinkPicker = appLinkPicker;
    }

    public void setAppLinkClickHandler(AppLinkClickHandler appLinkClickHandler) {
        mAppLinkClickHandler = appLinkClickHandler;
    }

    public void setHttpLinkClickHandler(HttpLinkClickHandler httpLinkClickHandler) {
        mHttpLinkClickHandler = httpLinkClickHandler;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TOOLBAR_VISIBILITY, mToolbarVisibility.name());
    }

    /**
     * Releases the editors and toolbars; after this the manager acts on nothing.
     */
    public void onDestroy(boolean isSaved) {
        // The dialog goes first so its OK button can no longer write into an editor that is about
        // to be unregistered.
        if (mLinkDialog != null) {
            mLinkDialog.dismiss();
            mLinkDialog = null;
        }
        for (RTEditText editor : mEditors) {
            editor.unregister();
        }
        for (RTToolbar toolbar : mToolbars.keySet()) {
            toolbar.setRTManager(null);
        }
        mEditors.clear();
        mToolbars.clear();
        // With no active editor, every toolbar action returns at once.
        mActiveEditor = null;
    }

    void onFocusChanged(RTEditText editor, boolean focused) {
        if (focused) {
            mActiveEditor = editor;
        } else if (mActiveEditor == editor) {
            mActiveEditor = null;
        }
        updateToolbarVisibility();
    }

    void onSelectionChanged(RTEditText editor) {
        // Selection changes in other editors are ignored; every toolbar mirrors the bold state of
        // the active editor's selection.
        if (editor == mActiveEditor) {
            boolean bold = isBold(editor.getText(), new Selection(editor));
            for (RTToolbar toolbar : mToolbars.keySet()) {
                toolbar.setBold(bold);
            }
        }
    }

    void onAppLinkClicked(AppLinkSpan span) {
        if (mAppLinkClickHandler != null) {
            mAppLinkClickHandler.handleAppLinkClick(span);
        }
    }

    void onHttpLinkClicked(HttpLinkSpan span) {
        if (mHttpLinkClickHandler != null) {
            mHttpLinkClickHandler.handleHttpLinkClick(span);
        }
    }

    private void updateToolbarVisibility() {
        boolean show;
        if (mToolbarVisibility == ToolbarVisibility.SHOW) {
            show = true;
        } else if (mToolbarVisibility == ToolbarVisibility.HIDE) {
            show = false;
        } else {
            // In AUTOMATIC mode all four conditions must hold; a null key listener means the
            // editor takes no typed input.
            show = mActiveEditor != null && mActiveEditor.usesRTFormatting()
                    && mActiveEditor.isEnabled() && mActiveEditor.getKeyListener() != null;
        }
        for (Map.Entry<RTToolbar, ViewGroup> entry : mToolbars.entrySet()) {
            View view = entry.getValue() != null ? entry.getValue() : entry.getKey();
            // GONE also frees the layout space the toolbar took.
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Bold button: a selection that is all bold loses its bold, any other selection becomes bold.
     */
    void onBold() {
        RTEditText editor = mActiveEditor;
        if (editor == null) {
            return;
        }
        Selection selection = new Selection(editor);
        // With only a caret the button does nothing, so bold cannot be switched on for text yet to
        // be typed.
        if (selection.isEmpty()) {
            return;
        }
        Editable text = editor.getText();
        // True only if every selected character is bold, which makes this press remove bold; mixed
        // or plain selections get bold.
        boolean bold = isBold(text, selection);
        // Bold spans overlapping the selection are cut back to the parts outside of it; when
        // bolding, one span then covers the selection and its bold neighbours.
        int newStart = selection.start();
        int newEnd = selection.end();
        // Bolding example: span [1,4) and selection [2,5) are not all bold, so the span is removed
        // and newStart=1, newEnd=5 give one span [1,5). Unbolding example: span [0,6) and
        // selection [2,4) leave [0,2) and [4,6).
        for (BoldSpan span : text.getSpans(selection.start(), selection.end(), BoldSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            if (bold) {
                if (start < selection.start()) {
                    // EXCLUSIVE_INCLUSIVE lets text typed at a span's end take the bold, but text
                    // typed at its start does not.
                    text.setSpan(new BoldSpan(), start, selection.start(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                if (end > selection.end()) {
                    text.setSpan(new BoldSpan(), selection.end(), end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                newStart = Math.min(newStart, start);
                newEnd = Math.max(newEnd, end);
            }
        }
        if (!bold) {
            text.setSpan(new BoldSpan(), newStart, newEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // Refreshes the bold button, which now reads the opposite state.
        onSelectionChanged(editor);
    }

    /**
     * With a caret it is true when any bold span reaches the caret, which serves
     * onSelectionChanged, since onBold never passes a caret. Otherwise every character must lie in
     * some span: selection [2,5) with spans [0,3) and [4,9) leaves character 3 uncovered, so the
     * result is false.
     */
    private static boolean isBold(Spanned text, Selection selection) {
        if (selection.isEmpty()) {
            return text.getSpans(selection.start(), selection.end(), BoldSpan.class).length > 0;
        }
        boolean[] covered = new boolean[selection.end() - selection.start()];
        for (BoldSpan span : text.getSpans(selection.start(), selection.end(), BoldSpan.class)) {
            int from = Math.max(text.getSpanStart(span), selection.start());
            int to = Math.min(text.getSpanEnd(span), selection.end());
            for (int i = from; i < to; i++) {
                covered[i - selection.start()] = true;
            }
        }
        for (boolean c : covered) {
            if (!c) {
                return false;
            }
        }
        return true;
    }

    /**
     * App link button: the picker chooses the target, which is then linked to the text that was
     * selected when the button was pressed. Without selected text there is nothing to link.
     */
    void onAppLink() {
        // Editor and selection are captured now because the picker answers later, when focus or
        // selection may have moved.
        final RTEditText editor = mActiveEditor;
        if (editor == null || mAppLinkPicker == null) {
            return;
        }
        final Selection selection = new Selection(editor);
        if (selection.isEmpty()) {
            return;
        }
        mAppLinkPicker.launch(new LinkPickerCallback() {
            @Override
            public void linkPickerDialogCancelled() {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void linkPickerTargetSelected(Object object) {
                // The length check drops the link if the text has become shorter than the saved
                // range while the picker was open.
                if (object instanceof Pair && selection.end() <= editor.length()) {
                    // The effect works on the editor's current selection, so the range saved at
                    // launch is restored first.
                    editor.setSelection(selection.start(), selection.end());
                    new AppLinkEffect().applyToSelection(editor, (Pair<Long, Integer>) object);
                }
            }
        });
    }

    /**
     * Web link button: asks for the url. An empty url removes the links from the selection; with
     * no selection the url itself is inserted as the link text.
     */
    void onHttpLink() {
        final RTEditText editor = mActiveEditor;
        if (editor == null) {
            return;
        }
        final Selection selection = new Selection(editor);
        HttpLinkSpan[] existing = editor.getText().getSpans(selection.start(), selection.end(), HttpLinkSpan.class);
        // The activity is preferred as the dialog's context, and the editor's context is used when
        // the activity is gone.
        Context context = mRTApi.getActivity() != null ? mRTApi.getActivity() : editor.getContext();
        final EditText urlInput = new EditText(context);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setText(existing.length > 0 ? existing[0].getValue() : "http://");
        mLinkDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rte_link_dialog_title)
                .setView(urlInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes a blank entry empty, so it removes links instead of
                        // setting one.
                        applyHttpLink(editor, selection, urlInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // RTApi shows the dialog only while the activity is alive, but it is still stored so
        // onDestroy can dismiss it.
        mRTApi.showDialog(mLinkDialog);
    }

    private static void applyHttpLink(RTEditText editor, Selection selection, String url) {
        Editable text = editor.getText();
        // The text may have become shorter while the dialog was open; a range past its end is
        // dropped.
        if (selection.end() > text.length()) {
            return;
        }
        // Old links are removed first so the new one never overlaps them, and an empty url stops
        // right after, leaving the range unlinked.
        for (HttpLinkSpan span : text.getSpans(selection.start(), selection.end(), HttpLinkSpan.class)) {
            text.removeSpan(span);
        }
        if (url.isEmpty()) {
            return;
        }
        int start = selection.start();
        int end = selection.end();
        if (selection.isEmpty()) {
            text.insert(start, url);
            end = start + url.length();
        }
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the link out of it.
        text.setSpan(new HttpLinkSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
