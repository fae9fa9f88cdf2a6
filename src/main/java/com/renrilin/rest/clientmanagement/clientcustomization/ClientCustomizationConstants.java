/*
 * Holds shared constants for client customization: a path root, a log prefix, a version type
 * string, and two settings keys, one read as a long and one as a string.
 */
package com.renrilin.rest.clientmanagement.clientcustomization;

import com.renrilin.setting.LongSetting;
import com.renrilin.setting.StringSetting;

public class ClientCustomizationConstants {

	public static final String	CLIENT_CUSTOMIZATION_PATH_ROOT		= "ClientCustomization";
	public static final String	CLIENT_CUSTOMIZATION_LOG_PREFIX		= "ClientCustomization:: ";

	public static final String	VERSION_TYPE						= "version";

	public static class Setting {
		public static final LongSetting DEVICE_CUSTOMIZATION_TEMPLATE_VERSION = new LongSetting("device_customization_template_version");
		public static final StringSetting DEVICE_CUSTOMIZATIONS_URL = new StringSetting("device_customizations_url");
	}
}
