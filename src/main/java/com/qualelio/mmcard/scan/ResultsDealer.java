package com.qualelio.mmcard.scan;

/**
 * Settings for merging the readings of one text over several frames: the text's length and how
 * many readings to take.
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
