/*
 * Times every call forwarded to a delegate under one named timer from the current PerfContext,
 * with each instance choosing plain or detailed benchmarking. makeProxy builds a
 * java.lang.reflect.Proxy for a single interface, using the thread's context class loader and this
 * object as handler. isRequired and isDetailedRequired report whether the matching benchmarking
 * setting is on and the current context is recording.
 */
package com.norbevia.cm.indications;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.perfMonitor.PerfContext;
import com.norbevia.perfMonitor.PerfTimer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CMPerfProxy implements InvocationHandler
{

    protected Object delegate_;
    protected String key_;
    /**
     * Chooses the setting that turns timing on: detailed instances are timed only under
     * CMSERVERBENCHMARKINGDETAILED, others only under CMSERVERBENCHMARKING.
     */
    protected boolean bDetailed_;

    public CMPerfProxy(Object o, String key, boolean bDetailed)
    {
        delegate_ = o;
        key_ = key;
        bDetailed_ = bDetailed;
    }

    public static boolean isRequired()
    {
        boolean bRet = false;
        if (AdvancedSettings.CMSERVERBENCHMARKING && PerfContext.get().isRecording())
        {
            bRet = true;
        }

        return bRet;
    }

    public static boolean isDetailedRequired()
    {
        boolean bRet = false;
        if (AdvancedSettings.CMSERVERBENCHMARKINGDETAILED && PerfContext.get().isRecording())
        {
            bRet = true;
        }

        return bRet;
    }

    public Object makeProxy(Class ifClass)
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return Proxy.newProxyInstance(cl, new Class[]{ifClass}, this);
    }

    public Object invoke(Object proxy, Method meth, Object[] args)
        throws Throwable
    {
        PerfTimer timer = null;

        // Settings are read on every call, so timing follows their current values. When timing is
        // off, timer stays null and finally skips the stop.
        if ((AdvancedSettings.CMSERVERBENCHMARKING && !bDetailed_) ||
            (AdvancedSettings.CMSERVERBENCHMARKINGDETAILED && bDetailed_))
        {
            timer = PerfContext.get().getTimer(key_);
            timer.start();
        }

        try
        {
            // InvocationTargetException is unwrapped here, so a delegate's exception reaches
            // callers as thrown.
            return meth.invoke(delegate_, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getTargetException();
        }
        finally
        {
            // Stopping in finally means calls that throw are timed as well.
            if (timer != null)
            {
                timer.stop();
            }
        }
    }

}
