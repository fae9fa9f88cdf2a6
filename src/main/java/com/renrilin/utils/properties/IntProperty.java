package com.renrilin.utils.properties;

/**
 * An int valued property; the field holding it carries its name and default in @Property.
 */
public class IntProperty {

	private IntProperty() {
	}

	public static IntProperty create() {
		return new IntProperty();
	}
}
