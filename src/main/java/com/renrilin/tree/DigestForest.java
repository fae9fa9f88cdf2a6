/*
 * Keeps a forest of caller values where each vertex carries an MD5 digest covering its own value
 * and its children, so a change anywhere ripples up to the meta-root digest that getDigest
 * returns. Structure and storage are delegated to a SimpleForest of DigestablePairDecorator
 * entries. Each mutating method calls the delegate with a null digest, then reruns
 * updateDigestsAscending from the affected vertices. One DigestComputeFunction serves both the
 * Builder's first post-order pass and all later updates. Caller visitors are wrapped so they see
 * plain values rather than decorators.
 */
package com.renrilin.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.google.common.base.Function;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.tools.ant.BuildException;

/**
 * A forest whose vertices carry digests that are kept up to date with their subtrees. Allows for multiple roots.
 *
 */
public class DigestForest<V extends Digestable> implements Digestable, Forest<V> {
    public static class Builder<T extends Digestable> {
        /**
         * Insertion order is kept, and a pair equal to one already added is stored once.
         */
        private final Set<Pair<Integer, Integer>> edges = new LinkedHashSet<Pair<Integer, Integer>>();

        public Builder edge(Integer source, Integer sink) {
            edges.add(new Pair<Integer, Integer>(source, sink));
            return this;
        }

        public Builder edge(Pair<Integer, Integer> edge) {
            edges.add(edge);
            return this;
        }

        public Builder edges(Collection<Pair<Integer, Integer>> edges) {
            this.edges.addAll(edges);
            return this;
        }

        /**
         * Edges give structure only; the post-order pass fills each data-less vertex with a
         * decorator holding just its digest, children before parents because a parent's digest
         * reads theirs. A MalformedTreeException passes through unwrapped; any other failure, such
         * as a missing MD5 provider, becomes a BuildException.
         */
        public DigestForest<T> build() throws MalformedTreeException, BuildException {
            try {
                SimpleForest.Builder<DigestablePairDecorator<T>> builder = new SimpleForest.Builder<DigestablePairDecorator<T>>();
                builder.edges(edges);
                SimpleForest<DigestablePairDecorator<T>> tree = builder.build();
                DigestComputeFunction func = new DigestComputeFunction<T>();
                DigestUpdateVisitor<T> digester = new DigestUpdateVisitor<T>(func);
                // Visit the meta-root as well, so the whole forest gets its digests computed
                tree.visitDepthFirstInternal(digester, true);

                return new DigestForest<T>(tree, func);
            } catch (MalformedTreeException mte) {
                throw mte;
            } catch (Exception e) {
                throw new BuildException("Exception building DigestTree", e);
            }
        }
    }

    private static final Logger                           log      = LoggerFactory.getLogger(DigestForest.class);
    /**
     * The same instance the Builder used, so digests computed now match those from the build.
     */
    private DigestComputeFunction<V> func;
    private SimpleForest<DigestablePairDecorator<V>> delegate;

    private DigestForest(SimpleForest<DigestablePairDecorator<V>> tree, DigestComputeFunction<V> func) throws Exception {
        this.delegate = tree;
        this.func = func;
    }

    public void addVertex(int id, V data, Integer parent) throws TreeException {
        // A null digest never equals a computed one, so the ascending pass always stores a fresh
        // digest here before moving on to the parents.
        delegate.addVertex(id, new DigestablePairDecorator<V>(new Pair<V, String>(data, null)), parent);
        updateDigestsAscending(id);
    }

    /**
     * Parent ids are read before and after the move because both chains change: the old parent
     * lost a child and the new one gained it. Both are walked even when they are the same vertex.
     */
    public void moveVertex(int id, int parent) throws TreeException {
        Integer oldParentID = delegate.getVertexParentID(id);
        delegate.moveVertex(id, parent);
        Integer newParentID = delegate.getVertexParentID(id);

        if(oldParentID != null) {
            updateDigestsAscending(oldParentID);
        }
        if(newParentID != null) {
            updateDigestsAscending(newParentID);
        }
    }

