/*
 * Wraps a new all-null string array of the given size as permissions.
 */
package com.norbevia.cm.dbstore.properties;

public class CMDbStoreUserCapabilities extends CMDbStorePermissions
{
	public CMDbStoreUserCapabilities (int size)
	{
		super (new String[size]);
	}
}
