package com.renrilin.setting;

/**
 * A named String setting of an organization, with the value that holds when it is not set.
 */
public class StringSetting {

	private final String name;
	private final String defaultValue;

	public StringSetting(String name) {
		this(name, null);
	}

	public StringSetting(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