    public void removeVertex(int id) throws TreeException {
        // Taken first because the parent is still needed after the vertex is gone.
        Integer oldParentId = delegate.getVertexParentID(id);
        delegate.removeVertex(id);
        if(oldParentId != null) {
            updateDigestsAscending(oldParentId);
        }
    }

    public void updateVertex(int id, V data) throws TreeException {
        delegate.updateVertex(id, new DigestablePairDecorator<V>(new Pair<V, String>(data, null)));
        updateDigestsAscending(id);
    }

    /**
     * Unwraps the decorator; a vertex with no decorator counts as missing, while a decorator
     * holding a null value returns null.
     */
    public V getVertexValue(int id) throws TreeException {
        DigestablePairDecorator<V> v = delegate.getVertexValue(id);
        if(v == null) {
            throw new TreeException("Vertex with ID " + id + " could not be found");
        }
        return v.getOne();
    }

    public void visitAscending(int id, AscendingTreeVisitor<? super V> visitor) throws VertexNotFoundException {
        delegate.visitAscending(id, new ConvertingAscendingTreeVisitor(visitor));
    }

    public void visitDepthFirst(DescendingTreeVisitor<? super V> visitor) {
        delegate.visitDepthFirst(new ConvertingDescendingTreeVisitor(visitor));
    }

    public void visitDepthFirst(int id, DescendingTreeVisitor<? super V> visitor) throws VertexNotFoundException {
        delegate.visitDepthFirst(id, new ConvertingDescendingTreeVisitor(visitor));
    }

    public List<Integer> getChildren(int id) throws TreeException {
        return delegate.getVertexChildrenIDs(id);
    }

    public Set<Pair<Integer, Integer>> getEdges() {
        return delegate.getEdges();
    }

    public List<Integer> getTreeRoots() {
        return delegate.getTreeRoots();
    }

    public int makeTreeRoot(int id) throws TreeException {
        // The old parent's chain lost a child and the moved vertex's chain now runs straight to
        // the meta-root, so both are refreshed; for a vertex already at the top the old parent is
        // the meta-root, id -1.
        int oldParentId = delegate.makeTreeRoot(id);
        updateDigestsAscending(oldParentId);
        updateDigestsAscending(id);
        return oldParentId;
    }

    public void addTreeRoot(int id, V data) throws TreeException {
        delegate.addTreeRoot(id, new DigestablePairDecorator<V>(new Pair<V, String>(data, null)));
        updateDigestsAscending(id);
    }

    public String getDigest() {
        DigestablePairDecorator<V> pair = delegate.getRootData();
        // When the root holds no decorator, the result is an empty string.
        return pair == null ? "" : pair.getDigest();
    }

    /**
     * Walks from the vertex up through every ancestor, including the meta-root, recomputing each
     * in turn so a parent always sees its child's new digest. Synchronized so concurrent updates
     * on one forest do not interleave their walks.
     */
    private synchronized void updateDigestsAscending(int id) throws TreeException {
        DigestUpdateVisitor<V> visitor = new DigestUpdateVisitor<V>(func);
        SimpleTree.Vertex<DigestablePairDecorator<V>> start = delegate.getVertex(id);
        if(start == null) {
            throw new TreeException("Unable to find vertex for input ID: " + id);
        }
        delegate.visitAscendingInternal(start, visitor, true);
    }

    /**
     * Recomputes the digest of each visited vertex and stores it when it has changed
     *
     * @param <VISITTYPE>
     */
    private static class DigestUpdateVisitor<VISITTYPE extends Digestable> implements SimpleTree.InternalAscendingVisitor<DigestablePairDecorator<VISITTYPE>>, SimpleTree.InternalDescendingVisitor<DigestablePairDecorator<VISITTYPE>> {
        private DigestComputeFunction<VISITTYPE> digestFunction;

