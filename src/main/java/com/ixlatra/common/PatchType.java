package com.ixlatra.common;

import com.renrilin.core.CommandException;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public enum PatchType {
    CODE42LORBETEC(OrgType.ENTERPRISE),
    CRASHPLANSMB(OrgType.BUSINESS),
    CRASHPLANPROE(OrgType.ENTERPRISE),
    CRASHPLANPRO(OrgType.BUSINESS),
    LORBETEC(OrgType.CONSUMER),
    NONE(null);

    /**
     * NONE is in neither set, so fromOrgType never returns it.
     */
    public static final Collection<PatchType> JAVA = ImmutableSet.of(LORBETEC, CRASHPLANPRO, CRASHPLANPROE);
    public static final Collection<PatchType> NATIVE = ImmutableSet.of(CODE42LORBETEC, CRASHPLANSMB);

    private final OrgType orgType;

    PatchType(OrgType orgType) {
        this.orgType = orgType;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    /**
     * Each set holds at most one type per org type, so findAny yields a single match. ENTERPRISE
     * with nativeAgent true gives CODE42LORBETEC. CONSUMER with a native agent, or a null
     * orgType, throws CommandException.
     */
    public static PatchType fromOrgType(final OrgType orgType, final boolean nativeAgent) {
        final Collection<PatchType> patchTypes = nativeAgent ? NATIVE : JAVA;
        return patchTypes.stream()
                .filter(pt -> pt.orgType == orgType)
                .findAny()
                .orElseThrow(() -> new CommandException(
                        "Unable to determine PatchType from orgType, no patch type exists for orgType={} and nativeAgent={}",
                        orgType, nativeAgent));
    }
}
