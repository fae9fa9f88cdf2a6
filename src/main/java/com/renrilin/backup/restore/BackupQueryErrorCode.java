package com.renrilin.backup.restore;

/**
 * Reasons a backup query failed. Set on BackupQueryData, where null means no error.
 */
public enum BackupQueryErrorCode {

  /**
   * NOT_INITIALIZED, the Backup must be initialized to run queries.
   */
  NOT_INITIALIZED,
  /**
   * EXPIRED, the Backup session has expired.
   */
  EXPIRED,
  /**
   * CRYPTO_EXCEPTION, error in crypto system.
   */
  CRYPTO_EXCEPTION,
  /**
   * IO_EXCEPTION, I/O errors.
   */
  IO_EXCEPTION,
  /**
   * SEVERE, a severe error.
   */
  SEVERE;

}
