/*
 * Describes an item with an id, a date and a type, plus a comparator that orders items by date and
 * breaks ties by id.
 */
package com.renrilin.calendar;

import java.util.Comparator;
import java.util.Date;

public interface ICalendarItem {

	public Integer getId();
	public Date getDate();
	public String getType();

	public static class DateComparator implements Comparator {
		
		// 728 days from now
		private static final Date FUTURE = new Date(System.currentTimeMillis() + (86400000L * 728));
		
		/**
		 * A null date becomes FUTURE, which is fixed when the class loads, so it sorts after
		 * earlier dates. A null id becomes Integer.MAX_VALUE and sorts last.
		 */
		public int compare(Object o1, Object o2) {

			ICalendarItem e1 = (ICalendarItem)o1;
			ICalendarItem e2 = (ICalendarItem)o2;

			// dates are the most significant factor, ids break ties.
			int byDate = nullCheck(e1.getDate()).compareTo(nullCheck(e2.getDate()));
			if (byDate != 0) {
				return byDate;
			}
			return nullCheck(e1.getId()).compareTo(nullCheck(e2.getId()));
		}
		
		private Date nullCheck(Date dt) {
			return dt != null ? dt : FUTURE;
		}

		private Integer nullCheck(Integer i) {
			return i != null ? i : new Integer(Integer.MAX_VALUE);
		}

	}

}
