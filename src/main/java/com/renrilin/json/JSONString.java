/*
 * Lets a type supply its own JSON text through toJSONString.
 */
package com.renrilin.json;

public interface JSONString {

	public String toJSONString();
}
