/*
 * Bundles one write configuration and one query configuration into the connection configuration
 * that callers read. Both are set once in the constructor and have no setters.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IQueriesConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IWriteConfiguration;

class ConnectionConfiguration implements IRepositoryConnectionConfiguration
{
    private IQueriesConfiguration queryConfiguration;
    private IWriteConfiguration writeConfiguration;

    /**
     * The arguments come write first, then query, which is the reverse of the field order;
     * swapping them at a call site would not compile only if the two types differ, which they do.
     */
    ConnectionConfiguration(IWriteConfiguration writeConfiguration, IQueriesConfiguration queryConfiguration)
    {
        this.writeConfiguration = writeConfiguration;
        this.queryConfiguration = queryConfiguration;
    }

    @Override
    public IQueriesConfiguration getQueryConfiguration()
    {
        return queryConfiguration;
    }

	@Override
	public IWriteConfiguration getWriteConfiguration() {
		return writeConfiguration;
	}

}
