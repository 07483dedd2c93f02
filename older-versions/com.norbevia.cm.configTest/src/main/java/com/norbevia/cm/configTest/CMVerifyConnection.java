/*
 * Tests the configuration database connection. It returns false and saves a message without its
 * error code when a CMException occurs, while a plain false from the store leaves the message
 * unset.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.server.CMException;

import java.util.Locale;

public class CMVerifyConnection
{
	private String message;
	
    public boolean verify()
    {
        boolean bRetValue = true;

		try
		{			
			bRetValue = CMDbStoreFactory.configTestDBConnection();
		}
        catch (CMException ex)
        {
           	message = CMError.trimErrorCode ( ex.getMessage( Locale.getDefault() ) );
           	bRetValue = false;
        }
		
		return bRetValue;
    }
      
    public String getMessage()
    {
    	return message;
    }
}
