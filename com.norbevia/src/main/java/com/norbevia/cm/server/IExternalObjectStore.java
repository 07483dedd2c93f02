/*
 * Declares the external object store contract, whose test result type is the enum nested in
 * ExternalObjectStore, its implementation here.
 */
package com.norbevia.cm.server;

public interface IExternalObjectStore 
{
    public boolean isMigrateContentToRepository () ;
    public String getWinFileStoreURI ()  ;
    public String getUnixFileStoreURI ()  ;
    public boolean isEnabled ()  ;
    public ExternalObjectStore.TestResult test () ;  
    public String getOSFileStoreURI () ;
    public String getOSFileStorePath ()  ; 
}
