/*
 * Lets the user pick the content manager URL from a dialog that lists the known URLs, current one
 * first. On OK the chosen URL becomes the current CMTOOLS_CMURL preference and the reordered list
 * is saved, so recent choices stay at the top.
 */
package com.norbevia.cm.cmtools.core.actions;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.dialogs.CMTestDialog;
import com.norbevia.cm.cmtools.core.preferences.PreferenceUtils;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class TestCMAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	public void run(IAction action) {

		IPreferenceStore pstore = CMToolsCorePlugin.getDefault()
				.getPreferenceStore();

		String cmurl = pstore.getString("CMTOOLS_CMURL");
		List<String> urls = PreferenceUtils.getListPreference(pstore,
				"CMTOOLS_CMURL_LIST");		
		
		// The list is reordered before the dialog opens so the active URL shows first.
		moveToFront(urls, cmurl);
		
		CMTestDialog dialog = new CMTestDialog(window.getShell(), urls,
				SWT.NONE);

		if (dialog.open() == Window.OK) {
			String newUrl = dialog.getUrl();
			moveToFront(urls, newUrl);
			
			// Changing this preference triggers the listener in CMCommunicatorConfiguration, which
			// clears the passport and reports a logoff if the URL differs.
			CMToolsCorePlugin.getDefault().getPreferenceStore().setValue("CMTOOLS_CMURL", newUrl);
			PreferenceUtils.setListPreference(pstore, "CMTOOLS_CMURL_LIST", urls);
		}

	}


	/**
	 * Removes the first match, then inserts at index 0: [a, b, c] with b gives [b, a, c]; with d
	 * it gives [d, a, b, c].
	 */
	private void moveToFront(List<String> urls, String cmurl) {
		int selection = urls.indexOf(cmurl);
		
		if (selection != -1) {
			urls.remove(selection);
		}
		
		urls.add(0, cmurl);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Not used

	}

	public void dispose() {
		// Not used

	}

	public void init(IWorkbenchWindow window) {
		this.window = window;

	}

}
