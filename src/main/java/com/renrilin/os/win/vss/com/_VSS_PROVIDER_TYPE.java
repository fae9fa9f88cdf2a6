package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;

/**
 * The kind of a VSS provider (VSS_PROVIDER_TYPE), the 32-bit value a COM call reads.
 */
public class _VSS_PROVIDER_TYPE extends Int32 {

    public _VSS_PROVIDER_TYPE() {
    }

    public _VSS_PROVIDER_TYPE(long value) {
        super(value);
    }
}
