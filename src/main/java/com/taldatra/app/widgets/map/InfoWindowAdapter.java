/*
 * Builds custom info-window views for the map view's markers, choosing a layout from the marker's
 * optional id. Position and track markers show their title in red, and the blue-dot marker shows
 * the user's display name over the last mileage, the last coordinates or an unknown note. Ordinary
 * point markers show the title with attribute icons above a distance-and-snippet text, and town
 * markers show a row of filtered attribute icons. Each branch measures or computes its size and
 * passes it to setInfoWindowExpandedDimsPx; when nothing matches, the view, marker or activity is
 * gone, or a town has no icons, null is returned.
 */
package com.taldatra.app.widgets.map;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.mapping.markers.GoogleMapMarker;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.format.MileageFormatter;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.links.SpanStringConverter;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

/**
 * Shows info on marker.
 */
public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	
	/**
	 * Weak so the adapter does not keep a discarded map view alive.
	 */
	private WeakReference<MyMapViewWithLoading> mMapViewRef;

	InfoWindowAdapter(MyMapViewWithLoading mapView) {
		mMapViewRef = new WeakReference<MyMapViewWithLoading>(mapView);
	}

	// minimal info window
	@Override
	public View getInfoContents(Marker marker) {
		// Reached only when getInfoWindow returns null; null here too makes the map use its
		// default window.
		return null;
	}

	// full info window
	@Override
	public View getInfoWindow(Marker marker) {
		
		// sanity
		if (mMapViewRef.get() == null) {
			return null;
		}
		
		if (marker == null) {
			return null;
		}

		View view = null;
		GoogleMapMarker gmm = null;
        Activity a = getActivity();
        if (a == null) return null;
        // 80% of the screen in pixels; e.g. 360 dp wide at density 2.0 gives 360 × 2.0 × 0.8 = 576
        // px.
        int textWidthPx = (int) (MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity * 0.8f);     
        int textHeightPx = (int) (MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity * 0.8f);
        LayoutInflater inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (marker.getOptionalId() == MyMapViewWithLoading.MARKER_ID_POS || marker.getOptionalId() == MyMapViewWithLoading.MARKER_ID_TRACK) {
			view = inflater.inflate(R.layout.custom_infowindow_regular1, null);
			TextView tv1 = (TextView)view.findViewById(R.id.text1);
			tv1.setText(marker.getTitle());
			tv1.setTypeface(Typeface.DEFAULT_BOLD);
			tv1.setMaxLines(2);
			tv1.setMaxWidth(textWidthPx);
			tv1.setTextColor(MyApplication.getInstance().getResources().getColor(R.color.Red));
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
			// AT_MOST lets the view be smaller than the limits; the measured size is what gets
			// reported to the map view.
			int widthSpec = View.MeasureSpec.makeMeasureSpec(textWidthPx, View.MeasureSpec.AT_MOST);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(textHeightPx, View.MeasureSpec.AT_MOST);
			view.measure(widthSpec, heightSpec);
			mMapViewRef.get().setInfoWindowExpandedDimsPx(
					new Pair<Integer, Integer>(view.getMeasuredWidth(), view.getMeasuredHeight()));			
        } else if (marker.getOptionalId() == MyMapViewWithLoading.BLUE_DOT_MARKER_ID) {
			// Anchors the window at the icon's top-left corner instead of the default top-center.
			marker.setInfoWindowAnchor(0, 0);
			view = inflater.inflate(R.layout.custom_infowindow_regular1, null);
			TextView tv1 = (TextView)view.findViewById(R.id.text1);
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
			tv1.setMaxLines(2);
			tv1.setMaxWidth(textWidthPx);
			tv1.setTextColor(MyApplication.getInstance().getResources().getColor(R.color.Black));
            tv1.setTypeface(Typeface.DEFAULT_BOLD);
            tv1.setGravity(Gravity.CENTER_HORIZONTAL);
			// The second line is the stored mileage when present, otherwise coordinates when both
			// coordinate keys exist, otherwise an unknown note.
			String text1 = SP.getDef().getString("displayname", "Me") + "\n";
			if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN")) {
				// get mileage
				text1 += MileageFormatter.getInstance().meToString(false);
			} else if (SP.getDef().contains("LAST_ME_LOCATION_LATE6") && SP.getDef().contains("LAST_ME_LOCATION_LONE6")){
				// get coordinates
				int late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
				// The 0 defaults are never used because both keys were checked with contains().
				int lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
				text1 += Coordinates.convertLatLngToString(late6, lone6);
			} else {
				// unknown
				 text1 += "Last location: Unknown";
			}
			tv1.setText(text1);
			int widthSpec = View.MeasureSpec.makeMeasureSpec(textWidthPx, View.MeasureSpec.AT_MOST);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(textHeightPx, View.MeasureSpec.AT_MOST);
			view.measure(widthSpec, heightSpec);
			mMapViewRef.get().setInfoWindowExpandedDimsPx(
					new Pair<Integer, Integer>(view.getMeasuredWidth(), view.getMeasuredHeight()));				
        } else if ((gmm = mMapViewRef.get().getAddedMarkers().get(marker.getOptionalId())) != null && ! gmm.isTownMarker()){

				view = inflater.inflate(R.layout.custom_infowindow_regular2, null);
				
				// first line
				TextView tv1 = (TextView)view.findViewById(R.id.text1);
				// attributes
		        SpannableStringBuilder a1 = new SpannableStringBuilder(marker.getTitle());
		        SortedSet<Pair<Attribute, Boolean>> attributes = gmm.getAttributeSet();
		        // Icons are appended only with two or more attributes; with fewer the title stands
		        // alone.
		        if (attributes.size() >= 2) {			        
			        a1.append("  ");	
			        for (Pair<Attribute, Boolean> p : attributes) {						
						// Each " *" adds two chars and the ImageSpan covers the star; e.g.
						// "Spring" plus two spaces has length 8, then " *" makes 10, so the span
						// is 9 to 10.
						a1.append(" *");	// place holder for image		
						int start = a1.length() - 1;
			        	int resId = p.first.getIconResourceSmallAppropriate(p.second);
						Bitmap bmp = Attributes.getInstance().getBitmap(resId, Gravity.CENTER);
						// The last argument 0 is ImageSpan's bottom vertical alignment.
						ImageSpan is = new ImageSpan(getActivity(), bmp, 0);
						a1.setSpan(is, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);			
				        tv1.setText(a1);	
					}
			    }        

				tv1.setText(a1);
				
		        // snippet without distance
		        TextView tv2 = (TextView)view.findViewById(R.id.text2);
		        tv2.setText(Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(marker.getSnippet())));
		        
		        // When there is a distance text it becomes a centered first paragraph; the
		        // snippet, reduced to plain text by SpanStringConverter, follows after a newline.
		        CharSequence dAheadBehind = MileageCalculator.computeDistanceSnippetFromMeAheadBehind(gmm);
		        SpannableStringBuilder sb;
		        if (dAheadBehind.length() > 0) {
		        	sb = new SpannableStringBuilder(dAheadBehind);
		        	// The span ends before the appended "\n", so the snippet paragraph keeps
		        	// default alignment.
		        	sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        	sb.append("\n" + Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(marker.getSnippet())));
		        } else {
		        	sb = new SpannableStringBuilder(Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(marker.getSnippet())));
		        }
		        tv2.setText(sb);
		        
		        // sizing
				tv1.setTypeface(Typeface.DEFAULT_BOLD);
				// Title limited to one line and snippet to five, both ellipsized and capped at 80%
				// width before measuring.
				tv1.setMaxLines(1);
				tv2.setMaxLines(5);
				tv1.setEllipsize(TextUtils.TruncateAt.END);
				tv2.setEllipsize(TextUtils.TruncateAt.END);
				tv1.setMaxWidth(textWidthPx);
				tv2.setMaxWidth(textWidthPx);
				int widthSpec = View.MeasureSpec.makeMeasureSpec(textWidthPx, View.MeasureSpec.AT_MOST);
				int heightSpec = View.MeasureSpec.makeMeasureSpec(textHeightPx, View.MeasureSpec.AT_MOST);
				view.measure(widthSpec, heightSpec);
				mMapViewRef.get().setInfoWindowExpandedDimsPx(
						new Pair<Integer, Integer>(view.getMeasuredWidth(), view.getMeasuredHeight()));		
					
		} else if (gmm != null && gmm.isTownMarker()){
        	// this is marker for town
        	// create linear layout
			view = inflater.inflate(R.layout.custom_infowindow_parent, null);
			LinearLayout ll = (LinearLayout)view.findViewById(R.id.ll);
        	// get references to attributes
        	List<Integer> rl = gmm.getChildDrawableResourceSet();
        	if (rl != null) {
	        	// Width is computed rather than measured: 30 dp base, 24 dp per kept icon, plus 4
	        	// dp padding for each icon not last in the list; e.g. density 2 with three icons
	        	// kept gives 60 + 144 + 16 = 220 px and height 54 dp = 108 px.
	        	int width = (int) (30 * MainActivity.sDensity);
	        	int height = 0;
	        	int size = rl.size();
	        	for (int i=0;i<size;i++) {
	        		int res = rl.get(i);
	        		boolean keep = true;
	        		// filtering!
	        		Collection<Integer> tagMap = SP.getDef().getCustomAttributeFilters().getActiveSet();
	        		if (!tagMap.isEmpty()) {
	        			keep = false;
	        			for (Pair<Attribute, Boolean> ae : Attributes.getInstance().getAttributeList()) {
	        				if (res == ae.first.getIconResourceSmall() && tagMap.contains(ae.first.getHashCodePositive())) {
	        					keep = true;
	        				} else if (res == ae.first.getIconResourceSmallStrike() && tagMap.contains(ae.first.getHashCodeNegative())) {
	        					keep = true;
	        				}
	        			}
	        		} 
	        		if (keep) {
		        		View v = inflater.inflate(R.layout.town_info_window_item, null);
		        		ImageView iv = (ImageView)v.findViewById(R.id.iv);
		        		if (i < size - 1) {
		        			iv.setPadding(0, 0, (int) (4 * MainActivity.sDensity), 0);
		        			width += (int) (4 * MainActivity.sDensity);
		        		}
		        		iv.setImageResource(res);
		        		ll.addView(iv);
						width += 24 * MainActivity.sDensity;
						// Height is set only once an icon is kept; if all are filtered out it
						// stays 0 and the width is just the base.
						height = (int) (30 * MainActivity.sDensity + 24 * MainActivity.sDensity);
	        		}
	        	}
	        	mMapViewRef.get().setInfoWindowExpandedDimsPx(
	        			new Pair<Integer, Integer>(width, height));
        	} else {
        		// nothing to show without attributes
        		view = null;
        	}
        	
        }
		
        return view;
	}
	
	/**
	 * Walks the ContextWrapper chain from the map view's context until an Activity is found;
	 * returns null when the view is gone or the chain ends without one.
	 */
	private Activity getActivity() {
	    if (mMapViewRef.get() != null) {
	    	Context context = mMapViewRef.get().getContext();
		    while (!(context instanceof Activity) && context instanceof ContextWrapper)
		        context = ((ContextWrapper)context).getBaseContext();
		    if (context instanceof Activity)
		        return (Activity)context;
		}
	    return null;
	}
		
}
