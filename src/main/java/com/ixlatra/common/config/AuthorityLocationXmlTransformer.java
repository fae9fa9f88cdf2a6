/*
 * Converts between an AuthorityLocation and the child values of one XML element, in both
 * directions. fromXml reads and normalizes each field into a new object. toXml writes the object's
 * fields into the given element itself and adds no wrapper. The nested Xml interface holds the
 * field names both directions use, so the two sides stay in step.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthorityLocationXmlTransformer implements IXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger(AuthorityLocationXmlTransformer.class.getName());

    @Override
    public Object fromXml(Object target, Node parent) throws Exception {
        Element e = (Element) parent;
        if (e != null) {
            AuthorityLocation auth = new AuthorityLocation();
            String key = XmlTool.get(e, Xml.ADDRESS);
            if (LangUtils.hasValue(key)) {
                // Trims the value and strips every square bracket, so " [fe80::1] " becomes
                // "fe80::1". The secondary address below gets the same treatment.
                auth.setAddress(key.trim().replaceAll("[\\[\\]]", ""));
            }
            key = XmlTool.get(e, Xml.SECONDARY_ADDRESS);
            if (LangUtils.hasValue(key)) {
                auth.setSecondaryAddress(key.trim().replaceAll("[\\[\\]]", ""));
            }
            key = XmlTool.get(e, Xml.USERNAME_KEY);
            if (LangUtils.hasValue(key)) {
                auth.setUsername(key.trim());
            }
            key = XmlTool.get(e, Xml.PASSWORD_KEY);
            if (LangUtils.hasValue(key)) {
                // Unlike the username, the password is stored untrimmed.
                auth.setPassword(key);
            }
            key = XmlTool.get(e, Xml.REGISTRATION_KEY);
            if (LangUtils.hasValue(key)) {
                // Normalizes the key, so "AB-CD-EF" becomes "abcdef".
                key = key.trim().toLowerCase().replaceAll("-", "");
            }
            // Runs even when the value is missing or empty, so the object receives whatever
            // XmlTool returned.
            auth.setRegistrationKey(key);
            key = XmlTool.get(e, Xml.TRANSPORT_PUBLIC_KEY);
            if (LangUtils.hasValue(key)) {
                // The trimmed text is parsed as an RSA public key. Any parse exception propagates
                // out of fromXml.
                X509PublicKey x509PublicKey = RSAKeyUtility.getX509PublicKey(key.trim());
                auth.setTransportPublicKey(x509PublicKey);
            }
            boolean hide = XmlTool.getBoolean(e, Xml.HIDE_ADDRESS_KEY);
            auth.setHideAddress(hide);
            return auth;
        } else {
            log.warn("fromXml: INVALID parent node, no matching element. parent=" + parent);
        }
        return target;

    }

    @Override
    public void toXml(Object source, Document doc, Node parent) throws Exception {
        if (source instanceof AuthorityLocation) {
            AuthorityLocation auth = (AuthorityLocation) source;
            Element e = (Element) parent;
            // Only set address if we have it
            if (LangUtils.hasValue(auth.getAddress())) {
                // The check tests getAddress, but the value written comes from getFullAddress.
                XmlTool.set(e, Xml.ADDRESS, auth.getFullAddress());
            }
            if (LangUtils.hasValue(auth.getSecondaryAddress())) {
                XmlTool.set(e, Xml.SECONDARY_ADDRESS, auth.getSecondaryAddress());
            }
            XmlTool.set(e, Xml.USERNAME_KEY, auth.getUsername());
            // The raw password is written, which matches the untrimmed value the reader stores.
            XmlTool.set(e, Xml.PASSWORD_KEY, auth.getRawPassword());
            XmlTool.set(e, Xml.REGISTRATION_KEY, auth.getRegistrationKey());
            X509PublicKey transportPublicKey = auth.getTransportPublicKey();
            if (transportPublicKey != null) {
                XmlTool.set(e, Xml.TRANSPORT_PUBLIC_KEY, transportPublicKey.getBase64Encoded());
            }
            XmlTool.setBoolean(e, Xml.HIDE_ADDRESS_KEY, auth.isHideAddress());
        } else {
            log.warn("toXml: INVALID source object type. source=" + source);
        }
    }

    /**
     * Element names shared by reader and writer. Renaming one stops existing files from loading
     * that field.
     */
    protected interface Xml {
        public static final String AUTHORITY = "authority";
        public static final String ADDRESS = "address";
        public static final String SECONDARY_ADDRESS = "secondaryAddress";
        public static final String REGISTRATION_KEY = "registrationKey";
        public static final String USERNAME_KEY = "username";
        public static final String PASSWORD_KEY = "password";
        public static final String TRANSPORT_PUBLIC_KEY = "transportPublicKey";
        public static final String HIDE_ADDRESS_KEY = "hideAddress";
    }

}
