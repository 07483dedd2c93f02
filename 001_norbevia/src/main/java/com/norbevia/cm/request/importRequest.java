package com.norbevia.cm.request;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.deployment.AuthenticatedNamespaces;
import com.norbevia.cm.deployment.DeploymentAccount;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.deployment.DeploymentImportRule;
import com.norbevia.cm.deployment.HomeFolderIndex;
import com.norbevia.cm.deployment.PackageDeploymentInfo;
import com.norbevia.cm.diagnostics.AccumulatingCounter;
import com.norbevia.cm.diagnostics.AllInOneCounter;
import com.norbevia.cm.diagnostics.BroadcastCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.plugin.Interface.CMPluginInfo;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.C8Edition;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMDeploymentArchive;
import com.norbevia.cm.util.CMTempOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/*
Import handling of deployment requests: reading the archive, importing
packages and user accounts, and mapping import rules onto packages and
accounts.
*/
public class importRequest extends Deployment
{
	abstract class ImportUpgrade
	{
		public CMBuildVersion	version_;
		public String[]			classes_;
		public abstract boolean upgrade(XMLElement objectEl, XMLElement upgradeDataEl) throws CMException;
	};
	
	private static final String		PARENT_PATH = "parentPath";
	public static final Counter			inUpgradePlugins      = new AccumulatingCounter().makeThreadLocal();
	public static final Counter			inUpgradePluginsTrace = new AllInOneCounter().makeThreadLocal();
	public static final Timer 		upgradeTimer = new Timer( new BroadcastCounter(inUpgradePlugins,inUpgradePluginsTrace) );
	private static final String			cmArchiveEntryNotFound = "cmArchiveEntryNotFound";
	/**
	 * Version used to tell older archive formats from newer ones.
	 */
	private static final CMBuildVersion ARCHIVE_CUTOFF_VERSION = new CMBuildVersion(1,1,400,0);

	private CMDeploymentArchive		 deploymentArchive_ = null;
	protected int          			 archiveVersion;
	protected C8Edition				 archiveEdition;
	private XMLDoc					 xmlDocContent_ = null;
	private HashMap<Long, ParentInfo> parentMap_; // hash map to keep track of parent infos
	private HashMap<Long, String>    parentMapIgnored_; // hash map to keep track of ignored replacements
	private HashMap<String, ParentInfo> missingParentObjs_; // hash map to keep track of missing, but not orphaned parent objects in the store
	private CMTempOutputStream 	     orphanObjStream_;  
	private int						 orphanCount_;  
	private ArrayList<AddDef>        importUpdateList_ = null;
	private CMBaseClassArray         bcaCurrentUser_ = null;
	private RequestHandler.ValidateOptions	validateOpts_ = null;	
	private CMTempOutputStream		 updateAddDefStream_ = null;
	private ArrayList<ValidateAfterObject> validateAfterList_ = null;
	private ImportParser			 importer_;
	private CMBuildVersion			 archiveBuildVersion_ = new CMBuildVersion(0,0,0,0);
	private CMBuildVersion			 currCMBuildVersion = new CMBuildVersion(0,0,0,0);
	private boolean					 doUpgrades_;
	private boolean                  upgradeInProgress_ = false;
	protected Map<String, List<CMPluginInfo>>		 upgradeClassMap_ = null;
	private List<UpgradeAfterObject> upgradeAfterList_ = null;
	private ArrayList<String>        attachments_ = new ArrayList<String>();
	private boolean                  replaceScheduleCredentials_ = false;
	private CMDbStoreBaseClassArray	 importUserCredentials_ = null;
	static class UpgradeAfterObject
	{
		public CMPluginInfo   pluginInfo_;
		public Map<String, String> upgradeDataMap_;
		public String        searchPath_;
		public UpgradeAfterObject(final CMPluginInfo pluginInfo, final Map<String, String> upgradeDataMap, final String searchPath )
		{
			if (pluginInfo == null)
				throw new IllegalArgumentException("cmMissingPluginInfo");
			pluginInfo_ = pluginInfo;
			upgradeDataMap_ = upgradeDataMap;
			searchPath_ = searchPath;
		}
	};
	
	static class ValidateAfterObject
	{
		public int					objectId_;
		public String				searchPath_;
		public int					detailId_;
		public CMObjectClass		objectClass_;
		public ValidateAfterObject( final int objectId, final String searchPath, final CMObjectClass objectClass, final int detailId )
		{
			objectId_ = objectId;
			searchPath_ = searchPath;
			objectClass_ = objectClass;
			detailId_ = detailId;
		}
	};

