/*
 * Holds two public int fields that callers read and overwrite directly; toString prints them as
 * (first, second).
 */
package com.androidmapsextensions.impl;

/**
 * A pair of reassignable ints; the clusterer reuses one instance as its cursor instead of boxing.
 */
public class MutableIntIntPair {

	public int first;
	public int second;

	public MutableIntIntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
