/*
 * Reads a script name from the text of its XML element in configure and passes it to
 * CMDbStoreUpgrade.RunCMUpgradeScript in execute, so configure must run first or the script name
 * is null.
 */
package com.norbevia.cm.plugin.cm.upgrade.common.actions;

import com.norbevia.cm.dbstore.CMDbStoreUpgrade;

import org.dom4j.Element;

/**
 * A class that runs CM DBStore migration scripts.
 */
public class RunScriptAction implements Action
{
    private String scriptName;

    public void configure(Element actionXml)
    {
        this.scriptName = actionXml.getText();
    }

    public void execute() throws Exception
    {
        CMDbStoreUpgrade.RunCMUpgradeScript(scriptName);
    }

    public String getScript()
    {
        return scriptName;
    }
}
