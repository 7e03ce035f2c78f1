/*
 * onCreateDialog copies the attribute list, sorts it by name and, when an existing filter is
 * edited, gives each attribute a starting state from that filter's stored hash codes. A ListView
 * then shows one row per attribute, and each tap moves that row to its next state. OK calls save,
 * which turns the states into a list of signed hash codes, writes the filter list back to SP and
 * then refreshes the popup and the options menu. mAttributes and mStates are parallel: index i of
 * one always belongs to index i of the other, and both the tap handler and the adapter rely on
 * that.
 */
package com.taldatra.app.filtering;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.app.activity.CustomAttributeFilter;
import com.taldatra.app.activity.CustomAttributeFilters;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.filter.FilterListPopupAdapter;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.SP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edits one custom attribute filter, or makes a new one at the end of the list: every attribute
 * is a row, and a tap steps it from not used to "has it" to "doesn't have it" and back. OK saves
 * the filter (switched on when new) to SP; a filter left with no attribute is dropped.
 */
public class FilterByAttributeDialog extends DialogFragment {

	/**
	 * The tap handler cycles these by adding one modulo 3, so the values must stay 0, 1 and 2.
	 */
	private static final int UNUSED = 0;
	private static final int HAS_IT = 1;
	private static final int HAS_IT_NOT = 2;

	private final MainActivity mActivity;
	/**
	 * Index of the edited filter in the stored list; not read when mAddRow is true.
	 */
	private final int mLocation;
	private final boolean mAddRow;
	private final FilterListPopupAdapter mFilterListPopupAdapter;

	/**
	 * Filled in onCreateDialog in name order; mStates is then made with the same length and order.
	 */
	private final List<Attribute> mAttributes = new ArrayList<>();
	private int[] mStates;

	public FilterByAttributeDialog(MainActivity activity, int location, boolean addRow,
			FilterListPopupAdapter filterListPopupAdapter) {
		mActivity = activity;
		mLocation = location;
		mAddRow = addRow;
		mFilterListPopupAdapter = filterListPopupAdapter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Sorting a new list leaves the list Attributes returns in its own order.
		List<Pair<Attribute, Boolean>> pairs = new ArrayList<>(Attributes.getInstance().getAttributeList());
		Collections.sort(pairs, Attributes.sSortAttrPairOnAlpha);
		for (Pair<Attribute, Boolean> pair : pairs) {
			// Only the attribute is kept; the Boolean of each pair plays no part here.
			mAttributes.add(pair.first);
		}
		mStates = new int[mAttributes.size()];
		if (!mAddRow) {
			// A stored filter is a list of hash codes, each either the positive or the negative
			// code of one attribute, and which code is present sets the starting state.
			List<Integer> hashes = SP.getDef().getCustomAttributeFilters().get(mLocation).first.getList();
			for (int i = 0; i < mAttributes.size(); i++) {
				// The positive code is checked first, so an attribute with both codes stored
				// starts as HAS_IT.
				if (hashes.contains(mAttributes.get(i).getHashCodePositive())) {
					mStates[i] = HAS_IT;
				} else if (hashes.contains(mAttributes.get(i).getHashCodeNegative())) {
					mStates[i] = HAS_IT_NOT;
				}
			}
		}

		final AttributeStateAdapter adapter = new AttributeStateAdapter();
		ListView listView = new ListView(mActivity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: 0 UNUSED becomes 1 HAS_IT, then 2 HAS_IT_NOT, then (2 + 1) % 3 = 0
				// UNUSED again.
				mStates[position] = (mStates[position] + 1) % 3;
				adapter.notifyDataSetChanged();
			}
		});

		// Cancel has no listener, so it only closes the dialog and SP stays as it was.
		return new AlertDialog.Builder(mActivity)
				.setTitle("Show points with any of ...")
				.setView(listView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void save() {
		// Hashes follow the sorted order, e.g. states 1, 0, 2 for attributes A, B, C give A's
		// positive code, then C's negative code.
		List<Integer> hashes = new ArrayList<>();
		for (int i = 0; i < mAttributes.size(); i++) {
			if (mStates[i] == HAS_IT) {
				hashes.add(mAttributes.get(i).getHashCodePositive());
			} else if (mStates[i] == HAS_IT_NOT) {
				hashes.add(mAttributes.get(i).getHashCodeNegative());
			}
		}
		// The list is read afresh from SP, and the result is written back whole below.
		CustomAttributeFilters filters = SP.getDef().getCustomAttributeFilters();
		if (mAddRow) {
			// A new row with nothing chosen is not saved, so no empty filter is ever added.
			if (hashes.isEmpty()) {
				return;
			}
			filters.add(new Pair<>(new CustomAttributeFilter(hashes), true));
		} else if (hashes.isEmpty()) {
			// An existing filter left with no attribute is removed, and every later filter moves
			// down one index.
			filters.remove(mLocation);
		} else {
			// Keeps the filter's current on/off flag; only its hash list is replaced.
			filters.set(mLocation, new Pair<>(new CustomAttributeFilter(hashes), filters.get(mLocation).second));
		}
		// commit, so the popup rebinds from the saved list
		SP.getDef().edit().putCustomAttributeFilters(filters).commit();
		mFilterListPopupAdapter.notifyDataSetChanged();
		// The menu is rebuilt after the commit, so it is made from the saved list.
		mActivity.supportInvalidateOptionsMenu();
	}

	/** One row per attribute: its plain, positive or struck-through icon and its name. */
	private class AttributeStateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mAttributes.size();
		}

		@Override
		public Object getItem(int position) {
			return mAttributes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain TextViews made in this method, so a recycled view can be cast
			// directly; padding is set only when a row is first made.
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(mActivity);
				// 12 dp in pixels for this screen, e.g. 36 px at a density of 3.
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
						mActivity.getResources().getDisplayMetrics());
				row.setPadding(pad, pad, pad, pad);
				row.setCompoundDrawablePadding(pad);
			}
			Attribute attribute = mAttributes.get(position);
			int state = mStates[position];
			// UNUSED and HAS_IT pass the same argument here, so those rows differ by their text
			// and alpha.
			row.setCompoundDrawablesWithIntrinsicBounds(attribute.getIconResourceSmallAppropriate(state != HAS_IT_NOT), 0, 0, 0);
			row.setText(state == HAS_IT ? attribute.getName() + " (has it)"
					: state == HAS_IT_NOT ? attribute.getName() + " (doesn't have it)" : attribute.getName());
			// unused attributes are dimmed
			row.setAlpha(state == UNUSED ? 0.5f : 1f);
			return row;
		}
	}
}
