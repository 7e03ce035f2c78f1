// Stand-in for the Shopify buy SDK's Callback: the answer to one shop request, on the main thread.
package com.shopify.buy.dataprovider;

/**
 * Gets either the result or the error.
 */
public interface Callback<T> {

    void success(T result);

    void failure(BuyClientError error);
}
