/*
 * Exports content-store objects into an archive of XML entries. doAction reads the request
 * options, builds the shared property list, then writes one entry per selected area through
 * openArchiveStream and closeArchiveStream, followed by homeFolders.xml, content.xml and
 * exportRecord.xml. Objects are found either by a breadth-first query walk (the six-argument
 * exportToFile) or by an ExportTree queried in per-class batches, each batch in its own
 * transaction. Both routes pass every object through exportObject and exportProperty, which also
 * feed homeFoldersTree. Counters and deploymentHistory collect per-object results, and the archive
 * is closed on success or deleted on failure.
 */
package com.norbevia.cm.request;

import com.norbevia.CAM.AAAException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.cam.admin.AAANamespaceFormatURI;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.dbstore.CMDbDataUpgradeStore;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.deployment.AncestorCache;
import com.norbevia.cm.deployment.AuthenticatedNamespaces;
import com.norbevia.cm.deployment.ContentFile;
import com.norbevia.cm.deployment.DeploymentContent;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.deployment.DeploymentExportArchive;
import com.norbevia.cm.deployment.OptionsEncoder;
import com.norbevia.cm.deployment.PackageDeploymentInfo;
import com.norbevia.cm.deployment.ParametersEncoder;
import com.norbevia.cm.deployment.exportTree.BatchSizeSelector;
import com.norbevia.cm.deployment.exportTree.ExportEntry;
import com.norbevia.cm.deployment.exportTree.ExportSet;
import com.norbevia.cm.deployment.exportTree.ExportTree;
import com.norbevia.cm.deployment.exportTree.HomeFolderExportTree;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMPropertyValue;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPluginManager;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.XMLPolicyTransformer;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMSOAPWriter;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.DataEncryptionHelper;
import com.norbevia.cm.util.io.CountingOutputStream;
import com.norbevia.cmutils.collections.TraverseOrder;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cmutils.properties.Credentials;
import com.norbevia.cmutils.properties.IDataEncryptionHelper;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * This class is the request service 'export'.  This operation performs
 * the following:  
 * <pre>
 * 1) Selects the appropriate content objects per the export parameters
 *    from the cm database.
 * 2) Exports the content object properties to an archive file or output 
 *    stream in BiBus XML.
 * </pre>
 */
public class export extends Deployment
{   
    /**
     * Root of the public content tree; doAction exports it as contentObj.xml without recursion, so
     * only the object itself is written and its children come from the later folder and package
     * entries.
     */
    private final static String QS_CONTENT = "/content";
    /**
     * Bare predicate text without brackets: the six-argument exportToFile wraps it as "[<text> or
     * @<objectClass>=<namespace folder class>]" and prefixes the security namespace path, so
     * namespace folders are walked as well as contacts and distribution lists.
     */
    private final static String QS_RECIPIENTS = "@objectClass='contact' or @objectClass='distributionList'";
    /**
     * Also a bare predicate that is only usable with a security namespace; doAction passes
     * CAMID(":") so namespaces, roles and groups under that namespace (and its namespace folders)
     * are exported recursively into namespace.xml.
     */
    private final static String QS_NAMESPACE = 
        "@objectClass='namespace' or @objectClass='role' or @objectClass='group'";
    private final static String QS_DATASOURCE_START = 
        "CAMID(\":\")/*[@objectClass='dataSource' or @objectClass='dataSourceConnection'" +
        " or @objectClass='dataSourceNameBinding' or @objectClass='rolapDataSource'" +
        " or @objectClass='rolapVirtualDataSource'";
    /**
     * Full path selecting data-source related objects directly under CAMID(":"); doAction uses it
     * for dataSource.xml when signons were not requested, exporting recursively without the
     * namespace-folder expansion.
     */
    private final static String QS_DATASOURCE = 
        "CAMID(\":\")/*[@objectClass='dataSource' or @objectClass='dataSourceConnection'" +
        " or @objectClass='dataSourceNameBinding' or @objectClass='rolapDataSource'" +
        " or @objectClass='rolapVirtualDataSource']";
    /**
     * Same selection as QS_DATASOURCE plus dataSourceSignon objects; it is chosen only when
     * dataSourceSignonSelect_ is set, and doAction refuses that option unless an archive
     * encryption password was given.
     */
    private final static String QS_DATASOURCESIGNON = 
        "CAMID(\":\")/*[@objectClass='dataSource' or @objectClass='dataSourceConnection'" +
        " or @objectClass='dataSourceNameBinding' or @objectClass='rolapDataSource'" +
        " or @objectClass='rolapVirtualDataSource' or @objectClass='dataSourceSignon']";
    /**
     * Launchable objects directly under /content; doAction exports them recursively into
     * folders.xml during an entire-store export.
     */
    private final static String QS_LAUNCHABLE = 
        "/content/*[@objectClass='launchable']";
    /**
     * Folders and packages directly under /content; getPublicContent splits the rows into
     * content.packages and content.folders by object class.
     */
    private final static String QS_PACKAGES_FOLDERS =
        "/content/*[@objectClass='folder' or @objectClass='package']";
    
    /**
     * Process-wide cache of upgrade plugin names to versions, filled by the first getActivePlugins
     * call and returned unchanged by every later call in any export instance.
     */
    private static HashMap<String,String> activePlugins;
    
    /**
     * Set once the unencrypted-archive warning has been recorded, so warnAboutSensitiveData adds
     * that root detail at most once per export run.
     */
    private boolean bOptionsPasswordInUnencryptedArchive_ = false;
    /**
     * Created in doAction before any entry is opened; every XML and .dat entry is written through
     * it, and doAction closes or deletes it in its finally block.
     */
    private DeploymentExportArchive exportArchive_;  // export archive
    /**
     * Built in doAction from the store's object classes; exportTree asks it for a per-class batch
     * size and discards any export set whose size is not positive.
     */
    private BatchSizeSelector batchSizeSelector;
    /**
     * Set in doAction to whether the default batch size (asked with a null class) is positive;
     * when it is not, doAction emits a trace.
     */
    private boolean useTreeExport = false;
    /**
     * Property list built once per run by buildPropertyArray; the query walk passes it to
     * executeQuery and exportObject, so column idx of a result row always belongs to props_[idx].
     */
    private CMProperty[] props_;
    /**
     * The four position fields are indexes into props_ filled by buildPropertyArray; the query
     * walk reads the class, search path, hasChildren and defaultName columns through them, so they
     * must be rebuilt whenever props_ changes.
     */
    private int nClassPos_ = 0;
    private int nSearchPathPos_ = 0;
    private int nHasChildrenPos_ = 0;
    private int nDefaultNamePos_ = 0;
    /**
     * Store property set captured by buildPropertyArray; processDataSetOutput later looks up the
     * output class's data and compressed-flag properties in it.
     */
    private CMPropertySet propSet_;

    /**
     * Constructs an export
     *
     * @param  store  the store instance
     */
    public export(CMStore store)
    {
        super(store);
        isExport_ = true;
        // Created up front because exportObject and exportTree_exportAccounts add document
        // references to it throughout the run, before exportHomeFolders builds and writes it at
        // the end.
        homeFoldersTree = new HomeFolderExportTree(store);
    }

    @Override
	public void prepareRequest( IConfiguration c, Request rq ) throws CMException
	{
        try
        {
            // If reading data getParams is going to be called again because the import 
            // XML is being streamed again, so it will call onto reset and initialize 
            // the export.
            if( parseForFirstDataElement() == false )
                return;
    		
			// Options are read during preparation, before doAction; the argument is the element
			// found by parseForFirstDataElement, and getParams compares its argument with this
			// same field to decide whether a re-read can be skipped.
			getParams( didGetParmUsingXMLEl_ );
            setDeploymentIPF( true );   
            
            // For a package-only selection (not the whole store) the execution context's IPF
            // object type becomes the upper-cased package class name.
            if( ! entireContentStoreSelect_ && packageSelect_ )
                CMExecutionContext.get().setIPFObjectType(CMObjectClass.PACKAGE.getName().toUpperCase());
    		return;
        }    
        catch( CMException ex )
		{
            // The deployment execution context is discarded before the failure propagates, so
            // nothing set during the failed preparation stays attached to the thread's context.
            DeploymentExecutionContext.clear();
            throw ex;
		}
	}
    
    /**
     * Get params for this object
     *
     * @param  requestElement  root XML element for request
     *
     * @throws  CMException  if the parameters cannot be read
     */
    @Override
    public void getParams(XMLElement requestElement)
        throws CMException
    {
        // The parameters were already read for this element by prepareRequest
        if ( didGetParmUsingXMLEl_ == requestElement && runnableObjStorePath_ != null) 
        {
            // Clearing the marker makes the skip one-shot: a later call with the same element
            // reads the options again instead of returning early.
            didGetParmUsingXMLEl_ = null;
            return;
        }
                
        // assume class only behavior
        XMLElement xmlElm = requestElement.getChildWithName("obj");
        // The obj child is fetched with the non-optional lookup; the path set here is also the
        // second condition of the skip test above.
        runnableObjStorePath_ = getClassObjSearchPath(xmlElm);
        
        // An options child is optional; without one the deployment options are read from the
        // request element itself.
        xmlElm = requestElement.getOptionalChildWithName("options");

        // setup deployment options
        if( xmlElm != null )
        {
            getDeploymentOptions(xmlElm, true);
        }
        else
        {
            getDeploymentOptions(requestElement, true);    
        }
    }

    /**
     * Builds an archive file name from a prefix and a number
     * @param prefix The file name prefix
     * @param number The number appended to the prefix
     */
    private String makeFileName( String prefix, int number )
    {
        // Concatenates prefix, number and ".xml"; for example ("folder", 3) gives "folder3.xml"
        // and ("accounts", 1) gives "accounts1.xml".
        StringBuilder buf = new StringBuilder();
        buf.append(prefix).append(number).append(".xml");
        return buf.toString();
    }
    
    /**
     * Exports each folder as a separate archive entry
     * @param content  The content file object to populate
     */
    private void exportFolders( ContentFile content )
        throws CMException
    {
        // Numbering restarts at 1 on each call, so the first folder is written to folder1.xml, the
        // second to folder2.xml; the name is stored on the record as well.
        int folderCount = 1;
        for( DeploymentContent record : content.folders )
        {
            record.filename = makeFileName("folder", folderCount++);
            
            // A store ID, when present, is turned into a path so the export targets that exact
            // object; otherwise the record's search path is used as the query.
            String path = record.storeID != null 
                        ? CMStoreXPath.encodeStoreIdToPathString(record.storeID)
                        : record.searchPath;
                           
            // Goes through the four-argument exportToFile, i.e. the tree-based
            // exportTree_exportPath, with the entry opened as holding data.
            exportToFile(DeploymentContext.Folder, record.filename, path, true);
        }
    }
    
    /**
     * Exports each package as a separate archive entry
     * @param content  The content file object to populate
     */
    private void exportPackages( ContentFile content )
        throws CMException
    {
        int packCount = 1;
        for( DeploymentContent record : content.packages )
        {
            // Same per-call numbering as folders: package1.xml, package2.xml, and so on, with the
            // file name kept on the record.
            record.filename = makeFileName("package", packCount++);
            String path = record.storeID != null 
                        ? CMStoreXPath.encodeStoreIdToPathString(record.storeID)
                        : record.searchPath;
                           
            exportToFile(DeploymentContext.Package, record.filename, path, true);
            
            // Under the enum-package option the search path is removed from the record after
            // export, so later readers of the record see null there.
            if( deploymentOptionEnumPackage_ )
                record.searchPath = null;
        }
    }
    
    /**
     * Exports each namespace account/folder as a separate archive entry
     * @param content  The content file object to populate
     */
    private void exportPersonalData( ContentFile content )
        throws CMException
    {
        int fileCount = 1;
        
        for( DeploymentContent record : content.accounts )
        {
            // Each account record gets its own entry, accounts1.xml, accounts2.xml, and so on,
            // opened with data allowed.
            record.filename = makeFileName("accounts", fileCount++);            
            PrintWriter printStream = openArchiveStream(record.filename, true);
            
            // If this is not a user account, expand query to include the account elements
            String exportQuery = record.searchPath;
            // A record that is not itself an account (such as a namespace from getUserContent) has
            // "//account" appended, so a path P becomes P//account and every account below it is
            // selected.
            if( record.objClass != CMObjectClass.ACCOUNT )
            {
                StringBuilder buf = new StringBuilder(40);
                buf.append(record.searchPath).append("//account");
                exportQuery = buf.toString();
            }
            
            // Export the accounts
            exportTree_exportAccounts(exportQuery,printStream);
            closeArchiveStream(printStream);
        }
    }
    
