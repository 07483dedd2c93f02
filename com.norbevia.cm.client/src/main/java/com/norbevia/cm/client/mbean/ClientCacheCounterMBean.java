/*
 * Management interface for recording cache timing samples and reading aggregated snapshots.
 */
package com.norbevia.cm.client.mbean;

public interface ClientCacheCounterMBean
{

    public ClientCacheSnapshot getClientCacheSnapshot ();
    
	public void addData(long time, long dataLength);
}
