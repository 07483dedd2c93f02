/*
 * Builds routing rules from XML elements by their xsi type, returning null for elements without a
 * type or with any type other than routingRuleObject.
 */
package com.norbevia.cm.server.routing;

import com.norbevia.cm.server.XMLElement;

abstract public class BaseRoutingRule
{
	static BaseRoutingRule createRoutingRule(XMLElement ruleEl)
	{
		BaseRoutingRule rule = null;
		if (null != ruleEl.xsiType_)
		{
			// Drops any namespace prefix: "x:routingRuleObject" gives "routingRuleObject", and
			// with no colon indexOf returns -1, so the whole string is kept.
			String type = ruleEl.xsiType_.substring(ruleEl.xsiType_.indexOf(':')+1);
			if (type.equals("routingRuleObject"))
			{
				rule = new RoutingRuleObject(ruleEl);
			}
		}		
		return rule;
	}
	
	abstract public boolean evaluate(Object data, int routingType);

}
