/*
 * Writes a one-line properties file, points the b42.properties system property at it, and checks
 * that initSystemProperties called with no arguments puts the file's key into the system
 * properties.
 */
package com.ixlatra.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemPropertiesLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutArgumentsTheFilesOfTheSystemPropertyLoad() throws Exception {
        File props = tmp.newFile("app.properties");
        Files.write(props.toPath(), "loader.test.key=loaded\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("b42.properties", props.getAbsolutePath());

        SystemPropertiesLoader.initSystemProperties(new String[0]);
        // The key is not one the JVM sets itself, so its value can only come from the file.
        assertEquals("loaded", System.getProperty("loader.test.key"));
    }
}
