package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;

/**
 * Format checks on what a user types: registration keys and passwords.
 */
public class CPValidation {

    /** Letters and digits in four groups of four, with or without the dashes. */
    private static final String REGISTRATION_KEY = "[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}-?[A-Za-z0-9]{4}";

    public static boolean isValidRegistrationKey(String key) {
        return key != null && key.trim().matches(REGISTRATION_KEY);
    }

    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        return password != null && password.length() >= rules.getMinPasswordLength();
    }
}
