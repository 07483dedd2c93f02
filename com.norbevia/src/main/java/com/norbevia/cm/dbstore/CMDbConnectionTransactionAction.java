package com.norbevia.cm.dbstore;

/**
 * Work to be done within a database transaction.
 */
public interface CMDbConnectionTransactionAction {
   /**
    * Performs the work of the transaction.
    */
   public void commit();
   
   /**
    * Undoes the work when the transaction is rolled back.
    *
    */
   public void rollback();
}
