package com.renrilin.backup.identity;

/**
 * Extensions to the {@link Identity} used in the backup process.
 */
public interface IBackupIdentity extends Identity {

    boolean isCpc();

    boolean isHosted();

    boolean isTarget();

    boolean isSource();

    /** The manifest path, if available. */
    String getManifestPath();

    void setManifestPath(String manifestPath);

    long getAllotted();

    boolean isAllottedForAllRelated();

    /**
     * Sets the allotment and its scope together; both are read back through getAllotted and
     * isAllottedForAllRelated.
     */
    void setAllotted(long allotted, boolean forAllRelated);

    Long getParentGuid();

    boolean isChild();

    /** Return the guid for the source component of the backup process. */
    Long getSourceGuid();
}
