/*
 * Declares an action with two no-argument hooks, commit and rollback, neither returning a value.
 */
package com.norbevia.cm.dbstore;

public interface CMDbStoreTransactionAction
{
    public void commit();
    public void rollback();

}
