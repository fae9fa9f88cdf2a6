/*
 * Keeps an integer-keyed tree of vertices that carry optional data, held in one id-to-vertex map
 * with parent links and per-vertex child lists. Builder collects parent/child edge pairs, the
 * constructor links them into vertices, and validate checks that the result has one parentless
 * vertex and that every upward chain ends, then sets it as root. After that, add, move, update and
 * remove calls take the write lock, while lookups and walks take the read lock. Public visitors
 * are wrapped so they see only ids and data, and getEdges walks from the root to rebuild the kind
 * of edge set Builder accepts.
 */
package com.renrilin.tree;

import com.renrilin.utils.Pair;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.tools.ant.BuildException;

/**
 * The objective of this class is to store a series of vertices and parent pairs in
 * an expected tree format. Further, the implementation needs to be thread safe to
 * support the potential that multiple writers attempt to update the same tree instances
 * simultaneously.
 */
public class SimpleTree<V> implements Tree<V>  {
    /**
     * Accumulates edges as (parent, child) pairs in insertion order; nothing is checked until
     * build.
     */
    public static class Builder<V> {
        private final Set<Pair<Integer,Integer>> edges = new LinkedHashSet<Pair<Integer,Integer>>();

        /**
         * The first argument is the parent and the second the child, matching how the constructor
         * reads getOne and getTwo.
         */
        public Builder edge(int source, int sink) { edges.add(new Pair<Integer,Integer>(source, sink)); return this; }

        public Builder edge(Pair<Integer,Integer> edge) { edges.add(edge); return this; }

        public Builder edges(Collection<Pair<Integer,Integer>> edges) { this.edges.addAll(edges); return this; }

        /**
         * Links the edges, then validate finds the single parentless vertex and stores it as root.
         * Structural errors surface unchanged as MalformedTreeException; any other failure, such
         * as the TreeException the constructor raises for a null child id, is wrapped in
         * BuildException.
         */
        public SimpleTree<V> build() throws MalformedTreeException,  BuildException {
            try {
                SimpleTree<V> rv = new SimpleTree<V>(edges);
                rv.root = rv.validate();
                return rv;
            } catch(MalformedTreeException mte) {
                throw mte;
            } catch(Exception e) {
                throw new BuildException("Exception building DigestTree", e);
            }
        }
    }


    /**
     * Collects every parent-to-child edge during a preorder walk, so a parent's edges are added
     * before those of its descendants.
     */
    protected static class EdgeGatheringVisitor<T> implements InternalDescendingVisitor<T> {
        private Set<Pair<Integer,Integer>> rv = new LinkedHashSet<Pair<Integer,Integer>>();

        @Override
        public void preChildVisit(Vertex<T> v) {
            for(Vertex<T> c : v.getChildren()) {
                rv.add(new Pair<Integer,Integer>(v.getId(), c.getId()));
            }
        }

        @Override
        public void postChildVisit(Vertex<T> v) {}

        public Set<Pair<Integer,Integer>> getEdges() { return rv; }
    }


    /**
     * Input: collection of edges
     * implicit assumption that a given vertex has maximum one parent
     */
    protected SimpleTree(Set<Pair<Integer,Integer>> edges) throws Exception {
        // Vertices are created on first mention with null data, so an id seen only as a parent
        // still gets an entry. A child listed under a second parent has its parent link
        // overwritten while the earlier parent keeps it in its child list, and validate then
        // rejects the input.
        for(Pair<Integer,Integer> edgeData : edges) {
            Integer parent = edgeData.getOne();
            Integer id = edgeData.getTwo();

            // Any null parent creates the placeholder vertex -1 once; build later replaces root
            // with whatever validate returns.
            if(parent == null && root == null) {
                root = getOrCreateVertex(-1);
            }

            if(id == null) { throw new TreeException("Input record contained null vertex ID, ignoring"); }

            // a null parent refers to the placeholder root vertex -1
            Vertex<V> parentVertex = getOrCreateVertex(parent == null ? -1 : parent);
            Vertex<V> childVertex = getOrCreateVertex(id);
            childVertex.setParent(parentVertex);
            parentVertex.addChild(childVertex);
        }
    }


    /**
     * Adapts a public ascending visitor to internal vertices, passing only id and data so callers
     * never hold Vertex references.
     */
    protected static class WrappedAscendingTreeVisitor<T> implements InternalAscendingVisitor<T> {

        private AscendingTreeVisitor<? super T> visitor;

        protected WrappedAscendingTreeVisitor(AscendingTreeVisitor<? super T> delegate) {
            visitor = delegate;
        }

