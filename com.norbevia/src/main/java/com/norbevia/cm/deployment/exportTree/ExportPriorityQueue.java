/*
 * Tracks which object classes still have entries to export and hands out the waiting classes of
 * the highest rank first. Ranks come from an ExportPriorityMap, reused from a static cache when
 * the class set object matches the cached one. refCounts holds one count per class, indexed by
 * class ID minus one. queue holds one set per rank, indexed by rank minus the lowest rank, and a
 * class sits in its set while its count is above zero.
 */
package com.norbevia.cm.deployment.exportTree;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class ExportPriorityQueue
{
    private static ExportPriorityMap cachedPriorityMap;
    private static CMObjectClasses cachedClassSet;

    private ExportPriorityMap priorityMap;
    private int[] refCounts;
    private HashSet<CMObjectClass>[] queue;
    /**
     * Highest bucket index that may be non-empty.
     */
    private int queueSize;

    public ExportPriorityQueue(CMObjectClasses clsSet)
    {
        buildPriorityMap(clsSet);
        refCounts = allocateRefCountArray(clsSet);

        int size = priorityMap.getMaxPriority() - priorityMap.getMinPriority() + 1;
        queue = new HashSet[size];
        queueSize = 0;
    }

    private int[] allocateRefCountArray(CMObjectClasses clsSet)
    {
        CMObjectClass[] classes = clsSet.getAllClasses();
        // Sized from the ID of the last class in getAllClasses, since getClassIndex maps ID n to
        // slot n-1.
        int id = classes[classes.length - 1].getID();
        int size = getIndexSize(id);
        return new int[size];
    }

    private synchronized void buildPriorityMap(CMObjectClasses classSet)
    {
        if (cachedClassSet == classSet)
        {
            priorityMap = cachedPriorityMap;
        }
        else
        {
            priorityMap = ExportPriorityMap.create(classSet);
            // Only the first map built is cached; later class sets get a fresh map each time.
            if (cachedPriorityMap == null)
            {
                cachedPriorityMap = priorityMap;
                cachedClassSet = classSet;
            }
        }
    }

    public void reset()
    {
        Arrays.fill(refCounts, 0);
        Arrays.fill(queue, null);
        queueSize = 0;
    }

    public void incRef(CMObjectClass cls, int count)
    {
        int index = getClassIndex(cls);
        // Going from zero to a positive count puts the class into its rank's bucket and raises
        // queueSize to cover it.
        if (refCounts[index] == 0)
        {
            int p = priorityMap.getPriority(cls) - priorityMap.getMinPriority();
            if (queue[p] == null)
            {
                queue[p] = new HashSet<CMObjectClass>();
            }
            queue[p].add(cls);
            if (queueSize < p)
            {
                queueSize = p;
            }
        }
        refCounts[index] += count;
    }

    public void decRef(CMObjectClass cls, int count)
    {
        int index = getClassIndex(cls);
        // Releasing more than the class holds throws, so counts stay at zero or above.
        if (refCounts[index] < count)
        {
            throw new IllegalStateException("refCount < 0");
        }
        refCounts[index] -= count;
        if (refCounts[index] == 0)
        {
            int p = priorityMap.getPriority(cls) - priorityMap.getMinPriority();
            queue[p].remove(cls);
            if (queue[p].isEmpty())
                queue[p] = null;
        }
    }

    protected int getIndexSize(int id)
    {
        return id;
    }

    protected int getClassIndex(CMObjectClass cls)
    {
        return cls.getID() - 1;
    }

    public boolean isEmpty()
    {
        return getCandidateClasses() == null;
    }

    public Collection<CMObjectClass> getCandidateClasses()
    {
        // Walks down from queueSize to the first non-empty bucket, lowering queueSize for good;
        // only incRef can raise it again. The returned set is the live bucket, which decRef
        // changes.
        while (queueSize >= 0)
        {
            if (queue[queueSize] != null)
                return queue[queueSize];
            --queueSize;
        }
        return null;
    }

    void discard(Collection<CMObjectClass> candidates)
    {
        // Copies first because decRef removes classes from the bucket set being walked.
        ArrayList<CMObjectClass> list = new ArrayList<CMObjectClass>(candidates);
        for (CMObjectClass cls : list)
        {
            int idx = getClassIndex(cls);
            if (refCounts[idx] > 0)
            {
                // Drops every reference the class holds, which takes it out of the queue.
                decRef(cls, refCounts[idx]);
            }
        }
    }
}
