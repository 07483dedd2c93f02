/*
 * Plain text node for a tree of TreeItem objects. Each node links to its parent, keeps its
 * children in insertion order and sorts by its text.
 */
package com.norbevia.cm.cmtools.core.data;

import com.norbevia.cm.cmtools.ui.tree.TreeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionTreeNode implements TreeItem, Comparable<TreeItem> {

    private String                    text;
    private SessionTreeNode           parent;
    private ArrayList<SessionTreeNode> children;

    public SessionTreeNode(String text, SessionTreeNode parent) {
        this.text = text;
        this.parent = parent;
        if( parent != null ) {
            // Passing a parent attaches this node at once. Creating the children list afterwards
            // causes no problem, because only the parent's list is touched here.
            parent.addChild(this);
        }
        this.children = new ArrayList<SessionTreeNode>();
    }

    public TreeItem[] getChildren() {
        return children.toArray(new TreeItem[children.size()]);
    }

    public List<TreeItem> getChildrenList() {
        // Returns a fixed-size list over a fresh array copy, so adding to it throws and no change
        // reaches the node.
        return Arrays.asList(children.toArray(new TreeItem[children.size()]));
    }

    public void addChild(SessionTreeNode child) {
        children.add(child);
    }

    public String getImageId() {
        return null;
    }

    public TreeItem getParent() {
        return parent;
    }

    public String getText() {
        return text;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public void dispose() {
    }

    public int compareTo(TreeItem item) {
        // Uses case-sensitive String ordering; a null text on either side throws
        // NullPointerException.
        return text.compareTo(item.getText());
    }

}
