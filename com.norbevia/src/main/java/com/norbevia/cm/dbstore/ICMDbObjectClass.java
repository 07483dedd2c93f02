/*
 * Declares one accessor returning a BitSet of this class's referencing tables.
 */
package com.norbevia.cm.dbstore;

import java.util.BitSet;

public interface ICMDbObjectClass
{
	public BitSet getReferenceToThisClassTables();
}
