/*
 * Dropdown adapter for attribute tokens. Each entry pairs an attribute with a checked flag, shown
 * in a checkbox. Toggling the checkbox replaces the pair at that position with a new pair carrying
 * the new flag. Names are highlighted where they match the text after the last comma, and
 * keepObject filters by name only, excluding attributes already present as tokens with either
 * flag.
 */
package com.taldatra.app.adapters.autocomplete;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.autocomplete.AttributeTokenView;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.List;
import java.util.Locale;

public class TypeAttributeCompletionViewAdapter extends FilteredArrayAdapter<Pair<Attribute, Boolean>> {
    private AttributeTokenView mCompletionView;
    private LayoutInflater mLayoutInflater;

    public TypeAttributeCompletionViewAdapter(final Context context, @LayoutRes final int layoutRes, final List<Pair<Attribute, Boolean>> attributes, AttributeTokenView completionView) {
        super(context, layoutRes, attributes);
        mCompletionView = completionView;
        mLayoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Nullable
    @Override
    public View getView(final int position, @Nullable View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.attribute_listitem, parent, false);
        }
        final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
        // The old listener is cleared before setChecked, so setting a recycled checkbox's state
        // does not fire the previous row's listener and rewrite that row's item.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(getItem(position).second);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Removing the pair and inserting the new one at the same index keeps the list
                // order. The index used is the position captured when this row was bound.
                final Pair<Attribute, Boolean> attr = getItem(position);
                remove(attr);
                Pair<Attribute, Boolean> newPair = new Pair<>(attr.first, isChecked);
                insert(newPair, position);
            }
        });

        final Pair<Attribute, Boolean> attr = getItem(position);

        // The fragment is extracted as in the item adapters: the text after the last comma,
        // lowercased in the US locale.
        final String userInput = mCompletionView.getText().toString().toLowerCase(Locale.US).replaceAll(".*,\\s*", "");
        final String attrName  = attr.first.getName().toLowerCase(Locale.US);
        final int start = attrName.indexOf(userInput);
        final int end   = start + userInput.length();

        if (start < 0 || end > attrName.length()) {
            ((TextView) convertView.findViewById(R.id.name)).setText(attr.first.getName());
        } else {
            final SpannableString underlined = new SpannableString(attr.first.getName());
            // For the name "Trail" and the fragment "tr", the span covers 0 to 2, so "Tr" is
            // underlined and bold. A fragment that does not match leaves the plain name.
            underlined.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            underlined.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((TextView) convertView.findViewById(R.id.name)).setText(underlined);
        }
        ((TextView) convertView.findViewById(R.id.name)).setCompoundDrawablesWithIntrinsicBounds(attr.first.getIconResourceLarge(), 0, 0, 0);

        return convertView;
    }

    @Override
    protected boolean keepObject(@NonNull final Pair<Attribute, Boolean> obj, @Nullable final CharSequence mask) {
        if (mask == null) {
            // The RegardlessOfCheckmark test is applied with and without a mask, so the filter
            // does not distinguish an attribute's checked and unchecked forms. With a mask, only
            // the name is matched, never a description.
            return !mCompletionView.containsRegardlessOfCheckmark(obj);
        } else {
            String m = mask.toString().toLowerCase(Locale.US);
            return obj.first.getName().toLowerCase(Locale.US).contains(m) && !mCompletionView.containsRegardlessOfCheckmark(obj);
        }
    }
}
