/*
 * Builds a plain-text diagnostic report in the inherited builder. It writes environment and
 * application paths first, and once the service is past startup adds authorization and license
 * state, users and computers, outbound backup settings per backup set, destination and source
 * progress, host network, memory and disk, and finally the whole configuration as XML.
 * writeDetails drives the report and calls the private helpers computer and user, which each
 * append one entry without a line break, so the caller appends NEWLINE after each one.
 * getConfManifestPath resolves the manifest folder shown for child destinations.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.AppLogWriter;
import com.renrilin.net.Network;
import com.renrilin.os.DiskSpace;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Print basic information about the environment to the log file.
 * 
 */
public class CPServiceAppLogWriter extends AppLogWriter {

    /**
     * Service whose config, model, backup controller and identity objects are read each time the
     * report is written; set once by the constructor.
     */
    private final CPService app;

    public CPServiceAppLogWriter(CPService app) {
        this.app = app;
    }

    /**
     * Appends the full report to the inherited builder and returns the log folder path on both
     * exits: the early return while the service is starting, and the end of the report.
     */
    @Override
    protected String writeDetails() throws Exception {
        // Local alias for the inherited builder; the helper methods append to the same builder, so
        // their output lands in order between the lines written here.
        final StringBuilder out = builder;

        // ///////////////////////////////////////
        // gather up all the information that we will need
        final long NOW = Time.getNowInMillis();
        // bc, taken from the service backup section, supplies the cache and manifest paths, CPU
        // throttles, backup sets and maintenance intervals printed below.
        final ServiceConfig conf = app.getConfig();
        final BackupConfig bc = conf.serviceBackup.backup;
        final ComputerUniqueId appguid = app.getComputerUniqueId();

        final String os = SystemProperties.getOsDetails();
        final String jvm = SystemProperties.getJvmDetails();
        // the GUID
        String guid = String.format("%s from %s", appguid, appguid.getOrigin());
        // the log path
        final String logPath = CpsFolders.getLogFolder();
        // Class Path
        // return all the jars used in the service
        ClassLoader sysloader = ClassLoader.getSystemClassLoader();
        // The system class loader's URLs list every jar on the class path; since Java 9 it is no
        // URLClassLoader, and java.class.path lists them.
        final String classPath = sysloader instanceof URLClassLoader ? Arrays.toString(((URLClassLoader) sysloader)
                .getURLs()) : System.getProperty("java.class.path");

        // ///////////////////////////////////////
        // ok now write out the log.

        // System
        out.append(LINE);
        line("DateTime    ", new Date());
        line("OS          ", os);
        line("JVM         ", jvm);
        // Default locale name rendered in English, so the log reads the same on any machine,
        // followed by the JVM's user.timezone property.
        line("Locale      ", Locale.getDefault().getDisplayName(Locale.ENGLISH) + ", "
                + System.getProperty("user.timezone"));
        line("User        ", System.getProperty("user.name") + ", " + System.getProperty("user.home"));
        out.append(NEWLINE);

        // Application
        line("Application ", CPService.getAppBaseName());
        line("CPVERSION   ", CPVersion.asString());
        line("CPGUID      ", guid);
        line("OrgType     ", conf.orgType.get());
        line("WorkingDir  ", System.getProperty("user.dir"));
        line("LogDir      ", logPath);
        // The conf path is made absolute, so a relative setting shows where it resolved against
        // the working directory printed above.
        String dataDir = new File(conf.getConfPath()).getAbsolutePath();
        line("AppDataDir  ", dataDir);
        String cachePath = bc.cachePath.getValue();
        line("CacheDir    ", cachePath);
        String archiveDir = bc.manifestPath.getValue();
        line("ArchiveDir  ", archiveDir);
        line("Args        ", ArrayUtils.toString(app.getStartArgs()));
        line("LibraryPath ", System.getProperty("java.library.path"));
        line("ClassPath   ", classPath);

        // Everything below reads the model and backup controller, so while the service is starting
        // the report stops after the environment and application sections.
        if (app.isStarting()) {
            return logPath;
        }

        final ServiceModel model = app.getModel();
        final BackupController backup = app.getBackupController();

        // ///////////////////////////////////////
        header("LICENSE", true);

        line("ServiceModel.authorized        ", model.isAuthorized());
        // License details are written only for an authorized model; the consumer branch adds name
        // and key, and product and expiry only when the social network is not empty.
        if (model.isAuthorized()) {
            line("ServiceModel.authRules         ", model.getAuthRules());
            if (conf.orgType.isConsumer()) {
                final CPLicense license = (CPLicense) model.getLicense();
                line("ServiceModel.license.name   ", license.getName());
                line("ServiceModel.license.key       ", license.getKey());
                if (!model.getSocial().isEmpty()) {
                    line("ServiceModel.cpcLicense.product", license.getType());
                    if (license.getExpireDate() != null) {
                        String date = CPFormatter.formatDate(new Date(license.getExpireDate()));
                        String duration = "";
                        String d;
                        // The elapsed time is always taken as a positive span. If the license
                        // expired, NOW minus expiry gives the time since expiry under "ago";
                        // otherwise expiry minus NOW gives the time left, so an expiry 172,800,000
                        // ms after NOW passes two days to "remaining".
                        if (license.isExpired()) {
                            d = Time.getLoggingElapsedTimeShortString(NOW - license.getExpireDate());
                            duration = "(" + CPText.getString("ago", d) + ")";
                        } else {
                            d = Time.getLoggingElapsedTimeShortString(license.getExpireDate() - NOW);
                            duration = "(" + CPText.getString("remaining", d) + ")";
                        }
                        line("ServiceModel.cpcLicense.expires", date + " " + duration);
                        if (license.getContinueDate() != null) {
                            line("ServiceModel.cpcLicense.continueDate", license.getContinueDate());
                        }
                    }
                }
            }
            // The license object itself is printed for every authorized org type, after any
            // consumer-specific lines.
            line("ServiceModel.license           ", model.getLicense());
        }

        // ///////////////////////////////////////
        header("SOCIAL NETWORK", true);

        header("USERS", false);
        // This service's own user is printed first; the loop below skips the entry with the same
        // user ID, so it is not listed twice.
        final User myUser = app.getMyUser();
        user(myUser);
        out.append(NEWLINE);
        List<User> users = model.getSocial().getUsers();
        for (User user : users) {
            if (user.getUserId() != myUser.getUserId()) {
                user(user);
                out.append(NEWLINE);
            }
        }

        header("COMPUTERS", false);
        // Same pattern for computers: this computer first, then every other social-network
        // computer whose GUID differs from it.
        final Computer myComputer = app.getMyComputer();
        computer(myComputer);
        out.append(NEWLINE);
        List<Computer> computers = model.getSocial().getComputers();
        for (Computer c : computers) {
            if (c.getGuid() != myComputer.getGuid()) {
                computer(c);
                out.append(NEWLINE);
            }
        }

        // ///////////////////////////////////////
        header("OUTBOUND BACKUP", true);
        line("backupEnabled                 ", backup.isBackupEnabled());
        // The not-ready code is looked up only when backup is disabled, to explain why.
        if (!backup.isBackupEnabled()) {
            final BackupNotReadyCode backupDisabledCode = backup.getBackupNotReadyCode();
            line("backupDisabledCode            ", backupDisabledCode);
        }

        // Network rates are in KB/s; the high rate applies while the user is away and the low rate
        // while the user is present, with separate values for LAN traffic.
        line("highBandwidthRate             ", conf.serviceBackup.highBandwidthRate + " KB/s (network throttle, user away)");
        line("lowBandwidthRate              ", conf.serviceBackup.lowBandwidthRate + " KB/s (network throttle, user present)");
        line("lanHighBandwidthRate          ", conf.serviceBackup.lanHighBandwidthRate + " KB/s (network throttle, user away)");
        line("lanLowBandwidthRate           ", conf.serviceBackup.lanLowBandwidthRate + " KB/s (network throttle, user present)");

        line("idleThrottleRate              ", bc.idleThrottleRate + " (cpu throttle, user away)");
        line("activeThrottleRate            ", bc.activeThrottleRate + " (cpu throttle, user present)");
        // One block of settings is written per configured backup set.
        List<BackupSetConfig> sets = bc.backupSets.values();
        for (BackupSetConfig set : sets) {
            header("BACKUP SET " + set.getId(), false);

            line("backupPaths                   ", set.backupPaths.pathSet.getValue());
            line("backupPaths.lastModified      ", new Date(set.backupPaths.lastModified.getValue()));
            // Scan state needs a set-up backup controller; "NA" marks a set with no scan stats
            // yet, and totals are printed only when no scan is in progress.
            if (backup.isSetUp()) {
                ScanStats scanStats = backup.getBackupSetsManager().getScanStats(set.getId());
                line("scanning                      ", scanStats != null ? scanStats.isScanning() : "NA");
                line("checkingForDeletes            ", scanStats != null ? scanStats.isCheckingForDeletes() : "NA");
                if (scanStats != null && !scanStats.isScanning()) {
                    line("totalFiles                    ", scanStats.getTotalFiles());
                    line("totalSize                     ", Formatter.getFileSizeString(scanStats.getTotalSize()));
                }
            }
            // The retention policy's backup frequency is reported under the watcher no-activity
            // label.
            line("watcherNoActivityInterval     ", dur(set.retentionPolicy.backupFrequency) + " (backup frequency)");
            line("backupOpenFiles               ", set.backupOpenFiles);
            line("backupRunWindow               ", set.backupRunWindow);
            line("scanInterval                  ", dur(set.scanInterval));
            line("scanTime                      ", set.scanTime);
            line("compression                   ", set.compression);
            line("encryptionEnabled             ", set.encryptionEnabled);
            line("dataDeDuplication             ", set.dataDeDuplication);
            line("keepDeleted                   ", set.retentionPolicy.keepDeleted);
            line("keepDeletedMinutes            ", durMin(set.retentionPolicy.keepDeletedMinutes));
            line("versionLastWeekInterval       ", durMin(set.retentionPolicy.versionLastWeekInterval));
            line("versionLastNinetyDaysInterval ", durMin(set.retentionPolicy.versionLastNinetyDaysInterval));
            line("versionLastYearInterval       ", durMin(set.retentionPolicy.versionLastYearInterval));
            line("versionPrevYearsInterval      ", durMin(set.retentionPolicy.versionPrevYearsInterval));
        }

        header("DESTINATIONS", true);

        // Raw list of destinations; each element is cast to BackupClient as it is read.
        List targets = backup.getBackupClients();
        final Iterator iter = targets.iterator();
        while (iter.hasNext()) {
            final BackupClient target = (BackupClient) iter.next();

            header("DESTINATIONS", false);
            Computer c = model.getSocial().getComputer(target.getTargetId());
            // Only destinations that the social network knows and flags as a target are printed;
            // child computers also get the manifest path resolved from the configuration.
            if (c != null && c.isTarget()) {
                computer(c);
                if (c.isChild()) {
                    builder.append(", manifest=").append(getConfManifestPath(c));
                }
                // cache= shows the manifest folder that the client's manifest manager actually
                // uses.
                builder.append(", cache=").append(target.getManifestMgr().getManifestPath());
                if (backup.isSetUp()) {
                    BackupClientStats stats = target.getStats();
                    if (stats != null) {
                        Collection<FileTodoStats> allFileTodoStats = stats.getAllFileTodoStats();
                        for (FileTodoStats fts : allFileTodoStats) {
                            ScanStats scanStats = backup.getBackupSetsManager().getScanStats(fts.getBackupSetId());
                            if (scanStats != null) {
                                // One progress line per backup set with scan stats; a ratio of
                                // 0.25 is multiplied by 100 and appended as "25.0% complete".
                                double r = CPClientRule.getBackupCompletedRatio(Optional.ofNullable(scanStats), fts);
                                out.append(NEWLINE);
                                out.append(" - setId=").append(fts.getBackupSetId()).append(": ").append(r * 100).append(
                                        "% complete");
                            }
                        }
                    }
                }
                out.append(NEWLINE);
            }
        }

        header("INBOUND BACKUP", true);
        line("listenForBackup     ", conf.servicePeer.listenForBackup);
        line("maintenanceInterval ", dur(bc.maintenanceInterval));
        line("verifyBlocksInterval", dur(bc.verifyBlocksInterval));
        line("listen              ", conf.location);
        line("manifestPath        ", bc.manifestPath + " (default location)");
        header("SOURCES", false);
        List<BackupServer> sources = backup.getBackupServers();
        for (BackupServer s : sources) {
            Computer c = model.getSocial().getComputer(s.getSourceId());
            if (c != null && c.isSource()) {
                computer(c);
                // Source progress is written only when some bytes were scanned, so the ratio below
                // never has a zero denominator.
                if (backup.isSetUp() && s.getStats() != null && s.getStats().getNumBytesScanned() > 0) {
                    BackupServerStats stats = s.getStats();
                    // Completed bytes are scanned bytes minus remaining bytes. With 1000 scanned
                    // and 1200 remaining the difference is -200, so it is clamped to 0; the ratio
                    // is also capped at 1, so the output never exceeds 100%.
                    long size = stats.getNumBytesScanned() - stats.getNumRemainingSourceBytesAdjustedWithTodo();
                    // the completed size can come out negative, so clamp it at zero
                    long completedSize = Math.max(size, 0);
                    double r = Math.min(MathUtils.getRatio(completedSize, stats.getNumBytesScanned()), 1);
                    out.append(", " + r * 100).append("% complete");
                    out.append(", manifest=").append(s.getManifestMgr().getManifestPath());
                }
                out.append(NEWLINE);
            }
        }

        // ///////////////////////////////////////
        header("SYSTEM (network, memory, disk, etc)", true);
        line("localHostAddress", Network.getComputerHostAddress());
        line("memory          ", SystemProperties.getMemoryDetails());
        // Free space is reported for the system root: C:\ on Windows, / everywhere else.
        if (SystemProperties.isOs(Os.Windows))
            line("diskSpace       ", DiskSpace.getDiskSpace(new File("C:\\")));
        else
            line("diskSpace       ", DiskSpace.getDiskSpace(new File("/")));

        // ///////////////////////////////////////
        header("CONFIG FILE", true);
        // write the XML directly
        final String xmlString = conf.toXmlString();
        // The config XML is written as is, followed by a blank line that ends the report.
        out.append(xmlString).append(NEWLINE).append(NEWLINE);

        return logPath;
    }