    /**
     * Gets namespace format version of the given namespace
     * @param namepaceSearchPath  The namespace seach path
     * @return  The namespace format version
     */
    private int queryNamespaceFormatVersion( String namepaceSearchPath )
        throws CMException
    {
        CMStoreQueryResults results = null;
        // Stays -1 when the query returns no row, so callers see -1 for a namespace whose format
        // could not be read.
        int namespaceFormatVersion = -1;
        
        try
        {        
            CMStorePath query = new CMStoreXPath(namepaceSearchPath);
            CMProperty[] props = new CMProperty[]{CMProperty.NAMESPACEFORMAT};
            results = store_.executeQuery(query,props,null,CMStore.OP_QUERY,8704,null);
            if( results.next() )
            {
                // The first row's namespace-format value is parsed as a URI object and its version
                // id is returned; any further rows are ignored.
                AAANamespaceFormatURI namespaceFormat = new AAANamespaceFormatURI(results.getValue(0).toString());
                namespaceFormatVersion = namespaceFormat.getVerionId();
            }
        }
        finally
        {
            if(results != null)
                results.release();
            // Locks taken by the query are released here as well, whether the query succeeded or
            // threw.
            lockMgr_.releaseLocks();
        }
            
        return namespaceFormatVersion;        
    }
    
    /**
     * Converts any package deployment info objects from import which may be for 
     * content objects that no longer exist to export content objects.
     * @param content  The content file object to populate
     */
    private void processPackageInfos( ContentFile content )
        throws CMException
    {
        // Walks packages_ by index because unresolved entries are removed in place; the i-- after
        // a removal makes the next pass look at the element that slid into slot i.
        for(int i = 0; i < packages_.size(); i++)
        {
            PackageDeploymentInfo info = packages_.get(i);
            // The package is found by defaultName under /content, with the source name quoted for
            // use inside an XPath attribute test.
            String searchPath = "/content/*[@defaultName=" 
                                + CMStoreXPath.attributeQuoteString(info.sourceName_) 
                                + "]";
            
            // No ancestor cache is passed, so the lookup skips the ANCESTORS column; a missing
            // package yields null and a root error in the history.
            DeploymentContent record = getContentRecordForPath(searchPath,(AncestorCache)null);
            
            if(record != null)
            {
                content.packages.add(record);
                
                // Keep the source names because it may have multiple entries for a resolved 
                // deployment where a source package name may match multiple objects
                record.name = info.sourceNames_;
            }
            else    // remove the packageInfo, too
            {
                // Example: with three infos where the second fails, index 1 is removed, i goes
                // back to 0 and then to 1, so the former third info is checked next.
                packages_.remove(i);
                i--;
            }
        }
    }
    
    /**
     * Queries the details for the given object and returns a deployment content object
     * @param searchPath  The search
     * @return  The deployment content object
     */
    private DeploymentContent getContentRecordForPath( String searchPath, AncestorCache ancestorCache )
        throws CMException
    {
        // Ancestors are only fetched and converted when a cache is supplied;
        // processExportSearchPaths passes one, processPackageInfos does not.
        boolean buildAncestors = ancestorCache != null;
        CMProperty[] props = new CMProperty[]{CMProperty.SEARCHPATH,CMProperty.NAME,
                                              CMProperty.OBJECTCLASS,CMProperty.STOREID,
                                              CMProperty.ANCESTORS};        
        
        // Dropping the fifth column (ANCESTORS) keeps the query to the four basic properties when
        // they are not needed; the getValue(4) read below is guarded by the same flag.
        if( ! buildAncestors )
            props = Arrays.copyOf(props,4);
                                                     
        CMException error = null;
        DeploymentContent record = null;
        CMAncestors ancestors = null;
        
        CMStoreXPath sp = new CMStoreXPath(searchPath);
        CMStoreQueryResults results = null;
        try
        {               
            // A single-object lookup: the first row fills the record, and columns 0 to 3 match the
            // order of the props array.
            results = store_.executeQuery(sp,props,null,CMStore.OP_DEPLOYMENTQUERY,8193,null);
            
            if( results.next() )
            {                
                record = new DeploymentContent();
                
                record.searchPath = results.getValue(0).toString();
                record.name = (CMLocalizedStringArray)results.getValue(1);
                record.objClass = (CMObjectClass) results.getValue(2);
                record.storeID = results.getValue(3).toString();
                
                if( buildAncestors )
                    ancestors = (CMAncestors) results.getValue(4); 
                                
                // A path matching more than one object is rejected with cmFailReadDeployOption;
                // this exception is not the one caught below, so it propagates to the caller.
                if( results.next() )
                {
                    CMException e = new CMException("cmBadObjectPathSingleObject");
                    throw new CMException(e, "cmFailReadDeployOption", 
                                          new CMException.Parm[]{new CMException.Parm("Name","export")});
                }
            }
            else
                throw new CMStoreObjectNotFound();
        }
        catch( CMStoreObjectNotFound e )
        {
            error = new CMException("cmExportObjectWithPathNotFound",
                                    new CMException.Parm("Path", searchPath));
                            
        }
        finally
        {
            CMQueryUtils.safeQueryResultsRelease(results);
            lockMgr_.releaseLocks();
        }
        
        // Not-found is reported as a root error and the method returns null; callers skip such
        // paths instead of failing the whole export.
        if( error != null )
        {
            deploymentHistory.addRootError(error);
            return null;
        }
        
        // Create an ancestor entry to be written to content file, but not for personal data
        if( buildAncestors && ! record.isUserContent() )
        {
            // Personal (user) content gets no ancestor entry; for other objects the cache turns
            // the CMAncestors value into the form written to the content file.
            record.ancestors = ancestorCache.convert(ancestors);
        }
            
        return record;  
    }
    
    /**
     * Processes export parameterized search paths updating in place the list of paths with 
     * any resolution success -- meaning if a path is not found, it is removed.
     * @param content  The content file object to populate
     */
    private void processExportSearchPaths( ContentFile content )
        throws CMException
    {        
        // Per-call helpers: the authenticated-namespace checker, a cache of format versions keyed
        // by namespace ID, an ancestor cache, and the list of paths that survive resolution.
        AuthenticatedNamespaces authenticatedNSs = new AuthenticatedNamespaces();
        HashMap<String,Integer> nsFormatVersions = new HashMap<String,Integer>();
        AncestorCache ancestorCache = new AncestorCache(store_);
        ArrayList<String> newExportPaths = new ArrayList<String>();
        
        for( String searchPath : exportSearchPaths_ )
        {
            // Paths that do not resolve produce null and are dropped, which also removes them from
            // exportSearchPaths_ when it is replaced below.
            DeploymentContent record = getContentRecordForPath(searchPath,ancestorCache);
            
            if(record == null)
                continue;
                
            // User content throws cmExpectedArchiveEncryptPassword at once when no archive
            // password was given, aborting the whole export rather than skipping the path.
            if(record.isUserContent())
            {
                // Validate we have the required parameters here
                if(archiveEncryptPassword_ == null)
                    throw new CMException("cmExpectedArchiveEncryptPassword");    
                
                String nsID = CMCAMIDHelper.getNamespaceIDFromSearchPath(record.searchPath);
                // User content in a namespace the caller is not authenticated to is skipped and
                // also left out of the new path list.
                if(! authenticatedNSs.containsNamespaceId(nsID))
                    continue;
                
                String nsSearchPath = CMCAMIDHelper.SelectFromCAMID(nsID);
                
                // Each namespace's format version is queried only once per call; for example two
                // account paths in the same namespace cause one queryNamespaceFormatVersion call.
                if(! nsFormatVersions.containsKey(nsID))
                    nsFormatVersions.put(nsID,queryNamespaceFormatVersion(nsSearchPath));
                                
                record.namespaceFormat = nsFormatVersions.get(nsID);
                record.namespacePath = nsSearchPath;
                                
                content.accounts.add(record);
                
            }            
            else
                content.packages.add(record);
            
            // Since we keep this object, reset the search path in the content record 
            // to be that of the export path string.  The export path string may have 
            // parameters in it which will be different than the resolved search paths. 
            record.searchPath = searchPath;
            
            // The record keeps the original (possibly parameterized) path string rather than the
            // resolved one, and that same string is kept in the new path list.
            newExportPaths.add(searchPath);
        }
        
        // exportSearchPaths_ now holds only the paths that resolved and were kept, in their
        // original order.
        exportSearchPaths_ = newExportPaths;
        
        // Messages gathered by the authenticated-namespace checker during the loop are written to
        // the deployment history.
        authenticatedNSs.writeMessages(deploymentHistory,true);
    }
    
    /**
     * Queries all namespaces the executing user is authenticated to and adds
     * them as personal data records.
     * @param content  The content file object to populate
     */
    private void getUserContent( ContentFile content )
        throws CMException
    {        
        AuthenticatedNamespaces authenticatedNSs = new AuthenticatedNamespaces();
        CMStoreQueryResults results = null;
        // Lists every namespace under /directory with its search path and namespace format.
        CMStorePath nsQuery = new CMStoreXPath("/directory/namespace");
        CMProperty[] nsProps = new CMProperty[]{CMProperty.SEARCHPATH,
                                                CMProperty.NAMESPACEFORMAT};
                
        try
        {         
            results = store_.executeQuery(nsQuery,nsProps,null,CMStore.OP_QUERY,8193,null);            
            while(results.next())
            {
                String searchPath = results.getValue(0).toString();
                String nsID = CMCAMIDHelper.getNamespaceIDFromSearchPath(searchPath);
                
                // Namespaces the caller is not authenticated to are skipped; each kept one becomes
                // a NAMESPACE record whose path and namespace path are the same search path.
                if(! authenticatedNSs.containsNamespaceId(nsID))
                    continue;
                    
                DeploymentContent record = new DeploymentContent();
                String nsFormatURI = results.getValue(1).toString();
                AAANamespaceFormatURI nsFormat = new AAANamespaceFormatURI(nsFormatURI);
                
                record.searchPath = searchPath;
                record.namespacePath = searchPath;
                // The format version comes straight from the query row here, unlike
                // processExportSearchPaths, which queries it separately.
                record.namespaceFormat = nsFormat.getVerionId();
                record.objClass = CMObjectClass.NAMESPACE;
                                
                content.accounts.add(record);
            }
        }
        finally
        {
            if( results != null )
                results.release();
            lockMgr_.releaseLocks();
        }
            
        authenticatedNSs.writeMessages(deploymentHistory,true);
    }
    
    /**
     * Queries for all entities needed to export just the folders and packages
     * @param content  The content file object to populate
     */
    private void getPublicContent( ContentFile content )
        throws CMException
    {        
        CMStoreQueryResults results = null;
        CMStorePath pkgQuery = new CMStoreXPath(QS_PACKAGES_FOLDERS);
        CMProperty[] props = new CMProperty[]{CMProperty.SEARCHPATH,CMProperty.NAME,
                                              CMProperty.OBJECTCLASS,CMProperty.STOREID};
                
        try
        {
            // Rows are read in the column order of props: search path, name, object class, store
            // ID.
            results = store_.executeQuery(pkgQuery,props,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,8193,null);
                                                                 
            while(results.next())
            {
                DeploymentContent record = new DeploymentContent();
                
                record.searchPath = results.getValue(0).toString();
                record.name = (CMLocalizedStringArray)results.getValue(1);
                record.objClass = (CMObjectClass) results.getValue(2);
                record.storeID = results.getValue(3).toString();
                                
                // Packages go to content.packages and every other row (folders) to
                // content.folders; exportFolders and exportPackages then write one entry per
                // record.
                if( record.objClass == CMObjectClass.PACKAGE)
                    content.packages.add(record);
                else
                    content.folders.add(record);
            }
            
        }
        finally
        {
            if( results != null )
                results.release();
            lockMgr_.releaseLocks();
        }
    }
   
