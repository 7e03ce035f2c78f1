/*
 * Renders one navigation drawer row from a title, icon resource, sizes and divider flag fixed at
 * construction, inflating drawer_list_item when no view is recycled. Each bind sets every varying
 * property again, so a recycled row never keeps another item's height, icon, text or badge.
 */
package com.taldatra.app.adapters.navdrawer;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;

/**
 * Navigation drawer list item
 */
public class NavDrawerListItem implements NavDrawerItem {
    private String mTitle;
    private int mIcon;
    private float mRowHeightDp;
    private float mIconSizeDp;
    private float mTextSizeSp;
    private boolean mShowDividerBelow;

    public NavDrawerListItem(String title, int icon, float rowHeightDp, float iconSizeDp, float textSizeSp, boolean showDividerBelow) {
        this.mTitle = title;
        this.mIcon = icon;
        this.mRowHeightDp = rowHeightDp;
        this.mIconSizeDp = iconSizeDp;
        this.mTextSizeSp = textSizeSp;
        this.mShowDividerBelow = showDividerBelow;
    }

    @Override
    public int getViewType() {
        return NavDrawerListAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_list_item, null);

        RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.row);
        // Dp values are turned into pixels by multiplying by MainActivity.sDensity and truncating;
        // for example 48 dp at density 2.0 gives 96 px.
        row.setMinimumHeight((int) (mRowHeightDp * MainActivity.sDensity));

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        imgIcon.setImageResource(mIcon);
        // New layout params replace the layout's own, making the icon a square with side
        // iconSizeDp, centered in its parent.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(mIconSizeDp*MainActivity.sDensity), (int)(mIconSizeDp*MainActivity.sDensity));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imgIcon.setLayoutParams(lp);

        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        txtTitle.setText(mTitle);
        // COMPLEX_UNIT_SP makes the size follow the user's font scale setting.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeSp);

        View divider = convertView.findViewById(R.id.divider);
        divider.setVisibility(mShowDividerBelow ? View.VISIBLE : View.GONE);

        //New icon
        View icon = convertView.findViewById(R.id.iconnew);
        // The iconnew badge shows only for titles starting with "Resup", matched case-sensitively;
        // mTitle must not be null.
        if(mTitle.startsWith("Resup"))
            icon.setVisibility(View.VISIBLE);
        else
            icon.setVisibility(View.GONE);

        return convertView;
    }
}
