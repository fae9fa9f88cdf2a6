/*
 * Console program that exercises the Cocoa NSFileManager and NSFileWrapper wrappers against one
 * fixed path, printing what each reports. It first checks that the path exists, then reads file
 * system attributes and file attributes without following links, and finally lists the attribute
 * keys. It then repeats the attribute reads through an NSFileWrapper initialised with the same
 * path. There is no API here beyond main; it only prints to the console.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Layout42;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Bool;
import com.jniwrapper.Pointer;
import com.jniwrapper.macosx.cocoa.Id;
import com.jniwrapper.macosx.cocoa.nsdictionary.NSDictionary;
import com.jniwrapper.macosx.cocoa.nsenumerator.NSEnumerator;
import com.jniwrapper.macosx.cocoa.nsfilemanager.NSFileManager;
import com.jniwrapper.macosx.cocoa.nsfilewrapper.NSFileWrapper;
import com.jniwrapper.macosx.cocoa.nsstring.NSString;

import org.apache.log4j.Level;

public class NSFileManagerUtil extends AMacFileUtility {
    public static void main(String[] args) throws Exception {
        Layout42.configureConsoleOnly(Level.DEBUG);
        SystemProperties.dumpProperties();
        // Adds the test library directory before any Cocoa wrapper is created.
        TestLibPath.addTestDir();

        test();
    }

    private static void test() {
        String filename = "/FileManager-test/test.pdf";

        NSFileManager f;

        f = new NSFileManager();

        // (BOOL)fileExistsAtPath:(NSString *)path
        Bool fileExistsAtPath = f.fileExistsAtPath("/FileManager-test/test.pdf");
        System.out.println("fileExistsAtPath: " + fileExistsAtPath);

        // - (NSDictionary *)fileSystemAttributesAtPath:(NSString *)path;
        Pointer.Void ptr = f.fileSystemAttributesAtPath("/FileManager-test/test.pdf");
        // Wraps the returned pointer as a dictionary; count gives the number of file system
        // attributes returned for the path.
        NSDictionary fsAttr = new NSDictionary(ptr);
        System.out.println("fsAttr.count(): " + fsAttr.count());

        // - (NSDictionary *)fileAttributesAtPath:traverseLink:(BOOL)flag;
        Pointer.Void ptr1 = f.fileAttributesAtPath_traverseLink("/FileManager-test/test.pdf", false);
        NSDictionary attr = new NSDictionary(ptr1);
        System.out.println("attr.count: " + attr.count());
        System.out.println("attr.fileSize: " + attr.fileSize());
        System.out.println("attr.fileHFSCreatorCode: " + attr.fileHFSCreatorCode());
        System.out.println("attr.filePosixPermissions: " + attr.filePosixPermissions());
        ptr1 = attr.keyEnumerator();
        NSEnumerator keys = new NSEnumerator(ptr1);
        Id id = null;
        // Stops when the enumerator returns either a Java null or an Id wrapping a native nil, the
        // end of the keys.
        while((id = keys.nextObject()) != null && !id.isNull()) {
            // Each key is treated as an NSString and printed in UTF-8.
            NSString s = new NSString(id);
            System.out.println("s: " + s.UTF8String());
        }

        System.out.println("---------------------- NSFileWrapper -------------------------");
        NSFileWrapper w = new NSFileWrapper();

        // (Id)initWithPath:(NSString *)path;
        w.initWithPath("/FileManager-test/test.pdf");
        System.out.println("regularFile: " + w.isRegularFile());
        System.out.println("directory: " + w.isDirectory());

        // - (NSDictionary *)fileAttributes;
        ptr1 = w.fileAttributes();
        attr = new NSDictionary(ptr1);
        System.out.println("attr.count: " + attr.count());
        System.out.println("attr.fileSize: " + attr.fileSize());
        System.out.println("attr.fileHFSCreatorCode: " + attr.fileHFSCreatorCode());
        System.out.println("attr.filePosixPermissions: " + attr.filePosixPermissions());
        ptr1 = attr.keyEnumerator();
        keys = new NSEnumerator(ptr1);
        // Resets the cursor so the second key loop starts with a fresh enumerator over the
        // wrapper's attributes.
        id = null;
        while((id = keys.nextObject()) != null && !id.isNull()) {
            NSString s = new NSString(id);
            System.out.println("s: " + s.UTF8String());
        }
    }


}
