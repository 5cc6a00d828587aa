/*
 * Checks resident ID numbers. A 15-digit number needs digits only, a listed province code and a
 * real birth date. An 18-digit number also needs its last character to equal the weighted check
 * code of its first 17 digits.
 */
package com.qualelio.android.tool;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 居民身份证号码校验：18位（GB 11643，ISO 7064 MOD 11-2 校验码）和15位旧号码
 */
public class IdcardValidator {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	private static final String CHECK_CODES = "10X98765432";

	private static final String[] PROVINCES = { "11", "12", "13", "14", "15", "21", "22", "23",
			"31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50",
			"51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91" };

	public boolean isValidatedAllIdcard(String idcard) {
		if (idcard == null) {
			return false;
		}
		// Any length other than 15 goes to the 18-digit check, which rejects it, so null and every
		// other length return false.
		if (idcard.length() == 15) {
			return isValidate15Idcard(idcard);
		}
		return isValidate18Idcard(idcard);
	}

	private boolean isValidate18Idcard(String idcard) {
		// The regex runs before substring and parseInt, so those never see non-digits. A
		// lower-case x passes here and is upper-cased below.
		if (idcard.length() != 18 || !idcard.matches("\\d{17}[0-9Xx]")) {
			return false;
		}
		if (!isProvince(idcard.substring(0, 2)) || !isDate(idcard.substring(6, 14))) {
			return false;
		}
		return Character.toUpperCase(idcard.charAt(17)) == checkCode(idcard.substring(0, 17));
	}

	private boolean isValidate15Idcard(String idcard) {
		// Old numbers hold a two-digit year, which is read as 19yy.
		return idcard.matches("\\d{15}") && isProvince(idcard.substring(0, 2))
				&& isDate("19" + idcard.substring(6, 12));
	}

	private char checkCode(String first17) {
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (first17.charAt(i) - '0') * WEIGHTS[i];
		}
		// Example: a weighted sum of 189 leaves 189 % 11 = 2, which picks 'X'.
		return CHECK_CODES.charAt(sum % 11);
	}

	private boolean isProvince(String code) {
		for (String p : PROVINCES) {
			if (p.equals(code)) {
				return true;
			}
		}
		return false;
	}

	/** yyyyMMdd 是否为1900年以后、不晚于今天的有效日期 */
	private boolean isDate(String yyyyMMdd) {
		int year = Integer.parseInt(yyyyMMdd.substring(0, 4));
		int month = Integer.parseInt(yyyyMMdd.substring(4, 6));
		int day = Integer.parseInt(yyyyMMdd.substring(6, 8));
		if (year < 1900 || month < 1 || month > 12 || day < 1) {
			return false;
		}
		// Built on day 1 so the month's length can be read. 19000229 fails because February 1900
		// has 28 days.
		Calendar birth = new GregorianCalendar(year, month - 1, 1);
		if (day > birth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		birth.set(Calendar.DAY_OF_MONTH, day);
		// A birth date after the current moment fails; today itself passes.
		return !birth.after(Calendar.getInstance());
	}
}
