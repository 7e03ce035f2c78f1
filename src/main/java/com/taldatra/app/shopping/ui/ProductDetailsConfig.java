/*
 * Collects the settings for a product details screen through setters, then toBundle copies them
 * into a fresh Bundle under the EXTRA_ keys declared here. toBundle writes only fields that are
 * non-null, so an unset value shows up as a missing key rather than a stored null. Product and
 * Shop are written as JSON text from toJsonString, the product id as a long and the theme as a
 * Parcelable, so whatever reads the Bundle must use these same keys and decode each value the same
 * way.
 */
package com.taldatra.app.shopping.ui;

import android.os.Bundle;

import com.shopify.buy.model.Product;
import com.shopify.buy.model.Shop;

/**
 * Configuration for the product details screen, packed into a Bundle.
 */
class ProductDetailsConfig {

    /**
     * Keys that toBundle writes under; any code reading the Bundle must look values up with these
     * same constants.
     */
    public static final String EXTRA_SHOP_SHOP = "com.shopify.buy.ui.SHOP";
    public static final String EXTRA_SHOP_PRODUCT_ID = "com.shopify.buy.ui.PRODUCT_ID";
    public static final String EXTRA_SHOP_PRODUCT = "com.shopify.buy.ui.PRODUCT";
    public static final String EXTRA_SHOP_DOMAIN = "com.shopify.buy.ui.SHOP_DOMAIN";
    public static final String EXTRA_SHOP_APPLICATION_NAME = "com.shopify.buy.ui.SHOP_APPLICATION_NAME";
    public static final String EXTRA_SHOP_APP_ID = "com.shopify.buy.ui.APP_ID";
    public static final String EXTRA_SHOP_API_KEY = "com.shopify.buy.ui.API_KEY";
    public static final String EXTRA_THEME = "com.shopify.buy.ui.THEME";

    private String shopDomain;

    public String getShopShopDomain() {
        return shopDomain;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * A boxed Long, so null can mean "not set" and toBundle can skip it.
     */
    public Long getProductId() {
        return productId;
    }

    public Product getProduct() {
        return product;
    }

    public ProductDetailsTheme getTheme() {
        return theme;
    }

    private String apiKey;
    private String appId;
    private String applicationName;
    private Long productId;
    private Product product;
    private Shop shop;
    private ProductDetailsTheme theme;

    /**
     * @param shopDomain the shop domain
     */
    public void setShopDomain(String shopDomain) {
        this.shopDomain = shopDomain;
    }

    /**
     * @param apiKey the API key
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @param appId the app identifier
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @param applicationName the application name
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * @param productId the Shopify Shop product identifier
     */
    public void setProductId(Long productId) {
        this.productId = productId;
    }

    /**
     * @param product the product object
     */
    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * @param shop the shop object
     */
    public void setShop(Shop shop) {
        this.shop = shop;
    }

    /**
     * @param theme optional theme for the product details screen
     */
    public void setTheme(ProductDetailsTheme theme) {
        this.theme = theme;
    }

    /**
     * Each call builds a new Bundle, and the setters' values are not checked. For example, with
     * only productId 42 and a theme set, the result holds exactly two keys: EXTRA_SHOP_PRODUCT_ID
     * with long 42, and EXTRA_THEME.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (shopDomain != null) {
            bundle.putString(EXTRA_SHOP_DOMAIN, shopDomain);
        }
        if (apiKey != null) {
            bundle.putString(EXTRA_SHOP_API_KEY, apiKey);
        }
        if (appId != null) {
            bundle.putString(EXTRA_SHOP_APP_ID, appId);
        }
        if (applicationName != null) {
            bundle.putString(EXTRA_SHOP_APPLICATION_NAME, applicationName);
        }
        if (productId != null) {
            // putLong unboxes productId, and the null check above keeps that from throwing a
            // NullPointerException.
            bundle.putLong(EXTRA_SHOP_PRODUCT_ID, productId);
        }
        if (product != null) {
            // The product is stored as a JSON string, not as an object, so the receiver has to
            // parse it back into a Product.
            bundle.putString(EXTRA_SHOP_PRODUCT, product.toJsonString());
        }
        if (shop != null) {
            bundle.putString(EXTRA_SHOP_SHOP, shop.toJsonString());
        }
        if (theme != null) {
            bundle.putParcelable(EXTRA_THEME, theme);
        }
        return bundle;
    }
}
