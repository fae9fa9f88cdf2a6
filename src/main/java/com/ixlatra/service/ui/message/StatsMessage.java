/*
 * Builds the JSON stats snapshot the service sends to the tray. buildMessage calls toJSONString,
 * which writes a header and then three keyed sections: outbound stats for each backup client,
 * inbound stats for each backup server, and restore stats for each queued restore job. Each add
 * method opens one object under its own key and must close it, because the shared JSONWriter only
 * produces valid output when object and endObject calls balance. Clients and servers whose
 * computer is unknown are left out, and any exception that escapes the build replaces the whole
 * snapshot with a fixed failure object.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Message from Service to Tray containing app stats.
 * Message contents are a JSON-formatted string.
 */

public class StatsMessage extends StringMessage implements IJsonTrayMessage {
    private static final long serialVersionUID = 4670319495574431170L;
    private static final Logger log = LoggerFactory.getLogger(StatsMessage.class.getName());

    public StatsMessage() {
    }

    /**
     * This constructor is private, so populated instances come only from buildMessage; the JSON
     * string becomes the StringMessage payload.
     */
    private StatsMessage(String json) {
        super(json);
    }

    /**
     * Catches any Throwable, including runtime exceptions from stats getters, logs it and sends a
     * fixed object with success false and error SYSTEM, so the tray always receives valid JSON;
     * partial output from a failed build is discarded.
     */
    public static StatsMessage buildMessage(CPService app) {
        String json;
        try {
            json = toJSONString(app);
        } catch (Throwable e) {
            log.warn("Exception getting app state, " + e.getMessage(), e);
            json = "{\"success\":false,\"error\":\"SYSTEM\"}";
        }
        return new StatsMessage(json);
    }

    /**
     * Key order in the output follows the call order here: success, error, backupStatus and
     * resumeSystemTime, then OutboundStats, InboundStats and RestoreStats. Each section is written
     * even when its list is empty, which yields {}.
     */
    private static String toJSONString(CPService app) throws JSONException {
        BackupController bc = app.getBackupController();
        BackupStatsSummary ss = bc.getBackupStatsSummary();

        StringWriter w = new StringWriter();
        try {
            JSONWriter j = new JSONWriter(w);

            // add header info
            j.object();
            j.key("success").value(true);
            // value(null) writes a JSON null, so a successful snapshot always has an error key.
            j.key("error").value(null);
            j.key("backupStatus").value(ss.getBackupStatus().name());
            j.key("resumeSystemTime").value(bc.getSchedule().getResumeSystemTime());
            // add the backupStats per client
            j.key("OutboundStats").object();
            final List<BackupClient> clients = bc.getBackupClients();
            for (BackupClient client : clients) {
                addOutboundStats(j, app, client);
            }
            j.endObject();
            // add the backupSummary per server
            j.key("InboundStats").object();
            final List<BackupServer> servers = bc.getBackupServers();
            for (BackupServer server : servers) {
                addInboundStats(j, app, server);
            }
            j.endObject();
            // add the restoreStats per restore job
            j.key("RestoreStats").object();
            RestoreJobQueue queue = app.getModel().getRestoreQueue();
            List<RestoreJob> jobs = queue.list();
            for (RestoreJob job : jobs) {
                addRestoreStats(j, app, job);
            }
            j.endObject();

            j.endObject(); // end overall object

        } finally {
            // Closing a StringWriter has no effect on its buffer, so toString below still returns
            // the full text.
            IOUtil.close(w);
        }

        return w.toString();
    }

