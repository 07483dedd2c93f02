/*
 * Tracks the lock manager state of one thread: a static concurrent map holds at most one context
 * per thread, and createContext puts a new one in, releases any context it displaced, then
 * allocates a lock handler handle and enters the scheduler. State changes go through setState,
 * which keeps the scheduler's count of executing threads in step. Release removes the map entry,
 * frees the handle, exits the scheduler and resets the context for reuse. Millisecond timers
 * record wait, hold and execute times, suspend and wakeup pair on the context's own monitor, and
 * three dump methods report the state as console text, a string or XML.
 */
package com.norbevia.cm.locking;

import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contexts order by their handle through compareTo but hash by their thread, so both fields matter
 * to any sorted or hashed collection.
 */
public final class CMLockManagerContext implements Comparable<CMLockManagerContext>
{
    /**
     * Thread-local accumulating counter fed by lockWaitTimer while suspend is waiting, so each
     * thread gathers its own total lock wait.
     */
    public static final Counter lockWait = new AccumulatingCounter().makeThreadLocal();
    private static final Timer lockWaitTimer = new Timer(lockWait);

    /**
     * Fixed at 1000 because getSystemTicks returns milliseconds; every tick-to-seconds conversion
     * below divides by it.
     */
    private static long ticksPerSec_ = getSystemTicksPerSec();

    /**
     * Raised only through the synchronized incrTotalContextsCreatedCount, which the thread-bound
     * constructor calls.
     */
    private static long g_nTotalContextsCreatedCount_ = 0;
    private static final CMLockManagerScheduler sched_ =
                        CMLockManagerScheduler.getInstance();
    /**
     * Owning thread; the ownership checks compare the calling thread with it, and the handle-only
     * constructor leaves it null.
     */
    Thread      thread_ = null;
    /**
     * When true, setState, release, setCoarseLocking and setHasAcquiredLocks throw
     * IllegalStateException if called from a thread other than thread_.
     */
    private boolean assertThreadOwnership = true;
    /**
     * Set only after the lock handler has freed the handle; reset does not clear it, so once set,
     * later release calls return at once.
     */
    private boolean bReleased_      =   false;
    /**
     * Reported by toString and outputStateXML only while the state is WAITING.
     */
    private String  deniedObject_   =   null;

    /**
     * Captured once from the execution context in the constructor and never cleared by reset.
     */
    private String  ipfOp_          =   null;
    private String  ipfPath_        =   null;

    private CMLockManagerState  state_      =   CMLockManagerState.INACTIVE;
    private CMLockAnalysis      analysis_    =   null;
    private boolean             bHasAcquiredLocks_ = false;
    private boolean             disableRelease_  = false;

    /**
     * Negative means no handle is allocated; isValid, getHandle, finishedProtectedMutex and
     * release all test for this.
     */
    private int     lockHandlerHandle_ = -1;    // bad value
    
    public int              lockAttempts_ = 0;
    private boolean         hasExclusiveLocks_      = false;
    
    /**
     * -1 marks no lock type; reset restores it.
     */
    private int             currentLockType_        = -1;
    private boolean         coarseLocking_          = false;
    
    /**
     * All tick fields are milliseconds; a start value of 0 means that timer was never started, and
     * the getters return 0 in that case.
     */
    private long        ticksWaiting_       = 0;
    private long        ticksAcquired_      = 0;
    private long        startAcquired_      = 0;
    
    private long        startTime_          = 0;
    private long        ticksExecuting_     = 0;

    // Diagnostic path info - filled by Debug_AddPath
    private ArrayList<String> debugPaths_     = null;

    /**
     * Maps each thread to its single live context; entries are added by createContext and removed
     * by release.
     */
    private static ConcurrentHashMap<Thread, CMLockManagerContext>
                       currentContexts_ =
               new ConcurrentHashMap<Thread, CMLockManagerContext>(87);

