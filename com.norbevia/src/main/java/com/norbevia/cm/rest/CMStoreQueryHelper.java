/*
 * Contract for turning search path strings into store paths, running queries that return rows of
 * named property values, fetching one property of exactly one object, releasing query results and
 * supplying an ordering.
 */
package com.norbevia.cm.rest;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;

import java.util.List;

public interface CMStoreQueryHelper
{
    public CMStorePath getPath(String searchPath) throws CMStoreParseException;
    public CMStorePath parsePath(String searchPath) throws CMStoreParseException;

    public boolean validStoreID(String storeId);
    public CMStorePath getChildPath(String storeId, String childStep) throws CMStoreParseException;

    public List<ResultRow> executeQuery(CMStorePath path, CMProperty... props) throws CMException;
    public List<ResultRow> executeAdminQuery(CMStorePath path, CMProperty... props) throws CMException;
    /**
     * Returns the value of prop for the single object that path selects. An HTTPException signals
     * either no match or more than one.
     */
    public Object queryOneProperty(CMStorePath path, CMProperty prop) throws CMException, HTTPException;
    public List<ResultRow> executeOrderedQuery(CMStorePath path, CMProperty... props) throws CMException;

    public void release(CMStoreQueryResults results);

    public void setOrderBy(OrderByField[] orderBy);
}
