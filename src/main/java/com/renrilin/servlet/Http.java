/*
 * Shared constants for the HTTP and HTTPS scheme names and default ports.
 */
package com.renrilin.servlet;

public interface Http {
	
	public static final String HTTP_PROTOCOL="http";
	public static final String HTTPS_PROTOCOL="https";
	public static final int HTTP_PORT=80;
	public static final int HTTPS_PORT=443;
	
	

}