    //==========================================================================
    // hidden cons
    private CMLockManagerContext(Thread t, boolean assertThreadOwnership)
    {
        // The IPF operation and path come from the calling thread's execution context, even when
        // the context is built for another thread.
        CMExecutionContext execCtx = CMExecutionContext.get();
        this.assertThreadOwnership = assertThreadOwnership;
        thread_  = t;
        ipfOp_   = execCtx.getIPFOperation();
        ipfPath_ = execCtx.getIPFObjectPath();
        // thread_ and the ownership flag must be set before reset, because reset's setters run the
        // ownership check; with the flag true, t must be the calling thread or setState throws.
        reset();
        incrTotalContextsCreatedCount();
        // handle is allocated later by getHandle()
    }
    /**
     * Builds an unmapped context holding only a handle, with no thread, so the ownership checks in
     * setState and setHasAcquiredLocks skip it.
     */
    protected CMLockManagerContext(int handle)
    {
        lockHandlerHandle_ = handle;
    }
    public static long getTotalContextsCreatedCount()
    {
        return g_nTotalContextsCreatedCount_;
    }
    /**
     * Synchronized on the class so that constructors running at the same time do not lose
     * increments.
     */
    private static synchronized void incrTotalContextsCreatedCount()
    {
        ++ g_nTotalContextsCreatedCount_;
    }
    private static long g_nTotalCoarseContextsCreatedCount_ = 0;
    /**
     * Called from setCoarseLocking only on a false-to-true change, so toggling true, false, true
     * counts twice.
     */
    private static synchronized void incrTotalCoarseContextsCreatedCount()
    {
        ++ g_nTotalCoarseContextsCreatedCount_;
    }
    public static long getTotalCoarseContextsCreatedCount()
    {
        return g_nTotalCoarseContextsCreatedCount_;
    }
    @Override
    public int compareTo(CMLockManagerContext other)
    {
        // Equal handles compare as equal; for example two contexts with no handle (-1) return 0.
        if (other.lockHandlerHandle_ == lockHandlerHandle_)
            return 0;
        return lockHandlerHandle_ < other.lockHandlerHandle_ ? -1 : 1;
    }
    //------------- OBJECT SUPPORT -------------------------------------------

    @Override
    public int hashCode()
    {
        return thread_.hashCode();
    }
    
    //-------------------------------------------------------------------------
    // access methods
    
    public boolean isValid()
    {
        return lockHandlerHandle_ >= 0;
    }
    public CMLockManagerState getState()
    {
        return state_;
    }
    public boolean isStarving()
    {
        return (state_.equals(CMLockManagerState.STARVING));
    }
    /**
     * Moving out of EXECUTING decrements the scheduler's executing count and moving into it
     * increments it. For example, EXECUTING to WAITING gives -1, and WAITING to EXECUTING gives
     * +1; setting the same state again changes nothing, which keeps the count balanced.
     */
    public void setState( CMLockManagerState state )
    {
        Thread ctxThread = getThread();
        if (assertThreadOwnership && ctxThread != null && Thread.currentThread() != ctxThread)
        {
            throw new IllegalStateException("Attempt to set state from another thread.");
        }
        
        if (state != state_)
        {
            if (state_ == CMLockManagerState.EXECUTING)
                CMLockManagerScheduler.decrExecutingThreadsCount();
            state_ = state;
            if (state_ == CMLockManagerState.EXECUTING)
                CMLockManagerScheduler.incrExecutingThreadsCount();
        }
    }
    public Thread getThread()
    {
        return thread_;
    }
    /**
     * Allocates the handle lazily on first call; a later call returns the same value. reset runs
     * first so the context enters the scheduler clean and INACTIVE. If allocation throws, the
     * handle stays -1 and the scheduler is not entered.
     */
    protected int getHandle() throws CMException
    {
        if (lockHandlerHandle_ < 0)
        {
            try
            {
                reset();
                lockHandlerHandle_ = CMLockManager.getLockHandler().
                            LMAllocateHandle();
                sched_.enter(this);
            }
            catch (CMLockHandlerDenied x)
            {
                // A denial from the lock handler is rethrown unchanged, while cache failures below
                // are wrapped as cmStoreUnexpected.
                throw x;
            }
            catch (CMCacheException x)
            {
                throw new CMException(x, "cmStoreUnexpected");
            }
        }
        return lockHandlerHandle_;
    }
    /**
     * Tells the lock handler that the protected mutex section is over; does nothing when no handle
     * is allocated.
     */
    protected void finishedProtectedMutex() throws CMException
    {
        try
        {
            if (lockHandlerHandle_ >= 0)
            {
                CMLockManager.getLockHandler().
                    LMFinishedProtectedMutex(lockHandlerHandle_);
            }
        }
        catch (CMLockHandlerDenied x)
        {
            throw x;
        }
        catch (CMCacheException x)
        {
            throw new CMException(x, "cmStoreUnexpected");
        }
    }

