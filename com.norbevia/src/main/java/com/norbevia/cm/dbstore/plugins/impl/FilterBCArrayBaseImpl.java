/*
 * Base for property plugins that present a filtered view of another array property. The value is
 * read through the plugin registered for the unfiltered property, then each reference whose class
 * the filtered property cannot reference is removed. The plugin answers under the filtered
 * property's name, and subclasses supply the two properties.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.PropertyPlugin;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

abstract class FilterBCArrayBaseImpl implements PropertyPlugin
{
    /**
     * Pairs the property this plugin answers for with the property it reads its data from.
     */
    static public class FuncMetadata
    {
        CMProperty filteredProp;
        CMProperty unfilteredProp;
    }

    protected CMStoreMetadata metadata;
    protected FuncMetadata funcMeta;

    public FilterBCArrayBaseImpl(CMStoreMetadata metadata,
                                 CMProperty filteredProp, 
                                 CMProperty unfilteredProp)
    {
        this.metadata = metadata;

        funcMeta = new FuncMetadata();
        funcMeta.filteredProp = filteredProp;
        funcMeta.unfilteredProp = unfilteredProp;
    }

    public String getName()
    {
        return funcMeta.filteredProp.getName();
    }

    public void getValue(CMDbStoreObjects objects, int index)
    throws CMException
    {
        objects.getValue(index);
    }

    public Object getArrayValue(CMStore store, int objectID)
                                                    throws CMException
    {
        String bcaPropName = funcMeta.unfilteredProp.getName();
        // The source plugin is looked up from the store by name on each call, so it must be
        // registered under the unfiltered property's name.
        PropertyPlugin bcaPlugin = store.getPropertyFunction(bcaPropName);
        CMBaseClassArray bcaValue = (CMBaseClassArray)bcaPlugin.getArrayValue(
                                                                store, objectID);
        if (bcaValue != null)
        {
            for (int i = 0; i < bcaValue.getSize(); i++)
            {
                CMObjectReference ref = (CMObjectReference)bcaValue.getItem(i);
                if (!allow(ref))
                {
                    bcaValue.removeItem(i);
                    // Stepping i back after a removal rechecks the slot the next item moved into.
                    // Example: for a, b, c with b rejected, i goes 1, 0 and then 1 again, which
                    // now holds c.
                    i--;
                }
            }

            // An array emptied by filtering is reported as null, the same as one that was never
            // set.
            if (bcaValue.getSize() < 1)
                bcaValue = null;
        }
        return bcaValue;
    }

/*
 * ALLOWED
 *  - if the filteredProp can reference the member's class, keep it
 */
    private boolean allow(CMObjectReference ref)
    {
        boolean bAllowed;
        CMObjectClass objectClass = ref.getObjectClass();

        if( funcMeta.filteredProp.canReferenceClass(
                        objectClass))
        {
            bAllowed = true;
        }
        else
        {
            bAllowed = false;
        }
        
        return bAllowed;
    }

}
