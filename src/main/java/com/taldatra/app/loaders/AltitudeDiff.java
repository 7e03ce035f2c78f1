package com.taldatra.app.loaders;

public class AltitudeDiff {
	private int mGainMe2;
	private int mLossMe2;
	private int mCurrentElevme2;
	
	public int getGainMe2() {
		return mGainMe2;
	}
	
	public int getLossMe2() {
		return mLossMe2;
	}

	public AltitudeDiff(int startElevme2) {
		mCurrentElevme2 = startElevme2;
		mGainMe2 = 0;
		mLossMe2 = 0;
	}
	
	public AltitudeDiff(int startGainMe2, int startLossMe2, int startElevme2) {
		mCurrentElevme2 = startElevme2;
		mGainMe2 = startGainMe2;
		mLossMe2 = startLossMe2;
	}
	
	/**
	 * Rising elevation adds the rise to gain. Anything else adds the drop to
	 * loss. For example, 500 then 520 adds 20 to gain. An equal value adds nothing. Values
	 * stay in the same unit as the elevations.
	 */
	public void addElevation(int elevme2) {
		int diff = elevme2 - mCurrentElevme2;
		
		if (Double.compare(elevme2, mCurrentElevme2) > 0) {
			mGainMe2 += diff;
		} else {
			mLossMe2 -= diff;
		}
		mCurrentElevme2 = elevme2;
	}
	
	/**
	 * Values are added exactly as given, with no scaling.
	 */
	public void addCumulativeGainLoss(int gaine2, int losse2, int newElevme2) {
		mGainMe2 += gaine2;
		mLossMe2 += losse2;
		mCurrentElevme2 = newElevme2;
	}
	
	public void addCumulativeGainLoss(AltitudeDiff append) {
		mGainMe2 += append.getGainMe2();
		mLossMe2 += append.getLossMe2();
		mCurrentElevme2 = append.mCurrentElevme2;
	}
}
