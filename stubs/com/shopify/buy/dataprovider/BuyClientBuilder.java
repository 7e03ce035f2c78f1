// Stand-in for the Shopify buy SDK's BuyClientBuilder: makes the client for one shop.
package com.shopify.buy.dataprovider;

/**
 * The shop domain may carry a scheme and port (http://127.0.0.1:8089): the client then talks to
 * exactly that; a bare domain is reached over https.
 */
public class BuyClientBuilder {

    private String mShopDomain;
    private String mApplicationName;

    public BuyClientBuilder shopDomain(String shopDomain) {
        mShopDomain = shopDomain;
        return this;
    }

    public BuyClientBuilder applicationName(String applicationName) {
        mApplicationName = applicationName;
        return this;
    }

    /**
     * Only the shop domain is required here; the SDK's builder also requires an API key and an app
     * id, for which this stub has no setters.
     */
    public BuyClient build() {
        if (mShopDomain == null || mShopDomain.isEmpty()) {
            throw new IllegalStateException("shopDomain is required");
        }
        return new BuyClient(mShopDomain, mApplicationName);
    }
}
