/*
 * Keeps this computer's numeric identity (guid) together with its data keys, transport key pair,
 * user and organisation names and authorization date, and stores them as a properties file. The
 * constructor picks the first source that yields a guid: in a dev environment a config value, then
 * a configured identity file, then per-OS default paths. If none yields one, its finally block
 * generates a guid and saves it. Every public mutator updates fields through a shared helper and
 * then calls save(). save() reruns the same path choice and rewrites the whole file through
 * writeToDisk().
 */
package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

/**
 * After the constructor returns, guid is never null, because no later method assigns null to it.
 * The other fields may stay null until authorize or setKeys supplies them.
 */
public class ComputerUniqueId {

    private static final Logger log = LoggerFactory.getLogger(ComputerUniqueId.class.getName());

    private static final String FILENAME = ".identity";
    /**
     * Resolved once, when the class is loaded, through CommonFolders. Read, save and clean all
     * build the Windows path from this value.
     */
    private static final String WINDOWS_LOCATION = CommonFolders.getCommonData(CPService.getAppBaseName());
    /**
     * Used only as a fallback when reading. After a successful save to the current Library folder,
     * save() deletes the copy here. clean(true) removes it as well.
     */
    @Deprecated
    private static final String OLD_MAC_LOCATION = "/Library/" + CPService.getAppBaseName();
    private static final String LINUX_LOCATION = "/var/lib/" + CPService.getAppBaseName().toLowerCase();
    private static final String LINUX_HOME_LOCATION = "." + CPService.getAppBaseName().toLowerCase();
    private static final String SOLARIS_LOCATION = "/var/lib/" + CPService.getAppBaseName().toLowerCase();

    private final CPService app;

    /**
     * Null only while the constructor runs. The finally block fills it when no source supplied a
     * value.
     */
    private Long guid;
    /**
     * Null means no type has been set. getSecurityKeyType() then reports AccountPassword, and
     * _setKeys accepts any incoming type.
     */
    private SecurityKeyType securityKeyType;
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private KeyPair transportKeyPair; // the one used for transport encryption

    private String username;
    private String orgName;
    private Long authDate;

    // Not persisted... 
    private transient String origin = "unknown";

