package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Static date helpers backed by one shared pool of SimpleDateFormat instances. A caller borrows an
 * instance, applies its own pattern and hands it back, so every user must undo any other state it
 * changes before returning it.
 */
public class Time
{
    private static final Logger  log                             = LoggerFactory.getLogger(Time.class.getName());

    // Pooled SDF instances
    private final Stack          sdfPool;

    // Date Format Constants
    public final static String   FORMAT_ISO_8601_DATE            = "yyyy-MM-dd";
    public final static String   FORMAT_ISO_8601_DATETIME        = "yyyy-MM-dd HH:mm";
    public final static String   FORMAT_ISO_8601_LONG            = "yyyy-MM-dd HH:mm:ss:SSS";

    public static interface DurationLabelProperty {
        public final static String LESS_THAN_ONE_MINUTE = "<1min";
        public final static String MINUTE  = "min";
        public final static String HOUR    = "hr";
        public final static String DAY     = "day";
        public final static String MONTH   = "mon";
        public final static String YEAR    = "yr";
        public final static String MINUTES = "mins";
        public final static String HOURS   = "hrs";
        public final static String DAYS    = "days";
        public final static String MONTHS  = "mons";
        public final static String YEARS   = "yrs";
    }

    public final static String FORMAT_ISO_8601_ONE_FIELD_SHORT  = "yyyy-MM-dd'T'HH:mm:ss";
    public final static String FORMAT_ISO_8601_ONE_FIELD        = "yyyy-MM-dd'T'HH:mm:ss:SSS";
    public final static String FORMAT_ISO_8601_ONE_FIELD_W_TZ   = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";

    // Milliseconds in units of time
    public final static long SECOND                              = 1000;
    public final static long MINUTE                              = SECOND * 60L;
    public final static long HOUR                                = MINUTE * 60;
    public final static long DAY                                 = HOUR * 24;
    public final static long WEEK                                = DAY * 7;
    public final static long YEAR                                = DAY * 365L;

    /**
     * Caps idle pooled formatters, not concurrent use. Borrowing from an empty pool creates a new
     * instance.
     */
    private int               maxPoolSize                        = 10;
    private final static Time self                               = new Time();
    private final static TimeZone defaultTz = TimeZone.getDefault();

    private Time()
    {
        this.sdfPool = new Stack();
        init();
    }
    
    public static void setMaxPoolSize(int size) {
        if (size < 1) {
            throw new RuntimeException("Time SDF pool must be at least 1!");
        }
        self.setPoolSize(size);
    }

    /**
     * Instances still borrowed when this runs are dropped on return if the refilled pool is
     * already full.
     */
    private void setPoolSize(int size) {
        synchronized (this.sdfPool) {
            this.sdfPool.clear();
            this.maxPoolSize = size;
            init();
        }
    }    
    
    private void init() {
        synchronized (this.sdfPool) {
            for (int i = 0; i < maxPoolSize; i++) {
                sdfPool.push(new SimpleDateFormat());
            }
        }
    }
    
    /**
     * Given a specified algorithm, the value returned is the number of milliseconds that must elapse before kicking off the next iteration.
     * for example, when scheduling hourly it will not return exactly the total milliseconds between scheduled hours. It will return,
     * the difference between the millis since midnight towards the closest multiple of 1 hr.
     * 
     * @param frequency
     * @return number of millis until next kickoff
     */
    public static long calculateDelay(long frequency) {
        return calculateDelay(frequency, Calendar.getInstance().getTime());
    }

    /**
     * @param frequency
     */
    public static long calculateDelay(long frequency, Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Millis since local midnight. This fits an int because the largest value is below
        // 86,400,000.
        long ticksToday = ((c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000) + (c.get(Calendar.MINUTE) * 60 * 1000) + (c.get(Calendar.SECOND) * 1000) + (c.get(Calendar.MILLISECOND)));
        // Aligns to multiples of frequency counted from local midnight. Example with HOUR at
        // 10:15:00.000: ticksToday is 36,900,000, the remainder is 900,000 and the delay is
        // 2,700,000 (45 min). On an exact boundary the result is a full frequency, never zero. A
        // frequency of 0 throws ArithmeticException.
        long ticksToSleep = frequency - (ticksToday % frequency);
        return ticksToSleep;
    }

    /**
    * Returns a time string based on the present moment.
    *
    * @param format the SimpleDateFormat string
    */
    public static String getCurrentTimeString(String format)
    {
        return getTimeString(getNow(), format);
    }

    /**
   * Returns a string based on the specified date and format, using the default time zone
   *
   * @param date      the date to convert to a string
   * @param format    date format string per SimpleDateFormat
   * @return          date converted to string using the given format
   */

