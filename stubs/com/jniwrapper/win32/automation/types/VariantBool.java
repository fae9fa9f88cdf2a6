// Stands in for the JNIWrapper library's VariantBool: a COM VARIANT_BOOL parameter.
package com.jniwrapper.win32.automation.types;

import com.jniwrapper.Parameter;

public class VariantBool extends Parameter {
}
