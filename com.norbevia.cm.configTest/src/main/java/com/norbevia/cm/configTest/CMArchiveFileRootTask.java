/*
 * Checks that the configured archive file root is valid and reports the outcome as a configuration
 * task. The root string given at construction drives both methods: the description shows the
 * resolved path, and run checks the root through the current configuration. An empty root is only
 * reported as informational and is not tested. When the check throws, pathExists stores a trimmed
 * error text in the inherited message field, and run shows it after its generic error.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.crconfig.ICnfgFeedback;

import java.util.Locale;
import java.util.ResourceBundle;

public class CMArchiveFileRootTask extends CMConfigTask {
    /**
     * Root value supplied by the caller; it is compared with "" without a null check, so it must
     * not be null.
     */
    private String archiveRoot;

	public CMArchiveFileRootTask(ResourceBundle bundle,String archiveRoot) {
		super(bundle);
		this.archiveRoot = archiveRoot;
	}

	
	/**
	 * Returns false both when the root is not valid and when getting or querying the configuration
	 * throws; only the thrown case leaves a message.
	 */
	public boolean pathExists(String archiveRoot) {
		boolean bExists = false;
		IConfiguration curConfig;
		try {
			curConfig = ConfigurationFactory.getConfig();
			bExists = curConfig.isValidRoot(archiveRoot);
		} catch (CMException ex) {
			message = CMError.trimErrorCode(ex.getMessage(Locale.getDefault()));
		}
		return(bExists);
	}

	
	public String getDescription() {
		String result;
		
        if (this.archiveRoot.equals("")) {
			result = getResourceString("task2.desc.emptyValue");
        }
        else {
        	String root = this.archiveRoot;
        	try {
        		// if root is an uri then remove scheme from display to reflect OS specific path to user 
     	        if (root.startsWith("file://")) {
    	        	root =  root.substring( new String("file://").length() );
    	        }
        		root = ConfigurationFactory.getConfig().resolveEffectivePath(root);
			} catch (CMConfigurationException e) {
				// If resolution fails, the configured value is shown unresolved, including any
				// file scheme.
				root = archiveRoot;
			}
			result =  CMStringUtils.subBraceString(getResourceString("task2.desc.nonEmptyValue"), "path", root );
        }
		
		return result;
	}

	@Override
	public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception {
		boolean bRetValue = true;

		if (this.archiveRoot.equals("")) {
			feedback.showInformational(getResourceString("task2.message.information.emptyValue"));
		}		
		else if ( !pathExists(this.archiveRoot) ) {
			feedback.showError(getResourceString("task2.message.error"));
			if (this.getMessage()!= null) {
				feedback.showError(this.getMessage());
			}
			bRetValue = false;
		}
		return(bRetValue);
	}

	@Override
	protected String getLabelResourceKey() {
		
		return ("task2.label");
	}

}
