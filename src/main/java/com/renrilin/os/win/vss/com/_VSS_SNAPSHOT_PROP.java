package com.renrilin.os.win.vss.com;

import com.jniwrapper.Structure;

/**
 * The properties of one shadow copy (VSS_SNAPSHOT_PROP), filled by a COM call.
 */
public class _VSS_SNAPSHOT_PROP extends Structure {
}
