// Stands in for the JNIWrapper library's Pointer: a pointer parameter to another parameter.
package com.jniwrapper;

public class Pointer extends Parameter {

	private final Parameter referent;

	public Pointer(Parameter referent) {
		this.referent = referent;
	}

	public Pointer(Parameter referent, boolean isNull) {
		this.referent = isNull ? null : referent;
	}

	/** A pointer to a value the callee only reads. */
	public static class Const extends Pointer {
		public Const(Parameter referent) {
			super(referent);
		}
	}

	/** An untyped pointer (void *); nothing points anywhere here, so it is null. */
	public static class Void extends Parameter {
		public boolean isNull() {
			return true;
		}
	}
}
