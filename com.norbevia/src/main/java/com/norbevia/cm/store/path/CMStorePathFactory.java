package com.norbevia.cm.store.path;

/**
 * Instance wrapper over the CMStoreXPath constructors and static parse methods.
 */
public class CMStorePathFactory {

    public CMStorePathFactory() {
        super();
    }

    public CMStoreXPath createCMStoreXPath( String path) throws CMStoreParseException
    {
        return new CMStoreXPath( path);
    } // end createCMStoreXPath

    /**
     * Parses the specified CMStore query and returns the root object of the
     * query's object model.
     *
     * @return CMStorePath
     */
    public CMStorePath parse( String path) throws CMStoreParseException {
        return CMStoreXPath.parse( path);
    } // end parse()

    /**
     * Builds a path with the given lock manager usage instead of the default 10.
     */
    public CMStoreXPath createCMStoreXPath( String searchPath, int lockManagerUsage)
        throws CMStoreParseException
    {
        return new CMStoreXPath( searchPath, lockManagerUsage);
    } // end createCMStoreXPath()

    public CMStoreXPath fromStoreID(String storeId) {
        return CMStoreXPath.fromStoreID( storeId);
    } // end fromStoreID()


} // end CMStorePathFactory
