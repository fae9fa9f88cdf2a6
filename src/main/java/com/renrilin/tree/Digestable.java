package com.renrilin.tree;

/**
 * Used to denote an object that has a digest associated to it.
 *
 */
public interface Digestable {

    /**
     * Value hashed into the owning vertex's digest and its parent's digest in DigestForest.
     */
    public String getDigest();

}
