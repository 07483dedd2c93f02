/*
 * Serves, one map at a time, the pending entries of one class chosen from a set of candidate
 * classes, in the order of the given tree iterator. The first pending entry whose class is a
 * candidate fixes the class, and the rest of the walk is filtered to that class. Entries handed
 * out are trimmed when the next batch is asked for, so the tree and the class counts shrink as the
 * caller iterates.
 */
package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cmutils.collections.Filter;
import com.norbevia.cmutils.collections.FilterIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

// Objects of this class are returned by the iterator of exportSets()
// implemented in ExportTree class.
// Each export set holds the entries of a single object class, found
// in level order, and hands them out in batches.
// A batch contains ID/entry pairs as a HashMap.
//
public class ExportSet implements Iterable<HashMap<InternalStoreId,ExportEntry>>,
                                  Iterator<HashMap<InternalStoreId,ExportEntry>>
{
    private static final int DEFAULT_BATCH_SIZE = 200;

    private HashMap<InternalStoreId,ExportEntry> set;
    private Iterator<ExportEntry> treeIterator;
    private CMObjectClass cls;
    private int batchSize = DEFAULT_BATCH_SIZE;
    /**
     * Lookahead: the next entry to go into a batch, or null once the walk is done.
     */
    private ExportEntry next;


    ExportSet(Iterator<ExportEntry> iterator, final Collection<CMObjectClass> classes)
    {
        set = new HashMap<InternalStoreId,ExportEntry>();
        this.next = findFirstEntry(iterator, classes);
        if (next != null)
        {
            cls = next.getObjectClass();
            Filter<ExportEntry> filter = new Filter<ExportEntry>()
                                             {
                                                public boolean accept(ExportEntry entry)
                                                {
                                                    return entry.getObjectClass() == cls && entry.getID() < 0;
                                                }
                                             };
            treeIterator = new FilterIterator<ExportEntry>(iterator, filter);
        }
        else
        {
            // No candidate entry was found: cls stays null, which ExportTree reads as no set.
            List<ExportEntry> emptyList = Collections.emptyList();
            treeIterator = emptyList.iterator();
        }
    }

    private ExportEntry findFirstEntry(Iterator<ExportEntry> it, Collection<CMObjectClass> classes)
    {
        while (it.hasNext())
        {
            ExportEntry entry = it.next();
            if (entry.getID() < 0 && classes.contains(entry.getObjectClass()))
                return entry;
        }
        return null;
    }

    public void setBatchSize(int size)
    {
        batchSize = size;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    /**
     * Trims the lookahead, the last batch and every remaining matching entry without handing them
     * out, so all their class references are released.
     */
    public void discard()
    {
        if (next != null)
        {
            next.trim();
            next = null;
            resetForNextBatch();
            while (treeIterator.hasNext())
            {
                treeIterator.next().trim();
            }
        }
        else
            resetForNextBatch();
    }

    public CMObjectClass getObjectClass()
    {
        return cls;
    }

    public Iterator<HashMap<InternalStoreId,ExportEntry>> iterator()
    {
        return this;
    }

    public boolean hasNext()
    {
        // Asking for the next batch marks the previous one as done: it is trimmed here before the
        // check.
        if (!set.isEmpty())
            resetForNextBatch();
        return next != null;
    }

    public HashMap<InternalStoreId,ExportEntry> next()
    {
        if (!hasNext())
            throw new NoSuchElementException();

        // The same map object is reused for every batch, so a caller must copy it to keep it past
        // the next hasNext call. With a batch size of 200 and 450 matching entries, the batches
        // hold 200, 200 and 50.
        for (int size = 0; size < batchSize; size++)
        {
            set.put(next.getStoreId(), next);
            if (!treeIterator.hasNext())
            {
                next = null;
                break;
            }
            next = treeIterator.next();
        }
        return set;
    }

    private void resetForNextBatch()
    {
        for (ExportEntry entry : set.values())
        {
            entry.trim();
        }
        set.clear();
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
