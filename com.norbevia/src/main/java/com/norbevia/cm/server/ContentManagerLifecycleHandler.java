/*
 * Adapts the host engine's lifecycle callbacks to the static ContentManager methods, wrapping each
 * call between CMExecutionContext.setUp and tearDown. tearDown runs in a finally block, so the
 * context is removed even when the wrapped call throws. The handler keeps no state; invokeImpl and
 * compose_impl have empty bodies.
 */
package com.norbevia.cm.server;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * When running in a BI server, this is the point of entry for
 * the Content Manager lifecycle hooks (start, stop, suspend, resume,
 * configuration and notification that all services have started).
 */
public class ContentManagerLifecycleHandler extends BasicHandler
{
	// tracing
    final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(
    		ContentManagerLifecycleHandler.class.getName());
    
    /**
     * Empty body: invoking this handler with a message has no effect.
     */
    public void invokeImpl(MessageContext mc) throws PogoException 
    {
    }
    
    public void compose_impl(PogoEngine engine) throws PogoException 
    {
    }

    public ContentManagerLifecycleHandler() {
        // Passes a null logger to BasicHandler; the second constructor lets a subclass supply its
        // own.
        super(null);
    }
    
    public ContentManagerLifecycleHandler(Logger subclass_cat) {
        super(subclass_cat);
    }
    
    public void start()
    {
    	try
    	{
    		// The context must exist before ContentManager.start() runs and is removed afterwards
    		// whatever the outcome.
    		CMExecutionContext.setUp();
    		
    		ContentManager.start();
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
    
    public void stop()
    {
    	try
    	{
    		CMExecutionContext.setUp();
    		
    		ContentManager.stop();
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
    
    public void suspend(boolean immediately)
    {
    	try
    	{
    		CMExecutionContext.setUp();

    		// ContentManager.suspend() takes no arguments, so the immediately flag is not passed
    		// on.
    		ContentManager.suspend();
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
    
    public void resume()
    {
    	try
    	{
    		CMExecutionContext.setUp();
    		
    		ContentManager.resume();
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
    
    public void allServicesStarted()
    {
    	try
    	{
    		CMExecutionContext.setUp();
    		ContentManager.allServicesStarted();
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
    
    public void reconfigure(Configuration configuration)
    {
    	try
    	{
    		CMExecutionContext.setUp();
    		
    		// A null configuration skips the call, though the context is still set up and torn
    		// down.
    		if(configuration != null)
    			ContentManager.reconfigure(configuration);
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
    
    public void configure(Configuration configuration)
    {
    	try
    	{
    		CMExecutionContext.setUp();
    		
    		if(configuration != null)
    			ContentManager.configure(configuration);
    	}
    	finally
    	{
    		CMExecutionContext.tearDown();
    	}
    }
} // end class ContentManagerLifecycleHandler