    private synchronized HashMap<String,String> getActivePlugins() throws CMException
    {
        // After the first fill the cached map is returned as is, so plugin changes made later are
        // not seen by this process.
        if (activePlugins != null)
            return activePlugins;
        
        HashMap<String,String> plugins = new HashMap<String,String>();
        
        CMPluginManager pluginMgr = CMPluginManager.getInstance();
        CMDbDataUpgradeStore dataUpgradeStore = new CMDbDataUpgradeStore();
        
        // without plugins there are none to list, as in importRequest.buildUpgradeClassMap
        if (pluginMgr.hasPlugins())
        for (CMPluginDescriptor desc : pluginMgr.getPluginDescriptors())
        {
            //this is only for upgrade type plugins without editions.
            if ( !desc.getPluginType().equalsIgnoreCase("Upgrade") || 
                 desc.getEditions() != null) continue;
            
            // Only Upgrade-type plugins without editions reach this point; the first descriptor
            // with a given name wins and later ones are skipped.
            String pluginName = desc.getPluginName();
            
            //There can only be one plugin name in the results. Skip if already got it.
            if (plugins.containsKey(pluginName)) continue;
            
            // The value stored for each plugin is what the data upgrade store returns for that
            // plugin name.
            String version = dataUpgradeStore.get(pluginName);
            plugins.put(pluginName, version);
        }
        
        activePlugins = plugins;
        return plugins;
    }
    
    /**
     * Performs the "export" operation.
     * @param  requestElement  the XMLElement representing the request to be performed
     * @param  tabPrefix  String containing padding
     *
     * @return True if the operation succeeded.
     */
    @Override
    public boolean doAction(XMLElement  requestElement, String tabPrefix)
    throws CMException
    {        
        // Fails early if the run has been stopped; assertRunning is called again between major
        // steps and at each new archive entry.
        assertRunning();
        
        boolean success = false;
        
        ContentFile content = new ContentFile();
        
        // Reuses the options read in prepareRequest when the same element is passed, otherwise
        // reads them now.
        getParams(requestElement);
        addRunHistory();
        
        // Loads the dataset utility plugin; exportValueAsAttachment uses dataSetPlugin_ only when
        // it is not null.
        loadPlugin("com.norbevia.xqe.util.datasets.DatasetUtil");        
 
        if (!isSync_)
            addHistoryDetailReqArgs(deploymentOptions_, null);
        
        // The progress thread is started here, so every exit path below, including the password
        // check, must stop it.
        startDeploymentProgressThread();
        
        // These selections require an encrypted archive
        if( (dataSourceSignonSelect_||entireContentStoreSelect_||packageDatasetOutputs_) && 
            archiveEncryptPassword_ == null )
        {
            stopDeploymentProgressThread();
            throw new CMException("cmExpectedArchiveEncryptPassword");
        }
        
        // The selector must exist before any tree export, since exportTree asks it for batch
        // sizes.
        batchSizeSelector = new BatchSizeSelector(store_.getObjectClasses());
        useTreeExport = batchSizeSelector.getBatchSize(null) > 0;
        
        if (! useTreeExport)
        {
            if (CMIndicationGlobals.bDEP_Info_isEnabled)
                CMIndications.CMTrace("cmDeployTreeBasedExportOff");
        }
        
        // Built from the archive name, the encryption password (possibly null) and the overwrite
        // flag.
        exportArchive_ = new DeploymentExportArchive(archive_,archiveEncryptPassword_,archiveOverwrite_);
        
        try
        {
            // Must run before any export: props_, the column positions and propSet_ are all read
            // by the export routines.
            buildPropertyArray();
    		
            // A fresh buffer for emitted output; createDeploymentRecord later reads what was
            // collected here.
            addBuffer_ = new StringBuffer();
            
            /****************************/
    		// STEP 1 : Do Requested Export
    		/****************************/
            
    		if( entireContentStoreSelect_ )
    		{	
                // Export 'launchables' in search path /content
                if( ! userAccountsOnly_ )
                {  
                    // Six-argument overload: /content is exported without recursion, with no
                    // security namespace and without data.
                    exportToFile(DeploymentContext.Content, "contentObj.xml", QS_CONTENT, false,null,false); 

                    // Launchable objects are walked recursively into folders.xml, and this entry
                    // is opened as holding data.
                    exportToFile(DeploymentContext.Folder, "folders.xml",QS_LAUNCHABLE, true,null,true); 

                    // The remaining system areas are exported one entry each through the
                    // tree-based overload; only the transient state and catalog entries are opened
                    // as holding data.
                    exportToFile(DeploymentContext.Configuration, "allConfiguration.xml",
                        "/" + CMObjectClass.CONFIGURATION, false);

                    exportToFile(DeploymentContext.AdminFolder, "allAdminFolder.xml",
                        "/" + CMObjectClass.ADMINFOLDER, false);

                    exportToFile(DeploymentContext.Capability, "allCapability.xml",
                        "/" + CMObjectClass.CAPABILITY, false);

                    // The CAMID(":") namespace is exported as a whole tree into
                    // allDirectoryNorbevia.xml.
                    exportToFile(DeploymentContext.NorbeviaNamespace, "allDirectoryNorbevia.xml", "CAMID(\":\")", false);     			

                    exportToFile(DeploymentContext.Tenants, "allDirectoryTenants.xml", allTenantsSearchPath_, false); 

                    exportToFile(DeploymentContext.Portal, "allPortal.xml",
                        "/" + CMObjectClass.PORTAL, false);

                    exportToFile(DeploymentContext.Transient, "allTransientStateFolder.xml",
                        "/" + CMObjectClass.TRANSIENTSTATEFOLDER, true);

                    exportToFile(DeploymentContext.Catalog, "allCatalog.xml", allCatalogSearchPath_, true); 
                    
                    exportToFile(DeploymentContext.Resources, "allResources.xml",
                        "/" + CMObjectClass.RESOURCEFOLDER, false);

                    // Folders and packages are queried first so exportFolders and exportPackages
                    // can number and write them as separate entries.
                    getPublicContent(content);

                    exportFolders(content);

                    exportPackages(content);
                }
                
                // With personal data selected, the authenticated namespaces are only collected
                // here; their accounts are written later by exportPersonalData.
                if(personalDataSelect_)
                   getUserContent(content); 
    		}
            else
            {  
                // Explicit export search paths take precedence; package infos from an earlier
                // import are only used when the enum-package option is set and no export paths
                // are.
                if( deploymentOptionEnumExport_ )
                    processExportSearchPaths(content);
                else if( packageSelect_ && deploymentOptionEnumPackage_ )
                    processPackageInfos(content);
                
                // Package records from either source above are written only when packages were
                // selected.
                if( packageSelect_ )   
                    exportPackages(content); 
                
                // Export 'namespace' files in search path 
                if( namespaceSelect_ ) 
                {
                    // Namespaces, roles and groups under CAMID(":") are walked recursively, with
                    // namespace folders added by the security form of the query.
                    exportToFile(DeploymentContext.NorbeviaNamespace, "namespace.xml", QS_NAMESPACE, true,
                                 "CAMID(\":\")",false);
                }
                
                if(dataSourceSelect_)
                {
                    // The signon-including query is used only when signons were requested, which
                    // the earlier check ties to an encryption password.
                    String strQuery = dataSourceSignonSelect_ ? QS_DATASOURCESIGNON : QS_DATASOURCE;
                    exportToFile(DeploymentContext.NorbeviaNamespace, "dataSource.xml", strQuery, true,null,false);
                }
                
                if(recipientsSelect_)   
                { 
                    // Contacts and distribution lists are walked recursively under CAMID(":") into
                    // recipients.xml.
                    exportToFile(DeploymentContext.NorbeviaNamespace, "recipients.xml", QS_RECIPIENTS, 
                                    true,"CAMID(\":\")",false);    
                }
            }                        
            
            if( personalDataSelect_ )
            {
                // The home folder path must be set before exportPersonalData, because
                // getHomeFoldersOwnedByUser builds its query from it.
                homeFolderPath = getHomeFolderPath();                
                exportPersonalData(content);   
            }
            
            // Runs even when nothing fed the home-folder tree; it still writes homeFolders.xml and
            // the tree's index.
            exportHomeFolders();
            
            assertRunning();
            
            // The plugin map is stored on the content record before content.xml is written.
            content.plugins = getActivePlugins();
            createContentFile(content);
            
            // Written after all object entries, because it reports objectsReportCount_ and the
            // buffered option objects.
            createDeploymentRecord();
            assertRunning();
            
            // Set the root level status details into the deployment history before 
            // completing it as the contents are referenced once completed.
            generateRootLevelExportDetails();
            
            // The response is emitted only after every archive entry has been written.
            emitResponse(tabPrefix);
            
            success = true;
        }
        finally
        {            
            // On success the archive is closed; on any failure, including an exception thrown by
            // an earlier step, it is deleted.
            if( exportArchive_ != null )
            {
                if(success)
                {
                    try
                    {
                        // Closing flushes the archive; a failure here stops the progress thread
                        // and throws cmBadOutputFile naming the archive.
                        exportArchive_.close(); // Forces the output to be flushed/closed
                    }
                    catch( Exception e )
                    {
                        stopDeploymentProgressThread();
                        throw new CMException(e,"cmBadOutputFile",
                            new CMException.Parm[]{new CMException.Parm("Filename",archive_)});
                    }
                }
                else 
                    exportArchive_.delete();
            }                
                
            // Stops the progress thread on both the normal and the exceptional path.
            stopDeploymentProgressThread();
        }

        return success;
    }
    
    private void generateRootLevelExportDetails()
    {
        // Run history is updated with succeeded_ before the root detail counts are added.
        deploymentHistory.updateRunHistory(succeeded_);
        
        deploymentHistory.addRootDetail(objectsReportCount_, objectsFailed_);
        
        // The obsolete-setting detail is added only when the tenant update-target setting is on,
        // conflict resolution is 1 and the deployment is multi-tenant.
        if( AdvancedSettings.TENANTS_DEPLOYMENT_UPDATE_TARGET
            && (tenantsContentConflictResolution_ == 1)
            && DeploymentExecutionContext.get().isMultiTenantDeployment() )
        {
            deploymentHistory.addRootDetailObsoleteSetting();
        }
    }    
    