    protected void release() throws CMException
    {
        release(true);
    }
    
    /**
     * bWorryAboutState false lets createContext release a displaced context whose map slot now
     * belongs to the new one. The map entry is removed before the mapping check, so even when the
     * check throws, the thread is no longer mapped.
     */
    private void release(boolean bWorryAboutState) throws CMException
    {
        if (bReleased_) return;
        
        if (assertThreadOwnership && Thread.currentThread() != getThread())
        {
            throw new IllegalStateException("Setting context state from other thread");
        }

        // remove works by thread, not by context: for a displaced context this removes its
        // replacement's entry, which createContext puts back.
        CMLockManagerContext mappedCtx = currentContexts_.remove(thread_);
        if (bWorryAboutState && (mappedCtx == null || mappedCtx != this))
        {
            throw new IllegalStateException("Attempt to release an unmapped CMLockManagerContext!");
        }
        
        try {
            // Without a handle there is nothing to free; bReleased_ then stays false and the
            // scheduler is not exited.
            if (lockHandlerHandle_ >= 0)
            {
                CMLockManager.getLockHandler().
                    LMReleaseHandle(lockHandlerHandle_);
                bReleased_ = true;
                sched_.exit(this);
            }
        }
        catch (CMLockHandlerDenied x)
        {
            CMIndications.logException(x);
            throw x;
        }
        catch (CMCacheException x)
        {
            throw new CMException(x, "cmStoreUnexpected");
        }
        // Runs only when no exception was thrown; it clears the handle and sets INACTIVE, which
        // decrements the executing count if the context was still EXECUTING.
        reset(); // context may be re-used
    }

    
    //-------------------------------------------------------------------------
    // timer utilities
    
    protected static long getSystemTicks()
    {
        // Wall-clock milliseconds, so a clock change can shift any elapsed value computed from it.
        try
        {
            return System.currentTimeMillis();  // this is in msec
        }
        catch (Exception x)
        {
            throw new RuntimeException(x.toString());
        }
    }
    protected static long getSystemTicksPerSec()
    {
        return 1000; // msec
    }
    
    /**
     * Resets the context to its inactive state, including the ticks
     */
    public void reset()
    {
        // The handle is dropped without freeing it, so calling reset on a live context leaves
        // freeing to the lock handler's side; release frees it before resetting.
        lockHandlerHandle_ = -1;
        // Goes through the checked setters, so reset obeys the same thread-ownership rule as they
        // do.
        setHasAcquiredLocks(false, false);
        setState(CMLockManagerState.INACTIVE);
        coarseLocking_ = false;
        currentLockType_ = -1; // invalid
        // Runs after setHasAcquiredLocks, so timer values left by that call are also cleared.
        resetTimers();
        debugPaths_ = null;
        lockAttempts_ = 0;
        disableRelease_ = false;
        analysis_ = null;
        deniedObject_ = null;
    }

    //-------------------------------------------------------------------------
    // diagnostic behaviour support
    
    /**
     * Returns the current LockType
     */
    public int getCurrentLockType()
    {
        return currentLockType_;
    }
    
    /**
     * Set the current LockType
     */
    public void setCurrentLockType(int type)
    {
        currentLockType_ = type;
    }
    
    public boolean isCurrentLockTypeExclusive()
    {
    	// Exclusivity is decided by CMLockManager from the stored type; -1 is passed through as
    	// is.
    	return CMLockManager.lockTypeIsExclusive(currentLockType_);
    }
    
    
    public void setDisableRelease(boolean bDisable)
    {
        disableRelease_ = bDisable;
    }
    public boolean getDisableRelease()
    {
        return disableRelease_;
    }
    
