package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * A WMI (DCOM) impersonation level, the 32-bit value a COM call reads or fills.
 */
public class WbemImpersonationLevelEnum extends Int32 {

    public WbemImpersonationLevelEnum() {
    }

    public WbemImpersonationLevelEnum(long value) {
        super(value);
    }
}
