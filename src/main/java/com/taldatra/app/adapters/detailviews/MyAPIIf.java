/*
 * Extends the library's APIif with the app's operations: applying a screen transition, reporting
 * the selected page's detail type and overridden version, and requesting a given id and version
 * for a detail type.
 */
package com.taldatra.app.adapters.detailviews;

import android.support.annotation.NonNull;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.APIif;

import com.google.common.base.Optional;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.util.Enums.DetailTypeEnum;

public interface MyAPIIf extends APIif {

	public void requestScreenTransition(final ScreenTransition st);
	
	public DetailTypeEnum getSelectedPageType();
	
	public Optional<Long> getSelectedOverriddenVersion();
	
	public void requestVersion(long id, @NonNull Optional<Long> version,
			DetailTypeEnum type, @NonNull Optional<Boolean> isLastVersion,
			boolean resetActivePhoto, boolean anims);
	
	
	
}
