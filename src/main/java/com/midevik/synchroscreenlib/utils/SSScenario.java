package com.midevik.synchroscreenlib.utils;

/**
 * One step of the detection scenario: send count signatures of size seconds of audio, delay
 * seconds apart, and require nbCheck identical answers in a row.
 */
public class SSScenario {

	private int mDelay;
	private int mCount;
	/**
	 * Seconds of audio; SSSignature caps it at the FIFO size.
	 */
	private int mSize;
	private int mNbCheck;

	/**
	 * Argument order is delay, count, size, nbCheck; all four are ints and easy to swap.
	 */
	public SSScenario(int delay, int count, int size, int nbCheck) {
		mDelay = delay;
		mCount = count;
		mSize = size;
		mNbCheck = nbCheck;
	}

	public int getDelay() {
		return mDelay;
	}

	public int getCount() {
		return mCount;
	}

	public int getSize() {
		return mSize;
	}

	public int getNbCheck() {
		return mNbCheck;
	}
}
