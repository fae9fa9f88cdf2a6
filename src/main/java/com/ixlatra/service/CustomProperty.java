/*
 * Groups string keys for custom property settings into nested constant interfaces: Authority for
 * address, registration and credential settings, Lang for the application name.
 */
package com.ixlatra.service;

/**
 * Keys of custom property settings.
 */
public interface CustomProperty {

	public interface Authority {
		public static final String REGISTRATION_KEY = "registrationKey";
		public static final String ADDRESS = "address";
		public static final String SECONDARY_ADDRESS = "secondaryAddress";
		public static final String USERNAME_KEY = "username";
		public static final String PASSWORD_KEY = "password";
		public static final String HIDE_ADDRESS_KEY = "hideAddress";
		public static final String LOCKED_ADDRESS = "lockedAddress";
	}

	public interface Lang {
		public static final String APP_NAME = "application.name";
	}

}
