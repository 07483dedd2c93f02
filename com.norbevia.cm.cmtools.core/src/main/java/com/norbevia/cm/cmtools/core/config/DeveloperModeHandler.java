/*
 * Command handler that switches the shared configuration into developer mode and tells the user
 * the outcome in an information dialog.
 */
package com.norbevia.cm.cmtools.core.config;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Turns on developer mode in CMTools.
 */
public class DeveloperModeHandler extends AbstractHandler {

	private CMToolsConfiguration config = CMToolsConfiguration.getConfig();
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String message = null;
		if (config.isDevModeEnabled()) {
			message = "Dev mode is already enabled.";
		}
		else {
			// enableDevMode notifies listeners registered for the dev-mode setting before the
			// dialog opens.
			config.enableDevMode();
			message = "Dev mode has been enabled.";
		}
	    // The Checked variant throws ExecutionException when there is no active window, so then no
	    // dialog is shown.
	    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
	    MessageDialog.openInformation(window.getShell(), "CMTools", message);
	    return null;
	}

}