    public void setCoarseLocking(boolean flag)
    {
        // Same ownership rule as setState, but applied even when thread_ is null.
        if (assertThreadOwnership && Thread.currentThread() != getThread())
        {
            throw new IllegalStateException("Setting context state from other thread");
        }
        if (coarseLocking_ != flag)
        {
            if (coarseLocking_ == false && flag == true)
                incrTotalCoarseContextsCreatedCount();
            coarseLocking_ = flag;
        }
    }
    
    
    //-------------------------------------------------------------------------
    /**
     * Resets the ticks
     */
    public void resetTimers()
    {
        ticksWaiting_       = 0;
        ticksAcquired_      = 0;
        startAcquired_      = 0;
        
        startTime_          = 0;
        ticksExecuting_     = 0;
    }

    //-------------------------------------------------------------------------
    /**
     * Starts the "Acquired" timer
     */
    
    public void startAcquiredTimer()
    {
        startAcquired_ = getSystemTicks();
    }
    //-------------------------------------------------------------------------
    /**
     * Stops the "Acquired" timer
     */
    public void stopAcquiredTimer()
    {
        // Stores a fixed duration, for example start 10000 and stop 10750 give 750, which
        // getTicksSinceAcquired then returns instead of a running value.
        ticksAcquired_ = getSystemTicks() - startAcquired_;
    }
    //-------------------------------------------------------------------------
    /**
     * Starts the "Execute" timer
     */
    public void startExecuteTimer()
    {
        startTime_ = getSystemTicks();
    }
    //-------------------------------------------------------------------------
    /**
     * Stops the "Execute" timer
     */
    public void stopExecuteTimer()
    {
        // Fixes the execute duration the same way, for getTicksExecuted to report.
        ticksExecuting_ = getSystemTicks() - startTime_;
    }
    /**
     * Suspend the lock manager context, and wake up after ticks
     * @param interval suspend time in milliseconds
     */
    public void suspend( long interval ) throws InterruptedException
    {
        // Trace parameters are only built when lock manager logging is on.
        if (CMIndicationGlobals.bLockManagerLogEnabled)
        {
            CMException.Parm threadParam = 
                new CMException.Parm("Thread", thread_.getName());
            CMIndications.CMTrace("cmLockManagerSuspendingThread",threadParam);
        }
        // The thread-local lockWait counter is timed around the whole wait; the finally block
        // stops it even if wait is interrupted.
        lockWaitTimer.start();
        try {
            long elapsed = 0;
            // wait needs this object's monitor; wakeup takes the same monitor to notify.
            synchronized(this)
            {
                long started = getSystemTicks();
                // Returns on notify, timeout or a spurious wakeup; an interval of 0 waits until
                // notified. Elapsed time adds up across calls: suspends of 250 and 400 ms leave
                // ticksWaiting_ at 650.
                wait(interval);
                elapsed = getSystemTicks() - started;
                ticksWaiting_ += elapsed;
            }
        } finally {
            lockWaitTimer.stop();
        }
        if (CMIndicationGlobals.bLockManagerLogEnabled)
        {
            CMException.Parm threadParam = 
                new CMException.Parm("Thread", thread_.getName());
            CMException.Parm waitedParam =
                new CMException.Parm("Waited", getTimeWaitedString());
            CMIndications.CMTrace("cmLockManagerResumingThread",
                threadParam, waitedParam);
        }
    }
    /**
     * notify wakes one thread waiting in suspend on this context; nothing is recorded if no thread
     * is waiting, so a later suspend still waits its full interval.
     */
    public void wakeup()
    {
        if (CMIndicationGlobals.bLockManagerLogEnabled)
        {
            CMException.Parm threadParam = 
                new CMException.Parm("Thread", thread_.getName());
            CMIndications.CMTrace("cmLockManagerNotifyThread",
                threadParam);
        }
        synchronized(this)
        {
            notify();
        }
    }
    /**
     * Obtain waiting ticks (number of system intervals) so far
     */
    public long getTicksWaited()
    {
        return ticksWaiting_;
    }
    /**
     * Obtain waiting time (long int seconds) so far
     */
    public long getTimeWaited()
    {
        // Integer division truncates: 1999 ms gives 1 second.
        return ticksWaiting_ / ticksPerSec_;
    }
    /**
     * Obtain waiting time (string seconds with millisecond resolution) so far
     */
    public String getTimeWaitedString()
    {
        return ticksToSeconds( ticksWaiting_ );
    }
    /**
     * Obtain ticks since acquired
     */
    public long getTicksSinceAcquired()
    {
        // if never acquired return 0 else elapsed time
        if (startAcquired_ == 0) return 0;
        // A stopped timer returns its fixed duration; otherwise the time since start is computed
        // live, e.g. start 20000 and now 20300 give 300.
        if (ticksAcquired_ != 0)
            return ticksAcquired_;
        else
            return getSystemTicks() - startAcquired_;
    }
    /**
     * Obtain since acquired time (long seconds)
     */
    public long getTimeSinceAcquired()
    {
        return getTicksSinceAcquired() / ticksPerSec_;
    }
    /**
     * Obtain since acquired time (string seconds with millisecond resolution)
     */
    public String getTimeSinceAcquiredString()
    {
        return ticksToSeconds( getTicksSinceAcquired() );
    }
    /**
     * Obtain ticks executed
     */
    public long getTicksExecuted()
    {
        // if never executed return 0 else elapsed time
        if (startTime_ != 0)
        {
            // Same rule as getTicksSinceAcquired, using the execute timer fields.
            if (ticksExecuting_ != 0)
                return ticksExecuting_;
            else
                return getSystemTicks() - startTime_;
        }
        else
            return 0;
    }
    /**
     * Obtain execution time (long seconds)
     */
    public long getTimeExecuted()
    {
        return getTicksExecuted() / ticksPerSec_;
    }
    /**
     * Obtain execution time (string seconds with millisecond resolution)
     */
    public String getTimeExecutedString()
    {
        return ticksToSeconds( getTicksExecuted() );
    }
    /**
     * Formats to at most three decimals without trailing zeros: 1234 gives "1.234", 1500 gives
     * "1.5" and 0 gives "0".
     */
    private String ticksToSeconds( long ticks )
    {
        DecimalFormat formatter = new DecimalFormat( "0.###" );
        double numSeconds = (double)ticks / (double)ticksPerSec_;
        return formatter.format(numSeconds);
    }
    public boolean isExecuting()
    {
        return state_ == CMLockManagerState.EXECUTING;
    }
    public boolean isWaiting()
    {
        return state_ == CMLockManagerState.WAITING;
    }
    public boolean isInactive()
    {
        return state_ == CMLockManagerState.INACTIVE;
    }

