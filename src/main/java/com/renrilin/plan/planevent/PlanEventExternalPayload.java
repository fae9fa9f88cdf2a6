/*
 * Holds one file version for a plan event: the event, plan, user and device it belongs to, its
 * file ids and type, its encrypted path, timestamps, length and checksums, and optionally a
 * content block. Values are set on the nested Builder and copied into final fields when build()
 * runs. Nothing is checked, so an unset object stays null and an unset number stays 0.
 */
package com.renrilin.plan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.FileId;
import com.renrilin.transport.FileType;

/**
 * A file version that a plan event carries to the archive by itself: its identity, encrypted path,
 * checksums and, for a file, its content block.
 */
public class PlanEventExternalPayload {

	private final String eventUid;
	private final FileId fileId;
	private final FileId parentFileId;
	private final String planUid;
	private final String userUid;
	private final long deviceGuid;
	private final FileType fileType;
	private final BackupCiphers.CipherCode encryptedPathType;
	/**
	 * Stored by reference: the array given to withEncryptedPath is this field, so changing that
	 * array after build changes the payload.
	 */
	private final byte[] encryptedPath;
	private final long versionTimestamp;
	private final long sourceLastMod;
	private final long sourceLength;
	private final SHA256Value sourceChecksumSHA256;
	private final MD5Value sourceChecksumMD5;
	/**
	 * Left null when no block was given; the builder does not tie it to fileType.
	 */
	private final PlanEventExternalPayloadBlock payloadBlock;

	/**
	 * Private, so build() is the only way in. It reads the builder once, and later builder calls
	 * don't touch a payload already built.
	 */
	private PlanEventExternalPayload(Builder b) {
		this.eventUid = b.eventUid;
		this.fileId = b.fileId;
		this.parentFileId = b.parentFileId;
		this.planUid = b.planUid;
		this.userUid = b.userUid;
		this.deviceGuid = b.deviceGuid;
		this.fileType = b.fileType;
		this.encryptedPathType = b.encryptedPathType;
		this.encryptedPath = b.encryptedPath;
		this.versionTimestamp = b.versionTimestamp;
		this.sourceLastMod = b.sourceLastMod;
		this.sourceLength = b.sourceLength;
		this.sourceChecksumSHA256 = b.sourceChecksumSHA256;
		this.sourceChecksumMD5 = b.sourceChecksumMD5;
		this.payloadBlock = b.payloadBlock;
	}

	/**
	 * Each with method sets one field and returns this builder for chaining. Calling one twice
	 * keeps the last value, and one builder can build several payloads that share the same objects
	 * and arrays.
	 */
	public static class Builder {
		private String eventUid;
		private FileId fileId;
		private FileId parentFileId;
		private String planUid;
		private String userUid;
		private long deviceGuid;
		private FileType fileType;
		private BackupCiphers.CipherCode encryptedPathType;
		private byte[] encryptedPath;
		private long versionTimestamp;
		private long sourceLastMod;
		private long sourceLength;
		private SHA256Value sourceChecksumSHA256;
		private MD5Value sourceChecksumMD5;
		private PlanEventExternalPayloadBlock payloadBlock;

		public Builder withEventUid(String eventUid) {
			this.eventUid = eventUid;
			return this;
		}

		public Builder withFileId(FileId fileId) {
			this.fileId = fileId;
			return this;
		}

		public Builder withParentFileId(FileId parentFileId) {
			this.parentFileId = parentFileId;
			return this;
		}

		public Builder withPlanUid(String planUid) {
			this.planUid = planUid;
			return this;
		}

		public Builder withUserUid(String userUid) {
			this.userUid = userUid;
			return this;
		}

		public Builder withDeviceGuid(long deviceGuid) {
			this.deviceGuid = deviceGuid;
			return this;
		}

		public Builder withFileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder withEncryptedPathType(BackupCiphers.CipherCode encryptedPathType) {
			this.encryptedPathType = encryptedPathType;
			return this;
		}

		public Builder withEncryptedPath(byte[] encryptedPath) {
			this.encryptedPath = encryptedPath;
			return this;
		}

		public Builder withVersionTimestamp(long versionTimestamp) {
			this.versionTimestamp = versionTimestamp;
			return this;
		}

		public Builder withSourceLastMod(long sourceLastMod) {
			this.sourceLastMod = sourceLastMod;
			return this;
		}

		public Builder withSourceLength(long sourceLength) {
			this.sourceLength = sourceLength;
			return this;
		}

		public Builder withSourceChecksumSHA256(SHA256Value sourceChecksumSHA256) {
			this.sourceChecksumSHA256 = sourceChecksumSHA256;
			return this;
		}

		public Builder withSourceChecksumMD5(MD5Value sourceChecksumMD5) {
			this.sourceChecksumMD5 = sourceChecksumMD5;
			return this;
		}

		public Builder withPayloadBlock(PlanEventExternalPayloadBlock payloadBlock) {
			this.payloadBlock = payloadBlock;
			return this;
		}

		/**
		 * For example, a builder given only withEventUid("e1") builds a payload with fileId null
		 * and deviceGuid 0.
		 */
		public PlanEventExternalPayload build() {
			return new PlanEventExternalPayload(this);
		}
	}
}
