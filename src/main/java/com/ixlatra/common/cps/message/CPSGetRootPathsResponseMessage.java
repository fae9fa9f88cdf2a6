/*
 * Carries the reply to a root-paths request as a list of RemotePath roots. The roots are copied
 * from the given collection at construction, and getRoots returns the live list. fromObject runs
 * the parent's copy before appending the other message's roots, and toString joins them with " |
 * ".
 */
package com.ixlatra.common.cps.message;

import com.renrilin.os.file.RemotePath;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CPSGetRootPathsResponseMessage extends CPSResponseMessage {
    private static final long serialVersionUID = -6889132342996509735L;

    private final List<RemotePath> roots = new ArrayList<RemotePath>();

    public CPSGetRootPathsResponseMessage() {
    }

    public CPSGetRootPathsResponseMessage(final Collection<RemotePath> rootPaths) {
        this.roots.addAll(rootPaths);
    }

    public Collection<RemotePath> getRoots() {
        return roots;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CPSGetRootPathsResponseMessage msg = (CPSGetRootPathsResponseMessage) o;
        roots.addAll(msg.roots);
    }

    /**
     * The serialization id doubles as the remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + LangUtils.toString(roots, " | ");
    }
}
