/*
 * Carries one backup query request, identified by source and target ids plus a file id. It takes
 * one of two forms. A normal query has a timestamp, a flag for including deleted files and
 * optional batching. An interrupt query is aimed at a query that is already running. Every request
 * field is final; only the error code can change after construction, and hasError reports whether
 * it has been set.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;

public class BackupQueryData implements Serializable {

  private static final long serialVersionUID = -4038104131497063355L;

  private final long sourceId;
  private final long targetId;
  private final FileId fileId;
  private final long timestamp;
  private final boolean includeDeleted;
  private final FileId batchLastFileId;
  private final int batchSize;
  private final boolean interrupt;

  private BackupQueryErrorCode errorCode;

  public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
    // Unbatched form: there is no last file id, and the batch size is Integer.MAX_VALUE, so there
    // is no practical cap per batch.
    this(sourceId, targetId, fileId, timestamp, includeDeleted, null, Integer.MAX_VALUE);
  }

  /**
   * Use this constructor to create an interrupt query.
   */
  public BackupQueryData(long sourceId, long targetId, FileId fileId, boolean interrupt) {
    // Interrupt form: the timestamp, the batch fields and includeDeleted are zeroed. interrupt is
    // set true whatever the argument is, because the argument is checked only when assertions are
    // enabled.
    assert interrupt : "Only use this constructor to interrupt an already running query job.";
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.fileId = fileId;
    this.timestamp = 0;
    this.includeDeleted = false;
    this.batchLastFileId = null;
    this.batchSize = 0;
    this.interrupt = true;
  }

  public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted, FileId batchLastFileId, int batchSize) {
    this.sourceId = sourceId;
    this.targetId = targetId;
    this.fileId = fileId;
    this.timestamp = timestamp;
    this.includeDeleted = includeDeleted;
    this.batchLastFileId = batchLastFileId;
    this.batchSize = batchSize;
    this.interrupt = false;
  }

  public BackupId getBackupId() {
    // Builds a new BackupId from the two ids on every call rather than keeping one.
    return (new BackupId(sourceId, targetId));
  }

  public long getSourceId() {
    return sourceId;
  }

  public long getTargetId() {
    return targetId;
  }

  public FileId getFileId() {
    return fileId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isIncludeDeleted() {
    return includeDeleted;
  }

  public BackupQueryErrorCode getErrorCode() {
    return errorCode;
  }

  /**
   * True if an error code has been set.
   */
  public boolean hasError() {
    return errorCode != null;
  }

  public void setErrorCode(BackupQueryErrorCode resultCode) {
    this.errorCode = resultCode;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public FileId getBatchLastFileId() {
    return batchLastFileId;
  }

  public boolean isInterrupt() {
    return interrupt;
  }

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("BackupQueryData[ ");
    buffer.append(getBackupId());
    buffer.append(", fileId").append('=').append(fileId);
    // Interrupt queries print only their ids, an interrupt marker and any error code.
    if (!interrupt) {
      buffer.append(", timestamp").append('=').append(timestamp);
      // A zero timestamp prints today's date. For example, a query built with timestamp 0 shows
      // the current day, not the epoch.
      if (timestamp == 0) {
        buffer.append(", date").append('=').append(Formatter.getDateString(new Date()));
      } else {
        buffer.append(", date").append('=').append(Formatter.getDateString(timestamp, "MM/dd/yy"));
      }
      buffer.append(", includeDeleted").append('=').append(includeDeleted);
      if (batchLastFileId != null) {
        buffer.append(", batchLastFileId").append('=').append(batchLastFileId);
      }
      buffer.append(", batchSize").append('=').append(batchSize);
    } else {
      buffer.append(", interrupt");
    }
    if (errorCode != null)
      buffer.append(", errorCode").append('=').append(errorCode);
    buffer.append(" ]");
    return (buffer.toString());
  }

}