    private void buildPropertyArray()
    {
        // Fixed properties go first: creation time, modification time, then every property with
        // the DATASIZE, DATATYPE and _DATAISCOMPRESSED meanings.
        propSet_ = store_.getPropertySets().getPropertySet();

        ArrayList<CMProperty> propertiesList = new ArrayList<CMProperty>();
        propertiesList.add(CMProperty.CREATIONTIME);
        propertiesList.add(CMProperty.MODIFICATIONTIME);
        propertiesList.addAll(propSet_.getProperties(CMPropertyMeaning.DATASIZE));
        propertiesList.addAll(propSet_.getProperties(CMPropertyMeaning.DATATYPE));
        propertiesList.addAll(propSet_.getProperties(CMPropertyMeaning._DATAISCOMPRESSED));
        // iSpot is the index the next kept property will occupy; for example, with five fixed
        // entries above, the first kept property lands at index 5.
        int iSpot = propertiesList.size();

        // Add all updateable(writeable) properties not internal AND not a multilingual version 
        // of a property (i.e: don't include names except defaultName)
        for (int idx = 0; idx < propSet_.size(); idx++)
        {
            CMProperty prop = propSet_.getPropertyAt(idx);
            // Candidates are updateable properties plus search path, hasChildren, default name,
            // ancestors and object class, excluding internal ones and multilingual variants other
            // than defaultName.
            if ((prop.isUpdateable() || 
                       prop == CMProperty.SEARCHPATH || 
                       prop == CMProperty.HASCHILDREN || 
                       prop == CMProperty.DEFAULTNAME || 
                       prop == CMProperty.ANCESTORS || 
                       prop == CMProperty.OBJECTCLASS) && 
                !(prop.isDefaultMultilingualProperty() && prop != CMProperty.DEFAULTNAME) && 
                !prop.isInternal())
            {
                // The position is recorded before the exclusion tests below, so it equals the
                // index the property gets when it is appended and iSpot advances.
                if (prop == CMProperty.SEARCHPATH)
                {
                    nSearchPathPos_ = iSpot;
                }
                else if (prop == CMProperty.HASCHILDREN)
                {
                    nHasChildrenPos_ = iSpot;
                }
                else if (prop == CMProperty.OBJECTCLASS)
                {
                    nClassPos_ = iSpot;
                }
                else if (prop == CMProperty.DEFAULTNAME)
                {
                    nDefaultNamePos_ = iSpot;
                }
                
                // Policy properties are kept only when object policies were requested; otherwise
                // they are dropped and iSpot does not advance.
                if( (prop == CMProperty.POLICIES || prop == CMProperty.USERCAPABILITYPOLICIES) &&
                    ! objectPolicies_ )
                {
                    // We don't want to write out policies
                    // We're only interested in these properties if the objection policies flag
                    // is set
                }
                // Exclude properties of CMPropertyType (i.e. dummy versions)
                else if (prop.hasMeaning(CMPropertyMeaning.DATATYPE))
                {
                    // Do nothing
                }
                // Exclude proprietary usage tracking properties
                else if (prop.getName().equals("usageTrackingModel"))
                {
                }
                
                // Do not export the following properties
                else if( prop == CMProperty.TASKID || 
                         prop == CMProperty.EVENTID ||
                         prop == CMProperty.RUNOPTIONS ||
                         prop == CMProperty.DEPLOYMENTOPTIONS )
                {
                }
                else
                {
                    // Only kept properties advance iSpot, keeping the recorded positions in step
                    // with the list.
                    propertiesList.add(prop);
                    ++iSpot;
                }
            }
        }
        
        // The two account properties are appended last, after all positions are recorded.
        propertiesList.add(ACCOUNT_FIRSTLOGONNAME);
        propertiesList.add(ACCOUNT_USERID);

        props_ = new CMProperty[propertiesList.size()];
        propertiesList.toArray(props_);
    }
    
    /**
     * Checks whether the property is external.
     * @param prop property.
     * @param results query results.
     * 
     * @return boolean.
     */
    private static boolean isExternalProperty(CMProperty prop, CMStoreQueryResults results)
    {
        // A property counts as external only when it is marked external, bit 2 of the result state
        // is set and the result reports that property as external.
        return (prop.isExternal()) && ((results.getState() & 2) != 0)
                    && (results.hasExternalProperty(prop));
    }
    
    /**
     * Checks whether the property is writeable.
     * @param prop property.
     */
    private static boolean isWriteableProperty(CMProperty prop)
    {
        // Timestamps and data type or size properties count as writeable along with updateable
        // ones, so exportObject keeps them.
        return ((prop == CMProperty.CREATIONTIME) ||
                     (prop == CMProperty.MODIFICATIONTIME) ||
                     prop.hasMeaning(CMPropertyMeaning.DATATYPE) ||
                     prop.hasMeaning(CMPropertyMeaning.DATASIZE) ||
                     prop.isUpdateable());     
    }
    
   
    /**
     * Mutable holder reused for every row; an id of -1 means no id element is written, and a
     * parentId of 0 marks a top-level object.
     */
    private static final class ExportObject {
        int id;
        int parentId;
        CMObjectClass objectClass;
        String name;
        String path;        
        String parentPath;
        String storeID;
    }    

    /**
     * One pending query of the breadth-first walk: the path to select and the id that its rows
     * will report as parentId.
     */
    private static final class DeployObject {
        int parentId_;
        CMStorePath objectContextPackage_;

        public DeployObject(int parentId, CMStorePath objectContextPackage) {
            parentId_ = parentId;
            objectContextPackage_ = objectContextPackage;
        }
    }
    
    /**
     * Writes one object element; props must be the same array, in the same order, used for the
     * query, since property idx is read from result column idx.
     */
    private void exportObject(ExportObject obj, PrintWriter packOut, CMStoreQueryResults results, CMProperty[] props)
    throws CMException
    {
        String tab = "\t";
        String tabs2 = "\t\t";
    	
        //<object> 
        putElement(packOut, tab, "object", false, true);
    	
        putElement(packOut, tabs2, "class", obj.objectClass.getName());
        putElement(packOut, tabs2, "name", XMLUtils.escape(obj.name, false));
        
        // Only objects given an id (those whose children will be exported) get an id element;
        // others are referenced by no child.
        if (obj.id != -1)
            putElement(packOut, tabs2, "id", Integer.toString(obj.id));
        
        putElement(packOut, tabs2, "parentId", Integer.toString(obj.parentId));
        
        // Write the path for the System Administrators role and for top-level
        // objects of these classes
        boolean isSysAdmin = obj.objectClass == CMObjectClass.ROLE &&
                obj.path.indexOf("::System Administrators") > 0;
        
        // The path is written for that role and for top-level objects (parentId 0) of the listed
        // system classes, and for no other objects.
        if (isSysAdmin ||
            ((obj.parentId == 0) &&
             ((obj.objectClass == CMObjectClass.ACCOUNT) ||
              (obj.objectClass == CMObjectClass.CONTENT) ||
              (obj.objectClass == CMObjectClass.CONFIGURATION) ||
              (obj.objectClass == CMObjectClass.ADMINFOLDER) ||
              (obj.objectClass == CMObjectClass.CAPABILITY) ||
              (obj.objectClass == CMObjectClass.NAMESPACE) ||
              (obj.objectClass == CMObjectClass.PORTAL) ||
              (obj.objectClass == CMObjectClass.TRANSIENTSTATEFOLDER) ||
              (obj.objectClass == CMObjectClass.RESOURCEFOLDER) ||
              (obj.objectClass == CMObjectClass.CATALOG))))
        {
            putElement(packOut, tabs2, "path", XMLUtils.escape(obj.path, false));
        }
        // A parentId of -1 with a known parent path writes parentPath instead; the deployment log
        // marks such objects with "###" and others with "$$$".
        if( (obj.parentId == -1) && (obj.parentPath != null) )
        {
            if (deploymentLogging_)
                log_.logString("###Missing parentInfo for " + obj.path);
            putElement(packOut, tabs2, "parentPath", XMLUtils.escape(obj.parentPath, false));
        }
        else
        {
            if (deploymentLogging_)
                log_.logString("$$$Exporting " + obj.path);           
        }
        
        if( obj.storeID != null )
            putElement(packOut, tabs2, "storeID", XMLUtils.escape(obj.storeID, false));
                
        // Adds the references element for accounts while userDocuments holds that account's
        // document IDs.
        writeAccountGenericDocumentReferences(obj, packOut);
        
        putElement(packOut, tabs2, "props", false, true);
                  
        HashMap<CMProperty,Object> deferredProps = null;
        boolean isDataSetOutput = false;
        boolean isSuccess = false;

        try
        {
            for(int idx = 0; idx < props.length; idx++)
            {
                CMProperty prop = props[idx];

                // Properties the class lacks are skipped, and defaultName is never written as a
                // property since it is already the name element.
                if( !obj.objectClass.hasProperty(prop) ||
                    prop == CMProperty.DEFAULTNAME )
                    continue;

                // Null values, acquired values, non-writeable and external properties are all left
                // out of the props element.
                Object propValueObject = results.getValue(idx);

                // Only export non-null property values
                if( propValueObject == null )
                    continue;

                // If the property value was acquired, do not export it.
                if( results.wasAcquired() )
                    continue;

                // Do not export non-writeable properties
                if( ! isWriteableProperty(prop) )
                    continue;

                // Do not export external properties
                if( isExternalProperty(prop,results) )
                    continue;

                 // For output objects a format of "dataSet" marks the data as a dataset; the
                 // format property itself is still written below.
                 if (prop == CMProperty.FORMAT &&
                     obj.objectClass == CMObjectClass.OUTPUT)
                 {
                     if (propValueObject instanceof CMDbStoreString )
                     {
                         String formatValue = ((CMDbStoreString)propValueObject).getValue();
                         if (formatValue != null && formatValue.equals("dataSet"))
                         {
                             isDataSetOutput = true;
                         }
                     }

                 } 
                 else if (prop.hasMeaning(CMPropertyMeaning.DATA) && obj.objectClass == CMObjectClass.OUTPUT )
                 {
                     // The output's data property is held back and written after the loop, once
                     // both the dataset flag and the compression flag are known.
                     if (deferredProps == null)
                     {
                         deferredProps = 
                             new HashMap<CMProperty,Object>();
                     }
                     deferredProps.put(prop, propValueObject);
                     continue;
                 }
                 else if (prop.hasMeaning(CMPropertyMeaning._DATAISCOMPRESSED) && obj.objectClass == CMObjectClass.OUTPUT )
                 {
                     if (deferredProps == null)
                     {
                         deferredProps = 
                             new HashMap<CMProperty,Object>();
                     }
                     // The compressed flag is both kept for processDataSetOutput and written
                     // normally, since there is no continue here.
                     deferredProps.put(prop, propValueObject);
                 }
                 else if (prop.hasMeaning(CMPropertyMeaning.GENERIC_REFERENCES))
                 {
                     // Document references are added to the home-folder tree and still written as
                     // a normal property.
                     homeFoldersTree.add((CMStringArray)propValueObject);
                 }
                 
                exportProperty(packOut, prop, propValueObject, null);
            }
            isSuccess = true;
        }
        finally {
            try {
               // Deferred data is written only if the loop finished; an exception from it is
               // recorded as a failed detail for the object instead of propagating.
               if (isSuccess && deferredProps != null)
               {
                     processDataSetOutput(packOut,deferredProps, isDataSetOutput);
               }
            } catch(Exception ex)
            {
                CMException cmex = new CMException(ex, "cmExportFailed");
                deploymentHistory.saveDetail(obj.id, 7, cmex);
            }
            // The props and object end tags are always written, so the entry keeps its element
            // nesting even when a property fails.
            putElement(packOut, tabs2, "props", true, true);

            //</object>
            putElement(packOut, tab, "object", true, true);
        }

    }	

    /**
     * Document IDs of the account being exported, set per account by exportTree_exportAccounts and
     * cleared after it.
     */
    private ArrayList<String> userDocuments;

    private void writeAccountGenericDocumentReferences(ExportObject obj, PrintWriter packOut)
    {
        String tabs2 = "\t\t";
        
        if( obj.objectClass == CMObjectClass.ACCOUNT && userDocuments != null && ! userDocuments.isEmpty() )
        {
            StringBuilder buf = new StringBuilder();
            for( String s : userDocuments )
                buf.append(s).append(", ");
            
            // Drops the trailing ", "; for example ["a","b"] becomes "a, b".
            buf.setLength(buf.length() - 2);
            
            putElement(packOut, tabs2, "references", XMLUtils.escape(buf.toString(), false));
        }
    }
    
    private void processDataSetOutput( PrintWriter packOut, HashMap<CMProperty,Object> deferredProps, boolean isDataSetOutput )
        throws CMException
    {
        // The data and compression-flag properties are looked up for the output class in propSet_,
        // matching the keys put into deferredProps.
        CMProperty dataProp = propSet_.getProperty(
            CMPropertyMeaning.DATA, CMObjectClass.OUTPUT);

        Object dataPropValue = deferredProps.get(dataProp);
        if (dataPropValue != null)
        {     
            boolean isDataCompressed = false;
            CMProperty cProp = propSet_.getProperty(
                                 CMPropertyMeaning._DATAISCOMPRESSED, CMObjectClass.OUTPUT);
            Object cPropValue = deferredProps.get(cProp);
            // Compression counts only when the stored flag is a string equal to "true"; a missing
            // or other value means uncompressed.
            if (cPropValue != null &&
                cPropValue instanceof CMDbStoreString)
            {
                String cValue =  ((CMDbStoreString)cPropValue).getValue();
                if (cValue != null &&  cValue.equals("true"))
                {
                   isDataCompressed = true;
                }
            }

            // DataSetInfo carries both flags to exportProperty, which hands them on to
            // exportValueAsAttachment.
            exportProperty(packOut, dataProp, dataPropValue, new export.DataSetInfo(isDataSetOutput, isDataCompressed));
        }
    }
    
