/*
 * Response describing a copy job with its start time, its archive properties and whether the
 * source was missing. setJob records the job's start time separately. fromObject writes that
 * stored time back onto the copied job, so the job's start time follows the message's value.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

import java.util.Properties;

public class CopyJobResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4443486194575923030L;

    private CopyJob job = null;
    /**
     * Stays 0 until a non-null job is set or a received instance is copied.
     */
    private long startedInMillis = 0L;
    private boolean sourceMissing = false;
    private Properties archiveProperties = new Properties();

    public CopyJobResponseMessage() {
    }

    public CopyJob getJob() {
        return this.job;
    }

    public void setJob(final CopyJob job) {
        this.job = job;
        if (job != null) {
            this.startedInMillis = job.getStartedInMillis();
        }
    }

    @Override
    public long getRemoteId() {
        return -4443486194575923030L;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CopyJobResponseMessage msg = (CopyJobResponseMessage) o;
        this.job = msg.job;
        // Takes the received instance's Properties object by reference, unlike
        // setArchiveProperties, which copies entries.
        this.archiveProperties = msg.archiveProperties;
        this.sourceMissing = msg.sourceMissing;
        this.startedInMillis = msg.startedInMillis;
        if (this.job != null) {
            this.job.setStartedInMillis(msg.startedInMillis); // restore the job's start time
        }
    }

    @Override
    public String toString() {
        return super.toString() + this.job;
    }

    public void setArchiveProperties(final Properties archiveProperties) {
        // Copies the entries into the existing Properties, so later changes to the argument do not
        // reach this message. A null argument throws NullPointerException from putAll.
        this.archiveProperties.clear();
        this.archiveProperties.putAll(archiveProperties);
    }

    public Properties getArchiveProperties() {
        return this.archiveProperties;
    }

    public void setSourceMissing(final boolean sourceMissing) {
        this.sourceMissing = sourceMissing;
    }

    public boolean isSourceMissing() {
        return this.sourceMissing;
    }
}
