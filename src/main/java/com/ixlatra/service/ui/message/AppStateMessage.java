/*
 * Builds a JSON snapshot of service state for the tray. It covers status flags, version and config
 * values, backup sets keyed by id, computers keyed by guid, and outbound, inbound and restore
 * stats that StatsMessage helpers write into the open writer. buildMessage is the entry point: it
 * wraps the text in a message and swaps in a fixed error JSON if building throws.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.model.RestoreJobQueue;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.utils.SystemProperties;

import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Returns a JSON formatted string representing the current state of the application.
 */
public class AppStateMessage extends StringMessage implements IJsonTrayMessage {

    static final private long serialVersionUID = -7155481182470945659L;

    private static final Logger log = LoggerFactory.getLogger(AppStateMessage.class.getName());

    public AppStateMessage() {
    }

    /**
     * Only buildMessage creates messages with content, and this constructor takes the finished
     * JSON text.
     */
    private AppStateMessage(String json) {
        super(json);
    }

    public static AppStateMessage buildMessage(CPService app) {
        String json;
        try {
            json = toJSONString(app);
        } catch (final Throwable e) {
            log.warn("Exception getting app state, " + e.getMessage(), e);
            // The fallback holds only success=false and error="SYSTEM", so readers cannot expect
            // the other keys when success is false.
            json = "{\"success\":false,\"error\":\"SYSTEM\"}";
        }
        return new AppStateMessage(json);
    }

    private static String toJSONString(CPService app) throws JSONException {
        // These reads happen before the writer exists, and a failure here also ends in
        // buildMessage's fallback.
        final BackupStatsSummary ss = app.getBackupController().getBackupStatsSummary();
        final ServiceConfig conf = app.getConfig();
        final Enum reauthorizeError = app.getModel().getAppState().getReauthorizeError();
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter j = new JSONWriter(w);
            // JSONWriter requires keys and values to alternate inside object(). Every object() and
            // array() below must be closed in nesting order, or it throws JSONException.
            j.object();
            j.key("success").value(true);
            // On success, error is written as JSON null.
            j.key("error").value(null);

            j.key("authorized").value(app.getModel().isAuthorized());
            j.key("upgrading").value(app.isUpgrading());
            j.key("backupStatus").value(ss.getBackupStatus().name());
            j.key("appBaseName").value(CPService.getAppBaseName());
            j.key("versionName").value(CPVersion.getProductVersion());
            j.key("versionNumber").value(CPVersion.getVersion());
            j.key("resumeSystemTime").value(app.getBackupController().getSchedule().getResumeSystemTime());
            j.key("websiteHost").value(conf.servicePeer.centralConfig.websiteHost.getValue());
            // proClient is the inverse of orgType.isConsumer, and both productClass and orgType
            // carry orgType's value.
            j.key("proClient").value(!conf.orgType.isConsumer());
            j.key("productClass").value(conf.orgType.getValue());
            j.key("orgType").value(conf.orgType.getValue());
            j.key("locale").value(conf.serviceUI.locale.getValue());
            j.key("os").value(SystemProperties.getOs().getCode());
            // Written as null when no reauthorize error is recorded, otherwise as the enum
            // constant's name.
            j.key("reauthorizeError").value(reauthorizeError != null ? reauthorizeError.name() : null);

            // The alert flag is only raised when the desktop app is not connected
            final boolean alert = app.getModel().getAlerts().isNewDesktopAlert();
            final boolean cpdConnected = app.getUI().isConnected("CPD");
            // For example, a new alert with CPD connected gives false, while a new alert with CPD
            // not connected gives true.
            j.key("alert").value(!cpdConnected && alert);

            final List<BackupSetConfig> sets = conf.serviceBackup.backup.backupSets.values();
            // Each set becomes an entry keyed by its id string, holding id, name, priority,
            // whether its path set is empty, and an array of destination ids.
            j.key("sets").object();
            for (final BackupSetConfig set : sets) {
                j.key(set.getId().toString());
                j.object();
                j.key("id").value(set.getId());
                j.key("name").value(set.getName());
                j.key("priority").value(set.priority.getValue());
                j.key("pathSetIsEmpty").value(set.backupPaths.pathSet.isEmpty());
                // key and array return the same writer, so array and j are one object, and
                // endArray must come before the set's endObject.
                final JSONWriter array = j.key("destinations").array();
                final List<DestinationConfig> dests = set.destinations.values();
                for (final DestinationConfig dest : dests) {
                    array.value(dest.getId());
                }
                array.endArray();
                j.endObject();
            }
            j.endObject();

            // Computers keyed by guid
            final List<Computer> computers = app.getModel().getSocial().getComputers();
            j.key("computers").object();
            for (final Computer c : computers) {
                // Each computer is passed to the peer's updateComputer before being written as the
                // value under its guid.
                app.getPeer().updateComputer(c);
                j.key(Long.toString(c.getGuid()));
                j.value(c);
            }
            j.endObject();

            j.key("OutboundStats").object();
            final List<BackupClient> clients = app.getBackupController().getBackupClients();
            for (final BackupClient client : clients) {
                // The helper writes into j while the OutboundStats object is open, and it must
                // leave j at the same nesting for the endObject that follows.
                StatsMessage.addOutboundStats(j, app, client);
            }
            j.endObject();

            j.key("InboundStats").object();
            final List<BackupServer> servers = app.getBackupController().getBackupServers();
            for (final BackupServer server : servers) {
                // Same pattern for inbound stats, with one helper call per backup server.
                StatsMessage.addInboundStats(j, app, server);
            }
            j.endObject();

            j.key("RestoreStats").object();
            final RestoreJobQueue queue = app.getModel().getRestoreQueue();
            final List<RestoreJob> jobs = queue.list();
            for (final RestoreJob job : jobs) {
                // One helper call per queued restore job, using the list taken from the restore
                // queue.
                StatsMessage.addRestoreStats(j, app, job);
            }
            j.endObject();

            // Closes the root object, so any unbalanced nested call would already have thrown
            // JSONException.
            j.endObject();
        } finally {
            // Closing a StringWriter has no effect, so w.toString still returns the text after the
            // finally block.
            IOUtil.close(w);
        }
        return w.toString();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