        @Override
        public void visit(Vertex<T> vertex) {
            visitor.visit(vertex.getId(), vertex.getData());
        }
    }


    /**
     * Same adaptation for depth-first walks, forwarding both the before-children and
     * after-children calls.
     */
    protected static class WrappedDescendingTreeVisitor<T> implements InternalDescendingVisitor<T> {

        private DescendingTreeVisitor<? super T> visitor;

        protected WrappedDescendingTreeVisitor(DescendingTreeVisitor<? super T> delegate) {
            this.visitor = delegate;
        }

        @Override
        public void preChildVisit(Vertex<T> vertex) {
            visitor.preChildVisit(vertex.getId(), vertex.getData());
        }

        @Override
        public void postChildVisit(Vertex<T> vertex) {
            visitor.postChildVisit(vertex.getId(), vertex.getData());
        }
    }


    /**
     * Every vertex in the tree, keyed by its unique id; all lookups go through this map.
     */
    protected TIntObjectMap<Vertex<V>> vertices = new TIntObjectHashMap<SimpleTree.Vertex<V>>();
    /**
     * The parentless vertex, or null for an empty tree; set by build and by the first parentless
     * addVertex, and cleared when the root is removed.
     */
    protected Vertex<V> root;
    /**
     * Guards the map, root and parent/child links: mutators take the write lock, queries and
     * internal walks the read lock.
     */
    protected ReadWriteLock lock = new ReentrantReadWriteLock();


