/*
 * Supplies the current time from the Time utility as a LocalDateTime, a LocalDate or a Date. Each
 * method takes its own clock reading, so values from separate calls may differ.
 */
package com.renrilin.time.impl;

import com.renrilin.time.ITimeService;
import com.renrilin.utils.Time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class TimeService implements ITimeService {

	@Override
	public LocalDateTime getCurrentTime() {
		return Time.toLocalDateTime(Time.getNowInMillis());
	}

	@Override
	public LocalDate getCurrentDate() {
		return Time.toLocalDate(Time.getNow());
	}

	@Override
	public Date getNow(){
		return Time.getNow();
	}
}
