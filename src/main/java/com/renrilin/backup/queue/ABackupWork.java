/*
 * Base for queued background work tied to a backup entity. The entity's session id is captured
 * once, at construction. isValid compares it with the entity's current session id, so the work
 * turns invalid as soon as the entity reports a different session. Subclasses supply only
 * performWork; the id, the priority and the text form come from here.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.utils.LangUtils;

/**
 * Background work for a backup entity, valid only while the entity's session is unchanged.
 */
public abstract class ABackupWork extends ABackgroundWork {

  private final BackupEntity backupEntity;
  private final long sessionId;

  public ABackupWork(BackupEntity backupEntity) {
    this(null, backupEntity);
  }

  public ABackupWork(String workName, BackupEntity backupEntity) {
    super(workName);
    this.backupEntity = backupEntity;
    // A null entity stores -1. isValid treats that like any non-positive id, so such work never
    // becomes invalid.
    this.sessionId = (this.backupEntity != null ? this.backupEntity.getSessionId() : -1);
  }

  @Override
  public String getId() {
    // Without an entity, the id is this object's hash code as text, such as "12345", instead of
    // the entity's id pair.
    return (backupEntity != null ? backupEntity.getIdPair() : "" + hashCode());
  }

  public BackupEntity getBackupEntity() {
    return backupEntity;
  }

  @Override
  public boolean isValid() {
    boolean valid = true;
    // Captured ids of zero or below skip the check. For example, captured 7 and current 8 gives
    // false, while captured 0 gives true whatever the current id is.
    if (backupEntity != null && sessionId > 0) {
      valid = (backupEntity.getSessionId() == sessionId);
    }
    return valid;
  }

  @Override
  public abstract void performWork();

  @Override
  public int getPriority() {
    // Fixed default of 0; subclasses may override it.
    return 0;
  }

  @Override
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer.append(LangUtils.getClassShortName(getClass()));
    buffer.append("@").append(hashCode());
    buffer.append("[ ");
    buffer.append("workName").append(" = ").append(getWorkName());
    buffer.append(", enqueueTimestamp").append(" = ").append(getEnqueueTimestamp());
    buffer.append(", priority").append(" = ").append(getPriority());
    buffer.append(", sessionId").append(" = ").append(sessionId);
    buffer.append(", backupEntity").append(" = ").append(backupEntity);
    buffer.append("]");
    return (buffer.toString());
  }

}
