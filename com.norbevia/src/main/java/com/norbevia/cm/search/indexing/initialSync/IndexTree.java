/*
 * Export tree whose class queue is replaced, after the superclass constructor runs, by an
 * IndexPriorityQueue over the same classes.
 */
package com.norbevia.cm.search.indexing.initialSync;

import com.norbevia.cm.deployment.exportTree.ExportTree;
import com.norbevia.cm.properties.CMObjectClasses;

public class IndexTree extends ExportTree {

    public IndexTree(CMObjectClasses classes) {
        super(classes);
        this.classQueue = new IndexPriorityQueue(classes);
    }

}
