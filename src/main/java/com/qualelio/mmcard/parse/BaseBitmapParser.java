package com.qualelio.mmcard.parse;

/**
 * Reads the digits of a card crop. DecodeHandler asks for one line, or for two ("mmcard": number
 * and password, joined by "\n"); a crop that cannot be read gives "".
 */
public abstract class BaseBitmapParser {

	public abstract String getOneLineText();

	public abstract String getTwoLineText();
}
