/*
 * Holds a social network configuration in four public fields: two keyed sets of per-computer and
 * per-user configs, and two items read through XML transformers. clear() and toString() both deal
 * only with the two sets.
 */
package com.ixlatra.common.config;

import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public final class SocialNetworkConfig implements IConfigComponent {
    private static final long serialVersionUID = -5953013017416452105L;

    /**
     * The set is stored as computerConfigs with computerConfig children, using guid as the
     * alternative item id.
     */
    @ConfigIgnoreDefaults
    @ConfigCollectionId(id = "computerConfigs", childId = "computerConfig", alternativeItemId = "guid")
    public ComputerConfigSet computerConfigs = new ComputerConfigSet();

    /**
     * Same layout as computerConfigs, but the children are userConfig elements keyed by userId.
     */
    @ConfigIgnoreDefaults
    @ConfigCollectionId(id = "userConfigs", childId = "userConfig", alternativeItemId = "userId")
    public UserConfigSet userConfigs = new UserConfigSet();

    /** Users and computers of a dev social network, given in the config (read in dev only). */
    @ConfigId("users")
    @XmlTransformer(UsersXmlTransformer.class)
    public UsersConfigItem users = new UsersConfigItem();

    @ConfigId("computers")
    @XmlTransformer(ComputersXmlTransformer.class)
    public ComputersConfigItem computers = new ComputersConfigItem();

    public SocialNetworkConfig() {
    }

    /**
     * Empties both sets in place; the set instances themselves are kept.
     */
    public void clear() {
        // The users and computers items are not reset here.
        computerConfigs.clear();
        userConfigs.clear();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // The output has the form SocialNetworkConfig[computerConfigs=..., userConfigs=...], built
        // from each set's own toString.
        b.append("SocialNetworkConfig[");
        b.append("computerConfigs=").append(computerConfigs);
        b.append(", userConfigs=").append(userConfigs);
        b.append("]");
        return b.toString();
    }
}
