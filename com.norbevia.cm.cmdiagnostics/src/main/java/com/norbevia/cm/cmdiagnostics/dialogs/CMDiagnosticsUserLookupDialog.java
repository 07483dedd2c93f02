/*
 * Fills the inherited dialog's CAM ID field from the picked account's search path, keeping only
 * the text between its first and last double quote.
 */
package com.norbevia.cm.cmdiagnostics.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.CMUserLookupDialog;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import org.eclipse.swt.widgets.Shell;

public class CMDiagnosticsUserLookupDialog extends CMUserLookupDialog {

	public CMDiagnosticsUserLookupDialog(Shell parent, String camNameSpaceName) {
		super(parent, camNameSpaceName);
	}
	
	@Override
	protected void accountSelectedInList(Account account) {
		if (account != null) {
			String caMid = account.searchPath;
			int firstIndex = caMid.indexOf('"');
			int lastIndex = caMid.lastIndexOf('"');
			// Fewer than two quotes gives equal indexes, so an error is shown. The unparsed path
			// still goes into the field; for x("abc") the field gets abc.
			if ((firstIndex == lastIndex) || (firstIndex == -1) || (lastIndex == -1)) {
				StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmdiagnostics", "Unable to parse CAMID", "Unable to parse CAMID: " + caMid);
			} else {
				caMid = caMid.substring(firstIndex + 1, lastIndex);
			}
			camIdText.setText(caMid);
		}
	}
}