    public static String getTimeString(Date date, String format)
    {
        return getTimeString(date, format, defaultTz);
    }
    
  /**
   * Returns a string based on the specified date and format
   *
   * @param date      the date to convert to a string
   * @param format    date format string per SimpleDateFormat
   * @param timeZone  time zone to format in; the default time zone is used if null
   * @return          date converted to string using the given format
   */
    public static String getTimeString(Date date, String format, TimeZone timeZone){
        String timeString = null;
        SimpleDateFormat sdf = getSdfInstance();
        if (timeZone == null) {
            timeZone = defaultTz;
        }
        // A pooled instance may still hold the zone from its last use, so the zone is set on every
        // call.
        sdf.setTimeZone(timeZone);
        sdf.applyPattern(format);
        timeString = sdf.format(date).toString();
        // restore the default time zone before giving it back.
        sdf.setTimeZone(defaultTz);
        // parseDateFromString never sets a zone, so it relies on every returned instance carrying
        // the default zone. That is why the reset above must stay before this call.
        returnSdf(sdf);
        return timeString;
    }

  /**
   * Returns a string form of a timestamp based on default format yyyy-MM-dd'T'HH:mm:ss:SSS
   *
   * @param timestamp the date to convert to a string
   * @return          date converted to string or if time value is <= 0 the value of time directly
   */
    public static String getTimeString(long timestamp)
    {
        // Zero and negative values are returned as the plain number, so 0 gives "0" and -5 gives
        // "-5".
        return (timestamp > 0) ? getTimeString(new Date(timestamp)) : ""+timestamp;
    }

    public static String getTimeString(Date date)
    {
        // FORMAT_ISO_8601_ONE_FIELD is the default format
        return getTimeString(date, FORMAT_ISO_8601_ONE_FIELD);
    }

  /**
   * Returns a date value given a string using the
   * default format FORMAT_ISO_8601_ONE_FIELD.
   *
   * @param dateAsString a date in string representation
   * @return date the string converted to a Date
   * @exception ParseException thrown if the string was not able to be converted
   * to a date with the format used
   */
    public static Date parseDateFromString(String dateAsString) throws ParseException
    {
        return parseDateFromString(FORMAT_ISO_8601_ONE_FIELD, dateAsString);
    }

  /**
   * Returns a date value given a string using the
   * specified format.
   *
   * @param format the format to apply
   * @param dateAsString a date in string representation
   * @return date the string converted to a Date
   * @exception ParseException thrown if the string was not able to be converted
   * to a date with the format used
   */
    public static Date parseDateFromString(String format, String dateAsString) throws ParseException
    {
        Date date = null;
        SimpleDateFormat sdf = getSdfInstance();
        // Parses in the default zone, because every instance is returned to the pool with that
        // zone.
        sdf.applyPattern(format);
        date = sdf.parse(dateAsString);
        // give it back
        returnSdf(sdf);
        return date;
    }

    /**
     * Get yesterday's date at midnight
     * @return
     */
    public static Date getYesterday(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }
    
