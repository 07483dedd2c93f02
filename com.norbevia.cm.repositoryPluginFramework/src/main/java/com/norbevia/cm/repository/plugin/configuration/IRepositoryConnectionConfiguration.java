/*
 * Pairs one connection's query settings with its write settings.
 */
package com.norbevia.cm.repository.plugin.configuration;

public interface IRepositoryConnectionConfiguration
{
    IQueriesConfiguration getQueryConfiguration();

    IWriteConfiguration getWriteConfiguration();

}
