/*
 * Command-line tool that logs the MD5 checksum of one byte range in the cpbdf file inside a given
 * directory. The constructor opens that file, and md5Block reads the requested bytes and hashes
 * them in memory.
 */
package com.renrilin.backup.util;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;

public class BlockReader {

    private static final Logger log = LoggerFactory.getLogger(BlockReader.class.getName());

    private final DataFile blockDataFile;

    public BlockReader(String path) throws IOException {
        blockDataFile = new DataFile(path + "/" + "cpbdf");
        blockDataFile.open();
    }

    public void md5Block(long pos, int len) throws Exception {
        log.info("md5: pos=" + pos + ", len=" + len);
        // DataFile.getBytes takes the length first and the position second, the reverse of
        // md5Block's parameters.
        byte[] bytes = blockDataFile.getBytes(len, pos);
        MD5Value checksum = new MD5Value(MD5.generateChecksum(bytes));
        log.info("checksum: " + checksum);
    }

    /**
     * Arguments are, in order: directory, position, length. A missing or non-numeric argument, or
     * any failure while reading, is caught and prints usage and the stack trace.
     */
    public static void main(String[] args) {
        try {
            Layout42.configureConsoleOnly(Level.DEBUG);
            String parentDir = args[0];
            File f = new File(parentDir);
            if (f.exists() && f.isDirectory()) {
                long pos = Long.valueOf(args[1]);
                int len = Integer.valueOf(args[2]);
                BlockReader reader = new BlockReader(parentDir);
                reader.md5Block(pos, len);
            } else {
                System.out.println("parentDir must be a directory that exist! " + parentDir);
            }
        } catch (Throwable e) {
            System.out.println("Usage: <parentDir> <position> <length>");
            e.printStackTrace();
        }
    }

}
