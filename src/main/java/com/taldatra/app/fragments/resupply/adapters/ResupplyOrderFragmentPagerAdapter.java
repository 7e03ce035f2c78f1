/*
 * Supplies the six pages of the resupply order flow in a fixed order: ETA, shipping, collections,
 * product list, product details and cart. getItem builds a new fragment on each call;
 * FragmentPagerAdapter calls it only for positions that do not yet have a fragment.
 */
package com.taldatra.app.fragments.resupply.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.taldatra.app.fragments.resupply.ResupplyCartFragment;
import com.taldatra.app.fragments.resupply.ResupplyCollectionsFragment;
import com.taldatra.app.fragments.resupply.ResupplyEtaFragment;
import com.taldatra.app.fragments.resupply.ResupplyProductDetailsFragment;
import com.taldatra.app.fragments.resupply.ResupplyProductListFragment;
import com.taldatra.app.fragments.resupply.ResupplyShippingFragment;

public class ResupplyOrderFragmentPagerAdapter extends FragmentPagerAdapter {
	
	public ResupplyOrderFragmentPagerAdapter(final FragmentManager fm) {
		super(fm);
    }

    @Override
	public Fragment getItem(int pos) {
		// Positions outside 0 to 5 give null; getCount keeps the pager from asking for them.
		return	pos == 0 ? new ResupplyEtaFragment() :
				pos == 1 ? new ResupplyShippingFragment() :
				pos == 2 ? new ResupplyCollectionsFragment() :
				pos == 3 ? new ResupplyProductListFragment() :
				pos == 4 ? new ResupplyProductDetailsFragment() :
				pos == 5 ? new ResupplyCartFragment() :
				null;
	}

    @Override
	public int getCount() { return 6; }

}
