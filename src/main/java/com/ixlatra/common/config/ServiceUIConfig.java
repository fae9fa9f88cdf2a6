/*
 * Keeps the settings a UI uses to reach the local service, its login options and its display
 * locale as public config items, each under a @ConfigId name. Callers read or set the items
 * directly. The two getters turn the raw host, port and locale values into objects at call time,
 * so neither caches anything and both follow later changes to the items.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

import java.util.Locale;

public final class ServiceUIConfig implements IConfigComponent {

	private static final long serialVersionUID = -4100887834355083533L;

	public static interface Events {
		public static class LocaleModifiedEvent extends AConfigItemModifiedEvent {
		}
	}

	@ConfigId("serviceHost")
	@ConfigIgnoreDefaults
	public ConfigItem<String> serviceHost = new ConfigItem<String>("127.0.0.1");

	@ConfigId("servicePort")
	@ConfigIgnoreDefaults
	public ConfigItem<Integer> servicePort = new ConfigItem<Integer>(4243);

	/**
	 * Boxed zero default.
	 */
	@ConfigId("connectCheck")
	public ConfigItem<Long> connectCheck = new ConfigItem<Long>(new Long(0));

	@ConfigId("showFullFilePath")
	public ConfigItem<Boolean> showFullFilePath = new ConfigItem<Boolean>(false);

	/**
	 * No default, so the value is null until set, and toString then prints null instead of the
	 * mask.
	 */
	@ConfigId("autoLoginPasswordHash")
	@ConfigIgnoreDefaults
	@ConfigClientOnly
	public ConfigItem<String> autoLoginPasswordHash = new ConfigItem<String>();

	@ConfigId("autoLogin")
	public ConfigItem<Boolean> autoLogin = new ConfigItem<Boolean>(true);

	@ConfigId("locale")
	public ConfigItem<String> locale = new ConfigItem<String>();

	/**
	 * Builds a new Location on every call, so it reflects the current host and port values.
	 */
	public ILocation getServiceLocation() {
		return new Location(serviceHost.getValue(), servicePort.getValue());
	}

	/**
	 * The suppression covers the deprecated LocaleUtil.getLocale call.
	 */
	@SuppressWarnings("deprecation")
	public Locale getLocale() {
		return LocaleUtil.getLocale(locale.getValue());
	}

	/**
	 * Prints the resolved Locale, not the raw locale string, and it masks the password hash
	 * item.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		// ServiceUIConfig does not override hashCode, so this is the identity hash, which tells
		// instances apart in logs.
		b.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		// Most items are appended as ConfigItem objects, so their text comes from ConfigItem's
		// toString, not getValue.
		b.append("serviceHost=").append(serviceHost);
		b.append(", servicePort=").append(servicePort);
		b.append(", connectCheck=").append(connectCheck);
		b.append(", showFullFilePath=").append(showFullFilePath);
		b.append(", autoLogin=").append(autoLogin);
		// Any non-null hash, even an empty one, prints as four asterisks.
		b.append(", autoLoginPasswordHash=").append(autoLoginPasswordHash.getValue() == null ? "null" : "****");
		b.append(", locale=").append(getLocale());
		b.append(" ]");
		return b.toString();
	}
}
