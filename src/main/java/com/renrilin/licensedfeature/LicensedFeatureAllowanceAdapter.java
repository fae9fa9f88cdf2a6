package com.renrilin.licensedfeature;

import com.renrilin.protos.shared.common.CoreStructure;

import java.util.Optional;

/**
 * Protobuf adapter for LicensedFeatureAllowance. Contains all the logic for converting the LicensedFeatureAllowance
 * to/from a protobuf
 */
public class LicensedFeatureAllowanceAdapter {
    /**
     * Attempt to populate an LicensedFeatureAllowance from a protobuf
     * @param proto protobuf representation of the LicensedFeatureAllowance
     * @return An LicensedFeatureAllowance if LicensedFeature enum could be properly inferred from the proto
     */
    public static Optional<LicensedFeatureAllowance> fromProto(final CoreStructure.LicensedFeatureAllowance proto) {
        // Matches the enum constant name, not the license-server name. A name this build has no
        // constant for returns empty instead of throwing, so that entry is dropped.
        final String name = proto.getLicensedFeature();
        try {
            final LicensedFeature lf = LicensedFeature.valueOf(name);
            final LicensedFeatureAllowance result;
            // hasAllowance tells an unset field from 0, so an explicit 0 stays present.
            if (proto.hasAllowance()) {
                result = new LicensedFeatureAllowance(lf, proto.getAllowance());
            } else {
                result = new LicensedFeatureAllowance(lf);
            }
            return Optional.of(result);
        } catch (final IllegalArgumentException e) {
            // if we can't immediately resolve this feature to an LicensedFeature,
            // then we cannot interpret this value.
        }
        return Optional.empty();
    }

    /**
     * Write LicensedFeatureAllowance out as a protobuf
     * @param feature LicensedFeatureAllowance to emit a protobuf for
     * @return protobuf
     */
    public static CoreStructure.LicensedFeatureAllowance toProto(final LicensedFeatureAllowance feature) {
        final CoreStructure.LicensedFeatureAllowance.Builder builder = CoreStructure.LicensedFeatureAllowance
                .newBuilder();
        // Writes name(), the form that valueOf in fromProto reads back.
        builder.setLicensedFeature(feature.getLicensedFeature().name());
        if (feature.getAllowance().isPresent()) {
            builder.setAllowance(feature.getAllowance().get());
        }
        return builder.build();
    }

    /**
     * Write LicensedFeatureAllowance out as a protobuf, ignoring the LicensedFeature enum and just writing
     * the string out directly
     * @param feature LicensedFeature name to write
     * @param allowance optional allowance to write
     * @return protobuf
     */
    public static CoreStructure.LicensedFeatureAllowance toProto(final String feature, final Optional<Long> allowance) {
        final CoreStructure.LicensedFeatureAllowance.Builder builder = CoreStructure.LicensedFeatureAllowance
                .newBuilder();
        // Any string is written unchecked. A name with no matching constant here comes back as
        // empty from fromProto.
        builder.setLicensedFeature(feature);
        allowance.ifPresent(builder::setAllowance);
        return builder.build();
    }

}
