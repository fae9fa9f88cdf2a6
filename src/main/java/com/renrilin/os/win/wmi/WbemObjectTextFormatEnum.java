package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * The text format of a WMI object, the 32-bit value a COM call reads or fills.
 */
public class WbemObjectTextFormatEnum extends Int32 {

    public WbemObjectTextFormatEnum() {
    }

    public WbemObjectTextFormatEnum(long value) {
        super(value);
    }
}
