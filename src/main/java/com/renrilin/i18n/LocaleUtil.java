package com.renrilin.i18n;

import java.util.Locale;

/**
 * Locales from their names, such as "es" or "es_MX".
 */
public class LocaleUtil {

	private LocaleUtil() {
	}

	/**
	 * The locale named language[_country[_variant]]; null or an empty name gives the default
	 * locale.
	 */
	@Deprecated
	public static Locale getLocale(String name) {
		if (name == null || name.trim().length() == 0) {
			return Locale.getDefault();
		}
		String[] parts = name.trim().split("[_-]", 3);
		switch (parts.length) {
		case 1:
			return new Locale(parts[0]);
		case 2:
			return new Locale(parts[0], parts[1]);
		default:
			return new Locale(parts[0], parts[1], parts[2]);
		}
	}

	/**
	 * True when the languages match and, where both name a country, the countries match too; "es"
	 * equals "es_MX".
	 */
	public static boolean equals(Locale a, Locale b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (!a.getLanguage().equals(b.getLanguage())) {
			return false;
		}
		return a.getCountry().length() == 0 || b.getCountry().length() == 0 || a.getCountry().equals(b.getCountry());
	}
}
