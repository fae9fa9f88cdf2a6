/*
 * Declares two integer configuration properties that bound CPU usage as a percentage, each limited
 * to 1 through 100 and applied only after a restart.
 */
package com.ixlatra.common;

import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.PropertyRange;

@PropertyContainer
public class ClientCPUUsageProperties {
    
    /**
     * With the defaults of 10 and 100, usage may range from a tenth of the CPU up to all of it.
     */
    @Property(name = "c42.config.cpu.throttle.min", defaultValue = "10", requiresRestart = true)
    @PropertyDescription("Minimum CPU percentage usage allowable")
    @PropertyRange(lower="1", upper="100")
    public static final IntProperty CPU_THROTTLE_RATE_MIN = IntProperty.create();

    @Property(name = "c42.config.cpu.throttle.max", defaultValue = "100", requiresRestart = true)
    @PropertyDescription("Maximum CPU percentage usage allowable")
    @PropertyRange(lower="1", upper="100")
    public static final IntProperty CPU_THROTTLE_RATE_MAX = IntProperty.create();

}
