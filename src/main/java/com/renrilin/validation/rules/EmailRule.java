package com.renrilin.validation.rules;

import com.renrilin.utils.LangUtils;

public class EmailRule {
	
	/**
	 * Checks that the address has exactly one '@' with a valid local part before it and a valid domain part after it.
	 * @param email
	 * @return
	 */
	public static boolean isValidEmail(final String email) {
		if ( !LangUtils.hasValue(email) ) return false;

		// split keeps trailing empty pieces: "a@b@" and "a@@b" yield three parts and fail
		// the length check.
		final String[] parts = email.split("@", -1);
		if ( parts.length != 2 ) return false;

		// Note: username component is case sensitive, domain component is not
		if ( !isValidLocalPart(parts[0]) ) return false;
		return isValidDomainPart(parts[1]);
	}

	/**
	 * validate the local part: no leading, trailing or consecutive dots, at most 64 characters,
	 * and only letters, digits and the allowed special characters
	 * 
	 * @param local
	 * @return
	 */
	private static boolean isValidLocalPart(final String local) {
		if (!LangUtils.hasValue(local)) {
			return false;
		}
		if (local.startsWith(".") || local.endsWith(".")) {
			return false;
		}
		if (local.indexOf("..") >= 0) {
			return false;
		}
		// Local part is limited to 64 characters.
		if (local.length() > 64) {
			return false;
		}

		// Everything outside this character class is rejected, including spaces and quotes.
		return local.matches("^[a-zA-Z0-9.!#$%*/?|^{}`~&'+\\-=_]+$");
	}

	/**
	 * validate the domain part starts with anything a-z0-9. and ends with anything a-z
	 * 
	 * @param domain
	 * @return
	 */
	private static boolean isValidDomainPart(final String domain) {
		if (!LangUtils.hasValue(domain)) {
			return false;
		}
		if (domain.startsWith(".") || domain.endsWith(".")) {
			return false;
		}
		if (domain.indexOf("..") >= 0) {
			return false;
		}
		// Domain is limited to 255 characters.
		if (domain.length() > 255) {
			return false;
		}

		// shorten .museum so it fits the 2-4 letter top-level domain check
		final String domainNoMuseum = domain.replaceAll("\\.museum$", ".mus");
		// Needs at least one dot, and a final label of 2 to 4 letters.
		return domainNoMuseum.matches("^[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$");
	}


}
