package com.norbevia.cm.cmtools.core.actions;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This action logs off from the content manager and shows an error
 * if the logoff fails.
 * 
 */
public class LogoffAction implements IWorkbenchWindowActionDelegate, RequestCompletionCallback {

	/**
	 * Set by init(). notifyCompletion needs it to reach the display.
	 */
	private IWorkbenchWindow window;


	public void run(IAction action) {
		//The logoff is sent as a background job and control returns immediately;
		//the user is only notified once the request completes.
		CMCommunicator.getInstance().logoff(this);
	}


	public void selectionChanged(IAction action, ISelection selection) {
		//Not used
		
	}

	public void dispose() {
		//Not used
		
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
		
	}


	@Override
	public void notifyCompletion(CMRequest request,  final CMToolsException e) {
		// The callback may arrive off the UI thread, so the error dialog is posted to the display
		// with asyncExec. A successful logoff shows nothing.
		window.getShell().getDisplay().asyncExec( new Runnable() {		
			public void run() {
				if (e != null) {
					StatusFactory.showBlockingErrorStatus(CMToolsCorePlugin.PLUGIN_ID, "Logoff Error", e.getMessage());
				}
			}
		});
		
		
	}


	@Override
	public void notifyCompletion(CMRequest request, CMToolsException e,
			boolean fatal) {
		// The fatal flag is ignored, so fatal and non-fatal errors look the same to the user.
		notifyCompletion(request, e);
	}


}
