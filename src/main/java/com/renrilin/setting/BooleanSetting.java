package com.renrilin.setting;

/**
 * A named Boolean setting of an organization, with the value that holds when it is not set.
 */
public class BooleanSetting {

	private final String name;
	private final Boolean defaultValue;

	public BooleanSetting(String name) {
		this(name, null);
	}

	public BooleanSetting(String name, Boolean defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Boolean getDefaultValue() {
		return defaultValue;
	}
}
