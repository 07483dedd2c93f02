/*
 * Subclasses CMPostMethod without adding fields or behaviour, and construction defers entirely to
 * the parent.
 */
package com.norbevia.cm.connectors.CMConnector;

public class CMElectPostMethod extends CMPostMethod
{   
    /**
     * The constructor
     */
    public CMElectPostMethod()
    {
    	super();
    }
	
}
