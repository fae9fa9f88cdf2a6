package com.renrilin.utils;

import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.AntClassLoader;

/**
 * Finds classes of the given type in the classpath.  You can specify a filter only classnames matching that
 * will be loaded and checked against the given type.
 * Note: This utility still needs some cleanup and the creation of some new methods before it will be robust enough for
 * public use.
 */
public abstract class ClassFinder<T extends Class> {
    private static Logger log = LoggerFactory.getLogger(ClassFinder.class);

    protected String pathFilter = null;
    protected Set<String> classes = new HashSet<String>();

    /**
     * This method should indicate to the ClassFinder if the passed in class is a match of the type you are searching
     * for.
     * 
     * @param c
     *            the class to match
     * @return true if a match, false otherwise.
     */
    public abstract boolean isMatch(Class c);

    /**
     * Called by the ClassFinder to add classnames to the set of classes found that match the given type.
     * 
     * @param className
     *            the fully qualified name of the class to check
     */
    protected void addClassName(String className) {
        // pathFilter is a plain substring test on the fully qualified name, so a filter of
        // "code42.backup" also accepts "com.renrilin.backup2.Foo". A null filter accepts every name.
        if (pathFilter == null || className.indexOf(pathFilter) >= 0) {
            try {
                // Passing false loads the class without running its static initializers, so
                // scanning has no side effects from the classes it checks.
                Class c = Class.forName(className, false, getClass().getClassLoader());
                if (isMatch(c)) {
                    // The set is never cleared, so results from repeated scans pile up in the same
                    // set that getClasses returns.
                    classes.add(className);
                }
            } catch (Throwable t) {
                // classes that fail to load or match are skipped
            }
        }
    }

    /**
     * Scans the classpath for all classes of the given type.
     * 
     * @return The set of classes of the given type found in the classpath.
     */
    public Set<String> getClasses() {
        // Each entry of the classpath is scanned as a jar, a zip or a directory root.
        String classpath = System.getProperty("java.class.path");

        // Add the AntClassLoader's classpath when running under ant.
        ClassLoader loader = getClass().getClassLoader();
        String antfile = System.getProperty("ant.file");
        // Under ant the test classes often sit on the AntClassLoader's own path rather than
        // java.class.path, so that path is appended.
        if (antfile != null && loader instanceof AntClassLoader) {
            classpath += File.pathSeparator + ((AntClassLoader)loader).getClasspath();
        }

        String pathSeparator = System.getProperty("path.separator");
        StringTokenizer pathElements = new StringTokenizer(classpath, pathSeparator);

        while (pathElements.hasMoreTokens()) {
            File pathDir = new File(pathElements.nextToken());
            processFile(pathDir.getAbsolutePath(), "");
        }

        return classes;
    }

    private void processFile(String rootPath, String currPath) {
        File currDir = new File(rootPath + File.separatorChar + currPath);
        // Only jars whose manifest Built-By attribute holds the one expected string are scanned. A
        // jar missing the key or holding another value is skipped with a trace message. Zips get
        // no such check.
        if (currDir.getName().endsWith(".jar")) {
            JarFile jar = null;
            try {
                jar = new JarFile(currDir);
                Attributes attr = jar.getManifest().getMainAttributes();

                Attributes.Name thename = new Attributes.Name("Built-By");
                if (!attr.containsKey(thename)) {
                    log.trace("JAR file " + currDir.getAbsolutePath() + " does not contain expected key in manifest");
                    return;
                }
                if (!attr.get(thename).equals("Code 42 Software")) {
                    log.trace("JAR file " + currDir.getAbsolutePath()
                        + " does not contain expected value for key in manifest");
                    return;
                }
                processArchive(jar);
            } catch (Exception e) {
                // Any failure opening or reading an archive is logged, and the scan goes on with
                // the next classpath entry.
                log.info("Exception processing " + currDir.getAbsolutePath() + " as JAR file", e);
            } finally {
                IOUtil.close(jar);
            }

            return;
        } else if (currDir.getName().endsWith(".zip")) {
            ZipFile zip = null;
            try {
                zip = new ZipFile(currDir);
                processArchive(zip);
            } catch (Exception e) {
                log.info("Exception processing " + currDir.getAbsolutePath() + " as ZIP file", e);
            } finally {
                IOUtil.close(zip);
            }

            return;
        }

        Set<File> directories = new HashSet<File>();
        File[] children = currDir.listFiles();

        // listFiles returns null for a path that is not a readable directory, such as a missing
        // classpath entry. Such a path, like an empty directory, adds nothing.
        if (children == null || children.length == 0) {
            // if child list is null, this is an "invalid" directory and
            // will be skipped
            return;
        }

        for (int i = 0; i < children.length; i++) {
            File fChild = children[i];
            // currPath stays relative to the classpath root, so it maps straight to a package
            // path. For example, "com/x" plus "Foo.class" gives "com/x/Foo.class".
            String childPath = currPath + (currPath == "" ? "" : File.separator) + fChild.getName();

            if (fChild.isDirectory()) {
                directories.add(fChild);
            } else if (fChild.getName().endsWith(".class")) {
                String className = getClassName(childPath);
                addClassName(className);
            }
        }

        // Subdirectories are walked only after all class files at this level are handled.
        for (File dChild : directories) {
            String childPath = currPath + (currPath == "" ? "" : File.separator) + dChild.getName();
            processFile(rootPath, childPath);
        }
    }

    protected String getClassName(String fileName) {
        // Archive entry names always use '/', while directory paths use the platform separator, so
        // both are turned into dots.
        String newName = fileName.replace(File.separatorChar, '.');
        newName = newName.replace('/', '.');

        // This drops the 6-character ".class" suffix. The replacements keep the length, so
        // fileName's length matches newName's. For example, "com/x/Foo.class" (15 chars) becomes
        // "com.x.Foo" (9 chars).
        return newName.substring(0, fileName.length() - 6);
    }

    protected void processArchive(ZipFile file) {
        Enumeration files = file.entries();

        while (files.hasMoreElements()) {
            Object temp = files.nextElement();
            ZipEntry child = (ZipEntry)temp;

            // Entries of every package are offered, and addClassName applies the filter and type
            // test.
            if (child.getName().endsWith(".class")) {
                addClassName(getClassName(child.getName()));
            }
        }
    }
}
