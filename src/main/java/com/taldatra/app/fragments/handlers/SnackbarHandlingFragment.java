/*
 * Exposes a fragment's snackbar handler and root view, and undoes a save by id.
 */
package com.taldatra.app.fragments.handlers;

import android.view.View;

public interface SnackbarHandlingFragment {

	SnackbarHandler getSnackbarHandler();
	View getRootView();
	void undoSave(long id);
}
