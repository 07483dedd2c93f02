package com.norbevia.cm.plugin.cm.upgrade.common.actions;

import org.dom4j.Element;

/**
 * An interface for performing upgrade steps configured using an XML description of the upgrade.
 */
public interface Action
{
    /**
     * Any Action may be configured using an XML description.
     * 
     * @param actionXml the xml element with information used to configure the Action.
     * @throws Exception on configuration exception
     */
	void configure(Element actionXml) throws Exception;

    /**
     * Execute the action.
     * 
     * @throws Exception on execution exception
     */
    void execute() throws Exception;
}
