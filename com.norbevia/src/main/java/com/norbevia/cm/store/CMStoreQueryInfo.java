package com.norbevia.cm.store;

/**
  * Provides information of a recently constructed query DAO to the service
  * that issued the query.  Can be used to dump useful information
  * about the query.
  */
public interface CMStoreQueryInfo
{
	public String getFromClause( ) ;
	
	public String getWhereClause( ) ;
	
	public int getQueryID( ) ;
}
