package com.ixlatra.common.util;

import com.ixlatra.common.CPVersion;

import java.io.FileWriter;

public class GenerateTestVersion {
    public static void main(final String[] args) throws Exception {
        // Exactly one argument, the output filename, is accepted.
        if ((args == null) || (args.length < 1) || (args.length > 1)) {
            throw new Exception("User must supply a filename as an argument.");
        }

        // Passing false truncates any existing file instead of appending to it.
        try (final FileWriter fw = new FileWriter(args[0], false)) {
            // get the cp_version
            final Long testCurrentVersion = CPVersion.getVersion() + 1;
            fw.write("\ncp_version=" + testCurrentVersion.toString());

            // get the cp_version_name
            final String testCurrentVersionString = incrementStringVersion(CPVersion.getProductVersion());
            final String testCurrentNameString = incrementStringVersion(CPVersion.getClientProductVersion());
            fw.write("\ncp_version_name=" + testCurrentVersionString);
            fw.write("\ncp_version_client_name=" + testCurrentNameString);

        } catch (final Exception e) {
            // Failures are printed and then rethrown, so the process exits with an error.
            System.out.println("Unable to write to file=" + args[0] + e);
            throw e;
        }
    }

    // for an input like 3.5.0-alpha5 this method takes the number "5" and increments it by 1 before re-appending it to the string
    private static String incrementStringVersion(final String version) {
        // The version must be non-empty and end in a digit. Otherwise substring or Integer.valueOf
        // throws.
        final int lastChar = version.length() - 1; // find the last char
        final String finalChar = version.substring(lastChar); // get the string version of the last char
        // A final 9 becomes 10, so "alpha9" becomes "alpha10".
        final String newVersion = version.substring(0, lastChar) + (Integer.valueOf(finalChar) + 1); // append the incremented value to the string and return
        return newVersion;
    }

}
