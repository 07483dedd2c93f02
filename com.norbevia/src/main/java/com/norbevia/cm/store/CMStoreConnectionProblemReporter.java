/*
 * Callback for reporting a store connection that has become inconsistent or broken.
 */
package com.norbevia.cm.store;

public interface CMStoreConnectionProblemReporter
{
	void connectionInconsistent( CMStoreConnection conn ) ;
	void connectionBroken( ) ;	
}
