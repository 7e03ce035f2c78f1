/*
 * Pairs an optional shipping id with an Address, both set once in the constructor. The Guava
 * Optional makes a missing id explicit instead of using null.
 */
package com.taldatra.app.fragments.resupply.loaders;

import com.google.common.base.Optional;
import com.shopify.buy.model.Address;

public class Shipping {

    private final Optional<Long> mShippingId;
    private final Address mAddress;

    public Shipping(Optional<Long> shippingId, Address address){
        mShippingId = shippingId;
        mAddress = address;
    }

    public Optional<Long> getShippingId(){
        return mShippingId;
    }

    public Address getAddress(){
        return mAddress;
    }

}
