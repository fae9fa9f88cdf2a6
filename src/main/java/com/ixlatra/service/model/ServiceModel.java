/*
 * Holds the service's persisted state (license, stored password hash, app state, social and
 * per-provider models, alerts, restore jobs and settings) and stores it as one encrypted
 * serialized object. load() decrypts the model file under a static lock, or builds a fresh
 * first-run model when nothing is read, then runs init() to fill null fields and rebuild the
 * transient file names and copy queue. The login key and the copy queue live in their own files
 * and are loaded and saved separately from the model. save() prunes alerts, encrypts and writes
 * the model, then saves the copy queue; deauthorize() clears credentials and state before saving.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceModel extends Model implements Serializable {

    /**
     * Must stay fixed so previously written model files still deserialize; if the stored bytes
     * cannot be turned back into this class, load() logs the failure and starts over with a fresh
     * model.
     */
    private static final long serialVersionUID = 364569512509118083L;

    private static final Logger log = LoggerFactory.getLogger(ServiceModel.class.getName());

    /**
     * save() and load() both use this key, so data written with one key can only be read back with
     * the same key.
     */
    public static final byte[] CRYPTO_KEY = "<model-crypto-key>".getBytes();

    /**
     * Static because load() must lock before any instance exists; it keeps a model file read in
     * load() from overlapping a write in save() across all instances.
     */
    private static final ReentrantLock readWriteLock = new ReentrantLock();

    // Transient fields
    private transient CPService app;
    /**
     * Transient fields are not part of the encrypted bytes, so each is null after decryption until
     * init() or load() sets it again.
     */
    private transient String modelFilename;
    private transient String loginKeyPrimaryFilename;
    private transient JobQueue<CopyJob> copyQueue;

    /**
     * Kept in the separate login key file rather than in the model, read back by load() and
     * written by saveLoginKey().
     */
    private transient DataKey loginKey;

    // Instance fields
    private boolean localLicense;
    private ILicense license;
    /**
     * Compared as a salted hash by isPasswordMatch(), which pulls the salt out of this stored
     * value.
     */
    private String password;

    /**
     * Field initializers do not run when the object is deserialized, which is why init()
     * null-checks these collections and models.
     */
    private Set<String> upgradeFlags = new HashSet<String>();
    private AppState appState = new AppState();
    private SocialNetworkModel socialNetworkModel;
    /**
     * Keyed by provider cluster guid; every access synchronizes on the map itself.
     */
    private Map<Long, ProviderSocialNetworkModel> providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();
    private AlertModel alerts = new AlertModel();
    /**
     * Keyed by alert guid, so adding a second alert with the same guid replaces the first.
     */
    private Map<String, IAlert> cpcAlerts = new HashMap<String, IAlert>();
    private RestoreJobQueue restore = new RestoreJobQueue();
    private Locale historyLocale;
    private boolean loginDeferred = false;
    private String adFeedUrl;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;
    /**
     * Replaced with new AuthorizeRules(false, true) whenever a local license is set; read by
     * isLdapAndLoginDeferred().
     */
    private AuthorizeRules authRules;

    // --- CONSTRUCTORS --------------------------------------------------------------------------

    private ServiceModel(final CPService app) {
        // The constructor is private, so every instance comes from load(), which always runs
        // init() on it.
        this.app = app;
    }

    /**
     * Runs after both decryption and fresh construction: it creates anything still null, while
     * socialNetworkModel.init(config) runs even when the social model was restored from disk.
     */
    private void init(final ServiceConfig config) {
        if (upgradeFlags == null) {
            upgradeFlags = new HashSet<String>();
        }
        if (appState == null) {
            appState = new AppState();
        }
        if (socialNetworkModel == null) {
            socialNetworkModel = new SocialNetworkModel(config);
        }
        socialNetworkModel.init(config);
        if (alerts == null) {
            alerts = new AlertModel();
        }
        if (cpcAlerts == null) {
            cpcAlerts = new HashMap<String, IAlert>();
        }
        if (restore == null) {
            restore = new RestoreJobQueue();
        }
        if (copyQueue == null) {
            // The copy queue is backed by its own file and loaded here, so pending copy jobs
            // survive restarts independently of the model file.
            copyQueue = new JobQueue<CopyJob>(CpsFolders.getFileCopierFile());
            copyQueue.load();
        }
        // File names are recomputed on every init rather than stored, so they follow the current
        // folder layout.
        modelFilename = CpsFolders.getModelFile();
        loginKeyPrimaryFilename = CpsFolders.getLoginKeyFile();
        if (providerSocialNetworkModels == null) {
            providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();
        }
    }

    // --- PUBLIC METHODS ------------------------------------------------------------------------

    public void deauthorize() {
        // owner clearing
        this.loginKey = null;
        // Deleting the key file stops the next load() from restoring the old login key; an empty
        // file name skips the delete.
        if (LangUtils.hasValue(loginKeyPrimaryFilename)) {
            new File(loginKeyPrimaryFilename).delete();
        }
        this.loginDeferred = false;
        // security clearing
        this.setPassword(null);
        // Passing false leaves authRules unchanged and tells the social model the license is not
        // local.
        this.setLicense(null, false);
        // clear model state
        appState.clear();
        alerts.clear();
        cpcAlerts.clear();
        restore.clear();
        upgradeFlags.clear();
        adFeedUrl = null;
        twitterConsumerKey = null;
        twitterConsumerSecret = null;
        senderEmail = null;
        // Social and provider models, history locale and authRules are kept; everything cleared
        // above is persisted right away.
        save();
    }

    public void addUpgradeFlag(String flag) {
        upgradeFlags.add(flag);
    }

    public void removeUpgradeFlag(String flag) {
        upgradeFlags.remove(flag);
    }

    public boolean isUpgradeFlag(String flag) {
        return upgradeFlags.contains(flag);
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    /**
     * This will create and add a new one if non exists.
     */
    public ProviderSocialNetworkModel getProviderSocial(final long providerClusterGuid) {
        // Lookup and insert happen under one lock, so two callers asking for the same guid, say 7,
        // get the same instance and only the first logs the addition.
        synchronized (providerSocialNetworkModels) {
            ProviderSocialNetworkModel providerModel = providerSocialNetworkModels.get(providerClusterGuid);
            if (providerModel == null) {
                log.info("PROVIDER: Adding provider model. providerClusterGuid=" + providerClusterGuid);
                providerModel = new ProviderSocialNetworkModel(providerClusterGuid);
                providerSocialNetworkModels.put(providerClusterGuid, providerModel);
            }
            return providerModel;
        }
    }

    public List<Long> getProviderGuids() {
        synchronized (providerSocialNetworkModels) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList<Long>(providerSocialNetworkModels.keySet());
        }
    }

    public void removeProviderSocial(final long providerClusterGuid) {
        synchronized (providerSocialNetworkModels) {
            providerSocialNetworkModels.remove(providerClusterGuid);
        }
    }

    /**
     * Encrypts this model and writes it to the model file, then saves the copy queue.
     */
    public void save() {
        notifyObservers();
        // Alerts are pruned before encryption so pruned entries are never written.
        getAlerts().cleanup();
        // With no model file name, nothing is written, the copy queue is not saved and no write is
        // logged.
        if (modelFilename == null) {
            return;
        }
        try {
            readWriteLock.lock();
            // The whole object except transient fields is encrypted; any failure is rethrown
            // unchecked with the file name, and the copy queue is then not saved.
            FileUtility.writeBytes(modelFilename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
        } catch (final Throwable e) {
            throw new DebugRuntimeException("Unable to persist ServiceModel, " + e.getMessage(), e, new Object[] { modelFilename });
        } finally {
            readWriteLock.unlock();
        }

        // Runs only after the model write succeeded.
        copyQueue.save();

        WriteLogger.log("ServiceModel");
        if (app != null) {
            app.writeAppLog();
        }
    }

    /**
     * Closes the copy queue.
     */
    public void close() {
        if (copyQueue != null) {
            copyQueue.close();
        }
    }

    /**
     * Returns a usable model in every case: the decrypted one when reading works, otherwise a
     * fresh one marked as first run.
     */
    public static ServiceModel load(final ServiceConfig config, final long myGuid, final CPService app) {
        ServiceModel model = null;
        // Disk is read only when a model file name exists and persistence is not disabled in
        // config.
        if (LangUtils.hasValue(CpsFolders.getModelFile()) && !config.disableModelPersistence.getValue()) {
            try {
                readWriteLock.lock();
                final byte[] bytes = FileUtility.readBytes(CpsFolders.getModelFile());
                model = (ServiceModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
                // Must run before the model is used, because its transient fields are null after
                // decryption.
                model.init(config);
                model.getAlerts().cleanup();
            } catch (final FileNotFoundException e) {
                // NOTHING
            } catch (final Throwable e) {
                // Any other failure, such as bytes that no longer match this class, is logged and
                // the stored model is dropped.
                log.warn("Unable to load ServiceModel, an old incompatible service model was found. Cleared the model and starting over.", e);
            } finally {
                readWriteLock.unlock();
            }
        } else {
            log.warn("SKIP reading model from disk. Model persistense was disabled in config.");
        }
        if (model == null) {
            model = new ServiceModel(app);
            model.init(config);
            model.appState.setFirstRun(true);
        }
        // Applies to loaded and fresh models alike; a missing or unreadable key file leaves
        // loginKey null.
        if (LangUtils.hasValue(model.loginKeyPrimaryFilename)) {
            model.loginKey = readLoginKey(model.loginKeyPrimaryFilename);
        }
        // A deserialized model has no app reference; a freshly built one already has it.
        if (model.app == null) {
            model.app = app; // set the transient reference
        }

        return model;
    }

    public boolean isLocalLicense() {
        return localLicense;
    }

    public boolean isLicense() {
        return this.license != null;
    }

    public ILicense getLicense() {
        // Never returns null; callers needing to know whether a license is actually set use
        // isLicense().
        return this.license != null ? this.license : new CPLicense();
    }

    /**
     * Relies on socialNetworkModel being non-null, which init() guarantees.
     */
    public void setLicense(final ILicense license, final boolean local) {
        this.license = license;
        this.localLicense = local;
        if (local) {
            this.authRules = new AuthorizeRules(false, true);
        }
        this.socialNetworkModel.setLocalDevLicense(local);
    }

    public DataKey getLoginKey() {
        return loginKey;
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public void addCPCAlert(final IAlert alert) {
        synchronized (cpcAlerts) {
            cpcAlerts.put(alert.getGuid(), alert);
        }
    }

    public Collection<IAlert> getAndClearCPCAlerts() {
        List<IAlert> copy;
        // Copy and clear happen under one lock, so an alert added concurrently lands in either
        // this batch or the next one, never in neither.
        synchronized (cpcAlerts) {
            copy = new ArrayList<IAlert>(cpcAlerts.size());
            copy.addAll(cpcAlerts.values());
            cpcAlerts.clear();
        }
        return copy;
    }

    public RestoreJobQueue getRestoreQueue() {
        return restore;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void saveLoginKey(final DataKey key) {
        // Saving the key that is already held does nothing, so the file write and authorized time
        // are skipped.
        if (LangUtils.equals(loginKey, key)) {
            return;
        }
        loginKey = key;
        try {
            // The in-memory key is already replaced; if this write fails the error is only logged,
            // and the last authorized time is not updated.
            FileUtility.writeBytesDurable(loginKeyPrimaryFilename, key.encode().getBytes());
            getAppState().setLastAuthorizedTime(Time.getNowInMillis());
            log.info("Save login key; loginKey=" + key.toString() + ", filename=" + loginKeyPrimaryFilename);
        } catch (final Throwable e) {
            log.warn("Unable to write loginKey. " + e.getMessage(), e);
        }
    }

    public boolean isAuthenticated() {
        // A key that is present but zero-length does not count as authenticated.
        return ((loginKey != null) && (loginKey.length() > 0));
    }

    public boolean isAuthorized() {
        // Needs all three: a license, a non-empty social model and a login key.
        return license != null && !getSocial().isEmpty() && isAuthenticated();
    }

    public boolean isPasswordMatch(final String userPassword) {
        // Returns false when not authorized or when either password is empty; otherwise the input
        // is hashed with the salt taken from the stored hash and compared with that hash.
        if (isAuthorized() && LangUtils.hasValue(userPassword) && LangUtils.hasValue(this.getPassword())) {
            final byte[] salt = StringHasher.C42.getSalt(this.getPassword());
            final String currentHash = StringHasher.C42.hash(userPassword, salt);
            return currentHash.equals(this.getPassword());
        }
        return false;
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }

    public void setHistoryLocale(final Locale historyLocale) {
        this.historyLocale = historyLocale;
    }

    public Locale getHistoryLocale() {
        return historyLocale;
    }

    public void setLoginDeferred(final boolean loginDeferred) {
        this.loginDeferred = loginDeferred;
    }

    public boolean isLoginDeferred() {
        return loginDeferred;
    }

    public boolean isLdapAndLoginDeferred() {
        // True only when rules are set, they use LDAP, and login has been deferred.
        return authRules != null && authRules.isLdap() && loginDeferred;
    }

    public void setAdFeedUrl(final String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public String getAdFeedUrl() {
        return this.adFeedUrl;
    }

    public void setTwitterConsumer(final String key, final String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }

    /**
     * Return twitter api consumer key
     *
     * @return String key, null may be returned
     */
    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    /**
     * Return twitter api consumer secret
     *
     * @return String secret, null may be returned
     */
    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public void setSenderEmail(final String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderEmail() {
        return this.senderEmail;
    }

    public void setAuthRules(final AuthorizeRules authRules) {
        this.authRules = authRules;
    }

    public AuthorizeRules getAuthRules() {
        return authRules;
    }

    // --- PRIVATE METHODS -----------------------------------------------------------------------

    private static DataKey readLoginKey(final String filename) {
        try {
            final byte[] bytes = FileUtility.readBytes(filename);
            if (bytes == null) {
                return null;
            }
            return new DataKey(new String(bytes), false);
        } catch (final FileNotFoundException e) {
            return null;
        } catch (final IOException e) {
            log.warn("Unable to read loginKey. " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Example: with a login key present and a local license the result is false; with a non-local
     * license it is true.
     */
    public boolean isReauthorize() {
        final boolean authenticated = this.isAuthenticated();
        final boolean local = this.isLocalLicense();
        return authenticated && !local;
    }

    public void log() {
        // Any exception while logging is caught and logged, so calling this never throws; the
        // password value itself is masked.
        try {
            log.info("ServiceModel.authenticated=" + this.isAuthenticated());
            log.info("ServiceModel.authorized=" + this.isAuthorized());
            log.info("ServiceModel.license=" + this.license);
            log.info("ServiceModel.password=" + (this.password != null ? "********" : null));
            log.info("ServiceModel.modelFilename=" + this.modelFilename);
            log.info("ServiceModel.loginKeyPrimaryFilename=" + this.loginKeyPrimaryFilename);
            log.info("ServiceModel.loginKey=" + this.loginKey);
            log.info("ServiceModel.historyLocale=" + this.historyLocale);
            log.info("ServiceModel.loginDeferred=" + this.isLoginDeferred());
            log.info("ServiceModel.senderEmail=" + this.senderEmail);
            log.info("ServiceModel.authRules=" + this.authRules);
            socialNetworkModel.log();
            if (providerSocialNetworkModels != null) {
                List<ProviderSocialNetworkModel> copy;
                synchronized (providerSocialNetworkModels) {
                    // Provider models are copied under the lock and logged outside it, so their
                    // logging does not hold the map lock.
                    copy = new ArrayList<ProviderSocialNetworkModel>(providerSocialNetworkModels.values());
                }
                for (final ProviderSocialNetworkModel psn : copy) {
                    psn.log();
                }
            }
            appState.log();
            alerts.log();
            restore.log();
            copyQueue.log();
        } catch (final Throwable e) {
            log.warn(e.toString(), e);
        }

    }
}
