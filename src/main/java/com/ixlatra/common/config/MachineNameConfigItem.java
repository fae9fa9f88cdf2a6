/*
 * A string config item that caps stored machine names at 30 characters.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

public class MachineNameConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 8974449250132581089L;

    public MachineNameConfigItem() {
        super();
    }

    @Override
    public ConfigItem<String> setValue(String value) {
        // Only values longer than 30 characters are cut, e.g. a 35-character name keeps its first
        // 30; values hasValue rejects pass through unchanged.
        if (LangUtils.hasValue(value) && value.length() > 30) {
            value = value.substring(0, 30);
        }
        return super.setValue(value);
    }
}
