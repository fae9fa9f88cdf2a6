/*
 * Keyed set of per-computer configs whose synchronized get creates a ComputerConfig for any
 * missing id and adds it before returning it.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigMap;

public class ComputerConfigSet extends ConfigMap<Long, ComputerConfig> {

    private static final long serialVersionUID = -7676975668904685240L;

    @Override
    public synchronized ComputerConfig get(final Long computerId) {
        ComputerConfig cc = super.get(computerId);
        if (cc == null) {
            cc = new ComputerConfig(computerId);
            super.add(cc);
        }
        return cc;
    }

}
