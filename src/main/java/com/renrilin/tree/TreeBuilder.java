package com.renrilin.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class helps you turn a flat list of objects, which contain IDs of themselves and their parents (if any), into a
 * hierarchical tree. There can be multiple levels of hierarchy.
 * 
 * <p>
 * To use this class, your objects must provide IDs to identify themselves and their parents. The NodeInfo class tells
 * this class how to go from an object to IDs for that object. For each object N in the tree, the TreeBuilder keeps the
 * ID of the parent of N and the IDs of its children. After building the tree, you can walk down and up the tree, e.g.
 * to find all of the child objects of given object, or the ancestors of a child.
 * </p>
 * 
 * @param <T> - The type of objects to be built into the tree. Objects are likely entities, e.g. nodes of a tree, or
 *            messages in a conversation.
 * @param <ID> - The type of IDs constituting each node, e.g. an Object's persisted numeric primary identifier could be
 *            its ID.
 */
public class TreeBuilder<T,ID> {

    /**
     * LinkedHashMap keeps insertion order, so top-level lists, walks and hierarchy output follow
     * the order in which IDs were first added, placeholders included.
     */
    Map<ID,TreeNode> map = new LinkedHashMap<ID,TreeNode>();
    protected NodeInfo<T,ID> nodeInfo;

    // just a private constructor to prevent instantiating without passing NodeInfo subclass
    private TreeBuilder() {}

    public TreeBuilder(NodeInfo<T,ID> nodeInfo) {
        this();
        this.nodeInfo = nodeInfo;
    }

    /**
     * Build a tree of objects. Relates each node to its parents, so you can go up or down the tree.
     */
    public void build(List<T> list) {
        map = new LinkedHashMap<ID,TreeNode>(); // Clear any previous nodes
        for (T object : list) {
            add(object);
        }
        // Relating runs only after every object is added, so placeholders made for parents listed
        // later already hold the real objects when relate sees them.
        relateObjects();
    }

    /**
     * Adds one object or merges it into an existing node, in any input order. A missing parent
     * gets a placeholder from createParent, and the real parent replaces it when added later.
     * Example: 8 (parent 4) before 4 creates placeholder 4; adding 4 (parent 2) later swaps in the
     * real object and links 4 under 2.
     */
    public TreeNode add(T object) {
        ID id = nodeInfo.getId(object);
        ID parentId = nodeInfo.getParentId(object);

        TreeNode parentNode = null;
        if (parentId != null) {
            // Locate this object's parent object
            parentNode = map.get(parentId);
            if (parentNode == null) {
                // If the parent isn't in our map, create it now.
                T parent = nodeInfo.createParent(parentId);
                // Recursive; it ends only once createParent yields an object with no parent or
                // with a parent already in the map.
                parentNode = add(parent);
            }
        }

        // Locate this object's tree node. If none, then create a node.
        TreeNode node = map.get(id);
        // A repeated ID reuses the node, and the later object wins. An object with a null parent
        // ID leaves the node's existing parent link as it was.
        if (node == null) {
            // Create the node for this object
            node = new TreeNode(object);
        } else {
            // relate this node to the object that was already in the map (placeholders have nulls)
            node.object = object;
        }

        // Link this node back up to its parent; and put node into map
        if (parentId != null) {
            TreeNode oldParentNode = node.getParentNode();
            if (oldParentNode != null && oldParentNode != parentNode) oldParentNode.childrenIds.remove(node.id);
            node.relateToParent(parentNode);
        }
        TreeNode oldNode = map.put(id, node);
        if (oldNode != null) {
            // if there was an old node with the same ID, we should retain its list of child IDs.
            node.childrenIds = oldNode.childrenIds;
        }
        return node;
    }

    public void relateObjects() {
        // Walk down the tree and relate objects to their parents as we go.
        walkDown(new RelationStepper());
    }

    /**
     * Post-order: each node's children are stepped before the node itself, so leaves come first
     * and roots last.
     */
    public void walkUp(Stepper<T> stepper) {
        for (TreeNode node : findTopLevelNodes()) {
            node.walkUp(stepper);
        }
    }

