/*
 * Error reporter that sends history details and completion queries to the monitor service
 * connector, tagging each history detail with the event ID given at construction; the remaining
 * reporting methods come from RunnableErrorsReporter.
 */
package com.norbevia.cm.contentTasks;

import com.norbevia.cm.connectors.MSConnector.MSConnector;
import com.norbevia.cm.connectors.MSConnector.MonitorServiceDelegate;
import com.norbevia.cm.server.CMException;

public class MSRunnableErrorsReporter extends RunnableErrorsReporter 
{
	private String eventId;
	
	public MSRunnableErrorsReporter (String eventId) 
	{
		this.eventId = eventId;
	}
		
	@Override
	public void addHistoryDetail(String message, String level) throws CMException 
	{
		MonitorServiceDelegate msd = MSConnector.getMSConnector();
		msd.addHistoryDetail(message, level, eventId);
	}
	
	@Override
	public boolean isComplete() throws CMException 
	{
		MonitorServiceDelegate msd= MSConnector.getMSConnector();
		return msd.isComplete();
	}
}
