/*
 * Reports whether the content store database needs an upgrade, after first obtaining the
 * configuration for the supplied settings. Any failure is rethrown as a plain Exception that
 * carries only the error text with its code trimmed.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.server.ConfigurationFactory;

import java.util.List;

public class CMUpgrade {

	public static boolean upgradeRequired(ICCLConfiguration iconfig, List statistics ) throws Exception {
		boolean upgrade = false; 
		
		try {
			ConfigurationFactory.getConfig(iconfig);   
			upgrade = CMDbStoreFactory.configDbUpgradeRequired();
		}
        catch(Exception e){
        	throw ( new Exception(CMError.trimErrorCode(e.getMessage())) );
        }
		
		return(upgrade);
		
	}
}
