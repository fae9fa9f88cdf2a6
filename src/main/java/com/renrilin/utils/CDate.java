/*
 * Makes a java.util.Date whose time lives in a private Calendar: constructors set up that
 * Calendar, and the overridden Date methods (getTime, setTime, comparisons, equals, hashCode,
 * toString) read or write it instead of the millisecond value inherited from Date. Calendar-style
 * methods such as add, set, get and roll forward to the same Calendar, so changes made through
 * them show up in every Date method. The weekday checks read DAY_OF_WEEK from it as well.
 */
package com.renrilin.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A delegating date class that wraps a Calendar and forwards all the method calls to Calendar and also extends java.util.Date
 */
public class CDate extends Date {
    private static final long serialVersionUID = 7007689768827494925L;

    /**
     * Holds this date's actual time; each constructor assigns a fresh Calendar.getInstance() for
     * the default time zone and locale, and getCalendar hands out this same object, so changes
     * through it change this date.
     */
    private Calendar cal = null;

    public CDate() {
        super();
        this.cal = Calendar.getInstance();
    }

    /**
     * Only the given fields are set, so hour, minute, second and millisecond keep the current
     * time's values; month is zero-based as in Calendar, so (y, 0, 15) is the fifteenth of
     * January.
     */
    public CDate(int year, int month, int date) {
        super();
        this.cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, date);
    }

    /**
     * Seconds and milliseconds still come from the current time, so two instances built with the
     * same arguments usually differ.
     */
    public CDate(int year, int month, int date, int hrs, int min) {
        super();
        this.cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, date);
        cal.set(Calendar.HOUR_OF_DAY, hrs);
        cal.set(Calendar.MINUTE, min);
    }

    /**
     * Milliseconds still come from the current time.
     */
    public CDate(int year, int month, int date, int hrs, int min, int sec) {
        super();
        this.cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, date);
        cal.set(Calendar.HOUR_OF_DAY, hrs);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
    }

    public CDate(Date date) {
        super();
        this.cal = Calendar.getInstance();
        cal.setTime(date);
    }

    /**
     *
     * @param date value returned from Date.getTime()
     */
    public CDate(long date) {
        super();
        this.cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
    }

    /**
     * Current date and time adjusted for field (example: -60 Calendar.MINUTE)
     * 
     * @param field field in java.util.Calendar (example: Calendar.MINUTE)
     * @param increment (example: + 1 or -1)
     */
    public CDate(int field, int increment) {
        // Starts at the current time and moves one field, e.g. (Calendar.MINUTE, -60) gives one
        // hour ago; Calendar.add carries into larger fields, so that also changes the hour.
        super();
        this.cal = Calendar.getInstance();
        cal.add(field, increment);
    }

    public Calendar getCalendar() {
        return cal;
    }

    // java.util.Date methods
    @Override
    public boolean after(Date when) {
        // Takes a Date; the after(Object) overload further down goes to Calendar.after instead, so
        // which one runs depends on the argument's static type.
        return cal.getTime().after(when);
    }

    @Override
    public boolean before(Date when) {
        return cal.getTime().before(when);
    }

    @Override
    public Object clone() {
        // Returns a CDate with its own copy of the calendar.
        CDate copy = (CDate) super.clone();
        // super.clone copies only the field reference, so without a cloned Calendar the copy and
        // the original would change together.
        copy.cal = (Calendar) cal.clone();
        return copy;
    }

    @Override
    public int compareTo(Date anotherDate) {
        long thisTime = cal.getTime().getTime();
        long anotherTime = anotherDate.getTime();
        // A three-way comparison rather than a subtraction, so a difference beyond the int range
        // cannot flip the sign.
        return thisTime > anotherTime ? 1 : (thisTime == anotherTime ? 0 : -1);
    }

    public int compareTo(Calendar o) {
        return cal.getTime().compareTo(o.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Date)
            return cal.getTime().equals(obj);
        else if (obj instanceof Calendar)
            return cal.getTime().equals(((Calendar) obj).getTime());
        else
            return false;
    }

    @Override
    public long getTime() {
        return cal.getTime().getTime();
    }

    @Override
    public int hashCode() {
        long ht = getTime();
        // Same folding as Date uses, XOR of the low and high 32 bits of the milliseconds, so equal
        // times give equal hashes.
        return (int) ht ^ (int) (ht >> 32);
    }

    @Override
    public void setTime(long time) {
        // Goes through the Calendar so later get, add and roll calls see the new time.
        Date newDate = new Date(time);
        cal.setTime(newDate);
    }

    @Override
    public String toString() {
        return cal.getTime().toString();
    }

    // java.util.Calendar methods
    public void add(int field, int amount) {
        cal.add(field, amount);
    }

    public boolean after(Object when) {
        // Calendar.after and before return false unless when is a Calendar, so a Date passed as an
        // Object yields false here.
        return cal.after(when);
    }

    public boolean before(Object when) {
        return cal.before(when);
    }

    public int get(int field) {
        return cal.get(field);
    }

    public int getActualMaximum(int field) {
        return cal.getActualMaximum(field);
    }

    public int getActualMinimum(int field) {
        return cal.getActualMinimum(field);
    }

    public int getFirstDayOfWeek() {
        return cal.getFirstDayOfWeek();
    }

    public int getGreatestMinimum(int field) {
        return cal.getGreatestMinimum(field);
    }

    public int getLeastMaximum(int field) {
        return cal.getLeastMaximum(field);
    }

    public int getMaximum(int field) {
        return cal.getMaximum(field);
    }

    public int getMinimalDaysInFirstWeek() {
        return cal.getMinimalDaysInFirstWeek();
    }

    public int getMinimum(int field) {
        return cal.getMinimum(field);
    }

    public long getTimeInMillis() {
        return cal.getTimeInMillis();
    }

    public TimeZone getTimeZone() {
        return cal.getTimeZone();
    }

    public boolean isLenient() {
        return cal.isLenient();
    }

    public void roll(int field, boolean up) {
        // Roll changes one field without carrying into larger ones, unlike add; rolling MINUTE up
        // from 59 gives 0 with the hour unchanged.
        cal.roll(field, up);
    }

    public void roll(int field, int amount) {
        cal.roll(field, amount);
    }

    public void set(int field, int value) {
        cal.set(field, value);
    }

    public void setFirstDayOfWeek(int value) {
        cal.setFirstDayOfWeek(value);
    }

    public void setLenient(boolean lenient) {
        cal.setLenient(lenient);
    }

    public void setMinimalDaysInFirstWeek(int value) {
        cal.setMinimalDaysInFirstWeek(value);
    }

    public void setTimeInMillis(long millis) {
        cal.setTimeInMillis(millis);
    }

    public void setTimeZone(TimeZone value) {
        cal.setTimeZone(value);
    }

    /**
     * @return true if this date is a sunday, false if not
     */
    public boolean isSunday() {
        boolean Sunday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Calendar.SUNDAY to 7 for Calendar.SATURDAY in the calendar's
        // time zone, whatever getFirstDayOfWeek returns.
        if (dayOfWeek == 1) {
            Sunday = true;
        }
        return Sunday;
    }

    /**
     * @return true if this date is a monday, false if not
     */
    public boolean isMonday() {
        boolean Monday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 2) {
            Monday = true;
        }
        return Monday;
    }

    /**
     * @return true if this date is a Tuesday, false if not
     */
    public boolean isTuesday() {
        boolean Tuesday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 3) {
            Tuesday = true;
        }
        return Tuesday;
    }

    /**
     * @return true if this date is a Wednesday, false if not
     */
    public boolean isWednesday() {
        boolean Wednesday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 4) {
            Wednesday = true;
        }
        return Wednesday;
    }

    /**
     * @return true if this date is a Thursday, false if not
     */
    public boolean isThursday() {
        boolean Thursday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 5) {
            Thursday = true;
        }
        return Thursday;
    }

    /**
     * @return true if this date is a friday, false if not
     */
    public boolean isFriday() {
        boolean Friday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 6) {
            Friday = true;
        }
        return Friday;
    }

    /**
     * @return true if this date is a Saturday, false if not
     */
    public boolean isSaturday() {
        boolean Saturday = false;

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == 7) {
            Saturday = true;
        }
        return Saturday;
    }
}
