/*
 * Implements the defaultOutput path function, which resolves the path in its first argument to a
 * default output object through CMDbStoreDefaultOutputResults. Optional format and locale
 * arguments are pushed into the current CMExecutionContext preferences for the duration of the
 * call and restored in a finally block. A fourth argument limits the accepted formats. When the
 * function is the whole path its results are returned directly; otherwise the single object found
 * becomes the start of the remaining steps, which run as a cache query.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreDefaultOutputResults;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePathUtils;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.List;

public class DefaultOutput extends NodeSetFunctionBaseImpl {

	public DefaultOutput(CMStoreMetadata metadata) {
		super(metadata);
	}

	@Override
	public CMStoreQueryResults execute(CMStore store, CMStorePathStep firstStep, ICMStorePath path, CMProperty[] properties, OrderByField[] orderBy, int operation,
			int permissions, List<String> extraPermission, int skipObjects, int maxObjects) throws CMException {
		
		CMDbStoreDefaultOutputResults defOutResults = null;
		CMDbStore dbStore = (CMDbStore)store;
		
		// Only the first predicate of the first step is read, and it must be a
		// CMStorePathPredicateFunction or the cast throws ClassCastException; its args hold the
		// parsed arguments in the order getArgTypes lists.
		CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
		// defaultOutput([format,URI],[locale], supportedFormats)
		if (parsedFunc.args.size() > 0) {
			// Argument 0 is the path whose default output is resolved; with no arguments at all,
			// execution skips straight to the final return null.
			CMStorePath arg1 = (CMStorePath)parsedFunc.args.get(0);
			String valueFormat = null;
			String valueLocale = null;
			
			// -- the remainder of the path
			int numSteps = path.size();
			// -- allow supported formats to override the 
			//    formats those for the expected format
			//    of the output.
			int[] supportedFormatIDs = new int[0];

			// The saved preference values are restored in the outer finally, but only for a
			// preference this call actually changed, so a missing or rejected argument never
			// resets the context.
			CMExecutionContext xContext = null;
			String formatPref = null;
			String localePref = null;
			
		try {
				
			// Format and locale are read only when at least three arguments are present; with one
			// or two arguments neither preference is touched.
			if (parsedFunc.args.size() > 2)
			{
				xContext = CMExecutionContext.get();
				
				String strArg = parsedFunc.args.get(1).toString();
				if( strArg != null && strArg.length() > 2 )
				{
					// Drops the first and last characters of the argument text; the length check
					// above guarantees at least one character remains, e.g. a five-character
					// argument keeps its three middle ones.
					strArg	= strArg.substring(1,strArg.length()-1);
					CMDbProperty prop = (CMDbProperty)CMProperty.FORMAT;
					// A format name the FORMAT property does not know (getEnumID returns -1) is
					// ignored, and the preference stays as it was.
					if( prop.getEnumID(strArg) != -1 )
					{
						valueFormat = strArg;
						formatPref = xContext.getPreference(CMPreference.FORMAT);
						xContext.setPreference( CMPreference.FORMAT, valueFormat );
					}
				}
				
				strArg = parsedFunc.args.get(2).toString();
				if( strArg != null && strArg.length() > 2 )
				{
					strArg	= strArg.substring(1,strArg.length() - 1);
					
					try
					{
						IConfiguration configMgr = ConfigurationFactory.getConfig();
						// The locale is normalized, then mapped when it is not itself a valid
						// content locale; a CMConfigurationException leaves valueLocale null, so
						// the locale preference is neither set nor restored.
						strArg = configMgr.normalizeLocale( strArg );
						if( !configMgr.validateContentLocale(strArg))
							strArg = configMgr.mapContentLocale( strArg, false );
		
						valueLocale = strArg;
						localePref = xContext.getPreference(CMPreference.CONTENTLOCALE);
						xContext.setPreference( CMPreference.CONTENTLOCALE, valueLocale );
					}
					catch (CMConfigurationException e) {}
				}
					
				if (parsedFunc.args.size() > 3)
				{
					strArg = parsedFunc.args.get(3).toString();
					if( strArg != null && strArg.length() > 2 )
					{
						strArg	= strArg.substring(1, strArg.length() - 1);
						// Without a fourth argument, the empty array declared above is what gets
						// passed on.
						supportedFormatIDs = CMStorePathUtils.parseSpaceDelimitedFormats(strArg);
					}
				}
			}

			// A: Deal with /defaultOutput() -- the simple case
			if (numSteps == 1) 
			{
				// The path is defaultOutput() alone, so the default-output results are the answer,
				// built with the caller's properties and permissions.
				return new CMDbStoreDefaultOutputResults(dbStore, arg1, properties, operation, permissions, extraPermission, supportedFormatIDs);
			} 
			else 
			{
				int cmid = 0; boolean found = false;
				int[] intresult = null;
				// A CMCacheAccessDenied thrown anywhere in this block is caught, and execution
				// falls through to return null.
				try
				{
				// B1: Handle /defaultOutput() -- the simple case in a path
					defOutResults = new CMDbStoreDefaultOutputResults(dbStore, arg1, null, 0, 0, null, supportedFormatIDs);
					if (defOutResults.next()) {
						cmid = defOutResults.getObjectID();
						found = true;
					}
					if( found )
					{
						intresult = new int[] { cmid };
						CMStoreXPath defOutPath = new CMStoreXPath("/*");
						defOutPath.append(path, 1);
						return new CMDbStoreCacheQueryResults(dbStore, intresult, defOutPath, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission);
					}
					else
					{
						// Nothing found: the cache query gets an empty start list with the
						// caller's unchanged path.
						intresult = new int[] { };
						return new CMDbStoreCacheQueryResults(dbStore, intresult, path, properties, orderBy, operation, permissions, CMExecutionContext.get().getAccManPassportID(), extraPermission);
					}
				}
				catch( CMCacheAccessDenied e2 )
				{
				}
				finally
				{
					if (defOutResults != null) 
					{
						// The finally runs after either return above, releasing the lookup results
						// once their ID has been copied out.
						defOutResults.release();
						defOutResults = null;
					}
				}
			} 
		}
		finally 
		{
			// Restores only the preferences this call changed, on every exit, including
			// exceptions.
			if( valueFormat != null )
				CMExecutionContext.get().setPreference( CMPreference.FORMAT, formatPref );
			if( valueLocale != null )
				CMExecutionContext.get().setPreference( CMPreference.CONTENTLOCALE, localePref );
		}
			
		}
		// Reached when the function has no arguments or when CMCacheAccessDenied was caught.
		return null;
	}

	@Override
	public int[] getArgTypes() {
		// The argument kinds are in the same order in which execute reads args at indexes 0 to 3.
		return new int[] {
				1,	/*	path		*/
				5,	/*	format		*/
				5,	/*	locale		*/
				5	/* supported formats */
		};
	}

	@Override
	public int getId() {
		return 21;
	}

	@Override
	public String getName() {
		return "defaultOutput";
	}

}
