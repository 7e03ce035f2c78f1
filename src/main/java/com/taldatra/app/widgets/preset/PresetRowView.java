/*
 * Row layout whose isEmpty looks up its child views by id and checks two row tags. The row counts
 * as empty only when neither value spinner is visible and the text field holds no text. The token
 * view must also hold no tokens, and no track URI or track colour tag may be attached.
 */
package com.taldatra.app.widgets.preset;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.taldatra.app.R;
import com.taldatra.app.autocomplete.ItemTokenView;
import com.taldatra.app.widgets.BetterSpinner;
import com.taldatra.app.widgets.MultiSpinner;

/**
 * A preset row that can tell whether it is empty, i.e. holds no value that would take effect.
 */
public class PresetRowView extends RelativeLayout {

    public PresetRowView(Context context) {
        super(context);
    }

    public PresetRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresetRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PresetRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean isEmpty() {
        EditText et = this.findViewById(R.id.et);
        ItemTokenView etTokenView = this.findViewById(R.id.etTokenView);
        BetterSpinner spinnerValue = this.findViewById(R.id.spinnerValue);
        MultiSpinner spinnerMultiValue = this.findViewById(R.id.spinnerMultiValue);
        // Checks run left to right and stop at the first false. Both spinners are dereferenced
        // first and must exist. A missing et or etTokenView makes the row count as not empty
        // instead of throwing. Example: a visible single-value spinner makes the row non-empty
        // whatever the text field holds.
        return spinnerValue.getVisibility() != View.VISIBLE && spinnerMultiValue.getVisibility() != View.VISIBLE && et != null && TextUtils.isEmpty(et.getText().toString()) && etTokenView != null && etTokenView.getCurrentTokens().size() == 0 && this.getTag(R.id.TRACK_URI_TAG) == null && this.getTag(R.id.TRACK_COLOR_TAG) == null;
    }
}
