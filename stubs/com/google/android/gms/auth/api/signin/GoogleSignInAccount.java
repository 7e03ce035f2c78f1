package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for Google Play services' GoogleSignInAccount: the signed-in user's ID token, name,
 * e-mail and photo. There is no Google account service here: a test (or a debug setting) makes
 * one with the public constructor and hands it to GoogleSignInApi.setTestAccount.
 */
public class GoogleSignInAccount {
    private final String mIdToken;
    private final String mEmail;
    private final String mDisplayName;
    private final Uri mPhotoUrl;

    public GoogleSignInAccount(String idToken, String email, String displayName, Uri photoUrl) {
        mIdToken = idToken;
        mEmail = email;
        mDisplayName = displayName;
        mPhotoUrl = photoUrl;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
