/*
 * Inverts a wrapped condition; configure does not pass its element on, so the wrapped condition
 * must be configured separately before isConditionMet delegates to it.
 */
package com.norbevia.cm.plugin.cm.upgrade.common.conditions;

import org.dom4j.Element;

public class Unless implements Condition
{

	private Condition condition;

	public Unless(Condition condition)
	{
		this.condition = condition;
	}

	public void configure(Element root)
	{
	}

	public boolean isConditionMet() throws Exception
	{
		return !condition.isConditionMet();
	}
}
