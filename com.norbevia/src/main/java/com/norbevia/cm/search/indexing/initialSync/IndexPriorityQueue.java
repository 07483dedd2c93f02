/*
 * Priority queue for index trees that keys each object class by its own class ID and reports a
 * size one past a given ID, e.g. 41 for ID 40.
 */
package com.norbevia.cm.search.indexing.initialSync;

import com.norbevia.cm.deployment.exportTree.ExportPriorityQueue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;

public class IndexPriorityQueue extends ExportPriorityQueue {

    public IndexPriorityQueue(CMObjectClasses clsSet) {
        super(clsSet);
    }

    @Override
    protected int getIndexSize(int id) { 
        return (id + 1);
    }

    @Override
    protected int getClassIndex(CMObjectClass cls) {
        return cls.getID();
    }
}
