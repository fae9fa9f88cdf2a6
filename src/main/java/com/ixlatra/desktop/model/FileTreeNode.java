/*
 * Base for nodes of a checkable file tree in which a node is either a typical file or directory
 * entry or one of several placeholder rows such as loading, empty, unavailable or search; the kind
 * is fixed at construction. Subclasses supply directory status and sort keys, and isChildren
 * combines kind, directory status and loaded children to decide whether a node reports children.
 */
package com.ixlatra.desktop.model;

import com.renrilin.swt.tree.CheckedTreeNode;
import com.renrilin.utils.LangUtils;

public abstract class FileTreeNode<T extends CheckedTreeNode> extends CheckedTreeNode<T> {

    public static enum SpecialNode {
        EMPTY, LOADING, UNAVAILABLE, SEARCH, TYPICAL, REFINE_SEARCH
    }

    /**
     * Kept separate from getSortSize, which subclasses define.
     */
    private long size; // real size, not sort size

    /**
     * Tracks an in-progress load of this node's children, independent of whether the node itself
     * is a LOADING placeholder.
     */
    private boolean loadingChildren = false; // whether or not children are loading
    private final SpecialNode nodeType;

    public FileTreeNode(T parent) {
        this(parent, SpecialNode.TYPICAL);
    }

    public FileTreeNode(T parent, SpecialNode nodeType) {
        super(parent);
        this.nodeType = nodeType;
    }

    @Override
    public boolean equals(Object obj) {
        // Against another FileTreeNode, equality also requires the same parent and node kind, so a
        // placeholder and a typical node that the superclass considers equal stay distinct; other
        // objects fall back to the superclass rule.
        if (obj instanceof FileTreeNode) {
            final FileTreeNode node = (FileTreeNode) obj;
            return super.equals(obj)
                    && LangUtils.equals(getParent(), node.getParent())
                    && nodeType.equals(node.nodeType);
        }
        return super.equals(obj);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLoadingChildren(boolean loadingChildren) {
        this.loadingChildren = loadingChildren;
    }

    public boolean isLoadingChildren() {
        return loadingChildren;
    }

    @Override
    public boolean isLoadingNode() {
        return nodeType == SpecialNode.LOADING;
    }

    public boolean isEmptyNode() {
        return nodeType == SpecialNode.EMPTY;
    }

    public boolean isUnavailableNode() {
        return nodeType == SpecialNode.UNAVAILABLE;
    }

    public boolean isSearchNode() {
        return nodeType == SpecialNode.SEARCH;
    }

    public boolean isRefineSearchNode() {
        return nodeType == SpecialNode.REFINE_SEARCH;
    }

    @Override
    public boolean isChildren() {
        // Always return true for the hidden root
        if (getParent() == null) {
            return true;
        }
        if (isLoadingNode()) {
            return false;
        }
        if (!isDirectory()) {
            return false;
        }
        // A directory whose children are not yet loaded still reports true; only a loaded, empty
        // directory reports false.
        if (isChildrenLoaded() && getChildren().isEmpty()) {
            return false;
        }
        return true;
    }

    public abstract boolean isDirectory();
    public abstract String getSortName();
    public abstract long getSortSize();
    public abstract long getSortTimestamp();

}
