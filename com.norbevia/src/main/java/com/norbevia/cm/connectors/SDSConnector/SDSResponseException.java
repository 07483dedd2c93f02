package com.norbevia.cm.connectors.SDSConnector;

import com.norbevia.cm.server.CMException;

/**
 * Class that wraps an (optional) exception and represents and error in a SDS response. 
 */

public class SDSResponseException extends CMException {

	/**
	 * The serial version is fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -4029752532874310527L;

	
	/**
	 * Constructs a new instance of this class with the message key 
	 * and parameters provided.
	 * @param sCode
	 * @param parms
	 * @param bServer
	 * @param faultErrorCode
	 */
	public SDSResponseException(String sCode, Parm[] parms, boolean bServer, 
											String faultErrorCode) {
		super(sCode, parms);
		faultErrorCode_ = faultErrorCode;
		bServer_ = bServer;
	}
	
	/**
	 * Constructs a new instance of this class with the message key provided and no parameters.
	 * @param sCode
	 * @param bServer
	 * @param faultErrorCode
	 */
	public SDSResponseException(String sCode, boolean bServer, String faultErrorCode) {
		super(sCode);
		faultErrorCode_ = faultErrorCode;
		bServer_ = bServer;
	}
	
		
	/**
	 * Constructs a new instance of this class with the given inner exception object (e), the message key, 
	 * and portions of the given message key's message that have contextual value.
	 * @param e
	 * @param sCode
	 * @param parm
	 * @param bServer
	 * @param faultErrorCode
	 */
	public SDSResponseException(Exception e, String sCode, Parm parm, 
			                    boolean bServer, String faultErrorCode) {
		
		super(e, sCode, new Parm[] { parm });
		faultErrorCode_ = faultErrorCode;
		bServer_ = bServer;
	}

	/**
	 * These fields are public and read directly by callers. bServer_ holds the server flag of the
	 * fault, and faultErrorCode_ may be null, as it is for SAX errors.
	 */
	public boolean bServer_;
	public String faultErrorCode_;
	/**
	 * Only the DPR-ERR-2014 path of the schedule synchronization sets this flag. It defaults to
	 * false.
	 */
	public boolean bStayFatal;
	
}
