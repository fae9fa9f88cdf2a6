/*
 * Response message carrying a list of root RemotePaths. The constructor copies the given roots
 * into the message's own list, and fromObject adds a received instance's roots after restoring
 * base response state. toString joins the roots with " | ".
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Send a collection of RemotePaths to the UI.
 */
public class GetRootPathsResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = 8015011277207836404L;

    private final List<RemotePath> roots = new ArrayList<RemotePath>();

    public GetRootPathsResponseMessage() {
    }

    public GetRootPathsResponseMessage(Collection<RemotePath> rootPaths) {
        roots.addAll(rootPaths);
    }

    /**
     * @return the roots
     */
    public Collection<RemotePath> getRoots() {
        return roots;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        GetRootPathsResponseMessage msg = (GetRootPathsResponseMessage) o;
        // Adds to the current list, so roots already present stay alongside the received ones.
        this.roots.addAll(msg.roots);
    }

    @Override
    public String toString() {
        return super.toString() + ", roots={" + LangUtils.toString(roots, " | ") + "} ]";
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
