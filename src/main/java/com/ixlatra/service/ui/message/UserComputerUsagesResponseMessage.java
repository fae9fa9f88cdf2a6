/*
 * Returns target computer usages held in a final list. Both setUsages and fromObject add to that
 * list rather than replace it.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.ArrayList;
import java.util.List;

public class UserComputerUsagesResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -5531371456041139664L;

    final List<TargetComputerUsage> usages = new ArrayList<TargetComputerUsage>();

    public void setUsages(List<TargetComputerUsage> usages) {
        // Appends rather than replaces, so two calls accumulate both lists. A null argument throws
        // NullPointerException.
        this.usages.addAll(usages);
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);

        UserComputerUsagesResponseMessage msg = (UserComputerUsagesResponseMessage) o;
        this.usages.addAll(msg.usages);
    }

    public List<TargetComputerUsage> getUsages() {
        // Returns the live list, so a caller's changes alter this message.
        return usages;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
