/*
 * Defines an upgrade condition that is first configured from an XML element and then evaluated by
 * isConditionMet.
 */
package com.norbevia.cm.plugin.cm.upgrade.common.conditions;

import org.dom4j.Element;

public interface Condition
{
	public void configure(Element configElement);
/**
	 * Evaluates the condition
	 */
	public boolean isConditionMet() throws Exception;
}
