/*
 * Immutable value for one forecast day, with the time in epoch milliseconds, an icon code, a
 * description and low and high temperatures. It is written to and read from a Parcel field by
 * field, and both sides must list the fields in the same order and types.
 */
package com.taldatra.app.weather;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One day of a point's forecast: the day, the weather service's condition code and text (the
 * code picks the icon, see WeatherUtil), and the low and high in Fahrenheit. Parcelable so the
 * forecast dialog keeps its days across a configuration change.
 */
public class Day implements Parcelable {

    private final long mTimeMillis;
    private final String mIconCode;
    private final String mDescription;
    private final double mMinTempF;
    private final double mMaxTempF;

    public Day(long timeMillis, String iconCode, String description, double minTempF, double maxTempF) {
        mTimeMillis = timeMillis;
        mIconCode = iconCode;
        mDescription = description;
        mMinTempF = minTempF;
        mMaxTempF = maxTempF;
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, two strings, two doubles; a new field
     * must be added at the same place in both.
     */
    protected Day(Parcel in) {
        mTimeMillis = in.readLong();
        mIconCode = in.readString();
        mDescription = in.readString();
        mMinTempF = in.readDouble();
        mMaxTempF = in.readDouble();
    }

    public long getTimeMillis() { return mTimeMillis; }
    public String getIconCode() { return mIconCode; }
    public String getDescription() { return mDescription; }
    public double getMinTempF() { return mMinTempF; }
    public double getMaxTempF() { return mMaxTempF; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTimeMillis);
        dest.writeString(mIconCode);
        dest.writeString(mDescription);
        dest.writeDouble(mMinTempF);
        dest.writeDouble(mMaxTempF);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    /**
     * Parcelable classes need this public static CREATOR, which Android looks up to rebuild days
     * and arrays of them.
     */
    public static final Creator<Day> CREATOR = new Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel in) {
            return new Day(in);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };
}
