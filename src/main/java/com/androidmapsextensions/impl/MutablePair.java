/*
 * Holds two public generic fields that callers read and overwrite directly; toString prints them
 * as (first, second).
 */
package com.androidmapsextensions.impl;

/**
 * A pair whose halves can be reassigned, for results written into an object the caller owns.
 */
public class MutablePair<F, S> {

	public F first;
	public S second;

	public MutablePair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
