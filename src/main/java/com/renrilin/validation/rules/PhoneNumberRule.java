package com.renrilin.validation.rules;

import com.renrilin.utils.LangUtils;

public class PhoneNumberRule {

	/**
	 * A phone number is an optional leading '+' and 7 to 15 digits; spaces, dots, dashes and
	 * parentheses between them are allowed.
	 */
	public static boolean isValidNumber(final String number) {
		if (!LangUtils.hasValue(number)) {
			return false;
		}
		final String n = number.trim();
		if (!n.matches("\\+?[0-9 .()\\-]+")) {
			return false;
		}
		final int digits = n.replaceAll("[^0-9]", "").length();
		return digits >= 7 && digits <= 15;
	}
}
