package com.norbevia.cm.server;

import com.norbevia.cm.connectors.CMConnector.CMConnector;
import com.norbevia.cm.connectors.CMConnector.CMResponseException;
import com.norbevia.cm.connectors.CMConnector.CMResponseTimeoutException;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.CMDbStoreMultipleCMsUtil;
import com.norbevia.cm.dbstore.ICMDbStoreMultipleCMsUtil;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.store.CMStoreConnection;
import com.norbevia.cm.store.CMStoreConnectionProblemReporter;
import com.norbevia.cm.store.CMStoreException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.util.UrlUtils;
import com.norbevia.cmutils.date.DateUtils;

import java.util.ArrayList;

public class MultipleCMsSyncThread extends Thread implements
	CMStoreConnectionProblemReporter
{

    public static final int SYNC_MODE_NEGOTIATING = 0;
    public static final int SYNC_MODE_ACTIVE = 1;
    public static final int SYNC_MODE_STANDBY = 2;
    public static final int SYNC_MODE_SWITCHOVER = 3;

    public static final int PINGTIMEOUT = 60000; // 1 Min

    // --------------------------------------------
    // private data members
    // --------------------------------------------

    private int mode_ = SYNC_MODE_NEGOTIATING;
    private boolean bTerminate_ = false;
    private final Servlet servlet_;
    private String thisCMURI_;
    private final ArrayList<?> cmURIs_;
    private final String thisPathNoProtocol_;
    private final Object waitOnObject_ = new Object ();
    private final Object modeSyncObject_ = new Object ();
    private final Object inNegotiateGuard = new Object ();
    private boolean inNegotiate;
    private boolean isDBLocked_ = false;
    private boolean switchoverRetry_ = false;
    private boolean checkForActiveRetry_ = false;
    private int checkForRequestedRetry_ = 0;
    private int checkForActiveInDbRetry_ = 0;
    private boolean becomeActiveAsSuspended_ = false;
    private String thisDispatcherPath = null;
    private ICMDbStoreMultipleCMsUtil multipleCMUtils;

    // --------------------------------------------

    public MultipleCMsSyncThread (Servlet servlet, String CMURL)
	    throws CMException
    {

	super ("CRN.CM.MultipleCMsSyncThread");
	this.multipleCMUtils = CMDbStoreMultipleCMsUtil.getInstance ();
	servlet_ = servlet;

	thisDispatcherPath = UrlUtils.convertURItoDispatcherPath (CMURL, false);

	thisPathNoProtocol_ = UrlUtils.removeProtocol (thisDispatcherPath);

	IConfiguration config = ConfigurationFactory.getConfig ();

	// get the CM's own URI
	thisCMURI_ = config.getString ("localCMURL");
	if (thisCMURI_ == null)
	    throw new CMException ("cmMissingLocalCMURL");
	thisCMURI_ = UrlUtils.convertURItoDispatcherPath (thisCMURI_, true);

	// get array of URIs for all CMs in the system
	cmURIs_ = (ArrayList<?>) config.getObject ("contentManagers");
	if (cmURIs_ == null)
	    throw new CMException ("cmInvalidCMURLs");

	// load the advanced settings
	readAdvancedSettingsFromDb ();

	// check if active CM exists
	boolean activeCMExists = checkForActiveCM (true);

	// Startup order: an existing active CM wins, then the highest capacity CM, then negotiation.
	// Dispatcher state is reset only by the CM about to become active, and its failure must not
	// stop activation.
	if (activeCMExists) {
	    becomeStandby (false, false);
	} else if (thisHasHighestCapacity ()) {
	    try {
		this.multipleCMUtils.resetDispatcherState ();
	    } catch (Throwable ex) {
		CMIndications.logException (ex);
	    }
	    // newInit is true so the failover delay is skipped at startup, where there is no previous
	    // active CM to wait for.
	    becomeActive (false, true);
	} else {
	    // Negotiate in case this CM should be active. (may get active
	    // before completing the negotiation period)
	    negotiateActiveCM (AdvancedSettings.CMSYNC_NEGOTIATIONTIMEFORSTARTUP);

	    // check if needed to become active or standby
	    if (thisIsNegotiatedCM ()) {
		try {
		    this.multipleCMUtils.resetDispatcherState ();
		} catch (Throwable ex) {
		    CMIndications.logException (ex);
		}
		becomeActive (false);
	    } else {
		becomeStandby (false, false);
	    }
	}
    }

    class initializeAsRunnable implements Runnable
    {
	private MultipleCMsSyncThread syncThread_ = null;
	private int mode_ = SYNC_MODE_STANDBY;
	private boolean suspended_ = false;

	initializeAsRunnable (MultipleCMsSyncThread syncThread, int mode,
		boolean suspended)
	{
	    syncThread_ = syncThread;
	    mode_ = mode;
	    suspended_ = suspended;
	}

	public void run ()
	{
	    boolean retry = true;
	    try {
		CMExecutionContext.setUp ();

		while (retry) {
		    if (mode_ == SYNC_MODE_ACTIVE) {
			info ("Initializing Content Store for active mode.");
			servlet_.initializeContentStoreForActive (suspended_);
		    } else if (mode_ == SYNC_MODE_STANDBY) {
			info ("Initializing Content Store for standby mode.");
			servlet_.initializeContentStoreForStandby (true,
				suspended_);
		    } else if (mode_ == SYNC_MODE_SWITCHOVER) {
			info ("Initializing Content Store for standby mode since a switch over is occuring.");
			servlet_.initializeContentStoreForStandby (false,
				suspended_);
		    }

		    // 1 = recoverable error, 2 = non-recoverable error
		    int error = servlet_.clearError ();
		    // 1 means a recoverable error and retries after INITRETRYTIME; 2 stops the sync
		    // thread; any other value ends the loop as success.
		    if (error == Servlet.ERROR_INIT_RECOVERABLE) {
			info ("A recoverable error occure while initializing, will retry.");
			try {
			    Thread.sleep (AdvancedSettings.INITRETRYTIME);
			} catch (InterruptedException e) {
			    CMIndications.logException (e);
			}
		    } else {
			if (error == Servlet.ERROR_INIT_UNRECOVERABLE) {
			    info ("A non-recoverable error occure while initializing, terminating.");
			    syncThread_.terminate ();
			}
			retry = false;
		    }
		}
	    } finally {
		CMExecutionContext.tearDown ();
	    }
	}
    }

    // --------------------------------------------

    protected void readAdvancedSettingsFromDb ()
    {
	try {
	    AdvancedSettings.update (null);
	} catch (Throwable e) {
	}
    }

    // --------------------------------------------

    public synchronized void terminate ()
    {
	bTerminate_ = true;
    }

    public void run ()
    {
	CMExecutionContext.setUp ();

	while (!bTerminate_) {
	    try {
		boolean needToWait = false;
		boolean activeCMExistsSet = false;
		boolean activeCMExists = true;
		String requestedCMURL;

		// if needed set the checkActiveInDB retry count
		if (checkForActiveInDbRetry_ <= 0)
		    checkForActiveInDbRetry_ = (int) (AdvancedSettings.CMSYNC_CHECKACTIVETIME / AdvancedSettings.CMSYNC_HEARTBEATTIME);

		// in case need to check for active or requested CM,
		// do it before entering the modeSync
		if ((mode_ == SYNC_MODE_STANDBY)
			&& (switchoverRetry_ || checkForActiveRetry_ || checkForRequestedRetry_ > 0)) {
		    // During a switch over retry another CM is still active on purpose, so only the ping
		    // is checked, not the heartbeat.
		    activeCMExists = checkForActiveCM (!switchoverRetry_);
		    activeCMExistsSet = true;
		}

		// Use sync object for protection from multiple threads that
		// try to perform an action based on the current mode.
		// Only the current mode thread may perform an action or
		// the mode has changed an action is not needed.
		synchronized (modeSyncObject_) {

		    if (mode_ == SYNC_MODE_NEGOTIATING) {

			if (thisHasHighestCapacity ()) {
			    info ("This Content Manager has highest capacity, will attempt to become active.");
			    becomeActive (true);
			} else {
			    info ("Negotiating with other Content Managers.");
			    negotiateActiveCM (AdvancedSettings.CMSYNC_NEGOTIATIONTIME);
			    if (thisIsNegotiatedCM ()) {
				info ("This Content Manager is the negotiated active Content Manager.");
				becomeActive (true);
			    } else {
				info ("This Content Manager is not the negotiated active Content Manager.");
				becomeStandby (true, false);
			    }
			}

		    } else if (mode_ == SYNC_MODE_ACTIVE) {

			checkForActiveInDbRetry_--;
			if (checkForActiveInDbRetry_ <= 0)
			    checkCMIsStillActive ();

			needToWait = true;

		    } else if (mode_ == SYNC_MODE_STANDBY) {

			requestedCMURL = null;

			// if there is a requested CM see if this CM is the requested CM
			if (switchoverRetry_) {
			    requestedCMURL = getRequestedCMURL (null);
			    if (requestedCMURL == null) {
				switchoverRetry_ = false;
				becomeActiveAsSuspended_ = false;
			    }
			}

			if (switchoverRetry_) {
			    // If this CM was requested to become active then if
			    // there is no active CM then become active.
			    if (activeCMExistsSet && !activeCMExists
				    && requestedCMURL != null
				    && UrlUtils.localContentManager (requestedCMURL)) {
				becomeActive (true);
				// becomeActive can leave this CM in standby when the failover delay finds the old
				// CM alive or the lock is refused; the retry flag stays set so the next heartbeat
				// tries again.
				if (mode_ == SYNC_MODE_STANDBY)
				    needToWait = true; // failed to become active - wait again
			    } else {
				needToWait = true;
			    }

			} else if (checkForActiveRetry_) {
			    // If there was a request to become active
			    // but the requested active CM has failed then this CM should
			    // start the negotiation process.
			    if (activeCMExistsSet && !activeCMExists) {
				checkForActiveRetry_ = false;
				becomeNegotiating ();
			    } else if (activeCMExistsSet && activeCMExists) {
				// an active CM exists there is no need to remember
				// the checkregistry request any more.
				checkForActiveRetry_ = false;
			    }

			} else if (checkForRequestedRetry_ > 0) {
			    // If there was a request to become active negotiate
			    // the active CM after waiting a while for the requested
			    // CM to become active.
			    if (checkForRequestedRetry_ == 1) {
				if (activeCMExistsSet && !activeCMExists) {
				    removeRequestedActiveCM ();
				    becomeNegotiating ();
				}

				checkForRequestedRetry_ = 0;
			    } else {
				checkForRequestedRetry_--;
				needToWait = true;
			    }
			}

			else {
			    needToWait = true;
			}

		    } else if (mode_ == SYNC_MODE_SWITCHOVER) {

			// No needToWait here: after handing over, the loop runs again at once in standby mode.
			makeSwitchOverFromThis ();
		    }
		}

		if (needToWait) {
		    goToSleep (AdvancedSettings.CMSYNC_HEARTBEATTIME);
		}

	    } catch (CMException cmex) {
		CMIndications.logException (cmex);
		try {
		    Thread
			    .sleep (AdvancedSettings.CMSYNC_HEARTBEATTIME);
		} catch (Throwable e) {
		}
	    } catch (Exception ex) {
		CMIndications.logException (ex);
		try {
		    Thread
			    .sleep (AdvancedSettings.CMSYNC_HEARTBEATTIME);
		} catch (Throwable e) {
		}
	    } catch (Throwable e) {
	    }
	}

	// The database lock is released on exit so another CM can become active without waiting for a
	// heartbeat timeout.
	if (bTerminate_) {
	    try {
		shutdown ();
	    } catch (Throwable e) {
		CMIndications.logThrowable (e);
	    } finally {
		CMExecutionContext.tearDown ();
	    }
	}
    }

    public final int getMode ()
    {
	return mode_;
    }

    private void goToSleep (long heartBeatTime)
	    throws InterruptedException
    {
	// for debugging purposes
	long sleepTime = System.currentTimeMillis ();
	Thread.sleep (heartBeatTime);

	sleepTime = System.currentTimeMillis () - sleepTime;

	// Reports only oversleeping by more than half the requested time, e.g. above 15000 ms for a
	// 10000 ms heartbeat.
	if (sleepTime > (heartBeatTime + (heartBeatTime / 2))) {
	    info ("Java thread sleep took "
		    + sleepTime + "ms instead of " + heartBeatTime + "ms");
	}
    }

    private void becomeStandby (boolean initialize, boolean switchFromActive)
    {
	info ("Content Manager is becoming standby.");

	mode_ = SYNC_MODE_STANDBY;
	isDBLocked_ = false;

	if (initialize) {
	    initializeAsRunnable initializeRunnable = null;

	    if (switchFromActive) { // becoming a standby when already active
		initializeRunnable = new initializeAsRunnable (this,
			SYNC_MODE_SWITCHOVER,
			CMServlet.CMisSuspended_);
	    } else {
		initializeRunnable = new initializeAsRunnable (this,
			SYNC_MODE_STANDBY, CMServlet.CMisSuspended_);
	    }

	    Thread thread = new Thread (
		    initializeRunnable);
	    thread.start ();
	}
    }

    private boolean checkCurrentCM ()
    {
	boolean ret = true;
	String activeCMURI;
	CMDbConnection con = null;
	try {
	    con = CMDbStoreFactory.getAdminConnection ();
	    activeCMURI = this.multipleCMUtils.getRunningContentStoreName (con);
	    CMConnector.ping (activeCMURI);
	} catch (CMStoreNotAvailable e1) {
	    ret = false;
	} catch (CMException e1) {
	    ret = false;
	} finally {
	    if (con != null)
		CMDbStoreFactory.releaseConnection (con);
	}
	return ret;

    }

    private void becomeActive (boolean initialize)
	    throws CMException
    {
	becomeActive (initialize, false);
    }

    private boolean isDelaySycSucceeded (boolean initialize, boolean newInit)
    {
	boolean delaySucceeded = false;
	// The delay is skipped when it is 0, at startup, or when the database already names this CM as
	// active. Otherwise, if the listed active CM is unreachable, wait once and check again; a CM
	// that recovers in that window keeps its role and this CM stays standby.
	if (AdvancedSettings.CMSYNC_FAILOVER_DELAY_MS != 0
		&& !newInit
		&& !isCurrentActiveCMInstance ()) {
	    info ("sync delay");
	    if (!checkCurrentCM ()) {
		long cmsync_delay_ms = AdvancedSettings.CMSYNC_FAILOVER_DELAY_MS;
		info ("Sleep for " + cmsync_delay_ms + " ms");
		try {
		    Thread.sleep (cmsync_delay_ms);
		} catch (Exception ex) {
		}
	    }
	    if (checkCurrentCM ()) {
		log ("sync aborted, successfully avoided an unnecessary cm fail-over");
		becomeStandby (initialize, false);
		info ("Become active -- Compelete:::::" + mode_);
	    } else {
		delaySucceeded = true;
		info ("sync delay Complete");
	    }
	} else {
	    delaySucceeded = true;
	    info ("No delayAdvancedSetting CMSYNC_FAILOVER_DELAY_MS="
		    + String.valueOf (AdvancedSettings.CMSYNC_FAILOVER_DELAY_MS));
	}
	return delaySucceeded;
    }

    private void becomeActive (boolean initialize, boolean newInit)
	    throws CMException
    {
	info ("Content Manager will attempt to become active.");

	// A false result means this CM has already been moved to standby, so nothing more must be done
	// here.
	if (this.isDelaySycSucceeded (initialize, newInit) == false) {
	    return;
	}

	// Need to lock the database in order to be marked as active
	if (!isDBLocked_) {
	    info ("Content Manager will attempt to lock the database.");
	    lockDatabase ();
	}

	// reset the becomeActiveAsSuspended flag
	boolean becomeActiveAsSuspended = becomeActiveAsSuspended_;
	becomeActiveAsSuspended_ = false;

	if (isDBLocked_) {
	    info ("Content Manager has a lock on the database, becoming active.");
	    initializedAsActive (initialize, becomeActiveAsSuspended);
	} else {
	    log ("Content Manager could not lock the database, becoming standby.");
	    becomeStandby (initialize, false);
	}
	info ("Become active -- Compelete:::::" + mode_);
    }

    private void lockDatabase ()
	    throws CMStoreNotAvailable, CMException
    {
	CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	try {
	    isDBLocked_ = this.multipleCMUtils.lockDatabase (
		    lockConnection_, becomeActiveAsSuspended_);
	} finally {
	    CMDbStoreFactory.releaseConnection (lockConnection_);
	}
    }

    private void initializedAsActive (boolean initialize,
	    boolean becomeActiveAsSuspended)
    {
	mode_ = SYNC_MODE_ACTIVE;
	switchoverRetry_ = false;

	if (initialize) {
	    // clear the cache only at the time the CM becomes active
	    CMDbStoreFactory.clearCache ();

	    initializeAsRunnable initializeRunnable = new initializeAsRunnable (
		    this, SYNC_MODE_ACTIVE, becomeActiveAsSuspended);
	    Thread thread = new Thread (
		    initializeRunnable);
	    thread.start ();
	}
    }

    private void becomeNegotiating ()
    {
	info ("Content Manager has started the negotiation process.");
	mode_ = SYNC_MODE_NEGOTIATING;
    }

    private boolean checkForActiveCM (boolean checkHeartbeat)
	    throws CMException
    {
	info ("Checking for active Content Manager. Will check heartbeat="
		+ checkHeartbeat + ".");

	// An active CM answers for itself without touching the database, so the ping loop below only
	// ever targets another CM.
	if (mode_ == SYNC_MODE_ACTIVE)
	    return true;

	CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	try {
	    // get the active CM from the database
	    String activeCMURI = this.multipleCMUtils.getRunningContentStoreName (lockConnection_);

	    if (activeCMURI == null) {
		info ("There is no active Content Manager URI in the database.");
		return false;
	    }

	    // If this CM is thought to be active then something is wrong.
	    // In case of a true active CM the checkForActiveCM method will not
	    // be called.
	    if (UrlUtils.localContentManager (activeCMURI)) {
		info ("This Content Manager isn't active however it is listed as active in the database.");
		this.multipleCMUtils.releaseDatabaseLock (lockConnection_,
			activeCMURI, false);
		return false;
	    }

	    boolean retry = false;
	    long timeBeforeRequest = 0;

	    do {
		try {
		    // send a ping to the active CM
		    // and make sure the thread hasn't slept for too long
		    if (timeBeforeRequest == 0) {
			info ("Putting a heart beat in the database for Content Manager: "
				+ thisCMURI_ + ".");

			timeBeforeRequest = DateUtils.getUTCTime ();
			this.multipleCMUtils.setHeartbeat (lockConnection_,
				thisCMURI_);
		    }

		    info ("Pinging active Content Manager " + activeCMURI + ".");
		    CMConnector.ping (activeCMURI);
		    info ("Ping was successful.");

		    // With checkHeartbeat false a successful ping alone is enough; the startup check uses
		    // true, while a switch over retry passes false so the requested CM does not wait on
		    // the heartbeat delay.
		    if (!checkHeartbeat)
			return true;

		    if (recentHeartbeat ()) {
			info ("A recent heartbeat from the active Content Manager was detected.");
			return true;
		    }

		    // Failed to detect a heartbeat from the active CM
		    info ("No recent heartbeat from the active Content Manager was detected.");
		    this.multipleCMUtils.releaseDatabaseLock (
			    lockConnection_, activeCMURI, false);
		    return false;

		} catch (CMResponseTimeoutException ex) {
		    info ("Ping timed out, will retry in "
			    + AdvancedSettings.CMSYNC_HEARTBEATTIME
			    + " ms.");
		    retry = true;
		    try {
			Thread
				.sleep (AdvancedSettings.CMSYNC_HEARTBEATTIME);
		    } catch (InterruptedException e) {
		    }

		    // continue (redo the ping)...
		} catch (CMResponseException ex) {

		    boolean checkDBActivity = false;

		    info ("An error occured while executing the ping to the active Content Manager.");

		    if (!retry) {
			// Retry the ping once if the short network interruption
			// time has not yet passed since the heartbeat was set.
			long timeAfterRequest = DateUtils.getUTCTime ();
			// Example: with a short interruption time of 30000 ms and 8000 ms already spent since
			// the heartbeat was written, the ping is retried after sleeping the remaining 22000
			// ms. Once that time is used up, or after any earlier retry, the decision falls to the
			// database heartbeat.
			long timeLeftToWait = AdvancedSettings.CMSYNC_SHORTNETWORKINTERRUPTIONTIME
				- (timeAfterRequest - timeBeforeRequest);

			if (timeLeftToWait > 0) {
			    info ("Will retry ping.");
			    retry = true;
			    try {
				Thread.sleep (timeLeftToWait);
			    } catch (InterruptedException e) {
			    }
			} else
			    checkDBActivity = true;
		    } else {
			checkDBActivity = true;
		    }

		    // check database heartbeat
		    if (checkDBActivity) {
			info ("Will stop trying to ping, checking database heartbeat instead.");
			retry = false;

			if (recentHeartbeat ()) {
			    info ("Active Content Manager is still able to communicate through the database.");
			    return true;
			}

			info ("Active Content Manager is not able to communicate through the database.");
			this.multipleCMUtils.releaseDatabaseLock (
				lockConnection_, activeCMURI, false);
			return false;
		    }
		}
		// Elapsed time is measured from the first heartbeat write, not from this iteration, so
		// repeated ping timeouts accumulate; exceeding twice CMSYNC_PINGTIMEOUT only raises an
		// audit message and does not stop the loop.
		long etime = DateUtils.getUTCTime () - timeBeforeRequest;
		if (etime > (AdvancedSettings.CMSYNC_PINGTIMEOUT * 2)) {
		    CMIndications.Audit_Message ("*** checkForActiveCM timeout");
		}
	    } while (retry);

	    return true;
	} finally {
	    CMDbStoreFactory.releaseConnection (lockConnection_);
	}
    }

    private void shutdown ()
	    throws CMException
    {
	if (isDBLocked_) {
	    CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	    try {
		this.multipleCMUtils.releaseDatabaseLock (lockConnection_,
			null, true);
	    } finally {
		CMDbStoreFactory.releaseConnection (lockConnection_);
	    }
	    isDBLocked_ = false;
	}
    }

    private boolean negotiateActiveCM (long negotiationTime)
	    throws CMException
    {
	// If no active CM was found - negotiate
	boolean bUpdated = false;

	CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	try {
	    bUpdated = this.multipleCMUtils.updateNegotiatedActiveCM (
		    lockConnection_, thisPathNoProtocol_);

	    if (!bUpdated) {
		CMIndications.logException (new CMException (
			"cmFailedNegotiate"));
		return bUpdated;
	    }
	} finally {
	    CMDbStoreFactory.releaseConnection (lockConnection_);
	}

	// After updating that this CM is the negotiated active CM there is no
	// need to wait,
	// in case of this CM becoming active itself, because the negotiated CM
	// will not be changed once the startSelf() flag is set.
	if (ContentManager.startedSelf_)
	    return bUpdated;

	// Wait before continuing negotiation
	try {
	    // The wait gives other CMs time to write their own negotiation entry before
	    // thisIsNegotiatedCM reads the result. Nothing here notifies waitOnObject_, so the full
	    // time is spent.
	    synchronized (waitOnObject_) {
		waitOnObject_.wait (negotiationTime);
	    }
	} catch (InterruptedException e) {
	}
	return bUpdated;
    }

    private boolean isCurrentActiveCMInstance ()
    {
	String activeCMURI;
	boolean isCurrentActiveCMInstance = false;
	CMDbConnection con = null;
	try {
	    con = CMDbStoreFactory.getAdminConnection ();
	    activeCMURI = this.multipleCMUtils.getRunningContentStoreName (con);
	    if (activeCMURI != null) {
		// contains is used instead of equality, so a database entry that is any substring of this
		// dispatcher path counts as a match.
		isCurrentActiveCMInstance = this.thisDispatcherPath.contains (activeCMURI);
	    }
	} catch (CMStoreNotAvailable e) {
	    e.printStackTrace ();
	} catch (CMException e) {
	    e.printStackTrace ();
	} finally {
	    if (con != null)
		CMDbStoreFactory.releaseConnection (con);
	}
	return isCurrentActiveCMInstance;
    }

    private boolean thisIsNegotiatedCM ()
	    throws CMException
    {
	boolean bThisIsNegotiatedCM = false;

	CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	try {
	    String negotiatedCMURL = this.multipleCMUtils.getNegotiatedActiveCM (lockConnection_);

	    if (negotiatedCMURL != null
		    && negotiatedCMURL.equalsIgnoreCase (thisPathNoProtocol_)) {
		bThisIsNegotiatedCM = true;
	    } else {
		bThisIsNegotiatedCM = false;
	    }
	    return bThisIsNegotiatedCM;
	} finally {
	    CMDbStoreFactory.releaseConnection (lockConnection_);
	}
    }

    private String getRequestedCMURL (CMDbConnection con)
	    throws CMException
    {
	CMDbConnection lockConnection_ = con != null ? con : CMDbStoreFactory.getAdminConnection ();
	try {

	    return this.multipleCMUtils.getRequestedActiveCM (lockConnection_);
	} finally {
	    if (con == null)
		CMDbStoreFactory.releaseConnection (lockConnection_);
	}
    }

    private boolean thisHasHighestCapacity ()
	    throws CMException
    {

	CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	try {
	    String highestCapacityCMURL = this.multipleCMUtils.getHighestCapacityCM (lockConnection_);

	    // If there is no capacity set just assume that this has the capacity.
	    if (highestCapacityCMURL == null)
		return true;

	    if (UrlUtils.contentManagerNamesEqual (
		    highestCapacityCMURL,
		    thisPathNoProtocol_))
		return true;
	    else
		return false;
	} finally {
	    CMDbStoreFactory.releaseConnection (lockConnection_);
	}
    }

    private void removeRequestedActiveCM ()
	    throws CMException
    {
	CMDbConnection con = CMDbStoreFactory.getAdminConnection ();

	try {
	    this.multipleCMUtils.setRequestedActiveCM (con, null);
	} finally {
	    CMDbStoreFactory.releaseConnection (con);
	}
    }

    // --------------------------------------------
    // public methods
    // --------------------------------------------

    public void switchOver (String contentManagerURI)
	    throws CMException
    {
	info ("Content Manager received a switch over request. Requested active CM: "
		+ contentManagerURI + ".");

	if (contentManagerURI == null)
	    throw new CMException ("cmFailedActivate");

	// A request naming this CM is accepted silently rather than rejected.
	if (UrlUtils.localContentManager (contentManagerURI))
	    return; // No need to perform a switch over
	// but decided not to return an error
	// such as 'already active'

	// Use the sync object for protection from multiple threads that
	// try to preform an action based on the current mode.
	boolean success = false;

	synchronized (modeSyncObject_) {
	    // Only do a switch over if the current CM is active
	    if (mode_ != SYNC_MODE_ACTIVE)
		throw new CMException ("cmFailedActivate");

	    CMDbConnection con = null;
	    try {
		con = CMDbStoreFactory.getConnection ();
		String path = UrlUtils.convertURItoDispatcherPath (contentManagerURI, false);

		// Requested active CM is supposed to participate in the switch over
		// request. (The requested active CM may become active by the negotiation process
		// when an active CM is available or switch over process when this CM is active)
		this.multipleCMUtils.setRequestedActiveCM (con, path);

		// Send an elect(ion) notice to the requested active CM
		CMConnector cmConnector = CMConnector.getConnector (contentManagerURI);
		try {
		    // Use smaller ping timeout for this important call
		    cmConnector.setTimeoutInMilliseconds ((int) AdvancedSettings.CMSYNC_PINGTIMEOUT);

		    info ("Sending elect to Content Manager " + contentManagerURI + ".");
		    cmConnector.electNotify ();
		} catch (CMResponseException ex) {
		    info ("Requested active Content Manager is not responding to the elect call.\n"
			    + ex.getFullMessage ());
		    throw new CMException (
			    "cmFailedActivateNotResponding",
			    new CMException.Parm ("Path", contentManagerURI));
		} catch (CMResponseTimeoutException ex) {
		    info ("Requested active Content Manager is not responding to the elect call.\n"
			    + ex.getFullMessage ());
		    throw new CMException (
			    "cmFailedActivateNotResponding",
			    new CMException.Parm ("Path", contentManagerURI));
		}

		// Set the mode to switch over.
		mode_ = SYNC_MODE_SWITCHOVER;

		success = true;

	    } finally {
		if (con != null) {
		    // in case did not successfully make it
		    // remove the requested ActiveCM
		    if (mode_ != SYNC_MODE_SWITCHOVER) {
			info ("An error occured while trying to enter switch over mode. Removing requested Content Manager from the database.");

			this.multipleCMUtils.setRequestedActiveCM (con, null);
		    }

		    CMDbStoreFactory.releaseConnection (con);
		}
	    }
	}

	// after making sure the elect has made it to the destination CM
	// (without holding the multiple CMs DB)
	// wait for the requested CM to become active
	if (success) {
	    long start_time = DateUtils.getUTCTime ();
	    String requestedCMURI = null;

	    info ("Waiting for new Content Manager to become active.");

	    try {

		do {
		    Thread.sleep (AdvancedSettings.CMSYNC_HEARTBEATTIME);

		    CMDbConnection con = CMDbStoreFactory.getAdminConnection ();

		    requestedCMURI = this.multipleCMUtils.getRequestedActiveCM (con);

		    CMDbStoreFactory.releaseConnection (con);

		    long etime = DateUtils.getUTCTime () - start_time;
		    if (etime > (AdvancedSettings.CMSYNC_PINGTIMEOUT * 2)) {
			CMIndications.Audit_Message ("*** switchOver timeout");
		    }

		} while (requestedCMURI != null);

	    } catch (InterruptedException e) {
	    } catch (CMException ex) {
		info ("An exception occured while waiting for the other Content Manager to become active: \n"
			+ ex.getFullMessage ());
	    }

	    info ("Finished waiting for other Content Manager to become active.");
	}

    }

    private void makeSwitchOverFromThis ()
	    throws CMException
    {
	CMDbConnection lockConnection_ = CMDbStoreFactory.getAdminConnection ();
	try {
	    // Set the mode to standby
	    mode_ = SYNC_MODE_STANDBY;
	    // Marks the servlet as standby right away, before the asynchronous reinitialization
	    // finishes.
	    CMServlet.CMRunningMode_ = Servlet.STAND_BY_MODE;

	    // release the DB lock if needed
	    if (isDBLocked_) {
		this.multipleCMUtils.releaseDatabaseLock (lockConnection_,
			null, false);
		isDBLocked_ = false;
	    }

	    // Reinitialize the CM as standby
	    initializeAsRunnable initializeRunnable = new initializeAsRunnable (
		    this, SYNC_MODE_SWITCHOVER, CMServlet.CMisSuspended_);

	    Thread thread = new Thread (
		    initializeRunnable);
	    thread.start ();
	} finally {
	    CMDbStoreFactory.releaseConnection (lockConnection_);
	}
    }

    public void negotiate ()
	    throws CMException
    {
	// if this method has been called
	// it is because there is no active CM
	// Thus if the local CM is marked active then
	// the current thread should return.
	// it will later try to ping itself
	// and will discover that this CM is already active.
	info ("A request to start the negotiation process has been received");

	CMDbConnection con = CMDbStoreFactory.getAdminConnection ();

	try {

	    debug ("Attempting to acquire exclusive look on negotiate method.");

	    // Only one thread should enter the negotiation method
	    // other threads should return (no need to impose the caller to wait.)
	    if (acquireNegotiateLock () == false) {
		debug ("Unable to aquire exclusive lock on negotiate method, returning.");
		return;
	    }

	    debug ("Successfully acuired exclusive lock on negotiate method");

	    // In case this CM is already acting as an
	    // active CM we shouldn't enter the negotiation process.
	    // Leave the check for an active CM to the top of the
	    // loop in the run method.
	    synchronized (modeSyncObject_) {
		if (mode_ == SYNC_MODE_ACTIVE)
		    return;
	    }

	    // If the CM is suspended it should not participate
	    // in the negotiation process.
	    if (CMServlet.CMisSuspended_) {
		info ("This Content Manager will not participate in the negotiation process since it is suspended");

		// Make sure that if this CM was not an active CM it will not
		// be requested for one.
		String requestedCMURL = getRequestedCMURL (con);
		if (requestedCMURL != null
			&& UrlUtils.localContentManager (requestedCMURL))
		    this.multipleCMUtils.setRequestedActiveCM (con, null);

		return;
	    }

	    // Detect if there is an active CM
	    boolean activeCMExists = true;
	    String requestedCMURL = null;

	    try {

		requestedCMURL = getRequestedCMURL (con);
		// While a switch over is pending, the active CM is judged by ping alone.
		activeCMExists = checkForActiveCM (requestedCMURL == null);

	    } catch (CMException ex) {
		// if an exception occured wait for HEARTBEATTIME
		// and check again
		checkForActiveRetry_ = true;
		info ("An error occured while trying to determine if there is an active Content Manager, will retry.\n"
			+ ex.getLocalizedMessage ());
		return;
	    }

	    synchronized (modeSyncObject_) {
		// The mode might be active - this is a protection against
		// multiple negotiations
		if (mode_ == SYNC_MODE_ACTIVE)
		    return;

		// If there is an active CM then continue in standby
		// unless there was a request for a different CM to become active
		if (activeCMExists) {
		    // Active CM exists - continue in standby
		    if (requestedCMURL == null) {
			info ("There is healthy active Content Manager no Content Manager has been requested to become active, ignoring negotiation request");
			return;
		    }

		    // In case this CM was the requested one for active CM
		    // start switch over processing
		    if (UrlUtils.localContentManager (requestedCMURL)) {
			// When a CM with a suspended active CM, is requested to become active
			// it has to become active as suspended.
			becomeActiveAsSuspended_ = this.multipleCMUtils.isActiveCMSuspended (con);
			switchoverRetry_ = true;

			info ("There is a healthy active Content Manager but this Content Manager has been request to become active, will attempt switch over");
			return;
		    }

		    // There is an active CM and a different CM was Requested
		    // to become active - do nothing
		    info ("There is healthy active Content Manager but " + requestedCMURL
			    + " has been requested to become active");
		}

		// There's no active CM

		// Make sure there is no other CM that was supposed to become active
		// if so retry requesting this CM (that will possibly do a switch over)
		else {
		    info ("There is no active Content Manager"); // no Active CM
		    if (requestedCMURL == null) { // no requested active CM
			// When this is the highest capacity CM and it is or was suspended
			// it has to become active as suspended.
			becomeActiveAsSuspended_ = this.multipleCMUtils.isActiveCMSuspended (con);
			becomeNegotiating ();
			return;
		    }
		}

		info ("Will retry getting a request Content Manager");

		// Gives the requested CM at least 10 heartbeats, or one ping timeout's worth if longer, to
		// become active before renegotiating. An existing countdown is not restarted.
		if (checkForRequestedRetry_ == 0)
		    checkForRequestedRetry_ = Math.max (
			    10,
			    (int) (AdvancedSettings.CMSYNC_PINGTIMEOUT / AdvancedSettings.CMSYNC_HEARTBEATTIME));
	    }

	} finally { // always release the negotiate lock
		    // even in case a return is called.
	    releaseNegotiateLock ();
	    debug ("Released exclusive lock on the negotiate method.");
	    CMDbStoreFactory.releaseConnection (con);
	}
    }

    private boolean acquireNegotiateLock ()
    {
	// The negotiate method should be performed once for multiple calls
	// thus the inNegotiateGuard boolean is used
	// only one of the active threads (notified or timed out) will be
	// inside the method negotiate().

	synchronized (inNegotiateGuard) {
	    if (inNegotiate)
		return false;

	    inNegotiate = true;
	    return true;
	}
    }

    private void releaseNegotiateLock ()
    {
	synchronized (inNegotiateGuard) {
	    inNegotiate = false;
	}
    }

    @Override
    public void connectionBroken ()
    {

    }

    @Override
    public void connectionInconsistent (CMStoreConnection storeConnection)
    {
	if (!(storeConnection instanceof CMDbConnection))
	    return;

	CMDbConnection con = (CMDbConnection) storeConnection;

	// If this CM is the active CM than verify the DB
	// If there was a transaction error it might be a result of this CM
	// being switched from active to standby by another CM and could be
	// ignored.

	if (mode_ == SYNC_MODE_ACTIVE) {
	    checkConnectionInconsistentWhenActive (con);
	}
    }

    private void checkConnectionInconsistentWhenActive (CMDbConnection con)
    {
	if (mode_ == SYNC_MODE_ACTIVE) {
	    String activeCMURI = null;

	    try {
		activeCMURI = this.multipleCMUtils.getRunningContentStoreName (con);
	    } catch (CMException ex) {

		// No need to fail-over if there is only one CM running or if the
		// connection problem was caused by the connection.

		if (cmURIs_.size () > 1
			&& !(ex instanceof CMStoreException)
			&& !(ex.ex_ != null && ex.ex_ instanceof CMStoreException)) {
		} else
		    return;
	    }

	    // If this CM is no longer marked as the active CM
	    // then we shouldn't be active and should switchover to standby.
	    if (activeCMURI == null
		    || !UrlUtils.localContentManager (activeCMURI)) {
		info ("This Content Manager is no longer listed as active in the database. Becoming standby.");
		// switchFromActive is true so the store is reinitialized with the switch over variant
		// instead of a fresh standby start.
		becomeStandby (true, true);
	    }

	    else { // just clear all heartbeats in case it should be a real
		   // active CM

		debug ("This Content Manager is listed as active in the database");

		try {
		    debug ("Active Content Manager will try to clear heartbeats from database.");
		    // Clearing all heartbeats is how the active CM proves it is alive to standbys waiting
		    // in recentHeartbeat.
		    this.multipleCMUtils.clearAllHeartbeats (con);
		    debug ("Active Content Manager successfully cleared heartbeats from database.");
		} catch (CMException e) {
		    debug ("An exception occured while trying to clear heartbeats form database.");
		    CMIndications.logException (e);
		}
	    }
	}
    }

    public void CMIsSuspended ()
    {
	// If the CM is active register in the db that the active CM is suspended
	synchronized (modeSyncObject_) {
	    if (mode_ != SYNC_MODE_ACTIVE)
		return;

	    CMDbConnection con = null;

	    try {
		con = CMDbStoreFactory.getAdminConnection ();

		this.multipleCMUtils.activeCMIsSuspended (con, true);

	    } catch (CMException e) {
	    } finally {
		if (con != null)
		    CMDbStoreFactory.releaseConnection (con);
	    }
	}
    }

    public void CMIsResumed ()
    {
	// If the CM is active register in the db that the active CM is no longer suspended
	synchronized (modeSyncObject_) {
	    if (mode_ != SYNC_MODE_ACTIVE)
		return;

	    CMDbConnection con = null;

	    try {
		con = CMDbStoreFactory.getAdminConnection ();

		this.multipleCMUtils.activeCMIsSuspended (con, false);

	    } catch (CMException e) {
	    } finally {
		// Unlike CMIsSuspended there is no null check, so releaseConnection receives null when
		// getAdminConnection throws.
		CMDbStoreFactory.releaseConnection (con);
	    }
	}
    }

    /**
     * Check that this CM is still listed as an active CM by searching the DB.
     * If this CM is no longer listed as the active CM in the DB then the mode will switch to standby
     * @throws CMException
     */
    private void checkCMIsStillActive ()
	    throws CMException
    {
	debug ("Checking if this Content Manager is still listed as active in the database.");

	CMDbConnection con = CMDbStoreFactory.getAdminConnection ();

	try {
	    // check if the registry still active
	    // this is important in case the connection broken and the
	    // connectionInconsistent is not called

	    if (mode_ == SYNC_MODE_ACTIVE) {
		checkConnectionInconsistentWhenActive (con);
	    }
	} finally {
	    CMDbStoreFactory.releaseConnection (con);
	}
    }

    /**
     * Look for a recent heartbeat in the database
     * 
     * @return true if a recent heartbeat exists
     * @throws CMException
     */
    private boolean recentHeartbeat ()
	    throws CMException
    {
	boolean heartbeat = true;

	CMDbConnection con = CMDbStoreFactory.getAdminConnection ();

	try {
	    // The wait must be long enough for a live active CM to run its own heartbeat clearing at
	    // least once; otherwise a healthy active CM is reported dead and its lock released.
	    try {
		// To give time for an old CM to close - wait
		if (AdvancedSettings.CMSYNC_FAILOVER_DELAY_MS > 0)
		    Thread.sleep (AdvancedSettings.CMSYNC_FAILOVER_DELAY_MS);
		else
		    Thread.sleep (AdvancedSettings.CMSYNC_STANDBYWAITTIMEFORACTIVE);
	    } catch (InterruptedException e) {
		CMIndications.logException (e);
	    }

	    // check if the registry still has the heartbeat
	    heartbeat = !this.multipleCMUtils.clearHeartbeat (con, thisCMURI_);

	} finally {
	    CMDbStoreFactory.releaseConnection (con);
	}

	return heartbeat;
    }

    private static void log (String message)
    {
	CMIndications.Audit_Message (message);
    }

    private static void info (String message)
    {
	CMIndications.CMTraceText (
		"Trace.CM.ELECT",
		20000, message);
    }

    private static void debug (String message)
    {
	CMIndications.CMTraceText (
		"Trace.CM.ELECT",
		10000, message);
    }
}
