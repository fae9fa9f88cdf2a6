package com.renrilin.calendar;

import com.renrilin.utils.Time;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

/**
 * Generate information to build a CalendarMonth.
 *
 */

public class CalendarMonth {

    private final Date month;
    private final TreeMap calendarDates = new TreeMap();

    public CalendarMonth(Date month) {
        this.month = month;
        buildMonth();
    }

    public Date getMonth() {
        return month;
    }

    public TreeMap getCalendarDates() {
        return calendarDates;
    }

    public CalendarDate getCalendarDate(Date date) {
        // Keys are date parts, so the lookup strips the time of day first.
        return (CalendarDate) calendarDates.get(Time.getDatePart(date));
    }

    private void buildMonth() {

        // when building a month the thing to remember is that the date value
        // used to select the month is only useful as a way to get at the
        // calendar for that month. The actual date value is invalid.

        int month = Time.getMonth(this.month);

        Date firstDayOfMonth = Time.getFirstOfTheMonth(this.month, false);
        Date lastDayOfMonth = Time.getLastOfTheMonth(this.month);

        int gridSize = getCalendarGridSize(firstDayOfMonth, lastDayOfMonth);

        Date firstSundayInGrid = Time.getDayOfWeekDate(firstDayOfMonth, 1);

        Calendar cal = Calendar.getInstance();
        cal.setTime(Time.getDatePart(firstSundayInGrid));

        for (int i = 0; i < gridSize; i++) {
            Date date = cal.getTime();
            // Days from the neighbouring months fill the grid but are marked blank.
            boolean blank = (month != cal.get(Calendar.MONTH));
            calendarDates.put(date, new CalendarDate(date, blank));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

    }

    private int getCalendarGridSize(Date firstDayOfMonth, Date lastDayOfMonth) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(firstDayOfMonth);
        // DAY_OF_WEEK runs 1 (Sunday) to 7. Example: a 31-day month starting Wednesday (4) ends
        // Friday (6), giving 3 + 31 + 1 = 35 cells, five full weeks.
        int preBlank = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // The calendar is still on the first of the month, so this is that month's day count.
        int calLength = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        cal.setTime(lastDayOfMonth);
        int postBlank = 7 - cal.get(Calendar.DAY_OF_WEEK);

        return preBlank + calLength + postBlank;
    }

    /**
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        Date date = Time.parseDateFromString("yyyy-MM-dd", "2005-01-31");

        CalendarMonth cm = new CalendarMonth(date);

        System.out.println(cm.getCalendarDates());
    }

}