    /**
     * Manage obtaining the computer id and keys from user.
     * <p>
     * Load already assigned computer id on construction; logging and generating if missing.
     * 1. Configuration
     * 2. Identity file
     * 3. Newly created
     */
    public ComputerUniqueId(CPService app) {
        this.app = app;
        // Controls only whether the finally block logs "GUID loaded". Paths that already logged
        // their own source, or that asked for a fresh id, set it to false.
        boolean loaded = true;

        log.info("BEGIN GUID assignment");
        try {
            // The config identity is honoured only in a dev environment. Outside one, the lookup
            // starts at the identity file.
            boolean dev = SystemProperties.isDevEnv();

            if (dev) {
                String devId = this.app.getConfig().servicePeer.identity.getValue();
                if (LangUtils.hasValue(devId)) {
                    // "NEW", in any letter case, clears every loaded field. The return below then
                    // reaches the finally block, which generates a guid and saves it over the
                    // current identity file.
                    if (devId.equalsIgnoreCase("NEW")) {
                        this.guid = null;
                        this.securityKeyType = null;
                        this.dataKey = null;
                        this.secureDataKey = null;
                        this.orgName = null;
                        this.username = null;
                        this.authDate = null;
                        loaded = false;
                    } else {
                        // A purely numeric value sets only the guid. Keys and names stay null, and
                        // nothing is saved because the guid is already set.
                        try {
                            this.guid = Long.parseLong(devId);
                            this.origin = "config";
                            log.info("  GUID from config! guid=" + this.guid);
                        } catch (NumberFormatException e) {
                            // A non-numeric value is treated as properties text. If it parses to
                            // no entries, or lacks a guid entry, the guid stays null and a new one
                            // is generated.
                            Properties props = AppUtil.fromString(devId);
                            if (props.size() != 0) {
                                readFromProperties(props);
                                this.origin = "config";
                                log.info("  GUID from config! guid=" + this.guid);
                            }
                        }
                    }
                    // Returning from inside the try still runs the finally block. A dev config
                    // value therefore stops the lookup even when it yielded no guid.
                    return;
                }
            }

            // GUID from the configured identity file.
            String idFile = this.app.getConfig().servicePeer.identityFile.getValue();
            // A configured identity file replaces every OS default location. If it is missing or
            // has no guid, a new guid is generated and written to this same file.
            if (LangUtils.hasValue(idFile)) {
                boolean found = readFromDisk(idFile);
                if (found) {
                    log.info("  GUID from config identityFile! guid=" + this.guid);
                    loaded = false;
                }
                return;
            }

            // Each OS branch returns as soon as a file yields a guid. Falling through leaves the
            // guid null for the finally block.
            if (SystemProperties.isOs(Os.Windows)) {
                boolean found = readFromDisk(WINDOWS_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                String location = CommonFolders.getLibrary(CPService.getAppBaseName());
                boolean found = readFromDisk(location + "/" + FILENAME);
                if (found) {
                    return;
                }

                // if couldn't find properties in the new location
                found = readFromDisk(OLD_MAC_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                // Linux reads the per-user copy before the system-wide /var/lib copy. This matches
                // save(), which keeps an existing home copy up to date.
                String userHome = SystemProperties.getOptional("user.home", "~");
                if (LangUtils.hasValue(userHome)) {
                    String location = userHome + "/" + LINUX_HOME_LOCATION + "/" + FILENAME;
                    boolean found = readFromDisk(location);
                    if (found) {
                        return;
                    }
                }
                // if couldn't find properties in the home location
                boolean found = readFromDisk(LINUX_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else if (SystemProperties.isOs(Os.Solaris)) {
                boolean found = readFromDisk(SOLARIS_LOCATION + "/" + FILENAME);
                if (found) {
                    return;
                }
            } else {
                // On any other OS this exception is caught below. The finally block still
                // generates a guid, and save() then fails in the same way, so the new guid is kept
                // only in memory.
                throw new DebugException("Not implemented on " + SystemProperties.getOptional("os.code"));
            }
        } catch (Throwable e) {
            log.warn("  Unable to load computer identity. " + e.getMessage(), e);
        } finally {
            // Runs after every return and after any caught failure, so construction always ends
            // with a guid.
            if (this.guid == null) {
                this.guid = Computer.generateId();
                log.info("  GUID created! guid=" + this.guid);
                this.origin = "NEW";
                save();
            } else if (loaded) {
                log.info("  GUID loaded! guid=" + this.guid);
            }

            log.info("END GUID assignment");
        }
        assert this.guid != null;
    }

    // guaranteed
    public synchronized long getGuid() {
        assert this.guid != null;
        return this.guid;
    }

    public boolean isDataKey() {
        return this.dataKey != null;
    }

    public DataKey getDataKey() {
        return this.dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return this.secureDataKey;
    }

    public SecurityKeyType getSecurityKeyType() {
        // If the model is not authenticated, a stored type such as PrivatePassword is still
        // reported as AccountPassword. _setKeys compares against this reported value.
        if ((this.securityKeyType == null) || !this.app.getModel().isAuthenticated()) {
            /**
             * This is the default unless we have been authenticated (not just authorized). If we have been
             * authenticated, then use the last set type.
             */
            return SecurityKeyType.AccountPassword;
        }
        return this.securityKeyType;
    }

    /**
     * Persists right away. save() catches and logs every failure, so a caller cannot tell whether
     * the write succeeded.
     */
    public void setKeys(SecurityKeyType lSecurityKeyType, DataKey lDataKey, SecureDataKey lSecureDataKey) {
        _setKeys(lSecurityKeyType, lDataKey, lSecureDataKey);
        save();
    }

    /**
     * Merges only non-null arguments that differ from the current values. It does not save;
     * setKeys and authorize each save once afterwards.
     */
    private void _setKeys(SecurityKeyType lSecurityKeyType, DataKey lDataKey, SecureDataKey lSecureDataKey) {
        // Compared against the reported type. Example: stored PrivatePassword while
        // unauthenticated, passing PrivatePassword, compares it with AccountPassword, so
        // keyTypeChanged is true and the same value is reassigned.
        final boolean keyTypeChanged = lSecurityKeyType != null && !getSecurityKeyType().equals(lSecurityKeyType);
        final boolean custom = lSecurityKeyType != null && lSecurityKeyType.equals(SecurityKeyType.CustomKey);
        final boolean dataKeyChanged = lDataKey != null && !LangUtils.equals(lDataKey, this.dataKey);
        final boolean secureDataKeyChanged = lSecureDataKey != null && !LangUtils.equals(lSecureDataKey, this.secureDataKey);

        // Also accepts a null incoming type when none is stored, which leaves the field null.
        if (keyTypeChanged || (this.securityKeyType == null)) {
            this.securityKeyType = lSecurityKeyType;
            // Custom mode clears both keys. dataKeyChanged was computed earlier, though, so a new
            // dataKey passed in the same call is still stored by the next step.
            if (custom) {
                // We can't have any keys in custom mode
                this.dataKey = null;
                this.secureDataKey = null;
            }
        }

        if ((lDataKey != null) && dataKeyChanged) {
            this.dataKey = lDataKey;
        }

        // A secure data key is never stored while the incoming type is CustomKey.
        if ((lSecureDataKey != null) && !custom && secureDataKeyChanged) {
            this.secureDataKey = lSecureDataKey;
            // The history entry is written only when the secure key alone changed, under
            // PrivatePassword. Example: same type, same dataKey, new secureDataKey logs the
            // password change.
            if (!dataKeyChanged && secureDataKeyChanged && !keyTypeChanged) {
                if (SecurityKeyType.PrivatePassword.equals(lSecurityKeyType)) {
                    HistoryLogger.info("History.securityKeyPasswordChanged");
                }
            }
        }
    }

    public KeyPair getTransportKeyPair() {
        return this.transportKeyPair;
    }

    public void setTransportKeyPair(KeyPair lTransportKeyPair) {
        _setTransportKeyPair(lTransportKeyPair);
        save();
    }

    /**
     * A null pair leaves the current pair as it is. Only reset() clears it.
     */
    private void _setTransportKeyPair(KeyPair lTransportKeyPair) {
        if (lTransportKeyPair != null) {
            this.transportKeyPair = lTransportKeyPair;
            log.info("Storing transport key pair - publicKeyChecksum=" + RSAKeyUtility.getChecksum(lTransportKeyPair.getPublic()));
        }
    }

    public Long getAuthDate() {
        return this.authDate;
    }

    /**
     * Clears all key material and authDate but keeps username and orgName. Example: forceGuid 42
     * with current guid 42 only clears and saves, while 43 also replaces the guid and origin.
     */
    public synchronized long reset(long forceGuid, String reason) {
        this.securityKeyType = null;
        this.dataKey = null;
        this.secureDataKey = null;
        this.transportKeyPair = null;

        this.authDate = null;
        if (LangUtils.equals(forceGuid, this.guid)) {
            log.info("CHANGE COMPUTER IDENTITY! GUID reset but not changing. guid=" + this.guid + ", reason=" + reason);
        } else {
            this.guid = forceGuid;
            this.origin = "forced - " + reason;
            log.info("CHANGE COMPUTER IDENTITY! GUID reset to provided value. guid=" + this.guid + ", reason=" + reason);
        }
        save();
        return this.guid;
    }

    public synchronized String getUsername() {
        return this.username;
    }

    public synchronized String getOrgName() {
        return this.orgName;
    }

    /**
     * Null or empty arguments leave the matching field unchanged, and a null newGuid keeps the
     * current guid. All changes are merged first, then saved once.
     */
    public synchronized void authorize(String lUsername, String lOrgName, SecurityKeyType lSecurityKeyType, DataKey lDataKey, SecureDataKey lSecureDataKey,
                                       KeyPair lTransportKeyPair, Long lAuthDate, Long newGuid) {
        if (newGuid != null) {
            this.guid = newGuid;
        }
        if (LangUtils.hasValue(lUsername)) {
            this.username = lUsername;
        }
        if (LangUtils.hasValue(lOrgName)) {
            this.orgName = lOrgName;
        }
        _setKeys(lSecurityKeyType, lDataKey, lSecureDataKey);
        _setTransportKeyPair(lTransportKeyPair);

        if (lAuthDate != null) {
            this.authDate = lAuthDate;
        }
        save();
    }

    /**
     * The path choice mirrors the constructor: a configured identity file first, then the OS
     * default. Any failure, including an unsupported OS, is only logged.
     */
    private synchronized void save() {
        try {
            String idFile = this.app.getConfig().servicePeer.identityFile.getValue();
            if (LangUtils.hasValue(idFile)) {
                writeToDisk(idFile);
            } else if (SystemProperties.isOs(Os.Windows)) {
                writeToDisk(WINDOWS_LOCATION + "/" + FILENAME);
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                String location = CommonFolders.getLibrary(CPService.getAppBaseName());
                // The older Mac file is deleted only after the new file is written, so a failed
                // write keeps a readable copy.
                boolean written = writeToDisk(location + "/" + FILENAME);
                if (written) {
                    // clean up old file
                    File oldIdentityFile = new File(OLD_MAC_LOCATION + "/" + FILENAME);
                    if (oldIdentityFile.exists()) {
                        log.info("Deleting old .identity file: " + OLD_MAC_LOCATION + "/" + FILENAME);
                        oldIdentityFile.delete();
                    }
                }
            } else if (SystemProperties.isOs(Os.Linux)) {
                // Linux writes /var/lib first and falls back to the home folder; a home copy, which
                // is read first, is written too, so it never goes stale. If both writes fail, the
                // thrown exception is caught and logged below.
                boolean written = writeToDisk(LINUX_LOCATION + "/" + FILENAME);
                String userHome = SystemProperties.getOptional("user.home", "~");
                if (LangUtils.hasValue(userHome)) {
                    String location = userHome + "/" + LINUX_HOME_LOCATION + "/" + FILENAME;
                    if (!written || new File(location).exists()) {
                        written |= writeToDisk(location);
                    }
                }
                if (!written) {
                    throw new DebugRuntimeException();
                }
            } else if (SystemProperties.isOs(Os.Solaris)) {
                writeToDisk(SOLARIS_LOCATION + "/" + FILENAME);
            } else {
                throw new DebugException("Not implemented on " + SystemProperties.getOptional("os.code"));
            }

        } catch (Throwable e) {
            log.warn("Unable to store computer identity. " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only when the file exists, parses, and has a guid. A missing file or any other
     * failure returns false, so the caller tries its next location.
     */
    private boolean readFromDisk(String filename) {
        if (!LangUtils.hasValue(filename)) {
            return false;
        }
        java.io.File file = new java.io.File(filename);
        InputStream in = null;
        try {
            Properties props = new Properties();
            in = new FileInputStream(file);
            props.load(in);

            // Fills fields straight from the parsed properties. When the guid entry is missing it
            // sets nothing and returns, leaving guid null for the check below.
            readFromProperties(props);
            if (this.guid != null) {
                this.origin = "file: " + filename;
                log.info("  GUID from file! guid=" + this.guid + ", file=" + filename);
            } else {
                log.info("  NO GUID in file! file=" + filename);
            }
            return (this.guid != null);
        } catch (FileNotFoundException e) {
            log.info("  No GUID identity file, " + filename);
            return false;
        } catch (Throwable e) {
            log.warn("  Unable to read from disk, " + filename + ", " + e.getMessage(), e);
            return false;
        } finally {
            // Runs for the success path and for both catch paths. in is still null when opening
            // the file failed.
            IOUtil.close(in);
        }
    }

    /**
     * Property names used inside the identity file.
     */
    private interface Keys {
        String GUID = "guid";
        String SECURITY_KEY_TYPE = "securityKeyType";
        String TRANSPORT_PUBLIC_KEY = "transportPublicKey";
        String TRANSPORT_PRIVATE_KEY = "transportPrivateKey";
        String USERNAME = "username";
        String ORG_NAME = "orgName";
        String AUTH_DATE = "authDate";
        String DATA_KEY = "dataKey";
        String SECURE_DATA_KEY = "secureDataKey";

        /**
         * Legacy names that are read only. writeToDisk rebuilds the file with the current names
         * alone, so the first save after a read drops them.
         */
        @Deprecated
        String EMAIL = "email";
        @Deprecated
        String PRIVATE_KEY = "privateKey";
        @Deprecated
        String PUBLIC_KEY = "publicKey";
    }

    /**
     * Expects guid to be null on entry; it is called only while the constructor searches.
     */
    private void readFromProperties(Properties props) {
        String v = props.getProperty(Keys.GUID);
        // Without a guid the whole file is ignored, even if it holds keys or names.
        if (!LangUtils.hasValue(v)) {
            DebugException e = new DebugException("Missing GUID in .identity file. props=" + props.stringPropertyNames());
            log.warn(e.toString(), e);
            return;
        }
        assert this.guid == null : "Never read .identity if aready have one.";
        if (this.guid == null) {
            this.guid = new Long(v);
        }

        // Each legacy name is consulted only when its current name is empty: privateKey for
        // dataKey, publicKey for secureDataKey, and email for username.
        String value = props.getProperty(Keys.DATA_KEY);
        if (LangUtils.hasValue(value)) {
            this.dataKey = new DataKey(value);
        } else {
            value = props.getProperty(Keys.PRIVATE_KEY);
            if (LangUtils.hasValue(value)) {
                this.dataKey = new DataKey(value);
            }
        }

        value = props.getProperty(Keys.SECURE_DATA_KEY);
        if (LangUtils.hasValue(value)) {
            SecureDataKey key = SecureDataKey.fromProperty(value);
            this.secureDataKey = key;
        } else {
            value = props.getProperty(Keys.PUBLIC_KEY);
            if (LangUtils.hasValue(value)) {
                SecureDataKey key = SecureDataKey.fromProperty(value);
                this.secureDataKey = key;
            }
        }

        value = props.getProperty(Keys.SECURITY_KEY_TYPE);
        if (LangUtils.hasValue(value)) {
            // valueOf needs the exact enum constant name, which is what writeToDisk stores through
            // name().
            this.securityKeyType = SecurityKeyType.valueOf(value);
        }

        String tPub = props.getProperty(Keys.TRANSPORT_PUBLIC_KEY);
        String tPri = props.getProperty(Keys.TRANSPORT_PRIVATE_KEY);
        // Both halves must be present. A half pair, or one that fails to parse, leaves
        // transportKeyPair as it was.
        if (LangUtils.hasValue(tPub) && LangUtils.hasValue(tPri)) {
            try {
                PublicKey tPubKey = RSAKeyUtility.getPublicKey(tPub);
                PrivateKey tPriKey = RSAKeyUtility.getPrivateKey(tPri);
                this.transportKeyPair = new KeyPair(tPubKey, tPriKey);
            } catch (GeneralSecurityException e) {
                DebugException d = new DebugException("Exception getting transport key pair " + e, e);
                log.warn(d.getMessage(), d);
            }
        }

        value = props.getProperty(Keys.AUTH_DATE);
        if (LangUtils.hasValue(value)) {
            try {
                // An unparsable authDate is logged and leaves authDate as it was. The rest of the
                // file is still read.
                this.authDate = Long.parseLong(value);
            } catch (NumberFormatException e) {
                log.warn("Unable to read authDate, unknown format. " + value, e);
            }
        }

        // read username
        value = props.getProperty(Keys.USERNAME);
        if (LangUtils.hasValue(value)) {
            this.username = value;
        } else {
            // legacy key support
            value = props.getProperty(Keys.EMAIL);
            log.info("  GUID legacy support: email=" + value);
            if (LangUtils.hasValue(value)) {
                this.username = value;
            }
        }
        log.info("  GUID username=" + this.username);

        // read orgName
        value = props.getProperty(Keys.ORG_NAME);
        if (LangUtils.hasValue(value)) {
            this.orgName = value;
        }
    }

    /**
     * Rebuilds the whole file from current fields, and null or empty fields are left out. Returns
     * false when the folder cannot be created or the stream fails. Returns true even if syncing or
     * chmod fails.
     */
    private boolean writeToDisk(String filename) {
        Properties props = new Properties();

        if (this.guid == null) {
            DebugException e = new DebugException("Writing .identity without GUID.");
            log.warn(e.toString(), e);
        }
        props.setProperty(Keys.GUID, "" + this.guid);

        if (this.dataKey != null) {
            props.setProperty(Keys.DATA_KEY, this.dataKey.encode());
        }

        if (this.securityKeyType != null) {
            props.setProperty(Keys.SECURITY_KEY_TYPE, this.securityKeyType.name());
        }

        if (this.secureDataKey != null) {
            props.setProperty(Keys.SECURE_DATA_KEY, this.secureDataKey.toProperty());
        }

        if (this.transportKeyPair != null) {
            String b64Pub = RSAKeyUtility.getBase64Encoded(this.transportKeyPair.getPublic());
            String b64Priv = RSAKeyUtility.getBase64Encoded(this.transportKeyPair.getPrivate());
            props.setProperty(Keys.TRANSPORT_PUBLIC_KEY, b64Pub);
            props.setProperty(Keys.TRANSPORT_PRIVATE_KEY, b64Priv);
        }

        if (LangUtils.hasValue(this.username)) {
            props.setProperty(Keys.USERNAME, this.username);
        }
        if (LangUtils.hasValue(this.orgName)) {
            props.setProperty(Keys.ORG_NAME, this.orgName);
        }

        if (this.authDate != null) {
            props.setProperty(Keys.AUTH_DATE, this.authDate.toString());
        }

        java.io.File file = new java.io.File(filename);
        // Missing parent folders are created first. If that fails, nothing is written, and on
        // Linux save() can then fall back to the home copy.
        if (!file.getParentFile().exists()) {
            boolean success = FileUtility.ensurePath(file);
            if (!success) {
                return false;
            }
        }
        FileOutputStream os = null;
        try {
            // Opening the stream truncates the file, so no property from the previous contents
            // survives.
            os = new FileOutputStream(file);
            props.store(os, CPService.getAppBaseName() + " identity properties");
        } catch (IOException e) {
            log.warn(e.toString());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.getChannel().force(true); // close() does not do this -- have to do it ourselves
                } catch (IOException e) {
                    log.warn(e.toString());
                }
                IOUtil.close(os);
            }
        }

        try {
            if (!SystemProperties.isOs(Os.Windows)) {
                // 0600 is octal: owner read and write, no access for group or others. It is
                // skipped on Windows, and a failure is only logged.
                PosixFileCommands.chmod(file, 0600);
            }
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception chmoding identity " + e, e);
            log.warn(d.getMessage(), d);
        }
        return true;
    }

    /**
     * With all, deletes the identity files for the current configuration and OS and generates a
     * new guid but does not save it; the next mutator writes it. Without all, it keeps the guid
     * and saves the cleared fields at once.
     */
    public void clean(boolean all) {
        log.info("CLEANING GUID");
        System.out.println("CLEANING GUID");
        String idFile = this.app.getConfig().servicePeer.identityFile.getValue();
        if (all) {
            if (LangUtils.hasValue(idFile)) {
                cleanFile(idFile);
            } else if (SystemProperties.isOs(Os.Windows)) {
                cleanLocations(WINDOWS_LOCATION);
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                cleanLocations(OLD_MAC_LOCATION);
                String location = CommonFolders.getLibrary(CPService.getAppBaseName());
                cleanLocations(location);
            } else if (SystemProperties.isOs(Os.Linux)) {
                cleanLocations(LINUX_LOCATION);
                String userHome = SystemProperties.getOptional("user.home", "~");
                if (LangUtils.hasValue(userHome)) {
                    String location = userHome + "/" + LINUX_HOME_LOCATION;
                    cleanLocations(location);
                }
            } else if (SystemProperties.isOs(Os.Solaris)) {
                cleanLocations(SOLARIS_LOCATION);
            }
            this.guid = Computer.generateId();
        }
        // Only dataKey and secureDataKey are cleared here. securityKeyType and transportKeyPair
        // keep their values in both modes.
        cleanKeys();
        this.username = null;
        this.orgName = null;
        this.authDate = null;

        if (!all) {
            save();
        }
        log.info("GUID reset to generated value. guid=" + this.guid);
    }

    public void cleanKeys() {
        this.dataKey = null;
        this.secureDataKey = null;
    }

    /**
     * Takes a folder and deletes only the identity file inside it, not the folder.
     */
    private static void cleanLocations(String location) {
        cleanFile(location + "/" + FILENAME);
    }

    /**
     * A missing file is skipped silently. Delete results go to both the log and standard output.
     */
    private static void cleanFile(String filename) {
        try {
            File file = new File(filename);
            if (file.exists()) {
                boolean deleted = FileUtility.deleteAll(file);
                if (deleted) {
                    log.info("DELETED file=" + filename);
                    System.out.println("DELETED file=" + filename);
                } else {
                    log.warn("FAILED to delete file=" + filename);
                    System.out.println("FAILED to delete file=" + filename);
                }
            }
        } catch (Exception e) {
            log.warn("" + e.getMessage(), e);
        }
    }

    /**
     * Tells where the current guid came from: config, a file path, NEW, or forced with a reason.
     * It is never written to the identity file.
     */
    public String getOrigin() {
        return this.origin;
    }

    @Override
    public String toString() {
        // Unboxes guid, so it relies on the constructor having set it.
        return new Long(this.guid).toString();
    }

    /**
     * Logs each field. Any exception is caught and logged, so calling this never throws.
     */
    public void log() {
        try {
            log.info("ComputerUniqueId.guid=" + getGuid());
            log.info("ComputerUniqueId.authDate=" + getAuthDate());
            log.info("ComputerUniqueId.username=" + getUsername());
            log.info("ComputerUniqueId.securityKeyType=" + getSecurityKeyType());
            // Key material is never written to the log, only its presence
            if (getDataKey() != null) {
                log.info("ComputerUniqueId.dataKey=set");
            }
            if (getSecureDataKey() != null) {
                log.info("ComputerUniqueId.secureDataKey=set");
            }
            // Only a checksum of the public key is logged.
            if (this.transportKeyPair != null) {
                log.info("ComputerUniqueId.transportPublicKey=" + RSAKeyUtility.getChecksum(this.transportKeyPair.getPublic()));
            }
            log.info("ComputerUniqueId.orgName=" + getOrgName());
            log.info("ComputerUniqueId.origin=" + getOrigin());
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
