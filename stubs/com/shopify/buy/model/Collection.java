// Stand-in for the Shopify buy SDK's Collection: a named group of products.
package com.shopify.buy.model;

import java.util.Date;

/**
 * A collection as the shop server lists it.
 */
public class Collection {

    private Long collectionId;
    private String title;
    private String handle;
    private String htmlDescription;
    private String imageUrl;
    private Date createdAt;
    private Date updatedAt;
    private Date publishedAt;
    private boolean published;

    public Long getCollectionId() {
        return collectionId;
    }

    public String getTitle() {
        return title;
    }

    public String getHandle() {
        return handle;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getCreatedAtDate() {
        return createdAt;
    }

    public Date getUpdatedAtDate() {
        return updatedAt;
    }

    public Date getPublishedAtDate() {
        return publishedAt;
    }

    public boolean isPublished() {
        return published;
    }
}
