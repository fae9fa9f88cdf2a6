package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * Represents a reference to a java patch file on a patch server. It also contains the url of that
 * file and its md5 and size in order for a client to download and validate the patch.
 */
@Deprecated
public class PatchFile implements Serializable {
    /**
     * Holds the version, url, md5 and size of one patch. Nothing changes after construction.
     */
    private static final long serialVersionUID = -8012902440009475643L;

    private final long version;
    private final String url;
    private final MD5Value md5;
    private final long size;

    /**
     * None of the values is checked, so url and md5 may be null.
     */
    public PatchFile(final long version, final String url, final MD5Value md5, final long size) {
        this.version = version;
        this.url = url;
        this.md5 = md5;
        this.size = size;
    }

    /**
     * @return the version of this file.
     */
    public long getVersion() {
        return version;
    }

    /**
     * @return the md5 of this file
     */
    public MD5Value getMd5() {
        return md5;
    }

    /**
     * @return the size of this file.
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the String url of this file
     */
    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Shows the version number only, for example "12345".
        return "" + version;
    }
}
