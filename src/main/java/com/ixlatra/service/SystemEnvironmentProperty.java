/*
 * Two constant key strings, one for a user name and one for a user home.
 */
package com.ixlatra.service;

public interface SystemEnvironmentProperty {

	public static final String USER = "CP_USER_NAME";
	public static final String USER_HOME = "CP_USER_HOME";

}
