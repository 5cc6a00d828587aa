package com.qualelio.mmcard.parse;

/**
 * Turns one digit crop into attr_count features. init() sizes attrs, setMaterial() gives the crop
 * (row-major pixels, ink exactly Color.BLACK), and train_to_array() fills attrs from it.
 */
public abstract class BaseTrainer {
	public final String name;

	public int attr_count;

	public double[] attrs;

	public int width;

	public int height;

	public int[] pixels;

	public BaseTrainer(String name) {
		this.name = name;
	}

	public abstract boolean init();

	public abstract double[] train_to_array();

	public void setMaterial(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	/**
	 * True once init() has sized attrs and setMaterial() has given at least width x height pixels.
	 */
	public boolean isValid() {
		return attrs != null && pixels != null && width > 0 && height > 0
				&& pixels.length >= width * height;
	}
}