	static class ParentInfo
	{
		public String			path_;
		public CMObjectClass	objectClass_;
		public int				detailObjectId = 0;
		public int				objectId = -1;
		ParentInfo( final String path, final CMObjectClass objectClass )
		{
			path_ = path;
			objectClass_ = objectClass;
		}
	};

	private static class PathInfo
	{
		String searchPath;
		String queryPath;
		PathInfo( final String searchPath, final String queryPath )
		{
			this.searchPath = searchPath;
			this.queryPath = queryPath;
		}
	};

	private boolean namespaceFormatsValidated = false;
	protected PackageDeploymentInfo currentPackageDeploymentInfo_;
	private Map<String, String> pluginsInArchive_ = null;
	private boolean			isBalticArchive_ = false;
	private Set<String>     tenantIdsPriorToImport;

	private HomeFolderIndex homeFolderIndex;

	/**
	 * Account properties tied to logons and licensing.
	 */
	private static final HashSet<String> licenseProps = new HashSet<String>(Arrays.asList(new String[] {"lastLogin", "_capabilities", "_license", "_userid"}));
	private static final String reportVersionSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTVERSION.getName() + "'";
	private static final String reportRunHistorySearchPathSuffix_ = "@objectClass='" + CMObjectClass.HISTORY.getName() + "'";
	private static final String reportCacheSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTCACHE.getName() + "'";
	private static final String reportMetadataSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTMETADATA.getName() + "'";
	private static final String reportMetadataCacheSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTMETADATACACHE.getName() + "'";
	private static final String archiveHead_ = "<?xml version='1.0' encoding='UTF-8'?>\r\n< archive xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n<objects>\r\n";
	private static final String archiveFoot_ = "</objects>\r\n< /archive>";
	private HashMap<String, ArrayList<ImportUpgrade>> perClassUpgrade_;
	
	public importRequest(CMStore store)
	{
		super(store);
		isImport_ = true;
		initRenamedRoles();
		tenantIdsPriorToImport = store.getTenantRegistry().getTenantIdStrings();	
	}

	protected void initRenamedRoles() {
		CMDataUpgradeUtils.initRenamedRoles();
	}

	protected String getNamespace() { return "http://developer.norbevia.com/schemas/bibus/3/"; }
	
	@Override
	public void addRequestAttachment(final String name, final RequestAttachment attach)
	{
        // The name is recorded so cleanupAttachments can delete this attachment later.
        attachments_.add(name);
        super.addRequestAttachment(name, attach);        
	}

	public void addRequestAttachment(final String name)
	{
        attachments_.add(name);
	}

	/**
	 * Deletes every recorded attachment and then forgets the names; resetAttachments forgets them
	 * without deleting.
	 */
	public void cleanupAttachments()
	{
		for (String attachment: attachments_)
			deleteRequestAttachment(attachment);
		attachments_.clear();
	}

	public void resetAttachments()
	{
		attachments_.clear();
	}

	@Override
	public void prepareRequest(final IConfiguration c, final Request rq) throws CMException
	{
		try 
		{
            // A false result means parsing stopped after the first data element, so parameters are
            // not read and the deployment flag is not set.
            boolean okay = parseForFirstDataElement();
            if ( okay==false )
                return; // stop parsing after reading first data element
            getParams(didGetParmUsingXMLEl_);
			setDeploymentIPF(true);
		} catch (CMException ex) {
			// The execution context is cleared only when preparation fails; on success it is kept
			// for the rest of the request.
			DeploymentExecutionContext.clear();   // only when exceptions happen
			throw ex;
		}
	}

	@Override
	public void getParams(final XMLElement requestElement) throws CMException
	{
		// When the parameters of this element were already read, they are not read again and the
		// marker is cleared so a later call with the same element reads them.
		if ( didGetParmUsingXMLEl_ == requestElement && runnableObjStorePath_ != null )
		{
			// the parameters of this element were already read
			didGetParmUsingXMLEl_ = null;
		}
		else
		{
			XMLElement xmlElm = requestElement.getChildWithName("obj");
			runnableObjStorePath_ = getClassObjSearchPath(xmlElm);
			// Options are read from an "options" child when present, and otherwise straight from
			// the request element.
			xmlElm = requestElement.getOptionalChildWithName("options");		
			if (xmlElm != null) 
			{
				getDeploymentOptions(xmlElm, true);
			} 
			else
			{
				getDeploymentOptions(requestElement, true);
			}
		}
	}

