/*
 * Turns cache access denials into permission exceptions that carry the denied permission and a
 * readable object path, and pulls the identifier literal out of a path step that uses the CAMID
 * function.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMPermissionException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;

public class CMDbStoreSecurityUtil {

	public static void convertAccessDeniedException(CMCache cache,
			CMCacheAccessDenied e) throws CMException {
		String objectName = null;
		// The path lookup is best effort: if the cache fails, objectName stays null and the
		// permission exception is still thrown with a null name.
		try {
			objectName = cache.CMCacheGetNameOnlyPath(e.obj_id_,
					CMDbStoreCacheUtil.getCacheSearchLocales());
		} catch (CMCacheException e1) {
			// ignore
		}
		CMDbStoreSecurityUtil.throwPermissionException(e.access_, objectName);
	}

	/**
	 * Always throws, so callers never get past this call.
	 */
	public static void throwPermissionException(String permission,
			String objectName) throws CMException {
		throw new CMPermissionException(permission, objectName);
	}

	public static String getCAMID(CMStorePathStep step) 
	{
		String CAMID = null;
		CMConstants.FunctionDef Function = null;
		
		// Returns null unless the step's node-set function is the CAMID function and that function
		// has at least one argument.
		if (( Function = step.getNodeSetFunction () ) != null ) 
		{
			if ( Function == CMConstants.FUNC_CAMID_DEF) 
			{
				// Assumes the first predicate is the parsed function call and the first argument's
				// first expression is a string literal; any other shape fails the cast with
				// ClassCastException.
				CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)step.Predicates.get(0);
				if (parsedFunc.args.size() > 0) 
				{
					CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
					CMStorePredicateStringLiteral camidLiteral = (CMStorePredicateStringLiteral) arg.PredicateExpressions.get (0);
					CAMID = camidLiteral.literal;
				}
			}
		}
		return CAMID;
	}
}
