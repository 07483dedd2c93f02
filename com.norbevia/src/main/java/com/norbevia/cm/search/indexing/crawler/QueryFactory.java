/*
 * Creates query objects over a connection or store; IdBlockReader takes it through a constructor,
 * so tests can substitute their own queries.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.store.CMStore;

public class QueryFactory {
    public CmObjectsQuery createCmObjectsQuery(ICMDbConnection connection) {
        return new CmObjectsQuery(connection);
    }

    public StoreIdQuery createStoreIdQuery(CMStore store) {
        return new StoreIdQuery(store);
    }

    public IdBlockQuery createIdBlockQuery(ICMDbConnection connection) {
        return new IdBlockQuery(connection);
    }
}