	private void closeStreamQuietly(final InputStream is)
	{
		if (is != null)
			try
			{
				is.close();
			}
			catch (IOException ex) { /* ignore */ }
	}

	/**
	 * Logs the cause and returns, but does not throw, an exception naming the archive; callers
	 * throw it themselves.
	 */
	private CMException badArchiveException(final Throwable cause)
	{
		CMIndications.logException(cause);
		return new CMException(cause, "cmArchiveBad", new CMException.Parm("Archive", archive_));
	}
	
	private void importPackages() throws CMException
	{
		assertRunning();
		
		// With no package list nothing is imported and the current package stays unchanged.
		if (packages_ == null)
			return;
		
		// process each package once
		ListIterator<PackageDeploymentInfo> iter = packages_.listIterator();
		while (iter.hasNext())
		{
			PackageDeploymentInfo packageInfo = iter.next();
			currentPackageDeploymentInfo_ = packageInfo;
			// Every package must have a source name; a missing one stops the whole import with an
			// exception.
			if (packageInfo.sourceName_ == null)
				throw new CMException ("cmArchiveNoSource");
			
			CMDbStoreLocalizedStringArray targetNames = packageInfo.targetNames_;
			// Without target names the package is imported under its source names.
			if (targetNames == null)
				targetNames = packageInfo.sourceNames_;
			String filename = null;
			// When importing, the archive file name comes from the package info; otherwise it is
			// looked up by the package's source name.
			if (deploymentOptionEnumImport_ == true)
			{
				filename = packageInfo.filename_;
				doImport(DeploymentContext.Package, filename, packageInfo.sourceName_, targetNames);
			}
			else 
			{
				filename = lookupPackageByName(packageInfo.sourceName_);
				doImport(DeploymentContext.Package, filename, packageInfo.sourceName_, targetNames);
			}
		}
		// Cleared after the loop so no package stays current once the import ends; an exception
		// leaves the failing package set.
		currentPackageDeploymentInfo_ = null;
	}

	// imports all top level packages and folders listed in the archive content
	private void importTopLevelPackagesFolders() throws CMException
	{
		assertRunning();
		
		// A missing content document is treated as a bad archive, but a content document without a
		// root element imports nothing.
		if (xmlDocContent_ == null)
			throw badArchiveException(null);
		
		XMLElement contentRootEL = xmlDocContent_.getRootXMLElement();
		XMLElement packagesEL, foldersEL;
		if (contentRootEL == null)
			return;

		// Exported packages are imported before exported folders.
		packagesEL = contentRootEL.getOptionalChildWithName("exportedPackages");
		if (packagesEL != null)
			importPackagesOrFolders(packagesEL);
		foldersEL = contentRootEL.getOptionalChildWithName("exportedFolders");
		if (foldersEL != null)
			importPackagesOrFolders(foldersEL);
	}
	
	private void importPackagesOrFolders(final XMLElement contentEL) throws CMException
	{
		List<XMLElement> filesList = contentEL.getChildren();
		if (filesList == null)
			return;

		for (XMLElement xmlElFile : filesList)
		{
			PackageDeploymentInfo packageInfo = new PackageDeploymentInfo();
			XMLElement xmlElName = xmlElFile.getOptionalChildWithName("name");
			if (xmlElName != null) 
			{
				packageInfo.sourceNames_ = MultilingualProperty.readTokenWithLocaleMapping(xmlElName);
				packageInfo.targetNames_ = packageInfo.sourceNames_;
				packageInfo.fixNames();
			}
			
			String fileName = xmlElFile.getOptionalChildValueWithName("filename");
			// Entries lacking either a file name or a usable source name are skipped without an
			// error.
			if ((fileName != null) && (packageInfo.sourceName_ != null))
				doImport(DeploymentContext.Package, fileName, packageInfo.sourceName_, packageInfo.targetNames_);
		}		
	}

	private void importPersonalData(final XMLElement xmlElContentRoot, final boolean entireContentStore) throws CMException
	{
		AuthenticatedNamespaces authenticatedNSs = new AuthenticatedNamespaces();
		boolean skipUnauthenticatedNamespaces = AdvancedSettings.DEPLOYMENTSKIPUNAUTHENTICATEDNAMESPACES;

		// A whole content store import reads every exported account listed in the content, while a
		// package import handles only the accounts picked by the import rules.
		if (entireContentStore)
		{
			importAllUserAccounts(xmlElContentRoot, skipUnauthenticatedNamespaces, authenticatedNSs);
		}
		else //only importing single packages
		{
			importIndividualUserAccounts(skipUnauthenticatedNamespaces, authenticatedNSs);
		}
		// Messages collected about namespaces are written to the deployment history after all
		// accounts are processed.
		authenticatedNSs.writeMessages(deploymentHistory, false);		
	}

