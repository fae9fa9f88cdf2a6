/*
 * Response message carrying the child paths found under a parent path, plus a total count supplied
 * by the sender. The constructor copies the children into the message's own list, and getChildren
 * exposes that live list. fromObject restores the base response state, then merges in a received
 * instance's fields.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Send a collection of RemotePaths to the UI.
 */
public class GetChildrenPathsResultMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -701624802868715828L;

    private Path parentPath;

    /**
     * Final and created up front, so it is never null and is only filled through addAll.
     */
    private final Collection<RemotePath> children = new ArrayList<RemotePath>();

    private int totalCount;

    public GetChildrenPathsResultMessage() {
    }

    public GetChildrenPathsResultMessage(Path parentPath, Collection<RemotePath> children, int totalCount) {
        this.parentPath = parentPath;
        this.children.addAll(children);
        // totalCount is stored as given and is never checked against the number of children.
        this.totalCount = totalCount;
    }

    public Path getParentPath() {
        return parentPath;
    }

    /**
     * @return the paths
     */
    public Collection<RemotePath> getChildren() {
        return children;
    }

    /**
     * @return the totalCount
     */
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        GetChildrenPathsResultMessage msg = (GetChildrenPathsResultMessage) o;
        this.parentPath = msg.parentPath;
        // Appends rather than replaces, so an instance holding two children that receives one
        // holding three ends up with five.
        this.children.addAll(msg.getChildren());
        this.totalCount = msg.totalCount;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", parent=").append(parentPath);
        buffer.append(", children=").append(children.size());
        buffer.append(", totalCount=").append(totalCount);
        buffer.append(" ]");
        return buffer.toString();
    }

}
