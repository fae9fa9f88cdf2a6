/*
 * Holds a set of named configuration items, each field a ConfigItem tagged with its @ConfigId key
 * and most given a default value when the object is built. The centralConfig field holds a nested
 * CentralConfig component instead of a single item. The Events interface declares event types for
 * changes to the authority and listenForBackup items. toString renders a chosen subset of the
 * items for logging.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.xml.annotation.XmlTransformer;

public final class ServicePeerConfig implements IConfigComponent {

	private static final long serialVersionUID = -4802156361379952709L;

	/**
	 * Created with no default value. The XmlTransformer annotation names
	 * AuthorityLocationXmlTransformer as the converter for this item's XML form.
	 */
	@ConfigId("authority")
	@ConfigIgnoreDefaults
	@XmlTransformer(AuthorityLocationXmlTransformer.class)
	public ConfigItem<AuthorityLocation> authority = new ConfigItem<AuthorityLocation>();

	/**
	 * Like upgradeVersion, identity and identityFile, this item is created with no default value.
	 */
	@ConfigId("lastKnownVersion")
	@ConfigIgnoreDefaults
	@ConfigClientOnly
	public ConfigItem<Long> lastKnownVersion = new ConfigItem<Long>();

	@ConfigId("upgradeVersion")
	@ConfigIgnoreDefaults
	@ConfigClientOnly
	public ConfigItem<Long> upgradeVersion = new ConfigItem<Long>();

	/**
	 * Unlike the other client-only upgrade items, this one starts with the value "upgrade".
	 */
	@ConfigId("upgradePath")
	@ConfigIgnoreDefaults
	@ConfigClientOnly
	public ConfigItem<String> upgradePath = new ConfigItem<String>("upgrade");

	/**
	 * Defaults to 15000; nothing here fixes the unit, so it depends on the code that reads the
	 * item.
	 */
	@ConfigId("upgradeDelay")
	public ConfigItem<Long> upgradeDelay = new ConfigItem<Long>(15000L);

	@ConfigId("inboundWorkers")
	public ConfigItem<Integer> inboundWorkers = new ConfigItem<Integer>(4);

	@ConfigId("securityProviderWorkers")
	public ConfigItem<Integer> securityProviderWorkers = new ConfigItem<Integer>(1);

	@ConfigId("securityProviderCipherId")
	public ConfigItem<Integer> securityProviderCipherId = new ConfigItem<Integer>(0);

	/**
	 * 64 * 1024 gives 65,536, the same default as the receive buffer below.
	 */
	@ConfigId("socketSendBufferSize")
	public ConfigItem<Integer> socketSendBufferSize = new ConfigItem<Integer>(64 * 1024);

	@ConfigId("socketReceiveBufferSize")
	public ConfigItem<Integer> socketReceiveBufferSize = new ConfigItem<Integer>(64 * 1024);

	/**
	 * The inbound default is 2 * 1024 * 1024 = 2,097,152 and the outbound default is 1280 * 1024 =
	 * 1,310,720, so outbound starts smaller than inbound.
	 */
	@ConfigId("inboundMessageBufferSize")
	public ConfigItem<Integer> inboundMessageBufferSize = new ConfigItem<Integer>(2 * 1024 * 1024);

	@ConfigId("outboundMessageBufferSize")
	public ConfigItem<Integer> outboundMessageBufferSize = new ConfigItem<Integer>(1280 * 1024);

	/**
	 * The site-local pair defaults to 2,097,152 inbound and 2560 * 1024 = 2,621,440 outbound,
	 * which is twice the general outbound default.
	 */
	@ConfigId("siteLocalInboundMessageBufferSize")
	public ConfigItem<Integer> siteLocalInboundMessageBufferSize = new ConfigItem<Integer>(2 * 1024 * 1024);

	@ConfigId("siteLocalOutboundMessageBufferSize")
	public ConfigItem<Integer> siteLocalOutboundMessageBufferSize = new ConfigItem<Integer>(2560 * 1024);

	/**
	 * 20 * 1024 * 1024 = 20,971,520, ten times the default inbound buffer.
	 */
	@ConfigId("maxMessageSize")
	public ConfigItem<Integer> maxMessageSize = new ConfigItem<Integer>(20 * 1024 * 1024);

	@ConfigId("identity")
	@ConfigIgnoreDefaults
	@ConfigDev
	public ConfigItem<String> identity = new ConfigItem<String>();

	@ConfigId("identityFile")
	@ConfigIgnoreDefaults
	@ConfigDev
	public ConfigItem<String> identityFile = new ConfigItem<String>();

	@ConfigId("listenForBackup")
	public ConfigItem<Boolean> listenForBackup = new ConfigItem<Boolean>(true);

	@ConfigId("maxConnectAttempts")
	public ConfigItem<Integer> maxConnectAttempts = new ConfigItem<Integer>(2);

	@ConfigId("portMappingEnabled")
	public ConfigItem<Boolean> portMappingEnabled = new ConfigItem<Boolean>(true);

	/**
	 * A nested component, not a ConfigItem, so its own items sit under the centralConfig key.
	 */
	@ConfigId("centralConfig")
	public CentralConfig centralConfig = new CentralConfig();

	/**
	 * Both classes are empty subclasses of AConfigItemModifiedEvent, so they are told apart only
	 * by their type.
	 */
	public static interface Events {

		public static class AuthorityModifiedEvent extends AConfigItemModifiedEvent {
		}

		public static class ListenForBackupModifiedEvent extends AConfigItemModifiedEvent {
		}
	}

	@Override
	public String toString() {
		// Builds text of the form ClassName@hashCode[ key=value, ... ], with each item appended
		// through its own toString. lastKnownVersion is labelled lastKnownVer. The worker counts,
		// cipher id, socket buffer sizes, maxMessageSize and identityFile are not part of the
		// output.
		StringBuilder buffer = new StringBuilder();

		buffer.append(this.getClass().getSimpleName());
		buffer.append("@").append(hashCode());
		buffer.append("[ ");

		buffer.append("authority=").append(authority);
		buffer.append(", lastKnownVer=").append(lastKnownVersion);
		buffer.append(", upgradeVersion=").append(upgradeVersion);
		buffer.append(", upgradePath=").append(upgradePath);
		buffer.append(", upgradeDelay=").append(upgradeDelay);
		buffer.append(", inboundWorkers=").append(inboundWorkers);
		buffer.append(", inboundMessageBufferSize=").append(inboundMessageBufferSize);
		buffer.append(", outboundMessageBufferSize=").append(outboundMessageBufferSize);
		buffer.append(", siteLocalInboundMessageBufferSize=").append(siteLocalInboundMessageBufferSize);
		buffer.append(", siteLocalOutboundMessageBufferSize=").append(siteLocalOutboundMessageBufferSize);
		buffer.append(", identity=").append(identity);
		buffer.append(", listenForBackup=").append(listenForBackup);
		buffer.append(", maxConnectAttempts=").append(maxConnectAttempts);
		buffer.append(", portMappingEnabled=").append(portMappingEnabled);
		buffer.append(", centralConfig=").append(centralConfig);
		buffer.append("]");

		return buffer.toString();
	}

}
