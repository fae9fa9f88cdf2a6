package com.renrilin.lang;

import com.renrilin.logging.SystemOut;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Lets you add files to the classpath you can find by using getSystemClassLoader().getURLs();
 */
public class ClassPathHacker {
  private static final Logger log = Logger.getLogger(ClassPathHacker.class.getName());

  private static final Class[] parameters = new Class[] { URL.class };

  public static void addFile(File f) {
    try {
      URL url = f.toURI().toURL();

      // Java 9+: the system class loader is no URLClassLoader and takes no jar; it must be on java.class.path
      if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)) {
        SystemOut.info(ClassPathHacker.class, "addFile", "Not added, not a URLClassLoader: " + f);
        return;
      }
      URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
      Class sysclass = URLClassLoader.class;
      Method method = sysclass.getDeclaredMethod("addURL", parameters);
      method.setAccessible(true); // trick java to let us call a private method
      method.invoke(sysloader, url);

      SystemOut.info(ClassPathHacker.class, "addFile", "" + Arrays.toString(sysloader.getURLs()));
    } catch (Throwable t) {
      throw new RuntimeException("Exception adding file to classpath! file=" + f + ", " + t, t);
    }
  }

  public static void logURLs(Level lvl) {
    // Java 9+: the system class loader is no URLClassLoader; its path is java.class.path
    ClassLoader sysloader = ClassLoader.getSystemClassLoader();
    String urls = sysloader instanceof URLClassLoader ? Arrays.toString(((URLClassLoader) sysloader).getURLs())
        : System.getProperty("java.class.path");
    log.log(lvl, "SystemClassLoader URLs: " + urls);
  }
}
