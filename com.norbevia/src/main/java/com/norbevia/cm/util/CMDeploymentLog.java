/*
 * Writes deployment activity to a text file only when the CMDeploymentLog system property exists.
 * initialize() opens one shared static writer, using the property value as the path or a default
 * relative path when the value is empty. logString() appends each message plus a newline and
 * flushes, so initialize() must run first.
 */
package com.norbevia.cm.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class CMDeploymentLog
{
    public static boolean bDeploymentLogging_ = false;
    /**
     * Stays null if logging is off or the file cannot be opened.
     */
    private static OutputStreamWriter deploymentLog_ = null;
	/** Initialize deployment logging if CMDeploymentLog system property set. */
	
    public void initialize()
	{
        String sRecordFilePath = "../logs/cm_deployment.txt";
        Properties sysProps = System.getProperties();
        String sProp = "CMDeploymentLog";
        // Reset on every call, so removing the property and re-initializing turns logging off.
        bDeploymentLogging_ = false;
        if ( sysProps.containsKey(sProp) ) { // default  "../logs/cm_deployment.txt"
            bDeploymentLogging_ = true;
            String sPath = sysProps.getProperty(sProp);
            if ((sPath != null) && (sPath.length() > 0)) {
                sRecordFilePath = sPath;
            }
        }	
        if (! bDeploymentLogging_) return;
        try {
            // Truncates any existing file rather than appending.
            deploymentLog_ = new OutputStreamWriter(new FileOutputStream(sRecordFilePath));
            System.out.println(
                 "*** Using property '" + sProp + "' to log CM Deployment activity to file '" + sRecordFilePath + "'...");
        } catch (FileNotFoundException e) {
            deploymentLog_ = null;
        }
    }


    public void logString(String message)
    {
		try {
            // If the writer is null, this throws NullPointerException, which the catch below only
            // reports.
            synchronized (deploymentLog_) {
            deploymentLog_.write(message);
            deploymentLog_.write('\n');
            deploymentLog_.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e + ": Unable to log message: " + message);
        }
    }
}
