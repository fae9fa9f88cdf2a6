/*
 * Extends the version 1 Mac metadata with the access control list as text, and overrides the
 * metadata id with its own value.
 */
package com.renrilin.os.mac.metadata;

/**
 * Version 1 plus the file's access control list as text.
 */
public class MacMetadataV2 extends MacMetadataV1 {

    private static final long serialVersionUID = 1L;

    private String aclText;

    @Override
    public short getMetadataId() {
        return 29872;
    }

    public String getAclText() {
        return aclText;
    }

    public void setAclText(String aclText) {
        this.aclText = aclText;
    }

    @Override
    public String toString() {
        return super.toString() + "[aclText = " + aclText + "]";
    }
}
