package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;

/**
 * The kind of VSS object a query or delete names (VSS_OBJECT_TYPE), the 32-bit value a COM call reads.
 */
public class _VSS_OBJECT_TYPE extends Int32 {

    public _VSS_OBJECT_TYPE() {
    }

    public _VSS_OBJECT_TYPE(long value) {
        super(value);
    }
}
