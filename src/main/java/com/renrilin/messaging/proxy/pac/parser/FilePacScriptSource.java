/*
 * Reads a PAC script's text from a file, decoding the bytes as UTF-8, and names the source by the
 * file's absolute path.
 */
package com.renrilin.messaging.proxy.pac.parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A PAC script read from a file.
 */
public class FilePacScriptSource implements PacScriptSource {
    private final File file;

    public FilePacScriptSource(File file) {
        this.file = file;
    }

    public String getScriptContent() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // Rhino passes this string as the script's source name when it evaluates the script.
        return file.getAbsolutePath();
    }
}
