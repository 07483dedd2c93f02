package com.norbevia.cm.store;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.ICMStorePath;

public interface CMStoreCompoundResults extends CMStoreQueryResults {

    /**
     * Add a results object to the list.
     * @param qPath the storepath from which the results object is based on
     * @param results the results to add to this collection
     */
    public void add(ICMStorePath qPath, CMStoreQueryResults results) throws CMException;

    /**
     * Signals to the results object that the collection is ready, and no more items will be added.
     */
    public void fixate() throws CMException;
}
