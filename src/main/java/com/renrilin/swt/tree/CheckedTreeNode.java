/*
 * Adds checkbox state to a tree node. The checked and grayed flags hold the model state, and the
 * previously-checked and previously-grayed pair holds what the item last displayed.
 */
package com.renrilin.swt.tree;

public abstract class CheckedTreeNode<T extends CheckedTreeNode> extends TreeNode<T> {

    private boolean checked = false;
    private boolean grayed = false;

    /**
     * Written by the checkbox viewer only on the Mac; compared with the current state there to
     * decide whether an item's check must be toggled again.
     */
    private boolean previouslyChecked = false;
    private boolean previouslyGrayed = false;

    public CheckedTreeNode(final T parent) {
        super(parent);
    }

    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setGrayed(final boolean grayed) {
        this.grayed = grayed;
    }

    public boolean isGrayed() {
        return this.grayed;
    }

    public void setPreviouslyChecked(final boolean previouslyChecked) {
        this.previouslyChecked = previouslyChecked;
    }

    public boolean isPreviouslyChecked() {
        return this.previouslyChecked;
    }

    public void setPreviouslyGrayed(final boolean previouslyGrayed) {
        this.previouslyGrayed = previouslyGrayed;
    }

    public boolean isPreviouslyGrayed() {
        return this.previouslyGrayed;
    }

}
