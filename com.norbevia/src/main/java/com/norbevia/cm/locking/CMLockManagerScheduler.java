package com.norbevia.cm.locking;

import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.RequestPasswordRemover;

import java.util.Iterator;

/**
 * Process-wide scheduler. When more than one thread is executing inside the lock manager, a thread
 * asking to suspend sleeps for a retry interval. A thread that waits past MAXLOCKWAIT in total
 * fails.
 */
final class CMLockManagerScheduler
{
    private static CMLockManagerScheduler 	singleton_ = new CMLockManagerScheduler();
	
	private static final String errMsgBeginCalledOnActiveThread=
		"CM LockManagerScheduler begin() called but thread is already active.";
	private static final String errMsgNoCMLockManagerContext=
     	"Internal locking error or missing internal requestLocks/releaseLocks. An inactive Lock Manager thread is present in the Lock Manager scheduler."; 					
	
    /**
     * Guarded by the class lock for writes. Reads in getExecutingThreadsCount are unsynchronized,
     * so they may see a stale value.
     */
    private static int g_nCurrentExecutingThreadsCount = 0;
    
    public static synchronized void incrExecutingThreadsCount() {
        g_nCurrentExecutingThreadsCount++;
    }

    /**
     * Going below zero resets the count to 0 and throws, so an unmatched decrement is reported
     * rather than hiding later contention.
     */
    public static synchronized void decrExecutingThreadsCount() {
        g_nCurrentExecutingThreadsCount--;

        if (g_nCurrentExecutingThreadsCount == 0) {
            //
            // No more threads are active. Only wait overruns counted from
            // now on will produce a warning.
            //
            nWarningThreshold = nMaxWaitsExceeded;
        } else if (g_nCurrentExecutingThreadsCount < 0) {
            // Unbalanced decrement: reset the count and report it.
            g_nCurrentExecutingThreadsCount = 0;
            throw new IllegalStateException("decrementing executing threads below zero");
        }
    }
    
    // Allows reading of total threads.
    public static int getExecutingThreadsCount() {
    	return g_nCurrentExecutingThreadsCount;
    }
   
    static public boolean   MAX_TOTAL_WAIT_ENABLED       = true;
    static public long      STARVATION_THRESHOLD         = 300;
    /**
     * nWakeups and nWakeupsAvoided are only read here and feed the wakeup ratio in toPerfConsole.
     */
    private static long nWakeups = 0, nWakeupsAvoided = 0, nMaxWaitsExceeded = 0, nWarningThreshold = 0;
    
    public static CMLockManagerScheduler getInstance()
    {
    	return singleton_;
    }
	
    /**
     * Throws when the context is invalid, using the already-active message. Clears and restarts
     * timers, then marks the context EXECUTING.
     */
    public void enter(CMLockManagerContext ctx) throws CMException
    {		
        if (CMIndicationGlobals.bLockManagerLogDebug) logState("CMLockManagerScheduler.enter("+ctx.getHandle()+")"); 
        
		if (!ctx.isValid()) {
            throw new RuntimeException(errMsgBeginCalledOnActiveThread);
        }
		
		// Clear execution/wait timers in context
		ctx.resetTimers();
		
		// Start execute timer
		ctx.startExecuteTimer();
		// Set state
		ctx.setState(CMLockManagerState.EXECUTING);
		
        boolean bEligibleForSuspensionOnEntry = eligibleForSuspensionOnEntry(ctx);
        if (bEligibleForSuspensionOnEntry) {
   		    suspendCurrentThread(ctx);
        }
    }
    
    /**
     * Only the owning thread may exit, unless the context has no thread. Timers stop before the
     * overrun check so that the measured times are final, and reset comes last because the check
     * and the console dump still read the context.
     */
    public void exit(CMLockManagerContext ctx)
    {
    	if (ctx.getThread() != null && Thread.currentThread() != ctx.getThread()) {
            throw new IllegalStateException("Setting context state from other thread");
        }
    	
        // Stop any running timers
        ctx.stopExecuteTimer();
        ctx.stopAcquiredTimer();
        
        warnIfMaxExecutionTimeExceeded(ctx);
        
        // Clear state
		ctx.setState(CMLockManagerState.INACTIVE);
		
       
		if (!ctx.isReleased() && CMLockManager.DebugToConsole() ) {
			StringBuffer sb = new StringBuffer(500);
			ctx.toPerfConsole(sb);
			System.out.println("LM: exit scheduler without releasing context: " + sb.toString());
		}
		// Mark context as unused
        ctx.reset();
			
        if (CMIndicationGlobals.bLockManagerLogDebug) logState("CMLockManagerScheduler.exit()"); 
    }

