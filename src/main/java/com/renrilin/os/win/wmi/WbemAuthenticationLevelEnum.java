package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * A WMI (DCOM) authentication level, the 32-bit value a COM call reads or fills.
 */
public class WbemAuthenticationLevelEnum extends Int32 {

    public WbemAuthenticationLevelEnum() {
    }

    public WbemAuthenticationLevelEnum(long value) {
        super(value);
    }
}
