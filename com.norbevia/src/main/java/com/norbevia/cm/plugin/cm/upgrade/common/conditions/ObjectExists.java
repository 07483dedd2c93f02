/*
 * Checks whether any object matches a search path. configure takes the path from the element text,
 * and isConditionMet queries that path asking only for storeID, validates and parses the response,
 * and returns true if at least one item comes back.
 */
package com.norbevia.cm.plugin.cm.upgrade.common.conditions;

import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import org.dom4j.Element;

/**
 * Test whether an bibus object exists or not.
 */
public class ObjectExists implements Condition
{
  private String searchPath;

  public void configure(Element root) {
    searchPath = root.getText();
  }

  public boolean isConditionMet() throws Exception {

    String soapRequest = CMDataUpgradeUtils.buildQuery(searchPath, new String[] {"storeID"});
    String responseStr = ContentManager.getInstance().ExecuteStaticRequest(soapRequest, false, true);

    CMDataUpgradeUtils.validateResponse(responseStr);
    Element responseEle = CMDataUpgradeUtils.parseResponse(responseStr);

    return (null != responseEle.selectSingleNode("./item"));
  }
}
