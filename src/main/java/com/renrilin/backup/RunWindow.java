package com.renrilin.backup;

import com.renrilin.utils.Weekday;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

/**
 * When backup may run: always, or between two times of day ("HH:mm") on the given week days. An
 * end before the start runs through midnight.
 */
public class RunWindow implements Serializable {

	private static final long serialVersionUID = -8407734290880049123L;

	private static final String TIME_FORMAT = "HH:mm";

	private boolean alwaysRun = true;
	private String startTimeOfDay;
	private String endTimeOfDay;
	private EnumSet<Weekday> days = EnumSet.copyOf(Weekday.ALL);

	public RunWindow() {
	}

	public RunWindow(boolean alwaysRun, String startTimeOfDay, String endTimeOfDay, EnumSet<Weekday> days) {
		this.alwaysRun = alwaysRun;
		this.startTimeOfDay = startTimeOfDay;
		this.endTimeOfDay = endTimeOfDay;
		this.days = EnumSet.copyOf(days);
	}

	public boolean isAlwaysRun() {
		return alwaysRun;
	}

	public void setAlwaysRun(boolean alwaysRun) {
		this.alwaysRun = alwaysRun;
	}

	public String getStartTimeOfDay() {
		return startTimeOfDay;
	}

	public void setStartTimeOfDay(String startTimeOfDay) {
		this.startTimeOfDay = startTimeOfDay;
	}

	public String getEndTimeOfDay() {
		return endTimeOfDay;
	}

	public void setEndTimeOfDay(String endTimeOfDay) {
		this.endTimeOfDay = endTimeOfDay;
	}

	public EnumSet<Weekday> getDays() {
		return days;
	}

	public void setDays(EnumSet<Weekday> days) {
		this.days = days;
	}

	/**
	 * @return whether backup may run now: always, or on one of the days between the start and end time
	 */
	public boolean within() throws ParseException {
		if (alwaysRun) {
			return true;
		}
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		Weekday today = Weekday.values()[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
		return days.contains(today) && withinStartAndEndTime(now);
	}

	/**
	 * @return whether the time of day of the date lies between the start and the end time
	 */
	public boolean withinStartAndEndTime(Date date) throws ParseException {
		int start = minuteOfDay(new SimpleDateFormat(TIME_FORMAT).parse(startTimeOfDay));
		int end = minuteOfDay(new SimpleDateFormat(TIME_FORMAT).parse(endTimeOfDay));
		int time = minuteOfDay(date);
		if (start <= end) {
			return time >= start && time < end;
		}
		return time >= start || time < end;
	}

	private static int minuteOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RunWindow)) {
			return false;
		}
		RunWindow o = (RunWindow) obj;
		return alwaysRun == o.alwaysRun && eq(startTimeOfDay, o.startTimeOfDay) && eq(endTimeOfDay, o.endTimeOfDay) && eq(days, o.days);
	}

	@Override
	public int hashCode() {
		return (alwaysRun ? 1 : 0) + (startTimeOfDay != null ? startTimeOfDay.hashCode() : 0) * 31;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "RunWindow[alwaysRun=" + alwaysRun + ", " + startTimeOfDay + "-" + endTimeOfDay + ", days=" + days + "]";
	}
}
