package com.norbevia.cm.store;

import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;

/**
 * Helpers for store IDs as they appear in xs:id path steps.
 */
public class CMStoreID
{
	/**
	  * For a store ID step, returns the store ID as a string
	  * ie. xs:id(foo) or xs:id("foo") or xs:id('foo')
	  */
	public static final String resolveStoreID( CMStorePathStep step )
	{
		// Assumes the step's first predicate is the id function and its first argument holds the
		// ID.
		CMStorePathPredicateFunction fxn = 
			(CMStorePathPredicateFunction) step.Predicates.get( 0 );
		CMStorePathFunctionArgument arg = 
			(CMStorePathFunctionArgument) fxn.args.get( 0 );
		String storeID = arg.toString();

    	// A length of 35 is the 33-character ID plus surrounding quotes, matching the length
    	// checked in validate.
    	if ( storeID.length() == 35 ) storeID =  removeQuotes( storeID ) ;

        return storeID ;
	}
	
	private static final String removeQuotes( String storeID )
	{
		char dQ = '"' ;
		char sQ = '\'' ;

		char startChar, endChar;
		startChar = storeID.charAt( 0 );
		endChar = storeID.charAt( storeID.length() - 1 );
		
		// Quotes are stripped only when both ends match; mixed quotes are left as is.
		if (	( (startChar == dQ) && (endChar == dQ ) )	||	// If string is bounded by double quotes
				( (startChar == sQ) && (endChar == sQ ) ) 	// If string is bounded by single quotes
		   )
		{
			return storeID.substring( 1, storeID.length() - 1 );
		}
		
		return storeID;		
	}
	
	public static final boolean validate( String storeID )
	{
		// Valid IDs start with 'i' and are exactly 33 characters; an empty string throws.
		return
			( storeID.charAt( 0 ) == 'i' ) ? storeID.length() == 33 : false ;
	}
}
