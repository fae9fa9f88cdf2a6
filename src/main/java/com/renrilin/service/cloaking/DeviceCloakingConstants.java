/*
 * Declares one boolean setting, keyed org_device_cloaked and created with false.
 */
package com.renrilin.service.cloaking;

import com.renrilin.setting.BooleanSetting;

public class DeviceCloakingConstants {
	public static final BooleanSetting DEVICE_CLOAKED = new BooleanSetting("org_device_cloaked", false);

}
