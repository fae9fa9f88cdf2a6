package com.renrilin.config;

import com.renrilin.xml.IXmlProperties;

/**
 * Use this class to tweak serialization/deserialization of config-xml files, general settings, etc. and server versus
 * client behavior.
 */
public class ConfigProperties implements IXmlProperties {

    private boolean systemProperties;
    private boolean publishMode;
    private boolean preservePublish;
    private boolean applyingDefaults;
    private boolean clientOnly;
    private boolean publishDefaults;
    /**
     * applyPost, format and strict default to true, every other flag to false.
     */
    private boolean applyPost = true;
    private boolean format = true;

    private boolean enforceLocked = false;

    /**
     * If true (the default), validation is strict.
     */
    private boolean strict = true;

    /** @return if true only apply system properties, if false only apply user properties */
    public boolean isSystemProperties() {
        return systemProperties;
    }

    /** @return this */
    public ConfigProperties setSystemProperties(boolean systemProperties) {
        // Setters return this for chaining, e.g. new
        // ConfigProperties().setFormat(false).setStrict(false).
        this.systemProperties = systemProperties;
        return this;
    }

    public boolean isPublishMode() {
        return publishMode;
    }

    public ConfigProperties setPublishMode(boolean publishMode) {
        this.publishMode = publishMode;
        return this;
    }

    public boolean isApplyingDefaults() {
        return applyingDefaults;
    }

    public ConfigProperties setApplyingDefaults(boolean applyingDefaults) {
        this.applyingDefaults = applyingDefaults;
        return this;
    }

    public boolean isClientOnly() {
        return clientOnly;
    }

    public ConfigProperties setClientOnly(boolean clientOnly) {
        this.clientOnly = clientOnly;
        return this;
    }

    /** @return true if xml written out should be pretty printed. */
    public boolean isFormat() {
        // AConfig.toXml passes this to XmlTool as its formatting switch.
        return format;
    }

    /** Set true if xml written out should be pretty printed. */
    public ConfigProperties setFormat(boolean format) {
        this.format = format;
        return this;
    }

    /**
     * Whether changes to locked config should be enforced.
     */
    public ConfigProperties setEnforceLocked(boolean enforceLocked) {
        this.enforceLocked = enforceLocked;
        return this;
    }

    /** @see #setEnforceLocked(boolean) */
    public boolean isEnforceLocked() {
        return enforceLocked;
    }

    /**
     * If true (the default), validation is strict.
     */
    public ConfigProperties setStrict(boolean strict) {
        // AConfig.fromJSON sets this to false on the object it is handed.
        this.strict = strict;
        return this;
    }

    /** @see #setStrict(boolean) */
    public boolean isStrict() {
        return strict;
    }

    public boolean isPreservePublish() {
        return preservePublish;
    }

    public ConfigProperties setPreservePublish(boolean preservePublish) {
        this.preservePublish = preservePublish;
        return this;
    }

    public boolean isPublishDefaults() {
        return publishDefaults;
    }

    /** Sets the publishDefaults flag. */
    public ConfigProperties setLockedPolicies(boolean publishDefaults) {
        this.publishDefaults = publishDefaults;
        return this;
    }

    public boolean isApplyPost() {
        // AConfig.fromXml checks this after parsing to decide whether fromXmlPost runs.
        return applyPost;
    }

    public ConfigProperties setApplyPost(boolean applyPost) {
        this.applyPost = applyPost;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Lists the flags for logs in a fixed order.
        buffer.append("ConfigProperties[ ");
        buffer.append("systemProperties=").append(systemProperties);
        buffer.append(", publishMode=").append(publishMode);
        buffer.append(", preservePublish=").append(preservePublish);
        buffer.append(", applyingDefaults=").append(applyingDefaults);
        buffer.append(", clientOnly=").append(clientOnly);
        buffer.append(", enforceLocked=").append(enforceLocked);
        buffer.append(", format=").append(format);
        buffer.append(", strict=").append(strict);
        buffer.append(", applyPost=").append(applyPost);
        buffer.append(" ]");
        return buffer.toString();
    }
}
