/*
 * Reports whether the configuration database needs an upgrade, after first preparing the server
 * configuration from the given settings. Any failure is rethrown as a plain Exception whose
 * message has its error code trimmed.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.server.CMServlet;

import java.util.List;

public class CMUpgrade {
    public static boolean upgradeRequired(ICCLConfiguration iconfig, List statistics) throws Exception
    {
        boolean upgrade = false;
        
        try
        {
            CMServlet.initConfigTest(iconfig);
            upgrade = CMDbStoreFactory.configDbUpgradeRequired();
        }
        catch( Exception e )
        {
            throw new Exception( CMError.trimErrorCode ( e.getMessage() ) );
        }

        return upgrade;
    }
}
