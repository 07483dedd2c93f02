/*
 * Tests the external object store passed in at construction and turns each test outcome into
 * feedback for an optional task. A success returns true, and every other outcome returns false
 * after showing an error or a warning.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cm.server.ExternalObjectStore;
import com.norbevia.cm.server.IExternalObjectStore;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.crconfig.ICnfgFeedback;

import java.util.ResourceBundle;

public class EOSTask extends CMConfigTask {
	private IExternalObjectStore eos = null;
	
	public EOSTask (ResourceBundle bundle, IExternalObjectStore eos) {
		super(bundle);
		this.eos = eos;
	}
	
	@Override
	public String getDescription() {
		return(getResourceString("task4.desc"));
	}

	@Override
	public boolean isMandatory() {
		return false;
	}

	@Override
	public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception {
		String msg = "";
		// CMConfigTest only builds this task for an enabled, non-null store, but a null store here
		// is still reported as a missing configuration.
		if (eos == null) {
			msg = getResourceString("task4.message.configMissing");
			feedback.showError(msg);
			return(false);
		}
		
		ExternalObjectStore.TestResult result = eos.test();
		// A configuration error is shown as an error naming the OS-specific parameter;
		// unreachable, write and read failures are shown as warnings that include the store URI.
		if (result !=  ExternalObjectStore.TestResult.SUCCESS ) {
			if (result ==  ExternalObjectStore.TestResult.CONFIG_ERROR) {
				msg = CMStringUtils.subBraceString(getResourceString("task4.message.configError"),"paramName", ExternalObjectStore.getOSSpecificParameterName());
				feedback.showError(msg);
				return(false);
			}
			
			if (result ==  ExternalObjectStore.TestResult.REACH_ERROR) {
				msg = CMStringUtils.subBraceString(getResourceString("task4.message.unreachable"),"uri",eos.getOSFileStoreURI());
			}
			if (result ==  ExternalObjectStore.TestResult.WRITE_ERROR) {
				msg = CMStringUtils.subBraceString(getResourceString("task4.message.writeFail"),"uri",eos.getOSFileStoreURI());
			}
			if (result ==  ExternalObjectStore.TestResult.READ_ERROR) {
				msg = CMStringUtils.subBraceString(getResourceString("task4.message.readFail"),"uri",eos.getOSFileStoreURI());
			}

			// A result not matched above leaves msg as the empty string, so an empty warning is
			// shown before returning false.
			feedback.showWarning(msg);
			return(false);
		}
		
		return(true);
	}

	@Override
	protected String getLabelResourceKey() {
		return ("task4.label");
	}

}
