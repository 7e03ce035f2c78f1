/*
 * Backs a layer-picker list with three arrays the caller passes in: layer ids, icon resource ids
 * and labels, all indexed by list position. The row count comes from the id array alone, so the
 * other two arrays must be at least as long. For each row, getView inflates or reuses a
 * map_layerpicker_cell and sets the label. It then looks the row's id up in the layer list from
 * SP.getDef(), and when a visible layer matches, it draws the icon with a check mark on top.
 */
package com.taldatra.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.util.SP;

import java.util.List;

public class MapLayerGoogleAdapter extends BaseAdapter

{

    private Context 		mContext;
    private Integer[]		mMapLayerArrayGoogle;
    private Integer[]		mMapLayerIconsGoogle;
    private String[]		mMapLayerLabelGoogle;

    // Constructor to initialize values
    public MapLayerGoogleAdapter(Context context, Integer[] mapLayerArrayGoogle, Integer[] mapLayerIconsGoogle, String[] mapLayerLabelGoogle) {
        this.mContext = context;
        this.mMapLayerArrayGoogle = mapLayerArrayGoogle;
        this.mMapLayerIconsGoogle = mapLayerIconsGoogle;
        this.mMapLayerLabelGoogle = mapLayerLabelGoogle;
    }

	@Override
	public int getCount() {
		
		return this.mMapLayerArrayGoogle.length;
	}

	@Override
	public Object getItem(int item) {
		
		return null;
	}

	@Override
	public long getItemId(int id) {
		
		return 0;
	}

	@SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View newView = convertView;
	    ImageView image;
	    TextView text;

	    // A recycled convertView already holds the inflated cell, so only its child views are
	    // looked up again.
	    if (null == convertView) {
	        newView = inflater.inflate(R.layout.map_layerpicker_cell, arg2, false);
	        image = (ImageView) newView.findViewById(R.id.image);
	        text = (TextView) newView.findViewById(R.id.text);
	    } else {
	    	image = (ImageView) convertView.findViewById(R.id.image);
	    	text = (TextView) convertView.findViewById(R.id.text);
	    }
	    text.setText(mMapLayerLabelGoogle[position]);
	    

		// The search stops at the first layer that both matches the id and is visible; a matching
		// but hidden layer does not end it.
		boolean bold = false;
		List<MapLayer> shownLayers = SP.getDef().getMapLayerList();
		for(MapLayer ml : shownLayers){

			if(ml.getId() == mMapLayerArrayGoogle[position] && ml.isVisible()){

				bold = true;
				break;
			}
		}
		
		if(bold){

			Drawable[] layers = new Drawable[2];
			layers[0] = mContext.getResources().getDrawable(mMapLayerIconsGoogle[position]);
			layers[1] = mContext.getResources().getDrawable(R.drawable.check_icon);

			// The check icon must resolve to a BitmapDrawable for this cast. It is scaled to the
			// layer icon's intrinsic size so both LayerDrawable layers cover the same area, and
			// alpha 170 of 255 leaves the icon showing through.
			Bitmap b = ((BitmapDrawable)layers[1]).getBitmap();
			BitmapDrawable d = new BitmapDrawable(
			        mContext.getResources(),
			        Bitmap.createScaledBitmap(b, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight(), true));
			layers[1] = d;
			layers[1].setAlpha(170);

			LayerDrawable layerDrawable = new LayerDrawable(layers);


			image.setImageDrawable(layerDrawable);
		}
		else {
			
			
			image.setImageDrawable(mContext.getResources().getDrawable(mMapLayerIconsGoogle[position]));
		}
	    return newView;
	}
}
