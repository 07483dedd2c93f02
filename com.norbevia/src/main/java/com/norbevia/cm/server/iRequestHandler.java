/*
 * Declares what a request handler offers: handling a request under a configuration, querying a
 * store for retention rule results, and supplying a header.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;

public interface iRequestHandler {

  boolean handle(IConfiguration config, Request request) throws CMException;

  CMStoreQueryResults getRetentionRuleResults(CMStore store, CMRetentionRule rule, String propRef) throws CMException;

  Header getHeader();
}
