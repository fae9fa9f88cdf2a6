/*
 * Pairs each operating-system constant with a short lowercase code and turns a code back into its
 * constant.
 */
package com.renrilin.utils;

public enum Os {
    Windows("win"),
    Macintosh("mac"),
    Linux("linux"),
    Solaris("solaris"),
    Other("other");

    private String code;

    Os(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static Os fromCode(String code) {
        // Calling equals on the stored code means a null argument reaches the exception rather
        // than a NullPointerException; matching is case-sensitive, so fromCode("Win") also throws.
        if (Os.Windows.code.equals(code)) {
            return Os.Windows;
        } else if (Os.Macintosh.code.equals(code)) {
            return Os.Macintosh;
        } else if (Os.Linux.code.equals(code)) {
            return Os.Linux;
        } else if (Os.Solaris.code.equals(code)) {
            return Os.Solaris;
        } else if (Os.Other.code.equals(code)) {
            return Os.Other;
        } else {
            throw new UnsupportedOperationException("Invalid Os code=" + code);
        }
    }
}
