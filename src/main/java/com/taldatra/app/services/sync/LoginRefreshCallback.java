/*
 * Starts an immediate sync refresh each time a login succeeds.
 */
package com.taldatra.app.services.sync;

import com.taldatra.app.fragments.LoginSuccessCallback;

class LoginRefreshCallback implements LoginSuccessCallback {
    @Override
    public void loginSuccess() {
        SyncUtils.TriggerRefresh();
    }
}
