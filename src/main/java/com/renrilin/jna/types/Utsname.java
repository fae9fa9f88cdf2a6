/*
 * Keeps the five uname() strings with surrounding whitespace removed, and prints them as one line.
 */
package com.renrilin.jna.types;

/**
 * The fields of the POSIX utsname structure, as returned by uname().
 */
public class Utsname {

	protected final String sysname;
	protected final String nodename;
	protected final String release;
	protected final String version;
	protected final String machine;

	/**
	 * Each field is trimmed here, once, so the getters and toString never trim. A null argument
	 * throws NullPointerException.
	 */
	public Utsname(String sysname, String nodename, String release, String version, String machine) {
		this.sysname = sysname.trim();
		this.nodename = nodename.trim();
		this.release = release.trim();
		this.version = version.trim();
		this.machine = machine.trim();
	}

	public String getRelease() {
		return release;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "sysname: " + sysname + ", nodename: " + nodename + ", release: " + release + ", version: " + version
				+ ", machine: " + machine;
	}
}
