/*
 * Public, unchecked fields: a caller passes one in and reads both values back after the callee
 * overwrites them.
 */
package com.taldatra.app.util;

/**
 * An int and a float that a method can both read and overwrite, to hand back two values without
 * allocating.
 */
public final class MutableIntFloatPair {

    public int first;
    public float second;

    public MutableIntFloatPair(int first, float second) {
        this.first = first;
        this.second = second;
    }
}
