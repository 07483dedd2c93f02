/*
 * Declares one operation that takes a store, a store path, a property and an int, returns an
 * Object, and may throw CMException.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStorePath;

public interface ICMQueryUtils
{
    public abstract Object getObjectProp(CMStore cmstore, CMStorePath cmstorepath, CMProperty cmprop, int iFrom)
        throws CMException;
}
