package com.norbevia.cm.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The purpose of this class is to expose an invoke method that throws the exceptions thrown by the method being
 * invoked rather than the reflection specific InvocationTargetException.
 */
public class CMMethodInvoker
{
    protected Object object_;
    protected Method method_;
    protected Object[] args_;

    /**
     * Constructor
     * 
     * @param instance
     *            The object on which the method should be invoked.
     * @param method
     *            The method to invoke
     * @param args
     *            The arguments to pass to the method.
     */
    public CMMethodInvoker(Object instance, Method method, Object[] args)
    {
        method_ = method;
        object_ = instance;
        args_ = args;
    }

    /**
     * This method simply invokes the method specified in the constructor with the arguments specified in the constructor. However, this method
     * unwraps any InvocationTargetException and re-throws the target.
     * 
     * @return Object - the value returned from the method that was called.
     */
    public Object invoke() throws Throwable
    {
        try
        {
            // A null instance works for static methods, as Method.invoke allows.
            return method_.invoke(object_, args_);
        }
        catch (InvocationTargetException ex)
        {
            // Rethrowing the target exception means callers see the invoked method's own exception
            // type instead of InvocationTargetException.
            throw ex.getTargetException();
        }
    }

}
