// Stand-in for the Shopify buy SDK's Product (the fork): a product with its variants and images.
package com.shopify.buy.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.shopify.buy.utils.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A product as the shop server lists it, or as a products row stores it (fork: setFromCursor;
 * the variants are then added by the caller).
 */
public class Product {

    private Long productId;
    private String title;
    private String handle;
    private String bodyHtml;
    private String vendor;
    private String productType;
    private Set<String> tags = new LinkedHashSet<>();
    private List<Image> images = new ArrayList<>();
    private List<ProductVariant> variants = new ArrayList<>();
    private Date createdAt;
    private Date updatedAt;
    private Date publishedAt;
    private boolean available;
    private boolean published;

    public Long getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getHandle() {
        return handle;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public String getVendor() {
        return vendor;
    }

    public String getProductType() {
        return productType;
    }

    public Set<String> getTags() {
        return tags;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }

    /** The lowest variant price, as the decimal text the shop gives; null without variants. */
    public String getMinimumPrice() {
        String min = null;
        for (ProductVariant v : variants) {
            if (v.getPrice() != null && (min == null || new BigDecimal(v.getPrice()).compareTo(new BigDecimal(min)) < 0)) {
                min = v.getPrice();
            }
        }
        return min;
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

    public boolean isAvailable() {
        return available;
    }

    public boolean isPublished() {
        return published;
    }

    public String toJsonString() {
        return JsonUtils.GSON.toJson(this);
    }

    /**
     * Fork: reads the product from the current row of a products query; a missing column throws
     * IllegalArgumentException. Tags are stored as a set's text ("[a, b]"), images as JSON.
     */
    public void setFromCursor(Cursor c) {
        productId = c.getLong(c.getColumnIndexOrThrow("productId"));
        title = ProductVariant.string(c, "title");
        handle = ProductVariant.string(c, "handle");
        bodyHtml = ProductVariant.string(c, "bodyHtml");
        vendor = ProductVariant.string(c, "vendor");
        productType = ProductVariant.string(c, "productType");
        createdAt = ProductVariant.date(c, "createdAtDate");
        updatedAt = ProductVariant.date(c, "updatedAtDate");
        publishedAt = ProductVariant.date(c, "publishedAtDate");
        available = c.getInt(c.getColumnIndexOrThrow("available")) != 0;
        published = c.getInt(c.getColumnIndexOrThrow("published")) != 0;
        tags = new LinkedHashSet<>();
        String storedTags = ProductVariant.string(c, "tags");
        if (storedTags != null && storedTags.length() > 2) {
            for (String tag : storedTags.substring(1, storedTags.length() - 1).split(", ")) {
                tags.add(tag);
            }
        }
        String storedImages = ProductVariant.string(c, "images");
        List<Image> read = storedImages != null
                ? new Gson().<List<Image>>fromJson(storedImages, new TypeToken<List<Image>>() {
                }.getType())
                : null;
        images = read != null ? read : new ArrayList<Image>();
        variants = new ArrayList<>();
    }
}
