package com.renrilin.os.mac.appledouble;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

/**
 * Builds and updates "._" AppleDouble sidecar files. Each file has a 26-byte header, then a
 * 12-byte table entry per entry, then the entry data in table order. ByteBuffer writes and reads
 * every field big-endian.
 */
public final class AppleDouble {

    private final static Logger log = LoggerFactory.getLogger(AppleDouble.class.getName());

    public static final String DOT_UNDERSCORE_PREFIX = "._";

    private static final int MAGIC_NUMBER = 0x00051607;
    private static final int VERSION_NUMBER = 0x00020000;
    private static final byte[] FILLER = new byte[16];
    /**
     * The magicNumber, versionNumber, filler and numEntries fields.
     */
    private static final int FILE_HEADER_LEN = 26;
    /**
     * The entryId, offset, and length fields.
     */
    private static final int ENTRY_HEADER_LEN = 12;

    public interface EntryId {
        public final static int DATA_FORK = 1;
        public final static int RESOURCE_FORK = 2;
        public final static int FILE_NAME = 3;
        public final static int COMMENT = 4;
        public final static int BW_ICON = 5;
        public final static int COLOR_ICON = 6;
        public final static int FILE_DATES = 8;
        public final static int FINDER_INFO = 9;
        public final static int MAC_FILE_INFO = 10;
        public final static int PRODOS_FILE_INFO = 11;
        public final static int MSDOS_FILE_INFO = 12;
        public final static int AFP_SHORT_NAME = 13;
        public final static int AFP_FILE_INFO = 14;
        public final static int AFP_DIR_ID = 15;
    }

