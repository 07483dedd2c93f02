/*
 * Declares paired begin and commit calls around expiration-time updates and retention-rule
 * execution, each able to throw CMException.
 */
package com.norbevia.cm.server;

public interface IRequestTransactionManager
{
    public void beginUpdatingExpirationTime() throws CMException;

    public void commitUpdatingExpirationTime() throws CMException;

    public void beginExecutingRetentionRule() throws CMException;

    public void commitExecutingRetentionRule() throws CMException;
}
