/*
 * Converts a push-restore job between its domain object and the v3 RestoreStructure protobuf, in
 * both directions. toProto fills the base job and restore groups through helpers from
 * BackupV3ProtoAdapter, copies the secure key bytes, and maps each strategy enum by constant name.
 * fromProto works the other way: it rebuilds a RestoreJob from the base message and adds its
 * groups. It then wraps that job with the key, the target computer and the four OS strings.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.Computer;
import com.ixlatra.common.restore.PushRestoreJob;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.shared.v3.RestoreStructure;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;

/**
 * Aggregation of ProtoAdapters for protos shared by multiple services.
 */
public class CommonV3ProtoAdapter extends BackupV3ProtoAdapter {

	public static RestoreStructure.PushRestoreJob toProto(final PushRestoreJob pushRestoreJob) {
		final RestoreStructure.PushRestoreJob.Builder builder = RestoreStructure.PushRestoreJob.newBuilder();
		builder.setBaseRestoreJob(toBaseRestoreJobProto(pushRestoreJob));
		builder.addAllRestoreGroups(toProtosRestoreGroups(pushRestoreJob.getRestoreGroups()));
		// copyFrom copies the bytes into an immutable ByteString, so later changes to the key's
		// array do not reach the built proto.
		builder.setSecureKey(ByteString.copyFrom(pushRestoreJob.getSecureKey().array()));
		// Assumes toProtobuf returns a CommonMessages.Computer; anything else throws
		// ClassCastException.
		builder.setTargetComputer((CommonMessages.Computer) pushRestoreJob.getTargetComputer().toProtobuf());
		// Each strategy maps by constant name, so every domain constant needs a proto constant of
		// the same name; otherwise valueOf throws IllegalArgumentException. Renaming a constant on
		// only one side breaks this.
		builder.setRestoreStrategy(RestoreStructure.PushRestoreStrategy
				.valueOf(pushRestoreJob.getFileLocationRestoreStrategy().name()));
		builder.setExistingFilesStrategy(RestoreStructure.ExistingFilesStrategy
				.valueOf(pushRestoreJob.getExistingFilesRestoreStrategy().name()));
		builder.setFilePermissionsStrategy(RestoreStructure.FilePermissionsStrategy
				.valueOf(pushRestoreJob.getFilePermissionsRestoreStrategy().name()));
		// Generated protobuf string setters throw NullPointerException on null, so all four OS
		// values must be non-null here.
		builder.setOriginalEndpointOsName(pushRestoreJob.getOriginalEndpointOsName());
		builder.setOriginalEndpointOsVersion(pushRestoreJob.getOriginalEndpointOsVersion());
		builder.setAcceptingEndpointOsName(pushRestoreJob.getAcceptingEndpointOsName());
		builder.setAcceptingEndpointOsVersion(pushRestoreJob.getAcceptingEndpointOsVersion());
		return builder.build();
	}

	public static PushRestoreJob fromProto(final RestoreStructure.PushRestoreJob pushRestoreProto)
			throws ProtoException {

		// The RestoreJob is created from the base message's four identifiers. Its groups are added
		// before populateFromBaseProto copies the remaining base fields.
		final RestoreStructure.BaseRestoreJob baseProto = pushRestoreProto.getBaseRestoreJob();
		final RestoreJob job =
				new RestoreJob(
						baseProto.getRestoreId(),
						baseProto.getUserId(),
						baseProto.getSourceGuid(),
						baseProto.getTargetGuid());

		for (final RestoreStructure.RestoreGroup restoreGroup : pushRestoreProto.getRestoreGroupsList()) {
			addRestoreGroupFromProto(job, restoreGroup);
		}
		populateFromBaseProto(job, baseProto);

		final ByteArray secureKey = new ByteArray(pushRestoreProto.getSecureKey().toByteArray());

		final Computer targetComputer = new Computer();
		// A fresh Computer is filled in place from the nested message.
		targetComputer.fromProtobuf(pushRestoreProto.getTargetComputer());

		// The has check makes an unset OS field come back as an empty string, whatever default the
		// proto may declare.
		final String originalEndpointOsName =
				pushRestoreProto.hasOriginalEndpointOsName() ? pushRestoreProto.getOriginalEndpointOsName() : "";

		final String originalEndpointOsVersion =
				pushRestoreProto.hasOriginalEndpointOsVersion() ? pushRestoreProto.getOriginalEndpointOsVersion() : "";

		final String acceptingEndpointOsName =
				pushRestoreProto.hasAcceptingEndpointOsName() ? pushRestoreProto.getAcceptingEndpointOsName() : "";

		final String acceptingEndpointOsVersion =
				pushRestoreProto.hasAcceptingEndpointOsVersion() ? pushRestoreProto.getAcceptingEndpointOsVersion() : "";

		return PushRestoreJob.wrap(
				job, secureKey, targetComputer, originalEndpointOsName, originalEndpointOsVersion,
				acceptingEndpointOsName, acceptingEndpointOsVersion);
	}
}
