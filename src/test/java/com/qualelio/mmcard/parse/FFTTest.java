/*
 * Checks FFT against a direct DFT built from its definition. One test uses a 16-point signal, and
 * the other uses a 2 by 4 matrix transformed and then inverted. Values must match within 1e-9. In
 * each case the input goes in through a setter, the transform runs, and the result is read back
 * through the getters.
 */
package com.qualelio.mmcard.parse;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FFTTest {
	@Test
	public void fftOfSixteenPointsIsTheDiscreteTransform() {
		// n * n % 7 gives values from 0 to 6 that are not symmetric, for example n = 4 gives 2.
		double[] signal = new double[16];
		for (int n = 0; n < 16; n++) {
			signal[n] = n * n % 7;
		}
		FFT ft = new FFT();
		// The imaginary input is all zeros, so the input signal is real.
		ft.setTFieldArray(signal, new double[16]);
		ft.fft();
		double[][][] dft = dft(new double[][] {signal});
		assertArrayEquals(dft[0][0], ft.getFFieldReArray(), 1e-9);
		assertArrayEquals(dft[1][0], ft.getFFieldImArray(), 1e-9);
	}

	@Test
	public void fft2OfAWideMatrixIsTheDiscreteTransformAndIfft2UndoesIt() {
		double[][] matrix = {{1, 2, 3, 4}, {5, 6, 7, 9}};
		FFT ft = new FFT();
		// Clones are passed in so that matrix keeps the original values for the checks below.
		ft.setTFieldMatrix(new double[][] {matrix[0].clone(), matrix[1].clone()}, new double[2][4]);
		ft.fft2();
		double[][][] dft = dft(matrix);
		for (int m = 0; m < 2; m++) {
			assertArrayEquals(dft[0][m], ft.getFFieldReMatrix()[m], 1e-9);
			assertArrayEquals(dft[1][m], ft.getFFieldImMatrix()[m], 1e-9);
		}
		// Running the inverse must restore the real values and leave the imaginary parts at zero.
		ft.ifft2();
		for (int m = 0; m < 2; m++) {
			assertArrayEquals(matrix[m], ft.getTFieldReMatrix()[m], 1e-9);
			assertArrayEquals(new double[4], ft.getTFieldImMatrix()[m], 1e-9);
		}
	}

	/** By the definition: X[u][v] = sum of x[m][n] e^(-2 pi i (u m / height + v n / width)). */
	private static double[][][] dft(double[][] x) {
		int height = x.length, width = x[0].length;
		double[][][] spectrum = new double[2][height][width];
		for (int u = 0; u < height; u++) {
			for (int v = 0; v < width; v++) {
				for (int m = 0; m < height; m++) {
					for (int n = 0; n < width; n++) {
						// The casts keep u * m / height from being integer division, which would
						// round the angle down to zero.
						double angle = -2 * Math.PI * ((double) u * m / height + (double) v * n / width);
						spectrum[0][u][v] += x[m][n] * Math.cos(angle);
						spectrum[1][u][v] += x[m][n] * Math.sin(angle);
					}
				}
			}
		}
		return spectrum;
	}
}
