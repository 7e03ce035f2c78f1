/*
 * A mutable tree node that owns its child list and keeps each child's parent link in step with
 * adding and deleting. The level is computed on demand by walking the parent links, so moving a
 * node changes its level with no extra bookkeeping.
 */
package com.taldatra.app.adapters.lists;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the trail list's tree: it holds one card's data holder and its child nodes. The root
 * holds nothing and is at level 0, its children (segments and towns) at level 1. Visible and
 * collapsed are set by each filter pass over the tree.
 */
public class TreeNode {

    private final Object mValue;
    private TreeNode mParent = null;
    private final List<TreeNode> mChildren = new ArrayList<>();
    private boolean mVisible = true;
    private boolean mCollapsed = false;

    public TreeNode(Object value) {
        mValue = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public Object getValue() {
        return mValue;
    }

    public TreeNode getParent() {
        return mParent;
    }

    /** The live list, so sorting it reorders the children. */
    public List<TreeNode> getChildren() {
        return mChildren;
    }

    public void addChild(TreeNode child) {
        // The node is not removed from any earlier parent, so callers detach it with deleteChild
        // before adding it elsewhere.
        child.mParent = this;
        mChildren.add(child);
    }

    public void addChild(TreeNode child, int index) {
        child.mParent = this;
        mChildren.add(index, child);
    }

    public void deleteChild(TreeNode child) {
        // The parent link is cleared only when the node really was a child here.
        if (mChildren.remove(child)) {
            child.mParent = null;
        }
    }

    public TreeNode getChildAt(int index) {
        return mChildren.get(index);
    }

    public int size() {
        return mChildren.size();
    }

    public int getLevel() {
        // A recursive walk to the root: a node whose parent is the root gets 0 + 1 = 1.
        return mParent == null ? 0 : mParent.getLevel() + 1;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
    }
}
