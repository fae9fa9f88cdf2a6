package com.renrilin.utils;

import java.util.EnumSet;

/**
 * The days of the week, in Calendar order from Sunday.
 */
public enum Weekday {
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;

	public static final EnumSet<Weekday> ALL = EnumSet.allOf(Weekday.class);

	/**
	 * One digit a day, 0 for Sunday to 6 for Saturday; for example "12345" for the working week.
	 */
	public static String toWeekString(EnumSet<Weekday> days) {
		StringBuilder sb = new StringBuilder();
		for (Weekday day : days) {
			sb.append(day.ordinal());
		}
		return sb.toString();
	}

	public static EnumSet<Weekday> fromWeekString(String week) {
		EnumSet<Weekday> days = EnumSet.noneOf(Weekday.class);
		for (char c : week.trim().toCharArray()) {
			days.add(values()[c - '0']);
		}
		return days;
	}
}
