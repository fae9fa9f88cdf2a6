/*
 * Holds the stored form of a plan event's file content, with the source's length and MD5 and the
 * block's type, length and MD5. It is filled only through the nested Builder, which checks
 * nothing.
 */
package com.renrilin.plan.planevent;

import com.renrilin.crypto.MD5Value;

/**
 * The content of a plan event's file as one stored block (compressed, then encrypted).
 */
public class PlanEventExternalPayloadBlock {

	private final long sourceLength;
	private final MD5Value sourceChecksum;
	private final byte blockType;
	/**
	 * Set on its own and never compared with blockData.length.
	 */
	private final int blockLength;
	private final MD5Value blockChecksum;
	/**
	 * Kept by reference, exactly as given to withBlockData.
	 */
	private final byte[] blockData;

	/**
	 * Copies the builder's values once; later builder calls leave this block unchanged.
	 */
	private PlanEventExternalPayloadBlock(Builder b) {
		this.sourceLength = b.sourceLength;
		this.sourceChecksum = b.sourceChecksum;
		this.blockType = b.blockType;
		this.blockLength = b.blockLength;
		this.blockChecksum = b.blockChecksum;
		this.blockData = b.blockData;
	}

	public static class Builder {
		private long sourceLength;
		private MD5Value sourceChecksum;
		private byte blockType;
		private int blockLength;
		private MD5Value blockChecksum;
		private byte[] blockData;

		public Builder withSourceLength(long sourceLength) {
			this.sourceLength = sourceLength;
			return this;
		}

		public Builder withSourceChecksum(MD5Value sourceChecksum) {
			this.sourceChecksum = sourceChecksum;
			return this;
		}

		public Builder withBlockType(byte blockType) {
			this.blockType = blockType;
			return this;
		}

		public Builder withBlockLength(int blockLength) {
			this.blockLength = blockLength;
			return this;
		}

		public Builder withBlockChecksum(MD5Value blockChecksum) {
			this.blockChecksum = blockChecksum;
			return this;
		}

		public Builder withBlockData(byte[] blockData) {
			this.blockData = blockData;
			return this;
		}

		public PlanEventExternalPayloadBlock build() {
			return new PlanEventExternalPayloadBlock(this);
		}
	}
}
