package com.norbevia.cm.dbstore.plugins;

import com.norbevia.cm.store.path.CMPathStepTokenizer;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePredicateElement;
import com.norbevia.cm.store.path.ICMStorePath;

/**
 * A plugin that acts as a function inside a path predicate, with hooks telling the cache whether
 * and how it can evaluate the call itself.
 */
public interface PredicateFunction extends Plugin
{
    public int getId();

    /**
     * Alias for getId().
     *
     *@return int
     */
    public int getID();

    // What are the return semantics of this function.
    public int getReturnType();

    // What are assumed to be the Argument types of this function.
    public int[] getArgTypes();

    // Is this function a CM internal function (client will not list it).
    public boolean isInternal();

    // do we have a native implementation in CM Cache.
    public boolean hasNativeCacheImpl();

    // is this predicate function supported by CM Cache.
    public boolean supportedByCache();

    // return the appropriate cache query path if the predicate function actually has a native
    // cache implementation and can lookup cache objects.
    public ICMStorePath getCacheQueryForIPF(ICMStorePath ipfArgumentPath);

    // does this predicate function allow compound paths.
    public boolean allowCompoundPathArguments();

    /**
     * Whether the function may be searched with a nil argument.
     */
    public boolean allowNilSearch();


    /**
     * Lets the function reject its arguments during path parsing by throwing
     * CMStoreParseException.
     */
    public void validatePredicateFunction(CMStorePathPredicateFunction ipfUnderInspection,
                                          CMPathStepTokenizer
                                          turnTheTokensIntoNormal)
                                          throws CMStoreParseException;

    public String
        getCacheFunctionArgs(CMStorePathPredicateFunction currentFunction,
                             CMStorePredicateElement expPartner);

}
