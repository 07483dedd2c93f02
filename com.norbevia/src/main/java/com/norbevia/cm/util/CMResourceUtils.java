package com.norbevia.cm.util;

import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cm.util.resource.ThreadContextResourceLoader;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class CMResourceUtils
{
    private static CMResourceLoader singleton;
    
    /**
     * Sets up the resource loader when the class is loaded. The work is delegated to
     * initialize() so that it can be run again later to reset the resource loader.
     */
    static
    {
        // Whether a servlet context exists is fixed at class load time. Call initialize() again to
        // rebuild the loader once the context is available.
        initialize();
    }

    /**
     * Returns a resource loader that can be used for loading resources.
     */
    public static CMResourceLoader getResourceLoader()
    {
        return singleton;
    }
    
    public static void initialize()
    {
        CMResourceLoader loader = null;
        
        ServletContext context = getServletContext();
        if ( context != null )
        {
            // The method is looked up by reflection so that containers whose ServletContext does
            // not have getResourcePaths still work.
            if ( servletHasGetResourcePathsAPI() )
            {
                loader = new Servlet2dot3ResourceLoader( context );
            }
            else
            {
                loader = new Servlet2dot0ResourceLoader( context );
            }
        }
        else
        {
            // Without a servlet context, resources come from the thread context class loader.
            loader = new ThreadContextResourceLoader();
        }
        
        // we wrap the loader with the "edition aware" resource loader...
        singleton = new EditionAwareResourceLoader( loader );
    }
    
    private static ServletContext getServletContext()
    {
        ContentManager cm = ContentManager.getInstance();
        // Each link can be null before the server is fully set up, so each step is checked.
        ServletConfig config = cm != null ? cm.getServletConfig() : null;
        return config != null ? config.getServletContext() : null;
    }
    
    private static boolean servletHasGetResourcePathsAPI()
    {
        try
        {
            Class<?> [] params = { String.class };
            ServletContext.class.getMethod( "getResourcePaths", params );
            return true;
        }
        catch ( NoSuchMethodException e )
        {
            return false;
        }
    }
    
    public static void setResourceLoader( CMResourceLoader resourceLoader )
    {
        // This replaces the loader without wrapping it, and a later initialize() will overwrite
        // it.
        singleton = resourceLoader;
    }
}
