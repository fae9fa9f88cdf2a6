/*
 * Loads classes from raw .class files under one directory and caches each class it defines in a
 * synchronized map. loadClass goes straight to findClass. findClass checks the cache, then asks
 * the system class loader, and only then reads the file whose path mirrors the package name and
 * defines the class with this loader.
 */
package com.renrilin.lang;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DynamicClassLoader extends ClassLoader {

	private static final Logger log =
					LoggerFactory.getLogger(DynamicClassLoader.class.getName());

	private File classpath; // The classpath to use for loading.

	private Map<String, Class> classes =
					Collections.synchronizedMap(new HashMap());

	public DynamicClassLoader(File classpath) {

		// Use DynamicClassLoader.class.getClassLoader() as parent, not
		// ClassLoader.getSystemClassLoader() to ensure classes already
		// loaded by the original class loader are reused.
		super(DynamicClassLoader.class.getClassLoader());
		this.classpath = classpath;
	}

	@Override
	public Class loadClass(String className) throws ClassNotFoundException {

		// Overriding this skips the default parent-first lookup, so the parent passed to the
		// constructor is never asked directly. Only the cache and the system class loader are
		// checked before the disk.
		return findClass(className);
	}

	@Override
	public Class findClass(String className) throws ClassNotFoundException {

		// First check if it's already been loaded.
		Class result = classes.get(className);

		if(result != null) {
			return result;
		}

		// Check if this class is known to the VM; if not,
		// findSystemClass() will throw a ClassNotFoundException
		try {
			return findSystemClass(className);
		} catch(Exception e) { /* NO-OP */ }

		try {

			// For classpath /opt/c and className a.b.C this builds /opt/c/a/b/C.class where the
			// separator is '/'.
			File classFile = new File(classpath.getAbsolutePath()
				+ File.separatorChar
				+ className.replace('.', File.separatorChar)
				+ ".class");

			log.info("Attempting to load class data for classFile=" + classFile);
			byte[] classBytes = loadClassData(classFile);

			// A null ProtectionDomain gives the default domain. Any failure here, such as a
			// missing file or bad bytecode, is rethrown as ClassNotFoundException.
			result = defineClass(className, classBytes, 0, classBytes.length, null);
			classes.put(className, result);
			return result;
		} catch(Throwable e) {
			throw new ClassNotFoundException("Exception loading className=" + className + ", " + this, e);
		}
	}

	private byte[] loadClassData(File classFile) throws IOException {
		int size = (int) classFile.length();
		byte[] bytes = new byte[size];
		DataInputStream in = new DataInputStream(new FileInputStream(classFile));
		in.readFully(bytes);
		in.close();
		return bytes;
	}

	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(getClass()))
						.append("@").append(hashCode())
						.append("[ ");
		buffer.append("classpath = ").append(classpath);
		buffer.append(", classes = ").append(classes);
		buffer.append("]");
		return buffer.toString();
	}
}
