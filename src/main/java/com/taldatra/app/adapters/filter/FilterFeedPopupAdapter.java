/*
 * Renders a popup checklist of seven fixed feed-event filters. Each row's position picks its
 * title, its icon and the boolean preference key it controls. A row shows the stored value, which
 * is true when the key is unset. Toggling writes the new value back and asks the activity to
 * rebuild its options menu. Tapping anywhere on a row flips its checkbox, which goes through the
 * same save path.
 */
package com.taldatra.app.adapters.filter;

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
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.SP;

public class FilterFeedPopupAdapter extends BaseAdapter implements ListAdapter {
	private final MainActivity mActivityContext;

	public FilterFeedPopupAdapter(MainActivity activityContext) {
		mActivityContext = activityContext;

	}


	@SuppressWarnings("ResourceType")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row still carries listeners from the position it last showed, so every
		// listener and visibility below is set again on each bind.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = mActivityContext.getLayoutInflater();
			view = inflater.inflate(R.layout.filter_list_item, parent, false);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView vText = (TextView) view.findViewById(R.id.text);

		final ImageView vTrash = (ImageView) view.findViewById(R.id.icon_trash);
		final CheckBox vCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
		int title;
		final String sp;
		int iconResource;

		// This chain fixes the row order and must cover exactly the positions that getCount
		// reports (0 to 6); any other position throws.
		if (position == 0) {
			title = R.string.filter_newuser;
			iconResource = R.drawable.ic_person_add_grey600_24dp;
			sp = "FEED_FILTER_NEWUSER";
		}
		else if (position == 1) {
			title = R.string.filter_updateuser;
			iconResource = R.drawable.ic_contact_mail_grey600_24dp;
			sp = "FEED_FILTER_UPDATEUSER";
		}
		else if (position == 2) {
			title = R.string.filter_newpoint_newtown;
			iconResource = R.drawable.ic_add_location_grey600_24dp;
			sp = "FEED_FILTER_NEWPOINT_NEWTOWN";
		}
		else if (position == 3) {
			title = R.string.filter_updatepoint_updatetown;
			iconResource = R.drawable.ic_spellcheck_grey600_24dp;
			sp = "FEED_FILTER_UPDATEPOINT_UPDATETOWN";
		}
		else if (position == 4) {
			title = R.string.filter_commentpoint;
			iconResource = R.drawable.ic_comment_grey600_24dp;
			sp = "FEED_FILTER_COMMENTPOINT_COMMENTTOWN";
		}
		else if (position == 5) {
			title = R.string.filter_photopoint;
			iconResource = R.drawable.ic_add_a_photo_grey600_24dp;
			sp = "FEED_FILTER_PHOTOPOINT_PHOTOTOWN";
		}
		else if (position == 6) {
			title = R.string.filter_crumb;
			iconResource = R.drawable.ic_person_pin_grey600_24dp;
			sp = "FEED_FILTER_CRUMB";
		}
		else {
			throw new IllegalStateException("");
		}

		// The listener is detached before setChecked so that restoring the stored value on a
		// recycled row cannot fire the old row's listener and write this value under the other
		// row's key.
		vCheckBox.setOnCheckedChangeListener(null);
		vCheckBox.setChecked(SP.getDef().getBoolean(sp, true));
		vCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// The key is captured per bind, so a reused view always writes to the key of the
				// row it currently shows.
				SP.getDef().edit().putBoolean(sp, b).apply();
				mActivityContext.supportInvalidateOptionsMenu();
			}
		});

		icon.setImageResource(iconResource);
		vText.setText(mActivityContext.getResources().getString(title));
		// The layout is shared with rows that show a trash icon, so it is hidden explicitly here.
		vTrash.setVisibility(View.GONE);
		vCheckBox.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click on the row only flips the checkbox, and the checked-change listener
				// above does the saving.
				vCheckBox.setChecked(!vCheckBox.isChecked());
			}
		});

		return view;
	}


	@Override
	public long getItemId(int position) {
		// Rows are identified by position alone, so the position doubles as the id.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		// This must equal the number of branches in getView; adding a filter means changing both.
		return 7;
	}
}
