package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

/**
 * Exception used when trying to create an object that already exists
 *
 */
public class CMStoreDuplicateObject extends CMStoreContentException 
{
    /**
     * Stack traces are suppressed for this exception type, as fillInStackTrace below shows.
     */
    private static final long serialVersionUID = -8696351252060016095L;

    public CMStoreDuplicateObject()
    {
        super("cmDuplicateObject"); //$NON-NLS-1$
    }
    
    /**
     * @return {@code null}
     */
    @Override
    public Throwable fillInStackTrace( ) 
    {
        // Returning null skips capturing the stack. This avoids that cost on a frequently raised
        // exception, but the exception then carries no trace.
        return null;
    }
    
    /**
     * Get the list of the paths that are duplicate under the given base path.
     * 
     * @param basePath the path under which duplicates must be found
     * @param nameArray the localized names to look for
     * @return duplicated path list, comma-separated
     */
    public static final String getDuplicatePaths(ICMStorePath basePath, CMLocalizedStringArray nameArray) throws CMException
    {
        if (basePath == null || nameArray == null)
        {
            // An empty string means no duplicates were found. Callers cannot tell this apart from
            // invalid input.
            return new String();
        }
        CMStore store = CMExecutionContext.get().getStore();
        StringBuffer paths = new StringBuffer();
        
        // Build the search path to get the conflicting objects
        StringBuffer storePath = new StringBuffer(basePath.getOriginalPath());
        storePath.append("/*["); //$NON-NLS-1$
        for (int j = 0; j < nameArray.getSize(); j++) 
        {
            if (j > 0) 
            {
                storePath.append(" or "); //$NON-NLS-1$
            }
            storePath.append("@");
            storePath.append(CMProperty.NAME.getName());
            storePath.append("='");
            // Name values are inserted between single quotes, with any single quote in the
            // name doubled so it stays part of the literal.
            storePath.append(String.valueOf(nameArray.get(j).getValue()).replace("'", "''")); //$NON-NLS-1$ //$NON-NLS-2$
            storePath.append("'"); //$NON-NLS-1$
        }
        storePath.append("]");
        
        // Make the query
        CMStoreQueryResults qrs = null;
        try 
        {            
            // The query uses read permission only. The query results are released in finally even
            // if iteration throws.
            qrs = store.executeQuery(new CMStoreXPath(storePath.toString()), null, null, CMStore.OP_QUERY, CMStore.PERM_READ, null);
        
            // Create the list of paths
            while (qrs.next()) 
            {
                if (paths.length() > 0) 
                {
                    paths.append(", "); //$NON-NLS-1$
                }
                paths.append(qrs.getPath());
            }
        }
        finally
        {
            if (qrs != null)
            {
                qrs.release();
            }
        }
        return paths.toString();
    }
}
