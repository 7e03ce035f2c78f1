/*
 * Spinner adapter over a list of town access points: the closed spinner uses one layout and the
 * dropdown another, and each row shows a point's title and small icon. While the list is empty the
 * adapter reports one placeholder row, so getView shows "Loading ..." and turns off the parent's
 * clicks, while getDropDownView refuses to expand.
 */
package com.taldatra.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.adapters.lists.Tree.TownAccessPoint;

import java.util.ArrayList;
import java.util.List;

public class TownAccessSpinnerAdapter extends BaseAdapter implements ListAdapter {
    private Activity mActivityContext = null;
    private int mResource = 0;
    private int mDropDownViewResource = 0;
    
    private List<TownAccessPoint> mTownAccessPointList = new ArrayList<TownAccessPoint>();

    public TownAccessSpinnerAdapter(Activity context, int resource, int dropDownViewResource, List<TownAccessPoint> townAccessList) {
        mActivityContext = context;
        mResource = resource;
        mDropDownViewResource = dropDownViewResource;
        // The caller's list object itself is kept, so isEmpty, getCount and getItem read whatever
        // it holds at the time they are called.
        mTownAccessPointList = townAccessList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = mActivityContext.getLayoutInflater();
            convertView = inflater.inflate(mResource, null);
        }
        
        // While empty, getCount is 1, so this runs for position 0 only; clicks on the parent are
        // switched back on once items exist.
        if (isEmpty()) {
			parent.setClickable(false);
			((TextView)convertView.findViewById(R.id.text1)).setText("Loading ...");
		} else {
			parent.setClickable(true);
			
	        // getItem gives null past the list end; a null item clears the text and leaves any
	        // icon the recycled view already had.
	        TownAccessPoint tap = getItem(position);
	
	        TextView item = ((TextView)convertView.findViewById(R.id.text1));
			if (tap != null) {
				item.setText(tap.getPointTitle());
			} else {
				item.setText("");
			}
	
	        ImageView icon = ((ImageView)convertView.findViewById(R.id.icon1));
			if (tap != null) {
				icon.setImageResource(tap.getSmallIconRes());
			}
		}
        
        return convertView;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = mActivityContext.getLayoutInflater();
            // Inflating against the parent without attaching gives the row the parent's layout
            // params; the spinner attaches it itself.
            convertView = inflater.inflate(mDropDownViewResource, parent, false);
        }
        
        // getView turns off the parent's clicks in this state, and this throw is what is left if a
        // dropdown is still requested.
        if (isEmpty()) {
        	throw new IllegalStateException("cannot expand empty spinner");
        }
        
        TownAccessPoint tap = getItem(position);

        TextView text1 = ((TextView)convertView.findViewById(R.id.text1));
        if (text1 != null) {
        	text1.setText(tap.getPointTitle());
        }
        
        ImageView icon1 = ((ImageView)convertView.findViewById(R.id.icon1));
        if (icon1 != null) {
        	icon1.setImageResource(tap.getSmallIconRes());
        }
        
        return convertView;
    }

    @Override
    public boolean isEmpty() {
    	return mTownAccessPointList.isEmpty();
    }

	@Override
	public int getCount() {
		// One placeholder row while empty, so the spinner still calls getView to show "Loading ...".
		return isEmpty() ? 1 : mTownAccessPointList.size();
	}

	@Override
	public TownAccessPoint getItem(int position) {
		// For example, with three items position 3 returns null, and any position returns null
		// while the list is empty.
		return !isEmpty() && position<mTownAccessPointList.size() ? mTownAccessPointList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row's position, so it follows list order rather than a particular
		// access point.
		return position;
	}
}
