package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;

import java.util.Date;

/**
 * A queue of archive maintenance jobs (the system queue runs them when due, the user queue when
 * asked for).
 */
public interface IArchiveMaintenanceQueue {

    /** The user requested date that marks a job as required (the archive can't back up before it ran). */
    public static final Date REQUIRED_DATE = new Date(0L);

    public void start(boolean force);

    public void stop();

    public void addJob(long sourceGuid, long targetGuid, boolean priority, boolean required, DataKeyInfo dataKeyInfo);

    public boolean containsJob(long sourceGuid, long targetGuid);

    public boolean removePendingJob(long sourceGuid, long targetGuid);

    public boolean isRunningJob(long sourceGuid, long targetGuid);

    public boolean interruptJob(long sourceGuid, long targetGuid);

    public boolean cancelJob(long sourceGuid, long targetGuid);

    public void log();
}
