package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Utility methods for testing files and verifying file equality
 */
public class FileTest
{
    /**
     * Make sure the given directory exists, creating it if necessary.
     *
     * @param directory Path of the directory to be created
     * @return the created directory, as a File object
     */
    public static File ensureDirectory(String directory)
    {
        return ensureDirectory(new File(directory));
    }

    /**
     * Make sure the given File is a directory, creating it if necessary.
     *
     * @param directory File object representing a directory to be created
     * @return the created directory, as a File object
     */
    public static File ensureDirectory(File directory)
    {
        FileUtility.mkdirs(directory);
        return directory;
    }

    /**
     * Make sure that a file exists with the given path. Creates an empty file
     * if it doesn't yet exist.
     *
     * @param file Path that should exist
     * @return A File object for the ensured File
     */
    public static File ensureFile(String file)
    {
        return ensureFile(new File(file));
    }

    /**
     * Make sure that file exists at the given path, creating it if needed, and
     * populate it with the given number of kilobytes of random data.
     *
     * @param file Path that should exist
     * @param numKB Number of kilobytes expected in the file
     */
    public static File ensureFile(String file, int numKB)
    {
        return ensureFile(new File(file), numKB);
    }

    /**
     * Ensure that file exists, creating it if needed.
     *
     * @param file File representing the target file
     * @return The existing target file
     */
    public static File ensureFile(File file)
    {
        // The parent directory is made first because createNewFile cannot create missing
        // directories.
        ensureDirectory(file.getParentFile());
        try
        {
            // createNewFile returns false for an existing file. That result is ignored, so an
            // existing file is kept as it is.
            file.createNewFile();
            return file;
        }
        catch (IOException e)
        {
            throw new DebugRuntimeException("Failed to create new file", e);
        }
    }

    /**
     * Ensure that file exists with the given number of kilobytes, populating
     * with random data.
     *
     * @param file File representing the target file
     * @param numKB Number of kilobytes expected in the file
     * @return The ensured file
     */
    public static File ensureFile(File file, int numKB)
    {
        // The file is created first so the write below has a file to write to.
        ensureFile(file);
        populateFile(file, numKB);
        return file;
    }

    /**
     * Populate an existing file with the given number of kilobytes of random data
     *
     * @param file File to write to
     * @param numKB Number of kilobytes to write
     * @return The populated file
     */
    public static File populateFile(File file, int numKB)
    {
        // The generator is unseeded, so every call writes different bytes. Compare the result by
        // MD5, not by fixed content.
        Random r = new Random();
        // numKB is multiplied by 1024, so 4 gives 4096 bytes. A negative count makes the array
        // size negative, and values from 2097152 up overflow int.
        byte[] bytes = new byte[numKB * 1024];
        r.nextBytes(bytes);
        try
        {
            FileUtility.writeBytes(file.getPath(), bytes);
        }
        catch (IOException e)
        {
            throw new DebugRuntimeException("Failed to write to file", e);
        }
        return file;
    }

    /**
     * Generates an MD5 value for the given file.
     *
     * @param file File to generate MD5 for
     * @return MD5Value representing file hash
     * @throws Exception If the file cannot be read or MD5 supported is not present
     */
    public static MD5Value getMD5(File file) throws Exception
    {
        return FileUtility.generateFileChecksum(file);
    }

    /**
     * Verify that the given file matches a give MD5 checksum
     * @param md5 MD5Value we're hoping matches
     * @param file File to generate MD5 for
     * @return true if the MD5 is equal
     * @throws Exception If the file cannot be read or MD5 supported is not present
     */
    public static boolean verifyMD5(MD5Value md5, File file) throws Exception
    {
        MD5Value f2MD5 = getMD5(file);
        // md5 must not be null, because equals is called on it.
        return md5.equals(f2MD5);
    }
    /**
     * Verify that two given files contain the same data, by checking for MD5 equality
     *
     * @param file1 Path of first file
     * @param file2 Path of second file
     * @return true if the MD5s are equal for the given files
     * @throws Exception If either file cannot be read or MD5 supported is not present
     */
    public static boolean verifyMD5(String file1, String file2) throws Exception
    {
        return verifyMD5(new File(file1), new File(file2));
    }

    /**
     * Verify that two given files contain the same data, by checking for MD5 equality
     *
     * @param file1 First file
     * @param file2 Second file
     * @return true if the MD5s are equal for the given files
     * @throws Exception If either file cannot be read or MD5 supported is not present
     */
    public static boolean verifyMD5(File file1, File file2) throws Exception
    {
        // Files are judged equal by their MD5 values, not by comparing bytes. The file names play
        // no part.
        MD5Value f1MD5 = getMD5(file1);
        MD5Value f2MD5 = getMD5(file2);
        return f1MD5.equals(f2MD5);
    }

    /**
     * Check if a file exists at the given path
     * @param file Path of file to check
     * @return true if the file exists
     */
    public static boolean exists(String file)
    {
        return exists(new File(file));
    }

    /**
     * Check if a file exists at the given path and is a directory
     * @param file Path of file to check
     * @param checkDirectory Must be true for the check to succeed
     * @return true if the file exists, checkDirectory is set and it is a directory
     */
    public static boolean exists(String file, boolean checkDirectory)
    {
        return exists(new File(file), checkDirectory);
    }

    /**
     * Check if the given file exists
     * @param file File to check
     * @return true if the file exists
     */
    public static boolean exists(File file)
    {
        return file.exists();
    }

    /**
     * Check if the given file exists and is a directory
     * @param file File to check
     * @param checkDirectory Must be true for the check to succeed
     * @return true if the file exists, checkDirectory is set and it is a directory
     */
    public static boolean exists(File file, boolean checkDirectory)
    {
        // This returns false whenever checkDirectory is false, even if the file exists. Use
        // exists(File) for a plain existence check.
        return file.exists() && checkDirectory && file.isDirectory();
    }
}