    private boolean hasReadAccess( CMStoreQueryResults results, CMObjectClass cls )
    {
        // Readable objects pass; for others the failure counter is raised and a detail with error
        // level 30000 is saved against the object.
        if( results.hasPermission("read") )
            return true;

        objectsFailed_++;
        CMException cmex = new CMException("cmExportNoReadFail", new CMException.Parm("Class",cls.getLocalizedName()));
        cmex.ErrorLevel = 30000;
        deploymentHistory.saveDetail(results.getObjectID(), 7, cmex);

        return false;
    }
    
    private boolean accountExists( String path, int cmid )
    {
        try
        {
            // Any CMException while resolving the account path is treated as the account not
            // existing; the failure is counted and saved against cmid.
            CMCAMIDHelper.normalizeSecurityReference
                (store_, path, false, false, true, false);
        }
        catch( CMException e )
        {
            objectsFailed_++;
            CMException cmex = new CMException("cmAccountNotDefined",new CMException.Parm("Account",path));
            cmex.ErrorLevel = 30000;
            deploymentHistory.saveDetail(cmid, 7, cmex);
            return false;
        }

        return true;
    }
    
    private void filterOutPublicContent( ExportTree tree )
    {
        // Post-order visits children before their parents, so a public folder whose public
        // children were all deleted becomes childless and is deleted too, while one holding tenant
        // content stays.
        for(ExportEntry e : tree.entries(TraverseOrder.postorder,null))
        {
            if( e.getTenantID() == 0 && e.getChild() == null )
                e.delete();
        }
    }
    
    private void exportTree_exportPath( String queryString, DeploymentContext context, PrintWriter packOut )
        throws CMException
    {
        // Builds one tree from the query's root, optionally drops public content, then exports
        // starting with id 1.
        CMStorePath path = CMStoreXPath.parse(queryString);
        try 
        {
            ExportTree tree = buildExportTree(path);
            
            if( DeploymentExecutionContext.get().doExcludePublicObjects() )
                filterOutPublicContent(tree);
                
            exportTree(tree, packOut, 1, context);
        }
        finally
        {
            // Details saved during the export are flushed to the history even when it fails.
            deploymentHistory.addSavedDetails();
        }
 
    }
    
    private void exportTree_exportAccounts( String queryString, PrintWriter packOut )
        throws CMException
    {        
        ArrayList<CMStorePath> accountList = selectAccounts(queryString);
        // An empty selection writes nothing, leaving the entry with only its header and footer.
        if (accountList.size() == 0)
            return;
        
        // Ids continue across accounts written to the same entry, since exportTree returns the
        // next free id.
        int id = 1;
        
        for( CMStorePath account : accountList )
        {
            assertRunning();
            // The documents are collected before the tree is exported so
            // writeAccountGenericDocumentReferences can list them on the account object.
            userDocuments = getUserGenericDocuments(account);
            homeFoldersTree.add(new CMDbStoreStringArray(userDocuments));
            
            if (deploymentLogging_)
                log_.logString("Exporting account: " + account.toString());
            
            try
            {
                ExportTree tree = buildExportTree(account);
                id = exportTree(tree, packOut, id, DeploymentContext.ExternalNamespace);
            }
            catch (CMException e)
            {
                // A failing account is logged and skipped, so one bad account does not stop the
                // remaining ones.
                Exception err = new RuntimeException("Error encountered while exporting account " + account.toString(),e);                
                CMIndications.logException(err);
            }
            finally
            {
                // userDocuments is cleared after each account so its references are not written
                // for the next one.
                deploymentHistory.addSavedDetails();
                userDocuments = null;
            }
        }

        packOut.flush();
    }    
    
    private ArrayList<CMStorePath> selectAccounts(String path)
        throws CMException
    {
        ArrayList<CMStorePath> list = new ArrayList<CMStorePath>();
        CMStoreQueryResults results = null;
        CMStorePath objectContext = new CMStoreXPath(path);
        try
        {
            try
            {
                CMProperty[] props  = new CMProperty[]{CMProperty.OBJECTCLASS, CMProperty.SEARCHPATH, CMProperty.TENANTID};
                // A not-found result leaves results null, which the check below turns into
                // cmExportObjectNotFound with the path.
                results = store_.executeQuery(objectContext,props,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,8193,null);
            }
            catch( CMStoreObjectNotFound found )
            {
            }

            if( results == null )
                throw new CMException("cmExportObjectNotFound", new CMException.Parm("Path", CMQueryUtils.getPath(store_, objectContext)));

            while(results.next())
            {
                // Only account rows are kept; other classes under the path are ignored.
                if( CMObjectClass.ACCOUNT != (CMObjectClass)results.getValue(0) )
                    continue;

                int tenantID = results.getTenantID();
                // Public accounts (tenant 0) are skipped when the execution context excludes
                // public user accounts.
                if( tenantID == 0 && DeploymentExecutionContext.get().doExcludePublicUserAccounts() )
                    continue;
                
                String searchPath = results.getValue(1).toString();
                CMStorePath account = new CMStoreXPath(searchPath);                    
                int cmid = results.getObjectID();
                // An account must both resolve as a security reference and be readable; either
                // failure is counted and saved as a detail.
                if( accountExists(account.toString(),cmid) && hasReadAccess(results,CMObjectClass.ACCOUNT) )
                    list.add(account);
            }
        }
        finally
        {
            if( results != null )
                results.release();
            lockMgr_.releaseLocks();
            deploymentHistory.addSavedDetails();
        }
        
        return list;
    }    
    
    /**
     * Step through the export tree exporting each set of objects in batches.
     */
    private int exportTree( ExportTree tree, PrintWriter packOut, int nextId, DeploymentContext context )
        throws CMException
    {        
        // Class properties are recomputed only when the class changes between consecutive sets, so
        // runs of sets with one class reuse the array.
        CMProperty[] classProps = null;
        CMObjectClass prevClass = null;
        
        for( ExportSet set : tree.exportSets() )
        {
            CMObjectClass cls = set.getObjectClass();
            
            if( prevClass != cls )
            {
                classProps = getClassProperties(cls);
                prevClass = cls;
            }
            
            int batchSize = batchSizeSelector.getBatchSize(cls);
            
            // A set is exported only if its class has a positive batch size and is processed in
            // this context; otherwise it is discarded.
            if( (batchSize > 0) && (classProcessed(cls, context, null) != 0) )
            {
                set.setBatchSize(batchSize);
                nextId = exportSet(set, classProps, packOut, nextId, context);
            }
            else
                set.discard();
        }
        
        return nextId;
    }
    
    /**
     * Export a set of objects all with the same objecClass in batches.
     */
    private int exportSet( ExportSet set, CMProperty[] props, PrintWriter writer, int nextId, DeploymentContext context )
        throws CMException
    {
        // One holder reused for every row of every batch; all objects in a set share the class.
        ExportObject obj = new ExportObject();
        obj.objectClass = set.getObjectClass();
        
        for( HashMap<InternalStoreId,ExportEntry> batch : set )
        {    
            CMStoreQueryResults results = null;
            
            if( batch.isEmpty() )
                continue;

            // Each batch runs in its own transaction with its own locks, so a failure affects only
            // that batch and the finally block rolls back whatever is open.
            try
            {
                // Each batch begins its own transaction
                store_.beginTransaction();                
                // Lock the batch 
                lockMgr_.requestLocks(batch.keySet(),10);                
                // Query the store for this batch
                results = store_.executeQuery(batch.keySet(),props,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,CMStore.PERM_ADMINQUERY,null);
                
                while(results.next())
                {
                    int cmid = results.getObjectID();
                    // Rows are matched back to tree entries by internal store ID; rows with no
                    // entry in this batch are ignored.
                    ExportEntry entry = batch.get(store_.getInternalStoreId(cmid));
                    if( entry == null )
                        continue;
                    
                    ExportEntry parent = entry.getParent();
                    CMObjectClass parentCls = null;
                    if( parent != null )
                        parentCls = parent.getObjectClass();
                    
                    // The parent id comes from the tree entry, while the object's own id is the
                    // next free id.
                    obj.parentId = entry.getParentID();
                    obj.id = nextId;              
                    obj.path = results.getSearchPath();
                    obj.storeID = store_.getObjectStoreID(cmid);
                    obj.name = results.getName();
                    
                    // Skipped objects do not consume an id and are not counted.
                    if( skipObject(obj, context, parentCls) )
                        continue;
                    
                    int statusDeploy = 6;
                    CMException errorOnObject = null;
                    
                    // Status 6 is kept on success and 7 on failure; a failure is counted and
                    // saved, and the loop moves to the next row.
                    try
                    {
                        exportObject(obj, writer, results, props);
                        ++objectsReportCount_;
                        // The id is stored on the entry and advanced only after a successful
                        // export, so failed objects leave no gap in the numbering.
                        entry.setID(nextId);
                        nextId++;
                    }
                    catch ( CMException cmex)
                    {
                        statusDeploy = 7;
                        errorOnObject = cmex;                   
                    }
                    catch( Exception ex)
                    {
                        statusDeploy = 7;
                        errorOnObject = new CMException(ex, "cmExportDataWriteFail");
                    }
                    finally
                    {
                        // Update the objectsFailed_ count
                        if( statusDeploy != 6 )
                            objectsFailed_++;
                        
                        // Only save details on failure or when recording at detail level
                        if( statusDeploy != 6 
                            || recordingLevel_ >= 3 )
                        {
                            deploymentHistory.saveDetail(cmid, statusDeploy, errorOnObject);
                        }
                    }                    
                }
                
                // The commit happens after all rows; any exception before it leaves the
                // transaction open for rollbackOpenTransaction below.
                store_.commitTransaction();
            }
            finally
            {
                if( results != null )
                    results.release();
                
                // Runs after a commit as well; it only rolls back when a transaction is still
                // open.
                rollbackOpenTransaction();
                lockMgr_.releaseLocks();   
                deploymentHistory.addSavedDetails();
            }            
        }
        
        return nextId;
    }
    
    private boolean skipObject(ExportObject obj, DeploymentContext context, CMObjectClass parentCls) 
    { 
        // Objects are skipped when their class is not processed for this context and parent class,
        // when the include/exclude paths reject them, or when they are runtimeState objects not
        // named onlineLearning.
        if( ! (classProcessed(obj.objectClass, context, parentCls) != 0)
            ||  ! deployObjectWithPath(obj.path) ) // Check the deployment include/exclude paths                                   
        {
            return true;
        }
        
        // Disregard runtimeState objects for export except onlineLearning
        if( obj.objectClass == CMObjectClass.RUNTIMESTATE && ! obj.name.equals("onlineLearning") )
            return true;
                
        return false;
    }
    
    /**
     * Rolls back any transaction left open.
     */ 
    private void rollbackOpenTransaction()
    {
        // A failed rollback is logged rather than thrown, so the caller's finally block still
        // releases results, locks and saved details.
        if (store_.inTransaction())
        {
            try
            {
                store_.rollbackTransaction();
            }
            catch (CMException ex)
            {
                CMIndications.logException(ex);
            }
        }
    }
    
    /**
     * Extract the properties for this class from the prop set.
     */ 
    private CMProperty[] getClassProperties( CMObjectClass cls )
    {
        // Keeps the props_ order while filtering to the class, so result columns line up with the
        // returned array in exportSet.
        ArrayList<CMProperty> result = new ArrayList<CMProperty>();  
        
        for( CMProperty prop : props_ )
        {
            if( cls.hasProperty(prop) )
                result.add(prop);
        }
        
        return result.toArray(new CMProperty[result.size()]);
    }

