/*
 * Turns an object's ancestor chain into a slash-separated path of store IDs for the search index,
 * checking that every ancestor class is indexable and, when the object's class defines virtual
 * parents, also reporting which ancestor is one.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.search.indexing.AncestorsJSONWithVirtualParent;
import com.norbevia.cm.search.indexing.CMObjectNotIndexableException;
import com.norbevia.cm.server.CMException;

public class AncestorsSerializer implements JSONSerializer {
    @Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) throws CMException {
        boolean hasVirtualParent = !objClass.getVirtualParent().isEmpty();
        String vParentID = null;

        StringBuffer ancestorsPath = new StringBuffer();
        CMAncestors ancestors = (CMAncestors) value;


        // An object with no ancestors still gets the root path "/".
        if(ancestors.getSize() == 0){
        	ancestorsPath.append("/");
        }

        for (int i = 0; i < ancestors.getSize(); i++) {
        	CMObjectClass pClass = CMDbStoreFactory.objectClasses_.getClassByName(ancestors.getObjectClass(i));
            if (!pClass.isIndexable()) {
                throw new CMObjectNotIndexableException(objClass.getName());
            }
            
            // The loop keeps going after a match, so if several ancestors are virtual parents, the
            // one with the highest index wins.
            if (hasVirtualParent && objClass.getVirtualParent().contains(pClass)) {
            	vParentID = ancestors.getStoreID(i);
            }

            // Example: store IDs a then b give "/a/b".
            ancestorsPath.append("/").append(ancestors.getStoreID(i));
        }
        return vParentID != null
                ? new AncestorsJSONWithVirtualParent(ancestorsPath.toString(), vParentID)
                : ancestorsPath.toString();
    }
}
