// Stands in for the JNIWrapper library's Date: a COM date parameter.
package com.jniwrapper.win32.com.types;

import com.jniwrapper.Parameter;

public class Date extends Parameter {
}
