/*
 * Reads elevation and mileage rows from a content URI in the background and turns them into a
 * filled single-line chart LineData for the elevation profile. loadInBackground queries the URI
 * and adds one entry per row to a data set styled by getNewLineDataSet. It then switches line
 * drawing on or off from the FILTER_TRACKS_ON_OFF preference.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.util.Log;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

public class ElevationLineLoader extends ThreadPoolAsyncTaskLoader<LineData> {
	private Uri mUri;

	public ElevationLineLoader(Uri uri, ElevProfileFragment ff) {
		// The application instance serves as the loader's context.
		super(MyApplication.getInstance());
		mUri = uri;
	}

	/**
	 * This is where the bulk of our work is done
	 */
	@Override
	public LineData loadInBackground() {
		Cursor cursor = MyApplication.getInstance().getContentResolver().query(
				mUri,
				null,
				null,
				null,
				null
		);
		LineDataSet dset = getNewLineDataSet();
		Log.e("e", "CURSOR ROWS="+(cursor != null ? cursor.getCount() : 0));
		if (cursor != null) {
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				// m to feet
				int elevation = cursor.getInt(0);
				int mainlineMileage = cursor.getInt(1);
				// Entry takes (x, y): x is the elevation in feet scaled by 0.01 and y the mileage
				// scaled by 0.00001; mileage 250000 gives y = 2.5.
				dset.addEntry(new Entry(0.01f * elevation * Constants.FEET_IN_METER, 0.00001f * mainlineMileage));
				cursor.moveToNext();
			}
			cursor.close();
		}

        /*
         * if filter switch is set to OFF - that is
         * FILTER_TRACKS_ON_OFF=false
         * we have to remove the trail line
         */
		boolean filterTracksOnOff = SP.getDef().getBoolean("FILTER_TRACKS_ON_OFF", true);
		if(!filterTracksOnOff){
			dset.setRenderLines(false);
		}else{
			dset.setRenderLines(true);
		}

		return new LineData(dset);
	}

	private LineDataSet getNewLineDataSet(){
		LineDataSet ret = new LineDataSet(null, "Line Data Set");
		ret.setLineWidth(3f);
		// line of the graph
		ret.setColor(MyApplication.getInstance().getResources().getColor((R.color.Red)));
		// whole graph filling
		ret.setFillColor(MyApplication.getInstance().getResources().getColor((R.color.LightSalmon)));
		ret.setDrawFilled(true);
		// Each resize builds a vertical gradient spanning the drawable's height, with seven colour
		// stops at the listed fractions from top to bottom; this drawable is then set as the area
		// fill.
		ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				LinearGradient lg = new LinearGradient(0, 0, 0, height,
					new int[] { 0x66EEEEEE, 0x66BBBBBB, 0x668B4513,
							0x66F4A460, 0x66FFA500, 0x669ACD32, 0x66228B22 },
					new float[] { 0, 1f/4f, 2f/5f, 11f/20f, 7f/10f, 17f/20f, 1 },
							Shader.TileMode.REPEAT);
				return lg;
			}
		};
		PaintDrawable pd = new PaintDrawable();
		pd.setShape(new RectShape());
		pd.setShaderFactory(sf);
		ret.setFillDrawable(pd);
		// if on - you can select a data point by clicking on it
		ret.setHighlightEnabled(false);
		return ret;
	}
}
