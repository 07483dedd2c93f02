/*
 * Wraps an AAA delegate in a reflection InvocationHandler that checks for cancel or timeout, then
 * traces, counts and times each call before forwarding it. The first constructor call runs init,
 * which copies into static flags whether start/finish tracing and the query-duration counter are
 * enabled. isRequired lets callers decide whether wrapping is needed at all. invoke picks a perf
 * counter by method name, starts it, and times the reflective call on the thread-local IN_CAM
 * timer. It raises a duration alarm when a threshold is configured and stops the counter in
 * finally, whether the call returns or throws.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.CMPerfAlarm;
import com.norbevia.perfMonitor.PerfContext;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CMAAAProxy extends CMIndicationsProxyBase implements InvocationHandler
{

    private static final PerfTimer IN_CAM = PerfMonitor.getThreadLocalTimer("com.norbevia.cm.function.inCAM", "The count and the time spent in CAM", 5);
    /**
     * Once true, later constructors skip init, so the tracing and counter flags stay as they were
     * first read unless init is called directly.
     */
    private static boolean g_bInit = false;
    private static boolean g_bLogCalls = false;
    private static boolean g_bLogCallDuration = false;

    public CMAAAProxy(Object o)
    {
        super(o);
        if (!g_bInit) init();
    }

    public static void init()
    {
        g_bInit = true;
        if (CMIndications.CMMessageEnabled("cmTrcAMCallStart")) g_bLogCalls = true;

        if (CMPerfIndications.CounterEnabled(CMPerfIndications.CTR_PERF_CM_CAM_QUERY_CALL))
            g_bLogCallDuration = true;
    }


    /**
     * True when tracing, perf debugging, benchmarking, a positive alarm threshold or the
     * max-execution timeout is on. The timeout case counts because invoke runs
     * checkCancelOrTimeOut before every forwarded call.
     */
    public static boolean isRequired()
    {
        boolean bRet = false;
        if (g_bLogCalls || g_bLogCallDuration || CMPerfIndications.debugPerf() ||
            AdvancedSettings.CMSERVERBENCHMARKING || (AdvancedSettings.CMAAA_PERFALARM_THRESHOLD > 0)
            || AdvancedSettings.ENABLEMAXEXECUTIONTIMEOUT)
        {
            bRet = true;
        }

        return bRet;
    }

    public Object invoke(Object proxy, Method meth, Object[] args)
        throws Throwable
    {
        // Checked before anything else, so a cancel or timeout is noticed before the AAA delegate
        // is entered or any counter is started.
        CMExecutionContext.checkCancelOrTimeOut();

        Object oReturn = null;
        String sFuncName = null;
        boolean bLogStuff = false;
        boolean bLogCalls = g_bLogCalls;
        if (g_bLogCalls || g_bLogCallDuration)
        {
            sFuncName = meth.getName();
            // Succeeded and Failed are never traced: for them bLogStuff stays false, so bLogCalls
            // is cleared below even when g_bLogCalls is set.
            if (!sFuncName.equals("Succeeded") && !sFuncName.equals("Failed"))
            {
                bLogStuff = true;
            }
        }


        if (!bLogStuff) bLogCalls = false;

        if (bLogCalls) CMIndications.CMTrace("cmTrcAMCallStart", new CMException.Parm[]{new CMException.Parm("FuncName", sFuncName)});

        // Defaults to the other-call counter. For example, a call to CheckAccess or
        // BulkCheckAccess switches it to CTR_PERF_CM_CAM_CHECK_CALL, and that same index is passed
        // to StopCounter in finally.
        int perfIndication = CMPerfIndications.CTR_PERF_CM_CAM_OTHER_CALL;
        try
        {
            try
            {
                if (meth.getName().equals("Search"))
                {
                    perfIndication = CMPerfIndications.CTR_PERF_CM_CAM_QUERY_CALL;
                }
                else if (meth.getName().equals("BulkCheckAccess") || meth.getName().equals("CheckAccess"))
                {
                    perfIndication = CMPerfIndications.CTR_PERF_CM_CAM_CHECK_CALL;
                }
                else if (meth.getName().equals("Authenticate"))
                {
                    perfIndication = CMPerfIndications.CTR_PERF_CM_CAM_AUTHENTICATE_CALL;
                }

                // The start context is built without arguments, while the stop context in finally
                // includes the String and Integer arguments.
                CMPerfIndications.StartCounter(perfIndication, getContext("AAA", meth, null));

                PerfTimer timer = PerfContext.get().getTimer(IN_CAM, CMAAAProxy.class, meth);
                timer.start();
                oReturn = meth.invoke(delegate, args);
                long nOpDuration = timer.stop();
                if (bLogCalls) CMIndications.CMTrace("cmTrcAMCallFinish", new CMException.Parm[]{new CMException.Parm("FuncName", sFuncName)});

                // The alarm is checked only after a normal return, using the value returned by
                // timer.stop(); a zero or negative threshold disables it.
                if (AdvancedSettings.CMAAA_PERFALARM_THRESHOLD > 0)
                {
                    CMPerfAlarm.alarmMillisDurationArgs(nOpDuration, AdvancedSettings.CMAAA_PERFALARM_THRESHOLD, "AAA", meth.getName(), args);
                }

                return oReturn;
            }
            catch (InvocationTargetException ex)
            {
                if (bLogCalls) CMIndications.CMTrace("cmTrcAMCallException", new CMException.Parm[]{new CMException.Parm("FuncName", sFuncName), new CMException.Parm("Exception", ex.getTargetException().toString())});
                // Rethrows the delegate's own exception instead of the reflective wrapper, after
                // an optional trace; the finally block still stops the counter.
                throw ex.getTargetException();
            }
        }
        finally
        {
            CMPerfIndications.StopCounter(perfIndication, getContext("AAA", meth, args));
        }
    }



}
