package com.renrilin.backup.handler.rule;

/**
 * The rule of 128-bit archives for files that do not compress (by name).
 */
@Deprecated
public class NoCompression128BackupRule extends Default128BackupRule {

	@Override
	public short getRuleId() {
		return IBackupRule.ID.NO_COMPRESS_128_ID;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}
}
