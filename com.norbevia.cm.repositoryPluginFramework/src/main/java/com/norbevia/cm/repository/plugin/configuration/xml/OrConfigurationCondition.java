/*
 * Combines child conditions so that the result is true as soon as any child evaluates true against
 * the same metadata.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IConfigurationCondition;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

import java.util.List;

class OrConfigurationCondition implements IConfigurationCondition
{
    private List<IConfigurationCondition> conditions;

    OrConfigurationCondition(List<IConfigurationCondition> childConditions)
    {
        this.conditions = childConditions;
    }

    @Override
    public boolean evaluate(IDataDescriptor metadata)
    {
        // Stops at the first true child, so for children false, true, false only two are evaluated
        // and the result is true; an empty list gives false.
        for (IConfigurationCondition condition : conditions)
        {
            if (condition.evaluate(metadata))
            {
                return true;
            }
        }
        return false;
    }

    List<IConfigurationCondition> getConditions()
    {
        return conditions;
    }

}
