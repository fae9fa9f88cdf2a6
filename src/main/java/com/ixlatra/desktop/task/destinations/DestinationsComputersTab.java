/*
 * Lists as destinations the user's own computers other than this one that are available as
 * targets, leaving out children, which the folders tab shows when this computer is their parent;
 * every other behaviour is the base tab's default.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.model.ComputerModel;

import org.eclipse.swt.widgets.Composite;

/**
 * The user's own other computers as destinations.
 */
public class DestinationsComputersTab extends AbstractDestinationsTab {

    public DestinationsComputersTab(Composite parent) {
        super(parent, "Destinations.Computers");
    }

    @Override
    protected ComputerList.IComputerListFilter getComputerListFilter() {
        return new ComputerList.IComputerListFilter() {
            @Override
            public boolean isIncluded(ComputerModel c) {
                return c.isOwn() && !c.isSelf() && !c.isChild() && c.isAvailableTarget();
            }
        };
    }
}
