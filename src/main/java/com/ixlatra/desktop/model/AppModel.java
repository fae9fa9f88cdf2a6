/*
 * Creates and owns the desktop client's sub-models and makes them reachable through a static
 * instance. An AppModel must therefore be constructed before AppModel.getInstance or
 * AlertsListModel.getInstance is used. clear resets the per-session state for a new login, while
 * the org type, first-install and browser flags and the desktop properties survive it. Derived
 * queries such as getTargetStatus and isLoggedInAndAuthorized read several sub-models and the
 * current config to produce a single answer.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.path.IScanStats;
import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.SystemWatcher;

import java.util.Properties;
import java.util.Optional;

public class AppModel {

    private static final Logger log = LoggerFactory.getLogger(AppModel.class.getName());

    /**
     * Null until setOrgType is called, and while null, isConsumer, isBusiness and isEnterprise all
     * return false.
     */
    private OrgType orgType;

    private boolean firstInstall;
    private final LicenseModel licenseModel;
    private final RestoreJobQueueModel restoreJobQueueModel;
    private final HistoryModel historyModel;
    private final AlertsListModel alerts;
    private final ConfigModel configModel;
    private final DesktopProperties desktopProperties;

    private final SocialNetworkModel social;
    private final BackupStatsCollection backupStats;
    private final SystemModel system;
    private final ModelNotifyPoller modelNotifyPoller;
    /**
     * Set from outside through setBrowserAvailable; clear does not reset it.
     */
    private boolean browserAvailable;
    /**
     * Set true only by setModelsLoaded and set false only by clear.
     */
    private boolean modelsLoaded;
    /**
     * Stored and returned as given, with no handling here; clear leaves it as is.
     */
    private Enum reauthorizeError;

    private static AppModel self;

    public AppModel() {
        this(new Properties());
    }

    public AppModel(Properties cmdlineProps) {
        this.licenseModel = new LicenseModel();
        this.restoreJobQueueModel = new RestoreJobQueueModel();
        this.historyModel = new HistoryModel();
        // Constructing AlertsListModel also makes it the instance that AlertsListModel.getInstance
        // returns.
        this.alerts = new AlertsListModel();
        this.configModel = new ConfigModel();
        this.social = new SocialNetworkModel();
        this.backupStats = new BackupStatsCollection();
        this.system = new SystemModel();
        this.modelNotifyPoller = new ModelNotifyPoller();

        // The poller is registered as a system check as soon as the model exists, before self is
        // assigned.
        SystemWatcher.addSystemCheck(modelNotifyPoller);

        this.desktopProperties = new DesktopProperties(cmdlineProps);

        // Assigned after every final field is set; constructing a second AppModel replaces the
        // instance that getInstance returns.
        AppModel.self = this;
        ScanStatsModel.init();
    }

    //
    //	INSTANCE ACCESS
    //

    public static AppModel getInstance() {
        assert (self != null) : "Unable to get AppModel, instance not created yet.";
        return self;
    }

    /**
     * Resets per-session state: it marks the models as not loaded, logs the license out and
     * empties each sub-model and the scan stats. orgType, firstInstall, browserAvailable and
     * reauthorizeError are left unchanged.
     */
    public void clear() {
        modelsLoaded = false;
        licenseModel.setLoggedIn(false);
        restoreJobQueueModel.clear();
        historyModel.clear();
        alerts.clear();
        social.clear();
        configModel.clear();
        backupStats.clear();
        system.clear();
        ScanStatsModel.clear();
    }

    public DesktopProperties getDesktopProperties() {
        return desktopProperties;
    }

    public SocialNetworkModel getSocial() {
        return social;
    }

    public ModelNotifyPoller getModelNotifyPoller() {
        return modelNotifyPoller;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public boolean isConsumer() {
        return orgType != null && orgType == OrgType.CONSUMER;
    }

    public boolean isBusiness() {
        return orgType != null && orgType == OrgType.BUSINESS;
    }

    public boolean isEnterprise() {
        return orgType != null && orgType == OrgType.ENTERPRISE;
    }

    public void setOrgType(OrgType orgType) {
        log.info(getClass().getSimpleName() + ".orgType=" + orgType);
        this.orgType = orgType;
        CPText.setOrgType(orgType);
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public BackupStatsCollection getBackupStats() {
        return backupStats;
    }

    //
    //	CONTENT ACCESS
    //

    public RestoreJobQueueModel getRestoreJobQueueModel() {
        return restoreJobQueueModel;
    }

    public HistoryModel getHistoryModel() {
        return historyModel;
    }

    public AlertsListModel getAlertsListModel() {
        return alerts;
    }

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }

    public SystemModel getSystem() {
        return system;
    }

    /**
     * Resolved through the social model's user list; getMyUser decides which user is returned.
     */
    public UserModel getUser() {
        return getUsers().getMyUser();
    }

    public UserListModel getUsers() {
        return social.getUsers();
    }

    public ComputerListModel getComputers() {
        return social.getComputers();
    }

    public ComputerModel getComputer(long uid) {
        return getComputers().getComputer(uid);
    }

    public AuthorityLocation getAuthority() {
        // Reads the authority from the current config's servicePeer section, so it depends on
        // getConfig returning a populated config.
        return getConfigModel().getConfig().servicePeer.authority.getValue();
    }

    public CPRule.BackupStatus getTargetStatus(long backupSetId, long guid) {
        FileTodoStats fts = backupStats.getFileTodoStats(backupSetId, guid);
        ScanStats ss = ScanStatsModel.getInstance(backupSetId).getScanStats();
        ComputerModel cm = social.getComputers().getComputer(guid);
        Computer computer = cm != null ? cm.getComputerObject() : null;
        ServiceBackupConfig conf = configModel.getConfig().serviceBackup;
        BackupSetConfig set = conf.backup.backupSets.get(backupSetId);
        return CPClientRule.getComputerBackupStatus(computer, set, Optional.<IScanStats>ofNullable(ss), fts, licenseModel.getLicense(), conf.minutesUntilWarning.getValue(), conf.minutesUntilSevere
                .getValue());
    }

    /**
     * All three conditions must hold: logged in, authorized and not blocked. For example, an
     * auto-login user whose stored hash matches is still refused when the license is blocked.
     */
    public boolean isLoggedInAndAuthorized() {
        boolean loggedIn = getLicenseModel().isLoggedIn();

        // not logged in yet: an auto-login whose stored hash matches the license password counts as logged in
        if (!loggedIn) {
            boolean autoLogin = configModel.getConfig().serviceUI.autoLogin.getValue();

            if (autoLogin) {
                String configPassword = configModel.getConfig().serviceUI.autoLoginPasswordHash.getValue();
                String licensePassword = getLicenseModel().getPassword();

                // The hasValue guard means an empty stored hash never counts as a match, even when
                // the license password is also empty.
                loggedIn = LangUtils.hasValue(configPassword) && configPassword.equals(licensePassword);
            }
        }

        boolean blocked = getLicenseModel().isBlocked();

        boolean authorized = getLicenseModel().isAuthorized();

        return loggedIn && authorized && !blocked;
    }

    public void setFirstInstall(boolean firstInstall) {
        this.firstInstall = firstInstall;
    }

    public boolean isFirstInstall() {
        return firstInstall;
    }

    public boolean isBrowserAvailable() {
        return browserAvailable;
    }

    public void setBrowserAvailable(boolean b) {
        this.browserAvailable = b;
    }

    // LOG

    public void log() {
        // Logs this model's own flags, then has each sub-model log itself; scan stats are not
        // included.
        String cls = this.getClass().getSimpleName();
        log.info(cls + ".orgType=" + orgType);
        log.info(cls + ".firstInstall=" + firstInstall);
        log.info(cls + ".browserAvailable=" + browserAvailable);

        licenseModel.log();
        restoreJobQueueModel.log();
        historyModel.log();
        alerts.log();
        configModel.log();
        social.log();
        backupStats.log();
        system.log();
    }

    public void setReauthorizeError(Enum reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum getReauthorizeError() {
        return reauthorizeError;
    }

    public boolean isModelsLoaded() {
        return modelsLoaded;
    }

    public void setModelsLoaded() {
        modelsLoaded = true;
    }

}
