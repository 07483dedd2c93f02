/*
 * Declares a single no-argument clean() operation.
 */
package com.norbevia.cm.archiving;

public interface ICleanable {
	public void clean ();
}
