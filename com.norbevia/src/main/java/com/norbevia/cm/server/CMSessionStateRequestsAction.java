/*
 * Callback that receives a CMExecutionContext; implementers put their work in doAction.
 */
package com.norbevia.cm.server;

public interface CMSessionStateRequestsAction
{
	void doAction(CMExecutionContext executionContext);
}
