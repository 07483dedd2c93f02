/*
 * Wraps an array of property sets, offering indexed access, a count, and lookup of a namespace URI
 * by prefix.
 */
package com.norbevia.cm.properties;

public class CMPropertySets
{
	protected CMPropertySet[] propertySets_;

	public CMPropertySet getPropertySet(String namespace)
	{
		return propertySets_[0];
	}
	public CMPropertySet getPropertySet()
	{
		return propertySets_[0];
	}
	
	public String getNamespace(String prefix)
	{
		// The first set whose default prefix equals the given one wins, and a null prefix throws.
		for( int i=0; i<propertySets_.length; i++ )
			if( propertySets_[i].getDefaultPrefix().compareTo(prefix) == 0 )
				return propertySets_[i].getNamespaceURI();
		
		return null;
	}
	
	public CMPropertySet getPropertySetAt(int index)
	{
		return propertySets_[index];
	}

	public int size()
	{
		return propertySets_.length;
	}
	
	/**
	 * This leaves propertySets_ null, so each accessor throws until the array is assigned.
	 */
	protected CMPropertySets() 
	{
	}
}
