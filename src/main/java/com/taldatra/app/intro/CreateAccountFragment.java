/*
 * Intro page that offers Google sign-in to create an account and moves the IntroActivity to its
 * next page once login succeeds. onCreateView inflates the layout, pads it for the soft navigation
 * bar according to screen rotation, creates a LoginHandler and puts that handler's sign-in button
 * into a holder layout. Activity results are forwarded to that handler, so onCreateView must have
 * run before any result arrives. Icepick saves and restores annotated state across recreation.
 */
package com.taldatra.app.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.taldatra.app.R;
import com.taldatra.app.fragments.BaseFragment;
import com.taldatra.app.fragments.IfBaseFragment;
import com.taldatra.app.fragments.LoginHandlingFragment;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.handlers.LoginHandler;

import icepick.Icepick;

public class CreateAccountFragment extends BaseFragment implements IfBaseFragment, LoginHandlingFragment {

	/**
	 * Created in onCreateView and used by onActivityResult to pass sign-in results on.
	 */
	private LoginHandler mLoginHandler;

	/**
	 * Left empty; the page advances through the LoginSuccessCallback given to the LoginHandler
	 * instead.
	 */
	@Override
	public void onSuccess() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Icepick.restoreInstanceState(this, savedInstanceState);

		setHasOptionsMenu(true);

		final View view = inflater.inflate(layoutResourceId(), container, false);

		// Pad for the soft navigation buttons depending on rotation.
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();

		// Rotations 0 and 180 pad the bottom of the button space by the soft-bar height; rotations
		// 90 and 270 pad the right edge of the root layout instead.
		if ( (rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180) ) {
			View vn = view.findViewById(R.id.space_for_buttons);
			if ( vn != null) vn.setPadding(0, 0, 0,((IntroActivity)getActivity()).getSoftButtonsBarHeight());
		}
		if ( (rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270) ) {
			View vn = view.findViewById(R.id.intro2_rl);
			if ( vn != null) vn.setPadding(0, 0, ((IntroActivity)getActivity()).getSoftButtonsBarHeight(), 0);
		}

		// Init the login handler
		mLoginHandler = new LoginHandler(this, new LoginSuccessCallback() {
			// When login completes, the activity is checked for null and for type, so a detached
			// fragment or a different host does nothing; moveNext is called with a null argument.
			@Override
			public void loginSuccess() {
				// switch to next page
				if(CreateAccountFragment.this.getActivity() != null && CreateAccountFragment.this.getActivity() instanceof IntroActivity) {
					((IntroActivity)(CreateAccountFragment.this.getActivity())).moveNext(null);
				}
			}
		});

		// Center the Google sign in button in its RelativeLayout holder
		RelativeLayout sign_in_button_placeholder = (RelativeLayout) view.findViewById(R.id.sign_in_button_holder);
		RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		// Place the sign-in button for google account
		mLoginHandler.getSignInButton().setLayoutParams(sp);
		mLoginHandler.getSignInButton().setStyle(SignInButton.SIZE_WIDE, SignInButton.COLOR_DARK);
		// Whatever the layout placed in the holder is removed, so only the handler's button
		// remains, centered by the rule above.
		sign_in_button_placeholder.removeAllViews();
		sign_in_button_placeholder.addView(mLoginHandler.getSignInButton());

		TextView tv1 = (TextView) view.findViewById(R.id.tv1);
		// Both texts are format strings that take the app name as their argument.
		tv1.setText( getActivity().getResources().getString(R.string.create_account_title,
			getActivity().getResources().getString(R.string.app_name) ) );

		TextView tv2 = (TextView) view.findViewById(R.id.tv2);
		tv2.setText( getActivity().getResources().getString(R.string.create_account_body,
			getActivity().getResources().getString(R.string.app_name) ) );

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// The inherited menu is cleared before inflating, so only this page's items appear.
		menu.clear();
		inflater.inflate(R.menu.create_account, menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Pass the result on to the login handler.
		mLoginHandler.passOnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public int titleResourceId()
	{
		return R.string.title_fragment_createaccount;
	}

	@Override
	public int layoutResourceId()
	{
		return R.layout.intro_create_account;
	}

	@Override
	public int menuResourceId()
	{
		return R.menu.create_account;
	}

	@Override
	public int fragmentLevel()
	{
		// Fixed level and number that this page reports through IfBaseFragment.
		return 11;
	}

	@Override
	public int fragmentNumber()
	{
		return 14;
	}

	@Override
	public boolean loggedInUsersOnly()
	{
		// Reachable without logging in, as an account-creation page must be.
		return false;
	}

	// Icepick onSaveInstanceState()
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restoreInstanceState call in onCreateView.
		Icepick.saveInstanceState(this, outState);
	}
}
