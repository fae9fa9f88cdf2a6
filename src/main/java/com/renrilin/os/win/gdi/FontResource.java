/*
 * Registers and unregisters font files with Windows by calling the GDI font-resource functions in
 * gdi32 through JNIWrapper. The constructor loads the library and prepares the function names
 * once. addFont and removeFont then look the function up by name on each call, pass the file's
 * absolute path as a string, and judge success from the native return value. Adding is a hard
 * failure when nothing was added, while a failed removal is only logged. main shows the intended
 * order: add a file, then remove the same file.
 */
package com.renrilin.os.win.gdi;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Str;
import com.jniwrapper.win32.FunctionName;

import java.io.File;
import java.io.FileNotFoundException;

public class FontResource {
    private static final Logger log = LoggerFactory.getLogger(FontResource.class.getName());

    private static final String FUNCTION_ADD_FONT = "AddFontResource";

    private static final String FUNCTION_REMOVE_FONT = "RemoveFontResource";

    protected Library gdi32;

    private FunctionName functionNameAddFont;

    private FunctionName functionNameRemoveFont;

    /**
     * Any failure while loading gdi32, including linkage Errors, is rewrapped as a checked
     * Exception, so callers have one type to catch; the original throwable survives only as text
     * in the message.
     */
    public FontResource() throws Exception {
        try {
            this.gdi32 = new Library("gdi32");
            this.gdi32.load();
            this.functionNameAddFont = new FunctionName(FUNCTION_ADD_FONT);
            this.functionNameRemoveFont = new FunctionName(FUNCTION_REMOVE_FONT);
        } catch (Throwable e) {
            throw new Exception("Exception initializing kernel32 or gdi32 library - e=" + e);
        }
    }

    public void addFont(File fontFile) throws FileNotFoundException, Exception {
        Function functionAddFont = this.gdi32.getFunction(this.functionNameAddFont.toString());
        Int ret = new Int();
        functionAddFont.invoke(ret, new Parameter[]{new Str(fontFile.getAbsolutePath())});
        // The native call returns how many fonts were added, so zero or less means the file
        // contributed none. For example, a return of 1 computes the file's MD5 checksum and logs
        // "1 font(s)" along with it.
        if (ret.getValue() > 0) {
        	MD5Value checksum = FileUtility.generateFileChecksum(fontFile);
            log.info("Successfully added " + ret.getValue() + " font(s) from file=" + fontFile + ", checksum=" + checksum.toString());
        } else {
            throw new Exception("Failed to add the font(s)! - file=" + fontFile);
        }
    }
    
    public void removeFont(File fontFile) throws FileNotFoundException {
        Function functionRemoveFont = this.gdi32.getFunction(this.functionNameRemoveFont.toString());
        Bool ret = new Bool();
        functionRemoveFont.invoke(ret, new Parameter[]{new Str(fontFile.getAbsolutePath())});
        // Here the native result is a boolean, and false is logged as a warning instead of being
        // thrown, so a font that was never registered does not fail the caller.
        if (ret.getValue()) {
            log.info("Successfully removed font(s) from file=" + fontFile);
        } else {
            log.warn("Failed to remove the font(s)! - file=" + fontFile);
        }
    }

    public static void main(String[] args) {
        TestLibPath.addTestDir();
        try {
            FontResource fr = new FontResource();
            File fontFile = new File("FuturaStd-Medium.otf");
            fr.addFont(fontFile);
            fr.removeFont(fontFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
