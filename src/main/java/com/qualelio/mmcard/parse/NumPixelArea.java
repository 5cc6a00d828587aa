package com.qualelio.mmcard.parse;

/**
 * One digit of a word. get_nums_from_word cuts words into pieces of at most 0.9 of their height
 * and keeps tails of at least 0.15; after horizontalResize trims the rows, a digit must still lie
 * within those bounds.
 */
public class NumPixelArea extends PixelArea {

	public NumPixelArea(int xstart, int xend, int ystart, int yend) {
		super(xstart, xend, ystart, yend);
	}

	@Override
	public Boolean isValid() {
		int width = x_end - x_start + 1;
		int height = y_end - y_start + 1;
		return super.isValid() && width >= height * 0.15f && width <= height * 0.9f;
	}
}
