/*
 * Holds one object to export as a node of a first-child, next-sibling tree owned by an ExportTree.
 * The id changes meaning over the tree's life: ExportTree.add stores the parent's cmid in it,
 * linking sets it to -1, and a negative id marks an entry still waiting to be exported. trim and
 * delete hand class references back to the tree's priority queue.
 */
package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.store.InternalStoreId;

public class ExportEntry
{
    private int id;
    private InternalStoreId storeid;
    private CMObjectClass oclass;
    private int tenantID;

    private ExportTree tree;

    private ExportEntry parent;
    private ExportEntry child;
    private ExportEntry sibling;

    public ExportEntry(int id, InternalStoreId storeid, CMObjectClass cls, ExportTree tree, int tenantID)
    {
        this.storeid = storeid;
        this.oclass = cls;
        this.tree = tree;
        this.id = id;
        this.tenantID = tenantID;
    }

    public int getTenantID()
    {
        return tenantID;
    }

    public CMObjectClass getObjectClass()
    {
        return oclass;
    }

    public InternalStoreId getStoreId()
    {
        return storeid;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public int getID()
    {
        return id;
    }

    public int getParentID()
    {
        // An entry with no parent reports 0, which the tree's parent filter accepts.
        return parent == null ? 0 : parent.id;
    }

    public ExportEntry getParent()
    {
        return parent;
    }

    public ExportEntry getChild()
    {
        return child;
    }

    public ExportEntry getSibling()
    {
        return sibling;
    }

    /**
     * Prepends, so children are listed in reverse order of adding; adding an entry to itself is
     * ignored.
     */
    void addChild(ExportEntry entry)
    {
        if (entry == this)
            return;

        entry.parent = this;
        entry.sibling = child;
        child = entry;
    }

    /**
     * A pending entry (negative id) is removed with its subtree; any other entry stays linked and
     * only gives back its class reference.
     */
    public void trim()
    {
        if (id < 0)
            delete();
        else
            tree.decRef(oclass, 1);
    }

    public void delete()
    {
        if (tree == null)
            throw new IllegalStateException("Entry is not linked to the tree");

        // Each child.delete unlinks that child, which moves child on to the next sibling, so the
        // loop ends when no children remain.
        while (child != null)
        {
            child.delete();
        }

        unlink();

        if (tree.getRoot() == this)
            tree.reset();
        // A detached entry has no tree, so a second delete throws.
        tree = null;
    }

    private void unlink()
    {
        if (parent == null) return;
        // Only pending entries give back their class reference here; an entry with an id of zero
        // or more gives it back through trim instead.
        if (id < 0)
        {
            tree.decRef(oclass, 1);
        }
        if (parent.child == this)
        {
            parent.child = sibling;
        }
        else
        {
            ExportEntry prev = parent.child;
            while (prev.sibling != this)
                prev = prev.sibling;
            prev.sibling = sibling;
        }

        parent = null;
        sibling = null;
    }

}
