/*
 * Supplies the class loader that loaded this class as the loader the resource-loading base uses.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.util.resource.AbstractResourceLoader;

public class ClassContextResourceLoader extends AbstractResourceLoader
{
    private ClassLoader loader = getClass().getClassLoader();

    protected ClassLoader getClassLoader()
    {
        return loader;
    }
}
