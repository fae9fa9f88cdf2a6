/*
 * Accepts files whose absolute path, or only the name after nameOnly(), fully matches a regex,
 * optionally limited to files or directories. The builder methods return this for chaining, and
 * the last of dirsOnly and filesOnly wins.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternFileFilter implements FileFilter {
    private boolean filesOnly = false;
    private boolean dirsOnly = false;
    private boolean nameOnly = false;
    private final Pattern pattern;

    public PatternFileFilter(String patternRegex) {
        pattern = Pattern.compile(patternRegex);
    }

    public PatternFileFilter nameOnly() {
        this.nameOnly = true;
        return this;
    }

    public PatternFileFilter dirsOnly() {
        this.dirsOnly = true;
        this.filesOnly = false;
        return this;
    }

    public PatternFileFilter filesOnly() {
        this.filesOnly = true;
        this.dirsOnly = false;
        return this;
    }

    /**
     * @return true if the file matches the acceptable pattern
     */
    public boolean accept(File file) {
        if (filesOnly && !file.isFile()) {
            return false;
        }
        if (dirsOnly && !file.isDirectory()) {
            return false;
        }
        // Paths pass through FileUtility.fixSeparators, and matches() requires the whole string to
        // match.
        String testString = nameOnly ? file.getName() : FileUtility.fixSeparators(file.getAbsolutePath());
        return pattern.matcher(testString).matches();
    }
}
