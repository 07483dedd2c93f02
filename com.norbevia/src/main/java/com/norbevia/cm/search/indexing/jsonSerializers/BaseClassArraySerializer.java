/*
 * Serializes an array of object references to store IDs: the owner and user properties yield one
 * ID string taken from the first reference, every other property a JSON array of IDs; subclasses
 * reuse the array and ID helpers.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONArray;

public class BaseClassArraySerializer implements JSONSerializer {
	@Override
	public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) throws CMException {
		// Anything other than a CMBaseClassArray, including null, is indexed as null rather than
		// rejected.
		if (value == null || !(value instanceof CMBaseClassArray)) {
			return null;
		}

		CMBaseClassArray array = (CMBaseClassArray) value;

        CMObjectReference objRef;
        // owner and user are single value fields
        if (prop.getName().equals(CMProperty.OWNER.getName()) || prop.getName().equals(CMProperty.USER.getName())) {
            // An empty array gives a null reference, which getObjID turns into a null value.
            objRef = getFirstObjectFromArray(array);
            return getObjID(objRef);
        } else { //any other multi-value property
            return getObjectArrayJson(array);
        }
	}

	private CMObjectReference getFirstObjectFromArray(CMBaseClassArray array) {
        if (array == null || array.getSize() == 0) {
            return null;
        }

        return array.getReference(0);
    }
	
	protected Object getObjectArrayJson(CMBaseClassArray array) {
		JSONArray json = new JSONArray();
		CMObjectReference ref = null;
		for (int i = 0; i < array.getSize(); i++) {
			ref = array.getReference(i);
			// Null entries are skipped, so the JSON array can be shorter than the source array.
			if(ref != null){
				json.add(getObjID(ref));
			}
		}
		return json;
	}

	protected String getObjID(CMObjectReference objRef) {
	    if (objRef == null) {
	        return null;
	    }
	    return objRef.getStoreID();
	}
}
