// Stand-in for the Shopify buy SDK's Image: a product picture.
package com.shopify.buy.model;

/**
 * Where the picture is served.
 */
public class Image {

    private String src;

    public String getSrc() {
        return src;
    }
}
