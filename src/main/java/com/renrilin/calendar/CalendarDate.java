/*
 * Represents one day of a calendar grid: a date, a blank flag and that day's calendar items. Added
 * items go into a TreeSet ordered by date, then id, so getCalendarItems, getNumberOfItems and
 * getFirstCalendarItem all read the same live, sorted set.
 */
package com.renrilin.calendar;

import com.renrilin.utils.Time;

import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * CalendarDate bean.
 * 
 */

public class CalendarDate {

	private static final Comparator DATE_COMPARATOR = new ICalendarItem.DateComparator();
	private final Date date;
	private final boolean blank;
	/**
	 * Items that compare equal, having the same date and id, count as one, so adding such a
	 * duplicate leaves the set unchanged.
	 */
	private final TreeSet calendarItems = new TreeSet(DATE_COMPARATOR);

	public CalendarDate(Date date, boolean blank) {

		this.date = date;
		this.blank = blank;
	}

	public Date getDate() {
		return date;
	}

	public int getDayOfMonth() {
		return Time.getDayOfMonth(date);
	}

	public boolean isBlank() {
		return blank;
	}

	public Set getCalendarItems() {
		return calendarItems;
	}

	public int getNumberOfItems() {
		return calendarItems.size();
	}

	public ICalendarItem getFirstCalendarItem() {
		// An empty set yields null here, since first() would throw.
		return calendarItems.size() > 0 ? (ICalendarItem)calendarItems.first() : null;
	}

	public void addCalendarItem(ICalendarItem calendarItem) {
		calendarItems.add(calendarItem);
	}

	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("CalendarDate[");
		buffer.append("date = ").append(date);
		buffer.append(", blank = ").append(blank);
		buffer.append(", #calendarItems = ").append(calendarItems.size());
		buffer.append("]");

		return buffer.toString();
	}

}
