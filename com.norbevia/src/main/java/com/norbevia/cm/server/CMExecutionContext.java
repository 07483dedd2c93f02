package com.norbevia.cm.server;

import com.norbevia.CAM.AAAException;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CSKRequestHandler;
import com.norbevia.accman.jcam.crypto.casync.CARequestHandler;
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.executioncontext.UserAccountInfo;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreFactory;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.trustedServices.TrustedServices;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.hash.HashUtil;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Contains information from the execution context of the current request. Some
 * of this information is forwarded from the HTTP request, and some reflects
 * parameters of the current session. CMExecutionContext objects are cloneable,
 * so the contents of the execution context can be migrated from one thread to
 * another. This class is not thread safe, so code that clones the current
 * execution context's data and modifies the cloned data should not allow
 * another thread to begin using the cloned data until the data changes have
 * been completed.
 *
 * <p>
 * To access the current execution context, the {@link
 * #get() CMExecutionContext.get()} method is called.
 *
 * <b>Notes about the current implementation</b>:
 * <p>
 * In the current implementation, the context data are held in a {@link
 * ThreadLocal} static variable. The setUp() and tearDown() methods must be
 * called in order to set up and tear down the context data.
 */

public class CMExecutionContext implements Cloneable
{
	/**
	 * Applies the given action to every execution context currently mapped to
	 * a thread.
	 */
	public static void iterateOverContexts( CMSessionStateRequestsAction action )
	{
		// Iterates a weakly consistent view, so contexts mapped or unmapped during the loop may or
		// may not be visited.
		Iterator it = executionContextsMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			CMExecutionContext context = (CMExecutionContext) entry.getValue();
			action.doAction( context );
		}
	}

	/**
	 * returns true if the current execution time limit has been exceeded. Does
	 * so by performing the time check and processing the various patterns
	 * 
	 */
	public static boolean isExecutionTimeLimitExceeded( boolean patternMatched )
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		if (ctx.getExecutionTime() > AdvancedSettings.MAXEXECUTIONTIMEOUT)
		{ // time is exceeded
			// Only requests that have a user session and an object path are timed out, and any
			// path containing "configuration" is exempt. Without a session or a path this returns
			// false however long the request has run.
			if (ctx.getContext().getCurrentUserSession() != null && ctx.getContext().getSIPFObjectPath() != null && ctx.getContext().getSIPFObjectPath().indexOf( "configuration" ) == -1)
			{ // this is a test to ensure
				// that we only
				// check sessions that have an
				// object path and belong to a
				// user
				if (patternMatched)
					return true; // user has already been
									// checked and returned a true
				return isOperationPatternMatch();
			}
		}
		return false;
	}

	/**
	 * Checks the global collection of operation patterns specified in
	 * AdvancedSettings to see if the current tread is 'matched' to any of the
	 * specified patters.
	 * 
	 */
	public static boolean isOperationPatternMatch()
	{

		CMExecutionContext ctx = CMExecutionContext.get();
		// check for patterns -- we'll first check the header case. If none
		// specified, then look for the more complex version
		if (AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns_Enabled)
		{
			// check for header version of patterns
			for (int i = 0; i < AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns.length - 1 && AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i] != null && AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i].length() != 0 && AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i + 1] != null && AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i + 1].length() != 0; i = i + 2)
			{
				// Operation names are compared without regard to case.
				if (AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i].equalsIgnoreCase( ctx.getContext().getSIPFOperation() ))
				{
					// The suffix is tried against the current path first and then against the
					// original path; a match on either counts.
					if (ctx.getContext().getSIPFObjectPath() != null && ctx.getContext().getSIPFObjectPath().endsWith( AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i + 1] ))
						return true;
					if (ctx.getContext().getSIPFOriginalObjectPath() != null && ctx.getContext().getSIPFOriginalObjectPath().endsWith( AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns[i + 1] ))
						return true;
				}

			}
		}
		else if (AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns_RegEx_Enabled)
		{
			// check for RegEx version of patterns
			for (int i = 0; i < AdvancedSettings.EXECUTIONTIMEOUTPATTERN_operation_RegEx.length && AdvancedSettings.EXECUTIONTIMEOUTPATTERN_operation_RegEx[i] != null && AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns_RegEx[i] != null; i++)
			{
				if (AdvancedSettings.EXECUTIONTIMEOUTPATTERN_operation_RegEx[i].equalsIgnoreCase( ctx.getContext().getSIPFOperation() ))
				{
					if (ctx.getContext().getSIPFObjectPath() != null)
					{
						// matches() requires the regex to cover the whole path, not just part of
						// it.
						Matcher m = AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns_RegEx[i].matcher( ctx.getContext().getSIPFObjectPath() );
						if (m.matches()) return true;
					}
					if (ctx.getContext().getSIPFOriginalObjectPath() != null)
					{
						Matcher m = AdvancedSettings.EXECUTIONTIMEOUTPATTERN_patterns_RegEx[i].matcher( ctx.getContext().getSIPFOriginalObjectPath() );
						if (m.matches()) return true;

					}

				}
			}

		}

		return false;
	}

	private String getCurrentContextString()
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		return "Session:" + ctx.getContext().getCurrentUserSession() + "|" + "Operation:" + ctx.getContext().getSIPFOperation() + "|" + "ObjectPath:" + ctx.getContext().getSIPFObjectPath() + "|" + "OriginalObjectpath:" + ctx.getContext().getSIPFOriginalObjectPath() + "|" + "ExecutionTime:" + ctx.getExecutionTime();

	}

	/**
	 * checks if a cancel is required
	 * 
	 * @throws CMException
	 */
	public static void checkCancelOrTimeOut() throws CMException
	{
		checkCancelOrTimeOut( false );

	}
	/**
	 * checks if a cancel is required or the execution time limit has been
	 * exceeded; patternMatched indicates that the operation pattern check has
	 * already succeeded
	 * 
	 * @param patternMatched
	 * @throws CMException
	 */
	public static void checkCancelOrTimeOut( boolean patternMatched ) throws CMException
	{

		if (AdvancedSettings.ENABLEMAXEXECUTIONTIMEOUT)
		{
			CMException ex = null;

			CMExecutionContext ctx = CMExecutionContext.get();

			// Cancellation is checked before the time limit, so a cancelled request always reports
			// cmCancel even when it has also run too long.
			if (getCancel())
			{
				ex = new CMException( "cmCancel" );
				logException( "cmCancel", ctx.getCurrentContextString() );

				throw ex;
			}
			else if (isExecutionTimeLimitExceeded( patternMatched ))
			{
				// The exception is created before logging so that its own stack trace, which shows
				// where the timeout was detected, goes into the log entry.
				ex = new CMException( "cmExecutionTimeout", new CMException.Parm( "Value", String.valueOf( ctx.getExecutionTime() ) ) );

				String strTrace = "";

				StringWriter sw = new StringWriter();
				PrintWriter pr = new PrintWriter( sw );
				ex.printStackTrace( pr );
				pr.flush();
				strTrace = sw.toString();
				// The trace is XML-escaped because the log value is embedded in a message
				// document.
				logException( "cmExecutionTimeout", ctx.getCurrentContextString() + XMLUtils.escape( strTrace ) );

				throw ex;
		
			}

		}
	}

	/**
	 * Wraps the value in a CMException only so it can be localized and logged. Any failure here is
	 * swallowed so that logging can never replace the exception the caller is about to throw.
	 */
	private static void logException( String code, String value )
	{
		try
		{
			CMException logEx = new CMException( code, new CMException.Parm( "Value", value ) );
			String msg = logEx.getLocalizedMessage( logEx );
			CMIndications.logException( logEx, msg );
		}
		catch (Throwable e)
		{
			// logging failures are ignored
		}
	}

	/**
	 * sets the cancel flag for this thread context
	 * 
	 */
	public synchronized static void setCancel()
	{

		CMExecutionContext ctx = CMExecutionContext.get();
		ctx.context_.setCancel( true );

	}
	/**
	 * gets the cancel flag for this thread context
	 * 
	 */
	public synchronized static boolean getCancel()
	{

		CMExecutionContext ctx = CMExecutionContext.get();
		return ctx.context_.isCancel();

	}

	/**
	 * maps the current executionContext to the current thread
	 * 
	 */
	public static void mapCurrentThreadContext()
	{
		CMExecutionContext ctx = CMExecutionContext.get();

		// Starting the clock here is what makes getExecutionTime() return elapsed milliseconds
		// instead of -1.
		ctx.context_.setNStartTime( System.currentTimeMillis() );

		// The key is built from the thread's identity hash, so unmapCurrentThreadContext() must
		// run on the same thread to remove this entry.
		Object key = new Integer( System.identityHashCode( Thread.currentThread() ) );
		executionContextsMap.put( key, ctx );

	}

	/**
	 * removoes the current executionContext to the current thread
	 * 
	 */
	public static void unmapCurrentThreadContext()
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		Object key = new Integer( System.identityHashCode( Thread.currentThread() ) );
		executionContextsMap.remove( key );
		// Resetting the start time to 0 makes getExecutionTime() report -1, so an unmapped context
		// can never count as timed out.
		ctx.context_.setNStartTime( 0 );

	}

	/**
	 * Returns a copy of this CMExecutionContext object.
	 *
	 * @return The cloned CMExecutionContext object.
	 */
	@Override
	public Object clone()
	{
		try
		{
			// super.clone() copies fields shallowly, so the data object is cloned separately to
			// keep the copy from sharing mutable request state. tenantId_, the flags and
			// readTenantFilter are still copied by reference or value from the original.
			CMExecutionContext c = (CMExecutionContext) super.clone();
			c.context_ = (CMExecutionContextData) this.getContext().clone();
			return c;
		}
		// should never happen
		catch (CloneNotSupportedException e)
		{
			// Cannot happen because this class implements Cloneable.
			return null;
		}
	}

	/**
	 * Lazily obtains the store and caches it in the context data. A store that is not yet
	 * initialized is returned but not cached, so the next call asks the factory again.
	 */
	public CMStore getStore() throws CMStoreNotAvailable, CMStoreUnexpected
	{
		CMStore store = getContext().getStore();
		if (store == null)
		{
			store = CMStoreFactory.getStore();
			if (!store.isInitialized())
				getContext().setStore( null );
			else
				getContext().setStore( store );
		}
		return store;
	}

	/**
	 * Converts the checked store exceptions into a RuntimeException after logging them, for
	 * callers that cannot declare them.
	 */
	public CMStore getStoreUnchecked()
	{
		CMStore store = null;
		try
		{
			store = getStore();
		}
		catch (Exception ex)
		{
			CMIndications.logException( ex );
			throw new RuntimeException( ex );
		}
		return store;
	}

	// *********************************************************************
	// AuthRsp property accessors
	// ---------------------------------------------------------------------

	/**
	 * Returns the internal AccMan passport ID for this context.
	 *
	 * @return The AccMan passport ID
	 * @see #setAccManPassportID( String )
	 * @see #getAccManPassportObjectStr()
	 */
	public String getAccManPassportID()
	{
		return getContext().getCurrentUserPassportID();
	}

	/**
	 * Parses a passport supplied as an XML document, and returns the encoded
	 * passport ID if it is present. If the passport document cannot be parsed,
	 * then <b>null</b> is returned.
	 *
	 * @return an AAA passport ID found within the passport document, or
	 *         <b>null</b> if none was found.
	 */
	public static String parseAccManPassportIDDocument( String passportdoc )
	{
		String passportValue = null;
		if (passportdoc != null && passportdoc.length() > 0)
		{
			Document doc;
			try
			{
				doc = CMXMLUtils.parse( new InputSource( new StringReader( passportdoc ) ) );
				NodeList objects;
				Element elCAMID;
				objects = doc.getElementsByTagName( "CAMPassport" );
				elCAMID = (Element) objects.item( 0 );
				if (elCAMID == null)
				{
					return null;
				}
				//
				// this might be a passport which means it would be in the
				// "id" form
				//
				passportValue = elCAMID.getAttribute( "id" );
				// DOM getAttribute returns an empty string when the attribute is absent, so an
				// empty value falls through to the child-element form.
				if ((passportValue != null) && (passportValue.length() >= 1))
				{
					return passportValue;
				}
				objects = elCAMID.getElementsByTagName( "id" );
				elCAMID = (Element) objects.item( 0 );
				if (elCAMID != null)
				{
					passportValue = CMXMLUtils.getCharacterContent( elCAMID );
					return passportValue;
				}
				return null;
			}
			catch (SAXException ex)
			{
			}
			catch (IOException ex)
			{
			}
		}

		return passportValue;
	}

	/**
	 * Suppression is a nesting counter. Each suppressProxyCreation() must be balanced by one
	 * enableProxyCreation(), and creation is enabled only when the count is back to exactly 0.
	 */
	public void suppressProxyCreation()
	{
		getContext().setProxyCreationSuppressionCount( getContext().getProxyCreationSuppressionCount() + 1 );
	}

	public void enableProxyCreation()
	{
		getContext().setProxyCreationSuppressionCount( getContext().getProxyCreationSuppressionCount() - 1 );
	}

	public boolean proxyCreationEnabled()
	{
		return (getContext().getProxyCreationSuppressionCount() == 0);
	}

	/**
	 * Sets the internal AccMan passport ID for this context and looks up the
	 * matching user session in the session cache.
	 *
	 * @see #getAccManPassportID()
	 * @see #getAccManPassportObjectStr()
	 */
	public void setAccManPassportID( String accManPassportID )
	{
		getContext().setCurrentUserPassportID( accManPassportID );
		// Replaces the current session with whatever the cache holds for this passport, which is
		// null when the passport is not cached.
		getContext().setCurrentUserSession( sessionCache_.lookupPassport( accManPassportID ) );
	}

	/**
	 * Sets the security blob for this context.
	 */
	public void setAccManSecurityBlob( String securityblob )
	{
		getContext().setSecurityBlob( securityblob );
	}

	/**
	 * Gets the security blob for this context.
	 */
	public String getAccManSecurityBlob()
	{
		return getContext().getSecurityBlob();
	}

	/**
	 * Returns an XML-encoded passport object representing the AAA authentication
	 * response for this context.
	 *
	 * @see #getAccManPassportID()
	 * @see #setAccManPassportID( String )
	 */
	public String getAccManPassportObjectStr()
	{
		// Returns null when no passport ID has been set; otherwise wraps the ID in a minimal
		// passport object document.
		String passportIDValue = getAccManPassportID();
		if (passportIDValue == null)
		{
			return null;
		}
		return "<object xmlns=\"http://developer.norbevia.com/schemas/CAM/AAA/1/\" id=\"" + passportIDValue + "\" " + "class=\"passport\"></object>";
	}

	// *******************************************************
	// Authenticated user accessors
	// -------------------------------------------------------

	String sGetUserDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><objectAttributesDocument" + " xmlns=\"http://developer.norbevia.com/schemas/CAM/AAA/1/\" language=\"en-us\">";
	String sGetUserDoc2 = "</objectAttributesDocument>";

	/**
	 * Sets the path of the current user on the current user session.
	 *
	 * @param path path of the current user
	 */
	public void setCurrentUserPath( String path )
	{
		// Requires a current user session; unlike most accessors here, this one does not check for
		// null.
		getContext().getCurrentUserSession().currentUserPath_ = path;
	}

	public void Authenticated()
	{
		if (getContext().getCurrentUserSession() != null) getContext().getCurrentUserSession().Authenticated();
	}

	/**
	 * Gets the CAM ID of the current user.
	 *
	 * @return Returns the CAM ID of the current user
	 */
	public String getCurrentUser()
	{
		if (getContext().getCurrentUserSession() != null) return getContext().getCurrentUserSession().getCurrentUser();
		return null;
	}

	/**
	 * Sets a trusted credential to the current context
	 * 
	 * @param trCr
	 *            a trusted credential
	 */
	public void setTrustedCredential( String trCr )
	{
		getContext().setTrustedCredential( trCr );
	}

	/**
	 * Returns a trusted credential assigned to the current context
	 * 
	 * @return a trusted credential
	 */
	public String getTrustedCredential()
	{
		return getContext().getTrustedCredential();
	}

	/**
	 * Looks up the current user's account by CAM ID. When no user is set, or when no account is
	 * found, the returned info has no account data.
	 */
	public UserAccountInfo getCurrentUserAccountInfo() throws CMException
	{
		UserAccountInfo userAccountInfo = new UserAccountInfo();

		String sCamID = getCurrentUser();
		if (sCamID == null) return userAccountInfo;

		userAccountInfo.setCAMID( sCamID );

		// The CAM ID is encoded for a single-quoted XPath attribute value so that a quote inside
		// the ID cannot end the predicate.
		String sUserAccountPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString( sCamID, '\'' ) + "']";
		CMStoreXPath userAccountPath = new CMStoreXPath( null, sUserAccountPath, false, 10 );
		CMStoreQueryResults qresults = null;

		CMProperty[] props = { CMProperty.ID, CMProperty.ANCESTORS };
		qresults = getStore().executeQuery( userAccountPath, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

		int accountObjectID = -1;

		try
		{
			if (qresults.next())
			{
				accountObjectID = qresults.getObjectID();
				userAccountInfo.setAccountObjId( accountObjectID );
				// set this onto the session
				this.setCurrentUserAccountObjectID( accountObjectID );
				// Index 1 corresponds to CMProperty.ANCESTORS in the props array, so the two must
				// stay in the same order.
				CMDbStoreAncestors ancestors = (CMDbStoreAncestors) qresults.getValue( 1 );
				userAccountInfo.setDbAncestors( ancestors );
				// Rewinds the results so the new owner reads them from the first row. Clearing the
				// local variable after the hand-off keeps the finally block from releasing results
				// that userAccountInfo now owns.
				qresults.reset();
				userAccountInfo.setQResults( qresults );
				// ownership of the results passes to userAccountInfo
				qresults = null;
			}
		}
		finally
		{
			if (qresults != null)
			{
				qresults.release();
			}
		}

		return userAccountInfo;
	}

	/*
	 * Gets the object ID of the current Account object, looking it up in the
	 * store if it has not been set yet
	 */
	public int getCurrentUserAccountObjectID() throws CMException
	{
		if (getContext().getCurrentUserSession() != null)
		{
			// An account object ID of 0 means it has not been resolved yet; the store is queried
			// once and the result is cached on the session.
			if (getContext().getCurrentUserSession().getCurrentUserAccountObjectID() == 0 && getContext().getCurrentUserSession().getCurrentUser() != null)
			{
				CMStore store = getStore();
				getContext().getCurrentUserSession().setCurrentUserAccountObjectID( store.getUserAccountObjID( getContext().getCurrentUserSession().getCurrentUser() ) );

			}
			return getContext().getCurrentUserSession().getCurrentUserAccountObjectID();
		}
		return 0;
	}

	/*
	 * Sets the object ID of the current Account object
	 */
	public void setCurrentUserAccountObjectID( int obj_id )
	{
		if (getContext().getCurrentUserSession() != null) getContext().getCurrentUserSession().setCurrentUserAccountObjectID( obj_id );
	}

	/*
	 * Gets the object ID of the current Sessio object
	 */
	public int getCurrentUserSessionObjectID()
	{
		if (getContext().getCurrentUserSession() != null) { return getContext().getCurrentUserSession().getCurrentSessionObjectID(); }
		return 0;
	}

	/*
	 * Sets the object ID of the current Sessio object
	 */
	public void setCurrentUserSessionObjectID( int obj_id )
	{
		if (getContext().getCurrentUserSession() != null)
		{
			// Registers the ID with the cache as well, so that sessionCacheContainsSession() can
			// find it.
			sessionCache_.addSessionObjectID( obj_id );
			getContext().getCurrentUserSession().setCurrentSessionObjectID( obj_id );
		}
	}

	/*
	 * Returns list of CAM ID strings
	 */
	public List<String> getCurrentUserAncestors() throws AAAException, CMException
	{
		if (getContext().getCurrentUserSession() != null)
		{
			// The ancestor CAM IDs are computed once per session and reused afterwards.
			if (getContext().getCurrentUserSession().currentUserAncestors_ == null)
			{
				getContext().getCurrentUserSession().currentUserAncestors_ = AccMan.getAncestorsAndSelf( getContext().getCurrentUserSession().getCurrentUser(), false );
			}
			return getContext().getCurrentUserSession().currentUserAncestors_;
		}
		return null;
	}

	/*
	 * Returns list of the current user's ancestor names
	 */
	public List<String> getCurrentUserAncestorNames()
	{
		if (getContext().getCurrentUserSession() != null) { return getContext().getCurrentUserSession().currentUserAncestorsNames_; }
		return null;
	}

	/*
	 * Returns current user's ancestor values followed by the values of the
	 * user's own account
	 */
	public boolean getAccountDescendantAncestorValues( List<String> names, List<String> classes, List<String> searchPaths, List<String> searchPathsStoreIDs )
	{
		boolean bRet = false;

		// Nothing is appended for the account unless the ancestor cache was valid, so the lists
		// are never left holding only the account entry.
		bRet = getAccountAncestorValues( names, classes, searchPaths, searchPathsStoreIDs );

		//
		// the descendant names now need to be added to this
		//
		if (bRet && getCurrentUserDisplayName() != null && getCurrentUserSearchPath() != null)
		{
			names.add( getCurrentUserDisplayName() );
			classes.add( CMObjectClass.ACCOUNT.getName() );
			String searchPath = getCurrentUserSearchPath();
			searchPaths.add( searchPath );

			CMStoreQueryResults results = null;

			try
			{
				CMStoreXPath objectContext = (CMStoreXPath) CMStoreXPath.parse( searchPath );

				results = getStore().executeQuery( objectContext, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

				// should get one object
				int objectID = -1;
				if (results.next())
				{
					objectID = results.getObjectID();
					String storeID = getStore().getObjectStoreID( objectID );
					searchPathsStoreIDs.add( storeID );
				}
				else
				{
					// An empty store ID keeps searchPathsStoreIDs aligned with the other lists
					// when the account is not found or the lookup fails.
					searchPathsStoreIDs.add( new String( "" ) );
				}
			}
			catch (CMException ex)
			{
				searchPathsStoreIDs.add( new String( "" ) );

			}
			finally
			{
				CMQueryUtils.safeQueryResultsRelease( results );
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns current user's cached ancestor values if they were cached for the
	 * current content locale
	 */
	public boolean getAccountAncestorValues( List<String> names, List<String> classes, List<String> searchPaths, List<String> searchPathsStoreIDs )
	{
		// The cached ancestor values are used only if they were built for the user's current
		// content locale; otherwise the caller must rebuild them.
		if (getContext() != null && getContext().getCurrentUserSession() != null && getCurrentUserContentLocale().getLocaleID().equals( getContext().getCurrentUserSession().currentUserAncestorsLocale_ ))
		{
			// The store ID list is not null-checked, so it must be set whenever the other three
			// lists are.
			if (getContext().getCurrentUserSession().currentUserAncestorsNames_ != null && getContext().getCurrentUserSession().currentUserAncestorsClasses_ != null && getContext().getCurrentUserSession().currentUserAncestorsPaths_ != null)
			{
				names.addAll( getContext().getCurrentUserSession().currentUserAncestorsNames_ );
				classes.addAll( getContext().getCurrentUserSession().currentUserAncestorsClasses_ );
				searchPaths.addAll( getContext().getCurrentUserSession().currentUserAncestorsPaths_ );
				searchPathsStoreIDs.addAll( getContext().getCurrentUserSession().currentUserAncestorsStoreIDs_ );
				return true;
			}
		}
		return false;
	}

	/*
	 * Returns current user's search path
	 */
	public String getCurrentUserSearchPath()
	{
		if (getContext().getCurrentUserSession() != null) return getContext().getCurrentUserSession().currentUserSearchPath_;
		return null;
	}

	// *******************************************************
	// Session cache related accessors
	// -------------------------------------------------------

	/**
	 * Updates the values for this thread and saves the session in the cache for
	 * later retrieval. This is typically only done when authenticating.
	 *
	 * @param authRsp the AccMan authentication response
	 * @param bCreateProxy boolean determining if a proxy object should be
	 *        created
	 * @exception CMException if there is a problem with the caching.
	 */
	public void initializeASession( AccManAuthResponse authRsp, boolean bCreateProxy ) throws CMException
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		UserSessionCacheEntry session = ctx.getContext().getCurrentUserSession();
		UserSessionCacheEntry cachedSession = sessionCache_.lookupPassport( authRsp.getPassportID() );
		// A new cache entry is built when the thread has no session, or when its session is not
		// the one cached for this passport.
		if (session == null || session != cachedSession)
		{
			session = new UserSessionCacheEntry( authRsp, bCreateProxy );
			// addEntry returns the entry already cached for this passport, if any, in place of the
			// one offered.
			cachedSession = sessionCache_.addEntry( session );
			if (session != cachedSession)
			{
				// The cache already holds a session for this passport; it
				// must belong to the same account.
				int currentUser = session.getCurrentUserAccountObjectID();
				int cachedUser = cachedSession.getCurrentUserAccountObjectID();
				// Only positive IDs are compared, so an account not yet resolved (0) never
				// triggers the mismatch error.
				if ((currentUser > 0) && (cachedUser > 0) && (currentUser != cachedUser))
				{
					String msg = "'" + currentUser + "' != '" + cachedUser + "'";
					CMException cmex = new CMException( "cmInvalidPassport" );
					CMIndications.logException( cmex, msg );
					throw cmex;
				}
				// Switches this thread to the cached entry so all requests carrying this passport
				// share one session object.
				ctx.getContext().setCurrentUserSession( cachedSession );
			}
			else
			{
				ctx.getContext().setCurrentUserSession( session );
			}
		}
		else
		{
			// The same session is authenticating again, into another namespace, so it is updated
			// in place and marked as multi-namespace.
			session.processUserInfo( authRsp, bCreateProxy );
			session.setIsMultipleNamespaceSession( true );
		}

	}

	// *******************************************************
	// Miscellaneous Methods
	// -------------------------------------------------------

	/**
	 * Merges the newMembers into the oldMembers list
	 *
	 * @param oldMembers the original list of members
	 * @param newMembers the additional members from a new group
	 * @return Returns the merged list of CMObjectReference objects
	 */
	public static ArrayList<CMObjectReference> mergeMembers( ArrayList<CMObjectReference> oldMembers, ArrayList<CMObjectReference> newMembers )
	{
		if (oldMembers == null) return newMembers;
		int i = 0;
		ArrayList<CMObjectReference> returnList = oldMembers;
		CMObjectReference newMember, oldMember;
		for (i = 0; i < newMembers.size(); i++)
		{
			newMember = newMembers.get( i );
			boolean found = false;
			String searchPath = newMember.getSearchPath();
			for (int j = 0; j < oldMembers.size() && !found; j++)
			{
				oldMember = oldMembers.get( j );
				if (searchPath.equals( oldMember.getSearchPath() ))
				{
					found = true;
				}
			}

			if (!found)
			{
				returnList.add( newMember );
			}
		}
		return returnList;
	}

	// *********************************************************************
	// User session (UserSessionCacheEntry) property accessors
	// ---------------------------------------------------------------------

	/*
	 * Gets the user's display name
	 */
	public String getCurrentUserDisplayName()
	{
		if (getContext().getCurrentUserSession() != null)
		{
			// A null display name is returned as an empty string while a session exists; null is
			// returned only when there is no session.
			if (getContext().getCurrentUserSession().currentUserDisplayName_ != null) return getContext().getCurrentUserSession().currentUserDisplayName_;
			if (getContext().getCurrentUserSession().currentUserDisplayName_ == null) return "";
			return getContext().getCurrentUserSession().currentUserDisplayName_;
		}
		return null;
	}

	/*
	 * Gets the user's namespace specific search path or CAMID
	 */
	public String getCurrentUserPath()
	{
		if (getContext().getCurrentUserSession() != null)
		{
			// Never returns null; a missing session or path yields an empty string.
			if (getContext().getCurrentUserSession().currentUserPath_ == null) return "";
			return getContext().getCurrentUserSession().currentUserPath_;
		}
		return "";
	}

	/*
	 * Gets the user's location-independent path
	 */
	public String getCurrentUserInternalPath()
	{
		// Falls back to the namespace-specific path when no internal path is stored.
		if (getContext().getCurrentUserSession() != null && getContext().getCurrentUserSession().currentUserInternalPath_ != null) return getContext().getCurrentUserSession().currentUserInternalPath_;
		return getCurrentUserPath();
	}

	/**
	 * Get the current user's identity list. See the <b>Notes about the current
	 * implementation</b> section of the class documentation
	 */
	public ArrayList<CMObjectReference> getCurrentUserIdentity()
	{
		if (getContext().getCurrentUserSession() != null) return getContext().getCurrentUserSession().currentUserIdentity_;
		return null;
	}

	/**
	 * Test if the specified namespace (expressed as a CAMID) is one of the set
	 * of authenticated namespaces for the current user. This will fail if there
	 * is no current user session or if the current user is anonymous.
	 *
	 */
	public boolean isUserAuthenticatedIntoNamespace( String camid )
	{
		UserSessionCacheEntry session = getContext().getCurrentUserSession();
		if (session == null || session.isAnonymousUser()) return false;
		// The CAMID ":" is accepted for any non-anonymous authenticated session, without checking
		// the namespace list.
		if (camid.equals( ":" )) return true;

		for (String nsid : session.getAuthenticatedNamespaces())
		{
			if (camid.equals( nsid )) return true;
		}
		return false;
	}

	public SessionProfileSettings getCurrentUserProfileSettings()
	{
		UserSessionCacheEntry session = getContext().getCurrentUserSession();
		if (session != null) { return session.profileSettings; }
		return null;
	}

	/**
	 * get the current profile role for the session (if any)
	 *
	 * @return the current profile role for this user session
	 */
	public CMObjectReference getSessionProfileRole()
	{
		UserSessionCacheEntry session = getContext().getCurrentUserSession();
		if (session != null && session.profileSettings != null) { return session.profileSettings.getProfileRole(); }
		return null;
	}

	/**
	 * Check to see if the supplied object ID is present in the current user's
	 * identity list. See the <b>Notes about the current implementation</b>
	 * section of the class documentation
	 */
	public boolean getCurrentUserIdentityIncludesObject( int obj_id )
	{
		ArrayList<CMObjectReference> identities = getCurrentUserIdentity();
		if (identities != null)
		{
			for (int iIdent = 0; iIdent < identities.size(); iIdent++)
			{
				CMDbStoreObjectReference userRef = (CMDbStoreObjectReference) identities.get( iIdent );
				if (userRef.getObjectID() == obj_id) return true;
			}
		}
		return false;
	}

	/**
	 * Test to see if the user has the named capability. This method returns
	 * false when there are no user capabilities for the current session.
	 *
	 */
	public boolean hasCapability( String capability )
	{
		ExtendedUserCapabilities caps = this.getUserCapabilities();
		return ((caps != null) ? caps.hasCapability( capability ) : false);
	}

	/**
	 * Returns true if this user has the capability to view hidden objects and
	 * they have enabled this preference capability. Returns false otherwise.
	 */
	public boolean currentUserCanSeeHiddenObjects()
	{
		// First determine if the preference is enabled, then whether the
		// user has the capability to use it.

		String value = getPreference( CMPreference.SHOWHIDDENOBJECTS );
		// A missing preference value takes the preference's default before being tested.
		if (value == null) value = CMPreference.SHOWHIDDENOBJECTS.getDefaultValue();

		boolean showHidden = CMXMLUtils.isBooleanAttrTrue( value );
		if (!showHidden) return false;

		return hasCapability( "canUseShowHiddenObjectsPreference" );
	}

	/**
	 * Retrieve the user's routing hints. This method should be used to access
	 * the cached value, not the {@link #calculateCurrentUserRoutingHints()}
	 * method.
	 *
	 * @see #calculateCurrentUserRoutingHints()
	 */
	public HashMap<String, HashSet<String>> getCurrentUserRoutingHints() throws CMException
	{
		UserSessionCacheEntry currentUserSession = this.getContext().getCurrentUserSession();
		if (currentUserSession != null)
		{
			// Routing hints are calculated once per session and then served from the session
			// entry.
			if (currentUserSession.currentUserRoutingHints_ == null)
			{
				currentUserSession.currentUserRoutingHints_ = calculateCurrentUserRoutingHints();
			}
			return currentUserSession.currentUserRoutingHints_;
		}
		return null;
	}

	/**
	 * Builds routing hints from a query result.
	 *
	 * @param results CMStoreQueryResults result
	 * @param routingHints The current collection of routing hints for the
	 *        request context
	 */
	private void updateUserRoutingHints( CMStoreQueryResults results, HashMap<String, HashSet<String>> routingHints ) throws CMException
	{
		if (results != null)
		{
			while (results.next())
			{
				Object value = results.getValue( 0 );
				if (value != null)
				{
					// Hints are grouped by object class name. Within a class they are merged into
					// one set, so duplicate hints across identities collapse.
					CMStringArray hints = (CMStringArray) value;
					String className = results.getObjectClass().getName();
					HashSet<String> hintSet = routingHints.get( className );
					if (hintSet == null)
					{
						hintSet = new HashSet<String>();
						routingHints.put( className, hintSet );
					}
					for (int i = 0; i < hints.getSize(); ++i)
						hintSet.add( hints.getString( i ) );
				}
			}
		}
	}

	/**
	 * Gets a set of routing hint values based on the user's entries in the
	 * identity chain (self + groups + roles).
	 *
	 * @return A set of routing hint values
	 */
	private HashMap<String, HashSet<String>> calculateCurrentUserRoutingHints() throws CMException
	{
		HashMap<String, HashSet<String>> routingHints = new HashMap<String, HashSet<String>>();

		UserSessionCacheEntry sessionEntry = this.getContext().getCurrentUserSession();
		if (sessionEntry == null)
		{
			return routingHints;
		}
		ArrayList<CMObjectReference> identity = sessionEntry.currentUserIdentity_;
		if (identity == null)
		{
			return routingHints;
		}

		// The iterator and the index loop advance together; the index only bounds the number of
		// next() calls.
		Iterator<CMObjectReference> proxyIterator = identity.iterator();

		ArrayList<Integer> objIDList = new ArrayList<Integer>();
		HashSet<String> searchPathSet = new HashSet<String>();

		// Extract the information about object identities that we know we
		// want to look up and populate an array of objects that we can pass to
		// the query.

		for (int j = 0; j < identity.size(); j++)
		{
			CMObjectReference proxy = proxyIterator.next();
			// An object ID of -1 means the identity has no known store object. Such identities are
			// looked up by search path instead, except accounts, which are skipped.
			if (proxy.getObjectID() != -1)
			{
				objIDList.add( Integer.valueOf( proxy.getObjectID() ) );
			}
			else
			{
				// skip accounts; only the remaining identities are looked up
				// by search path
				if (proxy.getObjectClass() != CMObjectClass.ACCOUNT)
				{
					String searchPath = proxy.getSearchPath();
					searchPathSet.add( searchPath );
				}
			}
		}

		CMStore store = CMExecutionContext.get().getStore();

		CMProperty[] props = { CMProperty.ROUTINGHINTS };

		// Execute the queries and collect the routing hints from the results.
		CMStoreQueryResults results = null;

		// All identities with object IDs are fetched in a single query. Each search path then
		// needs its own query.
		if (objIDList.size() > 0)
		{
			int[] objIDs = new int[objIDList.size()];

			for (int i = 0; i < objIDList.size(); i++)
				objIDs[i] = objIDList.get( i ).intValue();

			try
			{
				results = store.executeQuery( objIDs, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );
				updateUserRoutingHints( results, routingHints );
			}
			finally
			{
				if (results != null) results.release();
			}
		}

		// now do searchpathset
		Iterator<String> iter = searchPathSet.iterator();
		while (iter.hasNext())
		{
			String searchPath = iter.next();
			CMStoreXPath objectContext = (CMStoreXPath) CMStoreXPath.parse( searchPath );
			results = null;
			try
			{
				results = store.executeQuery( objectContext, props, null, 0, 33280, null );
				updateUserRoutingHints( results, routingHints );
			}
			finally
			{
				if (results != null) results.release();
			}
		}

		return routingHints;

	}

	// *********************************************************************
	// HttpRequest-related property accessors
	// ---------------------------------------------------------------------

	/**
	 * Sets the requests preference value for the given preference. If the
	 * preference is a locale preference (content and product locales), the
	 * cached locale objects are cleared and a null value is replaced by the
	 * preference's default value.
	 *
	 */
	public void setPreference( CMPreference pref, String value )
	{
		// Changing a locale preference drops the cached locale objects so that they are rebuilt
		// from the new value. A null value is replaced by the default so that the preference is
		// never left empty.
		if (pref == CMPreference.CONTENTLOCALE)
		{
			getContext().setUserContentLocales( null );
			getContext().setContentLocale( null );
			if (value == null) value = pref.getDefaultValue();
		}
		else if (pref == CMPreference.PRODUCTLOCALE)
		{
			getContext().setProductLocale( null );
			if (value == null) value = pref.getDefaultValue();
		}

		getContext().getRequestPreferences().set( pref, value );
	}

	/**
	 * Gets the request's preference value for the given preference. If the
	 * preference is not found, the request preference will be set using there
	 * default value.
	 *
	 * @param pref the CMPreference
	 * @return The request preference value
	 */
	public String getPreference( CMPreference pref )
	{
		// A missing value is filled in with the default only for the two locale preferences; any
		// other preference stays null.
		String prefValue = getContext().getRequestPreferences().get( pref );
		if (prefValue == null) prefValue = checkAndSetDefaultPreference( pref );
		return prefValue;
	}

	/**
	 * Sets the request preference to its default value for the content and
	 * product locale preferences and returns that value; returns null for
	 * other preferences.
	 *
	 * @param pref the CMPreference
	 * @return The request preference value
	 */
	private String checkAndSetDefaultPreference( CMPreference pref )
	{
		String prefName = pref.getName();
		String prefValue = null;
		if (prefName.equals( CMPreference.CONTENTLOCALE.getName() ))
		{
			prefValue = CMPreference.CONTENTLOCALE.getDefaultValue();
		}
		else if (prefName.equals( CMPreference.PRODUCTLOCALE.getName() ))
		{
			prefValue = CMPreference.PRODUCTLOCALE.getDefaultValue();
		}

		if (prefValue != null) getContext().getRequestPreferences().set( pref, prefValue );
		return prefValue;
	}

	/**
	 * Retrieves one of the two CMLocalePreference objects that represent the
	 * client request's requested locales. In the current implementation, this
	 * means we are getting either a contentLocale or productLocale value from
	 * the request preferences. See the <b>Notes about the current
	 * implementation</b> section of the class documentation
	 *
	 * @param localeProperty either "contentLocale" or "productLocale" depending
	 *        on which CMLocalePreference is being retrieved.
	 * @return The requested CMLocalePreference object.
	 */
	public CMLocalePreference getRequestLocale( String localeProperty )
	{
		CMLocalePreference pref = null;
		// Any name other than "contentLocale" is treated as the product locale.
		if ("contentLocale".equals( localeProperty ))
		{
			if (getContext().getContentLocale() == null)
			{
				getContext().setContentLocale( new CMLocalePreference( this.getPreference( CMPreference.CONTENTLOCALE ) ) );
			}
			pref = getContext().getContentLocale();
		}
		else
		{
			if (getContext().getProductLocale() == null)
			{
				getContext().setProductLocale( new CMLocalePreference( this.getPreference( CMPreference.PRODUCTLOCALE ) ) );
			}
			pref = getContext().getProductLocale();
		}
		return pref;
	}

	/**
	 * Returns the current user's content locale, which is the first of the
	 * user's mapped locales.
	 *
	 * @return The current user's content locale as a CMStringLocale, or null
	 *         if there are no mapped locales.
	 */
	public CMStringLocale getCurrentUserContentLocale()
	{
		// Never null in practice, because getCurrentUserMappedLocales() throws instead of
		// returning null, so element 0 is always present.
		CMStringLocale[] locales = getCurrentUserMappedLocales();
		if (locales == null) return null;
		return locales[0];
	}

	/**
	 * Returns the current user's content locale followed by the locale it is
	 * mapped to, if any. The result is cached in the context.
	 *
	 * @return The current user's content locales
	 */
	public CMStringLocale[] getCurrentUserMappedLocales()
	{
		if (getContext().getUserContentLocales() != null) return getContext().getUserContentLocales();

		// An unknown locale string is reported as an IllegalStateException rather than falling
		// back to a default.
		String contentLocaleStr = getPreference( CMPreference.CONTENTLOCALE );
		CMStringLocale contentLocale = CMDbStoreStringLocales.findLocale( contentLocaleStr );
		if (contentLocale == null)
		{
			throw new IllegalStateException( "Unknown locale: " + contentLocaleStr );
		}

		// The array has one entry, or two when the content locale maps to another locale. For
		// example, a locale with a mapped locale yields {locale, mapped}.
		int numEntries = 1;
		CMStringLocale mappedContentLocale = contentLocale.getMappedLocale();
		if (mappedContentLocale != null) numEntries++;

		getContext().setUserContentLocales( new CMStringLocale[numEntries] );
		getContext().getUserContentLocales()[0] = contentLocale;
		if (numEntries == 2) getContext().getUserContentLocales()[1] = mappedContentLocale;
		return getContext().getUserContentLocales();
	}

	// *********************************************************************
	// BiBusHeader properties for the current context
	// ---------------------------------------------------------------------

	/**
	 * Saves the trusted value extracted from the soap request.
	 *
	 * @param sValue The value of the trusted cell
	 */
	public void setTrustedValue( String sValue )
	{
		getContext().setTrustedValue( sValue );
	}

	/**
	 * Returns the server's common symmetric key in the form of an encrypted
	 * byte array by passing the client's trusted value that was saved in
	 * the current context to the CSK request handler.
	 *
	 * @return The server's common symmetric key encrypted byte array
	 */
	public byte[] getCommonSymmetricKey()
	{
		if (getContext().getTrustedValue() == null) return null;
		// Uses the platform default charset. If the factory is absent or the handler throws, the
		// error is logged and the unprocessed bytes of the trusted value are returned.
		byte[] encryptedCSK = getContext().getTrustedValue().getBytes();

		try
		{
			if (CMServlet.CAMFactory_ == null)
			{
				CMIndications.logException( new CMException( "cmErrorTrustedId" ) );
			}
			else
			{
				CSKRequestHandler cskrh = CMServlet.CAMFactory_.createCSKRequestHandler();
				encryptedCSK = cskrh.handleCSKRequest( encryptedCSK );
			}
		}
		catch (CAMCryptoException camCex)
		{
			CMIndications.logException( new CMException( camCex, "cmbadTrustedId" ) );
		}
		catch (Exception ex)
		{
			CMIndications.logException( new CMException( ex, "cmbadTrustedId" ) );
		}

		return encryptedCSK;
	}

	/**
	 * Returns the list of trusted Certificate Authorities
	 *
	 * @return The list of trusted Certificate Authorities
	 * @throws CMException
	 */
	public byte[] getCACertificates() throws CMException
	{
		if (getContext().getTrustedValue() == null) return null;
		// Follows the same pattern as getCommonSymmetricKey(): on a missing factory or a failure,
		// the error is logged and the unprocessed trusted-value bytes are returned.
		byte[] encryptedCA = getContext().getTrustedValue().getBytes();
		try
		{
			if (CMServlet.CAMFactory_ == null)
			{
				CMIndications.logException( new CMException( "cmErrorTrustedId" ) );
			}
			else
			{
				CARequestHandler carh = CMServlet.CAMFactory_.createCARequestHandler();
				encryptedCA = carh.handleCARequest( encryptedCA );
			}
		}
		catch (CAMCryptoException camCAex)
		{
			CMIndications.logException( new CMException( camCAex, "cmbadTrustedId" ) );
		}
		catch (Exception ex)
		{
			CMIndications.logException( new CMException( ex, "cmbadTrustedId" ) );
		}

		return encryptedCA;
	}

	/**
	 * Get the trusted service information that was stored in the context.
	 *
	 * @return The corresponding trusted serviceInfo for the id that was
	 *         retrieved from the trusted Header
	 */
	public trustedService getTrustedService()
	{
		return getContext().getTrustedService();
	}

	/**
	 * Get the service id from the trusted header
	 *
	 * @return a service id string
	 */
	public String getServiceId()
	{
		return getContext().getTrustedServiceId();
	}

	/**
	 * Sets the service id from the trusted header stored in the context
	 */
	public void setServiceId( String sValue )
	{
		// The service info is looked up from the ID at set time, so the ID and the info stay
		// consistent with each other.
		getContext().setTrustedService( TrustedServices.getServiceInfo( sValue ) );
		getContext().setTrustedServiceId( sValue );
	}

	/**
	 * Returns the session context for this context. If there is a session
	 * context defined when this is invoked, it will be returned. If not, the
	 * session context will be retrieved from the session cache. If this is not
	 * present, an empty string will be returned.
	 */
	public String getSessionContext()
	{
		// Resolution order: the context's own value, then the session cache by passport, then an
		// empty string.
		String sessionContext = getContext().getSessionContext();
		if (sessionContext == null)
		{
			String passportId = getAccManPassportID();
			if (passportId != null) sessionContext = sessionCache_.lookupSessionContextByPassport( passportId );
		}
		if (sessionContext == null) sessionContext = "";
		return sessionContext;
	}

	/**
	 * Sets the session context value for this context.
	 */
	public void setSessionContext( String sValue )
	{
		getContext().setSessionContext( sValue );
	}

	/**
	 * Returns the request context value for this context. If a value is not
	 * available, an empty string is returned.
	 */
	public String getRequestContext()
	{
		if (getContext().getRequestContext() == null) return "";
		return getContext().getRequestContext();
	}

	/**
	 * Sets the request context value for this context.
	 */
	public void setRequestContext( String sValue )
	{
		getContext().setRequestContext( sValue );
	}

	/**
	 * Returns the hop count for this context.
	 */
	public int getHopCount()
	{
		return getContext().getHopCount();
	}

	/**
	 * Sets the hop count for this context.
	 */
	public void setHopCount( int iValue )
	{
		getContext().setHopCount( iValue );
	}

	/**
	 * Sets the hop count for this context.
	 */
	public void setHopCount( String sValue )
	{
		// A missing or non-numeric value sets the hop count to 0 instead of failing.
		if (sValue == null)
		{
			getContext().setHopCount( 0 );
		}
		else
		{
			try
			{
				getContext().setHopCount( Integer.parseInt( sValue ) );
			}
			catch (NumberFormatException ex)
			{
				getContext().setHopCount( 0 );
			}
		}
	}

	/**
	 * Returns the step context for this context. If a value is not available,
	 * an empty string is returned.
	 */
	public String getStepContext()
	{
		if (getContext().getStepContext() == null) return "";
		return getContext().getStepContext();
	}

	/**
	 * Sets the step context value for this context.
	 */
	public void setStepContext( String sValue )
	{
		getContext().setStepContext( sValue );
	}

	/**
	 * Returns the conversation context element for this context.
	 */
	public XMLElement getConversationContext()
	{
		return getContext().getConversationContext();
	}

	/**
	 * Sets the conversation context element for this context.
	 */
	public void setConversationContext( XMLElement conversationContext )
	{
		getContext().setConversationContext( conversationContext );
	}

	/**
	 * Returns the SOAP header for this context. This method call may cause the
	 * SOAP header to be regenerated from the RequestManager, so it should not
	 * be called unless needed.
	 */
	public String getBIBUSheader()
	{
		// The header is built once and cached. A null request manager produces a default header
		// with "en" locales and empty tracking contexts.
		if (getContext().getBIBUSheader() == null)
		{
			if (getContext().getRequestManager() == null)
				getContext().setBIBUSheader( getDefaultBIBUSheader( "en", "en", "", "" ) );
			else
				getContext().setBIBUSheader( getContext().getRequestManager().makeBiBusHeader( true ));
		}
		return getContext().getBIBUSheader();
	}

	/**
	 * Returns the current SOAP header element from the request manager, or
	 * <b>null</b> if there is no request manager.
	 */
	public XMLElement getBiBusHeaderElement()
	{
		if (getContext().getRequestManager() != null) { return getContext().getRequestManager().getSOAPHeader(); }
		return null;
	}

	/**
	 * Sets the SOAP header for this context. As a side-effect, this method will
	 * cause the request manager to be set to <b>null</b>.
	 */
	public void setBIBUSheader( String header )
	{
		// Setting a header string discards the request manager, and setting a request manager
		// discards the header string. Only one of the two is ever the source of the header.
		getContext().setBIBUSheader( header );
		getContext().setRequestManager( null );
	}

	/**
	 * Sets the SOAP header for this context. As a side-effect, this method will
	 * cause the bibusheader value of the context to be set to <b>null</b>. This
	 * will allow the getBIBUSheader() method to recompute the correct value for
	 * the header string.
	 */
	public void setBIBUSheader( RequestManager reqMan )
	{
		getContext().setBIBUSheader( null );
		getContext().setRequestManager( reqMan );
	}

	// *********************************************************************
	// SOAP/WSDL properties for the current context
	// ---------------------------------------------------------------------

	/**
	 * Returns the full SOAP request associated with the current context
	 */
	public String getSOAPRequest()
	{
		if (getContext().getRequestManager() != null) { return getContext().getRequestManager().getFullSOAPRequest(); }
		return null;
	}

	/**
	 * Returns the header for the current SOAP request associated with the
	 * current context
	 */
	public Header getHeader()
	{
		if (getContext().getRequestManager() != null) { return getContext().getRequestManager().getHeader(); }
		return null;
	}

	/**
	 * Returns the CAM additional info for the current context, computing it
	 * from the request manager if needed. While it is being computed, the
	 * previous value (or the default) is returned.
	 */
	public String getCAMAdditionalInfo()
	{
		if (getContext().getCAMAdditionalInfo() == null)
		{
			// Acts as a reentrancy guard. If makeCAMAdditionalInfo() calls back into this method,
			// it gets the previous value, or the default, instead of recursing.
			if (getContext().isInAdditionalInfoNow())
			{
				if (getContext().getCAMAdditionalInfoOld() == null) return getDefaultCAMAdditionalInfo();
				return getContext().getCAMAdditionalInfoOld();
			}
			else if (getContext().getRequestManager() == null)
			{
				getContext().setCAMAdditionalInfo( getDefaultCAMAdditionalInfo() );
			}
			else
			{
				// If makeCAMAdditionalInfo() throws, the in-progress flag stays set, and later
				// calls keep returning the old value.
				getContext().setInAdditionalInfoNow( true );
				getContext().setCAMAdditionalInfo( getContext().getRequestManager().makeCAMAdditionalInfo() );
				getContext().setInAdditionalInfoNow( false );
			}
		}
		return getContext().getCAMAdditionalInfo();
	}

	/**
	 * As a side-effect, this method will cause the additional info value of the
	 * context to be saved and set to <b>null</b>. This will allow the
	 * getCAMAdditionalInfo() method to recompute the correct value for the info
	 * string.
	 */
	public void setCAMAdditionalInfo( RequestManager reqMan )
	{
		// The current value is kept as the fallback returned while the new value is being
		// recomputed.
		getContext().setCAMAdditionalInfoOld( getContext().getCAMAdditionalInfo() );
		getContext().setCAMAdditionalInfo( null );
		getContext().setRequestManager( reqMan );
	}

	/**
	 * Test to see if this thread has a context. This method is most useful to
	 * support code that can be run in a way such that there may not be a
	 * current context associated with the executing thread. Since the current
	 * implementation uses a ThreadLocal variable to store this data, no access
	 * synchronization is needed when executing this method.
	 */
	public static boolean hasContext()
	{
		return (data.get() != null);
	}

	// *******************************************************
	// Miscellaneous Methods
	// -------------------------------------------------------
	/**
	 * Retrieve the name of the active directory.
	 *
	 * @return The name of the active directory
	 */
	public String getCurrentUserDirectoryName()
	{
		if (getContext().getCurrentUserSession() != null)
		{
			return getContext().getCurrentUserSession().currentUserDirectoryName_;
		}
		return null;
	}

	/**
	 * Set the name of the active directory.
	 *
	 * @param name The name of the active directory
	 */
	public void setCurrentUserDirectoryName( String name )
	{
		if (getContext().getCurrentUserSession() != null)
		{
			getContext().getCurrentUserSession().currentUserDirectoryName_ = name;
		}
	}

	// *********************************************************************
	// User session (UserPreferences) property accessors
	// ---------------------------------------------------------------------

	/**
	 * An index to our current user's contentLocale within the UserVars
	 * NameValuePair.
	 */
	public static int CURRENTUSER_CONTENTLOCALE = 0;

	/**
	 * An index to our current user's productLocale within the UserVars
	 * NameValuePair.
	 */
	public static int CURRENTUSER_PRODUCTLOCALE = 1;

	/**
	 * An index to our current user's format within the UserVars NameValuePair.
	 */
	public static int CURRENTUSER_FORMAT = 2;

	/**
	 * An index to our current user's timezone within the UserVars
	 * NameValuePair.
	 */
	public static int CURRENTUSER_TIMEZONE = 3;

	/**
	 * An index to our current user's useAccessibilityFeatures within the
	 * UserVars NameValuePair.
	 */
	public static int CURRENTUSER_USEACCESSIBILITYFEATURES = 4;

	/**
	 * An index to our current user's skin ID within the UserVars
	 * NameValuePair.
	 */
	public static int CURRENTUSER_SKIN = 5;

	/**
	 * An index to our current user's list view separator within the UserVars
	 * NameValuePair.
	 */
	public static int CURRENTUSER_LISTVIEWSEPARATOR = 6;

	/**
	 * An index to our current user's automatic page refresh capability within
	 * the UserVars NameValuePair.
	 */
	public static int CURRENTUSER_AUTOMATICPAGEREFRESH = 7;

	/**
	 * An index to our current user's display if we should show the option
	 * summary within the UserVars NameValuePair.
	 */
	public static int CURRENTUSER_SHOWOPTIONSUMMARY = 8;

	/**
	 * An index to the datum in current user session vars where rows per page
	 * govern the default number of lines to display per page.
	 */
	public static int CURRENTUSER_LINESPERPAGE = 9;

	/**
	 * An index to the datum in current user session vars where displayMode
	 * governs how a user wishes pages to be displayed: singleColumn,
	 * multiColumn, etc.
	 */
	public static int CURRENTUSER_DISPLAYMODE = 10;

	/**
	 * An index to the datum in current user session vars where columns per page
	 * govern the default number of columns to display per page.
	 */
	public static int CURRENTUSER_COLUMNSPERPAGE = 11;

	/**
	 * An index to the datum in the current user session vars that determines if
	 * the welcome page should be shown.
	 */
	public static int CURRENTUSER_SHOWWELCOMEPAGE = 12;

	// When set, setUp() reports contexts left over from a missing tearDown()
	// and release() clears the thread-local context.
	private static boolean auditSetUpAndTearDown = false;

	// Tell the auditing mechanism that setUp() and tearDown() are being
	// invoked and that they are being called correctly.
	public static void setAuditing( boolean b )
	{
		auditSetUpAndTearDown = b;
	}

	/**
	 * Get the current user's session variables.
	 *
	 * @return The session variables associated with the current user
	 */
	public UserPreferences getCurrentUserSessionVars()
	{
		if (getContext().getCurrentUserSession() != null) { return getContext().getCurrentUserSession().userPreferences_; }
		return null;
	}

	/**
	 * Returns the user's set of capabilities. See {@link
	 * ExtendedUserCapabilities} for details on the class.
	 *
	 */
	public ExtendedUserCapabilities getUserCapabilities()
	{
		if (getContext().getCurrentUserSession() != null) { return getContext().getCurrentUserSession().getUserCapabilities(); }
		return null;
	}

	/**
	 * Get the current user's session creation time.
	 *
	 * @return The time the user's session was created
	 */
	public Date getCurrentUserSessionCreateTime()
	{
		if (getContext().getCurrentUserSession() != null)
		{
			return getContext().getCurrentUserSession().creationTime_;
		}
		// Without a session, the current time is returned rather than null.
		return CMDateUtils.getTime();
	}

	/**
	 * Returns true if the current user is a system administrator (i.e. is a
	 * member of the SystemAdministrators role)
	 *
	 * @return True if the current user is a system administrator
	 */
	public boolean getCurrentUserIsAdministrator()
	{
		if (getContext().getCurrentUserSession() != null && getContext().getCurrentUserSession().isSystemAdministrator()) { return true; }
		return false;
	}
		/**
	 * Returns true if the current user is a tenant administrator (i.e. is a
	 * member of the Tenant Administrators role)
	 *
	 * @return True if the current user is a tenant administrator.
	 */
	public boolean isTenantAdministrator()
	{
		if (getContext().getCurrentUserSession() != null && getContext().getCurrentUserSession().isTenantAdministrator()) { return true; }
		return false;
	}

	
	/**
	 * Returns true if the current user is the shared anonymous account. If the
	 * current session is bound to an admin account, this will return false. It
	 * must also be bound to the *anonymous* account to return true.
	 *
	 * @return True if the current user is a shared anonymous user
	 * @throws CMException
	 */
	public boolean getCurrentUserIsSharedAnonymous() throws CMException
	{
		if (getContext().getCurrentUserSession() == null)
		{
			// Unlike the other accessors, this one requires a session and throws when there is
			// none.
			throw new IllegalStateException( "No current user session" );
		}
		if (getContext().getCurrentUserSession().isAnonymousUser() && !getContext().getCurrentUserSession().isSystemAdministrator())
		{
			String anonAccountPath = "/directory//*[@id='::Anonymous']";
			CMStoreQueryResults results = null;
			try
			{
				// A session that is anonymous but not an administrator counts as the shared
				// anonymous account when it is denied permission to read the anonymous account
				// itself. If the query succeeds, the session is not that account.
				results = getStore().executeQuery( new CMStoreXPath( anonAccountPath ), null, null, CMStore.OP_QUERY, CMStore.PERM_WRITE, null );
				results.next();
			}
			catch (CMPermissionException e)
			{
				// if we are not allowed to view the anonymous account, we
				// are the anonymous account.
				return true;
			}
			finally
			{
				if (results != null) results.release();
			}
			return false;
		}
		return false;
	}

	/**
	 * Return the session type of the current user.
	 *
	 * @return True if the current user session is a multiple namespace session
	 */
	public boolean getCurrentUserIsMultipleNamespaceSession()
	{
		if (getContext().getCurrentUserSession() != null) { return getContext().getCurrentUserSession().getIsMultipleNamespaceSession(); }
		return false;
	}

	/**
	 * Checks if a user is fully trusted based on the trusted service of the
	 * current context
	 *
	 * @return True if the trusted service is fully trusted
	 */
	public boolean getCurrentUserIsFullyTrusted()
	{
		if (getContext().getTrustedService() != null) { return getContext().getTrustedService().getFullyTrusted(); }
		return false;
	}

	/**
	 * Returns true if the request must do an access check. This value is false
	 * if the user is an administrator or if the current context reflects a
	 * trusted request.
	 *
	 * @return True if the program needs to do an access check
	 */
	public boolean requireAccessCheck()
	{
		// The access check is skipped for administrators and for fully trusted services.
		if (!getCurrentUserIsAdministrator() && !getCurrentUserIsFullyTrusted()) { return true; }
		return false;
	}

	// *********************************************************************
	// Miscellaneous Static Methods
	// ---------------------------------------------------------------------

	/**
	 * Builds a default biBusHeader using the passed in locales and tracking
	 * contexts.
	 *
	 * @param productLocale used for the bibus header
	 * @param contentLocale used for the bibus header
	 * @param sessionContext used for the bibus header
	 * @param requestContext used for the bibus header
	 * @return biBusHeader
	 */
	public static String getDefaultBIBUSheader( String productLocale, String contentLocale, String sessionContext, String requestContext )
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append( "\t<bus:biBusHeader xmlns=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n" );
		strBuf.append( "\t\t<userPreferenceVars xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:userPreferenceVar[2]\">\r\n" );
		strBuf.append( "\t\t\t<item>\r\n" );
		strBuf.append( "\t\t\t\t<name xsi:type=\"xsd:string\" xml:space=\"preserve\">productLocale</name>\r\n" );
		strBuf.append( "\t\t\t\t<value xsi:type=\"xsd:string\" xml:space=\"preserve\">" + productLocale + "</value>\r\n" );
		strBuf.append( "\t\t\t</item>\r\n" );
		strBuf.append( "\t\t<item>\r\n" );
		strBuf.append( "\t\t\t<name xsi:type=\"xsd:string\" xml:space=\"preserve\">contentLocale</name>\r\n" );
		strBuf.append( "\t\t\t<value xsi:type=\"xsd:string\" xml:space=\"preserve\">" + contentLocale + "</value>\r\n" );
		strBuf.append( "\t\t</item>\r\n" );
		strBuf.append( "\t</userPreferenceVars>\r\n" );

		strBuf.append( "\t<tracking xsi:type=\"bus:tracking\">\r\n" );
		strBuf.append( "\t\t<sessionContext xsi:type=\"xsd:string\">" + sessionContext + "</sessionContext>\r\n" );
		strBuf.append( "\t\t<requestContext xsi:type=\"xsd:string\">" + requestContext + "</requestContext>\r\n" );
		strBuf.append( "\t\t<hopCount xsi:type=\"xsd:integer\">1</hopCount>\r\n" );
		strBuf.append( "\t\t<providers xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:provider[1]\">\r\n" );
		strBuf.append( "\t\t\t<provider xsi:type=\"bus:provider\">\r\n" );
		strBuf.append( "\t\t\t\t<name xsi:type=\"xsd:string\">cm</name>\r\n" );
		strBuf.append( "\t\t\t\t<patch xsi:type=\"xsd:int\">1</patch>\r\n" );
		strBuf.append( "\t\t\t\t<build xsi:type=\"xsd:string\">" + cmInfo.getVersion() + "</build>\r\n" );
		strBuf.append( "\t\t\t</provider>\r\n" );
		strBuf.append( "\t\t</providers>\r\n" );
		strBuf.append( "\t</tracking>\r\n" );
		strBuf.append( "\t<CAM xsi:type=\"bus:CAM\"/>\r\n" );
		strBuf.append( "</bus:biBusHeader>\r\n" );

		return strBuf.toString();
	}

	/**
	 * Builds the default CAM additional info using the server locale as both
	 * product and content locale.
	 *
	 * @return the additional info document
	 */
	private static String getDefaultCAMAdditionalInfo()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append( "<additionalInfo>" );
		strBuf.append( "<productLocale>" );
		strBuf.append( ConfigurationFactory.getConfig().getServerLocale().toString() );
		strBuf.append( "</productLocale>" );
		strBuf.append( "<contentLocale>" );
		strBuf.append( ConfigurationFactory.getConfig().getServerLocale().toString() );
		strBuf.append( "</contentLocale>" );
		strBuf.append( "</additionalInfo>" );

		return strBuf.toString();
	}

	/**
	 * Can be used to indicate that this action is static
	 *
	 * @param bStatic true if this is a static request, false if not
	 */
	public void setExecutingStaticRequest( boolean bStatic )
	{
		getContext().setStaticRequest( bStatic );
	}

	/**
	 * Returns true if this is an action that does nothing but return static
	 * content, such as product localizations and skins.
	 *
	 * @return True if the program is executing a static request
	 */
	public boolean executingStaticRequest()
	{
		return getContext().isStaticRequest();
	}

	/**
	 * Sets the category used in the diagnostics system to denote the part of
	 * CM/CMS associated with the request passing through the current thread.
	 */
	public void setIPFCategory( String str )
	{
		if (str == null) return;
		getContext().setSIPFCategory( str );
	}

	/**
	 * Retrieves the category used in the diagnostics system to denote the part
	 * of CM/CMS associated with the request passing through the current thread.
	 */
	public String getIPFCategory()
	{
		return getContext().getSIPFCategory();
	}

	/**
	 * Sets the operation used in the diagnostics system to denote with greater
	 * detail than categories do the portion of CM/CMS associated with the
	 * request passing through the current thread.
	 */
	public void setIPFOperation( String str )
	{
		if (str == null) return;
		getContext().setSIPFOperation( str );
	}

	/**
	 * Retrieves the operation used in the diagnostics system to denote with
	 * greater detail than categories do the portion of CM/CMS associated with
	 * the request passing through the current thread.
	 */
	public String getIPFOperation()
	{
		return getContext().getSIPFOperation();
	}

	/**
	 * Sets the object type that the request handled on this thread is
	 * operating upon (if any).
	 */
	public void setIPFObjectType( String str )
	{
		if (str == null) return;
		getContext().setSIPFObjectType( str );
	}

	/**
	 * Returns the object type of the object that the request on this thread is
	 * operating upon (if any).
	 */
	public String getIPFObjectType()
	{
		return getContext().getSIPFObjectType();
	}

	/**
	 * Sets the object path of the object that the request handled on this
	 * thread is operating upon (if any).
	 */
	public void setIPFObjectPath( String str )
	{
		if (str == null) return;
		getContext().setSIPFObjectPath( str );
	}

	/**
	 * Returns the object path of the object that the request on this thread is
	 * operating upon (if any).
	 */
	public String getIPFObjectPath()
	{
		return getContext().getSIPFObjectPath();
	}

	/**
	 * Sets the original object path of the object that the request handled on
	 * this thread is operating upon (if any).
	 */
	public void setIPFOriginalObjectPath( String str )
	{
		if (str == null) return;
		getContext().setSIPFOriginalObjectPath( str );
	}

	/**
	 * Returns the original object path of the object that the request on this
	 * thread is operating upon (if any).
	 */
	public String getIPFOriginalObjectPath()
	{
		return getContext().getSIPFOriginalObjectPath();
	}

	/**
	 * Use to indicate that the caller has so far treated this object/operation
	 * combination as a autditable at the level specified by <b>nLevel</b> and
	 * that an audit indication after this point is either invalid or
	 * unnecessary.
	 *
	 * @param nLevel The specified audit level
	 * @param bSent True to set the flag; false to clear it.
	 */
	public void setAuditIndicationSentForLevel( int nLevel, boolean bSent )
	{
		// Valid levels are 50000, 40000, 30000, 20000 and 10000, mapped to LEVEL1 through LEVEL5
		// in that order. Any other value throws.
		if (nLevel == 50000)
		{
			getContext().bAuditIndicationSentFor_LEVEL1_ = bSent;
		}
		else if (nLevel == 40000)
		{
			getContext().bAuditIndicationSentFor_LEVEL2_ = bSent;
		}
		else if (nLevel == 30000)
		{
			getContext().bAuditIndicationSentFor_LEVEL3_ = bSent;
		}
		else if (nLevel == 20000)
		{
			getContext().bAuditIndicationSentFor_LEVEL4_ = bSent;
		}
		else if (nLevel == 10000)
		{
			getContext().bAuditIndicationSentFor_LEVEL5_ = bSent;
		}
		else
		{
			throw new IllegalStateException( "Invalid indications level in context" );
		}

		return;
	}

	/**
	 * Used to indicate that the caller has previously been treated by this
	 * object/operation combination as a auditable at the level specified by
	 * <b>nLevel</b>.
	 *
	 * @param nLevel The specified audit level
	 * @return Returns The specified audit indication
	 */
	public boolean getAuditIndicationSentForLevel( int nLevel )
	{
		boolean bRet = false;
		// Uses the same level-to-flag mapping as setAuditIndicationSentForLevel(); unknown levels
		// throw.
		if (nLevel == 50000)
		{
			bRet = getContext().bAuditIndicationSentFor_LEVEL1_;
		}
		else if (nLevel == 40000)
		{
			bRet = getContext().bAuditIndicationSentFor_LEVEL2_;
		}
		else if (nLevel == 30000)
		{
			bRet = getContext().bAuditIndicationSentFor_LEVEL3_;
		}
		else if (nLevel == 20000)
		{
			bRet = getContext().bAuditIndicationSentFor_LEVEL4_;
		}
		else if (nLevel == 10000)
		{
			bRet = getContext().bAuditIndicationSentFor_LEVEL5_;
		}
		else
		{
			throw new IllegalStateException( "Invalid indications level in context" );
		}

		return bRet;
	}

	/**
	 * Adds the parameter to the list of level 3 parms for this request.
	 */
	public void addLevel3Parm( CMException.Parm p )
	{
		getContext().getVLevel3Parms().add( p );
	}

	/**
	 * Returns the set of level 3 parms for this request.
	 */
	public ArrayList<CMException.Parm> getLevel3Parms()
	{
		ArrayList<CMException.Parm> vRet = null;
		vRet = getContext().getVLevel3Parms();
		return vRet;
	}

	/**
	 * Resets the list of level 3 parms for this request to an empty list.
	 */
	public void resetLevel3Parms()
	{
		getContext().setVLevel3Parms( new ArrayList<CMException.Parm>() );
	}

	/**
	 * Adds the message to the list of level 3 messages for this request.
	 */
	public void addLevel3Message( String s )
	{
		getContext().getVLevel3Msgs().add( s );
	}

	/**
	 * Returns the set of level 3 messages for this request.
	 */
	public ArrayList<String> getLevel3Messages()
	{
		ArrayList<String> vRet = null;
		vRet = getContext().getVLevel3Msgs();
		return vRet;
	}

	/**
	 * Resets the list of level 3 messages for this request to an empty list.
	 */
	public void resetLevel3Messages()
	{
		getContext().setVLevel3Msgs( new ArrayList<String>() );
	}

	/**
	 * Sets the timestamp for this action request for the IPF system's use. The
	 * value is set as a Java date in number of milliseconds since midnight,
	 * January 1, 1970 (UTC).
	 */
	public void setIPFTimestamp( long ts )
	{
		getContext().setNIPFTimestamp( ts );
	}

	/**
	 * Returns the timestamp for this action request for the IPF system's use.
	 * The value is stored as a java date in number of milliseconds since
	 * midnight, January 1, 1970 (UTC).
	 */
	public long getIPFTimestamp()
	{
		long nRet = 0;
		nRet = getContext().getNIPFTimestamp();
		return nRet;
	}

	/**
	 * Resets the timestamp for this action request.
	 */
	public void resetIPFTimestamp()
	{
		getContext().setNIPFTimestamp( 0 );
	}

	/**
	 * Sets an object which contains the performance counts for the action
	 * request currently executing on this thread.
	 */
	public void setIPFPerfCounterData( Object obj )
	{
		getContext().setVIPFPerfCounterData( obj );
	}

	/**
	 * Returns the object which contains the performance counts for the action
	 * currently executing on this thread.
	 */
	public Object getIPFPerfCounterData()
	{
		Object ret = null;
		ret = getContext().getVIPFPerfCounterData();
		return ret;
	}

	// *********************************************************************
	// AuthenticateCreateSession
	// ---------------------------------------------------------------------

	/**
	 * Sets that a session needs to be created in the aaa layer after cm has
	 * been authenticated directly.
	 *
	 */
	public void setAuthenticateCreateSession()
	{
		getContext().setCreateSessionAfterAuthenticate( true );
	}

	/**
	 * Returns whether or not a session has to be created in the
	 * aaa-session.
	 *
	 */
	public boolean getAuthenticateCreateSession()
	{
		return getContext().isCreateSessionAfterAuthenticate();
	}

	/**
	 * Marks that the current request is inside a CAM Authenticate call.
	 */
	public void setInCAMAuthenticate( boolean inCAMAuthenticate )
	{
		getContext().setInCAMAuthenticate( inCAMAuthenticate );
	}

	/**
	 * Increment the number of times the current request has been for a
	 * write-lock.
	 */
	public void incrementRequestedWriteLockCount()
	{
		getContext().setNRequestedWriteLockCount( getContext().getNRequestedWriteLockCount() + 1 );
	}

	/**
	 * Retrieves the number of times the current request has been for a
	 * write-lock.
	 */
	public long getRequestedWriteLockCount()
	{
		return getContext().getNRequestedWriteLockCount();
	}

	/**
	 * Increment the number of times the current request has been made to wait
	 * for a write-lock.
	 */
	public void incrementWaitedForWriteLockCount()
	{
		getContext().setNWaitedForWriteLockCount( getContext().getNWaitedForWriteLockCount() + 1 );
	}

	/**
	 * Retrieves the number of times the current request has been made to wait
	 * for a write-lock.
	 */
	public long getWaitedForWriteLockCount()
	{
		return getContext().getNWaitedForWriteLockCount();
	}

	/**
	 * Increment the number of times the current request has been for a
	 * read-lock.
	 */
	public void incrementRequestedReadLockCount()
	{
		getContext().setNRequestedReadLockCount( getContext().getNRequestedReadLockCount() + 1 );
	}

	/**
	 * Retrieves the number of times the current request has been for a
	 * read-lock.
	 */
	public long getRequestedReadLockCount()
	{
		return getContext().getNRequestedReadLockCount();
	}

	/**
	 * Increment the number of times the current request has been made to wait
	 * for a read-lock.
	 */
	public void incrementWaitedForReadLockCount()
	{
		getContext().setNWaitedForReadLockCount( getContext().getNWaitedForReadLockCount() + 1 );
	}

	/**
	 * Retrieves the number of times the current request has been made to wait
	 * for a read-lock.
	 */
	public long getWaitedForReadLockCount()
	{
		return getContext().getNWaitedForReadLockCount();
	}

	/**
	 * Retrieves the number of ms since the context was mapped to its thread,
	 * or -1 if it is not mapped
	 */
	public long getExecutionTime()
	{
		// A start time of 0 means the context is not mapped to a thread, so -1 is returned.
		if (getContext().getNStartTime() == 0) return -1;
		return System.currentTimeMillis() - getContext().getNStartTime();
	}

	/**
	 * Returns the breadcrumb object associated with this request.
	 */
	public CMBreadcrumbs getBreadcrumbs()
	{
		if (getContext().getBreadcrumbs() == null)
		{
			getContext().setBreadcrumbs( new CMBreadcrumbs() );
		}
		return getContext().getBreadcrumbs();
	}

	/**
	 * Returns true if the thread information for the current context has been
	 * logged.
	 *
	 * @return True if the thread information has been logged
	 */
	public boolean isThreadInfoLogged()
	{
		return getContext().isBThreadInfoLogged();
	}

	/**
	 * Sets the thread info logged flag.
	 *
	 * @param logged The new state for the logged flag.
	 */
	public void setThreadInfoLogged( boolean logged )
	{
		getContext().setBThreadInfoLogged( logged );
		return;
	}

	/**
	 * Returns the CMExecutionContext object for the current
	 * thread. If there isn't one, an IllegalStateException
	 * will be thrown.
	 */
	public static CMExecutionContext get()
	{
		CMExecutionContext ctx = data.get();
		if (ctx == null) { throw new IllegalStateException( "setUp() must be called before calling get()" ); }
		return ctx;
	}

	/**
	 * Allows the user to set the CMExecutionContext object to the current
	 * thread.
	 *
	 */
	public static void set( CMExecutionContext cmec )
	{
		data.set( cmec );
	}

	/**
	 * Sets up the execution context data for the current thread. The
	 * thread-local data is initialized to contain a new CMExecutionContext.
	 *
	 */

	public static void setUp()
	{
		// setUp() always installs a fresh context. Leftover data is only reported, and only when
		// auditing is on; it is not released.
		if (contextDataExists())
		{
			if (auditSetUpAndTearDown)
			{
				CMIndications.logException( new IllegalStateException( "setUp() was called but thread-local context data already exists " + "for thread '" + Thread.currentThread().getName() + "'" ) );
			}
		}
		
		data.set( new CMExecutionContext() );
	}

	private static boolean contextDataExists()
	{
		return data.get() != null;
	}

	/**
	 * Clears out the context data for the current thread.
	 *
	 */
	public static void tearDown()
	{
		
		// The old context is released before the thread-local slot is cleared. Calling tearDown()
		// with no context is a no-op apart from clearing the slot.
		if (contextDataExists())
		{
			get().release();
		}
		data.set( null );
	}

	/**
	 * Cleans up the cache entry for a specified passport.
	 *
	 * @param passportID The passport ID for the session
	 */
	public static void endUserSession( String passportID )
	{
		sessionCache_.removePassport( passportID );
	}

	/**
	 * Returns the number of entries in the session cache
	 */
	public static int userSessionCacheSize()
	{
		return sessionCache_.size();
	}

	/**
	 * Returns true if the session cache contains the account
	 */
	public static boolean sessionCacheContainsAccount( int id )
	{
		return sessionCache_.containsAccount( id );
	}

	/**
	 * Returns true if the session cache contains the session
	 */
	public static boolean sessionCacheContainsSession( int id )
	{
		return sessionCache_.containsSession( id );
	}

	/**
	 * Returns true if the session cache contains the passport
	 */
	public static boolean sessionCacheContainsPassport( String passportID )
	{
		return sessionCache_.containsPassport( passportID );
	}

	/**
	 * Releases the context data so it can be reused by a new execution
	 * context.
	 *
	 */
	public void release()
	{
		getContext().release();
		// Only in audit mode does release() also clear the thread-local slot, so that a later
		// get() fails instead of reusing released data.
		if (auditSetUpAndTearDown)
		{
			data.set( null );
		}
	}

	public AuditContext getAuditContext()
	{
		return getContext().getAuditContext();
	}

	/**
	 * Returns the name of this execution context
	 *
	 * @return name of this execution context
	 *
	 */
	public String getName()
	{
		return getContext().getThreadName();
	}

	/**
	 * Returns id of this execution context
	 *
	 * @return id of this execution context
	 *
	 */
	public long getId()
	{
		return getContext().getNContextId();
	}

	/**
	 * Returns the session cache
	 *
	 * @return sessionCache_
	 *
	 */
	public static UserSessionCache getSessionCache()
	{
		return sessionCache_;
	}

	/**
	 * Sets the session cache
	 *
	 */
	public static void setSessionCache( UserSessionCache cache )
	{
		// Replaces the cache for all threads; contexts already holding session entries keep them.
		sessionCache_ = cache;
	}

	public CMPropertySet getPropertySet()
	{
		return CMPropertySet.CM;
	}
	
	/**
	 * @return XML description of all execution contexts mapped to threads
	 *
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator it = executionContextsMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			CMExecutionContext context = (CMExecutionContext) entry.getValue();
			sb.append( "<thread name=\"" );
			sb.append( XMLUtils.escape( context.getName() ) );
			sb.append( "\" request=\"" );
			sb.append( XMLUtils.escape( context.getIPFOperation() ) );
			sb.append( "\" executionTime=\"" );
			sb.append( context.getExecutionTime() );
			sb.append( "\" ipfPath=\"" );
			sb.append( XMLUtils.escape( context.getIPFObjectPath() ) );
			sb.append( "\" user=\"" );
			sb.append( XMLUtils.escape( context.getCurrentUser() ));
			String accManPassportID = context.getAccManPassportID();
			if (accManPassportID != null)
			{
				// The passport ID is hashed so the raw ID never appears in the thread dump.
				String session = new HashUtil().hash( accManPassportID );
				sb.append( "\" session=\"" );
				sb.append( XMLUtils.escape( session ) );
				
			}
			sb.append( "\"/>" );
			// Each context listed here is marked as logged.
			context.setThreadInfoLogged(true);
		}
		return sb.toString();
	}

	public CMExecutionContextData getContext()
	{
		return context_;
	}

	/**
	 * Returns true if the given search path is in the current user's identity
	 * list
	 * 
	 * @param sCAMIDSeachPath
	 * @return
	 */
	public boolean isCurrentUserIdentityIncludePath( String sCAMIDSeachPath )
	{
		ArrayList<CMObjectReference> identities = getCurrentUserIdentity();
		if (identities != null)
		{
			for (int iIdent = 0; iIdent < identities.size(); iIdent++)
			{
				CMDbStoreObjectReference userRef = (CMDbStoreObjectReference) identities.get( iIdent );
				if (userRef.getSearchPath().equals( sCAMIDSeachPath )) return true;
			}
		}
		return false;
	}

	public int getCurrentUserTenantId()
	{
		// The sentinel -9999 means no static override has been set. Otherwise the session's tenant
		// is used, and 0 when there is no session.
		if (tenantId_ != UNSET_TENANT_ID)
		{
			return tenantId_;
		}
		if (getContext().getCurrentUserSession() != null)
		{
			return getContext().getCurrentUserSession().getTenantId();
		}
		return 0;
	}

	/**
	 * Sets a tenant ID that overrides the session's tenant ID for this
	 * context.
	 * @param tenantId
	 */
	public void setStaticTenantId( int tenantId )
	{
		tenantId_ = tenantId;
	}

	/**
	 * Returns the static tenant ID for this context
	 * @return
	 */
	public int getStaticTenantId()
	{
		return tenantId_;
	}

	/**
	 * Sets the current filter
	 */
	public void setReadTenantFilter( ReadTenantFilter filter )
	{
		readTenantFilter = filter;
	}

	/**
	 * Returns the current tenant filter
	 * @return
	 */
	public ReadTenantFilter getReadTenantFilter()
	{
		return readTenantFilter;
	}

	/**
	 * Returns the list of tenant ids from the current tenant filter
	 * @return
	 */
	public int[] getReadTenantIds()
	{
		// readTenantFilter starts as a session-based filter and must not be set to null, because
		// these methods dereference it.
		return readTenantFilter.getReadTenantIds();
	}

	/**
	 * Returns true if there is filter set for reading tenants.
	 * @return
	 */
	public boolean hasReadTenantFilter()
	{
		return readTenantFilter.getReadTenantIds() != null;
	}

	/**
	 * Returns true if tenantId passed in is equal to one of the
	 * tenantIds in the filter list
	 * @param tenantId
	 * @return
	 */
	private boolean canReadTenant( int tenantId )
	{
		int[] teantIDs = readTenantFilter.getReadTenantIds();
		// Expects a non-null ID array; callers check hasReadTenantFilter() first.
		for (int filterTenantId : teantIDs)
		{
			if (filterTenantId == tenantId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This is where we decide if an object should be visible given the session
	 * and tenantId set it has.  (With some exceptions.)
	 *
	 * @param tenantId      The tenant Id of the object we are checking visibility of
	 *
	 * @return              Whether the object is visible to this session or not.
	 */
	public boolean canSeeObjectsWithTenantId( int tenantId )
	{
		// If multi-tenancy isn't enabled every object is visible.
		if (!isMultitenancyEnabled())
		{
			return true;
		}

		boolean result;
		// Objects with tenant ID 0 are visible to everyone.
		if ( tenantId == 0 )
		{
			return true;
		}
		// otherwise what do we have?  Admin access?
		else if ( hasUnfilteredAdminAccess())
		{
			result = true;  // includes user==null, system admins and tenant admins
		}
		// Do we have a tenant filter set?
		else if ( hasReadTenantFilter())
		{
			result = canReadTenant( tenantId );   // If the specified reading tenant matches don't filter it out!
		}
		else
		// Finally -- if none of the above apply, we should test our session tenant ID versus the object's tenant ID
		{
			result = getCurrentUserTenantId() == tenantId;
		}

		return result;

	}


	/**
	 * Determines if we are going to do a tenant query or not.
	 *
	 * This method must match up with what canSeeObjectsWithTenantId() does!
	 *
	 * @param isMTDeploymentQuery   This flags that we are deploying packages, releasing or using MT package repositories
	 *
	 * @return If true, do tenant queries.  If false, don't add a predicate.
	 */
	public boolean shouldDoTenantFiltering(boolean isMTDeploymentQuery)
	{
		// check existing tenant id list filter
		int[] ids = getReadTenantIds();
		// Must stay consistent with canSeeObjectsWithTenantId(). Any case that can hide an object
		// there has to cause filtering here.
		boolean isTenantListFiltering = (ids != null && ids.length > 0) && (getContext().getCurrentUserSession() == null ||
				getCurrentUserIsAdministrator() || isTenantAdministrator());

		// check if we are currently deploying or releasing a multi-tenant application package (applying tenant ids)
		boolean isMTDeploymentFiltering = false;
		if (isMTDeploymentQuery)
		{
			DeploymentExecutionContext deploymentContext = DeploymentExecutionContext.get();
			// Filtering applies only when a multi-tenant deployment is in progress and it carries
			// tenant IDs.
			isMTDeploymentFiltering = deploymentContext.isMultiTenantDeployment() &&
					(deploymentContext.getTenantIDIntList() != null);
		}

		// Finally, if we have an MT environment and we aren't an admin thread, then we always MUST do a tenancy query
		boolean isSessionFiltering = (!hasUnfilteredAdminAccess()) && isMultitenancyEnabled();

		// now generate the result!
		return (isTenantListFiltering || isMTDeploymentFiltering ||	isSessionFiltering);
	}

	/**
	 * Returns true if more than one tenant is registered.
	 */
	public boolean isMultitenancyEnabled()
	{
		// A single registered tenant counts as not multi-tenant.
		return (CMDbStoreFactory.tenantRegistry.getTenantCount() > 1);
	}

	public boolean isTrustedServiceWithUnfilteredTenantAccess()
	{
		trustedService service = getTrustedService();
		return service != null && service.hasUnfilteredTenantAccess();
	}

	/**
	 * Returns True if the request comes from a trusted service with unfiltered
	 * tenant access, or if the current user is an administrator (or there is
	 * no user) and no tenant filter is set.
	 */
	public boolean hasUnfilteredAdminAccess()
	{
		// If it's a trusted service with unfiltered access rights
		// it will bypass tenancy filtering
		if ( isTrustedServiceWithUnfilteredTenantAccess() )
			return true;

		// We have unfiltered access if we are an admin AND there is no filter on the tenant Ids
		return (getCurrentUserIsAdministrator() || isTenantAdministrator() ||
				getContext().getCurrentUserSession() == null) && !hasReadTenantFilter();
	}

	/**
	 * Returns True if the current user is an administrator and has
	 * a tenant store ID filter set.
	 */
	public boolean hasFilteredAdminAccess()
	{
		// Only system administrators qualify here; tenant administrators do not, unlike in
		// hasUnfilteredAdminAccess().
		return (getCurrentUserIsAdministrator() ||
				getContext().getCurrentUserSession() == null) && hasReadTenantFilter();
	}

	/**
	 * Returns True if the current user is administrator or they
	 * are a non user
	 */
	public boolean isAbleToEditTenantId()
	{
		return getCurrentUserIsAdministrator() ||
				getContext().getCurrentUserSession() == null;
	}

	private boolean repairInvalidContainment = false;

	/**
	 * Sets whether invalid containment should be repaired.
	 * @return old flag which determines to repair invalid containment or not
	 */
	public boolean setRepairInvalidContainment(boolean value)
	{
		// Returns the previous value so that callers can restore it afterwards.
		boolean oldValue = repairInvalidContainment;
		repairInvalidContainment = value;

		return oldValue;
	}

	public boolean repairInvalidContainment()
	{
		return repairInvalidContainment;
	}

	private boolean applyTenantIdVirtualInheritance = true;

	public void setApplyTenantIdVirtualInheritance( boolean shouldApply )
	{
		applyTenantIdVirtualInheritance = shouldApply;
	}

	public boolean applyTenantIdVirtualInheritance()
	{
		return applyTenantIdVirtualInheritance;
	}

	/**
	 * Holds one context per thread; get() throws until setUp() or set() has stored one for the
	 * calling thread, and tearDown() clears it again.
	 */
	private static ThreadLocal<CMExecutionContext> data = new ThreadLocal<CMExecutionContext>();
	/**
	 * Indexes every mapped context by its thread's identity hash so that toString() and
	 * iterateOverContexts() can see requests running on other threads. A ConcurrentHashMap lets
	 * those readers iterate while threads map and unmap themselves.
	 */
	private static ConcurrentHashMap<Object, CMExecutionContext> executionContextsMap = new ConcurrentHashMap<Object, CMExecutionContext>();
	private CMExecutionContextData context_ = new CMExecutionContextData();

	/**
	 * Session cache for this server
	 */
	protected static UserSessionCache sessionCache_ = new UserSessionCache( 1000 );

	/**
	 * The override belongs to this context object; the session's own tenant ID is left unchanged.
	 */
	private int tenantId_ = UNSET_TENANT_ID; // overrides the session's tenant ID when set
	private static final int UNSET_TENANT_ID = -9999;

	private ReadTenantFilter readTenantFilter = new ReadTenantFilter.SessionBasedTenantFilter(); 
}
