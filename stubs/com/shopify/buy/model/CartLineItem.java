// Stand-in for the Shopify buy SDK's CartLineItem: a variant and how many of it are in the cart.
package com.shopify.buy.model;

/**
 * One cart line: a variant and its quantity.
 */
public class CartLineItem {

    private final ProductVariant variant;
    long quantity;

    CartLineItem(ProductVariant variant, long quantity) {
        this.variant = variant;
        this.quantity = quantity;
    }

    public ProductVariant getVariant() {
        return variant;
    }
}
