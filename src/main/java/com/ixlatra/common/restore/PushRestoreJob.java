/*
 * Wraps an existing restore job as a push-restore job that also carries a secure key, a target
 * computer and the OS names and versions of the originating and accepting endpoints. Callers get
 * one only through wrap, which runs the private constructor with the source job's restore, user,
 * source and target ids, then calls the inherited copy with that job, then requires a push restore
 * packet. Every field is final, so after wrap only the target id can change, through
 * overrideTargetId.
 */
package com.ixlatra.common.restore;

import com.ixlatra.common.Computer;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.utils.ByteArray;

import java.util.Map;
import java.util.Objects;

public class PushRestoreJob extends RestoreJob {

    /**
     * A fixed serialVersionUID keeps serialized jobs readable; changing it makes Java
     * serialization reject jobs written with the old value.
     */
    private static final long serialVersionUID = 1438737945851884495L;

    /**
     * Wraps the given RestoreJob with a PushRestoreJob.
     */
    public static PushRestoreJob wrap(RestoreJob job, ByteArray secureKey, Computer targetComputer,
                                      String originalEndpointOsName,
                                      String originalEndpointOsVersion,
                                      String acceptingEndpointOsName,
                                      String acceptingEndpointOsVersion
    ) {
        PushRestoreJob prj = new PushRestoreJob(job, secureKey, targetComputer,
                                                originalEndpointOsName,
                                                originalEndpointOsVersion,
                                                acceptingEndpointOsName,
                                                acceptingEndpointOsVersion
        );
        prj.copy(job);
        // Throws NullPointerException when getPushRestorePacket returns null, so wrap never hands
        // back a job without one; the check runs after copy(job), so it sees the job as copied.
        Objects.requireNonNull(prj.getPushRestorePacket());
        return prj;
    }

    /*
     * State
     */
    private final ByteArray secureKey;
    /**
     * Neither secureKey nor targetComputer is null-checked by wrap or the constructor, so their
     * getters can return null.
     */
    private final Computer targetComputer;

    /*
     * Options
     */
    @Deprecated
    private final PushRestoreStrategy pushRestoreStrategy = null;

    /**
     * No field of this class ever holds a value of this enum, since pushRestoreStrategy is final
     * and initialized to null.
     */
    @Deprecated
    public enum PushRestoreStrategy {
        ORIGINAL_LOCATION, TARGET_DIRECTORY;
    }

    /**
     * Final and set to null at declaration, so it is always null; the same holds for
     * filePermissionsStrategy.
     */
    @Deprecated
    private final ExistingFilesStrategy existingFilesStrategy = null;

    @Deprecated
    public enum ExistingFilesStrategy {
        OVERWRITE_ORIGINAL, RENAME_ORIGINAL;
    }

    @Deprecated
    private final FilePermissionsStrategy filePermissionsStrategy = null;

    @Deprecated
    public enum FilePermissionsStrategy {
        CURRENT, ORIGINAL;
    }

    /**
     * Name of the Operating System where the backup session that is being restored to originated.
     */
    private final String originalEndpointOsName;

    /**
     * Version of the Operating System where the backup session that is being restored to originated.
     */
    private final String originalEndpointOsVersion;

    /**
     * Name of the Operating System where the client receiving the restore is located.
     */
    private final String acceptingEndpointOsName;

    /**
     * Version of the Operating System where the client receiving the restore is located.
     */
    private final String acceptingEndpointOsVersion;

    private PushRestoreJob(RestoreJob job,
                           ByteArray secureKey,
                           Computer targetComputer,
                           String originalEndpointOsName,
                           String originalEndpointOsVersion,
                           String acceptingEndpointOsName,
                           String acceptingEndpointOsVersion
    ) {
        // The superclass receives only these four ids from job.
        super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
        this.secureKey = secureKey;
        this.targetComputer = targetComputer;
        this.originalEndpointOsName = originalEndpointOsName;
        this.originalEndpointOsVersion = originalEndpointOsVersion;
        this.acceptingEndpointOsName = acceptingEndpointOsName;
        this.acceptingEndpointOsVersion = acceptingEndpointOsVersion;
    }

    public ByteArray getSecureKey() {
        return secureKey;
    }

    public Computer getTargetComputer() {
        return targetComputer;
    }

    public String getOriginalEndpointOsName() {
        // These four OS getters turn a null field into an empty string, so callers never receive
        // null from them.
        return originalEndpointOsName == null ? "" : originalEndpointOsName;
    }

    public String getOriginalEndpointOsVersion() {
        return originalEndpointOsVersion == null ? "" : originalEndpointOsVersion;
    }

    public String getAcceptingEndpointOsName() {
        return acceptingEndpointOsName == null ? "" : acceptingEndpointOsName;
    }

    public String getAcceptingEndpointOsVersion() {
        return acceptingEndpointOsVersion == null ? "" : acceptingEndpointOsVersion;
    }

    /**
     * Replaces the target id that the constructor took from the source job; only the superclass
     * value changes.
     */
    public void overrideTargetId(long targetId) {
        super.setTargetId(targetId);
    }

    @Override
    protected void toString(StringBuilder b) {
        // Appends the target computer after the superclass fields, and leaves out the secure key
        // and the OS strings.
        super.toString(b);
        b.append(", targetComputer=").append(targetComputer);
    }
}
