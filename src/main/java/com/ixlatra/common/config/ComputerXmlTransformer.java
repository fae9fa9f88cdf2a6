/*
 * Maps a Computer to and from a "computer" XML element. fromXml accepts either that element or a
 * parent that contains it, and always returns a new Computer filled by computerFromXml. toXml
 * appends a new computer child under the given parent through computerToXml. Extra key/value
 * properties go through PropertiesXmlTransformer inside the same element, and the Xml names keep
 * reader and writer aligned. ComputersXmlTransformer reuses both directions once per computer.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComputerXmlTransformer implements IXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger(ComputerXmlTransformer.class.getName());

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        Computer computer = new Computer();
        target = computer;

        // The parent may be the computer element itself or contain it
        Element computerElement = null;
        Element pe = (Element)parent;
        // Lets callers pass the computer element itself, as ComputersXmlTransformer does, or a
        // wrapper holding it. This matches what toXml writes.
        if (Xml.COMPUTER.equals(pe.getNodeName())) {
            computerElement = pe;
        } else {
            computerElement = XmlTool.getElement((Element)parent, Xml.COMPUTER);
        }

        if (computerElement != null) {
            computerFromXml(computer, computerElement);
        } else {
            log.warn("fromXml: INVALID parent node, no matching element. parent="+parent);
        }

        return target;
    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof Computer) {
            Computer computer = (Computer) source;
            computerToXml(computer, doc, (Element)parent);
        } else {
            log.warn("toXml: INVALID source object type. source="+source);
        }
    }

    private void computerFromXml(Computer computer, Element compElem) throws Exception {
        computer.setGuid(XmlTool.getLong(compElem, Xml.GUID));
        // Read with the optional getter and set only when present, so a missing parentGuid leaves
        // the Computer's default.
        Long parentGuid = XmlTool.getLongOptional(compElem, Xml.PARENT_GUID);
        if (parentGuid != null) {
            computer.setParentGuid(parentGuid);
        }
        computer.setAddress(XmlTool.get(compElem, Xml.ADDRESS));
        computer.setPort(XmlTool.getInt(compElem, Xml.PORT));
        computer.setName(XmlTool.get(compElem, Xml.NAME));
        computer.setUserId(XmlTool.getInt(compElem, Xml.USER_ID));
        computer.setSource(XmlTool.getBoolean(compElem, Xml.SOURCE));
        computer.setAvailableTarget(XmlTool.getBoolean(compElem, Xml.AVAILABLE_TARGET));
        computer.setTarget(XmlTool.getBoolean(compElem, Xml.TARGET));
        // offeredBytes is applied only when XmlTool returns a non-null Long.
        Long offeredBytes = XmlTool.getLong(compElem, Xml.OFFERED_BYTES);
        if (offeredBytes != null) {
            computer.setOfferedBytesOnTarget(offeredBytes);
        }
        computer.setDeleted(XmlTool.getBoolean(compElem, Xml.DELETED));
        computer.setBlocked(XmlTool.getBoolean(compElem, Xml.BLOCKED));
        computer.setBackupCode(XmlTool.get(compElem, Xml.BACKUP_CODE));
        // The checksum is stored as hex text, decoded to bytes and wrapped in an MD5Value. A
        // missing or empty value leaves the checksum unset.
        String md5Hex = XmlTool.get(compElem, Xml.SECURITY_KEY_MD5);
        if (LangUtils.hasValue(md5Hex)) {
            byte[] bytes = ByteArray.fromHex(md5Hex);
            MD5Value md5 = new MD5Value(bytes);
            computer.setDataKeyChecksum(md5);
        }
        // Fills the Computer's own Properties object from the same element, so getProperties must
        // not return null here.
        new PropertiesXmlTransformer().fromXml(computer.getProperties(), compElem);
    }

    private void computerToXml(Computer computer, Document doc, Element parent) throws Exception {
        // Unlike the reader, this always creates a new child, so the element passed in should be
        // the container.
        Element e = XmlTool.add(doc, parent, Xml.COMPUTER);
        XmlTool.setLong(e, Xml.GUID, computer.getGuid());
        Long parentGuid = computer.getParentGuid();
        // Omitted when null, which pairs with the optional read above.
        if (parentGuid != null) {
            XmlTool.setLong(e, Xml.PARENT_GUID, parentGuid.longValue());
        }
        XmlTool.set(e, Xml.ADDRESS, computer.getAddress());
        XmlTool.setInt(e, Xml.PORT, computer.getPort());
        XmlTool.set(e, Xml.NAME, computer.getName());
        XmlTool.setInt(e, Xml.USER_ID, computer.getUserId());
        XmlTool.setBoolean(e, Xml.SOURCE, computer.isSource());
        XmlTool.setBoolean(e, Xml.AVAILABLE_TARGET, computer.isAvailableTarget());
        XmlTool.setBoolean(e, Xml.TARGET, computer.isTarget());
        XmlTool.setLong(e, Xml.OFFERED_BYTES, computer.getOfferedBytesOnTarget());
        XmlTool.setBoolean(e, Xml.DELETED, computer.isDeleted());
        XmlTool.setBoolean(e, Xml.BLOCKED, computer.isBlocked());
        XmlTool.set(e, Xml.BACKUP_CODE, computer.getBackupCode());
        // Written as hex only when present, mirroring the reader's hasValue check.
        if (computer.getDataKeyChecksum() != null) {
            XmlTool.set(e, Xml.SECURITY_KEY_MD5, computer.getDataKeyChecksum().asHex());
        }

        Properties props = computer.getProperties();
        // Properties are written only when non-empty. Reading such an element back leaves the
        // Computer's properties empty.
        if (props != null && props.size() > 0) {
            new PropertiesXmlTransformer().toXml(props, doc, e);
        }
    }

    /**
     * Element names shared by computerFromXml and computerToXml. Changing one breaks reading files
     * written earlier.
     */
    protected interface Xml {
        public static final String COMPUTER = "computer";
        public static final String GUID = "guid";
        public static final String PARENT_GUID = "parentGuid";
        public static final String ADDRESS = "address";
        public static final String PORT = "port";
        public static final String NAME = "name";
        public static final String USER_ID = "userId";
        public static final String SOURCE = "source";
        public static final String AVAILABLE_TARGET = "availableTarget";
        public static final String TARGET = "target";
        public static final String OFFERED_BYTES = "offeredBytes";
        public static final String DELETED = "deleted";
        public static final String BLOCKED = "blocked";
        public static final String BACKUP_CODE = "backupCode";
        public static final String SECURITY_KEY_MD5 = "securityKeyMD5";
    }

}
