/*
 * Pairs a module name and the requested FileItem with a growable list of child FileItems, for
 * sending as a message item. Children are added one at a time through addChild, and getChildren
 * returns the live list, so callers can also change it directly; hasChildren and the size estimate
 * read that same list.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;

import java.io.Serializable;
import java.util.ArrayList;

public class FileListing implements Serializable, IMessageItem {

    private static final long serialVersionUID = 2870291111991362253L;

    private final String moduleName;
    private final FileItem requested;
    /**
     * Starts empty and is never replaced, so addChild and getChildren always share one list.
     */
    private final ArrayList<FileItem> children = new ArrayList<FileItem>();

    public FileListing(final String moduleName, final FileItem requested) {
        this.moduleName = moduleName;
        this.requested = requested;
    }

    public String getModuleName() {
        return moduleName;
    }

    public FileItem getRequested() {
        return requested;
    }

    public void addChild(final FileItem item) {
        this.children.add(item);
    }

    public ArrayList<FileItem> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return (children.size() > 0);
    }

    @Override
    public String toString() {
        return "FileListing[moduleName=" + moduleName + ", requested=" + requested + ", children=" + children + "]";
    }

    /**{@inheritDoc}*/
    @Override
    public int getMessageItemSizeEstimate() {
        // A fixed 16 plus the estimated sizes of the module name, the requested item and the whole
        // child list.
        return 16
                + MessageSizeEstimator.sizeOf(this.moduleName)
                + MessageSizeEstimator.sizeOf(this.requested)
                + MessageSizeEstimator.sizeOf(this.children);
    }

}
