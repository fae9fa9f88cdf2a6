/*
 * Carries the reply to a child-paths request: the root Path that was listed, plus the RemotePath
 * children found beneath it. The constructor copies the given collection into the message's own
 * list, and getChildren returns that live list. fromObject runs the parent's copy first, then
 * takes the other message's children and root. toString appends the children, joined by " | ", to
 * the parent's text.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CPSGetChildrenPathsResponseMessage extends CPSResponseMessage {
    private static final long serialVersionUID = 3511254450098189427L;

    private final List<RemotePath> childPaths = new ArrayList<RemotePath>();
    private Path root;

    public CPSGetChildrenPathsResponseMessage() {
    }

    public CPSGetChildrenPathsResponseMessage(final Path root, final Collection<RemotePath> childPaths) {
        super();
        this.childPaths.addAll(childPaths);
        this.root = root;
    }

    public Collection<RemotePath> getChildren() {
        return childPaths;
    }

    public Path getRoot() {
        return root;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CPSGetChildrenPathsResponseMessage msg = (CPSGetChildrenPathsResponseMessage) o;
        // Appends rather than replaces, so any children already held stay in the list.
        childPaths.addAll(msg.childPaths);
        root = msg.getRoot();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + LangUtils.toString(childPaths, " | ");
    }
}
