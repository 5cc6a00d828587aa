package com.qualelio.mmcard.parse;

/**
 * What Recognizer read from one digit: its value, and a confidence where higher is better.
 */
public class NumScanResult {
	public String value = "";

	public double confidence;
}