    /**
     * Add an entry to the given data-files ._AppleDouble file.
     * 
     * @param dataFile
     *            The regular data file
     * @param entryId
     *            the table entry ID to use
     * @param entryData
     *            the data for the entry
     * @return the AppleDouble file where the entry was added.
     * @throws IOException
     */
    public static File addEntry(File dataFile, int entryId, byte[] entryData) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("addEntry for dataFile=" + dataFile + ", " + " entryId=" + entryId + ", entryData.length="
                + entryData.length);
        }
        // Finder info must be exactly 32 bytes. This is checked only when assertions are enabled.
        assert entryId != EntryId.FINDER_INFO || entryData.length == 32;
        // the length is ignored when entry data is given.
        return addEntry(dataFile, entryId, entryData, -1);
    }

    /**
     * Add the resource fork data from the given file to the given data-files ._AppleDouble file.
     * 
     * @param dataFile
     *            The regular data file
     * @param resourceData
     *            file containing the resource fork data
     * @return the AppleDouble file where the entry was added.
     * @throws IOException
     */
    public static File addResouceData(File dataFile, File resourceData) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("addResouceData for dataFile=" + dataFile + ", " + " resourceData=" + resourceData + "; length="
                + resourceData.length());
        }
        // Entry lengths are stored as 32-bit ints, so a resource fork longer than
        // Integer.MAX_VALUE cannot be described in the table.
        if (resourceData.length() > Integer.MAX_VALUE) {
            throw new RuntimeException("Resource data TOO LARGE resourceData.length()=" + resourceData.length()
                + "; " + resourceData);
        }
        // This only reserves the length in the table, and appendData then writes the fork bytes at
        // the end of the file. The offsets match only while the resource fork is the last entry in
        // table order. Descending-ID order puts ID 2 after every ID above 2.
        File dotFile = addEntry(dataFile, EntryId.RESOURCE_FORK, null, (int) resourceData.length());
        appendData(resourceData, dotFile);
        return dotFile;
    }

    /**
     * Add an entry to the given data-files ._AppleDouble file.
     * 
     * @param dataFile
     *            The regular data file
     * @param entryId
     *            the table entry ID to use
     * @param entryData
     *            the data for the entry; specify as null to only reserve the given length, the caller must then
     *            append the data to the file.
     * @param length
     *            the length of memory buffer to use instead of the data
     * 
     * @return the AppleDouble file where the entry was added.
     * @throws IOException
     */
    private static File addEntry(File dataFile, int entryId, byte[] entryData, int length) throws IOException {
        assert entryId != EntryId.FINDER_INFO || entryData.length == 32;
        // get the entries
        TreeSet<Entry> entries = new TreeSet<Entry>();
        // get the de-formated AppleDouble file
        File dotFile = getDotUnderscoreFile(dataFile);
        // With no existing sidecar, the file starts from an empty entry set.
        if (dotFile.exists()) {
            entries = readEntries(dotFile);
        }
        Entry entry;
        if (entryData != null) {
            entry = new Entry(entryId, entryData);
        } else {
            entry = new Entry(entryId);
            entry.length = length;
        }
        // TreeSet equality comes from compareTo, which compares only entryId. add() alone would
        // keep the old entry, so removing first replaces any entry with the same ID.
        entries.remove(entry);
        entries.add(entry);
        write(dotFile, entries);
        return dotFile;
    }

    /**
     * Write the given entries into a de-formated AppleDouble format file. And save to the given file path.
     * <p>
     * The magicNumber, versionNumber, filler, numEntries, and entry header (Table of Contents) offsets will be updated
     * with the latest offsets where the entry data is putting in the AppleDouble file.
     * 
     * @param dotFile
     * @param entries
     */
    private static void write(File dotFile, TreeSet<Entry> entries) throws IOException {
        // create a buffer with the size of the header length plus the entry header meta data len.
        ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_LEN);
        ByteBuffer entryHeader = ByteBuffer.allocate(ENTRY_HEADER_LEN);

        // determine the length of the file that we're going to output
        int outputLength = getOutputLength(entries);

        // allocate the buffer that will be written to the output file
        ByteBuffer bytesToWrite = ByteBuffer.allocate(outputLength);
        // header information
        int numEntries = entries.size();
        header.putInt(MAGIC_NUMBER);
        header.putInt(VERSION_NUMBER);
        header.put(FILLER);
        // The entry count is stored as a 16-bit field.
        header.putShort((short) numEntries);
        header.flip();
        bytesToWrite.put(header);

        // The first data byte follows the header and the whole table. For example, 2 entries start
        // at 26 + 2*12 = 50.
        int offset = FILE_HEADER_LEN + (numEntries * ENTRY_HEADER_LEN);
        // now write the entry header TOC, updated with next offsets
        for (Entry entry : entries) {
            entryHeader.clear();
            // update the offset for the entry
            entry.offset = offset;
            // write the entry id
            entryHeader.putInt(entry.entryId);
            // write the entry offset
            entryHeader.putInt(entry.offset);
            // write the entry length number
            entryHeader.putInt(entry.length);
            entryHeader.flip();
            bytesToWrite.put(entryHeader);
            // Offsets advance by length even for reserved entries with no data, so space is kept
            // for bytes appended later.
            offset += entry.length;
        }

        // write the data out
        for (Entry entry : entries) {
            // Reserved entries add no bytes here; their data is appended by the caller after this
            // file is written.
            if (entry.data != null) {
                bytesToWrite.put(entry.data);
            }
        }
        // The flip sets the limit to the bytes written so only they are saved.
        bytesToWrite.flip();
        // delete the file if it exists
        dotFile.delete();
        // write the bytes out to a file
        FileUtility.writeBytes(dotFile.getAbsolutePath(), bytesToWrite);
    }

    private static void appendData(File inputFile, File outputFile) throws IOException {
        FileChannel in = null;
        FileChannel out = null;

        try {
            in = new FileInputStream(inputFile).getChannel();
            out = new RandomAccessFile(outputFile, "rw").getChannel();
            // move to the end of the output file, we want to append.
            out.position(out.size());
            // do the transfer.
            long numBytes = in.transferTo(0, inputFile.length(), out);
            if (log.isTraceEnabled()) {
                log.trace("Transferred numBytes=" + numBytes + " from " + inputFile + " to " + outputFile);
            }
        } finally {
            // The nested finally closes the output channel even if closing the input throws.
            try {
                if (in != null)
                    in.close();
            } finally {
                if (out != null)
                    out.close();
            }
        }
    }

    /**
     * This method reads in the entries from a de-reference AppleDouble file, with the data of each, the resource fork
     * included.
     * 
     * @param dotFile
     * @return
     */
    private static TreeSet<Entry> readEntries(File dotFile) throws IOException {
        byte[] bytes = FileUtility.readBytes(dotFile.getAbsolutePath());
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        int readMagicNumber = buf.getInt();
        if (readMagicNumber != MAGIC_NUMBER) {
            throw new RuntimeException("Invalid magicNumber!");
        }
        int readVersionNumber = buf.getInt();
        if (readVersionNumber != VERSION_NUMBER) {
            throw new RuntimeException("Invalid versionNumber!");
        }
        // increment the position, we're not going to do anything with the filler.
        buf.position(buf.position() + FILLER.length);

        int numEntries = buf.getShort();

        TreeSet<Entry> entries = new TreeSet<Entry>();
        for (int i = 0; i < numEntries; i++) {
            int entryId = buf.getInt();
            int offset = buf.getInt();
            int length = buf.getInt();
            Entry entry = new Entry(entryId, offset, length);
            entries.add(entry);
        }
        for (Entry entry : entries) {
            // The resource fork is loaded too, as write saves only the data held in memory.
            // set the position and grab the bytes of data for the entry.
            buf.position(entry.offset);
            byte[] data = new byte[entry.length];
            buf.get(data);
            entry.data = data;
        }
        return entries;
    }

    /**
     * Only in-memory data is counted; reserved lengths are excluded because those bytes are
     * appended later. For example, one 32-byte entry gives 26 + 12 + 32 = 70.
     */
    private static int getOutputLength(TreeSet<Entry> entries) {
        // allocate room for the header
        int outputLenth = FILE_HEADER_LEN;
        // allocate room for the entry header information
        outputLenth += entries.size() * ENTRY_HEADER_LEN;
        // now add in the data
        for (Entry entry : entries) {
            if (entry.data != null) {
                outputLenth += entry.data.length;
            }
        }
        return outputLenth;
    }

    /**
     * Prepend the data file name with some default prefix.
     * 
     * @param dataFile
     * @return
     */
    private static File getDotUnderscoreFile(File dataFile) {
        String dotUndPath = FileUtility.prepend(dataFile, DOT_UNDERSCORE_PREFIX);
        return new File(dotUndPath);
    }

    /**
     * Simple private entry representation; this is basically a struct for holding data during the adding/reading of the
     * AppleDouble file.
     * <p>
     * You can insert an entry with data, or with a length instead of data. Some cases we are going to get the data from
     * another file, so we'll just allocate the length value without actually passing data in.
     * 
     */
    private static class Entry implements Comparable<Entry> {

        int entryId;
        int offset;
        int length;
        byte[] data;

        /**
         * Constructor that only takes the entry ID; the length is set by the caller.
         * 
         * @param entryId
         */
        public Entry(int entryId) {
            this.entryId = entryId;
        }

        public Entry(int entryId, byte[] data) {
            this.entryId = entryId;
            this.data = data;
            this.length = data.length;
        }

        public Entry(int entryId, int offset, int length) {
            this.entryId = entryId;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public int compareTo(Entry o) {
            int first = this.entryId;
            int second = o.entryId;
            // Sorts by descending entryId, and equal IDs count as the same entry.
            return (second < first ? -1 : (second == first ? 0 : 1));
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode())
                .append("[ ");
            buffer.append("entryId = ").append(this.entryId);
            buffer.append(", offset = ").append(this.offset);
            buffer.append(", length = ").append(this.length);
            buffer.append(", data = ").append(this.data);
            buffer.append("]");
            return buffer.toString();
        }
    }

}
