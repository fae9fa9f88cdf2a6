package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * A WMI privilege, the 32-bit value a COM call reads or fills.
 */
public class WbemPrivilegeEnum extends Int32 {

    public WbemPrivilegeEnum() {
    }

    public WbemPrivilegeEnum(long value) {
        super(value);
    }
}
