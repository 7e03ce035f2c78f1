/*
 * Callbacks for success, failure or cancel, each passing a Bundle of extras.
 */
package com.taldatra.app.fragments.resupply;

import android.os.Bundle;

interface ProductDetailsListener {
    void onSuccess(Bundle extras);

    void onFailure(Bundle extras);

    void onCancel(Bundle extras);
}
