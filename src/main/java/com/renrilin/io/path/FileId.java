/*
 * Turns paths into 16-byte MD5-based identifiers. getFileId hashes the characters of a path
 * string; its File overload first converts the file through FileUtility.getSafePath.
 * getParentFileId hashes the parent directory, or falls back to ROOT_ID when there is none. Fixed
 * constants hold well-known ids, and main runs a self-check that recomputes ids for sample Unix,
 * Windows and non-ASCII paths and throws on any mismatch with the stored hex values.
 */
package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.File;

public class FileId extends MD5Value {
    static final long serialVersionUID = -1334523491215676475L;

    /**
     * Sixteen zero bytes; getParentFileId returns this id for a file whose getParentFile is null,
     * so all such top-level entries share one parent id.
     */
    public static final FileId ROOT_ID = new FileId(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });

    public static final FileId NULL_ID = new FileId(NULL);

    /**
     * The self-check below expects getFileId("/") to produce exactly these bytes, so this constant
     * must change together with the hashing in getFileId.
     */
    public static final FileId SLASH_ID = new FileId(ByteArray.fromHex("885bf69dc0168f3624435346d7bf4836"));

    @Deprecated
    public static final FileId SLASH_ID_LEGACY = new FileId(ByteArray.fromHex("6666cd76f96956469e7be39d750cc7d9"));

    public static final FileId VOLUMES_ID = new FileId(ByteArray.fromHex("6418561e483fec63fe1c707b3fa792ff"));

    @Deprecated
    public static final FileId VOLUMES_ID_LEGACY = new FileId(ByteArray.fromHex("4eff96660cf73ed15d088ab12a9b12a3"));

    public FileId(byte[] array) {
        super(array);
    }

    /**
     * Null-tolerant factory: a null array yields null rather than a FileId.
     */
    public static final FileId newFileId(byte[] id) {
        return id != null ? new FileId(id) : null;
    }

    public static final FileId getFileId(File file) {
        return getFileId(FileUtility.getSafePath(file));
    }

    public static final FileId getFileId(String path) {
        // Hashes the char array, while getFileIdLegacy uses the String overload and has its own
        // legacy constants; compare only ids built by the same method.
        return new FileId(MD5.generateChecksum(path.toCharArray()));
    }

    @Deprecated
    public static final FileId getFileIdLegacy(String path) {
        return new FileId(MD5.generateChecksum(path));
    }

    /**
     * Ids built here match those from getFileId(File) on the parent, so a child can be linked to
     * its parent's id without hashing the child.
     */
    public static final FileId getParentFileId(File file) {
        FileId parentFileId = null;

        File parent = file.getParentFile();
        if (parent == null) {
            parentFileId = FileId.ROOT_ID;
        } else {
            parentFileId = FileId.getFileId(parent);
        }
        return parentFileId;
    }

    public static void main(String[] args) {
        testConstistencyAcrossPlatforms();
    }

    static final void oldVsNew() {
        String path = "/";
        System.out.println("OLD: " + new FileId(MD5.generateChecksum(path)));
        System.out.println("NEW: " + new FileId(MD5.generateChecksum(path.toCharArray())));

    }

    static final void testConstistencyAcrossPlatforms() {
        confirm("/", "885bf69dc0168f3624435346d7bf4836");
        confirm("/Users/testuser", "1228fd698d9dff4e74e78987d8abb71a");
        confirm("C:/", "10ac80587a05a2d4d9e37892ca3dc445");
        confirm("C:/Program Files", "d13e79657edfae93bb3423640f9b88b4");
        confirm("D:/", "2265de4436a5dd0b5cbe9394c648bd52");
        confirm("D:/\u00aeasdf\u2014asdf\u00a5", "7b257b8a93e22aad4d8c6bef91cbac1e");
        confirm("D:/\u1844\u1886", "8e24b3952df67d9c72370f5a9b61033b");
    }

    private static final void confirm(String path, String expected) {
        FileId fileId = getFileId(path);
        // A mismatch throws, so the paths listed after a failing one are not checked.
        boolean equals = fileId.equals(new FileId(ByteArray.fromHex(expected)));
        if (!equals) {
            throw new RuntimeException("Failed! " + path + ", fileId=" + fileId + ", expected=" + expected);
        }
        System.out.println("Confirmed " + path + " as " + fileId);
    }

    static void setup() {
        make("/");
        make("/Users/testuser");
        make("C:/");
        make("C:/Program Files");
        make("D:/");
        make("D:/\u00aeasdf\u2014asdf\u00a5");
        make("D:/\u1844\u1886");
    }

    private static void make(String path) {
        FileId fileId = getFileId(path);
        System.out.println(path + " = " + fileId);
    }
}
