/*
 * Converts between a User object and a user XML element that has one named entry per field plus
 * the user's Properties. fromXml and toXml are the entry points; they check the node or object
 * type and then hand off to userFromXml and userToXml, which map each field through XmlTool. The
 * nested Xml interface holds the names that both directions share, and UsersXmlTransformer reuses
 * them.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.PropertiesXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserXmlTransformer implements IXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger( UserXmlTransformer.class.getName() );

    /**
     * Reading and writing share these names. Renaming one changes the stored format, and XML
     * written under the old name will no longer match.
     */
    protected interface Xml {
        public final static String USERS = "users";
        public final static String USER = "user";
        public final static String USER_ID = "userId";
        public final static String FIRST_NAME = "firstName";
        public final static String LAST_NAME = "lastName";
        public final static String USERNAME = "username";
        public final static String EMAIL = "email";
        public final static String ORG_NAME = "orgName";
        public final static String ORG_ID = "orgId";
        public final static String PARENT_ORG_ID = "parentOrgId";
        public final static String FRIENDSHIP_STATUS = "friendshipStatus";
        public final static String OFFERED = "offered";
        public final static String OFFERED_BYTES = "offeredBytes";
    }

    /**
     * The incoming target is ignored and a new User is returned. The node may be the user element
     * itself or an element that contains one, which lets UsersXmlTransformer pass each user
     * element straight in. parent must be an Element, or the cast throws ClassCastException.
     */
    public Object fromXml( Object target, Node parent ) throws Exception {
        final User user = new User();
        target = user;

        Element userElem = null;
        final Element pe = (Element) parent;
        if ( Xml.USER.equals( pe.getNodeName() )) {
            userElem = pe;
        } else {
            userElem = XmlTool.getElement((Element)parent, Xml.USER );
        }
        if ( userElem != null ) {
            userFromXml( user, userElem );
        } else {
            // With no user element found, the caller gets a User left at its constructor defaults,
            // not null.
            log.warn( "fromXml: INVALID parent node, no matching element. parent="+parent );
        }

        return target;
    }

    /**
     * Appends a new user element under parent. A source that is not a User, including null, is
     * logged and nothing is written.
     */
    public void toXml( Object source, Document doc, Node parent ) throws Exception {
        if ( source instanceof User ) {
            final User user = (User) source;
            userToXml( user, doc, (Element) parent );

        } else {
            log.warn( "toXml: INVALID source object type. source="+source );
        }
    }

    private void userFromXml( final User user, final Element e ) throws Exception {
        user.setUserId(XmlTool.getInt( e, Xml.USER_ID ));
        user.setFirstName(XmlTool.get( e, Xml.FIRST_NAME ));
        user.setLastName(XmlTool.get( e, Xml.LAST_NAME ));
        user.setUsername(XmlTool.get( e, Xml.USERNAME ));
        user.setEmail(XmlTool.get( e, Xml.EMAIL ));
        user.setOrgName(XmlTool.get( e, Xml.ORG_NAME ));
        // optional elements are only applied when present
        final Integer orgId = XmlTool.getIntOptional( e, Xml.ORG_ID );
        if (orgId != null) {
            user.setOrgId(orgId);
        }
        final Integer parentOrgId = XmlTool.getIntOptional( e, Xml.PARENT_ORG_ID );
        if (parentOrgId != null) {
            user.setParentOrgId(parentOrgId);
        }
        // friendshipStatus and offered are read unconditionally, unlike orgId, parentOrgId and
        // offeredBytes, which keep the User's current values when absent.
        user.setFriendshipStatus(XmlTool.get( e, Xml.FRIENDSHIP_STATUS ));
        user.setOffered(XmlTool.getBoolean( e, Xml.OFFERED ));
        final Long oBytes = XmlTool.getLongOptional( e, Xml.OFFERED_BYTES );
        if (oBytes != null) {
            user.setOfferedBytes(oBytes);
        }

        // Passes the user's own Properties object as the target, together with the same user
        // element.
        new PropertiesXmlTransformer().fromXml( user.getProperties(), e );
    }

    private void userToXml( final User user, final Document doc, final Element parent )
        throws Exception
    {
        // Every field is written, including the ones the reader treats as optional, so output from
        // this method carries orgId, parentOrgId and offeredBytes.
        final Element e = XmlTool.add(doc, parent, Xml.USER );
        XmlTool.setInt( e, Xml.USER_ID, user.getUserId() );
        XmlTool.set( e, Xml.FIRST_NAME, user.getFirstName() );
        XmlTool.set( e, Xml.LAST_NAME, user.getLastName() );
        XmlTool.set( e, Xml.USERNAME, user.getUsername() );
        XmlTool.set( e, Xml.EMAIL, user.getEmail() );
        XmlTool.set( e, Xml.ORG_NAME, user.getOrgName() );
        XmlTool.setInt( e, Xml.ORG_ID, user.getOrgId() );
        XmlTool.setInt( e, Xml.PARENT_ORG_ID, user.getParentOrgId() );
        XmlTool.set( e, Xml.FRIENDSHIP_STATUS, user.getFriendshipStatus() );
        XmlTool.setBoolean( e, Xml.OFFERED, user.isOffered() );
        XmlTool.setLong( e, Xml.OFFERED_BYTES, user.getOfferedBytes() );

        final Properties props = user.getProperties();
        // Null or empty Properties are skipped, so PropertiesXmlTransformer is called only when
        // there is at least one entry.
        if ( props != null && props.size() > 0 ) {
            new PropertiesXmlTransformer().toXml( props, doc, e );
        }

    }

}
