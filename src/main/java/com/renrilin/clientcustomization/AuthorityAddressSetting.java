/*
 * Declares two boolean settings, both defaulting to true, that say whether the device network
 * authority address is locked and hidden.
 */
package com.renrilin.clientcustomization;

import com.renrilin.setting.BooleanSetting;

public class AuthorityAddressSetting {

    public static final BooleanSetting LOCKED = new BooleanSetting("device_network_authorityAddress_locked", Boolean.TRUE);
    public static final BooleanSetting HIDDEN = new BooleanSetting("device_network_authorityAddress_hidden", Boolean.TRUE);

}
