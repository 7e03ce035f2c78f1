/*
 * Shared Bundle keys for product details results: one carries a checkout, two carry an error code
 * and message, and the two int codes say which fetch failed.
 */
package com.taldatra.app.shopping.ui;

/**
 * Bundle keys and error codes for product details results.
 */
class ProductDetailsConstants {

    public static final String EXTRA_CHECKOUT = "com.shopify.buy.ui.CHECKOUT";
    public static final String EXTRA_ERROR_CODE = "com.shopify.buy.ui.ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.shopify.buy.ui.ERROR_MESSAGE";
    public static final int ERROR_GET_SHOP_FAILED = 1;
    public static final int ERROR_GET_PRODUCT_FAILED = 2;
}
