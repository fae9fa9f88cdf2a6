/*
 * Response message carrying a list of RemotePaths. The constructor copies them in, fromObject
 * appends a received instance's paths after restoring base response state, and toString reports
 * only their count.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.List;

public class LoadRemotePathResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -254789904783483783L;

    private final List<RemotePath> paths = new ArrayList<RemotePath>();

    public LoadRemotePathResponseMessage() {
    }

    public LoadRemotePathResponseMessage(List<RemotePath> lPaths) {
        paths.addAll(lPaths);
    }

    /**
     * @return the paths
     */
    public List<RemotePath> getPaths() {
        return paths;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        LoadRemotePathResponseMessage msg = (LoadRemotePathResponseMessage) o;
        // Appending keeps paths already held, e.g. 2 existing plus 3 received gives 5.
        paths.addAll(msg.getPaths());
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + paths.size() + " paths";
    }
}
