/*
 * Base for messages whose payload is a list of objects. The whole list is encoded by compressing
 * it through CompressUtility and decoded by uncompressing it back into a list.
 */
package com.renrilin.peer.message;

import com.renrilin.io.CompressUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Message that can contain serializable objects.
 */
public abstract class ObjectPeerMessage extends PeerMessage
{
    private final List<Object> objects = new ArrayList<Object>();

    public ObjectPeerMessage()
    {

    }

    public ObjectPeerMessage(Object o)
    {
        this.addObject(o);
    }

    public ObjectPeerMessage(Collection<Object> c)
    {
        this.addObjects(c);
    }

    public ObjectPeerMessage(Object[] array)
    {
        this.addObjects(array);
    }

    @SuppressWarnings({ "unchecked", "unused" })
    public List<Object> getObjects()
    {
        // Returns the live list, so a caller's changes alter what toBytes will encode.
        return objects;
    }

    public void addObject(Object o)
    {
        objects.add(o);
    }

    public void addObjects(Collection<Object> c)
    {
        objects.addAll(c);
    }

    public void addObjects(Object[] array)
    {
        for (Object o : array) {
            objects.add(o);
        }
    }

    public byte[] toBytes()
    {
        try {
            return CompressUtility.compressObject(objects);
        } catch (Exception e) {
            // The failure is rethrown unchecked, with the list's text included in the message.
            throw new RuntimeException("Exception compressing payload object - object=" + objects, e);
        }
    }

    @SuppressWarnings("unchecked")
    public void fromBytes(byte[] bytes)
    {
        try {
            List<Object> list = (List<Object>)CompressUtility.uncompressObject(bytes);
            // Decoded objects are appended to any already held rather than replacing them. The
            // payload must decode to a List, or the cast fails and is rethrown unchecked.
            objects.addAll(list);

        } catch (Exception e) {
            throw new RuntimeException("Exception uncompressing payload object!", e);
        }
    }
}
