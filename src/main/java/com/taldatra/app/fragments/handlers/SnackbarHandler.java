/*
 * Keeps at most one snackbar, anchored to the main fragment container; showing a new one first
 * dismisses the current one. The undo action is attached only when the activity's active fragment
 * implements SnackbarHandlingFragment, and it hands that fragment the id given to showSnackBar.
 */
package com.taldatra.app.fragments.handlers;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.fragments.IfBaseFragment;

import java.lang.ref.WeakReference;

/**
 * Shows the "saved" snackbars of the main screen, one at a time; when the screen in front can undo
 * a save (a SnackbarHandlingFragment), the snackbar offers that undo for the saved item.
 */
public class SnackbarHandler {
	private final WeakReference<MainActivity> mActivity;
	private Snackbar mSnackbar = null;

	public SnackbarHandler(MainActivity activity) {
		// Held weakly: the handler is kept in a static field that outlives the activity.
		mActivity = new WeakReference<>(activity);
	}

	public void showSnackBar(CharSequence text, final long id) {
		MainActivity activity = mActivity.get();
		// An activity that is gone or finishing gets no snackbar; the call just returns.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View anchor = activity.findViewById(R.id.fragment_main);
		if (anchor == null) {
			return;
		}
		dismissSnackbar();
		mSnackbar = Snackbar.make(anchor, text, Snackbar.LENGTH_LONG);
		// Captured now, so undo goes to the fragment that was in front when the snackbar appeared,
		// even if another is in front when it is tapped.
		final IfBaseFragment active = activity.getActiveFragment();
		if (active instanceof SnackbarHandlingFragment) {
			mSnackbar.setAction(R.string.snackbar_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SnackbarHandlingFragment) active).undoSave(id);
				}
			});
		}
		mSnackbar.show();
	}

	public void dismissSnackbar() {
		if (mSnackbar != null) {
			mSnackbar.dismiss();
			// Cleared so that a second dismiss, or the next showSnackBar, does nothing to a
			// snackbar already gone.
			mSnackbar = null;
		}
	}
}