    //-------------------------------------------------------------------------
    public StringBuffer toPerfConsole(StringBuffer sb)
    {
        // Appends to the caller's buffer and returns the same buffer so calls can be chained.
        sb.append("    Context: ").append(thread_.getName());
        sb.append(" state=").append(state_);
        sb.append(" handle=").append(lockHandlerHandle_);

        sb.append(" LOCKS=[");
        sb.append(" type:").append(CMLockManager.getLockTypeString(currentLockType_));
        sb.append(" ").append( bHasAcquiredLocks_ ? "ACQUIRED" : "not-acquired");
        sb.append(" ").append( coarseLocking_ ? "COARSE" : "fine");
        sb.append(" ").append( hasExclusiveLocks_ ? "EXCLUSIVE" : "shared");
        sb.append("]");

        sb.append(" waited=").append(getTimeWaitedString());
        sb.append(" attempts=").append(lockAttempts_);
        sb.append(" ").append( bReleased_ ? "RELEASED" : "");
        
        // A null list prints nothing, an empty list prints "No paths", and otherwise each path
        // gets its own line with no newline after the last one.
        if (debugPaths_ != null)
        {
            sb.append("\n");
            if (debugPaths_.size() == 0)
            {
                sb.append("        No paths");
            }
            else
            {
                for (int i = 0; i < debugPaths_.size(); i ++)
                {
                    sb.append("        Path=" + debugPaths_.get(i));
                    if (i + 1 < debugPaths_.size())
                        sb.append("\n");
                }
            }
        }
        return sb;
    }
    //-------------------------------------------------------------------------
    // extras
    @Override
    public String toString()
    {
        CMExecutionContext.get();

        StringBuffer sb = new StringBuffer();
        sb.append(thread_.getName());
        sb.append(":state=" + state_);
        sb.append(":handle=");
        sb.append(lockHandlerHandle_);
        sb.append(":coarseLocking=");
        sb.append(coarseLocking_);
        sb.append(":hasExclusiveLocks=");
        sb.append(hasExclusiveLocks_);
        sb.append(":executed=");
        sb.append(getTimeExecutedString());
        sb.append(":waited=");
        sb.append(getTimeWaitedString());
        sb.append(":attempts=");
        sb.append(lockAttempts_);
        // The denied object is only meaningful while waiting, so it is omitted in other states.
        if (isWaiting())
        {
            sb.append(":deniedObject=").append(deniedObject_);
        }
        if (ipfOp_ != null)
            sb.append(":ipfOp="+ipfOp_);
        if (ipfPath_ != null)
            sb.append(":ipfPath="+ipfPath_);
        
        // Diagnostic info recorded by Debug_AddPath
        if (debugPaths_ != null)
        {
            // Null entries are skipped but keep their index, so a list of null and "a" prints only
            // ":path1=a".
            for (int i = 0; i < debugPaths_.size(); i ++)
            {
                String debugPath = debugPaths_.get(i);
                if (debugPath != null)
                {
                    sb.append(":path").append(i).append("=").append(debugPath);
                }
            }
        }
        
        
        return sb.toString();
    }
    
