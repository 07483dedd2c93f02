/*
 * Adds a per-object property lookup against a store to the plugin contract; the lookup may fail
 * with CMException.
 */
package com.norbevia.cm.dbstore.plugins;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

public interface PropertyPlugin extends Plugin
{
    public Object getArrayValue(CMStore store, int objectID) throws CMException;
}