	private void importAllUserAccounts(final XMLElement xmlElContentRoot, final boolean skipUnauthenticatedNamespaces, final AuthenticatedNamespaces authenticatedNSs) throws CMException
	{
		XMLElement xmlElExportedAccounts = xmlElContentRoot.getOptionalChildWithName("exportedAccounts");
		if (xmlElExportedAccounts == null ) return;
		if (xmlElExportedAccounts.hasChildren())
		{
			for (XMLElement xmlElAcc : xmlElExportedAccounts.getChildren())
			{
				String namespace = xmlElAcc.getChildValueWithName("namespace");
				// When the advanced setting asks for it, accounts in namespaces the caller has not
				// logged on to are skipped.
				if (skipUnauthenticatedNamespaces && !authenticatedNSs.containsSearchPath(namespace))
				{//skip
				 continue;
				}
				String fileName = xmlElAcc.getChildValueWithName("filename");
				importUserAccounts(fileName, namespace);
			}
		}
	}
	
	private void importIndividualUserAccounts(final boolean skipUnauthenticatedNamespaces, final AuthenticatedNamespaces authenticatedNSs) throws CMException
	{
		if (accounts_ == null) return;
		for (DeploymentAccount account : accounts_)
		{
			String namespace = account.getNamespace();
			if (skipUnauthenticatedNamespaces && !authenticatedNSs.containsSearchPath(namespace))
			{//skip
			 continue;
			}
			String fileName = account.getFileName();
			importUserAccounts(fileName, namespace);						
		}		
	}

	private void importUserAccounts(final String fileName, final String namespace) throws CMException
	{
		// Import state is reset before every account file so leftovers from a previous file are
		// not carried over.
		resetForNewImport();
    	if (deploymentLogging_)
    	{
    		log_.logString("###Importing user accounts for " + namespace + " from " + fileName);
        }

       	if ( CMIndicationGlobals.bDEP_Info_isEnabled )
       		CMIndications.CMTrace("cmDeployImportFile", new CMException.Parm("file", fileName) );

		int iteration = 1;
		CMTempOutputStream tempStream = null;
        // The orphan count starts at zero so the first pass always counts as progress.
        orphanCount_ = 0;
		try
		{
			int oldOrphanCount;
			// re-import the orphaned objects until none are left or no progress is made
			do
			{
				// The loop stops when no orphans remain or a pass leaves exactly as many orphans
				// as the one before, so objects whose parents never arrive end the loop instead of
				// repeating forever.
				oldOrphanCount = orphanCount_;
				orphanCount_ = 0;
				InputStream pkgStream;
				// The first pass reads the account file from the archive; each later pass reads
				// back only the objects set aside as orphans by the previous pass.
				if (iteration == 1)
				{
					pkgStream = deploymentArchive_.getInputStream(fileName);
				}
				else
				{
					// The stream read in the pass before last is no longer needed and is deleted
					// before the newest orphan stream takes its place.
					if (tempStream != null)
						tempStream.delete();
					tempStream = orphanObjStream_;
					// The orphan stream is closed for writing before it is reopened for reading.
					closeTempObjectStream(tempStream);
					pkgStream = tempStream.getInputStream();
				}
				// A fresh orphan stream is created before every pass so that objects orphaned
				// again in this pass are kept apart from the stream now being read.
				orphanObjStream_ = createTempObjectStream();			
			    importer_.importPackage(pkgStream, null, DeploymentContext.ExternalNamespace);
		    	if ( deploymentLogging_ )
		    	{
		    		if ((orphanCount_ != 0) && (oldOrphanCount != orphanCount_))
		    		{
		    			log_.logString("###Iteration: " + iteration + "  Objects left: " + orphanCount_);
		    		}
		    	}
				++iteration;
			}
			while ((orphanCount_ != 0) && (oldOrphanCount != orphanCount_));
		}
		catch (CMException ex) 
		{
			throw ex;
		}
		catch (Exception ex) 
		{
			throw badArchiveException(ex);
		}
		finally
		{
			// Both the stream being read and the last orphan stream are deleted whatever the
			// outcome, and failures while deleting are ignored so they never hide the original
			// exception.
			try
			{
				if (tempStream != null)
					tempStream.delete();
				if (orphanObjStream_ != null)
				{
					orphanObjStream_.delete();
					orphanObjStream_ = null;
				}
			} catch (Exception ee) {/* ignore*/}			
		}
	}

