/*
 * Base dropdown adapter for token autocomplete over Items. getView inflates the subclass's
 * dropdown layout, highlights the part of the name that matches the text after the last comma in
 * the completion view, and picks an icon by offer type. keepObject drives filtering: it keeps
 * items whose name or description contains the mask and that are not already tokens in the view.
 * Subclasses choose the row layout and whether an icon appears.
 */
package com.taldatra.app.adapters.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.adapters.lists.TracksAdapter;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.ItemTokenView;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.tokenautocomplete.FilteredArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class ItemCompletionViewAdapter extends FilteredArrayAdapter<Item> {
    /**
     * Passed as the second argument of getSingleIconResourceLarge. The one static instance is
     * shared by every row.
     */
    private static final Collection<Integer> EMPTY_LIST = new ArrayList<>();
    private ItemTokenView mCompletionView;
    private LayoutInflater mLayoutInflater;

    public ItemCompletionViewAdapter(final Activity context, @LayoutRes final int layoutRes, final List<Item> hikers, final ItemTokenView completionView){
        super(context, layoutRes, hikers);
        mCompletionView = completionView;
        mLayoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Nullable
    @Override
    public View getView(final int position, @Nullable View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(getDropdownLayoutRes(), parent, false);
        }
        final Item item = getItem(position);

        // Drops everything up to the last comma and the spaces after it. The text "anna, bo" gives
        // the fragment "bo". Both strings are lowercased in the US locale, so the match ignores
        // case.
        final String userInput = mCompletionView.getText().toString().toLowerCase(Locale.US).replaceAll(".*,\\s*", "");
        final String itemName  = item.getName().toLowerCase(Locale.US);
        // For the name "Bob" and the fragment "bo", start is 0 and end is 2, so "Bo" is underlined
        // and bold. With no match, start is -1 and the plain name is shown. An empty fragment
        // gives an empty span at 0.
        final int start = itemName.indexOf(userInput);
        final int end   = start + userInput.length();

        if (start < 0 || end > itemName.length()) {
            ((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
        } else {
            final SpannableString underlined = new SpannableString(item.getName());
            underlined.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            underlined.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) convertView.findViewById(R.id.name)).setText(underlined);
        }
        final ImageView iv = (ImageView) convertView.findViewById(R.id.token);

        // Layouts without a token view skip the icon entirely. GONE removes the icon's space when
        // the subclass hides icons, while INVISIBLE keeps the space for offer types that have no
        // icon.
        if (iv != null) {
            if (showIcon()) {
                if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.POINTS) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(Attributes.getInstance().getSingleIconResourceLarge(item.getTags(), EMPTY_LIST));
                } else if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.TRACKS) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageDrawable(TracksAdapter.getIconForTrack(item.getName()));
                } else if (item.getFilterableOfferTypeEnum() == FilterableOfferTypeEnum.TOWNS) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(R.drawable.ic_store_grey600_24dp);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    protected boolean keepObject(@NonNull final Item obj, @Nullable final CharSequence mask) {
        // A null mask keeps every item not yet chosen. Otherwise the item must contain the
        // lowercased mask in its name or its description, and must still not be chosen.
        if (mask == null) {
                return !mCompletionView.contains(obj);
        } else {
            String m = mask.toString().toLowerCase(Locale.US);
            return (obj.getName().toLowerCase(Locale.US).contains(m) || obj.getDescription().toLowerCase(Locale.US).contains(m)) &&
                    !mCompletionView.contains(obj);
        }
    }

    @LayoutRes
    public abstract int getDropdownLayoutRes();

    public abstract boolean showIcon();
}
