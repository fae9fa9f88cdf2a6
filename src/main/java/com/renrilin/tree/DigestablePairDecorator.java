package com.renrilin.tree;

import com.renrilin.utils.Pair;

/**
 * A vertex value of a DigestForest together with the digest computed for its vertex.
 */
public class DigestablePairDecorator<V> implements Digestable {

    private final Pair<V, String> pair;

    public DigestablePairDecorator(Pair<V, String> pair) {
        this.pair = pair;
    }

    public DigestablePairDecorator(V value, String digest) {
        this(new Pair<V, String>(value, digest));
    }

    public V getOne() {
        return pair.getOne();
    }

    public String getDigest() {
        return pair.getTwo();
    }

    @Override
    public String toString() {
        return pair.toString();
    }
}