	/**
	 * Suspends the current thread if other threads are executing.
	 * @param ctx the lock manager context of the current thread
	 * @throws CMException
	 */
	public void suspendCurrentThread(CMLockManagerContext ctx) throws CMException 
	{
		Thread.currentThread();
		// An invalid context means enter was never called or the context was reset. That is an
		// internal error, not a CMException.
		if (!ctx.isValid()) {
			RuntimeException ex = new RuntimeException(errMsgNoCMLockManagerContext);
			throw ex;
		}

		boolean bEligibleForSuspension = eligibleForSuspension(ctx);
		if (!bEligibleForSuspension)
			return;		// Resume executing on same thread.
		
        if (CMIndicationGlobals.bLockManagerLogDebug) logState("suspendCurrentThread-enter"); 
		// Set state
		ctx.setState(CMLockManagerState.WAITING);
		try {
			
			// Checked before sleeping, so a thread fails once its accumulated wait has exceeded
			// MAXLOCKWAIT, at most one retry interval late.
			throwIfMaxWaitExceeded(ctx);
			// An interrupt only ends this wait early. The finally block always restores EXECUTING,
			// even when the max-wait exception is thrown.
			ctx.suspend(AdvancedSettings.LOCKRETRYINTERVAL);
			
		} catch (InterruptedException e) {
			//Not an error
		} finally {
			// Set state back
			ctx.setState(CMLockManagerState.EXECUTING);
		}
		
        if (CMIndicationGlobals.bLockManagerLogDebug) logState("suspendCurrentThread-exit"); 
	}
	
	/**
     * Throws CMException if max wait time has been exceeded.
     */
    private void throwIfMaxWaitExceeded(CMLockManagerContext ctx) throws CMException
    {
        if (MAX_TOTAL_WAIT_ENABLED) {
            // If max execution wait time has been exceeded throw exception
            if (ctx.getTimeWaited() > AdvancedSettings.MAXLOCKWAIT) {
                // increment metric to see how often this occurs
                synchronized(CMLockManagerScheduler.class) {
                    nMaxWaitsExceeded++;
                }

                CMException ex = new CMException("cmLockWaitExceeded",                                    
                        new CMException.Parm("Value", ctx.getTimeWaitedString()),                
                new CMException.Parm("State",      ""));
                logStateValueException("cmLockWaitExceeded", ctx.getTimeWaitedString());
                throw ex;
            }
        }
    }
    
    /**
     * Logs a warning when execution time exceeds MAXLOCKWAIT.
     * The time spent waiting is subtracted, so this measures how long CM was working
     * on the resource without interruption.
     */
    private void warnIfMaxExecutionTimeExceeded(CMLockManagerContext ctx)
    {
        //
        // Calculate execution time by subtracting the wait time from total execution time.
        //
        long executionTime = ctx.getTimeExecuted() - ctx.getTicksWaited();
        if (MAX_TOTAL_WAIT_ENABLED) {
            if (executionTime > AdvancedSettings.MAXLOCKWAIT) {
                //
                // Only warn if waits have been exceeded since the threshold was last reset.
                //
                boolean bIssueWarning = false;
                // Start synchronized block.
                synchronized(CMLockManagerScheduler.class) {
                    if (nMaxWaitsExceeded > nWarningThreshold) {
                        bIssueWarning = true;
                    }
                }
                // End synchronized block
                
                if (bIssueWarning) {
                    //
                    // Get information about current state of system for troubleshooting.
                    //
                    CMExecutionContext execCtx = CMExecutionContext.get();
                    StringBuffer sb = new StringBuffer();
                    sb.append("\nContext:\n");
                    sb.append(ctx.toString());
                    sb.append("\nState:\n");
                    sb.append(CMLockManagerScheduler.state());
                    // Don't print passwords in SOAP requests 
                    String soapRequest = execCtx.getSOAPRequest();
                    // The password filter runs for every captured request.
                    if (soapRequest != null) {
                       soapRequest = RequestPasswordRemover.filterOutPassword(soapRequest);
                    }
                    if (soapRequest != null) {
                        sb.append("\nRequest:\n");
                        sb.append(soapRequest);
                    }
                                       
                    //
                    // Build an exception to get the parameterized message.
                    //
                    CMException ex = new CMException("cmLockExecuteExceeded",                                    
                                                     new CMException.Parm("Value", ctx.getTimeExecutedString()),                
                                                     new CMException.Parm("State", sb.toString()));
                    // Format exception message.
                    String msg = ex.getLocalizedMessage(ex);
                    // Log the exception.
                    CMIndications.logException(ex, msg);
                }
            }
        }
    }
    
