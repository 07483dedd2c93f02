package com.norbevia.cm.cmtools.core.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Shows a status to the user in a dialog and waits until it is closed; callable from any thread.
 */
public class StatusFactory {

	private StatusFactory() {
	}

	public static void showBlockingErrorStatus(String pluginId, String title, String message) {
		showBlockingStatus(pluginId, IStatus.ERROR, title, message);
	}

	/**
	 * @param severity one of the IStatus severities (ERROR, WARNING, INFO)
	 */
	public static void showBlockingStatus(String pluginId, int severity, final String title, String message) {
		final IStatus status = new Status(severity, pluginId, message);
		// The workbench must be running. syncExec runs the dialog on the UI thread and blocks the
		// calling thread until the dialog closes; called from the UI thread, it runs directly.
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				// A null message makes the dialog show the status message as its main text.
				ErrorDialog.openError(display.getActiveShell(), title, null, status);
			}
		});
	}
}
