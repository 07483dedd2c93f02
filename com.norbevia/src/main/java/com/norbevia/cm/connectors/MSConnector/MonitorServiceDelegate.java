/*
 * Declares what the MS Connector delegate supports: recording history details and run-option
 * properties per event id, checking completion and clearing.
 */
package com.norbevia.cm.connectors.MSConnector;

import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;

/**
 * Interface to the MS Connector
 *
 */
public interface MonitorServiceDelegate {

	public void addHistoryDetail( String detail, String severity, String eventId );

	public void addRunOptionDetail(CMDbStoreTypedNameValuePairArray props, String eventId);

	public boolean isComplete();

	public void clear();


}