    /**
     * Get tomorrow's date at midnight
     * @return
     */
    public static Date getTomorrow(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

  /**
   * Returns a Date that greater than the first passed in Date param. The
   * returned future date is in the future based on the number of days after
   * today that is greater than the second (otherDate) parameter. If otherDate
   * is already in the future, the returned Date will fall on the first day
   * after today. The included timeOfDay parameter sets the time of day for the
   * returned Date. This is useful for finding out what day a minimum time
   * period would end after otherDate is recorded.
   *
   * @param timeOfDay
   *          Time of day for the future Date that is returned
   * @param otherDate
   *          Other date to find the next valid date after. This will also
   *          usually be today.
   * @return A Date that is one or more days after otherDate (and today) and at
   *         the specified time of day.
   * @exception ParseException
   *              thrown if timeOfDay is not parseable
   */
    public static Date getFutureDate(String timeOfDay, Date otherDate) throws ParseException
    {
        // getLengthInDays counts both ends, so a later time on the same day gives 1 and moves the
        // result to tomorrow. Example with timeOfDay "02:00": if otherDate is today at 14:00, the
        // result is tomorrow at 02:00. If otherDate is two days ahead at 14:00, the length is 3
        // and the result is three days ahead at 02:00.
        Date futureDate = getTodayAtTimeOfDay(timeOfDay);
        // If futureDate timeOfDay is today but other date stamp has a later time, then
        // we go to tomorrow;
        if (otherDate.after(futureDate)) {
            // If otherDate is in future, then get the number of days to add based
            // on how long otherDate is away from today
            futureDate.setTime(futureDate.getTime() + (Time.DAY * getLengthInDays(futureDate.getTime(), otherDate.getTime())));
        }
        return futureDate;
    }
  
  /**
   * Returns today's date at the given time of day (HH:mm).
   * 
   * @param timeOfDay
   * @return
   * @throws ParseException 
   */
    public static Date getTodayAtTimeOfDay(String timeOfDay) throws ParseException {
        // The date comes from getNow, so a clock offset or a fixed now shifts the day. After
        // trimming, timeOfDay must match HH:mm or a ParseException is thrown.
        return parseDateFromString(FORMAT_ISO_8601_DATETIME, getCurrentTimeString(FORMAT_ISO_8601_DATE+" "+timeOfDay.trim()));
    }

    public static Date getDateAtTimeOfDay(String timeOfDay, Date date) throws ParseException {
       // Like getTodayAtTimeOfDay, but the day is taken from date in the default zone.
       return parseDateFromString(FORMAT_ISO_8601_DATETIME, getTimeString(date, FORMAT_ISO_8601_DATE+" "+timeOfDay.trim()));
   }

    /**
     * Returns the current time.  If the env is not prd, the value in clock offset will be applied to allow you to test out a new time
     * @return current time
     */
    public static Date getNow() {
        return new Date(getNowInMillis());
    }

    /**
     * In production the real clock is always returned. Elsewhere the offset property wins, and the
     * fixed now property is read only when the offset is absent or zero.
     */
    public static long getNowInMillis() {
        long now = System.currentTimeMillis();
        if (!SystemProperties.isPrdEnv()) {
            long offset = SystemProperties.getOptionalLong("c42.system.time.offset",0);
            if (offset != 0) {
                now = System.currentTimeMillis() + offset;
            } else {
                String nowValue = SystemProperties.getOptional("c42.system.now");
                // A value equal to the property name itself is ignored, the same as an empty one.
                if(LangUtils.hasValue(nowValue) && !"c42.system.now".equals(nowValue)) {
                    try {
                        // The fixed time is parsed again on every call, so the clock stays frozen
                        // at that instant rather than advancing. A value that does not parse is
                        // logged and the real time is used.
                        now = new SimpleDateFormat(FORMAT_ISO_8601_LONG).parse(nowValue).getTime();
                    } catch (ParseException e) {
                        log.warn("Invalid date/time format for NOW; format=" + FORMAT_ISO_8601_LONG + ", now=" + nowValue);
                    }
                }
            }
        }
        return now;
    }

    /**
     * Sets the clock offset in millis
     *
     * @param millis
     */
    public static void setOffset(long millis) {
        if (SystemProperties.isPrdEnv()) {
            return;
        }
        // Both overrides are cleared first, so an offset and a fixed now are never active
        // together, and an offset of 0 simply returns to real time.
        resetNow();
        if (millis != 0) {
            System.setProperty("c42.system.time.offset", String.valueOf(millis));
            log.info("CURRENT TIME offset is now {} {}", millis < 0 ? "negative" : "positive", Time.getElapsedTimeString(Math.abs(millis)));
        }
    }
    
    public static void setOffset(Date newDate) {
        // Turns the target date into an offset from the real clock, so time keeps advancing from
        // newDate. A null date resets to real time.
        setOffset(null == newDate ? 0 : (newDate.getTime() - System.currentTimeMillis()));
    }

    /**
     * Sets effective now for the system. Ignored in the production environment.
     * @param now date to set
     */
    public static void setNow( Date now ) {
        if ( SystemProperties.isPrdEnv() ) {
            return;
        }
        
        resetNow();
        
        if ( now != null ) {
        	// Stored in FORMAT_ISO_8601_LONG because getNowInMillis parses it back with that
        	// pattern, so the two must change together.
        	System.setProperty("c42.system.now", new SimpleDateFormat(FORMAT_ISO_8601_LONG).format(now));
        	log.info("CURRENT TIME changed to " + now.toString());
        } else {
    		log.info("CURRENT TIME changed to NOW");
        }
    }
    
    /**
     * Sets system time to current in non prod environments. PRD system time is defined by actual system clock.
     */
    public static void setNow() {
        // Freezes the clock at the current real time, because getNowInMillis returns this fixed
        // value until it is reset.
        setNow(new Date());
    }
    
    /**
     * Checks to see if the current time being returned is means 'right now'.
     *
     * @return true if the current time being returned is 'right now', false otherwise.
     */
    public static boolean isNow() {
        return null == SystemProperties.getOptional("c42.system.time.offset") && null == SystemProperties.getOptional("c42.system.now");
    }

    /**
     * Resets the current time back to 'right now'.
     */
    public static void resetNow()
    {
        System.clearProperty("c42.system.time.offset");
        System.clearProperty("c42.system.now");
    }

  /**
   * Returns a Date instance set to the first millisecond on this
   *   day.  Handy when testing dates in Java collections
   * @return Date
   */
    public static Date getToday() {
        // Uses the real clock, not getNow, so clock overrides do not move today, yesterday,
        // tomorrow or the current year.
        return getDatePart(new Date());
    }
    
    public static int getCurrentYear() {
        return getYear(getToday());
    }

  /**
   * Returns a Date instance set to one millisecond before the start of
   *   this day, for use as an exclusive start date.
   * @return Date
   */
    public static Date getTodayExclusive()
    {
        // Midnight minus 1 ms, which is 23:59:59.999 of yesterday.
        return getDatePart(new Date(), true, false, null);
    }

  /**
   * Gets a new Timestamp instance set to 1 day before specified date.
   * @param startDate
   * @return Timestamp one day earlier
   */
    public static Timestamp getInclusiveStartDate(Timestamp startDate)
    {
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(startDate);
        // Calendar-day arithmetic keeps the local time of day across a DST change, so the gap may
        // be 23 or 25 hours rather than DAY.
        tmpCal.add(Calendar.DATE, -1);
        return new Timestamp(tmpCal.getTime().getTime());
    }

  /**
   * Gets a new Timestamp instance set to 1 day after specified date.
   * @param endDate
   * @return Timestamp one day later
   */
    public static Timestamp getInclusiveEndDate(Timestamp endDate) {
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(endDate);
        tmpCal.add(Calendar.DATE, 1);
        return new Timestamp(tmpCal.getTime().getTime());
    }
  
  /**
   * Returns the date part of a date, useful
   *   for comparisons.
   *
   * @date
   * @return Date tweaked to zero out the time part
   */
    public static Date getDatePart( Date date ) {
        return getDatePart( date, true, true, null);
    }
    
    public static Date getDatePart( Date date, TimeZone timeZone ) {
        return getDatePart( date, true, true, timeZone);
    }

  /**
   * returns a new instance with the current value of
   *    /date/ but the time part of this new date will
   *    be set to the start or the end of the day.
   *
   * For start dates, inclusive gives midnight and exclusive
   * gives the last millisecond of the previous day.
   * For end dates, inclusive gives 23:59:59:999 and exclusive
   * gives midnight of the next day.
   *
   * @date    required
   * @inclusive whether the boundary is inclusive
   * @return  a new date instance set as specified.
   */
    public static Date getStartOfDayDatePart(Date date, boolean inclusive) {
        return getDatePart( date, true, inclusive, null);
    }    
    
    public static Date getStartOfDayDatePart(Date date, boolean inclusive, TimeZone timeZone) {
        return getDatePart( date, true, inclusive, timeZone);
    }

    public static Date getEndOfDayDatePart( Date date, boolean inclusive ) {
        return getDatePart( date, false, inclusive, null);
    }
    
    public static Date getEndOfDayDatePart( Date date, boolean inclusive, TimeZone timeZone ) {
        return getDatePart( date, false, inclusive, timeZone);
    }

  /**
   * Return the number of days between two times. For example, if start and end are
   * on the same day just different times, the result will be 1. Handy for getting the
   * days in a range of dates.
   *
   * @param start start date millis
   * @param end   end date millis
   * @return number of days
   */
    public static int getLengthInDays(long start, long end)
    {
        GregorianCalendar gCal = new GregorianCalendar();
        gCal.setTimeInMillis(end);
        int endDay = gCal.get(GregorianCalendar.DAY_OF_YEAR);
        gCal.setTimeInMillis(start);
        int startDay = gCal.get(GregorianCalendar.DAY_OF_YEAR);
        // Across a year end, the length of the start's year is added. Example: 31 Dec 2011 to 1
        // Jan 2012 gives end day 1, which is below start day 365. The end becomes 366 and the
        // result is 2. Same-day inputs give 1.
        if (endDay < startDay) {
            // Increase endDay by one year since end date is in next year
            // (just adding 365 would be off by one day for leap years)
            endDay += 365 + (gCal.isLeapYear(gCal.get(GregorianCalendar.YEAR)) ? 1 : 0);
        }
        return endDay - startDay + 1;
    }

  /**
   * Returns the Date for the 1st day of the week
   * 
   * @return date
   */
    public static Date getFirstOfTheWeek(Date date) {
        return getFirstOfTheWeek(date, false);
    }    
   
  /**
   * Returns the Date for the 1st day of the week
   * 
   * @return date
   */
    public static Date getFirstOfTheWeek(Date currentDisplayDate, boolean eliminateThePast) {
        // Find the firstOfTheWeek for the time that was passed in
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        // the number of days we need to get to the first of the week
        int offset = Calendar.SUNDAY - displayCalendar.get(Calendar.DAY_OF_WEEK);
        // Sunday is always treated as the first day, whatever the locale. From Wednesday (4) the
        // offset is -3. The time of day is kept, not reset to midnight.
        displayCalendar.add(Calendar.DAY_OF_WEEK,offset);
        if (eliminateThePast) {
            // If the result is in the past, return the current time instead.
            Calendar currentCal = Calendar.getInstance();
            // Compared with the real current time, not getNow. A past result becomes the current
            // moment, including its time of day.
            if (displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
                displayCalendar.setTime(currentCal.getTime());
            }
        }
        return displayCalendar.getTime();
    }

  /**
   * Returns the Date for the 1st of the month
   * 
   * @return date
   */
    public static Date getFirstOfTheMonth(Date date) {
        return getFirstOfTheMonth(date, false);
    }    
    
  /**
   * Returns the Date for the 1st of the month
   * 
   * @return date
   */
    public static Date getFirstOfTheMonth(Date currentDisplayDate, boolean eliminateThePast) {
        // Find the firstOfTheMonth for the time that was passed in
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        // the number of days we need to get to the first of the month
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_MONTH);
        // On the 17th the offset is -16. The time of day is kept.
        displayCalendar.add(Calendar.DAY_OF_MONTH,offset);
        if (eliminateThePast) {
            // If the result is in the past, return the current time instead.
            Calendar currentCal = Calendar.getInstance();
            if (displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
                displayCalendar.setTime(currentCal.getTime());
            }
        }
        return displayCalendar.getTime();
    }
   
