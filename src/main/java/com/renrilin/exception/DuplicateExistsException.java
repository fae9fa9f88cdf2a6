/*
 * Debug exception for a value that already exists, built from one name and value or from parallel
 * arrays of them, each pair also stored as a "name=value" object.
 */
package com.renrilin.exception;

import java.util.Arrays;

public class DuplicateExistsException extends DebugException {
	private static final long serialVersionUID = 1L;

	public DuplicateExistsException(String name, String value) {
		super("Duplicate already exists for "+name+" ("+value+").");
		addObjects(new Object[]{ name+"="+value });
	}

	public DuplicateExistsException(String name, String value, Throwable cause) {
		super("Duplicate already exists for "+name+" ("+value+").", cause);
		addObjects(new Object[]{ name+"="+value });
	}

	public DuplicateExistsException(String[] name, String[] value) {
		super("Duplicate already exists. names="+Arrays.toString(name)+", values="+Arrays.toString(value));
		// Pairs are added only when both arrays are non-null and equally long: names {"id","code"}
		// with values {"7","x"} add "id=7" then "code=x", while lengths 2 and 3 add nothing.
		if (name != null && value != null && name.length == value.length) {
			for (int i = 0; i < name.length; i++) {
				addObjects(new Object[]{ name[i]+"="+value[i] });
			}
		}
	}

	public DuplicateExistsException(String[] name, String[] value, Throwable cause) {
		// Unlike the array constructor without a cause, this message leaves the names and values
		// out, so they appear only among the objects.
		super("Duplicate already exists.", cause);
		if (name != null && value != null && name.length == value.length) {
			for (int i = 0; i < name.length; i++) {
				addObjects(new Object[]{ name[i]+"="+value[i] });
			}
		}
	}
}