    /**
     * Writes one context element; thread name, path and denied object are escaped through
     * XMLUtils, and the attached analysis, if any, is nested inside before the stream is flushed.
     */
    public void outputStateXML(CMIndentedPrintStream out)
    {
        out.println("<context>");
        out.indent();
        
        out.println("<handle>"+lockHandlerHandle_+"</handle>");
        out.println("<thread>"+XMLUtils.escape(thread_.getName(), false)+"</thread>");
        out.println("<state>"+state_+"</state>");
        out.println("<operation>"+ipfOp_+"</operation>");
        out.println("<path>"+XMLUtils.escape(ipfPath_, false)+"</path>");
        out.println("<executed>"+getTimeExecutedString()+"</executed>");
        out.println("<waited>"+getTimeWaitedString()+"</waited>");
        out.println("<held>"+getTimeSinceAcquiredString()+"</held>");
        out.println("<attempts>"+lockAttempts_+"</attempts>");
        if (isWaiting())
        {
            out.println("<deniedObject>" + (deniedObject_ == null ? null : XMLUtils.escape(deniedObject_, false)) + "</deniedObject>");
        }
        
        CMLockAnalysis analysis = getAnalysis();
        if (analysis != null)
        {
            analysis.outputStateXML(out);
        }

        out.unindent();
        out.println("</context>");
        
        out.flush();
    }
    
