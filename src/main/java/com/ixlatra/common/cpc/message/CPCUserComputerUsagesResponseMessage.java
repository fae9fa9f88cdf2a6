/*
 * Response message carrying a list of TargetComputerUsage entries, filled by addUsage or
 * fromObject and read through getUsages.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.ArrayList;
import java.util.List;

public class CPCUserComputerUsagesResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 1874299383232595750L;

    /**
     * The list is created once and never replaced; getUsages hands out this same list, so callers
     * can change its contents.
     */
    final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

    public CPCUserComputerUsagesResponseMessage() {
    }

    public void addUsage(TargetComputerUsage usage) {
        usages.add(usage);
    }

    public List<TargetComputerUsage> getUsages() {
        return usages;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCUserComputerUsagesResponseMessage msg = (CPCUserComputerUsagesResponseMessage) o;
        // Appends rather than replaces, so entries already here are kept; copying from the same
        // source twice lists each usage twice.
        usages.addAll(msg.usages);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
