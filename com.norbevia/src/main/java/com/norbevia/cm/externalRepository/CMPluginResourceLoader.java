/*
 * Resolves plugin resource names against the /WEB-INF/repositories/ folder through the
 * application's resource loader, so a name n is read or listed as /WEB-INF/repositories/n.
 */
package com.norbevia.cm.externalRepository;

import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;

public class CMPluginResourceLoader implements IPluginResourceLoader {

    public InputStream getResourceInputStream( String resourceName )
    {
        // The loader is fetched on each call rather than held in a field, so this class keeps no
        // state of its own.
        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        return resourceLoader.getResourceInputStream( "/WEB-INF/repositories/" + resourceName );
    }

    public String[] listResourceNames( String resourceName )
    {
        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        return resourceLoader.listResourceNames( "/WEB-INF/repositories/" + resourceName );
    }
}
