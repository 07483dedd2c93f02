/*
 * Asks CMConfiguration.isValidRoot whether an archive root is valid, and turns either
 * configuration exception into a stored message that callers read through getMessage after
 * pathExists returns false.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMException;

import java.util.Locale;

public class CMArchiveFileRootTest
{
	private String message;
	
    public boolean pathExists( String archiveRoot )
    {
        boolean bExists = false;
        
        try
        {
            bExists = CMConfiguration.isValidRoot(archiveRoot);
        }
        catch (CMException ex)
        {
            // After an exception bExists stays false, and only this path or the next catch sets
            // message.
            message = CMError.trimErrorCode ( ex.getMessage( Locale.getDefault() ) );
        }
        catch (CCLConfigurationException e)
        {
        	message = e.getMessage();
        }

        return bExists;
    }
      
    public String getMessage()
    {
    	return message;
    }
}