	private void processImportRules() throws CMException
    {		
		// Rules are mapped onto the archive content only when packages are imported; otherwise the
		// packages and accounts lists are left as they are.
		if ( !deploymentOptionEnumImport_ )   // no need to match packages from archive to content if not importing package
			return;
		ArrayList<XMLElement> contentList = getTheListOfContentFiles(xmlDocContent_);
		XMLElement xmlElContentFile;
		XMLElement xmlElName;
		DeploymentImportRule importRule;
		
		
		// process all import rules in list
		for (int i = 0; i < importRules_.size(); i++)
		{
			importRule = importRules_.get(i);
			String archiveSearchPath = importRule.getArchiveSearchPath();
			
			// process all content files
			contentLoop:
			for (Iterator iter = contentList.iterator(); iter.hasNext(); )
			{
				xmlElContentFile = (XMLElement) iter.next();
				String objClassString = null;
				String searchPathInContent = xmlElContentFile.getOptionalChildValueWithName("searchPath");
				if (searchPathInContent == null) // match by the localized names
				{
					xmlElName = xmlElContentFile.getOptionalChildWithName("name");
					if (xmlElName != null && xmlElName.hasChildren())
					{
						Iterator iterator = xmlElName.getChildren().iterator();
						while (iterator.hasNext())
						{
							XMLElement xmlElLocaleName = (XMLElement) iterator.next();
							String pkgName = xmlElLocaleName.getOptionalChildValueWithName("value");
							if (pkgName != null && pkgName.equals(archiveSearchPath))
							{
								packages_.add(createDeploymentPackage(xmlElContentFile, objClassString, importRule));
								// A match on a localized name ends the search for this rule, so
								// each rule adds at most one package even when several content
								// files carry the same name.
								break contentLoop;
							}						
						}
					}
					// A content file without a search path is matched only by its localized names
					// and never by search path or object class.
					continue;
				}
				if (!searchPathInContent.equals(archiveSearchPath))
				{
					continue;
				}
				objClassString = xmlElContentFile.getOptionalChildValueWithName("objectClass");
				CMObjectClass objectClass = store_.getObjectClasses().getClassByName(objClassString);
				// Namespaces, namespace folders and accounts become account imports; every other
				// class becomes a package import.
				if (objectClass == CMObjectClass.NAMESPACE || objectClass == CMObjectClass.NAMESPACEFOLDER || objectClass == CMObjectClass.ACCOUNT)
				{
					accounts_.add(createDeploymentAccount(xmlElContentFile, objectClass, searchPathInContent));		
				}				
				else
				{
					packages_.add(createDeploymentPackage(xmlElContentFile, objClassString, importRule));
				}
				// Only the first content file whose search path equals the rule's archive search
				// path is used for each rule.
				break;
			}
		}		
    }

	private DeploymentAccount createDeploymentAccount(final XMLElement xmlElContentFile, final CMObjectClass objectClass, final String searchPath) throws CMException
	{
		try
		{
			// Any read failure here is reported as a bad archive.
			CMDbStoreLocalizedStringArray name = readMLString(xmlElContentFile, "name", true, false); 

			DeploymentAccount account = new DeploymentAccount(name, searchPath, objectClass);
			account.setNamespace(xmlElContentFile.getChildValueWithName("namespace"));
			account.setFileName(xmlElContentFile.getChildValueWithName("filename"));
			return account;
		}
		catch (CMException ex) {throw badArchiveException(ex);}
	}
	
	private PackageDeploymentInfo createDeploymentPackage(final XMLElement xmlElContentFile, final String objClass, final DeploymentImportRule importRule) throws CMException
	{
		try
		{
			CMDbStoreLocalizedStringArray name = readMLString(xmlElContentFile, "name", true, false);
			PackageDeploymentInfo pkgInfo = new PackageDeploymentInfo();
			pkgInfo.objClass_ = objClass;
			pkgInfo.sourceNames_ = name;				
			// Target names, enabled state and target parent come from the import rule, while the
			// source names and file name come from the archive content.
			pkgInfo.targetNames_ = importRule.getTargetNames();
			pkgInfo.enabled_ = !importRule.isDisabled();
			pkgInfo.targetParent_ = importRule.getParent();
			String fileName = xmlElContentFile.getChildValueWithName("filename");
			pkgInfo.filename_ = fileName;				
			pkgInfo.fixNames();
			return pkgInfo;
		}
		catch (CMException ex) {throw badArchiveException(ex);}
	}
}