    public static void addOutboundStats(JSONWriter j, CPService app, BackupClient c) throws JSONException {

        final BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;
        final BackupClientStats stats = c.getStats();
        // A client is matched to its computer by target id; an unknown target produces no entry at
        // all rather than an empty one.
        final Computer computer = app.getComputer(c.getTargetId());
        if (computer == null) {
            // no known computer for this target, skip its outbound stats
            return;
        }

        // Called for each known computer before any of its fields are read below.
        app.getPeer().updateComputer(computer);

        ArchiveMaintenanceStats archiveMaintStats = stats.getArchiveMaintenanceStats();
        ArchiveMaintenanceStats cacheMaintStats = stats.getCacheMaintenanceStats();
        // Based on the service's license
        final ILicense lic = app.getModel().getLicense();

        // The guid is written as a decimal string key because JSON keys must be strings; the same
        // guid is repeated as a number inside the object.
        j.key(Long.toString(computer.getGuid())).object();

        j.key("guid").value(computer.getGuid());
        j.key("backupReady").value(stats.isBackupReady());
        j.key("backingUp").value(stats.isBackingUp());
        j.key("outOfSpace").value(stats.isOutOfSpace());
        // Either maintenance stats object may be null; null counts as not running.
        j.key("maintaining").value(archiveMaintStats != null && archiveMaintStats.isRunning());
        j.key("maintainingCache").value(cacheMaintStats != null && cacheMaintStats.isRunning());
        j.key("validating").value(stats.isValidating());
        j.key("connected").value(computer.isConnected());
        j.key("remoteArchiveSize").value(stats.getRemoteManifestSize());
        j.key("completedRateInBytesPerSec").value(stats.getSessionCompletedRateInBytesPerSec());
        j.key("backupNotReadyCode").value(stats.getBackupNotReadyCode());
        j.key("disconnectedCode").value(computer.getDisconnectedCode().name());
        j.key("sendRateInBytesPerSec").value(stats.getSendRateInBytesPerSec());

        // subscriptionExpired appears only when the computer isCpc and the org type is consumer,
        // and it holds the negation of HOSTED backup authorization; readers must allow the key to
        // be missing.
        if (computer.isCpc() && app.getConfig().orgType.isConsumer()) {
            j.key("subscriptionExpired").value(!lic.isAuthorized(C42PermissionBackup.Backup.HOSTED));
        }
        final Collection<FileTodoStats> todoStats = stats.getAllFileTodoStats();
        // Writes one nested object per FileTodoStats, keyed by its backup set id, so a client with
        // several sets yields several entries.
        for (FileTodoStats fts : todoStats) {

            final BackupSetConfig set = sets.get(fts.getBackupSetId());
            // Scan stats may be null for a set; they are wrapped with Optional.ofNullable for the
            // rule helpers and read as not scanning when absent.
            final ScanStats ss = app.getBackupController().getBackupSetsManager().getScanStats(set.getId());
            final ServiceBackupConfig conf = app.getConfig().serviceBackup;
            final long nextBackup = CPClientRule.getNextBackup(fts, lic);
            final FileTodo sendingFts = fts.getSendingFileTodo();
            final FileTodo analyzingFts = fts.getAnalyzingFileTodo();

            j.key(set.getId().toString());
            j.object();
            j.key("setId").value(set.getId().toString());
            // The warning and severe thresholds come from the service config in minutes and are
            // narrowed to int before the status is computed.
            final CPRule.BackupStatus backupStatus = CPClientRule.getComputerBackupStatus(computer, set, Optional.ofNullable(ss), fts, lic,
                    conf.minutesUntilWarning.getValue().intValue(), conf.minutesUntilSevere.getValue().intValue());
            j.key("status").value(backupStatus.name());
            j.key("scanning").value(ss != null && ss.isScanning());
            j.key("selectedForBackup").value(fts.isSelectedForBackup());
            j.key("paused").value(fts.isPaused());
            final long remainingResumeInMillis = fts.getRemainingResumeInMillis();
            // A positive remaining pause becomes an absolute time: now at 1,000,000 ms plus 30,000
            // ms remaining gives a resumeTime of 1,030,000. Otherwise the string "0" is written,
            // which is a JSON string rather than a number.
            if (remainingResumeInMillis > 0) {
                final long resumeTime = Time.getNowInMillis() + remainingResumeInMillis;
                j.key("resumeTime").value(resumeTime);
            } else {
                j.key("resumeTime").value("0");
            }
            j.key("completedRatio").value(CPClientRule.getBackupCompletedRatio(Optional.ofNullable(ss), fts));
            j.key("nextBackupTime").value(nextBackup);
            j.key("lastBackupTime").value(fts.getLastBackupTimestamp());
            j.key("lastCompletedBackupTime").value(fts.getLastCompletedBackupTimestamp());
            j.key("sendingFileTodo").object();
            j.key("doneSending").value(sendingFts != null && sendingFts.isDoneSending());
            j.key("completionRatio").value(sendingFts != null ? sendingFts.getCompletionRatio() : 0d);
            j.key("file").value(getTodoFilename(sendingFts));
            j.endObject();
            j.key("analyzingFileTodo").object();
            j.key("doneAnalyzing").value(analyzingFts != null && analyzingFts.isDoneSending());
            j.key("completionRatio").value(analyzingFts != null ? analyzingFts.getCompletionRatio() : 0d);
            j.key("file").value(getTodoFilename(analyzingFts));
            j.endObject();
            // The estimate uses the client's session-wide completed rate, not a per-set rate.
            j.key("estimatedTimeRemainingInSec").value(fts.getEstimatedTimeRemaining(true,
                    stats.getSessionCompletedRateInBytesPerSec()));
            j.key("numRemainingFiles").value(CPRule.getRemainingFilesToBackup(Optional.ofNullable(ss), fts, true));
            j.key("numRemainingBytes").value(fts.getNumRemainingSourceBytesAdjustedWithTodo());
            j.key("numBytesScanned").value(fts.getNumBytesScanned());
            j.key("numFilesScanned").value(fts.getNumFilesScanned());
            final RunWindow window = set.backupRunWindow.getValue();
            // Starts as the raw start time, so that value is still sent if parsing fails.
            String timeValue = window.getStartTimeOfDay();
            boolean withinSchedule = true;
            try {
                // An always-run window counts as within schedule without calling within(). Because
                // this check runs before parsing, withinSchedule keeps its result even when the
                // parse below throws.
                if (!window.isAlwaysRun()) {
                    withinSchedule = window.within();
                }
                // The stored HH:mm value is reformatted in the default locale's short time style,
                // so 14:30 becomes 2:30 PM in a US locale.
                final Date d = Time.parseDateFromString("HH:mm", timeValue);
                final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                timeValue = df.format(d);
            } catch (ParseException e) {
                log.warn(e.getMessage(), e);
            }
            j.key("withinSchedule").value(withinSchedule);
            j.key("scheduledTime").value(timeValue);
            j.endObject();
        }
        // Closes the per-computer object opened under the guid key.
        j.endObject();
    }