        /**
         * @param digestFunction computes the digest of a vertex
         */
        public DigestUpdateVisitor(DigestComputeFunction<VISITTYPE> digestFunction) {
            this.digestFunction = digestFunction;
        }

        public void visit(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v) {
            updateDigest(v);
        }

        public void preChildVisit(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v) {
            // Intentionally nothing
        }

        /**
         * Post-order only, so children are digested before their parent reads them.
         */
        public void postChildVisit(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v) {
            updateDigest(v);
        }

        /**
         * Stores a new decorator rather than changing the old one, and only when the digest
         * differs; a vertex with no data gets a decorator carrying the digest alone.
         */
        private void updateDigest(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v) {
            String newDigest = digestFunction.apply(v);
            if(v.getData() == null) {
                v.setData(new DigestablePairDecorator<VISITTYPE>(null, newDigest));
                return;
            }
            if(!newDigest.equals(v.getData().getDigest())) {
                v.setData(new DigestablePairDecorator<VISITTYPE>(v.getData().getOne(), newDigest));
            }
        }
    }

    private static class ConvertingAscendingTreeVisitor<VISITTYPE> implements AscendingTreeVisitor<DigestablePairDecorator<VISITTYPE>> {
        private AscendingTreeVisitor<VISITTYPE> visitor;

        protected ConvertingAscendingTreeVisitor(AscendingTreeVisitor<VISITTYPE> visitor) {
            this.visitor = visitor;
        }

        /**
         * Callers see their own values; a vertex without a decorator is reported as null.
         */
        public void visit(int id, DigestablePairDecorator<VISITTYPE> data) {
            visitor.visit(id, data == null ? null : data.getOne());
        }
    }

    private static class ConvertingDescendingTreeVisitor<VISITTYPE> implements DescendingTreeVisitor<DigestablePairDecorator<VISITTYPE>> {
        private DescendingTreeVisitor<VISITTYPE> visitor;

        protected ConvertingDescendingTreeVisitor(DescendingTreeVisitor<VISITTYPE> visitor) {
            this.visitor = visitor;
        }

        public void preChildVisit(int id, DigestablePairDecorator<VISITTYPE> data) {
            visitor.preChildVisit(id, data == null ? null : data.getOne());
        }

        public void postChildVisit(int id, DigestablePairDecorator<VISITTYPE> data) {
            visitor.postChildVisit(id, data == null ? null : data.getOne());
        }
    }

    private static class DigestComputeFunction<FUNCTYPE extends Digestable> implements Function<SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>>, String> {
        private MessageDigest md5;
        private Base64        base64;

        public DigestComputeFunction() throws Exception {
            md5 = MessageDigest.getInstance("MD5");
            base64 = new Base64();
        }

        /**
         * Feeds MD5 the low byte of the vertex id and its value's digest if any. Then, for each
         * child, it adds the child's id byte, its stored digest and its value's digest, and
         * returns the Base64 text. An id of 300 contributes byte 44, and -1 contributes 0xFF.
         * Strings become bytes in the platform default charset.
         */
        public String apply(SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>> vertex) {
            List<SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>>> children = vertex.getChildren();
            // The MessageDigest keeps state between update calls, so one lock spans the whole
            // sequence; digest() at the end also resets it for the next vertex.
            synchronized (this) {
                md5.update((byte) vertex.getId());
                if(vertex.getData() != null && vertex.getData().getOne() != null) {
                    md5.update(vertex.getData().getOne().getDigest().getBytes());
                }
                if(children.size() > 0) {
                    for (SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>> child : children) {
                        md5.update((byte) child.getId());
                        md5.update(child.getData().getDigest().getBytes());
                        if(child.getData() != null && child.getData().getOne() != null) {
                            md5.update(child.getData().getOne().getDigest().getBytes());
                        }
                    }
                }
                return base64.encodeToString(md5.digest()).trim();
            }
        }
    }
}
