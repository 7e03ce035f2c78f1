/*
 * Backs a spinner with PreSetTag entries. The closed spinner shows only the selected tag's icon.
 * Each drop-down row shows the tag's name and icon, and the row at the spinner's current selection
 * gets a grey background. The list given to the constructor is used directly, not copied.
 * setPreSetTagsToOffer refills that same list and asks the spinner to redraw.
 */
package com.taldatra.app.widgets.preset;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.PreSetTag;

import java.util.List;

public class PresetDropDownSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    private LayoutInflater mInflat;
    private AppCompatSpinner mSpinner;

    /**
     * Same list object as the caller's, so setPreSetTagsToOffer also changes the caller's list.
     */
    private List<PreSetTag> mPreSetTags;

    /**
     * Contents are replaced in place with clear then addAll, and notifyDataSetChanged makes the
     * spinner rebuild its views.
     */
    public void setPreSetTagsToOffer(List<PreSetTag> preSetTagsToOffer) {
        this.mPreSetTags.clear();
        this.mPreSetTags.addAll(preSetTagsToOffer);
        notifyDataSetChanged();
    }

    public PresetDropDownSpinnerAdapter(Context ctx, AppCompatSpinner spinner, List<PreSetTag> preSetTags) {
        this.mContext = ctx;
        mInflat = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSpinner = spinner;
        this.mPreSetTags = preSetTags;
    }

    @Override
    public int getCount() {
        return mPreSetTags.size();
    }

    @Override
    public PreSetTag getItem(int pos) {
        return mPreSetTags.get(pos);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is just the position, so ids are not stable when the list is replaced.
        return arg0;
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled collapsed view is reused as is; only its icon is reset for the new position.
        if (v == null) {
            v = mInflat.inflate(R.layout.tagspinner_list_item_w_icon_collapsed, parent, false);
        }

        ImageView iv = (ImageView) v.findViewById(R.id.icon1);
        iv.setImageResource(mPreSetTags.get(position).getIcon());

        return v;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = mInflat.inflate(R.layout.tagspinner_list_item_w_icon, parent, false);
        }

        // The selection is read from the spinner on each call, so the shading follows the current
        // choice. Every branch sets a background, so a reused view never keeps the grey from its
        // previous row.
        int selected = mSpinner.getSelectedItemPosition();
        if (position == selected)//background color for item that is already selected
            v.setBackgroundColor(0xFFCCCCCC);
        else v.setBackground(null); //because we are recycling the view

        TextView tv = (TextView) v.findViewById(R.id.text1);
        tv.setText(mPreSetTags.get(position).getName());
        ImageView iv = (ImageView) v.findViewById(R.id.icon1);
        iv.setImageResource(mPreSetTags.get(position).getIcon());

        return v;
    }

}
