package com.ixlatra.desktop.task.backup;

import com.renrilin.swt.component.AppComposite;

/**
 * The panel that holds destination rows; a row that changes size asks it to lay out again. While
 * layout is delayed (several rows change at once) the requests are dropped.
 */
public class DestinationParent {

    private final AppComposite panel;
    private boolean delayLayout = false;

    public DestinationParent(AppComposite panel) {
        this.panel = panel;
    }

    public void layout() {
        if (!delayLayout && !panel.isDisposed()) {
            panel.layout(true, true);
        }
    }

    public boolean isDelayLayout() {
        return delayLayout;
    }

    public void setDelayLayout(boolean delayLayout) {
        this.delayLayout = delayLayout;
    }
}