	private boolean eligibleForSuspensionOnEntry(CMLockManagerContext ctx)
	{
        // Suspension on entry is disabled.
        return false;
    }
    
    private boolean eligibleForSuspension(CMLockManagerContext ctx) throws CMException
	{
    	boolean bRet = false;
    	
	   // A thread that is alone, or the count is zero, never sleeps. This relies on the executing
	   // count being incremented and decremented around each operation.
	   if (CMLockManagerScheduler.getExecutingThreadsCount() <=  1) {
           // No contention for Lock Manager resources
           bRet = false;
       } else {
           bRet = true;
       }

       return bRet;
    }
	
	/**
	 * Returns the state of the lock manager scheduler.
	 */
	public static String state()
	{
        final StringBuffer buf = new StringBuffer();
        state(buf);
        return buf.toString();
    }
	
	/**
	 * Appends the state of the lock manager scheduler to the buffer.
	 */
	protected static void state(final StringBuffer buf)
	{

        Iterator iter = CMLockManagerContext.getContextIterator();
        while (iter.hasNext()) {
            CMLockManagerContext ctx = (CMLockManagerContext)iter.next();
            buf.append("  ");
            buf.append(ctx.toString());
            buf.append("\n");
        }
        // The check works only because buf is expected to be empty on entry. A pre-filled buffer
        // never gets the placeholder.
        if (buf.length() == 0) {
        	buf.append("(no active contexts)");
        }
	}
	
	/** Statistics for perf tuning.
	 * @param sb
	 * @return 
	 */
	public static StringBuffer toPerfConsole(final StringBuffer sb)
	{
		long nTotalContexts = CMLockManagerContext.getTotalContextsCreatedCount();
		long nTotalCoarseContexts = CMLockManagerContext.getTotalCoarseContextsCreatedCount();
		long nCoarseRatio = 0;		
		// Integer percentages that round down. Example: 3 coarse out of 7 gives 42. The zero guard
		// avoids division by zero when nothing has been created.
		if (nTotalContexts != 0)
			nCoarseRatio = (nTotalCoarseContexts * 100) / nTotalContexts;

		long nWakeupsTotal = nWakeups + nWakeupsAvoided;
		long nWakeupAvoidedRatio = 0;
		if (nWakeupsTotal != 0)
			nWakeupAvoidedRatio = (nWakeupsAvoided * 100) / nWakeupsTotal;
		sb.append(CMLockManagerContext.getContextCount()).append(" current contexts (");
		sb.append(nTotalContexts).append(" created ");
		sb.append(nCoarseRatio);
		sb.append("% coarse)");
		sb.append(" wakeups=").append(nWakeups).append("/").append(nWakeupsTotal);
		sb.append(" (").append(nWakeupAvoidedRatio).append("% avoided)");
		sb.append("\n");
		
        Iterator iter = CMLockManagerContext.getContextIterator();
        while (iter.hasNext()) {
            CMLockManagerContext ctx = (CMLockManagerContext)iter.next();
            sb.append("  ");
            ctx.toPerfConsole(sb);
            sb.append("\n");
        }

        return sb;		
	}
	

	public void printState() {
	    System.err.println(state());
	}

	private void logState(String context) {
		// Get state
		String state = null;
		state = state();
		// Write state to indication channel
		CMException.Parm ctxParam = new CMException.Parm("Context", context);
		CMException.Parm stateParam = new CMException.Parm("State", state);
		CMIndications.CMTrace("cmLockManagerSchedulerState", ctxParam, stateParam);
	}		
	
    // Log that the lock wait was exceeded
    private void logStateValueException(String code, String value) {
        try {
            CMException logEx = new CMException("cmLockWaitExceeded", new CMException.Parm("Value", value), new CMException.Parm("State", state()));
            // Format the message
            String msg = logEx.getLocalizedMessage(logEx);
            // Log the exception
            CMIndications.logException(logEx, msg);
        } catch (Throwable t) {
            // Ignore all errors
        }
    }
}
