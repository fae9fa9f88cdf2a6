package com.renrilin.backup.handler.rule;

/**
 * The default rule of archives made with 128-bit encryption.
 */
@Deprecated
public class Default128BackupRule extends DefaultBackupRule {

	@Override
	public short getRuleId() {
		return IBackupRule.ID.DEFAULT_128_ID;
	}
}
