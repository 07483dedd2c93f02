package com.norbevia.cm.cam;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.server.CMExecutionContext;

/**
 * Proxy that sends authentication notifications after each string-form invoke.
 */
public class AAANotificationProxy extends CMAAAProxyBase
{
  public AAANotificationProxy( AAAProvider _aaa )
  {
    super(_aaa);
  }
  
  @Override
	public String invoke(String authDoc, AAAProvider.Action action)
			throws AAAException {
		//Find out who is using us.
		String passportID = CMExecutionContext.get().getAccManPassportID();
		//Do any work we need to be doing
		String response = aaa.invoke(authDoc, action);
		// Only sent when the wrapped call returns; an exception skips the notification.
		action.sendNotification(passportID);
		return response;
	}
  
}
