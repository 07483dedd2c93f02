/*
 * An indexed, sized view of object classes whose elements are ICMDbObjectClass.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.ICMObjectClasses;

public interface ICMDbObjectClasses extends ICMObjectClasses
{
	public ICMDbObjectClass 	get(int i);
	public int 					size();
}
