/*
 * Builds a filter popup list in up to three sections: one toggle row per offer type passed in,
 * then the stored custom attribute filters, then an "Add custom filter" row while fewer than five
 * are stored. The custom-filter rows and the add row are only counted when showFilterByTagOption
 * is set. Offer-type toggles persist booleans under fixed keys. Custom filters are kept in
 * preferences as a list of (filter, enabled) pairs, reread from preferences in each handler.
 * Adding and editing go through FilterByAttributeDialog, which receives this adapter. Toggles,
 * deletions and opening the dialog all ask the activity to rebuild its options menu.
 */
package com.taldatra.app.adapters.filter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.CustomAttributeFilter;
import com.taldatra.app.activity.CustomAttributeFilters;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.filtering.FilterByAttributeDialog;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.SP;

import java.util.List;

public class FilterListPopupAdapter extends BaseAdapter implements ListAdapter {

	private final MainActivity mActivityContext;
	private final List<FilterableOfferTypeEnum> mOfferTypes;
	private final boolean mShowFilterByTagOption;
	/**
	 * This is the cap on stored custom filters; once five exist the add row is dropped from
	 * getCount and from getView.
	 */
	private final int N_MAX_CUSTOM_FILTERS = 5;


	public FilterListPopupAdapter(MainActivity activityContext,
								  List<FilterableOfferTypeEnum> offerTypes,
								  boolean showFilterByTagOption) {
		mActivityContext = activityContext;
		mOfferTypes = offerTypes;
		mShowFilterByTagOption = showFilterByTagOption;
	}


	@SuppressWarnings("ResourceType")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = mActivityContext.getLayoutInflater();
			view = inflater.inflate(R.layout.filter_list_item, parent, false);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView vText = (TextView) view.findViewById(R.id.text);
		final ImageView vTrash = (ImageView) view.findViewById(R.id.icon_trash);
		final CheckBox vCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

