package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreConnection;
import com.norbevia.cm.store.CMStoreConnectionProblemReporter;
import com.norbevia.cm.store.CMStoreNotAvailable;

import java.sql.SQLException;
import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * CMDbConnectionPool
 *
 * 
 * Handles connections and connection pooling with
 * org.apache.commons.pool.impl.GenericObjectPool.
 * 
 */

public class CMDbConnectionPool
implements AdvancedSettingsObserver, CMStoreConnectionProblemReporter
{
   /**
     * Lower limit for the maximum number of connections in the pool.
     */
    private static final int MAXCONNECTIONS_LOWER_LIMIT = 7;

    /**
     * Value used for numTestsPerEvictionRun of the pools.
     */
    private static final int DEF_TESTS_PER_EVICT_RUN = -2;
    
    
    /**
     * Upper bound given at construction; Integer.MAX_VALUE when the given size is not positive.
     */
    private final int                             maxDBConnections_;
    // pool used for normal tasks where we check the connection
	private GenericObjectPool connectionPool_;
    // pool used for administration tasks where a bad connection is likely (dropping a table for example)
	private GenericObjectPool         connectionNotCheckedPool_;
    private boolean                    bConnectPoolInitialized_ = false;
    private int                        maxConnections_;
    private long                       maxConWait_;
    private long                       minIdleTime_;
    private long                       cleanUpTime_;
    private CMStoreConnectionProblemReporter   problemReporter_;
    private CMDbConnectionFactory connFactory_;
    private CMDbConnectionFactory connNotCheckedFactory_;


	/**
	 * @param connParameters connection parameters
	 */

	public CMDbConnectionPool(ICMDbConnectionParameters connParameters, int maxSize, String thisCMURI) 
	{
        // a non-positive size means an unlimited number of connections
        maxDBConnections_ =  maxSize <= 0 ? Integer.MAX_VALUE : maxSize;
        // separate factory for connections that skip the consistency check
        connFactory_ = new CMDbConnectionFactory(connParameters,thisCMURI,this);
        connNotCheckedFactory_ = new CMDbConnectionFactory(connParameters,thisCMURI,this);
        // Only the factory behind the administration pool skips the consistency check. Both
        // factories report problems back to this pool.
        connNotCheckedFactory_.checkConsistency( false );
		connectionPool_ = new GenericObjectPool( connFactory_ );
        connectionNotCheckedPool_ = new GenericObjectPool( connNotCheckedFactory_ );
        // Must run before bConnectPoolInitialized_ is set, so the first call always pushes a
        // configuration even when no value changed.
        setPoolProperties();
        // Register for changes to the advanced settings.
        AdvancedSettings.addObserver( this );
        bConnectPoolInitialized_ = true;
	}


	/**
	 * An exhausted pool blocks for up to maxWait. NoSuchElementException then becomes a timeout,
	 * and any other failure is wrapped as store-not-available.
	 */
	public CMDbConnection get() throws CMStoreNotAvailable {
        try {
            CMDbConnection con = 
                (CMDbConnection)connectionPool_.borrowObject();
            //borrowObject causes makeObject and activateObject in factory
            connFactory_.initializeConnection(con);
            
            return con;
        } catch (Exception e) {
            if (e instanceof NoSuchElementException) {
                // no connection was available in the timeout period
                throw new CMStoreNotAvailable(new CMException("cmDatabaseTimeout"));
            } else
                throw new CMStoreNotAvailable(e);
        }
	}

    public CMDbConnection getForAdministration() throws CMStoreNotAvailable {
        try {
            CMDbConnection con = (CMDbConnection)connectionNotCheckedPool_.borrowObject();
            //borrowObject causes makeObject and activateObject in factory
            connNotCheckedFactory_.initializeConnection(con);
            
            return con;
        } catch (Exception e) {
            if (e instanceof NoSuchElementException) {
                // no connection was available in the timeout period
                throw new CMStoreNotAvailable(new CMException("cmDatabaseTimeout"));
            } else
                throw new CMStoreNotAvailable(e);
        }
    }
    
    
	/**
	 * Release a connection back to the pool
	 * @param x the connection to release
	 */
	public void release (CMDbConnection x) {
		try {
            // A closed connection is not returned. Both pools are cleared and expiry times reset,
            // so later borrows create fresh connections.
            if ( x.isClosed())
            {
                // need to clear the pools and have them regenerate
                invalidateConnection(x);
                connectionPool_.clear();
                connFactory_.resetExpiryTime();   
                connectionNotCheckedPool_.clear();
                connNotCheckedFactory_.resetExpiryTime();
            }

            else 
            {
                passivateConnection(x);
                
                // Return the connection to the queue
                if ( x.isChecked() )
                    connectionPool_.returnObject(x);
                else
                    connectionNotCheckedPool_.returnObject(x);
            }
        } catch (SQLException ex) {
            // the connection could not be reset, so it is not returned
            invalidateConnection(x);

        } catch (Exception ex) {
            // ignored

        }
	}

	private void passivateConnection (CMDbConnection conn) throws SQLException {
        if (!conn.isInitialized())
            return;

        conn.reset();
	}

	private void invalidateConnection (CMDbConnection conn) {
        try {
            if ( conn.isChecked() )
                connectionPool_.invalidateObject(conn);
            else
                connectionNotCheckedPool_.invalidateObject(conn);
        } catch (Exception e) {
            // errors while invalidating are ignored
        }
	}

	/**
	 * Method to close the pool
	 */
	public void close()
	{		
		try {
			// Only the checked pool is closed here.
			connectionPool_.close();			
		}
		catch (Exception e) {
			// errors while closing the pool are ignored
		}
	}

    /**
     * Synchronized because updateSettings can be called by the settings observer while the
     * constructor runs. Example: DBCONNECTPOOLMAX 3 with a size limit of 20 gives 7, because of
     * the lower limit.
     */
    private synchronized void setPoolProperties() 
    {      
        // save off the current values so we can determine if they have 
        // changed
        int origMaxConnections = maxConnections_;
        long origMaxConWait = maxConWait_;
        long origMinIdleTime = minIdleTime_;
        long origCleanUpTime = cleanUpTime_;

        // A negative setting means use the constructor limit. A setting above that limit is capped
        // to it.
        if (AdvancedSettings.DBCONNECTPOOLMAX < 0) {
            maxConnections_ = maxDBConnections_;
        } else if (AdvancedSettings.DBCONNECTPOOLMAX <= maxDBConnections_) {
            maxConnections_ = AdvancedSettings.DBCONNECTPOOLMAX;
        } else {
            maxConnections_ = maxDBConnections_;
        }

        if (maxConnections_ < MAXCONNECTIONS_LOWER_LIMIT) {
            maxConnections_ = MAXCONNECTIONS_LOWER_LIMIT;
        }

        // Caps each time value at Integer.MAX_VALUE before it is given to the pool.
        if (AdvancedSettings.DBCONNECTPOOLTIMEOUT <= Integer.MAX_VALUE) {
            maxConWait_ = AdvancedSettings.DBCONNECTPOOLTIMEOUT;
        } else {
            maxConWait_ = Integer.MAX_VALUE;
        }

        if (AdvancedSettings.DBCONNECTPOOLIDLETIME <= Integer.MAX_VALUE) {
            minIdleTime_ = AdvancedSettings.DBCONNECTPOOLIDLETIME;
        } else {
            minIdleTime_ = Integer.MAX_VALUE;
        }

        if (AdvancedSettings.DBCONNECTPOOLCLEANUPPERIOD <= Integer.MAX_VALUE) {
            cleanUpTime_ = AdvancedSettings.DBCONNECTPOOLCLEANUPPERIOD;
        } else {
            cleanUpTime_ = Integer.MAX_VALUE;
        }

        // Pools are only reconfigured when a value changed or on the first call, so repeated
        // notifications with the same settings do nothing.
        if ( origMaxConnections != maxConnections_ ||
                 origMaxConWait != maxConWait_ ||
                 origMinIdleTime != minIdleTime_ ||
                 origCleanUpTime != cleanUpTime_ || 
                 !bConnectPoolInitialized_)
        {
            // Both pools get the same configuration. maxIdle equals maxActive, so idle connections
            // are only removed by eviction after minIdleTime_.
            GenericObjectPool.Config poolConfig = new GenericObjectPool.Config(); 
        	poolConfig.maxActive = poolConfig.maxIdle = maxConnections_;
        	poolConfig.minEvictableIdleTimeMillis = minIdleTime_;
        	poolConfig.maxWait = maxConWait_;
        	poolConfig.timeBetweenEvictionRunsMillis = cleanUpTime_;
        	poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
            poolConfig.testOnBorrow = true;
            poolConfig.testOnReturn = true;
            poolConfig.testWhileIdle = false;
            // A negative value makes each eviction run test a fraction of the idle objects rather
            // than a fixed count; -2 means about half.
            poolConfig.numTestsPerEvictionRun = DEF_TESTS_PER_EVICT_RUN;
        	
        	connectionPool_.setConfig(poolConfig);
            connectionNotCheckedPool_.setConfig(poolConfig);
    	}
    }
    
    public void updateSettings()
    {
        setPoolProperties();
    }
    
    /**
     * Register a problem reporter
     */
    public void setProblemReporter( CMStoreConnectionProblemReporter problemReporter )
    {
        problemReporter_ = problemReporter;
    }
    
    /**
     * Support CMStoreConnectionProblemReporter interface
     *
     */
    public void connectionBroken() 
    {
        // Problems are dropped silently until a reporter is registered.
        if ( problemReporter_ != null )
        {
            problemReporter_.connectionBroken();
        }
    }
    /**
     * Support CMStoreConnectionProblemReporter interface
     *
     */
    public void connectionInconsistent(CMStoreConnection conn) 
    {
        if ( problemReporter_ != null )
        {
            problemReporter_.connectionInconsistent(conn);
        }
    }
}
