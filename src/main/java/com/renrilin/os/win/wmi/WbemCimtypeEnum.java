package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;

/**
 * The CIM type of a WMI property, the 32-bit value a COM call reads or fills.
 */
public class WbemCimtypeEnum extends Int32 {

    public WbemCimtypeEnum() {
    }

    public WbemCimtypeEnum(long value) {
        super(value);
    }
}