		// Positions below the offer-type count are type rows. Example: with 3 types and 2 custom
		// filters, positions 0 to 2 are types, 3 and 4 are filters, and 5 is the add row, for a
		// count of 6.
		if (position < mOfferTypes.size()) {

			String title;
			final String sp;
			int iconResource;

			// Each supported enum value maps to a fixed title, icon and preference key; any other
			// value throws.
			if (mOfferTypes.get(position) == FilterableOfferTypeEnum.TOWNS) {
				title = "Towns";
				iconResource = R.drawable.ic_store_grey600_24dp;
				sp = "FILTER_TOWNS_ON_OFF";
			}
			else if (mOfferTypes.get(position) == FilterableOfferTypeEnum.POINTS) {
				title = "Points";
				iconResource = R.drawable.ic_place_grey600_24dp;
				sp = "FILTER_POINTS_ON_OFF";
			}
			else if (mOfferTypes.get(position) == FilterableOfferTypeEnum.USERS) {
				title= "Hikers";
				iconResource = R.drawable.ic_person_grey600_24dp;
				sp = "FILTER_USERS_ON_OFF";
			}
			else if (mOfferTypes.get(position) == FilterableOfferTypeEnum.TRACKS) {
				title = "Tracks";
				iconResource = R.drawable.ic_trending_up_grey600_24dp;
				sp = "FILTER_TRACKS_ON_OFF";
			}
			else if (mOfferTypes.get(position) == FilterableOfferTypeEnum.AREAS) {
				title = "Areas";
				iconResource = R.drawable.ic_panorama_wide_angle_grey600_24dp;
				sp = "FILTER_AREAS_ON_OFF";
			}
			else {
				throw new IllegalStateException("");
			}

			// The listener is detached before restoring the stored state, so the recycled view's
			// previous listener cannot write this value elsewhere.
			vCheckBox.setOnCheckedChangeListener(null);
			vCheckBox.setChecked(SP.getDef().getBoolean(sp, true));
			vCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					SP.getDef().edit().putBoolean(sp, b).apply();
					mActivityContext.supportInvalidateOptionsMenu();
				}
			});

			icon.setImageResource(iconResource);
			vText.setText(title);
			// This clears the text tap handler that a custom-filter row may have left on a
			// recycled view, so taps fall through to the row.
			vText.setOnClickListener(null);
			vText.setClickable(false);
			vTrash.setVisibility(View.GONE);
			vCheckBox.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					vCheckBox.setChecked(!vCheckBox.isChecked());
				}
			});
		}
		else if (lastRowIsAddMore() && position == getCount() - 1) {
			icon.setImageResource(R.drawable.ic_playlist_add_grey600_24dp);
			vText.setText("Add custom filter ...   ");
			vText.setOnClickListener(null);
			vText.setClickable(false);
			vTrash.setVisibility(View.GONE);
			vCheckBox.setOnCheckedChangeListener(null);
			vCheckBox.setVisibility(View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The current filter count is passed as the location, which is the index the
					// new filter will take, with addRow set.
					showDialogFragment(SP.getDef().getCustomAttributeFilters().size(), true);
				}
			});
		}
		else {
			// This is the index into the stored filter list. It is captured as final so that the
			// text, trash and checkbox handlers all act on the same entry.
			final int location = position - mOfferTypes.size();
			final CustomAttributeFilters customAttributeFilters = SP.getDef().getCustomAttributeFilters();
			Pair<CustomAttributeFilter, Boolean> pair = customAttributeFilters.get(location);
			List<Pair<Attribute, Boolean>> attributelist = Attributes.getInstance().getAttributeSetForHashList(pair.first.getList());

			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// Each attribute appends "* ", and its icon span covers the "*". For two attributes
			// the text is "* * ", with spans on [0,1) and [2,3).
			for (Pair<Attribute, Boolean> p : attributelist) {
				ImageSpan imagespan =
						new ImageSpan(mActivityContext, p.first.getIconResourceSmallAppropriate(p.second));
				ssb.append("* ");
				ssb.setSpan(imagespan, ssb.length() - 2, ssb.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			int start = ssb.length();
			ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			icon.setImageResource(R.drawable.ic_colorize_grey600_24dp);
			vText.setText(ssb);
			// Tapping the text edits this filter in the dialog, while tapping elsewhere on the row
			// toggles it.
			vText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDialogFragment(location, false);
				}
			});
			vTrash.setVisibility(View.VISIBLE);
			vTrash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The list is reread from preferences and the entry at the captured index is
					// removed. It is written back before notifyDataSetChanged, so getCount sees
					// the shorter list.
					CustomAttributeFilters customAttributeFilters = SP.getDef().getCustomAttributeFilters();
					customAttributeFilters.remove(location);
					SP.getDef().edit().putCustomAttributeFilters(customAttributeFilters).commit();
					notifyDataSetChanged();
					mActivityContext.supportInvalidateOptionsMenu();
				}
			});
			vCheckBox.setVisibility(View.VISIBLE);
			vCheckBox.setOnCheckedChangeListener(null);
			// The checkbox mirrors the pair's enabled flag.
			vCheckBox.setChecked(customAttributeFilters.get(location).second);
			vCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					CustomAttributeFilters customAttributeFilters = SP.getDef().getCustomAttributeFilters();
					// Only the enabled flag is replaced; the filter itself is kept, and the whole
					// list is written back.
					customAttributeFilters.set(location, new Pair<>(customAttributeFilters.get(location).first, b));
					SP.getDef().edit().putCustomAttributeFilters(customAttributeFilters).commit();
					mActivityContext.supportInvalidateOptionsMenu();
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					vCheckBox.setChecked(!vCheckBox.isChecked());
				}
			});
		}
		return view;
	}


	private void showDialogFragment(int location, boolean addRow) {
		FragmentManager fm = mActivityContext.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Any dialog already showing under this tag is removed in the same transaction, so only
		// one is shown. Adding to the back stack lets Back close it.
		Fragment prev = fm.findFragmentByTag("dialog_filterbyattribute");

		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);
		FilterByAttributeDialog dg = new FilterByAttributeDialog(mActivityContext, location,
																 addRow, FilterListPopupAdapter.this);
		// If show throws IllegalStateException, no dialog appears, but the options menu is still
		// invalidated.
		try {
			dg.show(ft, "dialog_filterbyattribute");
		}
		catch (IllegalStateException e) {
			// do nothing
		}

		mActivityContext.supportInvalidateOptionsMenu();
	}


	private boolean lastRowIsAddMore() {
		return SP.getDef().getCustomAttributeFilters().size() < N_MAX_CUSTOM_FILTERS;
	}


	@Override
	public int getCount() {
		// The count is the number of types, plus the stored filters and the add row when the tag
		// option is on. Example: 5 types and 3 filters give 5 + 3 + 1 = 9.
		int ret = mOfferTypes.size();

		if (mShowFilterByTagOption) {
			ret += SP.getDef().getCustomAttributeFilters().size();

			if (lastRowIsAddMore()) {
				ret++;
			}
		}

		return ret;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public Object getItem(int position) {
		// There are no item objects; rows are identified by position.
		return null;
	}
}
