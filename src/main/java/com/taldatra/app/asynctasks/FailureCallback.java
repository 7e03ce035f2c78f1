/*
 * Callback with one no-argument method, which DeleteResourceTask calls when its deletion does not
 * succeed.
 */
package com.taldatra.app.asynctasks;

public interface FailureCallback {
	public void onFailure();
}
