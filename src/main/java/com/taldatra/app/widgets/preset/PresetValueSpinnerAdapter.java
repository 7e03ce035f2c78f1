/*
 * Shows MultiSpinnerObject entries in a spinner. The closed view shows the selected entry's name,
 * and each drop-down row shows a name, with the row at the current selection shaded grey. The
 * constructor copies the given array into the adapter's own list, so later changes to the array do
 * not appear. No method changes that list afterwards.
 */
package com.taldatra.app.widgets.preset;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.widgets.MultiSpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class PresetValueSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context mContext;
    private LayoutInflater mInflat;
    private Spinner mSpinner;

    private List<MultiSpinnerObject> mSpinnerTypeTags;

    public PresetValueSpinnerAdapter(Context ctx, Spinner spinner, MultiSpinnerObject[] spinnerTypeTagsAll) {
        this.mContext = ctx;
        mInflat = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSpinner = spinner;
        mSpinnerTypeTags = new ArrayList<>();
        // Each array element is copied in order, so positions match the array's indices.
        for (MultiSpinnerObject spinnerTypeTag : spinnerTypeTagsAll) {
            mSpinnerTypeTags.add(spinnerTypeTag);
        }
    }

    @Override
    public int getCount() {
        return mSpinnerTypeTags.size();
    }

    @Override
    public MultiSpinnerObject getItem(int pos) {
        return mSpinnerTypeTags.get(pos);
    }

    @Override
    public long getItemId(int arg0) {
        // The row id is the position.
        return arg0;
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = mInflat.inflate(R.layout.tagspinner_tracktype_list_item_w_icon_collapsed, parent, false);
        }

        // The collapsed layout must provide the platform text1 id, while the drop-down layout uses
        // the app's own text1 id.
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setText(mSpinnerTypeTags.get(position).getName());

        return v;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            v = mInflat.inflate(R.layout.tagspinner_tracktype_list_item_w_icon, parent, false);
        }

        // Every branch sets a background, so a recycled row never keeps another row's grey.
        int selected = mSpinner.getSelectedItemPosition();
        if (position == selected)//background color for item that is already selected
            v.setBackgroundColor(0xFFCCCCCC);
        else v.setBackground(null); //because we are recycling the view

        TextView tv = (TextView) v.findViewById(R.id.text1);
        tv.setText(mSpinnerTypeTags.get(position).getName());

        return v;
    }

}
