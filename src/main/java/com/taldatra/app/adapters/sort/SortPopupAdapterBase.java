/*
 * Backs a popup list of sort options, one row per index of the parallel title, icon and sort-type
 * arrays passed in by a subclass. When bound, each row reads the stored sort type from preferences
 * to decide its highlight. Clicking a row writes that row's sort type under the subclass's key and
 * asks the list to redraw. The stored preference is the only state the rows share, so any other
 * reader of that key sees the new choice.
 */
package com.taldatra.app.adapters.sort;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.SP;

public abstract class SortPopupAdapterBase extends BaseAdapter implements ListAdapter {

    private final MainActivity mActivityContext;
    private final @StringRes int[] mTitleres;
    private final @DrawableRes int[] mIconres;
    private final SortEnum[] mSortEnum;
    private final String mSortTypeSPkey;
    private final SortEnum mSortTypeDefault;

    public SortPopupAdapterBase(MainActivity context,
                                final @StringRes int[] titleres,
                                final @DrawableRes int[] iconres,
                                final SortEnum[] sortEnum,
                                final String sortTypeSPkey,
                                final SortEnum sortTypeDefault) {
        mActivityContext = context;

        mTitleres = titleres;
        mIconres = iconres;
        mSortEnum = sortEnum;
        mSortTypeSPkey = sortTypeSPkey;
        mSortTypeDefault = sortTypeDefault;

        // Rows index all three arrays with the same position, so the lengths must match; a
        // mismatch is rejected here rather than failing later while a row is drawn.
        if (mTitleres.length != mIconres.length || mTitleres.length != mSortEnum.length) {
            throw new IllegalArgumentException();
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is; only a fresh row is inflated from sort_list_item.
        if (convertView == null) {
            LayoutInflater inflater = mActivityContext.getLayoutInflater();
            convertView = inflater.inflate(R.layout.sort_list_item, parent, false);
        }

        final @StringRes int titleres = mTitleres[position];
        final @DrawableRes int iconres = mIconres[position];
        final SortEnum sortEnum = mSortEnum[position];

        final ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        final TextView text = (TextView) convertView.findViewById(R.id.text);

        // selected item will have white background
        if (SortEnum.findByValue(SP.getDef().getInt(mSortTypeSPkey, mSortTypeDefault)) == sortEnum) {
            convertView.setBackgroundColor(0xFFFFFFFF);
        } else {
            // Every other row gets opaque light grey; one of the two colours is set on each bind
            // so that a recycled row never keeps its old highlight.
            convertView.setBackgroundColor(0xFFE9E9E9);
        }

        icon.setImageResource(iconres);
        text.setText(mActivityContext.getResources().getString(titleres));

        // The listener is set on every bind because a recycled row still carries the listener of
        // its previous position; this one captures the current row's sortEnum.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // clicking an item makes it the selected sort type
                SP.getDef().edit()
                        .putInt(mSortTypeSPkey, sortEnum)
                        .apply();

                // Redrawing rebinds every row, which rereads the preference and moves the white
                // highlight to the clicked item.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mTitleres.length;
    }
}
