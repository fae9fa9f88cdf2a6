package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;

public final class CentralConfig implements IConfigComponent {
    private static final long serialVersionUID = -2585892778582698471L;

    /**
     *     websiteHost Allows overriding the default Central host.
     */
    @ConfigId("websiteHost")
    @ConfigIgnoreDefaults
    public ConfigItem<String> websiteHost = new ConfigItem<String>();


    /**
     *      hideDestinationUsageSetting Set to true to hide the per-destination storage usage
     *                      from end users. The default is false (not hidden).
     */
    @ConfigId("hideDestinationUsageSetting")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> hideDestinationUsageSetting = new ConfigItem<Boolean>(false);

    public CentralConfig() {
        super();
    }

    @Override
    public String toString() {
        // Only websiteHost is printed; hideDestinationUsageSetting does not appear in this output.
        final StringBuilder b = new StringBuilder();
        b.append("CentralConfig[");
        b.append("websiteHost=").append(websiteHost);
        b.append("]");
        return b.toString();
    }

}
