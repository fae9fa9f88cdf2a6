/*
 * Keeps a string snapshot of two values from a ServiceConfig, its config date and its backup set
 * ids, and writes debug lines comparing that snapshot with a newer config. The constructor takes
 * the first snapshot. reportDeltaAndUpdate logs the differences and then replaces the snapshot,
 * reportDelta only logs, and reportCurrent prints the snapshot as it stands. Every public method
 * returns at once when debug logging is off, and each one synchronizes on the instance, which
 * guards the snapshot map.
 */
package com.ixlatra.common.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

/**
 * Detects and logs changes to the local ServiceConfig. A snapshot of selected values is kept and, when a new
 * config is reported, the differences between the old and new values are written to the debug log.
 *
 * This class is INTENTIONALLY thread safe.
 */
public class ServiceConfigChangeLogger {

    private static final Logger log = LoggerFactory.getLogger(ServiceConfigChangeLogger.class, "ServiceConfig:: ");

    /**
     * Holds the snapshot keyed by KEY_CONFIG_DATE_MS and KEY_BACKUP_SETS, and stays empty if debug
     * was off when the constructor ran.
     */
    @GuardedBy("this")
    private final Map<String, String> currentConfigState = new HashMap<>();

    private final String tag;
    private final LogFacade logFacade;

    static final String KEY_CONFIG_DATE_MS = "ConfigDateMs";
    static final String KEY_BACKUP_SETS = "BackupSets";

    public ServiceConfigChangeLogger(ServiceConfig serviceConfig, String tag) {
        this(serviceConfig, tag, new LogFacade());
    }

    public ServiceConfigChangeLogger(ServiceConfig serviceConfig, String tag, LogFacade logFacade) {
        Objects.requireNonNull(serviceConfig);
        this.tag = tag;
        this.logFacade = logFacade;

        // With debug off nothing is captured, so a later reportDelta compares against an empty map
        // and logs nothing until reportDeltaAndUpdate fills it.
        if (this.logFacade.isDebugEnabled()) {
            populateValuesInfo(serviceConfig, currentConfigState);
        }
    }

    public synchronized void reportDeltaAndUpdate(ServiceConfig newServiceConfig, String event) {
        if (!logFacade.isDebugEnabled()) {
            return;
        }

        reportDelta(newServiceConfig, event);

        // Clearing first keeps the snapshot to exactly the keys of the new config; the reportDelta
        // call above re-enters the same lock.
        currentConfigState.clear();
        populateValuesInfo(newServiceConfig, currentConfigState);
    }

    public synchronized void reportCurrent(String event) {
        if (!logFacade.isDebugEnabled()) {
            return;
        }

        // Keys are sorted so the output order is stable, e.g. "BackupSets: [3, 7] , ConfigDateMs:
        // ...".
        String fields =
            currentConfigState
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> String.format("%s: %s ", e.getKey(), e.getValue()))
                .collect(Collectors.joining(", "));

        logFacade.debug(String.format("ServiceConfig for %s as of %s: %s", tag, event, fields));
    }

    /**
     * Main method for reporting the delta between the current service config state and the given config.
     */
    public synchronized void reportDelta(ServiceConfig newServiceConfig, String event) {
        if (!logFacade.isDebugEnabled()) {
            return;
        }

        Objects.requireNonNull(newServiceConfig);
        Map<String, String> newMap = new HashMap<>();
        populateValuesInfo(newServiceConfig, newMap);

        // Both maps are filled by populateValuesInfo, so each snapshot key also exists in newMap
        // and get does not return null here; the values compared are strings.
        boolean anyChanges =
            currentConfigState
                .keySet()
                .stream()
                .anyMatch(key -> !newMap.get(key).equals(currentConfigState.get(key)));

        if (anyChanges) {
            // Lists every field, changed or not, as old -> new, e.g. "BackupSets: [3] -> [3, 7],
            // ConfigDateMs: ... -> ...".
            String fields = currentConfigState
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> String.format("%s: %s -> %s", e.getKey(), e.getValue(), newMap.get(e.getKey())))
                .collect(Collectors.joining(", "));

            logFacade.debug(String.format("ServiceConfig for %s changed by %s: %s", tag, event, fields));
        }
    }

    private void populateValuesInfo(ServiceConfig serviceConfig, Map<String, String> map) {
        // A missing holder or value becomes the literal "null", so the stored string is never null
        // and equals() can compare it.
        String configDate =
            (serviceConfig.configDateMs != null && serviceConfig.configDateMs.getValue() != null)
                ? new Date(serviceConfig.configDateMs.getValue()).toString() : "null";

        map.put(KEY_CONFIG_DATE_MS, configDate);

        // Ids appear in the order values() yields them, so sets 3 and 7 become "[3, 7]".
        List<Long> backupSetIds =
            serviceConfig
                .serviceBackup.backup.backupSets
                .values()
                .stream()
                .map(bs -> bs.getId())
                .collect(Collectors.toList());

        map.put(KEY_BACKUP_SETS, Arrays.toString(backupSetIds.toArray()));
    }

    /**
     * Wraps the logger so that its isDebugEnabled() and debug() behaviors can be stubbed for testing.
     */
    static class LogFacade {

        public boolean isDebugEnabled() {
            return log.isDebugEnabled();
        }

        public void debug(String text) {
            log.debug(text);
        }
    }
}