    private ExportTree buildExportTree( CMStorePath root )
        throws CMException
    {
        ExportTree tree = new ExportTree(store_.getObjectClasses());
        CMStoreQueryResults results = null;
        int rootId = - 1;
        // Covers the root and all its descendants; locks are taken on this whole path before
        // querying.
        CMStorePath path = new CMStoreXPath(root,"descendant-or-self::*",false);
        ArrayList<ExportEntry> unreadable = new ArrayList<ExportEntry>();
       try
        {
            CMProperty[] props = new CMProperty[]{CMProperty.OBJECTCLASS,CMProperty.STOREID,CMProperty.TENANTID};
            
            lockMgr_.requestLocks(path);
            // The first query only finds the root's object ID, which stays -1 if the root is not
            // found.
            results = store_.executeQuery(root,props,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,CMStore.PERM_READ,null);
            
            if (results.next())
            {
                rootId = results.getObjectID();
            }
               
            // Results are nulled after release so the finally block does not release the first
            // result set again.
            results.release();
            results = null;
            results = store_.executeQuery(path,props,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,CMStore.PERM_READ,null);
            
            while(results.next())
            {
                ExportEntry entry = createExportEntryFromResultSet(tree,results);
                
                // Unreadable objects are still added to the tree first, so they can be pruned
                // after it is built.
                if( ! hasReadAccess(results,entry.getObjectClass()) )
                {
                    unreadable.add(entry);
                }
            }
        }
       
        finally
        {
            if( results != null )
                results.release();
            lockMgr_.releaseLocks();
            deploymentHistory.addSavedDetails();
        }
        
        // The tree needs every entry before it is built from the root ID, which is why pruning
        // waits until after build.
        tree.build(rootId);
        
        for(ExportEntry entry : unreadable)
        {
            // Entries without a parent are kept even when unreadable, so the tree's roots are
            // never removed.
            if( entry.getParent() != null ) // Don't prune 'root' entries
                entry.delete();
        }    
        
        return tree;
    }
    
    private ExportEntry createExportEntryFromResultSet( ExportTree tree, CMStoreQueryResults rs )
    {
        CMObjectClass cls = rs.getObjectClass();
        int tenantID = rs.getTenantID();
        int cmid = rs.getObjectID();
        int pcmid = rs.getParentObjectID();
        InternalStoreId storeid = store_.getInternalStoreId(cmid);
        
        // The entry is keyed by object ID, parent object ID and internal store ID, with class and
        // tenant taken from the same row.
        return tree.add(cmid,pcmid,storeid,cls,tenantID);
    }
    
    /**
     * Tree-based export of a whole query into its own entry; the entry is opened and closed around
     * exportTree_exportPath.
     */
    private void exportToFile(DeploymentContext context, String filename, String queryString, boolean hasData)
        throws CMException
    {
        PrintWriter packOut = openArchiveStream(filename, hasData);        
        exportTree_exportPath(queryString, context, packOut);        
        closeArchiveStream(packOut);
    }
    
    /**
     * Exports to a content file the objects matching the query.
     */
    private void exportToFile(DeploymentContext context, String filename, String queryString, boolean doRecursive, 
                              String securityNamepaceToQuery, boolean hasData)
    throws CMException
    {
        // Query-walk export into its own entry; the boolean result of the walk is not used here.
        PrintWriter packOut = openArchiveStream(filename, hasData);
        exportToFile(context, packOut, queryString, doRecursive, securityNamepaceToQuery);
        closeArchiveStream(packOut);
    }
    
    /**
     * Exports the objects matching the query, optionally recursing into their children.
     */
    private boolean exportToFile(DeploymentContext context, PrintWriter packOut, 
                                 String queryString, boolean doRecursive, 
                                 String securityNamepaceToQuery)
    throws CMException
    { 
        CMStoreQueryResults results = null;
        String queryStringPlusNamespaceFolder = null;
        String packageSearchPath = queryString;

        boolean doingSecurity = (securityNamepaceToQuery != null);
        if(doingSecurity)
        {
            // if doing security query, make sure namespace folder get added also.
            queryStringPlusNamespaceFolder = "["+ queryString + " or @" +
                                              CMProperty.OBJECTCLASS.getName() + "=" + "\"" +
                                              CMObjectClass.NAMESPACEFOLDER.getName() + "\"" + "]";
            packageSearchPath = securityNamepaceToQuery + "/*" + queryStringPlusNamespaceFolder;
        }

        LinkedList<DeployObject> selectObjectsList = new LinkedList<DeployObject>();
        int id = 0;
        int cmid = -1;
        ExportObject obj = new ExportObject();
        // The walk starts with one queued query whose rows report parentId 0.
        selectObjectsList.add(new DeployObject(0, new CMStoreXPath(packageSearchPath)));

        while(!selectObjectsList.isEmpty())
        {
            //Removes first element.
            DeployObject deployObject = selectObjectsList.removeFirst();

            CMStorePath objectContext = deployObject.objectContextPackage_;
            // Every row from this query gets the queued parent id.
            obj.parentId = deployObject.parentId_;
            
            try 
            {   
                try {
                     results = store_.executeQuery(objectContext,props_,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,8193,null);
                } catch (CMStoreObjectNotFound e) {
                    // A path that does not exist stops the whole walk with cmExportObjectNotFound.
                    throw new CMException("cmExportObjectNotFound", new CMException.Parm("Path", CMQueryUtils.getPath(store_, objectContext)));                    
                }


                while(results.next())
                {
                    int statusDeploy = 6;
                    CMException errorOnObject = null;

                    cmid = results.getObjectID();
                    obj.objectClass = (CMObjectClass) results.getValue(nClassPos_);
                    obj.name = results.getValue(nDefaultNamePos_).toString();
                    obj.path = results.getValue(nSearchPathPos_).toString();
                    obj.storeID = store_.getObjectStoreID(cmid);
                    // The parent's class is looked up so classProcessed can judge the object in
                    // its parent's context.
                    CMObjectClass pCls = store_.getObjectClass(results.getParentObjectID());

                    if (deploymentLogging_)
                        log_.logString("Exporting " + obj.path); 
                    
                    // Objects whose class is not processed, whose path is excluded or that cannot
                    // be read are skipped without an id.
                    if( classProcessed(obj.objectClass, context, pCls) == 0
                        || ! deployObjectWithPath(obj.path) // Check the deployment include/exclude paths
                        || ! hasReadAccess(results, obj.objectClass) )
                    {
                        continue;
                    }
                    
                    try
                    { 
                        // Reset each row so objects without queued children write no id element.
                        obj.id = -1;

                        Object value = results.getValue(nHasChildrenPos_);
                        boolean bHasChildren = false;
                        if (value != null)
                            bHasChildren = "true".equals(value.toString());

                        // Only when recursion was requested and hasChildren reads "true" is a
                        // child query queued.
                        if( doRecursive && bHasChildren )
                        {
                            {
                                String strAddPath;
                                if (obj.path.length() > 1)
                                    strAddPath = obj.path + "/*";
                                else 
                                    strAddPath = "/*";

                                // The security predicate is appended again so child levels keep
                                // the same class filter plus namespace folders.
                                if(doingSecurity)
                                    strAddPath = strAddPath + queryStringPlusNamespaceFolder;

                                CMStorePath objectContextAdd = CMStoreXPath.parse(strAddPath);

                                // Ids are handed out in queue order: for example, if folders A and
                                // B both have children, A gets 1 and B gets 2, and their children
                                // are queried later with parentId 1 and 2.
                                selectObjectsList.add(new DeployObject(++id, objectContextAdd));                    
                                obj.id = id;
                            }
                        }

                        // Queried with props_, so the full array is passed and exportObject reads
                        // each column by its props_ index.
                        exportObject(obj, packOut, results, props_);
                        ++objectsReportCount_;
                    }
                    catch ( CMException cmex)
                    { 
                        statusDeploy = 7;
                        errorOnObject = cmex;                   
                    }
                    catch( Exception ex)
                    { 
                        statusDeploy = 7;
                        errorOnObject = new CMException(ex, "cmExportDataWriteFail");
                    }
                    finally
                    {
                        // Update the objectsFailed_ count
                        if( statusDeploy != 6 )
                            objectsFailed_++;

                        // Only save details on failure or when recording at detail level
                        if( statusDeploy != 6 
                            || recordingLevel_ >= 3 )
                        {
                            deploymentHistory.saveDetail(cmid, statusDeploy, errorOnObject);
                        }
                    }    // finally
                } // while next element
            }  // try
            finally {
                if( results != null )
                    results.release();
               
                results = null;
                lockMgr_.releaseLocks();
                deploymentHistory.addSavedDetails();
            }
            
        } // while ! select obj is empty
                
      return true;
    }

    /**
     * Collects document references during the run; built and exported at the end by
     * exportHomeFolders.
     */
    private HomeFolderExportTree homeFoldersTree;
    /**
     * Set in doAction before personal data export; getHomeFoldersOwnedByUser builds its query from
     * it.
     */
    private CMStorePath homeFolderPath;
    
    private void exportHomeFolders()
        throws CMException
    {
        // Internal step that doesn't impact the export ID numbers since it happens
        // at the end.
        homeFoldersTree.build();
        // Ids restart at 1 because this entry is separate from all others.
        PrintWriter packOut = openArchiveStream("homeFolders.xml", true);  
        exportTree(homeFoldersTree, packOut, 1, DeploymentContext.HomeFolders);        
        closeArchiveStream(packOut);    
        
        // Write out the index
        homeFoldersTree.writeIndex(exportArchive_);
    }
    
    private ArrayList<String> getUserGenericDocuments( CMStorePath userPath )
        throws CMException
    {
        ArrayList<String> documents = new ArrayList<String>();
        CMStoreQueryResults results = null;
        
        CMProperty[] props = new CMProperty[]{CMProperty.DOCUMENTID};
        
        // Each home folder the user owns is searched for genericDocument descendants, taking locks
        // per folder.
        for( CMStoreXPath path : getHomeFoldersOwnedByUser(userPath) )
        {            
            CMStoreXPath docPath = new CMStoreXPath(path,"descendant::genericDocument",false);         
            lockMgr_.requestLocks(docPath);
            
            try
            {
                results = store_.executeQuery(docPath,props,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,CMStore.PERM_ADMINQUERY,null);
                while(results.next())
                {
                    CMDbStoreString docid = (CMDbStoreString)results.getValue(0);
                    // Rows without a document ID are skipped, so the list holds only real IDs.
                    if( docid != null )
                    {
                        documents.add(docid.toString());
                    }
                }
            }
            finally
            {
                if( results != null )
                    results.release();
                lockMgr_.releaseLocks();
            }
        }
        
        return documents;    
    }
    
    private ArrayList<CMStoreXPath> getHomeFoldersOwnedByUser( CMStorePath userPath )
        throws CMException
    {
        CMStoreQueryResults results = null;
        CMStoreXPath homeFoldersPath = new CMStoreXPath(homeFolderPath,"*",false);
        ArrayList<CMStoreXPath> ownedFolders = new ArrayList<CMStoreXPath>();
        
        // Both the user path and the home folder path are locked before the owner comparisons.
        lockMgr_.requestLocks(Arrays.asList(new ICMStorePath[]{userPath,homeFolderPath}));
        
        try
        {
            // The user's account object id is compared with each home subfolder's owner object id.
            int userId = store_.getUserAccountObjID(userPath.getCAMIDFromFirstStep());
            results = store_.executeQuery(homeFoldersPath,null,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,CMStore.PERM_ADMINQUERY,null);
            while(results.next())
            {
                int cmid = results.getObjectID();
                // Owned folders are returned as store-ID paths, so later queries do not depend on
                // their names.
                if( userId == store_.getOwnerObjectID(cmid) )
                    ownedFolders.add(CMStoreXPath.fromStoreID(store_.getInternalStoreId(cmid).stringValue()));
            }
        }
        finally
        {
            if( results != null )
                results.release();
            lockMgr_.releaseLocks();
        }
        
        return ownedFolders;    
    }
    
    private CMStoreXPath getHomeFolderPath()
        throws CMException
    {
        CMStoreQueryResults results = null;
        CMStorePath path = new CMStoreXPath("/folder[@name=\"home\"]");
            
        lockMgr_.requestLocks(path);
        
        try
        {
            results = store_.executeQuery(path,null,null,CMStore.OP_MULTITENANTDEPLOYMENTQUERY,CMStore.PERM_ADMINQUERY,null);
            
            // No home folder stops the export with CMStoreObjectNotFound; otherwise the first
            // match's store ID is returned as a path.
            if( ! results.next() )
            {
                throw new CMStoreObjectNotFound("/folder[@name=\"home\"]");
            }
            
            String storeId = store_.getObjectStoreID(results.getObjectID());
            return CMStoreXPath.fromStoreID(storeId);
        }
        finally
        {
            if( results != null )
                results.release();
            lockMgr_.releaseLocks();
        }
    }
    
