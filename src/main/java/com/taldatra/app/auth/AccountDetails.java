/*
 * Holds the account fields gathered at sign-in: token, email, name, picture URL and gender. Each
 * field stays null until it is set, either through the five-argument constructor or the chained
 * setters, which return the same instance. toString reports only email, name and gender, so the
 * token and picture URL never appear in its output.
 */
package com.taldatra.app.auth;

public final class AccountDetails {
    private String mToken = null;
    private String mEmail = null;
    private String mName = null;
    private String mPictureUrl = null;
    private String mGender = null;

    public AccountDetails() {}

    public AccountDetails(String token, String email, String name, String pictureUrl, String gender) {
        mToken = token;
        mEmail = email;
        mName = name;
        mPictureUrl = pictureUrl;
        mGender = gender;
    }

    public AccountDetails setToken(String token) {
        mToken = token;
        return this;
    }

    public AccountDetails setEmail(String email) {
        mEmail = email;
        return this;
    }

    public AccountDetails setName(String name) {
        mName = name;
        return this;
    }

    public AccountDetails setPictureUrl(String url) {
        mPictureUrl = url;
        return this;
    }

    public AccountDetails setGender(String gender) {
        mGender = gender;
        return this;
    }

    public String getToken() {
        return mToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getGender() {
        return mGender;
    }

    @Override
    public String toString() {
        // Each non-null field adds its label with a leading space, so email "a@b" and name "Ann"
        // give " Email: a@b Name: Ann"; when all three are null the result is the empty string.
        String ret = "";
        if (mEmail != null) {
            ret += " Email: " + mEmail;
        }
        if (mName != null) {
            ret += " Name: " + mName;
        }
        if (mGender != null) {
            ret += " Gender: " + mGender;
        }
        return ret;
    }
}
