/*
 * Default base for predicate-function plugins: keeps the CMStore it was built with and answers
 * every capability question with the narrowest choice, no compound paths, no nil search, no native
 * cache support, not internal. A subclass overrides only what it actually supports, plus getId.
 */
package com.norbevia.cm.dbstore.plugins;

import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMPathStepTokenizer;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePredicateElement;
import com.norbevia.cm.store.path.ICMStorePath;

public abstract class PredicateFunctionBaseImpl implements PredicateFunction
{

    // /////////////////////////////////////////////
    // Instance fields
    // /////////////////////////////////////////////

    protected CMStore store;

    protected PredicateFunctionBaseImpl(CMStore store)
    {
        this.store = store;
    }

    // /////////////////////////////////////////////
    // Methods
    // /////////////////////////////////////////////

    public boolean allowCompoundPathArguments()
    {
        return false;
    }

    public boolean allowNilSearch()
    {
        return false;
    }

    /**
     * Null pairs with hasNativeCacheImpl returning false: without a native cache implementation
     * there is no cache query path to give.
     */
    public ICMStorePath getCacheQueryForIPF(ICMStorePath ipfArgumentPath)
    {
        return null;
    }

    @Override
    public int getID()
    {
        return getId();
    }

    /**
     * Returns null, not an empty array, when a subclass declares no argument types.
     */
    public int[] getArgTypes()
    {
        return null;
    }

    public int getReturnType()
    {
        // boolean result
        return 4;
    }

    public CMStore getStore()
    {
        return store;
    }

    public boolean hasNativeCacheImpl()
    {
        return false;
    }

    public boolean isInternal()
    {
        return false;
    }

    /*
     * Passed on to "native cache impl".
     */
    public boolean supportedByCache()
    {
        // Tied to hasNativeCacheImpl, so overriding that method to return true also makes this
        // true unless this method is overridden as well.
        return hasNativeCacheImpl();
    }


    /**
     * Accepts every usage by default; a subclass rejects one by throwing CMStoreParseException.
     */
    public void validatePredicateFunction(CMStorePathPredicateFunction ipfUnderInspection,
                                          CMPathStepTokenizer
                                          turnTheTokensIntoNormal)
                                          throws CMStoreParseException
    {
    }

    public String getCacheFunctionArgs(CMStorePathPredicateFunction currentFunction,
                                       CMStorePredicateElement expPartner)
    {
        return "";
    }


}
