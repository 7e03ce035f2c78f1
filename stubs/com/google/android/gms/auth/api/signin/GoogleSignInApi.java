package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi (no Google account service here).
 * The account that the sign-in screen yields is the one last given to the static hook
 * {@link #setTestAccount(GoogleSignInAccount)} (a test calls it; nothing else does). With no
 * account given, a sign-in ends in SIGN_IN_REQUIRED, i.e. nobody is signed in.
 * getSignInIntent names the sign-in screen, which no app here serves: its result reaches the
 * caller's onActivityResult only when a test delivers it.
 */
public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static volatile GoogleSignInAccount sTestAccount = null;

    public GoogleSignInApi() {
    }

    /** Sets the account that later sign-ins yield; null signs nobody in. */
    public static void setTestAccount(GoogleSignInAccount account) {
        sTestAccount = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Null when there is no result intent, as with the real API. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        // The intent's extras are never read, so any non-null result intent yields the test
        // account, whatever the sign-in screen returned.
        GoogleSignInAccount account = sTestAccount;
        if (account == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
    }
}
