/*
 * Describes an attribute that a token can have or lack. It holds a display name, large and small
 * icons each with a struck-through variant, a key/value pair and a priority. The constructor
 * chooses the original or translated key/value as mK/mV, keeps both raw pairs in public fields,
 * and precomputes ":1"/":0" value strings and matching hash codes. equals compares only mK and mV,
 * and hashCode returns the positive hash, which depends on just those two fields, so equal
 * attributes hash alike.
 */
package com.taldatra.app.autocomplete;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

public class Attribute implements Serializable {
    private final String mName;
    private final @DrawableRes int mIconResourceLarge;
    private final @DrawableRes int mIconResourceLargeStrike;
    private final @DrawableRes int mIconResourceSmall;
    private final @DrawableRes int mIconResourceSmallStrike;
    private final String mK;
    private final String mV;
    private final float mPriority;
    private final String mVPositive;
    private final String mVNegative;
    private final String mKVPositive;
    private final String mKVNegative;
    /**
     * The two hashes differ only in their last term, so for an intermediate value r the positive
     * hash is 37r+1 and the negative hash is 37r.
     */
    private final int mHashCodePositive;
    private final int mHashCodeNegative;

    /*
    If translated is true, translatedk / translatedv become mK / mV. The original k / v and the
    translated k / v are both kept here.
     */
    public String mOldK;
    public String mOldV;
    public String mNewK;
    public String mNewV;

    public Attribute(@Nullable String name,
                     final @DrawableRes int iconLarge, final @DrawableRes int iconLargeStrike,
                     final @DrawableRes int iconSmall, final @DrawableRes int iconSmallStrike,
                     @Nullable String k, @Nullable String v,
                     @Nullable String translatedk, @Nullable String translatedv, float priority,
                     boolean translated) {
        mName = name;
        mIconResourceLarge = iconLarge;
        mIconResourceLargeStrike = iconLargeStrike;
        mIconResourceSmall = iconSmall;
        mIconResourceSmallStrike = iconSmallStrike;
        // translated decides which pair becomes mK/mV; both pairs are kept in mOldK/mOldV and
        // mNewK/mNewV either way.
        if (!translated) {
            mK = k;
            mV = v;
        } else {
            mK = translatedk;
            mV = translatedv;
        }
        mPriority = priority;
        // With k "wifi" and v "free" these become "free:1", "free:0", "wifi=free:1" and
        // "wifi=free:0"; a null value is concatenated as "null".
        mVPositive = mV + ":1";
        mVNegative = mV + ":0";
        mKVPositive = mK + "=" + mVPositive;
        mKVNegative = mK + "=" + mVNegative;

        int result = 17;
        result = 37 * result + (mK != null ? mK.hashCode() : 0);
        result = 37 * result + (mV != null ? mV.hashCode() : 0);
        mHashCodePositive = 37 * result + 1;

        result = 17;
        result = 37 * result + (mK != null ? mK.hashCode() : 0);
        result = 37 * result + (mV != null ? mV.hashCode() : 0);
        mHashCodeNegative = 37 * result + 0;

        mOldK = k;
        mOldV = v;
        mNewK = translatedk;
        mNewV = translatedv;
    }

    public @DrawableRes
    int getIconResourceLargeAppropriate(boolean hasIt) {
        // hasIt picks the plain icon and its absence picks the struck-through one;
        // getIconResourceSmallAppropriate follows the same rule.
        return hasIt ? getIconResourceLarge() : getIconResourceLargeStrike();
    }

    public @DrawableRes
    int getIconResourceSmallAppropriate(boolean hasIt) {
        return hasIt ? getIconResourceSmall() : getIconResourceSmallStrike();
    }

    public String getName() {
        return mName;
    }

    public @DrawableRes int getIconResourceLarge() {
        return mIconResourceLarge;
    }

    public @DrawableRes int getIconResourceLargeStrike() {
        return mIconResourceLargeStrike;
    }

    public @DrawableRes int getIconResourceSmall() {
        return mIconResourceSmall;
    }

    public @DrawableRes int getIconResourceSmallStrike() {
        return mIconResourceSmallStrike;
    }

    public @NonNull String getK() {
        return mK;
    }

    public @NonNull String getV() {
        return mV;
    }

    public @NonNull String getVPositive() {
        return mVPositive;
    }

    public @NonNull String getVNegative() {
        return mVNegative;
    }
    
    public @NonNull String getKVPositive() { return mKVPositive; }

    public @NonNull String getKVNegative() { return mKVNegative; }

    public float getPriority() { return mPriority; }

    public int getHashCodePositive() { return mHashCodePositive; }

    public int getHashCodeNegative() { return mHashCodeNegative; }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(final @Nullable Object othat) {
        // Equality rests only on mK and mV, so name and icons are ignored; a non-Attribute
        // argument is never equal.
        if (othat instanceof Attribute) {
            Attribute that = (Attribute) othat;
            return (this.mK == null ? that.mK == null : this.mK.equals(that.mK)) &&
                    (this.mV == null ? that.mV == null : this.mV.equals(that.mV));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mHashCodePositive;
    }

    /**
     * Compares name, plain large and small icons, key and value, requiring each pair to be both
     * null or equal; the strike icons and priority are ignored.
     */
    public boolean equalsRegardlessOfHasIt(Attribute other) {
        return ((this.mName == null &&  other.getName() == null) ||
                (this.mName != null &&  other.getName() != null)) &&
                ( this.mName == null || other.getName() == null || this.mName.equals(other.getName())) &&
                this.mIconResourceLarge     == other.getIconResourceLarge() &&
                this.mIconResourceSmall     == other.getIconResourceSmall() &&
                ((this.mK == null &&  other.getK() == null) ||
                 (this.mK != null &&  other.getK() != null)) &&
                ( this.mK == null || other.getK() == null || this.mK.equals(other.getK())) &&
                ((this.mV == null &&  other.getV() == null) ||
                 (this.mV != null &&  other.getV() != null)) &&
                ( this.mV == null || other.getV() == null || this.mV.equals(other.getV()));
    }

    public int getHashCode() {
        int result = 17;
        // Uses += rather than =, so this differs from hashCode(): with mK and mV both null, 17
        // becomes 646 and then 24548, while hashCode() gives 861102.
        result += 37 * result + (mK != null ? mK.hashCode() : 0);
        result += 37 * result + (mV != null ? mV.hashCode() : 0);
        return result;
    }
}
