/*
 * Singleton that reads and writes a file's ACL as text by calling the native acl_get_file,
 * acl_to_text, acl_from_text, acl_set_file and acl_free through JNIWrapper, using the library
 * handle from the superclass. Reading gets a native ACL pointer, converts it to a UTF-8 Java
 * string, and frees both the pointer and the text. Writing parses text into a native ACL, applies
 * it to the file, and frees it. main and its helpers are a manual test with fixed paths.
 */
package com.renrilin.os.mac.acl;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Layout42;
import com.renrilin.os.mac.io.AMacFileUtility;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;
import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;

import java.io.File;

import org.apache.log4j.Level;

public class ACLUtil extends AMacFileUtility {

    private static final ACLUtil instance = new ACLUtil();
    /**
     * Used as the ACL type for both acl_get_file and acl_set_file, so reads and writes target the
     * same ACL kind.
     */
    private static final int ACL_TYPE_EXTENDED = 0x00000100;

    private ACLUtil() {
        super();
    }

    public static ACLUtil getInstance() {
        return ACLUtil.instance;
    }

    /**
     * Get the file's ACL as text.
     * 
     * @param file
     * @return UTF-8 string, or null if no ACL or an error occurred.
     */
    public String getACLAsText(File file) {
        // The ref is freed in the finally block even when the text conversion throws.
        ACLRef ref = getACLRef(file);
        try {
            return getACLAsText(ref);
        } finally {
            free(ref);
        }
    }

    private ACLRef getACLRef(File file) {
        Function f = library.getFunction("acl_get_file");
        ACLRef aclRef = new ACLRef();
        // The native call writes its result pointer into aclRef; a null pointer means no ACL was
        // obtained.
        f.invoke(aclRef, new Parameter[] { new AnsiString(file.getAbsolutePath()), new UInt32(ACL_TYPE_EXTENDED) });
        return aclRef;
    }

    private String getACLAsText(ACLRef aclRef) {
        if (aclRef.isNull()) {
            return null;
        }

        Function f = library.getFunction("acl_to_text");
        AnsiString utf8 = null;
        // The first attempt uses a 1024-byte buffer.
        int lengthOfAclBuffer = 1024;
        boolean retry = false;
        boolean retried = false;
        // Runs at most twice. Example: a reported length of 1500 gives actualLen 1501 > 1024, so
        // one retry is made with a 1501-byte buffer; a second overflow does not loop again.
        do {
            if (retry) {
                retried = true;
                // The text from the first attempt is released before allocating the larger buffer.
                free(utf8);
            }
            retry = false;
            utf8 = new AnsiString(lengthOfAclBuffer);
            UInt32 len = new UInt32();
            f.invoke(utf8, new Parameter[] { aclRef, new Pointer(len) });
            // Get the length of the acl (plus a trailing null not included in
            // the length).
            int actualLen = (int) len.getValue() + 1;
            if (actualLen > lengthOfAclBuffer) {
                // Our buffer was not big enough, make it bigger.
                lengthOfAclBuffer = actualLen;
                retry = true;
            }
        } while (retry && !retried);

        String str = null;
        try {
            // The native text is copied into Java bytes and decoded as UTF-8.
            byte[] bytes = Parameter.toByteArray(utf8);
            str = Utf8.newString(bytes);
        } finally {
            // Free the ACL as text before we throw any exceptions.
            free(utf8);
        }
        return str;
    }

    /**
     * Set the file's ACL as text.
     * 
     * @param file
     * @param aclText
     */
    public void setACLFromText(File file, String aclText) {
        // Null text leaves the file's ACL unchanged.
        if (aclText == null) {
            return;
        }
        ACLRef ref = getACLFromText(aclText);
        // setACL does nothing when acl_from_text gave a null pointer.
        setACL(file, ref);
        // Free the ACL after we set the file's ACL.
        free(ref);
    }

    private ACLRef getACLFromText(String aclText) {
        Function f = library.getFunction("acl_from_text");
        ACLRef aclRef = new ACLRef();
        // The text is passed as UTF-8 bytes rather than in the platform default encoding.
        f.invoke(aclRef, new Parameter[] { new AnsiString(Utf8.getBytes(aclText)) });
        return aclRef;
    }

    private void setACL(File file, ACLRef aclRef) {
        if (aclRef.isNull()) {
            return;
        }
        Function f = library.getFunction("acl_set_file");
        UInt32 ret = new UInt32();
        f.invoke(ret, new Parameter[] { new AnsiString(file.getAbsolutePath()), new UInt32(ACL_TYPE_EXTENDED), aclRef });
    }

    /**
     * Releases either kind of native allocation made here: ACL refs and ACL text.
     */
    private void free(Parameter ptr) {
        Function f = library.getFunction("acl_free");
        UInt32 ret = new UInt32();
        f.invoke(ret, new Parameter[] { ptr });
    }

    /**
     * Opaque native pointer holding an ACL handle.
     */
    public static class ACLRef extends Pointer.Void {
    }

    /**
     * Manual test: logs to the console at debug level, then runs the copy test and the apply test.
     */
    public static void main(String[] args) throws Exception {
        Layout42.configureConsoleOnly(Level.DEBUG);
        System.out.println("arch64bit=" + SystemProperties.isArch64bit());
        TestLibPath.addTestDir();
        ACLUtil aclUtil = ACLUtil.getInstance();
        test(aclUtil);
        setAcl(aclUtil);
    }

    /**
     * Reads the ACL of a fixed file, saves the text to a file, copies the file, and prints the
     * copy's ACL before and after applying the text.
     */
    static void test(ACLUtil aclUtil) throws Exception {
        File file = new File("/testacls/file1");
        String aclText = aclUtil.getACLAsText(file);
        System.out.println("aclText: " + aclText);
        FileUtility.writeBytes("/testacls/aclAsText", Utf8.getBytes(aclText));
        File copy = new File(file.getAbsolutePath() + ".copy");
        // Removes any copy left by an earlier run before copying.
        copy.delete();
        FileUtility.copyFile(file, copy);
        String copyAclText = aclUtil.getACLAsText(copy);
        System.out.println("copy BEFORE: copyAclText: " + copyAclText);
        aclUtil.setACLFromText(copy, aclText);
        copyAclText = aclUtil.getACLAsText(copy);
        System.out.println("copy AFTER: copyAclText: " + copyAclText);
    }

    /**
     * Reads the saved ACL text and applies it to a file on another volume.
     */
    static void setAcl(ACLUtil aclUtil) throws Exception {
        byte[] bytes = FileUtility.readBytes("/testacls/aclAsText");
        String aclText = Utf8.newString(bytes);
        File file = new File("/Volumes/NO NAME/testacls/file1");
        System.out.println("Setting ACL text-\nfile: " + file + "\naclText: " + aclText);
        aclUtil.setACLFromText(file, aclText);
    }

}
