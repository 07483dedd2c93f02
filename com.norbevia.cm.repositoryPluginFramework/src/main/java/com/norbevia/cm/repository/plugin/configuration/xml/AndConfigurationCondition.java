/*
 * Combines child conditions so that the result is true only when each child evaluates true against
 * the same metadata.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IConfigurationCondition;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

import java.util.List;

class AndConfigurationCondition implements IConfigurationCondition
{
    private List<IConfigurationCondition> conditions;

    AndConfigurationCondition(List<IConfigurationCondition> childConditions)
    {
        // The list passed in is stored as given, so later changes to it change what evaluate sees.
        this.conditions = childConditions;
    }

    @Override
    public boolean evaluate(IDataDescriptor metadata)
    {
        // Stops at the first false child, so later children are not evaluated; an empty list gives
        // true.
        for (IConfigurationCondition condition : conditions)
        {
            if (!condition.evaluate(metadata))
            {
                return false;
            }
        }
        return true;
    }

    List<IConfigurationCondition> getConditions()
    {
        return conditions;
    }

}
