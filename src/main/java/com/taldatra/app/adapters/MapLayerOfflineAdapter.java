/*
 * Backs a layer-picker list with offline map layers kept in ascending id order. The layers come
 * either from the constructor or from setData, which filters them out of a mixed layer list. Each
 * row shows the layer title and an icon decoded from the layer's stored bytes, and a visible layer
 * gets a translucent check mark over its icon. Rows whose layer has no icon bytes show a light
 * grey placeholder. The first time a freshly inflated cell gets an icon, it fades in from that
 * placeholder.
 */
package com.taldatra.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class	MapLayerOfflineAdapter extends BaseAdapter{

	private Context 	mContext;
	private	List<OfflineMapLayer> mOfflineMapLayerList;

	/**
	 * Orders by id ascending. Equal ids give 0, and since Collections.sort is stable, they keep
	 * their current relative order.
	 */
	private void		sort(){

		Collections.sort(mOfflineMapLayerList, new Comparator<OfflineMapLayer>() {

			@Override
			public int compare(OfflineMapLayer lhs, OfflineMapLayer rhs) {

				int comp = 0;

				if (lhs.getId() < rhs.getId()) {
					comp = -1;
				}
				else if (lhs.getId() > rhs.getId()) {
					comp = 1;
				}

				return comp;
			}
		});

		Log.e("e", "sorted="+mOfflineMapLayerList);
	}

	// Constructor to initialize values
	public MapLayerOfflineAdapter(Context context, List<OfflineMapLayer> offlineMapLayerList) {
		mContext = context;
		// The caller's list is stored rather than copied, and sort() reorders it in place, so the
		// caller sees the new order too.
		mOfflineMapLayerList = offlineMapLayerList;

		this.sort();
	}

	public void setData(final List<MapLayer> list){

		// A fresh list is built from the OfflineMapLayer entries only. Other layer types are
		// dropped, and the previous list object is left as it was.
		mOfflineMapLayerList = new ArrayList<OfflineMapLayer>();
		for(MapLayer ml : list){

			if(ml instanceof OfflineMapLayer){

				mOfflineMapLayerList.add((OfflineMapLayer)ml);
			}
		}

		this.sort();

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mOfflineMapLayerList.size();
	}

	@Override
	public Object getItem(int item) {

		return null;
	}

	public OfflineMapLayer getOfflineMapLayer(int position){

		return mOfflineMapLayerList.get(position);
	}

	@Override
	public long getItemId(int id) {

		return 0;
	}


	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		OfflineMapLayer oml = this.getOfflineMapLayer(position);
		LayoutInflater inflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newView = convertView;
		ImageView image;
		TextView text;

		if (null == convertView) {
			newView = inflater.inflate(R.layout.map_layerpicker_cell, arg2, false);
			image = (ImageView) newView.findViewById(R.id.image);
			text = (TextView) newView.findViewById(R.id.text);
		} else {
			image = (ImageView) convertView.findViewById(R.id.image);
			text = (TextView) convertView.findViewById(R.id.text);
		}
		text.setText(oml.getTitle());


		boolean bold = false;

		bold = oml.isVisible(); //TODO, make this from a value

		// The placeholder is grey alone, or grey with the unscaled check icon for a visible layer.
		// It is shown while the icon bytes are null and is also the first frame of the fade.
		Drawable preLoadState;
		if(bold){

			Drawable[] layers = new Drawable[2];
			layers[0] = new ColorDrawable(Color.LTGRAY);
			layers[1] = mContext.getResources().getDrawable(R.drawable.check_icon);
			preLoadState = new LayerDrawable(layers);
		}
		else {

			preLoadState = new ColorDrawable(Color.LTGRAY);
		}

		if(mOfflineMapLayerList.get(position).getIcon() == null){

			image.setImageDrawable(preLoadState);
		}
		else if(mOfflineMapLayerList.get(position).getIcon() != null){

			Drawable d;

			if(bold){

				Drawable[] layers = new Drawable[2];
				byte[] b = mOfflineMapLayerList.get(position).getIcon();
				// The icon bytes are decoded again on every getView call. The check icon is then
				// scaled to the decoded bitmap's intrinsic size and drawn at alpha 170 of 255.
				layers[0] = new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeByteArray(b, 0, b.length));
				layers[1] = mContext.getResources().getDrawable(R.drawable.check_icon);

				Bitmap b2 = ((BitmapDrawable)layers[1]).getBitmap();
				BitmapDrawable d2 = new BitmapDrawable(
						mContext.getResources(),
						Bitmap.createScaledBitmap(b2, layers[0].getIntrinsicWidth(), layers[0].getIntrinsicHeight(), true));
				layers[1] = d2;
				layers[1].setAlpha(170);

				d = new LayerDrawable(layers);
			}
			else {
				byte[] b = mOfflineMapLayerList.get(position).getIcon();
				d = new BitmapDrawable(BitmapFactory.decodeByteArray(b, 0, b.length));
			}

			// The tag stays on the view. A recycled convertView that has already faded once shows
			// later icons at once, so only freshly inflated cells run the 200 ms transition.
			if(newView.getTag(R.id.ANIMATE_FADEIN_TAG) == null){

				TransitionDrawable td = new TransitionDrawable(new Drawable[]{preLoadState, d});
				image.setImageDrawable(td);
				td.startTransition(200);
				newView.setTag(R.id.ANIMATE_FADEIN_TAG, 1);
			}
			else {

				image.setImageDrawable(d);
			}
		}

		return newView;
	}
}
