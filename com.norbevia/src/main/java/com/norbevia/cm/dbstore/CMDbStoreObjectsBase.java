package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;

import java.util.HashMap;
import java.util.Map;

/**
 * A base class that implements some of the CMDbStoreObjects methods for use on 'object' and 'non object' types of
 * CMDbStoreObjects implementations.
 * <p/>
 * Shares getValue property offset map for both types of cursors.
 */
public abstract class CMDbStoreObjectsBase implements CMDbStoreObjects
{

	/**
	 * The position of each property here is its column index for getValue(int).
	 */
	protected ICMProperty[] properties_;                  // Array of properties for current result set

	protected Map<ICMProperty, Integer> prop2Index;

	/**
	 * Used by implementing classes to set up the index map.
	 *
	 * @param properties list of properties
	 */
	CMDbStoreObjectsBase( ICMProperty[] properties )
	{
		// A null array yields an empty map, so every lookup by property then fails.
		properties_ = properties;
		int numProps = properties_ == null ? 0 : properties_.length;
		prop2Index = new HashMap<ICMProperty, Integer>( numProps );
		for( int index = 0; index < numProps; index++ )
		{
			ICMProperty prop = properties_[index];
			// If a property appears twice, the later index wins.
			prop2Index.put( prop,index );
		}
	}

	
	/**
	 * Use the map to look up the index for a particular property.
	 *
	 * @param prop Look up the index for this property
	 * @return the value for this property.
	 *
	 * @throws CMException on unknown property
	 */
	@Override
    public Object getValue( ICMProperty prop ) throws CMException
	{
		Integer indexObj = prop2Index.get( prop );
		if( indexObj == null )
		{
			throw new CMException( "cmMissingProp", "Prop", prop );
		}
		// An unknown property raises cmMissingProp rather than returning null.
		return getValue( indexObj );
	}
}
