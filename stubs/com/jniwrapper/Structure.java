// Stands in for the JNIWrapper library's Structure: a C structure made of the parameters given to init().
package com.jniwrapper;

public class Structure extends Parameter {

	private Parameter[] members = new Parameter[0];

	protected void init(Parameter[] members) {
		this.members = members;
	}

	protected int getDataBufferOffset() {
		return 0;
	}
}
