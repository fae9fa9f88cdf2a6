/*
 * Pairs a licensed feature with an optional numeric allowance; an empty allowance means none was
 * given. Instances compare and hash by feature alone, so a set holds at most one entry per
 * feature. merge combines two entries for the same feature and keeps the larger allowance only
 * when both carry one. The static of methods build instances from plain features or from an
 * Optional.
 */
package com.renrilin.licensedfeature;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;

/**
 * Specifies a core luna entitlement that has an associated allowance. This can be stored on the server and client to
 * track currently licensed features.
 */
public class LicensedFeatureAllowance {
    private final LicensedFeature licensedFeature;
    /**
     * Empty when the one-argument constructor was used.
     */
    private final Optional<Long> allowance;

     public LicensedFeatureAllowance(final LicensedFeature licensedFeature) {
         this.licensedFeature = licensedFeature;
         this.allowance = Optional.empty();
    }

    public LicensedFeatureAllowance(final LicensedFeature licensedFeature, final long allowance) {
        this.licensedFeature = licensedFeature;
        this.allowance = Optional.of(allowance);
    }

    public LicensedFeature getLicensedFeature() {
        return licensedFeature;
    }

    public Optional<Long> getAllowance() {
        return allowance;
    }

	/**
	 * Builds entries with no allowance; a repeated feature collapses to one entry because equality
	 * ignores the allowance, so of(BACKUP, BACKUP) yields one element.
	 */
	public static ImmutableCollection<LicensedFeatureAllowance> of(final LicensedFeature ...features) {
		final ImmutableSet.Builder<LicensedFeatureAllowance> builder = ImmutableSet.builder();
		for (final LicensedFeature feature : features) {
			builder.add(new LicensedFeatureAllowance(feature));
		}
		return builder.build();
	}

    /**
     * Picks the constructor that matches the Optional, so an empty Optional gives an entry without
     * allowance.
     */
    static LicensedFeatureAllowance of(final LicensedFeature licensedFeature, final Optional<Long> allocation) {
        if (allocation.isPresent()) {
            return new LicensedFeatureAllowance(licensedFeature, allocation.get());
        } else {
            return new LicensedFeatureAllowance(licensedFeature);
        }
    }

    /**
     * Throws IllegalArgumentException when the features differ. Example: allowances 5 and 9 merge
     * to 9, but 5 and empty merge to empty.
     */
    public static LicensedFeatureAllowance merge(final LicensedFeatureAllowance one, final LicensedFeatureAllowance two) {
        Preconditions.checkArgument(one.getLicensedFeature().equals(two.getLicensedFeature()), "Can't merge LicensedFeatureAllowances for different features!");
        final Optional<Long> newAllocation = maxIfBothArePresent(one.getAllowance(), two.getAllowance());
        return of(one.getLicensedFeature(), newAllocation);
    }

    private static Optional<Long> maxIfBothArePresent(final Optional<Long> one, final Optional<Long> two) {
        if (one.isPresent() && two.isPresent()) {
            return Optional.of(Math.max(one.get(), two.get()));
        } else {
            return Optional.empty();
        }
    }

	/**
	 * Only licensedFeature takes part in hashing and equality, so BACKUP with 5 equals BACKUP with
	 * 9.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((licensedFeature == null) ? 0 : licensedFeature.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final LicensedFeatureAllowance other = (LicensedFeatureAllowance) obj;
		if (licensedFeature != other.licensedFeature)
			return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(licensedFeature);
		if (allowance.isPresent()) {
			// The Optional itself is appended, so the text reads like BACKUP(Optional[5]).
			builder.append("(").append(allowance).append(")");
		}
		return builder.toString();
	}

}
