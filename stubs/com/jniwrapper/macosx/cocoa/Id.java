// Stands in for the JNIWrapper library's Id: a Cocoa object reference.
package com.jniwrapper.macosx.cocoa;

import com.jniwrapper.Pointer;

public class Id extends Pointer.Void {
}
