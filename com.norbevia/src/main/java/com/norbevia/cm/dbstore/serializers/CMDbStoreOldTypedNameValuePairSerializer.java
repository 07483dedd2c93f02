/*
 * Stores a typed name/value pair as a tuple in which the name and the type are replaced by numeric
 * enum IDs taken from the owning property; reading maps those IDs back to strings. The tuple order
 * is name ID, value, type ID, and deserialize reads the same indexes.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.CMException;

public class CMDbStoreOldTypedNameValuePairSerializer
    implements CMDbStoreDataSerializer
{
	private CMDbProperty property_;

	public CMDbStoreOldTypedNameValuePairSerializer(CMDbProperty prop)
	{
		property_ = prop;
	}

	public final Object serialize(Object value) throws CMException
	{
		CMTypedNameValuePair nvp = (CMTypedNameValuePair) value;

		String name = nvp.getName();
		String type = nvp.getTypeName();
		// Both strings are needed for the enum lookups below.
		if ((name == null) || (type == null))
			throw new IllegalStateException("Name " +
							"and type cannot be null for TypedNameValuePair");

		short nameID = property_.getNameEnumID(name);
		// An ID of -1 means the property has no enum entry for the string; this is reported as a
		// bad property value that names the rejected string.
		if (nameID == - 1)
			throw new CMException("cmBadPropValue", new CMException.Parm("Value", name));

		short typeID = property_.getTypeEnumID(type);
		if (typeID == - 1)
			throw new CMException("cmBadPropValue",new CMException.Parm("Value",type));		
		
		return new Object[] { new Short(nameID), nvp.getValue(), new Short(typeID)};
	}

	public final Object deserialize(Object value)
	{
		Object[] tuple = (Object[]) value;

		short nameID = ((Short)tuple[0]).shortValue();
		short typeID = ((Short)tuple[2]).shortValue();
		String optionValue = (String)tuple[1];
		
		String optionName = property_.getNameEnumString(nameID);
		String typeName = property_.getTypeEnumString(typeID);
		return new CMDbStoreTypedNameValuePair(optionName, optionValue, typeName); 
	}

	public boolean lobIsNull(Object value)
	{
		CMTypedNameValuePair nvp = (CMTypedNameValuePair) value;
		return (nvp.getValue().length() == 0);
	}
}
