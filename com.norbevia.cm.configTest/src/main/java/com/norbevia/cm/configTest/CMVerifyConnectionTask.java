/*
 * Checks that the content store database can be connected to, and on failure reports a generic
 * error followed by the underlying cause when one was recorded.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.server.CMException;
import com.norbevia.crconfig.ICnfgFeedback;

import java.util.Locale;
import java.util.ResourceBundle;

public class CMVerifyConnectionTask extends CMConfigTask {

	public CMVerifyConnectionTask(ResourceBundle bundle) {
		super(bundle);
	}

	
	/**
	 * Returns false on a failed connection test; only a thrown CMException also stores the trimmed
	 * error text for run to show.
	 */
	public boolean verify() {
		try {
			return (CMDbStoreFactory.configTestDBConnection()); 
		}
		catch (CMException ex) {
			message = CMError.trimErrorCode(ex.getMessage(Locale.getDefault()));
			return(false);
		}
	}

	public String getDescription() {
		return getResourceString("task1.desc");
	}

	public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception {
		boolean bRetValue = true;

		if ( ! verify() ) {
			feedback.showError(getResourceString("task1.message.error"));
			if (this.getMessage() != null) {
				feedback.showError(this.getMessage());
			}
			bRetValue = false;
		}
	      
		return(bRetValue);
	}

	@Override
	protected String getLabelResourceKey() {
		return ("task1.label");
	}

}