    /**
     * Pre-order: a node is stepped before its children. Roots follow map order, and siblings
     * follow hash-set order.
     */
    public void walkDown(Stepper<T> stepper) {
        for (TreeNode node : findTopLevelNodes()) {
            node.walkDown(stepper);
        }
    }

    /**
     * Get the object with the given ID.
     */
    public T find(ID id) {
        return findNode(id).object;
    }

    /**
     * An unknown ID yields a fresh empty node that is not stored in the map. It has a null object,
     * no children and no parent, so find returns null and the child, descendant and ancestor
     * lookups return empty lists.
     */
    public TreeNode findNode(ID id) {
        TreeNode node = map.get(id);
        if (node == null) {
            // No node found? Return a bogus, empty node to avoid exceptions
            return new TreeNode();
        }
        return node;
    }

    public List<T> findTopLevel() {
        List<T> list = new ArrayList<T>();
        for (TreeNode node : map.values()) {
            if (node.isTopLevel()) {
                list.add(node.object);
            }
        }
        return list;
    }

    public List<T> findLeaves() {
        List<T> list = new ArrayList<T>();
        for (TreeNode node : map.values()) {
            if (node.isLeaf()) {
                list.add(node.object);
            }
        }
        return list;
    }

    public List<TreeNode> findTopLevelNodes() {
        List<TreeNode> list = new ArrayList<TreeNode>();
        for (TreeNode node : map.values()) {
            if (node.isTopLevel()) {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Get all objects linked as descendants in the tree.
     */
    public List<T> findDescendants(ID id) {
        return findNode(id).getDescendants();
    }

    /**
     * Get all descendant IDs linked as descendants in the tree.
     */
    public List<ID> findDescendantIds(ID id) {
        return convertToIds(findNode(id).getDescendants());
    }

    /**
     * Get all objects directly referencing the given ID as their parent.
     */
    public List<T> findChildren(ID id) {
        return findNode(id).getChildren();
    }

    public List<ID> findChildrenIds(ID id) {
        return convertToIds(findNode(id).getChildren());
    }

    public List<T> findAncestors(ID id) {
        return findAncestors(id, false);
    }

    /**
     * Nearest first: parent, then grandparent, up to the top. With inclusive, the node's own
     * object leads the list, which is null for an unknown ID.
     */
    public List<T> findAncestors(ID id, boolean inclusive) {
        List<T> ancestors = new ArrayList<T>();
        TreeNode tn = findNode(id);
        if (inclusive) ancestors.add(tn.object);
        List<T> tmp = tn.getAncestors();
        ancestors.addAll(tmp);
        return ancestors;
    }

    public List<ID> findAncestorIds(ID id) {
        return convertToIds(findAncestors(id));
    }

    /**
     * IDs come from getId on each object, so a placeholder reports whatever ID createParent gave
     * it.
     */
    private List<ID> convertToIds(List<T> l) {
        List<ID> list = new ArrayList<ID>();
        for (T object : l) {
            list.add(nodeInfo.getId(object));
        }
        return list;
    }

    /**
     * Returns a String representation of the hierarchy of nodes in this tree.
     */
    public String nodeHierarchyString() {
        StringBuilder s = new StringBuilder();
        for (TreeNode node : findTopLevelNodes()) {
            s.append(node.toString()).append("\n");
        }
        return s.toString();
    }

    /**
     * One node per ID. childrenIds is a set, so relating the same child twice (e.g. from a
     * duplicate input object) records it once, and child iteration order is unspecified.
     */
    public class TreeNode {
        private ID id = null;
        private T object = null;
        private ID parentId = null;
        private Set<ID> childrenIds = new HashSet<ID>();

        public TreeNode() {
            // this constructor sets all fields to null and is used to construct a "dummy"/empty node
        }

        public TreeNode(T object) {
            this.object = object;
            this.id = nodeInfo.getId(object);
            this.parentId = nodeInfo.getParentId(object);
        }

        /**
         * The parent ID is taken from the parent node, overriding what getParentId reported in the
         * constructor.
         */
        public void relateToParent(TreeNode parentNode) {
            parentNode.childrenIds.add(this.id);
            this.parentId = parentNode.id;
        }

        public T getObject() {
            return object;
        }

        /**
         * Returns null when no node is mapped under parentId, as for a top-level node.
         */
        public T getParent() {
            return find(parentId);
        }

        public TreeNode getParentNode() {
            return map.get(parentId);
        }

        public List<T> getChildren() {
            List<T> children = new ArrayList<T>();
            for (ID childId : childrenIds) {
                children.add(find(childId));
            }
            return children;
        }

        public List<TreeNode> getChildrenNodes() {
            List<TreeNode> children = new ArrayList<TreeNode>();
            for (ID childId : childrenIds) {
                children.add(findNode(childId));
            }
            return children;
        }

        /**
         * Get all descendants of this object, in this node.
         */
        public List<T> getDescendants() {
            List<T> descendants = new ArrayList<T>();
            buildDescendants(descendants);
            return descendants;
        }

        /**
         * Depth-first, pre-order, appending to the caller's list. Assumes child links form no
         * cycle; a cycle would recurse without end.
         */
        public void buildDescendants(List<T> descendents) {
            for (ID childId : childrenIds) {
                TreeNode childNode = findNode(childId);
                descendents.add(childNode.object);
                childNode.buildDescendants(descendents);
            }
        }

        /**
         * Get list of ancestors (i.e. parent, grand parent etc) of this object
         */
        public List<T> getAncestors() {
            List<T> ancestors = new ArrayList<T>();
            buildAncestors(ancestors);
            return ancestors;
        }

        /**
         * Helper method supporting the addition of this object's parent to the ancestors list, and then recursing up
         * the tree.
         */
        public void buildAncestors(List<T> ancestors) {
            // An unmapped parent ID adds a null object and then stops, because the empty node has
            // no parent.
            if (parentId == null) return;
            TreeNode node = findNode(parentId);
            ancestors.add(node.object);
            node.buildAncestors(ancestors);
        }

        /**
         * Find all leaf nodes from this point in the tree.
         */
        public List<TreeNode> getLeafNodes() {
            List<TreeNode> nodes = new ArrayList<TreeNode>();
            buildLeafNodes(nodes);
            return nodes;
        }

        /**
         * A node with no children reports itself as the leaf.
         */
        public void buildLeafNodes(List<TreeNode> leafNodes) {
            if (childrenIds.size() == 0) {
                leafNodes.add(this);
            } else {
                for (ID childId : childrenIds) {
                    TreeNode childNode = findNode(childId);
                    childNode.buildLeafNodes(leafNodes);
                }
            }
        }

        public void walkUp(Stepper<T> stepper) {
            for (TreeNode node : getChildrenNodes()) {
                node.walkUp(stepper);
            }
            stepper.step(object, getParent());
        }

        public void walkDown(Stepper<T> stepper) {
            stepper.step(object, getParent());
            for (TreeNode node : getChildrenNodes()) {
                node.walkDown(stepper);
            }
        }

        /**
         * Parentless placeholders and the empty node from findNode also count as top-level.
         */
        public boolean isTopLevel() {
            return parentId == null;
        }

        public boolean isLeaf() {
            return childrenIds.size() == 0;
        }

        public boolean isEmpty() {
            return id == null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Indent two spaces per ancestor. The loop below prints the whole subtree, one node
            // per line.
            int level = getAncestors().size();
            for (int i = 0; i < level; i++) {
                sb.append("  "); // indentation
            }
            sb.append(getClass().getSimpleName());
            sb.append("[");
            sb.append("id: ").append(this.id);
            sb.append(" parentId: ").append(this.parentId);
            sb.append("]");
            for (ID childId : childrenIds) {
                sb.append("\n");
                sb.append(findNode(childId).toString());
            }
            return sb.toString();
        }
    }

    /**
     * Maps user objects to IDs. createParent should return an object whose getId equals parentId;
     * otherwise the placeholder is stored under a different ID, and a later real parent gets a
     * separate node.
     */
    public static abstract class NodeInfo<T,ID> {
        public abstract ID getId(T object);

        public abstract ID getParentId(T object);

        public abstract T createParent(ID parentId);

        /**
         * Called during build for each node that has a parent, parents before children, with the
         * final objects. Does nothing by default.
         */
        public void relate(T object, T parent) {}
    }

    public static abstract class Stepper<T> {
        public abstract void step(T object, T parent);
    }

    /**
     * Hooks nodeInfo.relate into walkDown. Roots are skipped since their parent is null.
     */
    private class RelationStepper extends Stepper<T> {

        @Override
        public void step(T object, T parent) {
            if (parent != null) {
                nodeInfo.relate(object, parent);
            }
        }
    }

    /**
     * The list is shuffled so children often arrive before their parents, which exercises
     * placeholders. ID 3 appears twice to show that duplicates merge. relate throws if any child
     * ends up linked to the wrong parent.
     */
    public static void main(String[] args) {
        NodeInfo<TestObj,Integer> nodeInfo = new NodeInfo<TestObj,Integer>() {

            @Override
            public Integer getId(TestObj object) {
                return object.id;
            }

            @Override
            public Integer getParentId(TestObj object) {
                return object.parentId;
            }

            @Override
            public void relate(TestObj object, TestObj parent) {
                System.out.println("Relating object: " + object + " to parent: " + parent);
                if (!parent.id.equals(object.parentId)) {
                    throw new IllegalArgumentException("Child is getting assigned to the wrong parent.");
                }
            }

            @Override
            public TestObj createParent(Integer id) {
                System.out.println("Creating dummy parent with id: " + id);
                // The placeholder has no parent, so it stays top-level until the real object with
                // that ID is added.
                return new TestObj(id);
            }

        };

        System.out.println("\n==== Test building messages:");
        TreeBuilder<TestObj,Integer> treeBuilder = new TreeBuilder<TestObj,Integer>(nodeInfo);
        List<TestObj> list = new ArrayList<TestObj>();
        list.add(new TestObj(1));
        list.add(new TestObj(2, 1));
        list.add(new TestObj(3, 1));
        list.add(new TestObj(4, 2));
        list.add(new TestObj(5, 2));
        list.add(new TestObj(7, 3));
        list.add(new TestObj(6, 3));
        list.add(new TestObj(8, 4));
        list.add(new TestObj(3, 1)); // dupe
        Collections.shuffle(list);
        treeBuilder.build(list);

        System.out.println("\n==== Show toString of top-level node");
        System.out.println(treeBuilder.findNode(1).toString());

        System.out.println("\n==== Example of Walking Down the tree:");
        treeBuilder.walkDown(new Stepper<TestObj>() {

            @Override
            public void step(TestObj object, TestObj parent) {
                System.out.println("step: " + object);
            }
        });

        System.out.println("\n==== Example of Walking Up the tree:");
        treeBuilder.walkUp(new Stepper<TestObj>() {

            @Override
            public void step(TestObj object, TestObj parent) {
                System.out.println("step: " + object);
            }
        });

        System.out.println("\n==== Leaf Objects:");
        for (TestObj obj : treeBuilder.findLeaves()) {
            System.out.println(obj);
        }

        System.out.println("\n==== Top Level Object(s):");
        for (TestObj obj : treeBuilder.findTopLevel()) {
            System.out.println(obj);
        }

        System.out.println("\n==== Output of nodeHierarchyString():");
        System.out.println(treeBuilder.nodeHierarchyString());
    }

    private static class TestObj {

        private Integer id = null;
        private Integer parentId = null;

        private TestObj(Integer id) {
            this(id, null);
        }

        private TestObj(Integer id, Integer parentId) {
            this.id = id;
            this.parentId = parentId;
        }

        @Override
        public String toString() {
            return "TestObj[id:" + id + ", parentId:" + parentId + "]";
        }
    }

}
