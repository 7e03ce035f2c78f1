// Stand-in for the Shopify buy SDK's Checkout: an order sent to the shop, paid on the shop's web page.
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Built from a cart; the shop fills in the web URL where the buyer pays.
 */
public class Checkout {

    private String webUrl;
    private String note;
    private Address shippingAddress;
    private final List<LineItem> lineItems = new ArrayList<>();

    public Checkout(Cart cart) {
        for (CartLineItem line : cart.getLineItems()) {
            lineItems.add(new LineItem(line.getVariant().getId(), line.quantity));
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setShippingAddress(Address address) {
        shippingAddress = address;
    }

    public String getWebUrl() {
        return webUrl;
    }

    /** A variant and quantity as sent to the shop. */
    private static final class LineItem {
        private final Long variantId;
        private final long quantity;

        LineItem(Long variantId, long quantity) {
            this.variantId = variantId;
            this.quantity = quantity;
        }
    }
}