  /**
   * Returns the Date for the 1st of the year
   * 
   * @return date
   */
    public static Date getFirstOfTheYear(Date date) {
        return getFirstOfTheYear(date, false);
    }    
    
  /**
   * Returns the Date for the 1st of the year
   * 
   * @return date
   */
    public static Date getFirstOfTheYear(Date currentDisplayDate, boolean eliminateThePast) {
        // Find the firstOfTheYear for the time that was passed in
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        // the number of days we need to get to the first of the year
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_YEAR);
        // 1 Feb is day 32, so the offset is -31. The time of day is kept.
        displayCalendar.add(Calendar.DAY_OF_YEAR,offset);
        if (eliminateThePast) {
            // If the result is in the past, return the current time instead.
            Calendar currentCal = Calendar.getInstance();
            if (displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
                displayCalendar.setTime(currentCal.getTime());
            }
        }
        return displayCalendar.getTime();
    }
    
  /**
   * Returns the Date for the last day of the month.
   * 
   * @return date
   */
    public static Date getLastOfTheMonth(Date currentDisplayDate) {
        // Find the LastOfTheMonth for the time that was passed in
        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);
        int dayOfMonth = displayCalendar.get(Calendar.DAY_OF_MONTH);
        int daysInMonth = displayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The time of day is kept. Example: February 2012 has 29 days, so from 10 Feb, 19 days are
        // added to reach 29 Feb.
        displayCalendar.add(Calendar.DAY_OF_MONTH,daysInMonth-dayOfMonth);
        return displayCalendar.getTime();
    }

    /**
     * Reads year, month and day in timeZone (the default zone when null) and rebuilds midnight
     * from them. A Timestamp argument yields a Timestamp, so callers keep the type they passed.
     */
    private static Date getDatePart(Date date, boolean startOfDay, boolean inclusive, TimeZone timeZone)
    {
        Calendar cal = (timeZone != null) ? Calendar.getInstance(timeZone) : Calendar.getInstance();
        cal.setTime(date);
        Calendar dateOnly = new GregorianCalendar(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (timeZone != null) {
            // Set before any adjustment below, so the boundaries are computed on timeZone's days.
            dateOnly.setTimeZone(timeZone);
        }
        // If we want the inclusive start of the day then dateOnly is correct; otherwise
        // shift it to the requested boundary.

        if (startOfDay)
        {
            if (!inclusive)
            {
                // Exclusive start is the last millisecond of the previous day.
                dateOnly.add(GregorianCalendar.MILLISECOND, -1);
            }
        }
        else
        {
            if (inclusive)
            {
                // Inclusive end is the last millisecond of the day.
                dateOnly.add(GregorianCalendar.DATE, 1);
                // Adding a day and then stepping back 1 ms handles 23- and 25-hour days, where
                // adding a fixed 24 hours would not.
                dateOnly.add(GregorianCalendar.MILLISECOND, -1);
            }
            else
            {
                // The exclusive end is the midnight that starts the next day.
                dateOnly.add(GregorianCalendar.DATE, 1);
            }
        }
        
        return (date instanceof Timestamp) ? new Timestamp(dateOnly.getTimeInMillis()) : new Date(dateOnly.getTimeInMillis());
    }

  /**
   * Compare if two dates are on the same day.
   *
   * @param   d1 first date
   * @param   d2 second date
   * @return  true if both dates fall on the same day
   */
    public static boolean isSameDay(Date d1, Date d2)
    {
        // Both sides are truncated in the default zone, so results near midnight depend on that
        // zone.
        return getDatePart(d1).equals(getDatePart(d2));
    }

  /**
   * Compare if date is on the last day of the month
   *
   * @param d1 date
   * @return true if the date is the last day of its month
   */
    public static boolean isLastDayOfMonth(Date d1)
    {
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(d1); // sets calendar time/date
        // Uses the real length of the month, so 29 Feb 2012 is the last day but 28 Feb 2012 is
        // not.
        return (cal.getActualMaximum(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH));
    }
    
  /**
   * Gets a new date instance set to the given day of week within the same week as this one.
   *
   * pass in:  date
   * pass in:  desiredDayOfWeek, use Calendar.SUNDAY, etc.
   * returns:  date set to that day of *this* date's week
   *
   */
    public static Date getDayOfWeekDate(Date date, int dayOfWeekValue) {
        return Time.getDayOfWeekDate(date, dayOfWeekValue, false);
    }

  /**
   * Gets a new date instance set to the given day of week and not after this one.
   *
   * pass in:  date
   * pass in:  desiredDayOfWeek, use Calendar.SUNDAY, etc.
   * returns:  date set to that day on or before *this* date
   *
   */
    public static Date getPreviousDayOfWeekDate(Date date, int dayOfWeekValue) {
        return Time.getDayOfWeekDate(date, dayOfWeekValue, true);
    }

    /**
     * Stays within the Sunday-based week. From Wednesday (4), Monday (2) gives -2 and Friday (6)
     * gives +2. With previous set, a positive step becomes diff - 7, so Friday gives -5, the
     * Friday of last week. Asking for the same day gives 0 and returns date unchanged. The time of
     * day is kept.
     */
    private static Date getDayOfWeekDate(Date date, int dayOfWeekValue, boolean previous)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int diff = -(dayOfWeek - dayOfWeekValue);
        if (previous && (diff > 0))
        {
            diff = diff - 7;
        }
        cal.add(Calendar.DATE, diff);
        return cal.getTime();
    }

    public static Date addMonth(Date date, int amount){
        return add(date, Calendar.MONTH, amount);
    }

    /**
     * A null date returns null. Calendar.add clamps the day, so one month after 31 Jan lands on
     * the last day of February.
     */
    public static Date add(Date date, int field, int amount){
        if(date == null){
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    public static Date set(Date date, int field, int amount){
        if(date == null){
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(field, amount);
        return cal.getTime();
    }

    public static int getYear(Date date){
        return getCalendarField(date, Calendar.YEAR);
    }

    public static int getMonth(Date date){
        // Zero-based: January is 0.
        return getCalendarField(date, Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date){
        return getCalendarField(date, Calendar.DAY_OF_MONTH);
    }

    public static int getDayOfWeek(Date date){
        return getCalendarField(date, Calendar.DAY_OF_WEEK);
    }

    public static int getHour(Date date){
        // HOUR is the 12-hour field, from 0 to 11. getHourOfDay gives 0 to 23.
        return getCalendarField(date, Calendar.HOUR);
    }

    public static int getHourOfDay(Date date){
        return getCalendarField(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date){
        return getCalendarField(date, Calendar.MINUTE);
    }

    public static int getAmPm(Date date){
        return getCalendarField(date, Calendar.AM_PM);
    }

    public static int getCalendarField(Date date, int field){
        // -1 stands for a null date.
        if(date == null){
            return -1;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }

  /**
   * Returns a visual representation of a date range.  This range is
   * formatted intelligently - if the range crosses day boundaries then the range
   * display is presented with day and time.  If a single day is in range then the
   * display is presented as a day followed by a time range.
   *
   * @param startDate
   * @param endDate
   * @param dateFormat        date format string
   * @param timeOnlyFormat    time format string
   * @return                  formatted string
   */
    public static String getDateRangeString(Date startDate, Date endDate, String dateFormat, String timeOnlyFormat)
    {
        // A null start gives null, and a null end gives only the formatted start.
        if (startDate == null)
        {
            return null;
        }
        String dateString = getTimeString(startDate, dateFormat);
        if (endDate != null)
        {
            // The same-day check uses the default zone.
            if (getDatePart(startDate).equals(getDatePart(endDate)))
            {
                // If this range is within the same day then just present the start date/time with a time-range
                dateString +=  " - " + getTimeString(endDate, timeOnlyFormat);
            }
            else
            {
                // Otherwise present with a date + time range
                dateString += " - " + getTimeString(endDate, dateFormat);
            }
        }
        return dateString;
    }

    /**
     *  Return a visual representation of time as an elapsed duration from present: "2.5 hours", "45 minutes", etc
     */
    public static String getElapsedTimeString(Date date) {
        return getElapsedTimeString(date, false);
    }
    
    /**
     * Return a visual representation of time as an elapsed duration from present allowing for
     * whole numbers
     */
    public static String getElapsedTimeString(Date date, boolean round) {
        if(null == date) return null;
        
        // The absolute difference is used, so past and future dates read the same.
        return getElapsedTimeString(Math.abs(getNowInMillis() - date.getTime()),round);
    }

    public static String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }
    
    public static String getElapsedTimeString(long millis, boolean round) {
        return getElapsedTimeString(millis,round,new Properties());
    }
    
    /**
     * Label keys are the DurationLabelProperty values, and any missing key falls back to English.
     * The bands are: under 1 minute, minutes, hours, days below 90, 30-day months below 360, then
     * 365-day years.
     */
    public static String getElapsedTimeString(long millis, boolean round, Properties labels) {

        String durationString = null;
        String durationLabelString = null;
        DecimalFormat df = new DecimalFormat("###,##0.#");

        // Rounding never lifts a value below 1, so 30 seconds stays "less than a minute" even when
        // round is set.
        if(getElapsedTimeValue(millis, MINUTE, round) < 1) {
            durationString = labels.getProperty(DurationLabelProperty.LESS_THAN_ONE_MINUTE, "less than a minute");
            return durationString;
        // < 60 minutes
        } else if (getElapsedTimeValue(millis, MINUTE, round) < 60) {
            double measurement = getElapsedTimeValue(millis, MINUTE, round);
            // Minutes are formatted as whole numbers, so without rounding 59.9 minutes shows as
            // "60 minutes".
            durationString = NumberFormat.getIntegerInstance().format(measurement);
            if (durationString.equals("1")) durationLabelString = labels.getProperty(DurationLabelProperty.MINUTE, "minute");
            else durationLabelString = labels.getProperty(DurationLabelProperty.MINUTES, "minutes");

        // < 24 hours
        } else if (getElapsedTimeValue(millis, HOUR, round) < 24) {
            double measurement = getElapsedTimeValue(millis, HOUR, round);
            durationString = df.format(measurement);
            // Singular is chosen from the formatted text, so 1.04 hours formats as "1" and reads
            // "1 hour".
            if (durationString.equals("1")) durationLabelString = labels.getProperty(DurationLabelProperty.HOUR, "hour");
            else durationLabelString = labels.getProperty(DurationLabelProperty.HOURS, "hours");

        // < 90 days
        } else if (getElapsedTimeValue(millis, DAY, round) < 90) {
            double measurement = getElapsedTimeValue(millis, DAY, round);
            durationString = df.format(measurement);
            if (durationString.equals("1")) durationLabelString = labels.getProperty(DurationLabelProperty.DAY, "day");
            else durationLabelString = labels.getProperty(DurationLabelProperty.DAYS, "days");
            
        // < 360 days
        } else if (getElapsedTimeValue(millis, DAY, round) < 360) {
            // a month is counted as 30 days
            double measurement = getElapsedTimeValue(millis, DAY * 30, false);
            // Months and years ignore round and keep one decimal, so 100 days gives "3.3 months".
            durationString = df.format(measurement);
            if (durationString.equals("1")) durationLabelString = labels.getProperty(DurationLabelProperty.MONTH, "month");
            else durationLabelString = labels.getProperty(DurationLabelProperty.MONTHS, "months");

        // 360 days+
        } else {
            // 360 days is 0.99 of a 365-day year, which formats as "1 year".
            double measurement = getElapsedTimeValue(millis, YEAR, false);
            durationString = df.format(measurement);
            if (durationString.equals("1")) durationLabelString = labels.getProperty(DurationLabelProperty.YEAR, "year");
            else durationLabelString = labels.getProperty(DurationLabelProperty.YEARS, "years");
        }
        durationString += " " + durationLabelString;

        return durationString;
    }

    /*
     * Return the elapsed time in the unit of time specified.
     * If round = true and the value is at least 1, the returned value will be rounded to the nearest whole number
     */
    private static double getElapsedTimeValue(long millis, long timeUnitMillis, boolean round) {
        // Example: 5,400,000 ms in HOUR is 1.5, or 2 when rounded.
        double measurement = (double)millis / timeUnitMillis;
        if (round && measurement >= 1) measurement = Math.round(measurement);
        return measurement;
    }

    /*
     * Return an elapsed time string useful for perf logging: 961ms, 20sec, 5min 3sec, 12hr 4min ...
     */
    public static String getLoggingElapsedTimeShortString(long millis) {
        // Each band truncates rather than rounds. Negative input falls into this first branch, for
        // example "-5ms".
        if (millis < 1000) {
            return "" + millis + "ms";
        }
        
        // < 1 minute
        if (millis < 60000) {
            long sec = millis / 1000;
            return "" + sec + "sec";
        }
        
        // < 1 hour
        if (millis < 3600000) {
            long sec = millis / 1000;
            return sec / 60 + "min " + sec % 60 + "sec";
        }
        
        // < 24 hours
        if (millis < 86400000) {
            long totalMin = millis / 60000;
            // 3,723,000 ms is 62 minutes, shown as "1hr 2min".
            return totalMin / 60 + "hr " + totalMin % 60 + "min";
        }
        
        // 24 hours+
        long totalHours = millis / 3600000;
        // Days have no upper band, and 90,000,000 ms gives "1day 1hr".
        return totalHours / 24 + "day " + totalHours % 24 + "hr";
    }

    /*
     * Return an elapsed time string useful for perf logging: 100 ms, 3.3 sec, 15.4 min,  ...
     */
    public static String getLoggingElapsedTimeLongString(long millis) {
        if (millis < 1000) {
            return "" + millis + " ms";
        }
        
        // < 10 second
        if (millis < 10000) {
            DecimalFormat format = new DecimalFormat("0.0");
            // Float division keeps one decimal, so 1,234 ms gives "1.2 sec".
            double seconds = millis / 1000f;
            return format.format(seconds) + " sec"; 
        }
        
        // < 1 minute
        if (millis < 60000) {
            int seconds = (int)(millis / 1000);
            return seconds + " sec";
        }
        
        // < 1 hour
        if (millis < 3600000) {
            DecimalFormat format = new DecimalFormat("0.0");
            // 90,000 ms gives "1.5 min".
            double minutes = millis / 60000f;
            return format.format(minutes) + " min";
        }
        
        // 1 hours+
        long totalMin = millis / 60000;
        return totalMin / 60 + " hr " + totalMin % 60 + " min";
    }

    public static Date truncateTo(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean validField = false;
        // The cases fall through on purpose: each one zeroes its own smaller field and then every
        // smaller one, so YEAR clears everything from month down to millisecond. Calendar.DATE has
        // the same value as DAY_OF_MONTH and works. HOUR and DAY_OF_WEEK are rejected.
        switch (field) {
        case Calendar.YEAR:
            cal.set(Calendar.MONTH, 0);
        case Calendar.MONTH:
            cal.set(Calendar.DAY_OF_MONTH, 1);
        case Calendar.DAY_OF_MONTH:
            cal.set(Calendar.HOUR_OF_DAY,   0);
        case Calendar.HOUR_OF_DAY:
            cal.set(Calendar.MINUTE,        0);
        case Calendar.MINUTE:
            cal.set(Calendar.SECOND,        0);
        case Calendar.SECOND:
            cal.set(Calendar.MILLISECOND,   0);
            validField =  true;
            break;
        default:
            // validField remains false
        }
        if (!validField) {
            throw new IllegalArgumentException("Time.truncateTo did not understand " +
                    "field argument: " + field);
        }
        return cal.getTime();
    }
    
    public static boolean isLeapYear() {
        return isLeapYear(new Date());
    }

    public static boolean isLeapYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // Gregorian rule applied to the year in the default calendar: 2000 is a leap year, 1900 is
        // not.
        boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
        return isLeapYear;
    }

    private static SimpleDateFormat getSdfInstance() {
        synchronized (self.sdfPool) {
            // An empty pool yields a fresh instance instead of blocking, so callers never wait.
            if (self.sdfPool.isEmpty()) {
                return new SimpleDateFormat();
            } else {
                return (SimpleDateFormat) self.sdfPool.pop();
            }
        }
    }

    private static void returnSdf(SimpleDateFormat sdf) {
        synchronized (self.sdfPool) {
            // Surplus instances are dropped, so at most maxPoolSize idle formatters are kept.
            if (self.sdfPool.size() < self.maxPoolSize) {
                self.sdfPool.push(sdf);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String d = "2012-03-27T00:00:01:321";
        Date date = Time.parseDateFromString(d);
        System.out.println(date + ": " + date.getTime());
    }

    /** the time in the default time zone */
    public static java.time.LocalDateTime toLocalDateTime(long millis) {
        return java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), java.time.ZoneId.systemDefault());
    }

    /** the day of the date in the default time zone */
    public static java.time.LocalDate toLocalDate(Date date) {
        return toLocalDateTime(date.getTime()).toLocalDate();
    }
}
