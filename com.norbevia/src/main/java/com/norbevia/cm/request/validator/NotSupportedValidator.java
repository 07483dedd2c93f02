/*
 * Validator that never equals another; its string is NOT_SUPPORTED, or, with a response-compare
 * action, a hash of the response key the action derives from the query response, computed once and
 * kept.
 */
package com.norbevia.cm.request.validator;

import com.norbevia.cm.request.validator.responseActions.responseCompare;
import com.norbevia.cmutils.hash.HashUtil;

public class NotSupportedValidator extends AbstractValidator {
	
    private QueryResponse queryResponse;
    private responseCompare responseAction;
    private String stringVal;
    public static final String NOT_SUPPORTED = "NOT_SUPPORTED";
    
	/**
	 * 
	 * @param queryResponse
	 * @param responseCompareAction
	 */
    public NotSupportedValidator(QueryResponse queryResponse, responseCompare responseCompareAction) {

    	this.responseAction = responseCompareAction;
    	this.queryResponse = queryResponse;
    	if (this.responseAction!=null){
    		// toString() runs first, so the hashed key is built from the query response before
    		// setResponse hands it to the action.
    		this.responseAction.setResponse(this.toString(), queryResponse);
    	}
    	
    	
    	
    }
    
    public NotSupportedValidator() {
		this(null, null);
	}

	/**
	 * Returns false even for the same instance, so this validator never matches.
	 */
	public boolean equals(IValidator other) {
        return false;
    }

    /**
     * this is what is sent to the client as a validator value
     */
    public String toString() {
    	if (this.responseAction != null) {
    		return getStringVal();
    	}
        return NOT_SUPPORTED;
    }
    
    private String getStringVal(){
    	
     	if (this.stringVal!=null){
    		return this.stringVal;
    	}
    	
    	// calculate the hashed response key once
    	String responseKey =this.responseAction.getResponseKey(this.queryResponse);
    	this.stringVal = hashResponseKey(responseKey);
    	return this.stringVal;
    }
    
    private String hashResponseKey(String responseKey){
		HashUtil hasher = new HashUtil();
        return hasher.hash(responseKey);	
    }
}
