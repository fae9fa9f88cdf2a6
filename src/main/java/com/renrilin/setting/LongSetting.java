package com.renrilin.setting;

/**
 * A named Long setting of an organization, with the value that holds when it is not set.
 */
public class LongSetting {

	private final String name;
	private final Long defaultValue;

	public LongSetting(String name) {
		this(name, null);
	}

	public LongSetting(String name, Long defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Long getDefaultValue() {
		return defaultValue;
	}
}
