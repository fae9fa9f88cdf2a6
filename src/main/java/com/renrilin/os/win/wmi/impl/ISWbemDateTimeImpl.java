/*
 * Gives Java access to a COM automation date-time object by sending each property get and put to a
 * fixed virtual-table slot. The slots start at 7 because IDispatch takes slots 0 to 6. Year,
 * month, day, hours, minutes, seconds, microseconds and UTC each have a value get/set pair and
 * then a Specified-flag get/set pair, so each component moves the slot number on by four. Getters
 * create a fresh Java holder, pass its address for the native side to fill, and return it. Setters
 * pass the value itself. The VarDate and FileTime accessors each have an overload that sends an
 * unspecified Variant in place of bIsLocal.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemDateTime;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.Date;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemDateTimeImpl extends IDispatchImpl implements ISWbemDateTime {
    public static final String INTERFACE_IDENTIFIER = "{5E97458A-CF77-11D3-B38F-00105A1F473A}";

    /**
     * Returned by getIID. It must match INTERFACE_IDENTIFIER, which is written out separately.
     */
    private static final IID _iid = IID.create("{5E97458A-CF77-11D3-B38F-00105A1F473A}");

    public ISWbemDateTimeImpl() {
        super();
    }

    protected ISWbemDateTimeImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemDateTimeImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemDateTimeImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemDateTimeImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slot 7 fills a new BStr through its address, so each call returns a separate holder.
     */
    public BStr getValue() throws ComException {
        final BStr strValue = new BStr();
        invokeStandardVirtualMethod(7/* vTableCount */, (byte) 2, new Parameter[]{strValue == null ? PTR_NULL
                : new Pointer(strValue)});
        return strValue;
    }

    /**
     * The string goes to slot 8 wrapped in Const, so it is passed as an input value rather than an
     * address to write into. A null string becomes PTR_NULL.
     */
    public void setValue(BStr strValue) throws ComException {
        invokeStandardVirtualMethod(8/* vTableCount */, (byte) 2, new Parameter[]{strValue == null ? PTR_NULL
                : new Const(strValue)});
    }

    /**
     * Year occupies slots 9 and 10. The getter passes a new Int32's address and returns it once
     * the native call has written it.
     */
    public Int32 getYear() throws ComException {
        final Int32 iYear = new Int32();
        invokeStandardVirtualMethod(9/* vTableCount */, (byte) 2, new Parameter[]{iYear == null ? PTR_NULL
                : new Pointer(iYear)});
        return iYear;
    }

    /**
     * The Int32 is passed directly, by value, unlike the getter, which passes an address.
     */
    public void setYear(Int32 iYear) throws ComException {
        invokeStandardVirtualMethod(10/* vTableCount */, (byte) 2, new Parameter[]{iYear});
    }

    /**
     * Slots 11 and 12 read and write the flag that goes with year. Every later component follows
     * the same value-then-flag layout.
     */
    public VariantBool getYearSpecified() throws ComException {
        final VariantBool bYearSpecified = new VariantBool();
        invokeStandardVirtualMethod(11/* vTableCount */, (byte) 2, new Parameter[]{bYearSpecified == null ? PTR_NULL
                : new Pointer(bYearSpecified)});
        return bYearSpecified;
    }

    public void setYearSpecified(VariantBool bYearSpecified) throws ComException {
        invokeStandardVirtualMethod(12/* vTableCount */, (byte) 2, new Parameter[]{bYearSpecified});
    }

    /**
     * Month sits at 13 and 14, four slots after year's 9 and 10 because year's flag pair uses 11
     * and 12.
     */
    public Int32 getMonth() throws ComException {
        final Int32 iMonth = new Int32();
        invokeStandardVirtualMethod(13/* vTableCount */, (byte) 2, new Parameter[]{iMonth == null ? PTR_NULL
                : new Pointer(iMonth)});
        return iMonth;
    }

    public void setMonth(Int32 iMonth) throws ComException {
        invokeStandardVirtualMethod(14/* vTableCount */, (byte) 2, new Parameter[]{iMonth});
    }

    /**
     * Month's flag pair uses 15 and 16.
     */
    public VariantBool getMonthSpecified() throws ComException {
        final VariantBool bMonthSpecified = new VariantBool();
        invokeStandardVirtualMethod(15/* vTableCount */, (byte) 2, new Parameter[]{bMonthSpecified == null ? PTR_NULL
                : new Pointer(bMonthSpecified)});
        return bMonthSpecified;
    }

    public void setMonthSpecified(VariantBool bMonthSpecified) throws ComException {
        invokeStandardVirtualMethod(16/* vTableCount */, (byte) 2, new Parameter[]{bMonthSpecified});
    }

    /**
     * Day starts at 17, which is 13 plus 4.
     */
    public Int32 getDay() throws ComException {
        final Int32 iDay = new Int32();
        invokeStandardVirtualMethod(17/* vTableCount */, (byte) 2, new Parameter[]{iDay == null ? PTR_NULL
                : new Pointer(iDay)});
        return iDay;
    }

    public void setDay(Int32 iDay) throws ComException {
        invokeStandardVirtualMethod(18/* vTableCount */, (byte) 2, new Parameter[]{iDay});
    }

    /**
     * Day's flag pair uses 19 and 20.
     */
    public VariantBool getDaySpecified() throws ComException {
        final VariantBool bDaySpecified = new VariantBool();
        invokeStandardVirtualMethod(19/* vTableCount */, (byte) 2, new Parameter[]{bDaySpecified == null ? PTR_NULL
                : new Pointer(bDaySpecified)});
        return bDaySpecified;
    }

    public void setDaySpecified(VariantBool bDaySpecified) throws ComException {
        invokeStandardVirtualMethod(20/* vTableCount */, (byte) 2, new Parameter[]{bDaySpecified});
    }

    /**
     * Hours starts at 21.
     */
    public Int32 getHours() throws ComException {
        final Int32 iHours = new Int32();
        invokeStandardVirtualMethod(21/* vTableCount */, (byte) 2, new Parameter[]{iHours == null ? PTR_NULL
                : new Pointer(iHours)});
        return iHours;
    }

    public void setHours(Int32 iHours) throws ComException {
        invokeStandardVirtualMethod(22/* vTableCount */, (byte) 2, new Parameter[]{iHours});
    }

    public VariantBool getHoursSpecified() throws ComException {
        final VariantBool bHoursSpecified = new VariantBool();
        invokeStandardVirtualMethod(23/* vTableCount */, (byte) 2, new Parameter[]{bHoursSpecified == null ? PTR_NULL
                : new Pointer(bHoursSpecified)});
        return bHoursSpecified;
    }

    public void setHoursSpecified(VariantBool bHoursSpecified) throws ComException {
        invokeStandardVirtualMethod(24/* vTableCount */, (byte) 2, new Parameter[]{bHoursSpecified});
    }

    /**
     * Minutes starts at 25.
     */
    public Int32 getMinutes() throws ComException {
        final Int32 iMinutes = new Int32();
        invokeStandardVirtualMethod(25/* vTableCount */, (byte) 2, new Parameter[]{iMinutes == null ? PTR_NULL
                : new Pointer(iMinutes)});
        return iMinutes;
    }

    public void setMinutes(Int32 iMinutes) throws ComException {
        invokeStandardVirtualMethod(26/* vTableCount */, (byte) 2, new Parameter[]{iMinutes});
    }

    public VariantBool getMinutesSpecified() throws ComException {
        final VariantBool bMinutesSpecified = new VariantBool();
        invokeStandardVirtualMethod(27/* vTableCount */, (byte) 2, new Parameter[]{bMinutesSpecified == null ? PTR_NULL
                : new Pointer(bMinutesSpecified)});
        return bMinutesSpecified;
    }

    public void setMinutesSpecified(VariantBool bMinutesSpecified) throws ComException {
        invokeStandardVirtualMethod(28/* vTableCount */, (byte) 2, new Parameter[]{bMinutesSpecified});
    }

    /**
     * Seconds starts at 29.
     */
    public Int32 getSeconds() throws ComException {
        final Int32 iSeconds = new Int32();
        invokeStandardVirtualMethod(29/* vTableCount */, (byte) 2, new Parameter[]{iSeconds == null ? PTR_NULL
                : new Pointer(iSeconds)});
        return iSeconds;
    }

    public void setSeconds(Int32 iSeconds) throws ComException {
        invokeStandardVirtualMethod(30/* vTableCount */, (byte) 2, new Parameter[]{iSeconds});
    }

    public VariantBool getSecondsSpecified() throws ComException {
        final VariantBool bSecondsSpecified = new VariantBool();
        invokeStandardVirtualMethod(31/* vTableCount */, (byte) 2, new Parameter[]{bSecondsSpecified == null ? PTR_NULL
                : new Pointer(bSecondsSpecified)});
        return bSecondsSpecified;
    }

    public void setSecondsSpecified(VariantBool bSecondsSpecified) throws ComException {
        invokeStandardVirtualMethod(32/* vTableCount */, (byte) 2, new Parameter[]{bSecondsSpecified});
    }

    /**
     * Microseconds starts at 33, and its flag pair at 35 and 36.
     */
    public Int32 getMicroseconds() throws ComException {
        final Int32 iMicroseconds = new Int32();
        invokeStandardVirtualMethod(33/* vTableCount */, (byte) 2, new Parameter[]{iMicroseconds == null ? PTR_NULL
                : new Pointer(iMicroseconds)});
        return iMicroseconds;
    }

    public void setMicroseconds(Int32 iMicroseconds) throws ComException {
        invokeStandardVirtualMethod(34/* vTableCount */, (byte) 2, new Parameter[]{iMicroseconds});
    }

    public VariantBool getMicrosecondsSpecified() throws ComException {
        final VariantBool bMicrosecondsSpecified = new VariantBool();
        invokeStandardVirtualMethod(35/* vTableCount */, (byte) 2, new Parameter[]{bMicrosecondsSpecified == null ? PTR_NULL
                : new Pointer(bMicrosecondsSpecified)});
        return bMicrosecondsSpecified;
    }

    public void setMicrosecondsSpecified(VariantBool bMicrosecondsSpecified)
                                                                            throws ComException {
        invokeStandardVirtualMethod(36/* vTableCount */, (byte) 2, new Parameter[]{bMicrosecondsSpecified});
    }

    /**
     * UTC completes the four-slot pattern at 37 to 40. From here each property has a single
     * get/set pair.
     */
    public Int32 getUTC() throws ComException {
        final Int32 iUTC = new Int32();
        invokeStandardVirtualMethod(37/* vTableCount */, (byte) 2, new Parameter[]{iUTC == null ? PTR_NULL
                : new Pointer(iUTC)});
        return iUTC;
    }

    public void setUTC(Int32 iUTC) throws ComException {
        invokeStandardVirtualMethod(38/* vTableCount */, (byte) 2, new Parameter[]{iUTC});
    }

    public VariantBool getUTCSpecified() throws ComException {
        final VariantBool bUTCSpecified = new VariantBool();
        invokeStandardVirtualMethod(39/* vTableCount */, (byte) 2, new Parameter[]{bUTCSpecified == null ? PTR_NULL
                : new Pointer(bUTCSpecified)});
        return bUTCSpecified;
    }

    public void setUTCSpecified(VariantBool bUTCSpecified) throws ComException {
        invokeStandardVirtualMethod(40/* vTableCount */, (byte) 2, new Parameter[]{bUTCSpecified});
    }

    /**
     * IsInterval uses only slots 41 and 42 and has no separate flag.
     */
    public VariantBool getIsInterval() throws ComException {
        final VariantBool bIsInterval = new VariantBool();
        invokeStandardVirtualMethod(41/* vTableCount */, (byte) 2, new Parameter[]{bIsInterval == null ? PTR_NULL
                : new Pointer(bIsInterval)});
        return bIsInterval;
    }

    public void setIsInterval(VariantBool bIsInterval) throws ComException {
        invokeStandardVirtualMethod(42/* vTableCount */, (byte) 2, new Parameter[]{bIsInterval});
    }

    /**
     * Slot 43 takes bIsLocal by value first and then the address of a new Date to fill. The
     * argument order must match the native method.
     */
    public Date getVarDate(VariantBool bIsLocal) throws ComException {
        final Date dVarDate = new Date();
        invokeStandardVirtualMethod(43/* vTableCount */, (byte) 2, new Parameter[]{bIsLocal, dVarDate == null ? PTR_NULL
                : new Pointer(dVarDate)});
        return dVarDate;
    }

    /**
     * Uses the same slot 43 but sends an unspecified Variant in bIsLocal's place, so the native
     * side treats that argument as omitted.
     */
    public Date getVarDate() throws ComException {
        final Date dVarDate = new Date();
        invokeStandardVirtualMethod(43/* vTableCount */, (byte) 2, new Parameter[]{
                Variant.createUnspecifiedParameter(),
                dVarDate == null ? PTR_NULL : new Pointer(dVarDate)});
        return dVarDate;
    }

    /**
     * Slot 44 receives the Date and bIsLocal, both by value.
     */
    public void setVarDate(Date dVarDate, VariantBool bIsLocal) throws ComException {
        invokeStandardVirtualMethod(44/* vTableCount */, (byte) 2, new Parameter[]{dVarDate, bIsLocal});
    }

    /**
     * Sends an unspecified Variant in place of bIsLocal, leaving the native method to treat the
     * flag as omitted.
     */
    public void setVarDate(Date dVarDate) throws ComException {
        invokeStandardVirtualMethod(44/* vTableCount */, (byte) 2, new Parameter[]{
                dVarDate, Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 45 returns the file time as a string written into a new BStr, with bIsLocal passed
     * ahead of the output address.
     */
    public BStr getFileTime(VariantBool bIsLocal) throws ComException {
        final BStr strFileTime = new BStr();
        invokeStandardVirtualMethod(45/* vTableCount */, (byte) 2, new Parameter[]{bIsLocal, strFileTime == null ? PTR_NULL
                : new Pointer(strFileTime)});
        return strFileTime;
    }

    /**
     * Omits bIsLocal through an unspecified Variant and otherwise matches the two-argument getter
     * at slot 45.
     */
    public BStr getFileTime() throws ComException {
        final BStr strFileTime = new BStr();
        invokeStandardVirtualMethod(45/* vTableCount */, (byte) 2, new Parameter[]{
                Variant.createUnspecifiedParameter(),
                strFileTime == null ? PTR_NULL : new Pointer(strFileTime)});
        return strFileTime;
    }

    /**
     * Slot 46 takes the string wrapped in Const as an input, with null sent as PTR_NULL, followed
     * by bIsLocal.
     */
    public void setFileTime(BStr strFileTime, VariantBool bIsLocal) throws ComException {
        invokeStandardVirtualMethod(46/* vTableCount */, (byte) 2, new Parameter[]{
                strFileTime == null ? PTR_NULL : new Const(strFileTime), bIsLocal});
    }

    /**
     * Sends an unspecified Variant as the second argument so that slot 46 receives both of its
     * arguments with the flag omitted.
     */
    public void setFileTime(BStr strFileTime) throws ComException {
        invokeStandardVirtualMethod(46/* vTableCount */, (byte) 2, new Parameter[]{
                strFileTime == null ? PTR_NULL : new Const(strFileTime),
                Variant.createUnspecifiedParameter()});
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Returns a new wrapper built from this one through the protected copy constructor.
     */
    public Object clone() {
        return new ISWbemDateTimeImpl(this);
    }
}
