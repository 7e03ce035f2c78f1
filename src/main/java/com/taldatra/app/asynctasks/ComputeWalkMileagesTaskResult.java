/*
 * Carries a success flag and four int mileage values, all final and fixed at construction, with
 * one getter for each.
 */
package com.taldatra.app.asynctasks;

public class ComputeWalkMileagesTaskResult {
	
	/**
	 * The flag is stored independently of the values; the constructor keeps all four ints whatever
	 * the flag says.
	 */
	private final boolean mSuccess;
	
	private final int mStart_Access_Mileage_e5;
	private final int mEnd_Access_Mileage_e5;
	private final int mMainline_mileage_max_e5;

	private final int mOffset_Mileage_e5;

	/**
	 * Argument order matters: the start, end and mainline values come before the offset, and none
	 * of the ints is range-checked.
	 */
	public ComputeWalkMileagesTaskResult(
			boolean success, 
			int start_Access_Mileage_e5, 
			int end_Access_Mileage_e5,
			int mainline_mileage_max_e5, 
			int offset_Mileage_e5) {
		this.mSuccess = success;

		this.mStart_Access_Mileage_e5 = start_Access_Mileage_e5;
		this.mEnd_Access_Mileage_e5 = end_Access_Mileage_e5;
		this.mMainline_mileage_max_e5 = mainline_mileage_max_e5;
		this.mOffset_Mileage_e5 = offset_Mileage_e5;
	}

	public boolean getSuccess() {
		return mSuccess;
	}

	public int getStart_Access_Mileage_e5() {
		return mStart_Access_Mileage_e5;
	}

	public int getEnd_Access_Mileage_e5() {
		return mEnd_Access_Mileage_e5;
	}
	
	public int getOffset_Mileage_e5() {
		return mOffset_Mileage_e5;
	}

	public int getMainline_mileage_max_e5() {
		return mMainline_mileage_max_e5;
	}

	
}
