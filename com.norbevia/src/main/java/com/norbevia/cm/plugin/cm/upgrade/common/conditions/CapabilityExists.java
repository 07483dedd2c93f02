/*
 * Checks whether a named user capability exists. configure stores the element text, and
 * isConditionMet queries every securedFunction and securedFeature object under /capability for its
 * userCapability, validates and parses the response, and looks for an item whose capability value
 * matches.
 */
package com.norbevia.cm.plugin.cm.upgrade.common.conditions;

import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import org.dom4j.Element;

public class CapabilityExists implements Condition
{
    private String capability;

    public void configure(Element root)
    {
        capability = root.getText();
    }

    public boolean isConditionMet()
        throws Exception
    {
        String soapRequest = CMDataUpgradeUtils.buildQuery("/capability//*[@objectClass='securedFunction' or @objectClass='securedFeature']", new String[] {"userCapability"});
        String responseStr = ContentManager.getInstance().ExecuteStaticRequest(soapRequest, false, true);

        CMDataUpgradeUtils.validateResponse(responseStr);
        Element responseEle = CMDataUpgradeUtils.parseResponse(responseStr);

        // True when at least one returned item carries the configured capability; an empty result
        // gives false.
        return (null != responseEle.selectSingleNode("./item[userCapability/value='"+capability+"']"));
    }

    public String getCapability()
    {
        return capability;
    }
}
