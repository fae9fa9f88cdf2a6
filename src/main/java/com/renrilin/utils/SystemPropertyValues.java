/*
 * Lists the values accepted for the build and test environment keys, which SystemProperties.init
 * matches ignoring case, so "PRD" sets the production flag.
 */
package com.renrilin.utils;

public interface SystemPropertyValues {
	public static final String BUILD_ENV_JUNIT = "junit";
	public static final String BUILD_ENV_DEV = "dev";
	public static final String BUILD_ENV_STG = "stg";
	public static final String BUILD_ENV_BETA = "beta";
	public static final String BUILD_ENV_PRD = "prd";
}
