/*
 * Runs on the base class's worker thread. For each notification it switches to the execution
 * context the notification carries, appends " policies" to that context's IPF operation, raises an
 * access audit, then restores the worker's previous context.
 */
package com.norbevia.cm.notification.observers;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.server.CMExecutionContext;

public class UpdatePoliciesObserver  extends AsyncNotificationObserver
{
	private boolean firstNotification = true;
	
	public UpdatePoliciesObserver() {
		super();
	}

	@Override
	public void initialize(Subscription subscription) 
	{
	}
	
	@Override
	protected void sendNotification(Notification notification) {
		if( firstNotification ){
			// Runs once per instance, on the worker thread, before the first get below.
			CMExecutionContext.setUp();
			firstNotification = false;
		}
		CMExecutionContext currentExecutionContext = CMExecutionContext.get();
		CMExecutionContext.set( notification.getOriginalExecutionContext() );
		CMExecutionContext originalExecutionContext = CMExecutionContext.get();
		// Changes the notification's own context object; for example, operation "X" becomes "X
		// policies".
		originalExecutionContext.setIPFOperation(originalExecutionContext.getIPFOperation()+" policies");
		CMIndications.Audit_Access();
		// Restores the saved context so that the next notification starts from the worker's own
		// context.
		CMExecutionContext.set(currentExecutionContext);
	}

	@Override
	public void enable(boolean enable) {

	}


}