    private PrintWriter openArchiveStream(String filename, boolean hasData)
        throws CMException
    {
        // A stopped run is detected at the start of each new entry.
        assertRunning(); 
        if (CMIndicationGlobals.bDEP_Info_isEnabled)
            CMIndications.CMTrace("cmDeployExportFile", new CMException.Parm("file", filename));
        PrintWriter packOut = exportArchive_.openXMLStream(filename,hasData);
        // Every opened stream gets the archive and objects opening tags; closeArchiveStream writes
        // the matching end tags.
        writeArchiveHeader(packOut);
        
        return packOut;
    }
    
    private void closeArchiveStream( PrintWriter packOut )
    {
        // Writes the end tags and closes the stream, so each open must be paired with this call.
        writeArchiveFooter(packOut);
        packOut.close();
    }
    
    private void createContentFile( ContentFile content )
        throws CMException
    {
        if(deploymentLogging_)
            log_.logString("$$$Create the Deployment Content file");
        
        PrintWriter packOut = exportArchive_.openXMLStream("content.xml",false);
        
        // The SOAP writer indents with tabs starting at level 0.
        CMSOAPWriter wrt = new CMSOAPWriter(packOut);
        
        wrt.setIndent("\t",0);
        
        content.writeTo(wrt);
        wrt.close();
        
        // Errors are kept by the writer and checked only after close; one found there becomes
        // cmBadOutputFile naming content.xml.
        Exception ex = wrt.getError();
        if( ex != null )
        {
            throw new CMException(ex,"cmBadOutputFile",
                new CMException.Parm[]{new CMException.Parm("Filename","content.xml")});
        }
    }

    private void createDeploymentRecord()
        throws CMException
    {
        String xsdStr = CMPropertyTypes.XML_STRING.getName();
        String xsd = "xsd";
        
        if(deploymentLogging_)
            log_.logString("$$$Create Deployment Record");

        // What was buffered during the export is taken out first and the buffer reset, so the
        // emits below are collected on their own.
        String optionsObjects = addBuffer_.toString();
        addBuffer_ = new StringBuffer();

        emit("<");   emit("deploymentRecord");
        emit(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" + 
             " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"" + 
             " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +  
             " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +  
             " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"" +
             " xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"");
        emit(">\r\n");
        
        emit("\t");
        emitElement("cmBuildNumber", xsd, xsdStr, cmInfo.getVersion());
        
        emit("\t");
        emitElement("edition", xsd, xsdStr, CMServlet.getEdition().getName());
                
        emit("\t");      
        // The archive version is written as the fixed value 7.
        emitElement("archiveVersion", xsd, xsdStr, Integer.toString(7));
        
        emit("\t");
        emitElement("archive", xsd, xsdStr, XMLUtils.escape(archive_, false));
        
        // emit deployment options
        emitDeploymentOptions("\t", "bus", false, false);
        
        // emit deployment objects
        emit("\t");
        // The array element is sized by objectsReportCount_, the number of objects exported
        // successfully.
        emitArrayElement("deploymentObjects", "bus", "deploymentObject", objectsReportCount_); 
    
        // add the objects buffered during the export
        emit(optionsObjects);
        
        // End
        emit("\t"); emitEndElement("deploymentObjects");
        emitEndElement("deploymentRecord"); 

        // Everything emitted since the reset is the whole record; the buffer is then set to null.
        String deploymentRecord = addBuffer_.toString();
        addBuffer_ = null;
        
        try
        {
            // The record is written as exportRecord.xml, and any write error becomes
            // cmBadOutputFile with that file name.
            PrintWriter packOut = exportArchive_.openXMLStream("exportRecord.xml", false);
            packOut.print(deploymentRecord);
            packOut.close();
        }
        catch( Exception ex )
        {
            throw new CMException(ex,"cmBadOutputFile",
                new CMException.Parm[]{new CMException.Parm("Filename","exportRecord.xml")});
        }
    }
    
    private void exportProperty(PrintWriter packOut, CMProperty prop, Object value, export.DataSetInfo dataSetInfo)
        throws CMException
    {
        String tabs3 = "\t\t\t";
        String tabs4 = "\t\t\t\t";

        String propName = prop.getName();
        boolean propNameTag = false;
        boolean attrValueTag = false;

        try
        {
            String propValueConverted = null;
            // Policies are described through the authorization utility, mapped to the current
            // namespaces and stripped of two container levels; any failure becomes cmNoReadPolicy.
            if (prop == CMProperty.POLICIES || prop == CMProperty.USERCAPABILITYPOLICIES)
            {
                byte[] arrPolicy = (byte[]) value;
                // An empty policy array leaves the converted value null, so only the property tags
                // are written.
                if (arrPolicy.length > 0)
                {
                    try
                    {
                        CMExecutionContext context = CMExecutionContext.get();
                        AznUtil azn  =
                            new AznUtil(CMServlet.AAA,
                                         context.getAccManPassportID(),
                                         context.getCAMAdditionalInfo());
                        propValueConverted = azn.describePolicy(prop.getName(), arrPolicy);
                        // Create XML Transform, Update with new namespaces.
                        XMLPolicyTransformer trns = new XMLPolicyTransformer();
                        
                        // Transform the policy string to the current namespaces.
                        propValueConverted =  trns.transformXML( propValueConverted );
                        
                        // Remove Policy from reported XML.
                        propValueConverted =  
                            CMXMLUtils.removeContainerElements( propValueConverted, 2 );
                    }
                    catch( AAAException ex )
                    {
                        throw new CMException( ex, "cmNoReadPolicy");
                    }
                    catch( Exception ex )
                    {
                        throw new CMException( ex, "cmNoReadPolicy");
                    }
                }
            }
            else if (prop.getMeaning() == CMPropertyMeaning.CREDENTIALS)
            {
                try
                {
                    // Credentials are decrypted with a fresh encrypting session and written as
                    // Base64; option and parameter arrays are only checked for sensitive data and
                    // then written normally.
                    EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
                    IDataEncryptionHelper encryptionHelper = new DataEncryptionHelper(es);
                    String sEncodedEncryptedCredentials = RequestHandler.readAnyTypePropertyValueIntoString(value);
                    byte[] decryptedData = new Credentials(encryptionHelper).
                        decryptCredentialsFromPropertyValue(sEncodedEncryptedCredentials);
                    propValueConverted = Base64.encode(decryptedData);
                }
                catch(Exception ex)
                {
                    throw new CMException(ex,"cmPropReadFail", 
                        new CMException.Parm[]{new CMException.Parm("Prop",propName)} );
                }
            }
            else if( prop.getType() == CMPropertyTypes.BIBUS_OPTIONARRAY )
                warnAboutSensitiveData(OptionsEncoder.encode(value));
            else if( prop.getType() == CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY )
                warnAboutSensitiveData(ParametersEncoder.encode(value));

            // Only streams of properties that allow attachments go to a separate data entry.
            boolean storeDataAsAttachment = 
                prop.canBeAttachment() && value instanceof InputStream;

            putElement(packOut, tabs3, propName, false, true);
            propNameTag = true;
            // Policies end here; the finally block closes the value and property tags.
            if (prop == CMProperty.POLICIES || prop == CMProperty.USERCAPABILITYPOLICIES)
            {
                if (propValueConverted != null)
                {
                    putArrayElement(packOut, tabs4, "value", "cm", "policy");
                    // Finishes the arrayType attribute that putArrayElement left open after "[",
                    // giving cm:policy[] followed by the start tag's closing bracket.
                    packOut.print("]\">");
                    packOut.print(propValueConverted);
                    attrValueTag = true;
                }
                return;
            }
            
            // Attachments write their own self-closing value element, so attrValueTag stays false
            // and only the property tag is closed.
            if (storeDataAsAttachment)
            {
                InputStream is = (InputStream)value;
                try
                {
                    try
                    {
                        exportValueAsAttachment(packOut, is, false, dataSetInfo);
                    }
                    catch (IOException ioe)
                    {
                        throw new CMException(ioe, "cmPropReadFail",
                            new CMException.Parm[]{new CMException.Parm("Prop",propName)} );
                    }
                }
                finally
                {
                    // The stream is closed even when writing fails, and close errors are ignored.
                    try { is.close(); } catch (IOException ex2) {}
                }
                return;
            }

            // Write out the value.
            putElement(packOut, tabs4, "value", false, false);
            attrValueTag = true;
                       
            // A null converted value writes an empty value element.
            if ( prop.getMeaning() == CMPropertyMeaning.CREDENTIALS)
            {            
                if (propValueConverted != null)
                {
                    packOut.print(propValueConverted);
                }
            }
            else if ( prop.getType() == CMPropertyTypes.BIBUS_FAULTDETAILARRAY ||
                      prop.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY  )
            {
                // Both fault detail and string map entry arrays print their whole XML content
                // followed by a line break.
                CMFaultDetailArray arrayValue = (CMFaultDetailArray)value;
                packOut.print(arrayValue.getXMLContent(prop));
                packOut.print( "\r\n" );
            }
            else if (value instanceof CMBasePropertyValue)
            {
                CMBasePropertyValue aValue = (CMBasePropertyValue)value;
                if (prop.getType().isArray())
                {
                    CMArrayPropertyValue arrayValue = (CMArrayPropertyValue)aValue;

                    // Typed name-value pair arrays need an xsi:type on each item naming its type
                    // in the cm namespace.
                    boolean hasDerivedTypes = (arrayValue instanceof CMTypedNameValuePairArray);
                    for (int j = 0; j < arrayValue.getSize(); ++j)
                    {
                       // Null items are left out, so the written item count can be smaller than
                       // getSize.
                       if (arrayValue.getItem(j) != null)
                       {
                            String itemElmName = "item";
                            packOut.print( "<");
                            packOut.print( itemElmName);
                            if (hasDerivedTypes)
                            {
                                CMTypedNameValuePair nvPair = (CMTypedNameValuePair)arrayValue.getItem(j);
                                packOut.print( " xsi:type=\"cm:");
                                packOut.print( nvPair.getTypeName());
                                packOut.print( "\"");
                            }
                            packOut.print( ">" );
                            packOut.print(arrayValue.getXMLItemContent(j, prop, 0));
                            packOut.print( "</");
                            packOut.print( itemElmName);
                            packOut.print( ">\r\n" );
                       }
                    }
                }
                else
                {
                    // Single values print their own XML content for this property.
                    CMPropertyValue propValue = (CMPropertyValue)aValue;
                    packOut.print(propValue.getXMLContent(prop));
                }
            }
            else
            {
                // Binary properties are Base64-encoded, either streamed or from a byte array.
                if (prop.getType() == CMPropertyTypes.XML_BASE64BINARY ||
                        prop.getType() == CMPropertyTypes.BIBUS_BASE64BINARYMIME)
                {
            
                    if (value instanceof InputStream)
                    {
                       InputStream is = (InputStream)value;                    
                       try
                       {
                           byte[] inputData = new byte[16383];
                           int numBytesRead;
                           // Reads until end of stream and skips zero-length reads.
                           while ((numBytesRead = is.read(inputData)) >= 0)
                           {
                               if (numBytesRead != 0)
                                   Base64.encode(inputData, 0, numBytesRead, packOut);
                           }
                       }
                       catch (IOException ex)
                       {
                           throw new CMException(ex, "cmPropReadFail",
                                            new CMException.Parm[]{new CMException.Parm("Prop",propName)} );
                       }
                       finally
                       {
                           try { is.close(); } catch (Exception ex2) { }
                       }
                   }
                   else
                   {
                       try
                       {
                           byte[] bytes = (byte[]) value;
                           Base64.encode(bytes, 0, bytes.length, packOut);
                       }
                       catch (IOException ex)
                       {
                           throw new CMException(ex, "cmPropReadFail",
                                            new CMException.Parm[]{new CMException.Parm("Prop",propName)} );
                       }
                   }
                }
                else if (prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
                        prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
                        prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
                        prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY ||
                        prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML ||
                        prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME ||
                        prop.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                        prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION ) 

                {            
                    // String values are printed as is, without escaping.
                    if (value instanceof String)
                    {
                        packOut.print((String)value);
                    }
                    else
                    {
                        Reader        stream = null;
    
                        // We will encode text properties.
                        // Output stream might not contain valid XML; need to encode the binary stream.
                        char buffer[] = new char[32768];
                        int numRead = 0;
    
                        CMTempOutputStream tempFileOutputStream = null;
                        if (value instanceof InputStream)
                        {
                            // The model stream is first copied to a temporary file and then read
                            // back through GZIP as UTF-8.
                            if (prop == CMProperty.MODEL) 
                            {
                                tempFileOutputStream = new CMTempOutputStream();
                                try
                                {
                                    // Create a temporary file stream to hold the unzipped stream.
                                    CMStreamUtils.copyStream((InputStream) value, tempFileOutputStream);
                                    tempFileOutputStream.close();
                                    stream = 
                                        new InputStreamReader(
                                               new GZIPInputStream(tempFileOutputStream.getInputStream()),
                                               "UTF-8");
                                }
                                catch(IOException exTemp)
                                {
                                    // Close/delete the temp file.
                                    try { tempFileOutputStream.delete(); }
                                    catch(IOException inner) { }
    
                                    // Malformed input is reported as cmBadDataEncoding, other I/O
                                    // errors as cmPropReadFail.
                                    if (exTemp instanceof MalformedInputException)
                                        throw new CMException(exTemp, "cmBadDataEncoding", 
                                                        new CMException.Parm[]{new CMException.Parm("Prop",propName)});
    
                                    throw new CMException(exTemp, "cmPropReadFail", 
                                                    new CMException.Parm[]{new CMException.Parm("Prop",propName)});
                                }
                            }
                            else // For any other prop
                            {
                                try
                                {
                                    // Other streams are decompressed directly through a 32768-byte
                                    // buffer and read as UTF-8.
                                    stream = new InputStreamReader(
                                              new GZIPInputStream(
                                                  new BufferedInputStream((InputStream)value,
                                                         32768)),
                                                      "UTF-8");
                                }
                                catch(UnsupportedEncodingException ex)
                                {
                                    throw new CMException(ex, "cmPropReadFail", 
                                          new CMException.Parm[]{new CMException.Parm("Prop",propName)});
                                }
                                catch(IOException ex)
                                {
                                    throw new CMException(ex, "cmPropReadFail", 
                                                    new CMException.Parm[]{new CMException.Parm("Prop",propName)});
                                }
                            }
                        }
                        else
                        {
                            // Values that are neither strings nor streams are read as a Reader.
                            stream = (Reader) value;
                        }
    
                        try
                        {
                            // Text is copied in chunks of up to 32768 characters.
                            while ((numRead = stream.read(buffer)) >= 0)
                            {
                                if (numRead != 0)
                                {
                                    String outBuf = new String(buffer, 0, numRead);
    
                                    // If it is PowerPlayDataBlockArray, wrap each chunk in CDATA.
                                    if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY)
                                    {
                                        // BIBUS_POWERPLAYDATABLOCKARRAY chunks are each wrapped in
                                        // CDATA; all other text is XML-escaped.
                                        packOut.print(CMXMLUtils.wrapInCDATASection(outBuf));
                                    }
                                    else
                                    {
                                        // Otherwise we need to use XML entities where necessary.
                                        packOut.print(XMLUtils.escape(outBuf, false));
                                    }
                                }
                            }
                        }
                        catch(IOException ex)
                        {
                            throw new CMException(ex, "cmPropReadFail", 
                                  new CMException.Parm[]{new CMException.Parm("Prop",propName)});
                        }
                        finally
                        {
                            if (stream != null)
                            {
                                try { stream.close(); stream = null; }
                                catch (IOException inner) { }
                            }
                            // The temporary file, if one was made, is deleted after reading, with
                            // errors ignored.
                            if (tempFileOutputStream != null)
                            {
                                try { tempFileOutputStream.delete(); }
                                catch (IOException inner) { }
                            }
                        }
                    }
                }
                else
                    packOut.print(XMLUtils.escape(value.toString(), false));
            }
        }
        finally
        {
            // End tags are written only for tags that were actually opened, keeping the nesting
            // correct on every exit path.
            if (attrValueTag)
            {
                putElement(packOut, null, "value", true, true);
            }
            
            if (propNameTag)
                putElement(packOut, tabs3, propName, true, true);    
        }    
    }

