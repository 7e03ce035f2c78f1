// Stand-in for the Shopify buy SDK's ProductVariant (the fork): one purchasable version of a product.
package com.shopify.buy.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A variant as the shop server lists it, or as a productVariants row stores it (fork:
 * setFromCursor). Prices are decimal text.
 */
public class ProductVariant {

    private Long id;
    private Long productId;
    private String productTitle;
    private String title;
    private String price;
    private String compareAtPrice;
    private String sku;
    private long grams;
    private int position;
    private String imageUrl;
    private List<Map<String, String>> optionValues = new ArrayList<>();
    private Date createdAt;
    private Date updatedAt;
    private boolean available;
    private boolean requiresShipping;
    private boolean taxable;

    public Long getId() {
        return id;
    }

    public Long getProductId() {
        return productId;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getCompareAtPrice() {
        return compareAtPrice;
    }

    public String getSku() {
        return sku;
    }

    public long getGrams() {
        return grams;
    }

    public int getPosition() {
        return position;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** Each option as a map with "name" and "value". */
    public List<Map<String, String>> getOptionValues() {
        return optionValues;
    }

    public Date getCreatedAtDate() {
        return createdAt;
    }

    public Date getUpdatedAtDate() {
        return updatedAt;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isRequiresShipping() {
        return requiresShipping;
    }

    public boolean isTaxable() {
        return taxable;
    }

    /**
     * Fork: reads the variant from the current row of a productVariants query; a missing column
     * throws IllegalArgumentException.
     */
    public void setFromCursor(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("variantId"));
        productId = c.getLong(c.getColumnIndexOrThrow("productId"));
        productTitle = string(c, "productTitle");
        title = string(c, "title");
        price = string(c, "price");
        compareAtPrice = string(c, "compareAtPrice");
        sku = string(c, "sku");
        grams = c.getLong(c.getColumnIndexOrThrow("grams"));
        position = c.getInt(c.getColumnIndexOrThrow("position"));
        imageUrl = string(c, "imageUrl");
        String options = string(c, "optionValues");
        optionValues = options != null
                ? new Gson().<List<Map<String, String>>>fromJson(options, new TypeToken<List<Map<String, String>>>() {
                }.getType())
                : new ArrayList<Map<String, String>>();
        createdAt = date(c, "createdAtDate");
        updatedAt = date(c, "updatedAtDate");
        available = c.getInt(c.getColumnIndexOrThrow("available")) != 0;
        requiresShipping = c.getInt(c.getColumnIndexOrThrow("requiresShipping")) != 0;
        taxable = c.getInt(c.getColumnIndexOrThrow("taxable")) != 0;
    }

    static String string(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getString(i);
    }

    /** Dates are stored as epoch milliseconds. */
    static Date date(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : new Date(c.getLong(i));
    }
}
