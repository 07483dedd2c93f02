package com.norbevia.crconfig;

/**
* Implementation of ICnfgFeedback to report the test initialization progress. Errors,
* warnings and informational messages are logged at debug level and shown in a
* message dialog.
*/
public class CnfgTestInitializationFeedback implements ICnfgFeedback {
	/**
	 * The prefix is written before every debug log line, separated by a space.
	 */
	private String m_sDbgId;
	
/**
* Default constructor for CnfgTestInitializationFeedback.
*/ 
public CnfgTestInitializationFeedback() {
	m_sDbgId = "[No debug id]";
}

/**
* Constructor for the CnfgTestInitializationFeedback with the identifier
* used to prefix the debug log messages.
*/
public CnfgTestInitializationFeedback(String sIdentifier) {
	 m_sDbgId  = sIdentifier;	
}


	/* (non-Javadoc)
	 * @see com.norbevia.crconfig.ICnfgFeedback#showError(java.lang.String)
	 */
	public void showError(String message) {
		if (CnfgLog.isDebugEnabled())
			CnfgLog.debug(m_sDbgId + " " + message);
		
        // The dialog call is made directly on the calling thread, without being passed to the
        // event dispatch thread.
        DialogMessage.showDialog(
            message,
            CnfgResource.getMessage("Title.Test.Initialization"),
            DialogMessage.ICON_ERROR,
            DialogMessage.OPTS_OK,
            0);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.crconfig.ICnfgFeedback#showInformational(java.lang.String)
	 */
	public void showInformational(String message) {
		if (CnfgLog.isDebugEnabled())
			CnfgLog.debug(m_sDbgId + " " + message);
  
        DialogMessage.showDialog(
                message,
                CnfgResource.getMessage("Title.Test.Initialization"),
                DialogMessage.ICON_INFORMATION,
                DialogMessage.OPTS_OK,
                0);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.crconfig.ICnfgFeedback#showWarning(java.lang.String)
	 */
	public void showWarning(String message) {
		if (CnfgLog.isDebugEnabled())
			CnfgLog.debug(m_sDbgId + " " + message);
		
        DialogMessage.showDialog(
            message,
            CnfgResource.getMessage("Title.Test.Initialization"),
            DialogMessage.ICON_WARNING,
            DialogMessage.OPTS_OK,
            0);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.crconfig.ICnfgFeedback#invalidateParameter(java.lang.String)
	 */
	public void invalidateParameter(String parameterPath) {
	}

	/**
	 * Confirmation is not supported during test initialization.
	 * @param message String : the question to ask.
	 * @return boolean : always false
	 */
	public boolean promptForConfirmation(String message) {
		return false;
	}
	
	/**
	 * Prompts are not supported here, and the result is always an empty string.
	 */
	public String prompt(String promptSpec) { return ""; }	
}
