package com.norbevia.cm.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
* <p>This implements the ServletContextListener so can know when a servlet context,
* application, has started or stopped.
*/
public class CMServletContextListener implements ServletContextListener
{
	
	public CMServletContextListener()
	{
		// This output goes to standard out rather than to CM logging, so it appears in the
		// container console.
		System.out.println("CM CONTEXT LISTENER CREATED");
	}
	
	public void contextInitialized(ServletContextEvent event)   {
		reportEvent(event, "CONTEXT INITIALIZED");        
    }

    public void contextDestroyed(ServletContextEvent event)   {
    	reportEvent(event, "CONTEXT DESTROYED");
    }
    
    private void reportEvent(ServletContextEvent event, String sContext) {
    	// Get the ServletContext.
    	ServletContext ctx = event.getServletContext();
        
    	// Display the servlet context name.
    	String sServletContextName = ctx.getServletContextName();
    	System.out.println(sContext + " ServletContextName:" + sServletContextName);
    }

}
