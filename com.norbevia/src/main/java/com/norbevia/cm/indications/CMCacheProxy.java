/*
 * Wraps a CMCache in an invocation handler that checks for cancel or timeout, then forwards each
 * call by reflection. Perf counters, the shared IN_CACHE timer, the benchmark timer and the
 * duration alarm apply only when the delegate is a CMCacheImpl and it reports the called method as
 * a native JNI method. Any CMCacheQueryInstanceImpl returned by a call is itself wrapped in a
 * CMCacheQueryInstanceProxy, so work on query results is instrumented as well. If building that
 * wrapper fails, the raw result is returned. isRequired reports whether any of this
 * instrumentation is switched on.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheImpl;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMCacheQueryInstanceImpl;
import com.norbevia.cm.util.CMPerfAlarm;
import com.norbevia.perfMonitor.PerfContext;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CMCacheProxy extends CMIndicationsProxyBase implements InvocationHandler
{
    private static boolean g_bInit = false;

    /**
     * Public so that CMCacheQueryInstanceProxy times its native calls on this same timer. Unlike
     * the AAA timer, it comes from PerfMonitor.getTimer rather than from a thread-local timer.
     */
    public static final PerfTimer IN_CACHE = PerfMonitor.getTimer("com.norbevia.cm.function.inCache", "The count and the time spent in Cache", 5);

    /**
     * Non-null only when the wrapped cache is a CMCacheImpl. Otherwise no call is treated as
     * native, so nothing is counted or timed.
     */
    CMCacheImpl baseCacheImpl = null;

    public CMCacheProxy(CMCache o)
    {
        super(o);
        if (!g_bInit) init();
        if (o instanceof CMCacheImpl) baseCacheImpl = (CMCacheImpl) o;
    }

    public static void init()
    {
        if (!g_bInit)
        {
            g_bInit = true;
        }
    }

    public static boolean isRequired()
    {
        boolean bRet = false;
        if (CMIndicationGlobals.bCache_TraceCalls || CMPerfIndications.debugPerf() ||
            AdvancedSettings.CMSERVERBENCHMARKING ||
            (AdvancedSettings.CMCACHE_PERFALARM_THRESHOLD > 0) ||
            AdvancedSettings.ENABLEMAXEXECUTIONTIMEOUT)
        {
            bRet = true;
        }

        return bRet;
    }

    public Object invoke(Object proxy, Method meth, Object[] args)
        throws Throwable
    {
        CMExecutionContext.checkCancelOrTimeOut();

        // Fetched on every call but started and stopped only for native calls while server
        // benchmarking is on.
        PerfTimer timer = PerfContext.get().getTimer(CMCacheProxy.class, meth);
        int nPerfCounterIdx = CMPerfIndications.CTR_PERF_CM_CACHE_OTHER_ENTER;
        String sContext = null;

        boolean bNativeMethod = false;

        try
        {
            Object oReturn = null;

            if (baseCacheImpl != null)
            {
                if (CMCacheImpl.isNativeJNIMethod(meth.getName())) bNativeMethod = true;
            }

            // executeQuery switches to the query counter, but that counter is only started if the
            // method is also native.
            if (meth.getName().equals("executeQuery"))
            {
                nPerfCounterIdx = CMPerfIndications.CTR_PERF_CM_CACHE_QUERY_ENTER;
            }

            if (bNativeMethod)
            {
                // sContext stays null when the counter is disabled, and StopCounter in finally
                // then receives that null.
                if (CMPerfIndications.CounterEnabled(nPerfCounterIdx))
                {
                    sContext = getContext("CACHE", meth, args);
                    CMPerfIndications.StartCounter(nPerfCounterIdx, sContext);
                }
            }

            if (bNativeMethod)
            {
                IN_CACHE.start();
                if (AdvancedSettings.CMSERVERBENCHMARKING) timer.start();
            }

            oReturn = meth.invoke(delegate, args);

            if (bNativeMethod)
            {
                long nOpDuration = IN_CACHE.stop();
                if (AdvancedSettings.CMSERVERBENCHMARKING) timer.stop();

                if (AdvancedSettings.CMCACHE_PERFALARM_THRESHOLD > 0)
                {
                    CMPerfAlarm.alarmMillisDurationArgs(nOpDuration, AdvancedSettings.CMCACHE_PERFALARM_THRESHOLD, "CMCache", meth.getName(), args);
                }
            }

            // Query results are wrapped through the CMCacheQueryInstance class loader, so the
            // returned proxy implements that interface and its own native calls get counted.
            if (oReturn instanceof CMCacheQueryInstanceImpl)
            {
                CMCacheQueryInstance realCQI = (CMCacheQueryInstanceImpl) oReturn;
                ClassLoader cl = null;
                Class clsQueryInstance = null;

                try
                {
                    CMCacheQueryInstanceProxy handler = new CMCacheQueryInstanceProxy(realCQI);
                    clsQueryInstance = CMCacheQueryInstance.class;

                    cl = clsQueryInstance.getClassLoader();

                    CMCacheQueryInstance proxyCQI = (CMCacheQueryInstance)Proxy.newProxyInstance(cl,
                                                                                                 new Class[]{
                                                                                                     clsQueryInstance},
                                                                                                 handler);

                    oReturn = proxyCQI;
                }
                catch (Exception ex)
                {
                    System.out.println("CM INTERNAL ERROR: Unable to create proxy for " +
                                       "CMCacheQueryInstance object. Will use original object.  " +
                                       "Execution continues.");
                    ex.printStackTrace(System.out);
                }
            }

            return oReturn;
        }
        catch (InvocationTargetException ex)
        {
            // Unwraps the reflective exception so callers see what the cache itself threw; finally
            // still stops a started counter.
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
