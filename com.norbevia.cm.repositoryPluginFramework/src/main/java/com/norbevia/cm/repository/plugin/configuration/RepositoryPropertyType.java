/*
 * Lists the value kinds a property or query parameter may have.
 */
package com.norbevia.cm.repository.plugin.configuration;

public enum RepositoryPropertyType 
{
    STRING, DATETIME, INTEGER, CONTENTSTREAM, ASSOCIATED, BOOLEAN, STRINGLIST, LIST, TENANT_CLAUSE
}
