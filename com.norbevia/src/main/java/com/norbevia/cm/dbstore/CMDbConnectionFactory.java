/*
 * Creates pooled CMDbConnection objects in two steps: makeObject returns an uninitialized wrapper,
 * and initializeConnection later opens the JDBC connection, creates temporary tables and, unless
 * standby readers are enabled, checks that the database names this CM as its running content
 * store. validateObject rejects initialized connections that are closed, discarded or created
 * before the expiry time. destroyObject closes initialized ones. resetExpiryTime makes every
 * connection created earlier fail validation.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreConnectionProblemReporter;
import com.norbevia.cm.util.UrlUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory which controls creation, validation and destruction of Db Connections.
 */
public class CMDbConnectionFactory extends BasePoolableObjectFactory
{
	private String thisCMURI_;
	private final ICMDbConnectionParameters connParameters;

	private CMStoreConnectionProblemReporter problemReporter_;

	// When false, inconsistent connections are reported but still used
	private boolean checkConsistency_ = true;
	/**
	 * Connections created before this time fail validation; volatile makes a new value seen by
	 * threads that validate connections.
	 */
	private volatile long expiryTime_;

	public CMDbConnectionFactory(ICMDbConnectionParameters connParameters, String thisCMURI,
																CMStoreConnectionProblemReporter problemReporter)
	{
		this.connParameters = connParameters;
		thisCMURI_ = thisCMURI;
		problemReporter_ = problemReporter;
	}

	@Override
	public Object makeObject()
		throws Exception
	{
		if (thisCMURI_ == null)
			throw new CMException("cmMissingLocalCMURL");

		return new CMDbConnection();
	}

	public void initializeConnection(CMDbConnection dbCon)
		throws Exception
	{
		// A second call on the same wrapper does nothing, so temporary tables are created once per
		// connection.
		if (dbCon.isInitialized())
			return;

		if (thisCMURI_ == null)
			throw new CMException("cmMissingLocalCMURL");

		Connection con = CMDriverManager.getConnection(connParameters);
		dbCon.initialize(con, false); // create temp tables

		if (!AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS)
		{
			String dbCMURI = CMDbStoreMultipleCMsUtil.getInstance().getRunningContentStoreName(dbCon);
			// A null store name counts as a mismatch; with checking off, the problem is reported
			// but the connection is kept and marked unchecked.
			if (dbCMURI == null || UrlUtils.contentManagerNamesEqual(dbCMURI, thisCMURI_) == false)
			{
				problemReporter_.connectionInconsistent(dbCon);
				if (checkConsistency_)
				{
					con.close();
					throw new CMException("cmErrGetActiveCM");
				}
			}
		}

		dbCon.setIsChecked(checkConsistency_);
	}

	/**
	 * Nothing to do on passivation.
	 */
	@Override
	public void passivateObject(Object obj)
	throws Exception
	{
	}


	@Override
	public boolean validateObject(Object obj)
	{
		try
		{
			CMDbConnection conn = (CMDbConnection) obj;
			if (conn.isInitialized() == false)
				// uninitialized connections are considered valid
				return true;

			// Example: after resetExpiryTime at time T, a connection created at T-5 has
			// creationTime below expiryTime and is rejected.
			if (conn.isClosed()
				|| conn.getCreationTime() < getExpiryTime()
				|| conn.isDiscarded())
			{
				return false;
			}
		}
		catch (SQLException ex)
		{
			return false;
		}

		return true;
	}

	@Override
	public void destroyObject(Object obj) throws Exception
	{
		CMDbConnection conn = (CMDbConnection) obj;
		// An uninitialized wrapper holds no JDBC connection to close.
		if (conn.isInitialized() == false)
			return;
		
		try
		{
			conn.close();
		}
		catch (Exception e)
		{
			// ignore cause we can't do anything meaningful with it
		}
	}

	/**
	 * Enable or disable consistency check
	 */
	public void checkConsistency(boolean bDoCheck)
	{
		checkConsistency_ = bDoCheck;
	}

	
	public void resetExpiryTime() {
		expiryTime_ = System.currentTimeMillis() + 0;
	}
	
	
	public long getExpiryTime() {
		return expiryTime_;
	}
	
	
}
