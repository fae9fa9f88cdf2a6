/*
 * Holds one user's settings as config items. userId serves as the component's id through getId and
 * setId, and as the ordering key in compareTo. The compare and clone methods work directly on the
 * item values.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigComparable;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;

public final class UserConfig extends AConfigMapComponent<Integer> implements ConfigComparable<UserConfig>, Cloneable {

    private static final long serialVersionUID = 4135509733775254272L;

    @ConfigId("userId")
    public ConfigItem<Integer> userId = new ConfigItem<Integer>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>( false );

    public UserConfig() {
    }

    /**
     * Sets only userId; manifestPath stays unset and manifestPathDefault stays false.
     */
    public UserConfig( final Integer userId ) {
        this.userId.setValue( userId );
    }

    public Integer getId() {
        return userId.getValue();
    }

    public void setId( final Integer id ) {
        this.userId.setValue( id );
    }

    /**
     * compareTo needs this to be true for both sides, because it calls compareTo on both userId
     * values and throws NullPointerException if either is null.
     */
    public boolean isComparableValid() {
        return userId.getValue() != null;
    }

    public int compareTo(final UserConfig o) {
        return userId.getValue().compareTo( o.userId.getValue() );
    }

    /**
     * Builds a new instance through the userId constructor and copies the other two values,
     * without calling super.clone(). The copy gets new ConfigItem objects, so a later setValue on
     * one does not reach the other.
     */
    public Object clone() {
        final UserConfig conf = new UserConfig( userId.getValue() );
        conf.manifestPath.setValue( manifestPath.getValue() );
        conf.manifestPathDefault.setValue( manifestPathDefault.getValue() );
        return conf;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append( super.toString() );
        sb.append( ", userId=" ).append( userId );
        sb.append( ", manifestPath=" ).append( manifestPath );
        sb.append( ", manifestPathDefault=" ).append( manifestPathDefault );
        sb.append( "]" );
        return sb.toString();
    }

}
