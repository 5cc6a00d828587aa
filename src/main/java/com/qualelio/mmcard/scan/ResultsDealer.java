package com.qualelio.mmcard.scan;

/**
 * The expected length of one text and how many readings of it to take; valid when both are
 * positive.
 */
class ResultsDealer {
	private int len;

	private int times;

	ResultsDealer() {
	}

	boolean init(int len, int times) {
		this.len = len;
		this.times = times;
		return isValid();
	}

	boolean isValid() {
		return len > 0 && times > 0;
	}
}
