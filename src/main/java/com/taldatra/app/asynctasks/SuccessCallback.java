/*
 * Gives tasks a no-argument hook to signal success.
 */
package com.taldatra.app.asynctasks;

/**
 * Called by a task when its work succeeded.
 */
public interface SuccessCallback {
	public void onSuccess();
}