    /**
     * Appends one computer entry: GUID and display name, then SELF, OWN, CPC or the owning user
     * ID. A child of one's own computers is tagged FOLDER and the method returns there, leaving
     * out addresses and connection state.
     */
    private void computer(Computer c) {
        builder.append(c.getGuid()).append(", ").append(c.getDisplayName());
        if (c.isSelf()) {
            builder.append(", SELF");
        } else if (c.isOwn()) {
            if (c.isChild()) {
                builder.append(", FOLDER");
                return;
            } else {
                builder.append(", OWN");
            }
        } else if (c.isCpc()) {
            builder.append(", CPC");
        } else {
            builder.append(", userId=").append(c.getUserId());
        }
        builder.append(", private=").append(c.getFullAddress());
        if (c.getPublicLocation() != null) {
            builder.append(", public=").append(c.getPublicLocation().getFullAddress());
        }
        if (c.isConnected()) {
            // Connection duration is the current time minus the time the connection started.
            builder.append(", connectedFor=").append(Time.getLoggingElapsedTimeShortString(Time.getNowInMillis() - c.getConnectedTimeInMillis()));
        } else {
            builder.append(", disconnectCode=").append(c.getDisconnectedCode());
        }
    }

    /**
     * Appends one user entry and tags it SELF or CPC by comparing its ID with the IDs looked up on
     * each call.
     */
    private void user(User u) {
        final int cpcUserId = app.getCPC().getUserId();
        final int myUserId = app.getMyUser().getUserId();
        builder.append(u.getUserId()).append(", ").append(u.getUsername());
        if (u.getUserId() == myUserId) {
            builder.append(", SELF");
        } else if (u.getUserId() == cpcUserId) {
            builder.append(", CPC");
        }
        builder.append(", ").append(u.getDisplayName()).append(", org=").append(u.getOrgId()).append("-").append(u.getOrgName());
        // The email is added only when it differs from the username, to avoid printing the same
        // value twice.
        if (!LangUtils.equals(u.getUsername(), u.getEmail())) {
            builder.append(", ").append(u.getEmail());
        }
        if (LangUtils.hasValue(u.getNickname())) {
            builder.append(", nickname=").append(u.getNickname());
        }
        long offered = u.getOfferedBytes();
        // Offered bytes are printed only when the value is zero or more; a negative value leaves
        // the field out.
        if (offered >= 0) {
            builder.append(", offeredBytes=").append(Formatter.getFileSizeString(u.getOfferedBytes()));
        }
    }

    /**
     * Resolves the manifest folder for a computer in order: its own computer config, then its
     * user's config, then the service-wide backup manifest path. A missing or empty value at one
     * level falls through to the next.
     */
    private String getConfManifestPath(Computer computer) {
        final ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            final UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }
}
