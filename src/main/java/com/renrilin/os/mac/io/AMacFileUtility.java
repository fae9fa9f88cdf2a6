package com.renrilin.os.mac.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.util.MacStringUtility;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;
import com.jniwrapper.AnsiString;
import com.jniwrapper.DoubleFloat;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.jniwrapper.UnicodeChar;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

/**
 * Converts between java.util.Date, Carbon CFAbsoluteTime (seconds from 2001-01-01 UTC),
 * UTCDateTime and FSRef through the Carbon framework.
 */
public abstract class AMacFileUtility {

    private final static Logger log = LoggerFactory.getLogger(AMacFileUtility.class.getName());

    protected Library library = new Library("/System/Library/Frameworks/Carbon.framework/Carbon");
    private Date absDate;

    protected AMacFileUtility() {
        try {
            // This is the CFAbsoluteTime epoch. If parsing fails, absDate stays null and the later
            // date conversions throw NullPointerException.
            this.absDate = Time.parseDateFromString("yyyy-MM-dd Z", "2001-01-01 -0000");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the absolute time from the given utc day/time.
     * <p>
     * This is calling UCConvertUTCDateTimeToCFAbsoluteTime from the Carbon library.
     * 
     * @param utcDateTime
     * @return
     */
    public double getAbsoluteTimeFromUTCDateTime(UTCDateTime utcDateTime) {
        Function f = this.library.getFunction("UCConvertUTCDateTimeToCFAbsoluteTime");
        Int32 osStatus = new Int32();
        DoubleFloat absTime = new DoubleFloat();
        // The converted value comes back through the absTime pointer; osStatus is not checked.
        f.invoke(osStatus, new Parameter[] { new Pointer(utcDateTime), new Pointer(absTime) });
        return absTime.getValue();
    }

    /**
     * Get the UTCDateTime from the given absoluteTime.
     * <p>
     * This is calling the method UCConvertCFAbsoluteTimeToUTCDateTime from the Carbon library.
     * 
     * @param absTime
     * @return
     */
    public UTCDateTime getUTCDateTimeFromAbsoluteTime(double absTime) {
        Function f = this.library.getFunction("UCConvertCFAbsoluteTimeToUTCDateTime");
        Int32 osStatus = new Int32();
        UTCDateTime utcDateTime = new UTCDateTime();
        f.invoke(osStatus, new Parameter[] { new DoubleFloat(absTime), new Pointer(utcDateTime) });
        log.trace("osStatus=" + osStatus);
        return utcDateTime;
    }

    /**
     * Get Date represenation from the given absolute time from the mac time utilities.
     * <p>
     * The absolute time is relative to 1/1/2001.
     * 
     * @param absoluteTime
     * @return
     */
    public Date getDateFromAbsoluteTime(double absoluteTime) {
        // Seconds become milliseconds, and fractions below 1 ms are truncated toward zero. For
        // example, 1.5 gives 1500 ms, which is 2001-01-01 00:00:01.500 UTC.
        long ms = (long) (absoluteTime * 1000);
        return new Date(this.absDate.getTime() + ms);
    }

    public Date getDateFromUTCDateTime(UTCDateTime utcDateTime) {
        double absTime = getAbsoluteTimeFromUTCDateTime(utcDateTime);
        return getDateFromAbsoluteTime(absTime);
    }

    /**
     * Get the absolute time from the given date.
     * 
     * @param date
     * @return
     */
    public double getAbsoluteTimeFromDate(Date date) {
        // This is the millisecond distance from the 2001 epoch; it is negative for earlier dates.
        long ms = date.getTime() - this.absDate.getTime();
        return MathUtils.getRatio(ms, 1000.0);
    }

    /**
     * Get UTC from the given date.
     * 
     * @param date
     * @return
     */
    public UTCDateTime getUTCDateTimeFromDate(Date date) {
        double absTime = getAbsoluteTimeFromDate(date);
        return getUTCDateTimeFromAbsoluteTime(absTime);
    }

    /**
     * Get FSRef file reference that will be recognized by the mac file apis. For example, use for generating alaises.
     * <p>
     * The file has to exist on the current volume.
     * <p>
     * This is calling FSPathMakeRefWithOptions from the Carbon library.
     * 
     * @param file
     * @return
     */
    public FSRef getFSRef(File file) {
        Function fsPathMakeRef = this.library.getFunction("FSPathMakeRefWithOptions");
        Int32 osStatus = new Int32();
        FSRef fsRef = new FSRef();
        // With this option a symlink at the leaf is not followed, so the reference names the link
        // itself.
        fsPathMakeRef.invoke(osStatus, new Parameter[] { new AnsiString(file.getAbsolutePath()),
                new UInt32(OptionBits.kFSPathMakeRefDoNotFollowLeafSymlink), new Pointer(fsRef),
                new Pointer(null, true) });
        log.trace("osStatus=" + osStatus);
        // If the path isn't found on the volume, then we have no FSRef
        if (osStatus.getValue() != 0) {
            return null;
        }
        return fsRef;
    }

    /**
     * Get the path from the give FSRef.
     * <p>
     * This is calling FSRefMakePath from the Carbon library.
     * 
     * @param fsRef
     * @return
     */
    public String getPathFromFSRef(FSRef fsRef) {
        if (fsRef == null)
            return null;
        Function fsPathMakeRef = this.library.getFunction("FSRefMakePath");
        Int32 osStatus = new Int32();
        // may not be the best length to use (1024)
        int len = 1024;
        AnsiString s = new AnsiString(len);
        // The same length is passed as the buffer capacity, so the path can be at most 1024 bytes,
        // terminator included.
        fsPathMakeRef.invoke(osStatus, new Parameter[] { new Pointer(fsRef), s, new UInt32(len) });
        log.trace("osStatus=" + osStatus);
        String path = s.getValue();
        return path;
    }

    /**
     * Represents the FSRef struct from the Carbon framework.
     * <p>
     * Data is hidden.
     * 
     */
    public static class FSRef extends Structure {
        // hidden structure information from carbon
        private final PrimitiveArray hidden = new PrimitiveArray(new UInt8(), 80);

        public FSRef() {
            super.init(new Parameter[] { this.hidden });
        }
    }

    /**
     * This is a non-static inner class, so an instance needs an enclosing AMacFileUtility. Its
     * single 64-bit field matches the native struct size.
     */
    public class UTCDateTime extends Structure {

        private final UInt64 dateTime = new UInt64();

        public UTCDateTime() {
            super.init(new Parameter[] {dateTime});
        }

        /**
         * @return the 64-bit date time value.
         */
        public long get64BitValue() {
            return this.dateTime.getValue();
        }

        /**
         * @param tz
         *            the <code>long</code> to set
         */
        public void set64BitValue(long tz) {
            dateTime.setValue(tz);
        }

        @Override
        public String toString() {
            return "" + this.dateTime;
        }

    }

    interface OptionBits {
        // #define kFSPathMakeRefDefaultOptions 0x00000000
        int kFSPathMakeRefDefaultOptions = 0x00000000;
        // #define kFSPathMakeRefDoNotFollowLeafSymlink 0x00000001
        int kFSPathMakeRefDoNotFollowLeafSymlink = 0x00000001;
    }

    public static class HFSUniStr255 extends Structure {
        /** The number of characters in the string (up to a maximum of 255) */
        private final UInt16 length = new UInt16();
        /** The string buffer having enough space for 255 characters */
        private final PrimitiveArray unicode = new PrimitiveArray(UnicodeChar.class, 255);

        public HFSUniStr255() {
            super.init(new Parameter[] {length, unicode});
        }

        public String getUnicodeString() {
            byte[] bytes = this.unicode.getBytes();
            // The length counts UTF-16 characters, not bytes, so only that many of the 255 slots
            // are decoded.
            int charLen = (int) this.length.getValue();
            return MacStringUtility.getUnicodeString(bytes, charLen);
        }

        public UInt16 length() {
            return this.length;
        }

        @Override
        public String toString() {
            return getUnicodeString();
        }
    }

}
