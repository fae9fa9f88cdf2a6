/*
 * Holds service-wide state reported to the desktop: the service's operating system, system resume
 * time, busy and battery flags, data-key settings, ad feed URL, consumer key and secret, sender
 * email, default restore path and Mac root volume name. Most setters notify observers, and the
 * URL, consumer and email setters do so only when the value differs. setDefaultRestorePath,
 * setMacRootVolumeName and setServiceOs change state without notifying. The instance constructed
 * last is shared through getInstance and is read directly by the static transformMacRoot.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Time;

public class SystemModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(SystemModel.class.getName());

    /**
     * Milliseconds on the Time.getNowInMillis clock. Any value at or before now, including 0,
     * means no remaining wait.
     */
    private long systemResumeTime = 0;
    private boolean systemBusy;
    private boolean batteryBlocked;
    private String adFeedUrl;
    private SecurityKeyType securityKeyType;
    private boolean dataKeyExists;
    private DataKey customDataKey;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;
    private String defaultRestorePath = null;

    private Os serviceOs;
    private String macRootVolumeName;

    private static SystemModel self;

    public SystemModel() {
        self = this;
    }

    public SystemModel(Os os) {
        self = this;
        // Sets the OS up front, so isServiceOs and transformMacRoot can use it before any
        // setServiceOs call.
        this.serviceOs = os;
    }

    public static SystemModel getInstance() {
        assert self != null : "Unable to get SystemModel, instance not created yet.";
        return self;
    }

    public void clear() {
        // Resets only the resume time, flags, ad feed URL, consumer pair and sender email, and
        // sends no notification. The OS, key state, restore path and volume name are kept.
        systemResumeTime = 0;
        systemBusy = false;
        batteryBlocked = false;
        adFeedUrl = null;
        twitterConsumerKey = null;
        twitterConsumerSecret = null;
        senderEmail = null;
    }

    public boolean isServiceOs(Os os) {
        // Requires serviceOs to have been set, since it is dereferenced.
        return serviceOs.equals(os);
    }

    public void setServiceOs(Os os) {
        this.serviceOs = os;
    }

    public Os getServiceOs() {
        return serviceOs;
    }

    /**
     * Best guess based on the configured service host.
     * 
     * @return true if the service host is the loopback address
     */
    public boolean isServiceLocal() {
        return "127.0.0.1".equals(DesktopProperties.getInstance().getServiceHost());
    }

    public long getRemainingSystemResumeInMillis() {
        // For example, with resume at 10000 and now 4000, the method returns 6000. With now at
        // 12000 it returns 0.
        if (systemResumeTime > Time.getNowInMillis()) {
            return systemResumeTime - Time.getNowInMillis();
        }
        return 0;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public boolean isBatteryBlocked() {
        return batteryBlocked;
    }

    /**
     * Set the backup stats
     * 
     * @param bss
     *            the new backup stats. If null it is ignored.
     */
    public void setBackupStatsSummary(BackupStatsSummary bss) {
        // Traced under the BackupStats logger name, and before the null check, so a null summary
        // is still logged.
        LoggerFactory.getLogger(BackupStats.class.getName()).trace(String.valueOf(bss));
        if (bss != null) {
            // All three values are copied from the same summary, and one notification covers them.
            this.systemResumeTime = bss.getResumeSystemTime();
            this.systemBusy = bss.isSystemBusy();
            this.batteryBlocked = bss.isBatteryBlocked();
            notifyUpdate();
        }
    }

    /**
     * @param adFeedUrl
     *            the adFeedUrl to set
     */
    public void setAdFeedUrl(String adFeedUrl) {
        if (!LangUtils.equals(adFeedUrl, this.adFeedUrl)) {
            this.adFeedUrl = adFeedUrl;
            notifyUpdate();
        }
    }

    /**
     * @return the adFeedUrl
     */
    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    /**
     * Always notifies, even when the values are unchanged.
     */
    public void setSecurityKey(SecurityKeyType securityKeyType, boolean dataKeyExists, DataKey customDataKey) {
        this.securityKeyType = securityKeyType;
        this.dataKeyExists = dataKeyExists;
        this.customDataKey = customDataKey;
        notifyUpdate();
    }

    /**
     * @return the securityKeyType
     */
    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    /**
     * @return the dataKeyExists
     */
    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public boolean isPrivateDataPasswordMissing() {
        // Expects setSecurityKey to have been called, because the type is dereferenced.
        // PrivatePassword with no data key gives true, and any other type gives false.
        if (securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
            return !dataKeyExists;
        }
        return false;
    }

    public boolean isCustomDataKeyMissing() {
        if (securityKeyType.equals(SecurityKeyType.CustomKey)) {
            return !dataKeyExists;
        }
        return false;
    }

    /**
     * @return the customDataKey
     */
    public DataKey getCustomDataKey() {
        return customDataKey;
    }

    public void setTwitterConsumer(String key, String secret) {
        // A difference in either part replaces both, with one notification.
        if (!LangUtils.equals(this.twitterConsumerKey, key) || !LangUtils.equals(this.twitterConsumerSecret, secret)) {
            this.twitterConsumerKey = key;
            this.twitterConsumerSecret = secret;
            notifyUpdate();
        }
    }

    public String getTwitterConsumerKey() {
        return this.twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return this.twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        if (!LangUtils.equals(senderEmail, this.senderEmail)) {
            this.senderEmail = senderEmail;
            notifyUpdate();
        }
    }

    public String getSenderEmail() {
        return this.senderEmail;
    }

    public boolean isTwitterConsumer() {
        // The consumer counts as configured only when both the key and the secret have a value.
        return LangUtils.hasValue(twitterConsumerKey) && LangUtils.hasValue(twitterConsumerSecret);
    }

    public void setDefaultRestorePath(String defaultRestorePath) {
        // no notifyUpdate() here
        this.defaultRestorePath = defaultRestorePath;
    }

    public String getDefaultRestorePath() {
        return this.defaultRestorePath;
    }

    /**
     * Sends no notification. The value is read only by transformMacRoot and log.
     */
    public void setMacRootVolumeName(String macRootVolumeName) {
        this.macRootVolumeName = macRootVolumeName;
    }

    public static String transformMacRoot(String path) {
        // Only the root path on a Macintosh service with a volume name set is replaced: "/"
        // becomes the stored name, while "/Users" is returned unchanged. Requires a constructed
        // SystemModel and a non-null path.
        if (path.equals("/") && Os.Macintosh.equals(SystemModel.self.serviceOs) && LangUtils.hasValue(SystemModel.self.macRootVolumeName)) {
            return SystemModel.self.macRootVolumeName;
        }
        return path;
    }

    public void log() {
        log.info("SystemModel.securityKeyType=" + securityKeyType);
        log.info("SystemModel.dataKeyExists=" + dataKeyExists);
        log.info("SystemModel.systemResumeTime=" + systemResumeTime);
        log.info("SystemModel.systemBusy=" + systemBusy);
        log.info("SystemModel.batteryBlocked=" + batteryBlocked);
        log.info("SystemModel.adFeedUrl=" + adFeedUrl);
        log.info("SystemModel.senderEmail=" + senderEmail);
        log.info("SystemModel.defaultRestorePath=" + defaultRestorePath);
        log.info("SystemModel.serviceOs=" + serviceOs);
        log.info("SystemModel.macRootVolumeName=" + macRootVolumeName);
    }
}