    //-------------------------------------------------------------------------
    // accessors for the per-thread context map
    protected static CMLockManagerContext getContext()
    {
        // Returns null when the calling thread has no mapped context.
        Thread currentThread = Thread.currentThread();
        return currentContexts_.get(currentThread);
    }
    
    
    /**
     * There exists only one CMLockManagerContext allocated
     * to a thread at a given time within a process.
     * This is used to share a lock manager context between operations in the same thread.
     */
    protected static CMLockManagerContext createContext()
            throws CMException
    {
        // Binds the context to the calling thread with ownership checks turned on.
        return createContext(Thread.currentThread(), true);
    }
    static CMLockManagerContext createContext(Thread thread, boolean assertThreadOwnership)
            throws CMException
    {
        // Only one context is kept per thread; a context still mapped
        // for the thread is replaced and released.
        
        CMLockManagerContext ctxNEW = null;
        CMLockManagerContext ctxEXISTING = null;
        // The new context is mapped before the old one is released, so the thread is never left
        // without a mapped context.
        ctxNEW = new CMLockManagerContext(thread, assertThreadOwnership);
        ctxEXISTING = currentContexts_.put(thread, ctxNEW);
        if (ctxEXISTING != null)
        {
            if (CMLockManager.DebugToConsole())
            {
                StringBuffer sb = new StringBuffer(200);
                sb.append("LM: create context: unexpected context remains in map: ");
                ctxEXISTING.toPerfConsole(sb);
            }
        }
        // Releasing the displaced context removes the thread's entry, which by then points at
        // ctxNEW; the finally block restores that mapping even if the release throws.
        if (ctxEXISTING != null)
        {
            // protective release of the replaced context
            try
            {
                ctxEXISTING.release(false); // its map entry was already replaced
            }
            finally
            {
                currentContexts_.put(thread, ctxNEW);
            }
        }
        // Allocates the handle and enters the scheduler; if this throws, ctxNEW stays mapped
        // without a handle.
        ctxNEW.getHandle(); // force handle to alloc
        return ctxNEW;
    }
    public static Iterator<CMLockManagerContext> getContextIterator()
    {
        // Iterates the values of a ConcurrentHashMap, so it does not throw
        // ConcurrentModificationException while contexts are added or released, but it may miss
        // changes made during iteration.
        return currentContexts_.values().iterator();
    }
    public static int getNumWaitingContexts()
    {
        // The count is a snapshot; states can change while the map is being walked.
        int nWaiting = 0;
        Iterator<CMLockManagerContext> iter = getContextIterator();
        while (iter.hasNext())
        {
            CMLockManagerContext ctx = iter.next();
            if (ctx.getState() == CMLockManagerState.WAITING)
                nWaiting ++;
        }
        return nWaiting;
    }
    public static int getContextCount()
    {
        return currentContexts_.size();
    }
    
    //-------------------------------------------------------------------------
    // Current state/status of the locking behaviour (not policies)
    
    public boolean isReleased()
    {
        return bReleased_;
    }
    /**
     * Whether or not the current context uses coarse locking
     */
	public boolean hasCoarseLocking() {
		return coarseLocking_;
	}
	
	/**
	 * Sets whether or not this context has acquired locks
	 */
	public void setHasAcquiredLocks(boolean bAcquired, boolean bExclusive)
	{
	    // Unlike setCoarseLocking, the check is skipped when no thread is bound.
	    if (assertThreadOwnership && getThread() != null && 
	        	Thread.currentThread() != getThread())
	    {
	    	throw new IllegalStateException("Setting context state from other thread");
	    }
		// The acquired timer starts only on a false-to-true change, so changing only exclusivity
		// while locks are held keeps the original start time.
		if (bHasAcquiredLocks_ == false && bAcquired == true)
		{
			startAcquiredTimer();
		}
		if (bHasAcquiredLocks_ != bAcquired ||
			hasExclusiveLocks_ != bExclusive)
		{
			bHasAcquiredLocks_ = bAcquired;
			hasExclusiveLocks_ = bExclusive;
		}
	}

	/**
	 * Whether or not the current context has acquired locks
	 */
	public boolean hasAcquiredLocks()
	{
		return bHasAcquiredLocks_;
	}
	
	//-------------------------------------------------------------------------
	// analysis of lock/wait activity
	
	public void setAnalysis(CMLockAnalysis analysis)
	{
	    analysis_ = analysis;
	}
	public CMLockAnalysis getAnalysis()
	{
	    return analysis_;
	}

	//-------------------------------------------------------------------------
	// record paths - debug utility.
	
    public void Debug_AddPath(String sPath)
	{
	    // The list is created lazily; duplicates are kept, and reset drops the list.
	    if (debugPaths_ == null)
	        debugPaths_ = new ArrayList<String>();
	    debugPaths_.add(sPath);
	}
	/**
	 * Whether or not the current context has acquired exclusive locks
	 */
	public boolean hasExclusiveLocks()
	{
		return hasExclusiveLocks_;
	}
    
	public void setDeniedObject(String objectPath)
	{
	    // Stored as given, including null; it is reported only while the context is WAITING.
	    deniedObject_ = objectPath;	
	}	

}
