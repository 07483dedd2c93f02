package com.norbevia.cm.store.path;

import com.norbevia.cm.server.CMException;

// ==============================================================================================
// A predicate element is a simple element of a predicate expression.

public interface CMStorePredicateElement
{

    public String debugDisplay();
    public boolean CanBeProcessedByCache();
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner);

    public String getWhereClause(
        CMStorePredicateElement     elmExpressionPartner,
        CMStorePathWhereClauseInfo  wcInfo)
        throws CMException;

    // Returns a filter for the directory server, not simply a where clause for
    // the sql that would be used to point to the directory.
    public String toAccmanSearchFilter(
        CMStorePredicateElement     elmExpressionPartner);
        
    public String toAccmanSearchFilter(
        CMStorePredicateElement     elmExpressionPartner,
        String                      searchPathProperty);

} // CMStorePredicateElement