    private void warnAboutSensitiveData( boolean hasSensitiveData )
    {
        // Warns only once, only for sensitive data, and only when the archive is unencrypted.
        if( ! bOptionsPasswordInUnencryptedArchive_ 
            && hasSensitiveData                                                             
            && archiveEncryptPassword_ == null ) 
        {
            CMException cmex = new CMException("cmOptionsPasswordsInUnencryptedArchive");
            cmex.ErrorLevel = 30000;
            // Recorded against the root object with status 6 and error level 30000.
            deploymentHistory.saveDetail(CMObjectClass.ROOT.getID(),6, cmex);
            bOptionsPasswordInUnencryptedArchive_ = true;
        }    
    }
    
    /**
     * Counter for attachment entry names; the first file is 0.dat, the next 1.dat, and so on.
     */
    private int dataFileCount_ = 0;
    private void exportValueAsAttachment(PrintWriter packOut, InputStream value, boolean compress,
        export.DataSetInfo dataSetInfo
    )
        throws IOException, CMException
    {
        String filename = dataFileCount_ + ".dat";
        ++dataFileCount_;

        OutputStream dataStream = exportArchive_.openDataStream(filename, compress);

        long dataSize = 0;
        // Dataset outputs go through the plugin when it is loaded, with GZIP removed first if the
        // data is compressed.
        if(dataSetInfo != null && dataSetInfo.isDataSetOutput() && dataSetPlugin_ != null)
        {
            InputStream in = value;

            if( dataSetInfo.isDataCompressed() )
                in = new GZIPInputStream(value);

            CountingOutputStream cout = new CountingOutputStream(dataStream);

            try
            {
                dataSetPlugin_.decrypt(in,cout);
                // Size is the number of bytes the plugin wrote after decrypting.
                dataSize = cout.getBytesWritten();
            }
            catch( Exception ex ) // Exceptions can be raised from plugin
            {
                // Any plugin exception becomes cmGeneralPluginMessage carrying the plugin id and
                // the exception message.
                throw new CMException("cmGeneralPluginMessage",
                    new CMException.Parm("pluginId","com.norbevia.xqe.util.datasets.DatasetUtil"),
                    new CMException.Parm("message",ex.getMessage()));
            }
            finally
            {
                cout.close();
            }
        }
        else
        {
            try
            {
                // Other attachments are copied as is, and the size is the number of bytes copied.
                dataSize = CMStreamUtils.copyStream(value, dataStream);
            }
            finally
            {
                dataStream.close();
            }
        }

        String tabs4 = "\t\t\t\t";

        // Writes a self-closing value element pointing to the entry and its size.
        packOut.write(tabs4);
        packOut.write("<value");
        packOut.write(" href=\"" + filename + "\" ");
        packOut.write("size=\"" + dataSize + "\"/>\r\n");
    }

    /**
     * Inner class carrying the dataset and compression flags from processDataSetOutput to
     * exportValueAsAttachment.
     */
    public class DataSetInfo
    {
        private boolean isDataSetOutput = false;
        private boolean isDataCompressed = false;

        public DataSetInfo( boolean isDataSetOutput, boolean isDataCompressed )
        {
            this.isDataSetOutput = isDataSetOutput;
            this.isDataCompressed = isDataCompressed;
        }

        boolean isDataSetOutput()  { return isDataSetOutput; }
        boolean isDataCompressed() { return isDataCompressed; }
    }

    private static void writeArchiveHeader(PrintWriter writer)
    {
        // Opens the archive element with its namespace declarations, a build comment and the
        // objects element.
        writer.write("<");   writer.write("archive"); 
        writer.write(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" + 
                     " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"" + 
                     " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +  
                     " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +  
                     " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"" +
                     " xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"");
        writer.write(">\r\n<!-- CM Build=");
        writer.write(cmInfo.getVersion()); 
        writer.write(" -->\r\n  <");   writer.write("objects"); 
        writer.write(">\r\n");
    } 

    private static void writeArchiveFooter(PrintWriter writer)
    {
    	// Closes the objects and archive elements in reverse order of the header.
    	writer.write("  </"); writer.write("objects"); 
        writer.write(">\r\n</"); writer.write("archive"); 
        writer.write(">\r\n");
    } 

    /**
     * <pre>
     * putElement: puts element on one line:
     *    	<Name>
     *          OR
     *    	</Name>
     *		Tabs may be optionally written before the element and a line
     *      break after it.
     * </pre>
     */
	public static void putElement(PrintWriter out, String tabs, String name, boolean isEnd, boolean doReturn)
    {
        // Writes an optional indent, then a start or end tag, and an optional line break.
        if( tabs != null )
            out.write(tabs);
    
        out.write("<");
    
        if( isEnd )
            out.write("/"); 
        
        out.write(name);
        out.write(">");
        
        if( doReturn )
            out.write("\r\n");    
    }
    
    /**
     * <pre>
     * putElement: puts element on one line:
     *    	<Name>value</Name>
     * </pre>
     */
	public static void putElement(PrintWriter out, String tabs, String name, String value)
	{
        if( tabs != null )
            out.write(tabs);
		
        out.write("<");
        out.write(name);

        // Null or empty values produce a self-closing element with xsi:nil="true".
        if( value == null  || value.length() < 1 )
        {
            out.write(" ");
            out.write("xsi"); out.write(":"); out.write("nil"); out.write("=\"");
            out.write("true"); out.write("\"/>");
        }
        else
        {
            out.write(">");
            out.write(value);
            out.write("</");
            out.write(name); out.write(">");
        }   
        
        out.write("\r\n");
	}
	
    /**
     * <pre>
     * putArrayElement: puts the start of an array element on one line, e.g.
     * 		<elementName xsi:type="SOAP-ENC:Array" SOAP-ENC:arrayType="arrayTypePrefix:arrayType[">
     *      Note - you need to close the array type, add values and end an array, e.g.
     *      	</items>
     * </pre>
     */
	private static void putArrayElement(PrintWriter out,
                                        String tabs,
                                        String elementName,
                                        String arrayTypePrefix,
                                        String arrayType)
	{
        if( tabs != null )
            out.write(tabs);
		
        out.write("<");
        out.write(elementName); out.write(" ");
        out.write("xsi"); out.write(":"); out.write("type"); out.write("=\"");
        out.write("SOAP-ENC"); out.write(":"); out.write("Array"); out.write("\" ");
        out.write("SOAP-ENC"); out.write(":"); out.write("arrayType"); out.write("=\"");
        // Ends after "[" with the attribute still open; the caller must write the closing "]\">".
        out.write(arrayTypePrefix); out.write(":"); out.write(arrayType); out.write("[");
	}
    
    @Override
    protected void setNamespace()
    {
        out.print( " xmlns:");
        out.print( "cm");
        out.print( "=\"" );
        out.print( getBiBusNamespace());
        // The cm1 declaration is added only when a V1 namespace exists, and the closing quote of
        // the previous attribute is written before it.
        if (getCMS_V1Namespace() != null)
        {
            out.print( "\"");
            out.print( " xmlns:");
            out.print( "cm1");
            out.print( "=\"" );
            out.print( getCMS_V1Namespace());
        }
        // Closes the last attribute's quote and the start tag.
        out.print( "\">\r\n" );
    }
    
    @Override
    protected void setResponseHeader()
    {
        // The start tag is left without ">", and setNamespace's output ends with one.
        out.write("\t<");
        out.write(getCMPrefixString());
        out.write(":");
        out.write("exportResponse");
    }
    
    @Override
    protected void setResponseTrailer()
    {
        // Closes the response element with the same prefix as the header.
        out.write("\t</");
        out.write(getCMPrefixString());
        out.write(":");
        out.write("exportResponse"); 
        out.write(">");
    }
    
    /**
     * Performs no checks; every request passes.
     */
    @Override
    public void validate( IConfiguration c, Request r ) throws CMException 
    {
    }
}
