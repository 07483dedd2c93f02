/*
 * Collects export entries keyed by cmid, links them into a tree under a chosen root, then offers
 * them as export sets ordered by class rank. Building has two phases: add records each entry and
 * counts its class in the priority queue, then build links each entry under its parent and drops
 * the cmid map, after which add fails until reset. Export walks the tree level by level, and
 * trimming exported entries releases the class counts that decide which classes come next.
 */
package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cmutils.collections.Filter;
import com.norbevia.cmutils.collections.TraverseOrder;
import com.norbevia.cmutils.collections.TreeNavigator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ExportTree implements TreeNavigator<ExportEntry>
{
    protected ExportEntry root;
    protected ExportPriorityQueue classQueue;

    /**
     * Present only while building; null after build.
     */
    protected HashMap<Integer, ExportEntry> entries = new HashMap<Integer, ExportEntry>(64);

    private static final Filter<ExportEntry> preFilter = new Filter<ExportEntry>()
                                                                {
                                                                    public boolean accept(ExportEntry e)
                                                                    {
                                                                        // Passes the root and entries whose parent id is
                                                                        // zero or more, so children wait until their parent
                                                                        // is given an id.
                                                                        return e.getParentID() >= 0;
                                                                    }
                                                                };

    public ExportTree(CMObjectClasses classes)
    {
        classQueue = new ExportPriorityQueue(classes);
    }

    public ExportEntry add(int cmid, int pcmid, InternalStoreId storeID, CMObjectClass cls, int tenantID)
    {
        ExportEntry entry = new ExportEntry(cmid, storeID, cls, this, tenantID);
        add(entry, pcmid);
        return entry;
    }

    protected void add(ExportEntry entry, int pcmid)
    {
        if (entries == null)
            throw new IllegalStateException("The tree is already built");

        // until the tree is built, the entry id holds the parent cmid
        int cmid = entry.getID();
        // put is tried first and undone on a clash, so a duplicate cmid leaves the first entry in
        // place and throws.
        ExportEntry old = entries.put(cmid, entry);
        if (old != null)
        {
            entries.put(cmid, old);    // restore the old entry with duplicate id
            throw new IllegalStateException("duplicate entry: " + cmid);
        }
        classQueue.incRef(entry.getObjectClass(), 1);
        entry.setID(pcmid);
    }

    public void build(int rootId)
    {
        root = initRoot(rootId);
        if (root != null)
        {
            linkEntries();
        }
        // The map is dropped even when no root was found, in which case nothing is linked.
        entries = null;
    }

    // look up the root entry and mark it as linked; a root whose parent
    // is another entry of the tree is rejected
    //
    private ExportEntry initRoot(int rootId)
    {
        ExportEntry entry = entries.get(rootId);
        if (entry != null)
        {
            // The root's id still holds its parent's cmid, so it is accepted when that parent is
            // not in the map or is the root itself, as when its id was set to its own cmid.
            ExportEntry parent = entries.get(entry.getID());
            if (parent == null || parent == entry)
            {
                entry.setID(-1);
            }
            else
            {
                entry = null;
            }
        }
        return entry;
    }

    private void linkEntries()
    {
        ArrayList<ExportEntry> invalidEntries = new ArrayList<ExportEntry>();

        for (ExportEntry entry : entries.values())
        {
            // Reads the parent cmid before it is replaced by -1 below; the root already holds -1,
            // so it finds no parent.
            ExportEntry parent = entries.get(entry.getID());
            if (isValidParentChild(parent, entry))
            {

                parent.addChild(entry);
            }
            else
            {
                // Deletion waits until every link is made, so children linked under an invalid
                // entry later in the walk are removed with it.
                if (entry != root)
                    invalidEntries.add(entry);
            }
            entry.setID(-1);
        }
        for (ExportEntry entry : invalidEntries)
        {
            entry.delete();
        }
    }

    private static boolean isValidParentChild(ExportEntry parent, ExportEntry child)
    {
        return parent == null ? false : parent.getObjectClass().isValidChildClass(child.getObjectClass());
    }


    /**
     * Empties the tree and class counts and reopens it for add.
     */
    public void reset()
    {
        root = null;
        entries = new HashMap<Integer, ExportEntry>();
        classQueue.reset();
    }


    // TreeNavigator interface methods
    //
    public ExportEntry getRoot()
    {
        return root;
    }

    public void remove(ExportEntry entry)
    {
        entry.delete();
    }

    public Iterable<ExportEntry> entries(TraverseOrder order, Filter<ExportEntry> filter)
    {
        return order.createIterator(this, filter);
    }

    public void decRef(CMObjectClass cls, int count)
    {
        classQueue.decRef(cls, count);
    }

    public ExportEntry getChild(ExportEntry node)
    {
        return node.getChild();
    }

    public ExportEntry getParent(ExportEntry node)
    {
        return node.getParent();
    }

    public ExportEntry getSibling(ExportEntry node)
    {
        return node.getSibling();
    }

    /*
     * A set iterator:
     *
     *    for (ExportSet set : exportTree.exportSets())
     *    {
     *        for (HashMap<InternalStoreId,ExportEntry> batch : set)
     *        {
     *            ....
     *        }
     *    }
     */
    public Iterable<ExportSet> exportSets()
    {
        // Sets are found lazily, on hasNext, so each one reflects the entries trimmed while
        // earlier sets were consumed.
        return new SetsIterator();
    }

    private class SetsIterator implements Iterable<ExportSet>, Iterator<ExportSet>
    {
        private ExportSet next;

        public boolean hasNext()
        {
            // The found set is kept until next takes it, so repeated hasNext calls don't build new
            // sets.
            if (next == null)
                next = findNextSet();
            return next != null;
        }

        public ExportSet next()
        {
            if (hasNext())
            {
                ExportSet result = next;
                next = null;
                return result;
            }
            throw new NoSuchElementException();
        }

        private ExportSet findNextSet()
        {
            // Takes the highest-ranked classes still counted; if none of their entries is eligible
            // now, their counts are dropped and the loop moves to lower ranks. A set left
            // unconsumed and not discarded keeps its counts, so its class is offered again.
            while (!classQueue.isEmpty())
            {
                Collection<CMObjectClass> candidates = classQueue.getCandidateClasses();
                Iterable<ExportEntry> it = TraverseOrder.levelorder.createIterator(ExportTree.this, ExportTree.preFilter);
                ExportSet result = new ExportSet(it.iterator(), candidates);
                if (result.getObjectClass() != null)
                    return result;
                classQueue.discard(candidates);
            }
            return null;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Iterator<ExportSet> iterator()
        {
            return this;
        }
    }
}
