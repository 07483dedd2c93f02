/*
 * Pairs message text with a severity from 1 (fatal) to 5 (debug), and the constructor maps any
 * other severity to error, so getSeverity returns only one of the five constants.
 */
package com.norbevia.cm.repositoryPluginAPI;

/**
 * A message with a severity, reported by a repository operation.
 *
 */
public class RepositoryMessage {
	private String msg_;

	private int severity_;
	
	public static final int SEVERITY_FATAL = 1;
	
	public static final int SEVERITY_ERROR = 2;
	
	public static final int SEVERITY_WARNING = 3;
	
	public static final int SEVERITY_INFO = 4;
	
	public static final int SEVERITY_DEBUG = 5;
	
	public RepositoryMessage(String strMsg, int severity){
		msg_ = strMsg;
		
		// For example, severity 0 or 6 becomes SEVERITY_ERROR (2), while the text is kept as
		// given, null included.
		if ( !((severity == SEVERITY_FATAL) || (severity == SEVERITY_ERROR) || 
			 (severity == SEVERITY_WARNING) || (severity == SEVERITY_INFO) || 
			 (severity == SEVERITY_DEBUG)) )
			// Set the default severity to Error
			severity_ = SEVERITY_ERROR;
		else
			severity_ = severity;
	}
	
	public String getMessage(){
		return msg_;
	}
	
	public int getSeverity(){
		return severity_;
	}
}
