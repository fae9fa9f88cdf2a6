/*
 * Splits a StringBuffer into the runs of text between any of the given delimiter characters and
 * returns them in order in an ArrayList. Delimiters are dropped, and adjacent delimiters produce
 * no empty token.
 */
package com.renrilin.utils;

import java.util.ArrayList;

public class SBTokenize {

    public static ArrayList tokenize(StringBuffer sb, char[] delims) {
        ArrayList tokens = new ArrayList();

        int fs = 0, fe = 0;
        boolean foundField = false;
        int oneLen = sb.length();

        while (fs < oneLen) {
            foundField = false;
            // fe stops just past the first delimiter, or at the end of the buffer.
            while (!foundField && fe < oneLen) {
                char c = sb.charAt(fe++);
                for (char element : delims) {
                    if (c == element) {
                        foundField = true;
                        break;
                    }
                }
            }
            String token;
            // len includes the delimiter when one was found, so a len of 1 means an empty field.
            // For "a@", fe ends at 2, len is 2 and the token is "a".
            int len = fe - fs;

            // a trailing token without a delimiter may be a single character
            if (len > 1 || (!foundField && len > 0)) {
                token = sb.substring(fs, foundField ? fe - 1 : fe);
                tokens.add(token);
            }
            fs = fe;
            foundField = false;
        }

        return tokens;
    }

    public static void main(String[] args) {
        char[] delims = {' ', ':', '.', '@'};
        StringBuffer test = new StringBuffer("a@");

        ArrayList tokens = tokenize(test, delims);
        System.out.println("Tokens=" + tokens);

        test = new StringBuffer("15 10:08:20.022@INFO:life.test.TestDB$1.testRoot()");
        tokens = tokenize(test, delims);

        System.out.println("Tokens=" + tokens);
    }
}
