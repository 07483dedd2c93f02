/*
 * Converts locale values to and from the Short internal ID stored in a database column; serialize
 * accepts a locale name as text or a locale object, and deserialize turns the stored ID back into
 * a locale.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMException;

class CMDbStoreContentLocaleSerializer implements CMDbStoreDataSerializer
{
	/* Transforms the incoming data to the form which will be used 
	   by the JDBC driver to update the database. */
	public Object serialize(Object input) throws CMException
	{
		CMDbStoreStringLocale locale = null;
		if (input == null)
			return null;
		
		// The String test matches the exact class only; empty text skips the lookup and so yields
		// null.
		if (input.getClass() == String.class || input instanceof CMString)
		{
			String data = input.toString();
			if (data.length() > 0)
				locale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(input.toString());
		}
		else if (input instanceof CMStringLocale)
		{
			locale = (CMDbStoreStringLocale)input;
		}
		else
		{
			throw new IllegalStateException("CMDbStoreContentLocaleSerializer");
		}
		// A name that findLocale cannot resolve also ends here as null.
		if (locale != null)
			return new Short(locale.getInternalID());
		
		return null;
	}
	
   	public Object deserialize(Object input)
	{
		if (input == null)
   			return null;
		// The stored value must be a Short, as serialize produces.
		return CMDbStoreStringLocales.findLocale(((Short)input).shortValue());
	}
	
	public boolean lobIsNull(Object input)
	{
		// Agrees with serialize, which stores null for the same empty-text cases.
		return (input == null) || 
				((input.getClass() == String.class || input instanceof CMString) && input.toString().length() == 0);
	}
}
