/*
 * Holds the Windows and Unix URIs of an external file store, plus a flag saying whether content
 * moves to the repository, and checks that the store works. The constructor turns null URIs into
 * empty strings, then rejects any configuration whose URI for the running operating system is
 * empty. test probes the store in a fixed order: configuration first, then reachability, then read
 * and write access through a temporary file.
 */
package com.norbevia.cm.server;

import com.norbevia.cmutils.system.SystemUtils;
import com.norbevia.cmutils.url.FileURIUtils;

import java.io.File;
import java.io.IOException;

public class ExternalObjectStore implements IExternalObjectStore
{

    /**
     * Outcomes of test, each naming the first check that failed.
     */
    public enum TestResult {
        SUCCESS      ,
        CONFIG_ERROR ,   
        REACH_ERROR  ,
        READ_ERROR   ,  
        WRITE_ERROR   
    } ;
    
    private boolean migrateContentToRepository ;
    private String winFileStoreURI ;
    private String unixFileStoreURI ;
    
    ExternalObjectStore 
    (
        boolean migrateContentToRepository,
        String winFileStoreURI,
        String unixFileStoreURI
    ) 
    throws CMConfigurationException
    {
        this.migrateContentToRepository = migrateContentToRepository ;
        this.winFileStoreURI = winFileStoreURI != null ? winFileStoreURI : "" ;
        this.unixFileStoreURI = unixFileStoreURI != null ? unixFileStoreURI : "" ;
        validate() ;
    }
    
    private void validate () throws CMConfigurationException
    {
        String mandatoryURI = getOSFileStoreURI() ;
        // The error names winURI or unixURI, matching the operating system that needs the value.
        if (mandatoryURI.isEmpty()) {
            throw new CMConfigurationException(
                "cmConfigDatabaseError", 
                new CMException.Parm("Name", getOSSpecificParameterName())  
            ) ;
        }
    }
    
    @Override
    public boolean isMigrateContentToRepository ()
    {
        return migrateContentToRepository ;
    }

    @Override
    public String getWinFileStoreURI () 
    {
        return winFileStoreURI ;
    }

    @Override
    public String getUnixFileStoreURI () 
    {
        return unixFileStoreURI ;
    }
    
    @Override
    public boolean isEnabled () 
    {
        return !unixFileStoreURI.isEmpty() || !winFileStoreURI.isEmpty() ;
    }

    @Override
    public String getOSFileStoreURI ()
    {
        if (SystemUtils.isRunningWindows()) {
            return getWinFileStoreURI() ;
        } else {
            return getUnixFileStoreURI() ;
        }
    }
        
    @Override
    public String getOSFileStorePath () 
    {
        // FileURIUtils turns the URI for this operating system into a file path.
        return FileURIUtils.getPathFromURI(getOSFileStoreURI()) ;
    }

    public static String getOSSpecificParameterName () 
    {
        if (SystemUtils.isRunningWindows()) {
            return "winURI" ;
        } else {
            return "unixURI" ;
        }
    }
    
    @Override
    public TestResult test () 
    {
        // Test that the EOS configuration parameter for this OS is set
        String uriPath = getOSFileStoreURI() ;
        if (uriPath.isEmpty()) {
            return TestResult.CONFIG_ERROR ;
        }

        // We test that the store is reachable
        File file = new File(getOSFileStorePath()) ;
        boolean exists = file.exists() ;
        if (!exists) {
            return TestResult.REACH_ERROR ;
        }
       
        TestResult result = TestResult.SUCCESS ;
        
        // Test read-write access to the store root by creating and deleting a temporary file
        result = testPermissions(file) ;
        
        return result ;
    }
    
    /**
     * Creates a temp file in the store root, and a failed create counts as no write access. An
     * unreadable file or a root that cannot be listed is a read error; a file that is not
     * writable, or that still exists after delete, is a write error.
     */
    private TestResult testPermissions (File eosRoot
    ) {
        File testFile ;
        try {
            testFile = File.createTempFile("eosTest", ".tmp", eosRoot) ;
        } catch (IOException e) {
            return TestResult.WRITE_ERROR ;
        }
        
        if (!testFile.canRead() || eosRoot.list() == null) {
            return TestResult.READ_ERROR ;
        }
        
        if (!testFile.canWrite()) {
            return TestResult.WRITE_ERROR ;
        }
        
        try {
            // delete reports failure only through its return value, so the existence check that
            // follows is what catches a file left behind.
            testFile.delete() ;
            if (testFile.exists()) {
                return TestResult.WRITE_ERROR ;
            }
        } catch (Exception e) {
            return TestResult.WRITE_ERROR ;
        }
        return TestResult.SUCCESS;
    }
}
