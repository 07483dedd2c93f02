/*
 * Stores an object class as its integer ID and looks it up again by ID when reading; on write it
 * accepts either a class object or a class name.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbObjectClass;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;

public class CMDbStoreObjectClassSerializer implements CMDbStoreDataSerializer
{
	public Object serialize(Object value) throws CMException
	{
		if (value == null)
			return null;

		CMObjectClass oc = null;
		if(value.getClass() == String.class)
		{
			String e = (String)value;
			// An unknown class name serializes to null instead of failing.
			oc = CMDbStoreFactory.objectClasses_.getClassByName(e);
		    if(oc == null)
			return null;
		}
		else
			oc = (CMDbObjectClass)value;
		return new Integer(oc.getID());
	}
	
	public Object deserialize(Object value)
	{
		if (value == null)
			return null;

		// Any Number subtype is accepted and narrowed to int before the lookup.
		int id = ((Number)value).intValue();
        return CMDbStoreFactory.objectClasses_.getClassByID(id);
	}

    public boolean lobIsNull(Object value)
    {
        return (value == null);
    }
}
