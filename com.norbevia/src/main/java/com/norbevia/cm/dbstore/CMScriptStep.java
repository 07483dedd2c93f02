package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMConfigurationException;

/**
 * This class will pass into it a script name (for example DBUpgrade-4.5-to-5.0.sql,
 * or DBUpgrade-3.0-to-4.5.sql), and keep two versions numbers, by parsing them out
 * of the string name.
 * 
 *<br/> 
 * 
 * This class also allows for a single file to be broken up into many steps, by
 * keeping track of a step as seen inside steps.
 * 
 *<br/> 
 * 
 * The version numbers are used to allow for sorting of the files to run. The Step
 * number is used as a tie breaker/ordered execution when there is more than one
 * upgrade script accomplishing the same versions numbers. (ie: 4.5 -> 5.0 )
 * 
 * 
 */
// Package protected
class CMScriptStep
{
    public CMScriptStep(String name, Object value) throws CMConfigurationException
    {
        name_ = name;
        value_ = value;
        // The last '+' splits file name from step number, e.g. "DBUpgrade-4.5-to-5.0_X.sql+3"
        // gives step 3.
        int index = name_.lastIndexOf("+");
        if (index > -1)
        {
            scriptFileName_ = name_.substring(0, index);
            // since we have a '+' sign in the name, we need to extract a step number
            if (index + 1 < name_.length()) {
                // A non-numeric step after '+' throws NumberFormatException, which is not a
                // CMConfigurationException.
                stepNumber_     = new Integer(name_.substring(index+1)).intValue();
            } else {
                // default value
                stepNumber_ = 0;
            }
        } else {
            scriptFileName_ = name_;
            stepNumber_     = 0; // default value
        }
        
        // Throws CMConfigurationException when the file name carries no parseable version range.
        float[] versionNumbers   = CMUpgradeFile.getVersionFromTo(scriptFileName_);
        fromVersionNumber_       = versionNumbers[0];
        toVersionNumber_         = versionNumbers[1];        
    }
    public String name_;
    public Object value_;
    
    public String scriptFileName_;
    public int stepNumber_;
    
    public float fromVersionNumber_;
    public float toVersionNumber_;
    
    
}