    /**
     * Mirrors addOutboundStats for a server, looking up the computer by source id. It writes one
     * flat object per computer with no per-set breakdown and computes its own completed ratio.
     */
    public static void addInboundStats(JSONWriter j, CPService app, BackupServer s) throws JSONException {
        final BackupServerStats stats = s.getStats();
        final Computer computer = app.getComputer(s.getSourceId());
        if (computer == null) {
            // no known computer for this source, skip its inbound stats
            return;
        }
        app.getPeer().updateComputer(computer);
        ArchiveMaintenanceStats archiveMaintStats = stats.getArchiveMaintenanceStats();
        // Completed Ratio
        long size = stats.getNumBytesScanned() - stats.getNumRemainingSourceBytesAdjustedWithTodo();
        // Completed bytes are scanned minus remaining, clamped at 0. For example, scanned 1000 and
        // remaining 250 pass 750 and 1000 to getRatio, while remaining 1200 gives -200, which is
        // clamped to 0. The result is capped at 1.0, and zero scanned bytes gives 0.0 without
        // calling getRatio.
        long completedSize = Math.max(size, 0);
        long numBytesScanned = stats.getNumBytesScanned();
        double completedRatio;
        completedRatio = numBytesScanned > 0 ? Math.min(MathUtils.getRatio(completedSize, numBytesScanned), 1.0) : 0.0;

        j.key(Long.toString(computer.getGuid())).object();

        j.key("guid").value(computer.getGuid());
        j.key("backupReady").value(stats.isBackupReady());
        j.key("backingUp").value(stats.isBackingUp());
        j.key("scanning").value(stats.isScanning());
        j.key("outOfSpace").value(stats.isOutOfSpace());
        j.key("maintaining").value(archiveMaintStats != null && archiveMaintStats.isRunning());
        j.key("validating").value(stats.isValidating());
        j.key("connected").value(computer.isConnected());
        j.key("archiveSize").value(stats.getManifestSize());
        j.key("lastBackupTime").value(stats.getLastBackupTimestamp());
        j.key("completedRatio").value(completedRatio);
        j.key("numRemainingFiles").value(stats.getNumRemainingFilesToBackup());
        j.key("numRemainingBytes").value(stats.getNumRemainingSourceBytesAdjustedWithTodo());
        j.key("numFilesScanned").value(stats.getNumFilesScanned());
        j.key("numBytesScanned").value(stats.getNumBytesScanned());
        j.key("numFilesBackedUp").value(stats.getNumFilesBackedUp());
        j.key("receiveRateInBytesPerSec").value(stats.getReceiveRateInBytesPerSec());
        j.key("completedRateInBytesPerSec").value(stats.getSessionCompletedRateInBytesPerSec());
        j.key("backupNotReadyCode").value(stats.getBackupNotReadyCode());
        j.key("disconnectedCode").value(computer.getDisconnectedCode().name());

        j.endObject();
    }

    private static String getTodoFilename(FileTodo todo) {
        String filename = null;
        if (todo != null) {
            final BackupFile bfile = todo.getBackupFile();
            if (bfile != null) {
                File file = bfile.getSourceFile();
                if (file instanceof ResourceFile) {
                    file = ((ResourceFile) file).getActualFile();
                }
                filename = CPFormatter.getPath(file);
            }
        }
        return filename;
    }

    /**
     * Unlike the other sections, this makes no computer lookup, so every queued job gets an entry
     * keyed by its restore id; missing restore stats read as not restoring.
     */
    public static void addRestoreStats(JSONWriter j, CPService app, RestoreJob job) throws JSONException {
        final RestoreStats stats = app.getBackupController().getRestoreStats(job.getTargetId(), job.getSourceId());
        j.key(Long.toString(job.getRestoreId())).object();

        j.key("id").value(job.getRestoreId());
        j.key("targetGuid").value(job.getTargetId());
        j.key("sourceGuid").value(job.getSourceId());
        j.key("restoring").value(stats != null && stats.isRestoring());

        j.endObject();
    }

    /**
     * Reuses the serialization id as the remote message id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
