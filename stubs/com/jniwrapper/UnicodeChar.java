// Stands in for the JNIWrapper library's UnicodeChar: a UTF-16 character parameter.
package com.jniwrapper;

public class UnicodeChar extends Parameter {
}
