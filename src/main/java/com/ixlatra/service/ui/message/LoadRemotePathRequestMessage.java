/*
 * Request message carrying a path string, a flag for parent paths and a java.io.FileFilter, all
 * set by the constructor and copied by fromObject from a received instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.io.FileFilter;

public class LoadRemotePathRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = 3466948857787755844L;

    private String path;

    private boolean parentPaths;

    /**
     * Any FileFilter is accepted, including null; fromObject copies the reference, so both
     * messages share one filter object.
     */
    private FileFilter filter;

    public LoadRemotePathRequestMessage() {

    }

    public LoadRemotePathRequestMessage(String p, boolean parents, FileFilter f) {
        this.path = p;
        this.parentPaths = parents;
        this.filter = f;
    }

    public String getPath() {
        return path;
    }

    public boolean isParentPaths() {
        return parentPaths;
    }

    public FileFilter getFilter() {
        return filter;
    }

    @Override
    public void fromObject(Object o) {
        LoadRemotePathRequestMessage msg = (LoadRemotePathRequestMessage) o;
        this.path = msg.path;
        this.parentPaths = msg.parentPaths;
        this.filter = msg.filter;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
