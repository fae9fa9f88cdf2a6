package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.UniqueId;
import com.renrilin.xml.XmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

/**
 * Configuration
 */
public abstract class AConfig implements IConfigComponent {
    /**
     * Serializable through IConfigComponent, so renaming or retyping fields changes the stream
     * form; keep this id in step with such changes.
     */
    private static final long serialVersionUID = 3652769562330393692L;

    private static final Logger log = LoggerFactory.getLogger(AConfig.class.getName());

    // Id for this config, used for logging.
    private final String logId;

    /** Pass in a null logId to get a default. */
    public AConfig(String logId) {
        // A null logId gets a generated "uniqueId=..." label, so log lines can still tell
        // instances apart.
        if (logId != null) {
            this.logId = logId;
        } else {
            this.logId = "uniqueId=" + UniqueId.generateId();
        }
    }

    // NOTE: Intentionally do NOT implement/override hashCode()/equals(). We want Identity based equality.

    /** @see AConfig#AConfig(String) */
    public String getLogId() {
        return logId;
    }

    protected abstract String getConfigId();

    public abstract long getVersion();

    public abstract void setVersion(long version);

    /** See fromXml() with properties */
    public void fromXml(File xmlFile, ConfigProperties properties) throws Exception {
        // fromXmlPost runs only after the whole file has populated this object, and only when
        // applyPost is set, which is the default.
        XmlTool.fromXml(xmlFile, this, new ConfigXmlTransformer(properties));
        if (properties.isApplyPost()) {
            fromXmlPost();
        }
    }

    /** See fromXml() with properties */
    public void fromXml(InputStream in, ConfigProperties properties) throws Exception {
        XmlTool.fromXml(in, this, new ConfigXmlTransformer(properties));
        if (properties.isApplyPost()) {
            fromXmlPost();
        }
    }

    /**
     * Subclasses should implement in order to perform any <b>custom</b> setup/logic that needs to happen AFTER this
     * class has been populated from the xml.
     */
    public abstract void fromXmlPost();

    /**
     * Subclasses should implement in order to manually apply any defaults post this objects population from the xml.
     */
    public abstract void fromXmlPostDefault();

    /** See fromXml() with properties */
    public void fromXml(String xml) throws Exception {
        fromXml(xml, new ConfigProperties());
    }

    /** See fromXml() with properties */
    public void fromXml(String xml, ConfigProperties properties) throws Exception {
        // Encoded as UTF-8, the same charset toXmlString decodes with, so a string round trip
        // keeps non-ASCII text.
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        fromXml(in, properties);
    }

    /** Subclasses should implement in order to handle forgetting stuff. */
    public abstract void toXmlPre();

    /** See toXml(OutputStream) with properties */
    public void toXml(File configXmlFile, ConfigProperties properties) throws Exception {
        // Subclass hook.
        toXmlPre();
        XmlTool.toXml(configXmlFile, this, new ConfigXmlTransformer(properties), properties.isFormat());
    }

    /**
     * Writes this config as xml.
     * 
     * @param out
     *            - caller MUST close.
     */
    public void toXml(OutputStream out, ConfigProperties properties) throws Exception {
        // Subclass hook.
        toXmlPre();
        XmlTool.toXml(out, this, new ConfigXmlTransformer(properties), properties.isFormat());
    }

    /** See toXml(OutputStream) with properties */
    public String toXmlString() throws Exception {
        return toXmlString(new ConfigProperties());
    }

    /**
     * This config as an xml string.
     */
    public String toXmlString(ConfigProperties properties) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toXml(out, properties);
        // Decoded as UTF-8 to match the bytes that fromXml(String) produces.
        return out.toString("UTF-8");
    }

    /**
     * JSON map to XML string.
     * 
     * @param jsonMap
     *            - a raw map that is converted to JSON first.
     */
    public static String toXmlString(Map jsonMap) {
        JSON json = JSONObject.fromObject(jsonMap);
        return toXmlString(json);
    }

    /**
     * JSON to XML string.
     */
    public static String toXmlString(JSON json) {
        XMLSerializer xmlSerializer = new XMLSerializer();
        // Type hints are off here and in toJSON(String), so the XML carries no type attributes and
        // the two directions read each other's output.
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);
        return xmlSerializer.write(json, "UTF-8");
    }

    /** @see AConfig#toJSON(ConfigProperties) */
    public JSON toJSON() throws Exception {
        return toJSON(new ConfigProperties());
    }

    /**
     * See above toJSON().
     * 
     * @return - a JSON instance read from the xml of this config.
     */
    public JSON toJSON(ConfigProperties properties) throws Exception {
        return toJSON(toXmlString(properties));
    }

    /** @see AConfig#toJSON() */
    private static JSON toJSON(String xml) {
        XMLSerializer xmlSerializer = new XMLSerializer();
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);
        // Uses the same serializer settings as toXmlString(JSON).
        return xmlSerializer.read(xml);
    }

    /**
     * @see AConfig#fromJSON(JSON, ConfigProperties)
     */
    public void fromJSON(JSON json) throws Exception {
        fromJSON(json, new ConfigProperties());
    }

    /**
     * Converts the json to xml and reads it with strict mode turned off.
     * 
     * @see AConfig#toJSON()
     */
    public void fromJSON(JSON json, ConfigProperties properties) throws Exception {
        String xml = toXmlString(json);
        // This changes the caller's properties object, which stays non-strict after the call
        // returns.
        properties.setStrict(false);
        fromXml(xml, properties);
    }

    /**
     * Dumps AConfig xml to the log at INFO.
     */
    public void log(ConfigProperties properties) {
        // Any failure is logged at WARN and swallowed, so calling log never throws.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            toXml(out, properties);
            log.info("CONFIG XML:\n" + out);
        } catch (Exception e) {
            log.warn("Exception logging AConfig xml! " + e, e);
        }
    }

    /**
     * Dumps AConfig xml to the log at INFO. See log(ConfigProperties).
     */
    public void log() {
        log(new ConfigProperties());
    }

}
