// Stand-in for the Shopify buy SDK's Cart: the variants to buy, one line per variant.
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines keep the order in which their variants first came in.
 */
public class Cart {

    private final List<CartLineItem> lineItems = new ArrayList<>();

    public List<CartLineItem> getLineItems() {
        return lineItems;
    }

    /** Sets how many of the variant are bought; zero or less drops its line. */
    public void setVariantQuantity(ProductVariant variant, long quantity) {
        for (int i = 0; i < lineItems.size(); i++) {
            CartLineItem line = lineItems.get(i);
            if (line.getVariant().getId() != null && line.getVariant().getId().equals(variant.getId())) {
                if (quantity > 0) {
                    line.quantity = quantity;
                } else {
                    lineItems.remove(i);
                }
                return;
            }
        }
        if (quantity > 0) {
            lineItems.add(new CartLineItem(variant, quantity));
        }
    }
}
