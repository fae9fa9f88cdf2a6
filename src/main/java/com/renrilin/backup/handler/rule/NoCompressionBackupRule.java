package com.renrilin.backup.handler.rule;

/**
 * The rule for files that do not compress (the noCompressionPatterns): stored uncompressed.
 */
public class NoCompressionBackupRule extends DefaultBackupRule {

	@Override
	public short getRuleId() {
		return IBackupRule.ID.NO_COMPRESS_ID;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}
}
