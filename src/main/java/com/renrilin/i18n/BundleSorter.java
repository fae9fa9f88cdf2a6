/*
 * Loads the properties file named by the first argument through PropertiesUtil and writes it back
 * to that file's absolute path.
 */
package com.renrilin.i18n;

import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.util.Properties;

public class BundleSorter {
    public static void main(String[] args) {
        File file = new File(args[0]);
        
        PropertiesUtil props = new PropertiesUtil(new Properties());
        props.load(file, true);
        
        props.save(file.getAbsolutePath(), true, null);
    }

}
