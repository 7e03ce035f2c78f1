// Stand-in for the Shopify buy SDK's Shop: the shop's name and currency.
package com.shopify.buy.model;

import com.shopify.buy.utils.JsonUtils;

/**
 * The shop as the shop server describes it.
 */
public class Shop {

    private String name;
    private String domain;
    private String currency;

    public String toJsonString() {
        return JsonUtils.GSON.toJson(this);
    }
}
