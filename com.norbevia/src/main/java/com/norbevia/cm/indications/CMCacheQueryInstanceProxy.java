/*
 * Instruments a cache query instance in the same way the cache proxy instruments the cache. Each
 * call is checked for cancel or timeout and then forwarded by reflection. The other-enter counter
 * and the shared CMCacheProxy.IN_CACHE timer apply only to native JNI methods of a
 * CMCacheQueryInstanceImpl delegate. Finalization releases the wrapped implementation, which ties
 * its lifetime to garbage collection of this handler.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheImpl;
import com.norbevia.cm.store.CMCacheQueryInstanceImpl;
import com.norbevia.perfMonitor.PerfTimer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CMCacheQueryInstanceProxy extends CMIndicationsProxyBase implements InvocationHandler
{
    /**
     * Set only when the delegate is a CMCacheQueryInstanceImpl; both native-method detection and
     * the release in finalize depend on it.
     */
    private CMCacheQueryInstanceImpl impl_ = null;
    private static boolean g_bInit = false;
    private static final boolean bAudit = false;
    private Thread owner_ = null;
    private String ownerStack_ = null;

    public CMCacheQueryInstanceProxy(Object o)
    {
        super(o);
        if (!g_bInit) init();
        if (o instanceof CMCacheQueryInstanceImpl) impl_ = (CMCacheQueryInstanceImpl) o;
    }

    public static void init()
    {
        if (!g_bInit)
        {
            g_bInit = true;
        }
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();
        // release is called whether or not the instance is still valid; the validity check only
        // gates the ownership warning.
        if (impl_ != null)
        {
            if (impl_.isValid())
            {
                Thread t = Thread.currentThread();
                // the owner is only known when it was recorded
                if (owner_ != null && t != owner_)
                {
                    System.err.println("[CM AUDIT WARNING: Resources]: CMCacheQueryInstanceImpl " +
                                       "created by " + owner_.getName() + " but released by " + t.getName());
                    System.err.println("\tWHERE: " + ownerStack_);
                }
            }
            impl_.release();
        }
    }

    public Object invoke(Object proxy, Method meth, Object[] args)
        throws Throwable
    {
        CMExecutionContext.checkCancelOrTimeOut();

        int nPerfCounterIdx = CMPerfIndications.CTR_PERF_CM_CACHE_OTHER_ENTER;
        String sContext = null;

        boolean bNativeMethod = false;

        try
        {
            Object oReturn = null;

            if (impl_ != null)
            {
                if (CMCacheImpl.isNativeJNIMethod(meth.getName())) bNativeMethod = true;
            }

            // The counter index is never changed here, so every native call on a query instance is
            // counted as an other-enter call, including query work.
            if (bNativeMethod)
            {
                if (CMPerfIndications.CounterEnabled(nPerfCounterIdx))
                {
                    sContext = getContext("CACHE", meth, args);
                    CMPerfIndications.StartCounter(nPerfCounterIdx, sContext);
                }
            }

            // Shares the cache proxy's timer, so time spent in query instances adds to the same
            // inCache total as time spent in the cache.
            PerfTimer timerInCache = CMCacheProxy.IN_CACHE;

            if (bNativeMethod) timerInCache.start();
            oReturn = meth.invoke(delegate, args);
            if (bNativeMethod) timerInCache.stop();

            return oReturn;
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the reflective exception so callers see the query instance's own exception.
            throw ex.getTargetException();
        }
        finally
        {
            if (bNativeMethod)
            {
                CMPerfIndications.StopCounter(nPerfCounterIdx, sContext);
            }
        }
    }
}
