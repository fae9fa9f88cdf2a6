/*
 * Stores several trees under one synthetic vertex with id -1, the meta-root, which every tree root
 * hangs from. Edges are parent-child id pairs where a null parent means the meta-root. The
 * constructor links vertices both ways, and the Builder then checks that the single computed root
 * is the meta-root. Traversal methods take a visitMeta flag and by default skip the meta-root, so
 * callers see only real vertices unless they ask. Walks hold the inherited read lock for their
 * whole length.
 */
package com.renrilin.tree;

import com.renrilin.utils.Pair;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;

public class SimpleForest<V> extends SimpleTree<V> implements Forest<V> {

    /**
     * Vertex ids are compared against this value to decide when a walk skips the meta-root.
     */
    protected static int META_ROOT_ID = -1;

    public static class Builder<V> {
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

        public SimpleForest<V> build() throws MalformedTreeException, BuildException {
            try {
                SimpleForest<V> rv = new SimpleForest<V>(edges);
                rv.validate();
                return rv;
            } catch (MalformedTreeException mte) {
                throw mte;
            } catch (Exception e) {
                throw new BuildException("Exception building DigestTree", e);
            }
        }
    }

    /**
     * The parent constructor gets no edges; vertices and root are built here. Example: edges
     * (null,1), (1,2), (1,3) give meta-root, then 1, then 2 and 3, and getTreeRoots returns [1]. A
     * null child id stops construction with a TreeException.
     */
    private SimpleForest(Set<Pair<Integer, Integer>> edges) throws Exception {
        super(new HashSet<>());
        root = getOrCreateVertex(META_ROOT_ID);
        for (Pair<Integer, Integer> edgeData : edges) {
            Integer parent = edgeData.getOne();
            Integer id = edgeData.getTwo();
            Vertex parentVertex = parent == null ? root : getOrCreateVertex(parent);
            if (id == null) {
                throw new TreeException("Input record contained null vertex ID, ignoring");
            }

            Vertex childVertex = getOrCreateVertex(id);
            // Update the bidirectional graph
            childVertex.setParent(parentVertex);
            parentVertex.addChild(childVertex);
        }
    }

    @Override
    protected synchronized Vertex<V> validate() throws MalformedTreeException {
        Vertex<V> computedRoot = super.validate();
        // For a Forest, the computed root has to be the meta-root
        if (computedRoot.getId() != META_ROOT_ID) {
            throw new MalformedTreeException("Validation succeeded but we observed an unexpected root: observed root of: " + computedRoot.getId());
        }
        // Return our own root rather than the computed one
        return root;
    }

    public List<Integer> getTreeRoots() {
        // Copied at once, so the list is a snapshot of the meta-root's children in their stored
        // order, and later changes don't show in it.
        return ImmutableList.copyOf(Collections2.transform(root.getChildren(), new Function<Vertex, Integer>() {
            public Integer apply(Vertex vertex) {
                return (Integer) vertex.getId();
            }
        }));
    }

    /**
     * Returns the old parent's id, read before the move, so callers such as DigestForest can
     * refresh that branch. A vertex already at the top returns -1 and is moved under the meta-root
     * again; a vertex with no parent is refused.
     */
    public int makeTreeRoot(int id) throws TreeException {
        if (!vertices.containsKey(id)) {
            throw new TreeException("Request to move vertex that is not in tree");
        }
        Vertex vertex = vertices.get(id);
        if (vertex.getParent() == null) {
            throw new TreeException("Request to move vertex to root when it's already there!");
        }
        int rv = vertex.getParent().getId();
        moveVertex(id, root.getId());
        return rv;
    }

    public void addTreeRoot(int id, V data) throws TreeException {
        addVertex(id, data, root.getId());
    }

    @Override
    protected void visitAscendingInternal(Vertex<V> vertex, InternalAscendingVisitor<V> visitor) {
        visitAscendingInternal(vertex, visitor, false);
    }

    /**
     * Same method as above, but visitMeta changes whether the meta-node is hit
     */
    protected void visitAscendingInternal(Vertex<V> vertex, InternalAscendingVisitor<V> visitor, boolean visitMeta) {
        lock.readLock().lock();
        try {
            // Climbs from the vertex through each parent. The walk stops at a vertex with no
            // parent, or at the meta-root without visiting it unless visitMeta is set.
            while (vertex != null && (vertex.getId() != SimpleForest.META_ROOT_ID || visitMeta)) {
                visitor.visit(vertex);
                vertex = vertex.getParent();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected void visitDepthFirstInternal(InternalDescendingVisitor<V> visitor) {
        visitDepthFirstInternal(getVertex(META_ROOT_ID), visitor);
    }

    /**
     * Same as previous, but visitMeta changes whether or not the meta-root is visited
     */
    protected void visitDepthFirstInternal(InternalDescendingVisitor<V> visitor, boolean visitMeta) {
        visitDepthFirstInternal(getVertex(META_ROOT_ID), visitor, visitMeta);
    }

    @Override
    protected void visitDepthFirstInternal(Vertex<V> v, InternalDescendingVisitor<V> visitor) {
        visitDepthFirstInternal(v, visitor, false);
    }

    /**
     * Visits a Depth First callback with extra functionality to visit the meta-root or not
     */
    protected void visitDepthFirstInternal(Vertex<V> v, InternalDescendingVisitor<V> visitor, boolean visitMeta) {
        lock.readLock().lock();
        try {
            // Only the starting call can meet the meta-root; recursion into children uses the
            // two-argument form, which passes false, so visitMeta matters only at the top.
            if (v.getId() != SimpleForest.META_ROOT_ID || visitMeta) {
                visitor.preChildVisit(v);
            }
            for (Vertex<V> child : v.getChildren()) {
                visitDepthFirstInternal(child, visitor);
            }
            if (v.getId() != SimpleForest.META_ROOT_ID || visitMeta) {
                visitor.postChildVisit(v);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Set<Pair<Integer, Integer>> getEdges() {
        if (root == null) {
            return ImmutableSet.copyOf(new HashSet<Pair<Integer, Integer>>());
        }
        // Visits with visitMeta set so the links from the meta-root to each tree root also reach
        // the visitor.
        SimpleTree.EdgeGatheringVisitor visitor = new SimpleTree.EdgeGatheringVisitor<V>();
        visitDepthFirstInternal(root, visitor, true);
        return visitor.getEdges();
    }
}
