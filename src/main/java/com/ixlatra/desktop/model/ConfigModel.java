/*
 * Holds the desktop's single copy of the service configuration and mirrors each backup set in it
 * with a BackupSetConfigModel keyed by set id. setConfig parses XML into the shared ServiceConfig
 * and marks it loaded, and clear empties the backup sets. Both then run handleConfigChanged, which
 * notifies observers, rebuilds the per-set models (reusing existing ones by id), binds them to
 * their configs and redraws the backup panel when it is showing. The remaining methods read from
 * that config: URL lookup with host fallbacks, manifest path lookup with per-computer and per-user
 * overrides, and path selection rules for a set.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(ConfigModel.class.getName());

    private boolean loaded = false;

    private final ServiceConfig config = new ServiceConfig();

    /**
     * Guarded by its own monitor whenever it is iterated or rebuilt; single get and put calls rely
     * on the synchronized wrapper alone.
     */
    private final Map<Long, BackupSetConfigModel> backupSets = Collections
            .synchronizedMap(new HashMap<Long, BackupSetConfigModel>());

    /**
     * Set by the most recent constructor call; getInstance asserts it is non-null but returns null
     * when assertions are disabled and no instance exists.
     */
    private static ConfigModel self;

    public static ConfigModel getInstance() {
        assert self != null : "Unable to get ConfigModel, instance not created yet.";
        return self;
    }

    /**
     * The constructor runs handleConfigChanged against an empty config, so the per-set map starts
     * empty and isLoaded stays false until setConfig succeeds.
     */
    public ConfigModel() {
        self = this;
        handleConfigChanged();
    }

    /**
     * Clear everything.
     */
    public void clear() {
        try {
            // clear the config
            config.serviceBackup.backup.backupSets.clear();
            loaded = false;
            // clear the observers of the backup sets
            synchronized (backupSets) {
                // Each model is unbound with setSet(null, true) before the map is cleared, so
                // models held elsewhere no longer point at a removed set; handleConfigChanged then
                // rebuilds from the now empty set list.
                for (BackupSetConfigModel set : backupSets.values()) {
                    set.setSet(null, true);
                }
                backupSets.clear();
            }
            handleConfigChanged();
        } catch (Exception e) {
            // Any failure is only logged, and loaded may already be false at that point.
            log.warn("Unable to clear the config model.", e);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ServiceConfig getConfigClone() {
        // Cloning is refused before the first successful setConfig; the exception is logged and
        // rethrown to the caller.
        if (!isLoaded()) {
            DebugRuntimeException de = new DebugRuntimeException("Unable to clone ServiceConfig. Config not yet loaded from service.");
            log.warn("" + de.getMessage(), de);
            throw de;
        }
        return getConfigClone(config);
    }

    /**
     * Returns what Serializer.copy produces rather than the live instance handed out by getConfig;
     * a copy failure is wrapped, logged and rethrown unchecked.
     */
    private static ServiceConfig getConfigClone(ServiceConfig from) {
        try {
            return (ServiceConfig) Serializer.copy(from);
        } catch (Exception e) {
            DebugRuntimeException de = new DebugRuntimeException("Unable to clone ServiceConfig. Serializer.copy() failed.", e);
            log.warn("" + de.getMessage(), de);
            throw de;
        }
    }

    public ServiceConfig getConfig() {
        return config;
    }

    /**
     * Unknown ids get a fresh, unbound model that is stored at once; on the next
     * handleConfigChanged it is reused and bound only if the config then contains that id,
     * otherwise it is dropped from the map.
     */
    public BackupSetConfigModel getBackupSet(long id) {
        BackupSetConfigModel model = backupSets.get(id);
        if (model == null) {
            model = new BackupSetConfigModel();
            backupSets.put(id, model);
        }
        return model;
    }

    public PathSelectionRules getPathSelectionRules(BackupSetConfigModel set, PathSet pathSetOverride) {
        // An unbound model trips the assertion; with assertions off the caller gets null.
        if (!set.hasSet()) {
            assert false;
            return null;
        }
        final BackupPathsConfig backupPaths = set.getSet().backupPaths;
        // System excludes are global to the whole service config, while the path set and user
        // excludes come from the given set.
        final OsPatternList systemExcludes = getInstance().getConfig().serviceBackup.backup.systemExcludes.getValue();
        // A null override means the set's own configured path set is used.
        if (pathSetOverride == null) {
            pathSetOverride = backupPaths.pathSet.getValue();
        }
        return new PathSelectionRules(
                pathSetOverride,
                backupPaths.userExcludes.getValue(),
                systemExcludes
        );
    }

    public void setConfig(String xml) {
        // Null or empty XML is ignored and leaves the loaded flag and all models as they were.
        if (!LangUtils.hasValue(xml)) {
            return;
        }
        try {
            config.socialNetwork.clear();
            // loaded turns true only if fromXml returns normally; on a parse failure the error is
            // logged, not thrown, and socialNetwork has already been emptied.
            config.fromXml(xml);
            loaded = true;
            handleConfigChanged();
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert XML to ServiceConfig.", e);
            log.warn("" + de.getMessage(), de);
        }
    }

    private void handleConfigChanged() {
        // We always notify, even if the xml didn't change, 
        // because the loaded property might have set to true.
        notifyUpdate();

        // Existing models are reused by id so observers attached to them survive a reload.
        // Example: the map holds ids 1 and 2 and the new config has 2 and 3; model 2 is kept,
        // model 3 is created and model 1 is dropped from the map.
        final List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        synchronized (backupSets) {
            // Save all the existing models so we can reuse them
            final Map<Long, BackupSetConfigModel> existingModels = new HashMap<Long, BackupSetConfigModel>(backupSets);
            // create new models
            backupSets.clear();
            for (BackupSetConfig set : sets) {
                BackupSetConfigModel model = existingModels.get(set.getId());
                if (model == null) {
                    model = new BackupSetConfigModel();
                }
                backupSets.put(set.getId(), model);
            }
        }
        // Bind each model to its backup set config
        for (BackupSetConfig set : sets) {
            BackupSetConfigModel model = backupSets.get(set.getId());
            if (model != null) {
                model.setSet(set, true);
            } else {
                assert false;
            }
        }

        // Debug Logging
        log();

        // Redraw the backup panel
        final MainWindow window = MainWindow.getInstance();
        // MainWindow may not exist yet, for instance while this constructor runs, so the panel is
        // laid out only when it exists, is not disposed and is visible.
        if (window != null && window.getBackupPanel() != null) {
            final BackupPanel backupPanel = window.getBackupPanel();
            if (!backupPanel.isDisposed() && backupPanel.isVisible()) {
                backupPanel.layoutView();
            }
        }
    }

    public PathSetConfigItem getPathSet(long id) {
        return config.serviceBackup.backup.backupSets.get(id).backupPaths.pathSet;
    }

    public String getUrl(String name, Object... params) {
        final String PREFIX = "url.";
        /*
         * Prefer the websiteHost for the current account/server
         */
        String host = config.servicePeer.centralConfig.websiteHost.getValue();
        if (!LangUtils.hasValue(host)) {
            /*
             * Fall back on the defaultWebsiteHost for this installation.
             */
            host = CPText.getString("url.defaultWebsiteHost");
            if (!LangUtils.hasValue(host)) {
                /*
                 * As a last resort, use the generic standard host.
                 */
                host = "http://www." + CPService.getAppBaseName().toLowerCase() + ".com";
            }
        }
        // Normalize the name to "url.<name>"
        String urlName = LangUtils.hasValue(name) && !name.startsWith(PREFIX) ? PREFIX + name : name;
        // get the standard url
        String url = CPText.getString(urlName, host, params);
        // if not a consumer then look for a more specific url
        if (!AppModel.getInstance().isConsumer()) {
            // For non-consumer apps a key with an org-type suffix, for example
            // "url.help.proClient" when the app is not business, replaces the standard URL only
            // when it resolves to a non-empty string.
            final String orgType = AppModel.getInstance().isBusiness() ? CPText.OrgTypeCode.BUSINESS : "proClient";
            final String cpurl = CPText.getString(urlName + "." + orgType, host, params);
            if (LangUtils.hasValue(cpurl)) {
                url = cpurl;
            }
        }
        return url;
    }

    /**
     * Returns the user's own manifest path or, if that is empty, the global backup manifest path;
     * the user must have an entry in the user configs.
     */
    public String getManifestPath(UserModel user) {
        UserConfig conf = getConfig().socialNetwork.userConfigs.get(user.getUserId());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
        }
        return manifestPath;
    }

    /**
     * Falls back from the computer's path to its owner's user path (skipped if the owner has no
     * entry) and then to the global backup manifest path; the computer itself must have an entry
     * in the computer configs.
     */
    public String getManifestPath(ComputerModel computer) {
        ComputerConfig conf = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            final UserConfig userConf = getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }

    public void log() {
        final String cls = getClass().getSimpleName();
        log.info(cls + ".loaded=" + isLoaded());
        log.info(cls + ".configDateMs=" + config.configDateMs.getValue());
        // The full config dump is written only at trace level, while loaded and configDateMs are
        // always logged at info.
        if (log.isTraceEnabled()) {
            config.log();
        }
    }

}
