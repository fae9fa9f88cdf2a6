package com.renrilin.os.win.vss.com;

import com.jniwrapper.Structure;

/**
 * One object of a VSS enumeration (VSS_OBJECT_PROP), filled by a COM call.
 */
public class _VSS_OBJECT_PROP extends Structure {
}
