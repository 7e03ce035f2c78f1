/*
 * A stateless Parcelable marker: writeToParcel writes no bytes and the Creator builds a fresh
 * instance without reading any, so the two sides stay in step.
 */
package com.taldatra.app.shopping.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Optional theme of the product details screen. ProductDetailsConfig carries it in its Bundle as a
 * Parcelable; it holds no settings that anything reads, so it writes nothing to the parcel.
 */
class ProductDetailsTheme implements Parcelable {

    public static final Parcelable.Creator<ProductDetailsTheme> CREATOR = new Parcelable.Creator<ProductDetailsTheme>() {
        @Override
        public ProductDetailsTheme createFromParcel(Parcel in) {
            // Reads nothing, to match the empty writeToParcel; a new field would have to be
            // written there and read here in the same order.
            return new ProductDetailsTheme();
        }

        @Override
        public ProductDetailsTheme[] newArray(int size) {
            return new ProductDetailsTheme[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
