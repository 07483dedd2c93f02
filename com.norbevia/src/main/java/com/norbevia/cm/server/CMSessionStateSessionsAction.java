/*
 * Callback that receives one session id together with its UserSessionCacheEntry.
 */
package com.norbevia.cm.server;

public interface CMSessionStateSessionsAction
{
	void doAction(String sessionId, UserSessionCacheEntry userSessionCacheEntry);
}
