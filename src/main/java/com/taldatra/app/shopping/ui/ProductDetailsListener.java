package com.taldatra.app.shopping.ui;

import android.os.Bundle;

/**
 * Callbacks for the results of the product details screen.
 */
interface ProductDetailsListener {

    /**
     * Each callback receives a Bundle keyed by the ProductDetailsConstants extras.
     */
    void onCancel(Bundle bundle);

    void onFailure(Bundle bundle);

    void onSuccess(Bundle bundle);
}
