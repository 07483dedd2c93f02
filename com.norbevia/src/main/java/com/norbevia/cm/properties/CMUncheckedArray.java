/*
 * Declares a property value that also reports its element count through getSize.
 */
package com.norbevia.cm.properties;

public interface	CMUncheckedArray	extends CMPropertyValue
{
	public int					getSize();
}
