/*
 * A single callback without arguments: the caller learns only that sign-in finished.
 */
package com.taldatra.app.fragments;

/**
 * Called once a sign-in has finished and the account is registered with HAMP.
 */
public interface LoginSuccessCallback {
    void loginSuccess();
}
