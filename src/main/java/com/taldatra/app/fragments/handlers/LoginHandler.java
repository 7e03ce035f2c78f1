/*
 * Drives Google Sign-In from a button that the hosting fragment places in its layout. A click
 * checks connectivity, then shows a progress dialog, which also builds and connects the
 * GoogleApiClient, and launches the sign-in activity through the fragment. The fragment must
 * forward its activity results to passOnActivityResult, which turns a successful account into
 * AccountDetails and hands them to RegisterWithHAMPTask with this object as its progress callback.
 * success() closes the dialog and notifies the fragment and the login callback, while every
 * failure path calls hideProgressDialog. Dismissing the dialog disconnects and drops the client,
 * so the next showProgressDialog builds a new one.
 */
package com.taldatra.app.fragments.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.auth.AccountDetails;
import com.taldatra.app.auth.RegisterWithHAMPTask;
import com.taldatra.app.fragments.LoginHandlingFragment;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.ProgressBarFragmentIf;
import com.taldatra.app.util.Events.EventCrouton;

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public class LoginHandler implements ProgressBarFragmentIf {
	/**
	 * Request code passed to startActivityForResult in signIn and matched in passOnActivityResult;
	 * results with any other code are ignored here.
	 */
	private static final int RC_SIGN_IN = 9003;
	private GoogleSignInOptions mGso;
	private GoogleApiClient mGoogleApiClient;
	private SignInButton mSignInButton = null; 
	/**
	 * Holds the most recent registration task; each successful sign-in result replaces it with a
	 * new one.
	 */
	private RegisterWithHAMPTask mRtask = null;
	private LoginHandlingFragment mFragment;
	/**
	 * Created lazily by showProgressDialog and set back to null whenever it is hidden, so a later
	 * attempt builds a new dialog with a new dismiss listener.
	 */
	private ProgressDialog mProgressDialog = null;
	private LoginSuccessCallback mLoginSuccessCallback;

	
	public LoginHandler(LoginHandlingFragment fragment,LoginSuccessCallback loginSuccessCallback) {
		this.mFragment =  fragment;
		this.mLoginSuccessCallback = loginSuccessCallback;

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		mGso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		.requestEmail().requestProfile()
		.requestIdToken(MyApplication.getInstance().getString(R.string.server_client_id)).build();

		// Set the dimensions of the sign-in button.
		mSignInButton = new SignInButton(MyApplication.getInstance());
		mSignInButton.setStyle(SignInButton.SIZE_WIDE,SignInButton.COLOR_DARK);
		// The button's scopes come from the same options the client is built with.
		mSignInButton.setScopes(mGso.getScopeArray());
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The offline check runs before signIn, so no dialog is shown and no client is
				// built without a network; an alert crouton is posted through EventBus instead.
				if (!isDeviceOnline()) {
					EventBus.getDefault().post(new EventCrouton("You are offline.", Style.ALERT));
				} else {
					signIn();
				}
			}
		});
	}
	public SignInButton getSignInButton() {
		return mSignInButton;
	}
	
	protected void connect() {
		// A client that exists and is connected is reused; otherwise a new one replaces it.
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
			try {
				// enableAutoManage ties the client to the activity's lifecycle; it throws
				// IllegalStateException if a client is already auto-managed there, in which case
				// a client without lifecycle management is built and connected instead.
				mGoogleApiClient = new GoogleApiClient.Builder(MyApplication.getInstance())
				.enableAutoManage(
						(FragmentActivity) getActivity(),
						new GoogleApiClient.OnConnectionFailedListener() {

							@Override
							public void onConnectionFailed(
									ConnectionResult connectionResult) {
								// An unresolvable error has occurred and Google APIs
								// (including Sign-In) will not
								// be available.
								EventBus.getDefault().post(new EventCrouton("Sign-In is not available at this time.", Style.ALERT));
								Log.d("e",
										"onConnectionFailed:" + connectionResult);
							}
						})
						.addApi(Auth.GOOGLE_SIGN_IN_API, mGso).addApi(Plus.API)
						.build();
			}
			catch(IllegalStateException e) {
				// The fallback client has no lifecycle management, so it is connected explicitly
				// here, while the auto-managed client is connected by the activity's lifecycle.
				mGoogleApiClient = new GoogleApiClient.Builder(MyApplication.getInstance())
						.addApi(Auth.GOOGLE_SIGN_IN_API, mGso).addApi(Plus.API)
						.build();
				mGoogleApiClient.connect();
			}
		} 
	}
	protected void disconnect() {
		if (getActivity() != null) {
			try {
				// Stopping auto-management frees the activity's slot, so a later connect() can
				// call enableAutoManage again without hitting the IllegalStateException fallback.
				mGoogleApiClient.stopAutoManage((FragmentActivity) getActivity());
			} catch (IllegalStateException e) {
				// The client was not auto-managed.
			}
		}
		mGoogleApiClient.disconnect();
		// Clearing the field makes the next connect() build a new client.
		mGoogleApiClient = null;
	}

	/**
	 * showProgressDialog must run first because its connect() call creates the client that
	 * getSignInIntent needs.
	 */
	protected void signIn() {
		showProgressDialog();
		Intent signInIntent = Auth.GoogleSignInApi
				.getSignInIntent(mGoogleApiClient);
		mFragment.startActivityForResult(signInIntent, RC_SIGN_IN);
	}
	
	/**
	 * True only when an active network exists and reports connected; a null NetworkInfo counts as
	 * offline.
	 */
	private boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	public void passOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }
	
    /**
     * Null, interrupted, cancelled and unsuccessful results all just hide the dialog. Only success
     * starts registration, and it leaves the dialog showing.
     */
    private void handleSignInResult(@Nullable GoogleSignInResult result) {
        if (null == result) {
        	Log.d("e","handleSignInResult: null result. assume failure");
        	hideProgressDialog();
            return;
        }
    	if (result.getStatus().isInterrupted()) {
    		Log.d("e","handleSignInResult interrupted");
        	hideProgressDialog();
            return;
        }
    	if (result.getStatus().isCanceled()) {
    		Log.d("e","handleSignInResult cancelled");
        	hideProgressDialog();
            return;
        }
        if (result.isSuccess()) {
        	

            GoogleSignInAccount acct = result.getSignInAccount();

    		String token = acct.getIdToken();
    		Log.e("e", "token received");
    		String url = null;
			if (null != acct.getPhotoUrl()) {
				url = acct.getPhotoUrl().toString();
				// Rewrites a /s96-c/ path segment to /s1024-c/ when present, e.g.
				// .../s96-c/photo.jpg becomes .../s1024-c/photo.jpg; URLs without that segment
				// pass through unchanged.
				url = url.replace("/s96-c/", "/s1024-c/");
			}
    		// Stays "unk" unless the Plus API is connected and reports a person whose gender is
    		// male or female.
    		String gender = "unk";
    		
    		if (null != mGoogleApiClient && mGoogleApiClient.hasConnectedApi(Plus.API)) {
    			Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
    			if (null != person && person.getGender() == Person.Gender.MALE) {
    				gender = "male";
                } else if (null != person && person.getGender() == Person.Gender.FEMALE) {
                	gender = "female";
                }
    		}
    		AccountDetails aad = new AccountDetails().setToken(token).setName(acct.getDisplayName()).setEmail(acct.getEmail()).setPictureUrl(url).setGender(gender);
    		mRtask = new RegisterWithHAMPTask(this, aad);
    		mRtask.execute();
        } else {
        	hideProgressDialog();
        }
    }
    public void showProgressDialog() {
		connect();
		// An existing dialog is reused; a new one is built only after hideProgressDialog has
		// cleared the field.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mFragment.getActivity());
			mProgressDialog.setMessage(mFragment.getActivity().getString(R.string.loggingin));
			mProgressDialog.setIndeterminate(true);
			// Any dismissal, whether through hideProgressDialog or the user cancelling,
			// disconnects the client.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					disconnect();
				}

			});
		}
		mProgressDialog.show();
	}

	@Override
	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			// The dialog's context is unwrapped one level to reach the activity it was built with,
			// and that activity's state decides whether dismissing is still allowed.
			Context context = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
			if (context instanceof Activity) {
				// isDestroyed exists only from API 17, so older devices check isFinishing alone. A
				// finishing activity's dialog is not dismissed, but the field is still cleared
				// below.
				if (android.os.Build.VERSION.SDK_INT >= 17) {
					if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
						dismissWithExceptionHandling(mProgressDialog);
					}
				} 
				else {
					if (!((Activity) context).isFinishing()) {
						dismissWithExceptionHandling(mProgressDialog);
					}
				}
			}
			else {
				dismissWithExceptionHandling(mProgressDialog);
			}
			mProgressDialog = null;
		}
	}
	/**
	 * Any exception from dismiss is swallowed, and the field is cleared in every case.
	 */
	private void dismissWithExceptionHandling(ProgressDialog dialog) {
		try  {
			dialog.dismiss();
		} catch (final IllegalArgumentException e) {
			// Do nothing.
		} catch (final Exception e) {
			// Do nothing.
		} finally {
			mProgressDialog = null;
		}
	}
	/**
	 * Hides the dialog before notifying the fragment and then the login callback.
	 */
	@Override
	public void success() {
		hideProgressDialog();
		mFragment.onSuccess();
		mLoginSuccessCallback.loginSuccess();
	}
	/**
	 * Returns the fragment's current activity, which connect() casts to FragmentActivity and
	 * disconnect() checks for null.
	 */
	@Override
	public Activity getActivity() {
		return mFragment.getActivity();
	}
}
