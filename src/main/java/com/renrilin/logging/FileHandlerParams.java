/*
 * A serializable bean holding the settings of one rolling log file. It is filled either through
 * the four-argument constructor or the setters, and read back through the getters.
 */
package com.renrilin.logging;

import java.io.Serializable;

import org.apache.log4j.Level;

/**
 * Settings of a rolling log file: its path pattern, size limit in bytes, number of files kept,
 * whether it is appended to, and the level logged.
 */
public class FileHandlerParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pattern;
	private int limit;
	private int count;
	private boolean append;
	/**
	 * INFO by default under both constructors. Only setLevel changes it.
	 */
	private Level level = Level.INFO;

	/**
	 * Leaves pattern null, limit and count 0 and append false until the setters fill them.
	 */
	public FileHandlerParams() {
	}

	public FileHandlerParams(String pattern, int limit, int count, boolean append) {
		this.pattern = pattern;
		this.limit = limit;
		this.count = count;
		this.append = append;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	@Override
	public String toString() {
		// Lists every field, level included, so a log line shows the full settings.
		return "FileHandlerParams[pattern=" + pattern + ", limit=" + limit + ", count=" + count + ", append=" + append
				+ ", level=" + level + "]";
	}
}
