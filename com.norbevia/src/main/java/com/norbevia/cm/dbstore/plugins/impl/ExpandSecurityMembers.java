/*
 * Runs the same membership walk as ExpandMembers under the name expandSecurityMembers. It follows
 * only members whose class the securityMembers property can reference. The constructor installs
 * that filter after the superclass has built its query properties; the ID and argument types come
 * from ExpandMembers.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.store.PropertyMapping;

public class ExpandSecurityMembers extends ExpandMembers
{
    static class ValidRefFilter implements Filter
    {
        private CMProperty property;

        ValidRefFilter(CMProperty property)
        {
            this.property = property;
        }

        public boolean allow(CMObjectReference reference)
        {
            boolean bAllow;
            // The result is exactly canReferenceClass for the member's object class.
            if ( property.canReferenceClass(
                reference.getObjectClass()))
            {
                bAllow = true;
            }
            else 
            {
                bAllow = false;
            }

            return bAllow;
        }
    }

    public ExpandSecurityMembers(CMStoreMetadata metadata)
    {
        super (metadata);

        PropertyMapping propMap = metadata.getPropertyMap();
        CMProperty myProp = propMap.securityMembers();
        
        setFilter( new ValidRefFilter( myProp ));        
    }

    public String getName()
    {
        return "expandSecurityMembers";
    }
}
