package com.renrilin.backup.manifest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The versions of a file read from its stored file history, without the block lists (for the
 * queries and restores that only need the versions).
 */
public class VersionHistory extends AFileHistory {

    private static final long serialVersionUID = 2779637106283891305L;

    /** Oldest first, as stored. */
    private final List<Version> versions = new ArrayList<Version>();

    public VersionHistory(byte[] bytes) throws IOException {
        Init init = super.init(bytes);
        ByteBuffer buf = init.buf;
        while (buf.hasRemaining()) {
            versions.add(new Version(new VersionData(init.dataFormatVersion, buf)));
        }
    }

    /** @return the version at exactly this time, or null */
    public Version getVersion(long timestamp) {
        for (Version v : versions) {
            if (v.getTimestamp() == timestamp) {
                return v;
            }
        }
        return null;
    }

    /** @return the last version at or before this time, or null */
    public Version getClosestVersion(long timestamp) {
        Version closest = null;
        for (Version v : versions) {
            if (v.getTimestamp() <= timestamp && (closest == null || v.getTimestamp() > closest.getTimestamp())) {
                closest = v;
            }
        }
        return closest;
    }

    /** @return the last version at or before this time that is not a deletion, or null */
    public Version getClosestNonDeletedVersion(long timestamp) {
        Version closest = null;
        for (Version v : versions) {
            if (!v.isDeleted() && v.getTimestamp() <= timestamp && (closest == null || v.getTimestamp() > closest.getTimestamp())) {
                closest = v;
            }
        }
        return closest;
    }

    public Collection<Version> getAllVersions() {
        return new ArrayList<Version>(versions);
    }
}