    @Override
    public void addVertex(int id, V data, Integer parent) throws TreeException {
        lock.writeLock().lock();

        try {
            // Checks run in order: duplicate id, then a parentless vertex allowed only as the
            // first root, then self-parenting, then an existing parent. For example, adding 5 with
            // parent 5 to an empty tree fails on the self-parent check.
            if(vertices.containsKey(id)) {
                throw new TreeException("Tree already contains a vertex with ID " + id);
            } else if (parent == null) {
                if(root == null) {
                    Vertex<V> vertex = new Vertex<V>(id, data);
                    vertices.put(id, vertex);
                    root = vertex;
                } else {
                    throw new TreeException("Cannot add vertex with empty parent to non-empty tree");
                }
            } else if (parent.intValue() == id) {
                throw new TreeException("Request to create vertex with parent ID of itself");
            } else if(!vertices.containsKey(parent)) {
                throw new TreeException("Requested parent vertex ID " + parent + " could not be found");
            } else {
                Vertex<V> vertex = new Vertex<V>(id, data);
                if(parent != null) {
                    Vertex<V> parentVertex = getVertex(parent);
                    vertex.setParent(parentVertex);
                    parentVertex.addChild(vertex);
                }
                vertices.put(id, vertex);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    @Override
    public void moveVertex(int id, int parent) throws TreeException {
        lock.writeLock().lock();

        try {
            if(!vertices.containsKey(id)) {
                throw new TreeException("Request to move vertex that is not in tree");
            } else if(!vertices.containsKey(parent)) {
                throw new TreeException("Request to move vertex to a parent vertex that is not in tree");
            }

            Vertex<V> vertex = getVertex(id);
            Vertex<V> parentVertex = getVertex(parent);
            // Walks up from the new parent; meeting the moved vertex means the target is that
            // vertex or lies in its subtree, and linking it would form a cycle. With 1→2→3, moving
            // 2 under 3 meets 2 on the way up from 3.
            for(Vertex<V> up = parentVertex; up != null; up = up.getParent()) {
                if(up == vertex) {
                    throw new TreeException("Request to move vertex under itself or one of its descendants");
                }
            }
            
            // Detaching from the old parent before relinking keeps the vertex in exactly one child
            // list.
            Vertex<V> oldParentVertex = vertex.getParent();
            if(oldParentVertex != null) {
                oldParentVertex.removeChild(vertex);
            }
            
            vertex.setParent(parentVertex);
            parentVertex.addChild(vertex);
        } finally {
            lock.writeLock().unlock();
        }
    }


    @Override
    public void updateVertex(int id, V data) throws TreeException {
        lock.writeLock().lock();

        try {
            Vertex<V> v = getVertex(id);
            if(v == null) {
                throw new TreeException("Vertex with ID " + id + " not in tree");
            }

            // Only the data changes; the id and links stay as they are.
            v.setData(data);
        } finally {
            lock.writeLock().unlock();
        }
    }


    @Override
    public void removeVertex(int id) throws TreeException {
        lock.writeLock().lock();

        try {
            Vertex<V> v = getVertex(id);
            if(v == null) {
                throw new TreeException("Vertex with ID " + id + " not in tree");
            }

            // The vertex is detached from its parent first, then its subtree is walked and each id
            // is removed from the map after its children, so all descendants go too.
            Vertex<V> parent = v.getParent();
            if(parent != null) {
                parent.removeChild(v);
            }

            // visitDepthFirst takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock permits. The start vertex is looked up before any removal
            // happens.
            visitDepthFirst(id, new DescendingTreeVisitor<V>(){
                @Override public void preChildVisit(int id, V data) {}
                @Override public void postChildVisit(int id, V data) {
                    vertices.remove(id);
                }
            });
            // Removing the root empties the tree, after which addVertex accepts a new parentless
            // vertex.
            if(v == root) {
                root = null;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    @Override
    public V getVertexValue(int id) throws TreeException {
        lock.readLock().lock();

        try {
            Vertex<V> v = getVertex(id);
            if(v == null) {
                throw new TreeException("Vertex with ID " + id + " not in tree");
            }

            return v.getData();
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Visits the start vertex and then each ancestor up to the root. visitAscendingInternal holds
     * the read lock; the synchronized modifier also serializes this with validate on the same
     * instance.
     */
    @Override
    public synchronized void visitAscending(int id, AscendingTreeVisitor<? super V> visitor)
    	throws VertexNotFoundException {
        Vertex<V> start = getVertex(id);

        if(start == null) {
            throw new VertexNotFoundException("Unable to find vertex for input ID: " + id);
        }

        visitAscendingInternal(start, new WrappedAscendingTreeVisitor<V>(visitor));
    }


    /**
     * An empty tree makes this a no-op.
     */
    @Override
    public void visitDepthFirst(DescendingTreeVisitor<? super V> visitor) {
    	visitDepthFirstInternal(new WrappedDescendingTreeVisitor<V>(visitor));
    }


    /**
     * Walks only the subtree under id, calling pre before and post after each vertex's children.
     */
    @Override
    public void visitDepthFirst(int id, DescendingTreeVisitor<? super V> visitor) throws VertexNotFoundException {
        Vertex<V> start = getVertex(id);

        if(start == null) {
            throw new VertexNotFoundException("Unable to find vertex for input ID: " + id);
        }

        visitDepthFirstInternal(start, new WrappedDescendingTreeVisitor<V>(visitor));
    }


    /**
     * Null both for an empty tree and for a root whose data is null.
     */
    protected V getRootData() {
        return (root == null) ? null : root.getData();
    }


    /**
     * A null result means the vertex has no parent; a missing vertex throws instead.
     */
    public Integer getVertexParentID(int id) throws TreeException {
        lock.readLock().lock();

        try {
            Vertex<V> v = getVertex(id);
            if(v != null) {
                Vertex<V> parent = v.getParent();
                return (parent == null) ? null : parent.getId();
            } else {
                throw new TreeException("Couldn't find vertex with input ID");
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Builds a new LinkedList of child ids in child-list order while the read lock is held, so
     * later changes to the tree do not alter it.
     */
    public List<Integer> getVertexChildrenIDs(int id) throws TreeException {
        lock.readLock().lock();

        try {
            Vertex<V> v = getVertex(id);
            if(v != null) {
                return Lists.newLinkedList(Collections2.transform(v.getChildren(), new Function<Vertex<V>,Integer>(){
                    @Override
                    public Integer apply(Vertex<V> vertex) {
                        return vertex.getId();
                    }
                }));
            } else {
                throw new TreeException("Couldn't find vertex with input ID");
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each upward walk is capped at the vertex count, since a chain longer than that must revisit
     * a vertex. Then exactly one parentless vertex is required (an empty map returns null), and
     * child entries must total vertices minus one. For example, edges 1→2 and 1→3 give one
     * parentless vertex and 2 child entries for 3 vertices, so 1 is returned.
     */
    protected synchronized Vertex<V> validate() throws MalformedTreeException {
        List<Vertex<V>> nullParents = new LinkedList<Vertex<V>>();
        int childCount = 0;

        for(int key : vertices.keys()) {
            Vertex<V> tmp = getVertex(key);
            if(tmp.getParent() == null) {
                nullParents.add(tmp);
            }
            int steps = 0;
            for(Vertex<V> up = tmp.getParent(); up != null; up = up.getParent()) {
                if(++steps > vertices.size()) {
                    throw new MalformedTreeException("Vertex " + key + " does not lead up to a parentless vertex");
                }
            }
            childCount += tmp.getChildren().size();
        }

        if(nullParents.size() != 1) {
            if(nullParents.size() == 0 && vertices.size() == 0) {
                return null;
            } else {
                throw new MalformedTreeException("Observed " + nullParents.size()
                                                 + " nodes with a null parent. Well-formed tree should have exactly one null parent");
            }
        } else if(childCount != vertices.size() - 1) {
            throw new MalformedTreeException("Observed " + childCount + " children for a tree with " +
                                             vertices.size() + " vertices");
        }

        return nullParents.get(0);
    }

    /**
     * Edges come from a preorder walk from root, so they reflect current links rather than the
     * Builder input. An empty tree yields an empty immutable set; otherwise the visitor's own
     * LinkedHashSet is returned.
     */
    public Set<Pair<Integer,Integer>> getEdges() {
        if(root == null) {
            return ImmutableSet.copyOf(new HashSet<Pair<Integer,Integer>>());
        } else {
            EdgeGatheringVisitor<V> visitor = new EdgeGatheringVisitor<V>();
            visitDepthFirstInternal(root, visitor);

            return visitor.getEdges();
        }
    }


    protected Vertex<V> getVertex(int id) {
        return vertices.get(id);
    }


    /**
     * Vertices made here start with null data.
     */
    protected Vertex<V> getOrCreateVertex(int id) {
        if(vertices.containsKey(id)) {
            return getVertex(id);
        } else {
            Vertex<V> v = new Vertex<V>(id, null);
            vertices.put(id, v);
            return v;
        }
    }


    /**
     * Holds the read lock for the whole climb so links cannot change mid-walk.
     */
    protected void visitAscendingInternal(Vertex<V> vertex, InternalAscendingVisitor<V> visitor) {
        lock.readLock().lock();

        try {
            Vertex<V> tmp = vertex;
            while(tmp != null) {
                visitor.visit(tmp);
                tmp = tmp.getParent();
            }
        } finally {
            lock.readLock().unlock();
        }
    }


    protected void visitDepthFirstInternal(InternalDescendingVisitor<V> visitor) {
        if(root != null) {
            visitDepthFirstInternal(root, visitor);
        }
    }


    /**
     * Recursion reacquires the read lock once per depth level, which the reentrant lock allows.
     * Each child list is a snapshot from getChildren, and stack depth grows with tree height.
     */
    protected void visitDepthFirstInternal(Vertex<V> v, InternalDescendingVisitor<V> visitor) {
        lock.readLock().lock();

        try {
            visitor.preChildVisit(v);

            for(Vertex<V> c : v.getChildren()) {
                visitDepthFirstInternal(c, visitor);
            }

            visitor.postChildVisit(v);
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Internal walk callbacks that receive whole vertices; called before and after a vertex's
     * children.
     */
    protected interface InternalDescendingVisitor<T> {
        void preChildVisit(Vertex<T> vertex);
        void postChildVisit(Vertex<T> vertex);
    }


    protected interface InternalAscendingVisitor<T> {
        void visit(Vertex<T> vertex);
    }


    /**
     * One tree node with an id, data, a parent link and a copy-on-write child list. Equality and
     * hash use both id and data, so removeChild drops the first child with equal id and data.
     */
    protected static class Vertex<T> {
        private int id;
        private T data;
        private CopyOnWriteArrayList<Vertex<T>> children = new CopyOnWriteArrayList<Vertex<T>>();
        private Vertex<T> parent;

        protected Vertex(int id, T data) {
            this.id = id;
            this.data = data;
        }

        public int getId() { return id; }

        public T getData() { return data; }
        public void setData(T data) { this.data = data; }

        public Vertex getParent() { return parent; }
        public void setParent(Vertex parent) { this.parent = parent; }

        /**
         * Returns an immutable snapshot, so callers cannot change the child list through it.
         */
        public List<Vertex<T>> getChildren() { return ImmutableList.copyOf(children); }
        public void addChild(Vertex child) { children.add(child); }
        public void removeChild(Vertex child) { children.remove(child); }


        /**
         * For id 7 and null data: 31*1+0 = 31, then 31*31+7 = 968.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((data == null) ? 0 : data.hashCode());
            result = prime * result + id;
            return result;
        }


        @SuppressWarnings("rawtypes")
		@Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Vertex other = (Vertex) obj;
            if (data == null) {
                if (other.data != null)
                    return false;
            }
            else if (!data.equals(other.data))
                return false;
            if (id != other.id)
                return false;
            return true;
        }

        public String toString() {
            return "Vertex [id=" + id + ", data=" + data + "]";
        }
    }
}
