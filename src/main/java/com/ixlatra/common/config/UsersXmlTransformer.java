/*
 * Extends the single-user transformer to a collection. When reading, each user child is converted
 * by the parent class and gathered into a map keyed by user id. When writing, one user element is
 * emitted per map value.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.XmlTool;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UsersXmlTransformer extends UserXmlTransformer {
    private static final Logger log = LoggerFactory.getLogger( UsersXmlTransformer.class.getName() );

    public Object fromXml( Object target, final Node parent ) throws Exception {
        final Map<Integer, User> users = new HashMap<Integer, User>();
        target = users;

        // Each e is itself a user element, so super.fromXml uses it directly. Users that share an
        // id collapse to the last one read.
        for ( final Element e : XmlTool.getElements((Element)parent, Xml.USER ) ) {
            final User user = (User) super.fromXml( null, e );
            users.put( user.getUserId(), user );
        }

        return target;
    }

    @SuppressWarnings("unchecked")
    public void toXml( Object source, final Document doc, Node parent ) throws Exception {
        if ( source instanceof Map ) {
            final Map<Integer, User> users = (Map<Integer, User>) source;
            // Map keys are not written; on reading, keys come from each User's userId. Element
            // order follows the source map's iteration order.
            for ( final User user : users.values() ) {
                super.toXml( user, doc, parent );
            }

        } else {
            log.warn( "toXml: INVALID source object type. source="+source );
        }
    }

}
