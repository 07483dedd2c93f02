/*
 * String-keyed table contract; both lookup and allocate return a String.
 */
package com.norbevia.cm.cache;

public interface ISymbolTable {

	public abstract void clear ();
	public abstract String lookup (String key);
	public abstract String allocate (String key);
}
