/*
 * Immutable parameter holder, filled only through Builder and passed between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must keep the same field order: long,
 * String, long, then the UUID as text. toString shows only the selector id and the map id.
 */
package com.taldatra.app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public final class DUParams implements Parcelable
{
    private final long mSelector_id;
    private final String mSku;
    private final long mMapId;
    private final UUID mUuid;

    private DUParams(DUParams.Builder builder)
    {
        this.mSelector_id = builder.selector_id;
        this.mSku = builder.sku;
        this.mMapId = builder.mapId;
        this.mUuid = builder.uuid;
    }

    public final String toString()
    {
        return mSelector_id + " " +
                mMapId + " ";
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, final int flags)
    {
        out.writeLong (mSelector_id);
        out.writeString (mSku);
        out.writeLong (mMapId);
        // The UUID travels as its string form, so it must be non-null here, or toString throws
        // NullPointerException.
        out.writeString (mUuid.toString ());
    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public final static Parcelable.Creator<DUParams> CREATOR = new Parcelable.Creator<DUParams>()
    {
        public DUParams createFromParcel(Parcel in)
        {
            return new DUParams(in);
        }

        public DUParams[] newArray(int size)
        {
            return new DUParams[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them, and rebuilds the UUID with
     * UUID.fromString.
     */
    private DUParams(Parcel in)
    {
        this.mSelector_id = in.readLong();
        this.mSku = in.readString();
        this.mMapId = in.readLong();
        this.mUuid = UUID.fromString(in.readString());
    }

    public UUID getUuid()
    {
        return mUuid;
    }

    /**
     * Builder Pattern
     */
    public static class Builder
    {
        private long selector_id;
        private String sku;
        private long mapId;
        private UUID uuid;

        /**
         * All four values are supplied at once, and build copies them into a new immutable
         * DUParams.
         */
        public Builder(final long selector_id, final String sku, final long mapId, final UUID uuid)
        {
            this.selector_id = selector_id;
            this.sku = sku;
            this.mapId = mapId;
            this.uuid = uuid;
        }

        public DUParams build()
        {
            return new DUParams(this);
        }
    }
}
