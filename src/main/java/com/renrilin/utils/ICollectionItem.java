package com.renrilin.utils;

/**
 * getKey identifies the item, while getValue is only for display and may repeat across items.
 */
public interface ICollectionItem {

    /**
     * Returns an opaque key that identifies this object in a collection.
     * 
     * @return
     */
    public String getKey();

    /**
     * Returns a user-displayable string that describes this object -- not necessarily unique or stable within a
     * collection.
     * 
     * @return
     */
    public String getValue();
}
