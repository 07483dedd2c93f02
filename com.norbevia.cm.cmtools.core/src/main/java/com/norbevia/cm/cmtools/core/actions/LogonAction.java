package com.norbevia.cm.cmtools.core.actions;

import com.norbevia.cm.cmtools.core.jobs.FormFieldVarLogonJob;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * This action logs on to the content manager in a background job, which prompts for what CAM
 * asks and reports a failure itself.
 */
public class LogonAction implements IWorkbenchWindowActionDelegate {

	/**
	 * schedule returns at once; the logon runs later in the job, so this method never waits for it
	 * or sees its result.
	 */
	public void run(IAction action) {
		new FormFieldVarLogonJob().schedule();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		//Not used
	}

	public void dispose() {
		//Not used
	}

	public void init(IWorkbenchWindow window) {
		//Not used
	}
}
