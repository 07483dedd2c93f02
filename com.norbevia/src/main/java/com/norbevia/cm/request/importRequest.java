/*
 * Runs an import deployment. doAction opens the archive and reads content.xml to check the archive
 * format, build and edition. It then chooses upgrade plugins and in-class ImportUpgrade steps for
 * that build, and hands each archive entry, in a fixed order, to an ImportParser constructed with
 * this request. importObject, importUserObject and updateObject each handle one object element.
 * Per-entry state is held in parentMap_, parentMapIgnored_ and missingParentObjs_, which
 * resetForNewImport clears before every entry; it is used to place children under imported parents
 * and to skip children of skipped objects. Property values that must wait for referenced objects
 * are queued in importUpdateList_ or spooled to updateAddDefStream_ and replayed later. After all
 * entries, schedules are revalidated, post-import plugins run and missing tenants are added.
 */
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
import com.norbevia.cm.locking.ICMLockManager;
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
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.deployment.IncludeAllHomeFolderIndex;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.caspian.AddMissingTenantObjects;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.UpdateInitialContentNames;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.profileSettings.ProfilesManager;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;
import org.xml.sax.InputSource;
import com.norbevia.cm.deployment.OptionsDecoder;
import com.norbevia.cm.deployment.ParametersEncoder;
import com.norbevia.cm.multipart.RequestImportDataAttachment;
import com.norbevia.cm.multipart.RequestImportDataSetAttachment;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMPluginManager;
import com.norbevia.cm.util.ArchivingUtil;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.io.CountingOutputStream;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.server.CMDataUpgradeException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cmutils.xml.XMLUtils;
import java.util.Locale;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.CAM.AAAException;
import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.multitenancy.CMTenantIDConflictException;
import com.norbevia.cm.util.CMProxyAccountData;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.notification.ArchivalNotificationParameters;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.Lexer;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.cam.admin.AAANamespaceFormatURI;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import java.lang.reflect.Constructor;
import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.multipart.RequestImportAttachment;
import com.norbevia.cm.plugin.Interface.CMPlugin;

/*
Import handling of deployment requests: reading the archive, importing
packages and user accounts, and mapping import rules onto packages and
accounts.
*/
public class importRequest extends Deployment
{
	/**
	 * Base of the archive upgrades applied to raw object elements before they become AddDefs.
	 * createUpgradeList finds every inner subclass by reflection, builds it with this request as
	 * the outer instance, keeps those whose version_ is at or after the archive build, and files
	 * each under every class name in classes_. upgrade returns true when it renamed or cleared the
	 * class, which makes applyUpgrades look up the list again for the new class name.
	 */
	abstract class ImportUpgrade
	{
		/**
		 * Cut-off build: the upgrade is applied only to archives whose build compares at or below
		 * this value. A first field of 999999 keeps an upgrade active for any archive build with a
		 * normal first field.
		 */
		public CMBuildVersion	version_;
		/**
		 * Class names whose object elements are passed to this upgrade; a null array keeps the
		 * upgrade out of perClassUpgrade_, and an empty one registers it nowhere.
		 */
		public String[]			classes_;
		/**
		 * May rewrite elCls.value_ and the object element in place; returning true after setting
		 * elCls.value_ to null drops the object from the import.
		 */
		public abstract boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException;
	};
	
	private static final String		PARENT_PATH = "parentPath";
	/**
	 * Thread-local accumulating counter, so each request thread sums only its own time spent
	 * inside upgrade plugins.
	 */
	public static final Counter			inUpgradePlugins      = new AccumulatingCounter().makeThreadLocal();
	/**
	 * Thread-local trace counter; upgradeTimer broadcasts every measurement to this and to
	 * inUpgradePlugins at the same time.
	 */
	public static final Counter			inUpgradePluginsTrace = new AllInOneCounter().makeThreadLocal();
	/**
	 * Times every callUpgradePlugin call; the measurement is tagged with the plugin's class name
	 * when the timer stops.
	 */
	public static final Timer 		upgradeTimer = new Timer( new BroadcastCounter(inUpgradePlugins,inUpgradePluginsTrace) );
	private static final String			cmArchiveEntryNotFound = "cmArchiveEntryNotFound";
	/**
	 * Build reported in the cmArchiveTooOld message when content.xml declares an archive format
	 * below 4.
	 */
	private static final CMBuildVersion ARCHIVE_CUTOFF_VERSION = new CMBuildVersion(1,1,400,0);

	/**
	 * Opened in doAction from archive_ and the encryption password, and closed in its finally
	 * block; every entry stream and the home folder index are read through it.
	 */
	private CMDeploymentArchive		 deploymentArchive_ = null;
	/**
	 * Format number read from content.xml; only 4 to 7 pass processArchiveContentFile, and the
	 * value 7 enables homeFolders.xml and a real home folder index.
	 */
	protected int          			 archiveVersion;
	/**
	 * Edition named in content.xml, or ENTERPRISE when absent or not known to C8Edition.get; it
	 * decides configuration import, edition plugins and the edition names passed to plugins.
	 */
	protected C8Edition				 archiveEdition;
	/**
	 * Parsed content.xml; kept so package file names and import rule matches can be looked up
	 * after the initial checks.
	 */
	private XMLDoc					 xmlDocContent_ = null;
	/**
	 * Keys are archive ids of imported objects and key 0 holds the root parent chosen by
	 * createParentInfo. Null after resetForNewImport until the first object of the next entry
	 * rebuilds it.
	 */
	private HashMap<Long, ParentInfo> parentMap_; // hash map to keep track of parent infos
	/**
	 * Archive ids whose children must be skipped, mapped to the object name; checkIgnoredObject
	 * adds each skipped child too, so whole subtrees are skipped.
	 */
	private HashMap<Long, String>    parentMapIgnored_; // hash map to keep track of ignored replacements
	/**
	 * Keys are normalized parent paths of user objects waiting for their parent; the value stays
	 * null until an object with that path is imported and registered.
	 */
	private HashMap<String, ParentInfo> missingParentObjs_; // hash map to keep track of missing, but not orphaned parent objects in the store
	/**
	 * Temporary XML archive that collects user objects whose parent was not available in the
	 * current pass; importUserAccounts reads it as the next pass's input.
	 */
	private CMTempOutputStream 	     orphanObjStream_;  
	/**
	 * Number of objects written to orphanObjStream_ during the current pass; compared with the
	 * previous pass to detect lack of progress.
	 */
	private int						 orphanCount_;  
	/**
	 * AddDefs holding properties that were postponed while postponeSecurityReferences was set;
	 * updateSecurityReferences replays them and sets the list to null.
	 */
	private ArrayList<AddDef>        importUpdateList_ = null;
	/**
	 * Reference to the importing account, built on first use when takeOwnership_ makes the
	 * importer the owner, then reused for every object.
	 */
	private CMBaseClassArray         bcaCurrentUser_ = null;
	/**
	 * Shared by every object of the run; its postpone flags change as the import advances and
	 * storeIDSubstitutes maps source store ids to the ids given by this store.
	 */
	private RequestHandler.ValidateOptions	validateOpts_ = null;	
	/**
	 * Temporary XML archive with one object element per postponed AddDef; created on the first
	 * write and replayed through updatePackage near the end of doAction.
	 */
	private CMTempOutputStream		 updateAddDefStream_ = null;
	/**
	 * Schedules recorded during import for a second validation after every object exists; null
	 * when no schedule was imported.
	 */
	private ArrayList<ValidateAfterObject> validateAfterList_ = null;
	/**
	 * Parser for archive entries; created in doAction after the upgrade lists are ready and
	 * cleared before the response is written.
	 */
	private ImportParser			 importer_;
	private CMBuildVersion			 archiveBuildVersion_ = new CMBuildVersion(0,0,0,0);
	/**
	 * Reused holder for the running server's build, filled by getCurrCMVersion.
	 */
	private CMBuildVersion			 currCMBuildVersion = new CMBuildVersion(0,0,0,0);
	/**
	 * True when createUpgradeList registered at least one ImportUpgrade for this archive build;
	 * when false, applyUpgrades is never called.
	 */
	private boolean					 doUpgrades_;
	/**
	 * Set while applyUpgrades runs; if an exception escapes an upgrade, the object's catch block
	 * still sees it set, wraps the error as CMDataUpgradeException and clears the flag.
	 */
	private boolean                  upgradeInProgress_ = false;
	/**
	 * Class name to the upgrade plugins that apply to it; buildUpgradeClassMap must fill it before
	 * createUpgradeList, because DeploymentDataUpgrade reads its keys in its constructor.
	 */
	protected Map<String, List<CMPluginInfo>>		 upgradeClassMap_ = null;
	/**
	 * Post-import plugin calls queued by upgradeForOnePlugin and run in order by upgradeAfter.
	 */
	private List<UpgradeAfterObject> upgradeAfterList_ = null;
	/**
	 * Names of request attachments added during the import, so cleanupAttachments can delete them
	 * afterwards.
	 */
	private ArrayList<String>        attachments_ = new ArrayList<String>();
	/**
	 * Decided once by setScheduleCredentialHandling; when true, updateScheduleCredentials replaces
	 * credential values in replayed updates.
	 */
	private boolean                  replaceScheduleCredentials_ = false;
	/**
	 * References to the importing user's credential objects, or to one generated credential when
	 * the user has none.
	 */
	private CMDbStoreBaseClassArray	 importUserCredentials_ = null;
	/**
	 * One queued post-import plugin call: the plugin, the key-value data built from the object
	 * element, and the object's search path used when reporting results.
	 */
	static class UpgradeAfterObject
	{
		public CMPluginInfo   pluginInfo_;
		public Map<String, String> upgradeDataMap_;
		public String        searchPath_;
		public UpgradeAfterObject(final CMPluginInfo pluginInfo, final Map<String, String> upgradeDataMap, final String searchPath )
		{
			// getUpgradePlugin dereferences the plugin info when the queue is run, so a null is
			// rejected when the call is queued.
			if (pluginInfo == null)
				throw new IllegalArgumentException("cmMissingPluginInfo");
			pluginInfo_ = pluginInfo;
			upgradeDataMap_ = upgradeDataMap;
			searchPath_ = searchPath;
		}
	};
	
	/**
	 * Schedule to validate again after import: store object id, search path, class and the
	 * deployment history detail id that receives any error.
	 */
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

	/**
	 * Where an imported object landed, kept so that its children can be placed: unescaped search
	 * path, class, store object id and deployment history detail id. objectId stays -1 and
	 * detailObjectId 0 until the object's processing finishes.
	 */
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

	/**
	 * searchPath names the object in messages and history; queryPath finds it in the store and
	 * differs for top-level packages, tenants and single-instance children.
	 */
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

	/**
	 * Set once validateNamespaces has compared every exported namespace format with the store;
	 * while false, importUserObject checks the path of the first account itself.
	 */
	private boolean namespaceFormatsValidated = false;
	/**
	 * Package being imported by importPackages; non-null only inside that loop, and supplies the
	 * target parent, enabled state and name handling of top-level objects.
	 */
	protected PackageDeploymentInfo currentPackageDeploymentInfo_;
	/**
	 * Plugin name to version string from content.xml; null when the archive lists no complete
	 * plugin entry.
	 */
	private Map<String, String> pluginsInArchive_ = null;
	/**
	 * True for archive format 4; it forces mandatory plugins to run and is passed to the
	 * missing-tenant step.
	 */
	private boolean			isBalticArchive_ = false;
	/**
	 * Tenant ids present before the import, taken in the constructor and handed to
	 * AddMissingTenantObjects once all entries are imported.
	 */
	private Set<String>     tenantIdsPriorToImport;

	/**
	 * Decides which home folder entries are imported; account reference lists and generic
	 * reference properties add ids to it while objects are imported.
	 */
	private HomeFolderIndex homeFolderIndex;

	/**
	 * Account properties that restoreDefaultProperties leaves untouched, so license and login data
	 * of an existing account are not reset to null.
	 */
	private static final HashSet<String> licenseProps = new HashSet<String>(Arrays.asList(new String[] {"lastLogin", "_capabilities", "_license", "_userid"}));
	/**
	 * Predicate fragments combined with or to build the descendant-delete paths for reports and
	 * uploaded files.
	 */
	private static final String reportVersionSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTVERSION.getName() + "'";
	private static final String reportRunHistorySearchPathSuffix_ = "@objectClass='" + CMObjectClass.HISTORY.getName() + "'";
	private static final String reportCacheSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTCACHE.getName() + "'";
	private static final String reportMetadataSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTMETADATA.getName() + "'";
	private static final String reportMetadataCacheSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTMETADATACACHE.getName() + "'";
	private static final String archiveHead_ = "<?xml version='1.0' encoding='UTF-8'?>\r\n< archive xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n<objects>\r\n";
	private static final String archiveFoot_ = "</objects>\r\n< /archive>";
	/**
	 * Class name to the ImportUpgrades for it, in ascending version_ order; null when no upgrade
	 * applies to this archive.
	 */
	private HashMap<String, ArrayList<ImportUpgrade>> perClassUpgrade_;
	
	/**
	 * Marks the request as an import, loads the renamed-role table and snapshots the existing
	 * tenant ids, so tenants added by the archive can be told apart later.
	 */
	public importRequest(CMStore store)
	{
		super(store);
		isImport_ = true;
		initRenamedRoles();
		tenantIdsPriorToImport = store.getTenantRegistry().getTenantIdStrings();	
	}

	/**
	 * Overridable hook; the role rename table it loads is used by upgradeMigratedRoleNames.
	 */
	protected void initRenamedRoles() {
		CMDataUpgradeUtils.initRenamedRoles();
	}

	protected String getNamespace() { return "http://developer.norbevia.com/schemas/bibus/3/"; }
	
	/**
	 * Records the name before registering, so cleanupAttachments can delete the attachment after
	 * the import.
	 */
	@Override
	public void addRequestAttachment(final String name, final RequestAttachment attach)
	{
        attachments_.add(name);
        super.addRequestAttachment(name, attach);        
	}

	/**
	 * Tracks an attachment registered elsewhere, so it is deleted together with the others.
	 */
	public void addRequestAttachment(final String name)
	{
        attachments_.add(name);
	}

	/**
	 * Deletes every tracked attachment, then forgets the names so a second call does nothing.
	 */
	public void cleanupAttachments()
	{
		for (String attachment: attachments_)
			deleteRequestAttachment(attachment);
		attachments_.clear();
	}

	/**
	 * Forgets the names without deleting anything; importUserObject calls it after spooling an
	 * orphan, so the attachments that element refers to are kept for the next pass.
	 */
	public void resetAttachments()
	{
		attachments_.clear();
	}

	@Override
	public void prepareRequest(final IConfiguration c, final Request rq) throws CMException
	{
		try 
		{
            // parseForFirstDataElement returns false when parsing must stop before the request
            // parameters are available; nothing else is prepared then.
            boolean okay = parseForFirstDataElement();
            if ( okay==false )
                return; // stop parsing after reading first data element
            // Passing the remembered element lets getParams skip a second read of the same
            // parameters in doAction.
            getParams(didGetParmUsingXMLEl_);
			setDeploymentIPF(true);
		} catch (CMException ex) {
			// Clears the per-thread deployment context so a failed preparation leaves no state on
			// the thread; the exception still propagates.
			DeploymentExecutionContext.clear();   // only when exceptions happen
			throw ex;
		}
	}

	@Override
	public void getParams(final XMLElement requestElement) throws CMException
	{
		// A second call with the element prepareRequest already read is a no-op as long as the
		// object path was found; the marker is cleared so a further call reads again.
		if ( didGetParmUsingXMLEl_ == requestElement && runnableObjStorePath_ != null )
		{
			// the parameters of this element were already read
			didGetParmUsingXMLEl_ = null;
		}
		else
		{
			// The obj child names the deployment object; its store search path becomes
			// runnableObjStorePath_.
			XMLElement xmlElm = requestElement.getChildWithName("obj");
			runnableObjStorePath_ = getClassObjSearchPath(xmlElm);
			// Options may sit in an options child or directly on the request element; both are
			// read by getDeploymentOptions.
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

	/**
	 * Closes a stream, ignoring null and IO errors; used only on failure paths, where the original
	 * error matters more.
	 */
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
	 * Logs the cause and wraps it in cmArchiveBad naming the archive; the cause may be null when
	 * no exception is involved.
	 */
	private CMException badArchiveException(final Throwable cause)
	{
		CMIndications.logException(cause);
		return new CMException(cause, "cmArchiveBad", new CMException.Parm("Archive", archive_));
	}
	
	/**
	 * Imports each selected package in list order. currentPackageDeploymentInfo_ is set for the
	 * duration of each package so importObject can apply its target parent, names and enabled
	 * state to the top-level object.
	 */
	private void importPackages() throws CMException
	{
		assertRunning();
		
		if (packages_ == null)
			return;
		
		// process each package once
		ListIterator<PackageDeploymentInfo> iter = packages_.listIterator();
		while (iter.hasNext())
		{
			PackageDeploymentInfo packageInfo = iter.next();
			currentPackageDeploymentInfo_ = packageInfo;
			// A package without a source name can be neither looked up nor reported, so the whole
			// import stops.
			if (packageInfo.sourceName_ == null)
				throw new CMException ("cmArchiveNoSource");
			
			CMDbStoreLocalizedStringArray targetNames = packageInfo.targetNames_;
			// Without explicit target names the package keeps its source names.
			if (targetNames == null)
				targetNames = packageInfo.sourceNames_;
			String filename = null;
			// Packages mapped by processImportRules already carry their file name; otherwise it is
			// looked up in content.xml by name, and a null result makes doImport report
			// cmExportPackageMissing.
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
		// Cleared so that entries imported after the packages are not treated as package imports.
		currentPackageDeploymentInfo_ = null;
	}

	// imports all top level packages and folders listed in the archive content
	private void importTopLevelPackagesFolders() throws CMException
	{
		assertRunning();
		
		// Without a parsed content.xml the archive cannot be used, so cmArchiveBad is raised with
		// no cause.
		if (xmlDocContent_ == null)
			throw badArchiveException(null);
		
		XMLElement contentRootEL = xmlDocContent_.getRootXMLElement();
		XMLElement packagesEL, foldersEL;
		// A content document without a root element imports nothing here.
		if (contentRootEL == null)
			return;

		packagesEL = contentRootEL.getOptionalChildWithName("exportedPackages");
		if (packagesEL != null)
			importPackagesOrFolders(packagesEL);
		foldersEL = contentRootEL.getOptionalChildWithName("exportedFolders");
		if (foldersEL != null)
			importPackagesOrFolders(foldersEL);
	}
	
	private void importPackagesOrFolders(final XMLElement contentEL) throws CMException
	{
		// Each child names a file and a set of localized names; the names also serve as target
		// names, so objects keep their original names.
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
			// Entries missing a file name, or whose names produced no source name, are skipped.
			if ((fileName != null) && (packageInfo.sourceName_ != null))
				doImport(DeploymentContext.Package, fileName, packageInfo.sourceName_, packageInfo.targetNames_);
		}		
	}

	private void importPersonalData(final XMLElement xmlElContentRoot, final boolean entireContentStore) throws CMException
	{
		// Collects the namespaces the user is signed in to; its messages are written to the
		// history once all account files are done.
		AuthenticatedNamespaces authenticatedNSs = new AuthenticatedNamespaces();
		boolean skipUnauthenticatedNamespaces = AdvancedSettings.DEPLOYMENTSKIPUNAUTHENTICATEDNAMESPACES;

		// A full content store import takes every exported account file; otherwise only the
		// accounts chosen by import rules.
		if (entireContentStore)
		{
			importAllUserAccounts(xmlElContentRoot, skipUnauthenticatedNamespaces, authenticatedNSs);
		}
		else //only importing single packages
		{
			importIndividualUserAccounts(skipUnauthenticatedNamespaces, authenticatedNSs);
		}
		authenticatedNSs.writeMessages(deploymentHistory, false);		
	}

	private void importAllUserAccounts(final XMLElement xmlElContentRoot, final boolean skipUnauthenticatedNamespaces, final AuthenticatedNamespaces authenticatedNSs) throws CMException
	{
		XMLElement xmlElExportedAccounts = xmlElContentRoot.getOptionalChildWithName("exportedAccounts");
		// An archive without exportedAccounts has no personal data to import.
		if (xmlElExportedAccounts == null ) return;
		if (xmlElExportedAccounts.hasChildren())
		{
			for (XMLElement xmlElAcc : xmlElExportedAccounts.getChildren())
			{
				String namespace = xmlElAcc.getChildValueWithName("namespace");
				// With the advanced setting on, account files of namespaces not present in
				// AuthenticatedNamespaces are skipped.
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
		// accounts_ is filled by processImportRules with namespace, namespace folder and account
		// entries.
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

	/**
	 * Imports one account file in passes. Objects whose parent is missing are written by
	 * importUserObject to a fresh orphan stream, which becomes the next pass's input. Passes stop
	 * when no orphans remain or a pass leaves the same count as the one before. Example: 10
	 * orphans, then 3, then 3 stops after the third pass with 3 objects never imported.
	 */
	private void importUserAccounts(final String fileName, final String namespace) throws CMException
	{
		// Fresh parent maps per file, so archive ids from another entry cannot match.
		resetForNewImport();
    	if (deploymentLogging_)
    	{
    		log_.logString("###Importing user accounts for " + namespace + " from " + fileName);
        }

       	if ( CMIndicationGlobals.bDEP_Info_isEnabled )
       		CMIndications.CMTrace("cmDeployImportFile", new CMException.Parm("file", fileName) );

		int iteration = 1;
		CMTempOutputStream tempStream = null;
        orphanCount_ = 0;
		try
		{
			int oldOrphanCount;
			// re-import the orphaned objects until none are left or no progress is made
			do
			{
				oldOrphanCount = orphanCount_;
				orphanCount_ = 0;
				InputStream pkgStream;
				// The first pass reads the archive entry; every later pass reads the orphan stream
				// the previous pass wrote.
				if (iteration == 1)
				{
					pkgStream = deploymentArchive_.getInputStream(fileName);
				}
				else
				{
					// The stream read two passes ago is no longer needed and is deleted before the
					// handle is reused.
					if (tempStream != null)
						tempStream.delete();
					tempStream = orphanObjStream_;
					// The closing tags must be written before the spooled objects can be parsed as
					// one complete archive document.
					closeTempObjectStream(tempStream);
					pkgStream = tempStream.getInputStream();
				}
				// A new orphan stream, already holding the XML header, is created before each pass
				// so importUserObject always has somewhere to write.
				orphanObjStream_ = createTempObjectStream();			
			    importer_.importPackage(pkgStream, null, DeploymentContext.ExternalNamespace);
		    	if ( deploymentLogging_ )
		    	{
		    		// A pass is logged only when orphans remain and the count changed, that is
		    		// when another pass will follow.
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
			// Any failure other than a CMException while reading means the archive is bad.
			throw badArchiveException(ex);
		}
		finally
		{
			// Temporary files are removed whether the passes succeed or fail; delete errors are
			// ignored so they cannot hide the original error.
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

	/**
	 * Matches each import rule to the first content.xml file entry whose searchPath equals the
	 * rule's archive search path, or, for entries without searchPath, whose localized name equals
	 * it. Namespace, namespace folder and account entries become DeploymentAccounts; all other
	 * matches become packages.
	 */
	private void processImportRules() throws CMException
    {		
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
							// A name match creates a package with no object class and moves
							// straight on to the next rule.
							if (pkgName != null && pkgName.equals(archiveSearchPath))
							{
								packages_.add(createDeploymentPackage(xmlElContentFile, objClassString, importRule));
								break contentLoop;
							}						
						}
					}
					// Entries without a search path can match only by name, never by path.
					continue;
				}
				if (!searchPathInContent.equals(archiveSearchPath))
				{
					continue;
				}
				objClassString = xmlElContentFile.getOptionalChildValueWithName("objectClass");
				CMObjectClass objectClass = store_.getObjectClasses().getClassByName(objClassString);
				// The class decides the destination list: namespace, namespace folder and account
				// entries are imported as personal data, everything else as a package.
				if (objectClass == CMObjectClass.NAMESPACE || objectClass == CMObjectClass.NAMESPACEFOLDER || objectClass == CMObjectClass.ACCOUNT)
				{
					accounts_.add(createDeploymentAccount(xmlElContentFile, objectClass, searchPathInContent));		
				}				
				else
				{
					packages_.add(createDeploymentPackage(xmlElContentFile, objClassString, importRule));
				}
				// Only the first matching entry counts for a rule.
				break;
			}
		}		
    }

	private DeploymentAccount createDeploymentAccount(final XMLElement xmlElContentFile, final CMObjectClass objectClass, final String searchPath) throws CMException
	{
		// Builds an account entry from a content.xml file element; read failures are reported as
		// cmArchiveBad.
		try
		{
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
		// Names, file and class come from the archive entry; target names, enabled state and
		// target parent come from the rule.
		try
		{
			CMDbStoreLocalizedStringArray name = readMLString(xmlElContentFile, "name", true, false);
			PackageDeploymentInfo pkgInfo = new PackageDeploymentInfo();
			pkgInfo.objClass_ = objClass;
			pkgInfo.sourceNames_ = name;				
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

    /**
     * Determines if user credentials should replace the ones on the imported objects.
     *
     * This is the case if:
     *   'takeOwnership' and 'package schedules' (or the entire content store) are requested
     *   AND update schedule credentials is enabled.
     *
     * If turned on, the importing user's credentials will replace the credentials on the
     * import objects; a credential is generated if the user has none.
     */
    private void setScheduleCredentialHandling() throws CMException
    {
        // Only package schedules or a full content store import can switch replacement on, and
        // only when both the advanced setting and takeOwnership_ allow it.
        if (packageSchedules_ || entireContentStoreSelect_) {
            replaceScheduleCredentials_ = AdvancedSettings.DEPLOYMENTUPDATESCHEDULECREDENTIAL;
            if (takeOwnership_ == false) {
                replaceScheduleCredentials_ = false;
            }
        }

        if (replaceScheduleCredentials_) {

            // Lookup all user account credentials in the store.
            // If none are found, generate a credential.
            CMStoreXPath credPath = new CMStoreXPath("~/credential");
            CMStoreQueryResults r = null;
            importUserCredentials_ = new CMDbStoreBaseClassArray();

            try {
                // The lock is taken before the query and released in finally, whether or not the
                // query succeeds.
                lockMgr_.requestLocks(credPath);
                // store_ may be unset here, so the store of the current execution context is used
                // instead.
                if (store_ == null) {
                    store_ = CMExecutionContext.get().getStore();
                }
                r = store_.executeQuery(
                    credPath,
                    new CMProperty[] {
                        CMProperty.SEARCHPATH },
                    null,
                    CMStore.OP_DEPLOYMENTQUERY,
                    CMStore.PERM_NONE,
                    null);

                while (r.next()) {
                    CMString v = (CMString) r.getValue(0);
                    // Each search path result becomes an object reference in the replacement
                    // credential array.
                    CMDbStoreObjectReference ref = new CMDbStoreObjectReference(v.getValue());
                    importUserCredentials_.add(ref);
                }
            }
            finally {
                CMQueryUtils.safeQueryResultsRelease(r);
                lockMgr_.releaseLocks();
            }

            // With no credential found, AccMan.generateTC creates one and its path is used; locks
            // taken during generation are released afterwards.
            if (importUserCredentials_.getSize() == 0) {
                try {
                    String path = AccMan.generateTC();
                    CMDbStoreObjectReference ref = new CMDbStoreObjectReference(path);
                    importUserCredentials_.add(ref);
                }
                finally {
                    lockMgr_.releaseLocks();
                }
            }
        }
    }

    /**
     * Updates the input add definition with the current user's credential(s).
     *
     * See (#setScheduleCredentialHandling()) for details.
     */
    private void updateScheduleCredentials(AddDef addDef)
    {
        // Only AddDefs that already carry a credential have it replaced; none are added.
        if (replaceScheduleCredentials_ && addDef.contains(CMProperty.CREDENTIAL)) {
            addDef.put(CMProperty.CREDENTIAL, importUserCredentials_);
        }
    }


    private boolean shallImportConfiguration()
    {
        // Configuration from a midmarket archive is not imported into an enterprise server; every
        // other edition pair imports it.
        if ((archiveEdition == C8Edition.MIDMARKET) && (CMServlet.getEdition() == C8Edition.ENTERPRISE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The workhorse for performing an import.
     *
     * @param requestElement - XMLElement containing the XML request.
     *
     * @param tabPrefix - String containing number of blanks to use for
     * prefix of each tag in the response buffer.
     *
     * @exception CMException - thrown by checkProductVersion() if the
     * imported archive will not work with this version of content manager.
     */
    @Override
    public boolean doAction(XMLElement requestElement, String tabPrefix) throws CMException
    {
        // Set when configuration or capability entries were imported; the finally block then marks
        // descendants as modified.
        boolean configCapabModified = false;

        assertRunning();
        // Uses the parameters read in prepareRequest when this is the same element.
        getParams(requestElement);

        // Must follow getParams, since it reads the schedule, content store and ownership options.
        setScheduleCredentialHandling();

        // Property sets are loaded before any object element is turned into an AddDef.
        propSets_ = store_.getPropertySets();
        propSet_ = propSets_.getPropertySet();

        addRunHistory();

        // The dataset utility plugin is loaded by class name before any object is processed.
        loadPlugin("com.norbevia.xqe.util.datasets.DatasetUtil");

        // Asynchronous runs record the request arguments in the history detail.
        if (isSync_ == false) {
            addHistoryDetailReqArgs(deploymentOptions_, null);
        }

        // Progress reporting runs for the whole import and is stopped in the finally block.
        startDeploymentProgressThread();

        // Virtual tenant inheritance is off during the import.
        CMExecutionContext.get().setApplyTenantIdVirtualInheritance(false);

        try {
            // The archive is opened with the encryption password; the finally block closes it
            // whatever happens.
            deploymentArchive_ =  new CMDeploymentArchive(archive_, archiveEncryptPassword_);

            deploymentArchive_.dump();

            // Must come before the upgrade setup: it sets archiveBuildVersion_, archiveEdition,
            // isBalticArchive_ and pluginsInArchive_, which plugin selection reads.
            XMLElement elemContentRoot = processArchiveContentFile();

            // The plugin map is built first because DeploymentDataUpgrade, created inside
            // createUpgradeList, copies its class list from upgradeClassMap_.
            buildUpgradeClassMap();
            doUpgrades_ = createUpgradeList(archiveBuildVersion_);

            addBuffer_ = new StringBuffer();

            // Create our importer object. This will be used for all imports.
            importer_ = new ImportParser(deploymentArchive_, this, store_);

            // Create and initialize the validation options.
            // We only need to create them once, at the beginning of the import.
            validateOpts_ = new RequestHandler.ValidateOptions();
            // Invalid references do not fail an object during import; third-party references are
            // removed unless the third-party namespace option is set.
            validateOpts_.failInvalidReferences = false;
            validateOpts_.remove3dPartyReferences = !namespaceThirdParty_;
            // Id-based and security references are postponed at first, since the objects they
            // point to may come later in the archive.
            validateOpts_.postponeIdBasedReferences = true;
            validateOpts_.postponeSecurityReferences = true;
            validateOpts_.fromImport = true;
            // Filled with source-to-target store id pairs as objects are added, for resolving
            // postponed references later.
            validateOpts_.storeIDSubstitutes = new HashMap<String, String>(512);

            importUpdateList_ = new ArrayList<AddDef>();

            // The home folder index is ready before any entry, because account and reference
            // properties add to it during import.
            initHomeFolderIndex();

            // Order matters. Tenants and the Norbevia namespace come first, and security references
            // are updated before content, folders and the rest refer to them.
            if (entireContentStoreSelect_) {
                // With userAccountsOnly_ every content entry is skipped and only personal data is
                // imported.
                if (userAccountsOnly_ == false) {
                    // The two-argument doImport returns false when the entry is absent, so
                    // optional entries of a full-store archive are simply skipped.
                    doImport(DeploymentContext.Tenants, "allDirectoryTenants.xml");

                    doImport(DeploymentContext.NorbeviaNamespace, "allDirectoryNorbevia.xml");

                    // updates security locations and references
                    updateSecurityReferences();
                    // Content comes after security references are updated, so it can refer to
                    // tenants and namespace objects already imported.
                    doImport(DeploymentContext.Content, "contentObj.xml");

                    doImport(DeploymentContext.Folder, "folders.xml");
                    importTopLevelPackagesFolders();

                    // System default settings are refreshed even when allConfiguration.xml was
                    // absent.
                    if (shallImportConfiguration()) {
                        if (doImport(DeploymentContext.Configuration, "allConfiguration.xml"))
                            configCapabModified = true;
                        ProfilesManager.getInstance().updateSystemDefaultSettings(store_, false);
                    }

                    doImport(DeploymentContext.AdminFolder, "allAdminFolder.xml");

                    if (archiveBuildVersion_.compareTo("2.0.413.0") < 0)
                    {
                        doImport(DeploymentContext.AdminFolder, "allImportDeploymentFolder.xml");
                        doImport(DeploymentContext.AdminFolder, "allExportDeploymentFolder.xml");
                    }

                    if (doImport(DeploymentContext.Capability, "allCapability.xml"))
                        configCapabModified = true;
                    doImport(DeploymentContext.Portal, "allPortal.xml");
                    doImport(DeploymentContext.Transient, "allTransientStateFolder.xml");
                    doImport(DeploymentContext.Catalog, "allCatalog.xml");
                    doImport(DeploymentContext.Resources, "allResources.xml");
                }

                // Personal data needs the content.xml root to find the exported account files.
                if (personalDataSelect_ && (elemContentRoot != null))
                    importPersonalData(elemContentRoot, true);
            }
            else {
                // Fills packages_ and accounts_ from the import rules before anything is imported.
                processImportRules();

                // Namespace, recipients and data source entries are imported only when selected.
                if (namespaceSelect_)
                    doImport(DeploymentContext.NorbeviaNamespace, "namespace.xml");

                if (recipientsSelect_)
                    doImport(DeploymentContext.NorbeviaNamespace, "recipients.xml");

                if (dataSourceSelect_) {
                    doImport(DeploymentContext.NorbeviaNamespace, "dataSource.xml");
                }

                // Security references are fixed up before the personal data and packages are imported.
                updateSecurityReferences();

                if (personalDataSelect_ && (elemContentRoot != null))
                    importPersonalData(elemContentRoot, false);


                // Packages come last, after security references and personal data are in place.
                if (packageSelect_)
                    importPackages();
            }

            // Home folders are imported last among the entries, after accounts and content have
            // added their references to the index; only format 7 archives have them.
            if (archiveVersion >= 7) {
                doImport(DeploymentContext.HomeFolders, "homeFolders.xml");
            }


            // Update the imported objects whose references were postponed, at the end of the import.
            if (updateAddDefStream_ != null) {
                try {
                    closeTempObjectStream(updateAddDefStream_);
                    // Clearing the flag lets updatePackage resolve id-based references now that
                    // every object exists.
                    validateOpts_.postponeIdBasedReferences = false;

                    InputStream is = updateAddDefStream_.getInputStream();
                    importer_.updatePackage(is);
                }
                catch (Exception ex)  {
                    // Any failure while replaying postponed updates stops the import with
                    // cmFailedToUpdateImportedObjects.
                    throw new CMException(ex, "cmFailedToUpdateImportedObjects");
                }
                finally {
                    try {
                        // The spool file is removed whatever the outcome; delete errors are
                        // ignored.
                        updateAddDefStream_.delete();
                    }
                    catch (IOException eParam) {;}
                    updateAddDefStream_ = null;
                }
            }

            // Schedules are revalidated and post-import plugins run only after every object and
            // postponed update is stored.
            ValidateAfter();
            upgradeAfter();

            // Runs the missing-tenant step last, against the tenant ids noted before the import.
            handleMissingTenants();

            // Iff the "updateInitialContentNames" advanced setting specifies a value, update the
            // initial content names with it.
            if(AdvancedSettings.UPDATEINITIALCONTENTNAMESAFTERIMPORT != null ) {
                final CMException e = UpdateInitialContentNames.execute(store_,
                        AdvancedSettings.UPDATEINITIALCONTENTNAMESAFTERIMPORT);
                if (null != e)
                    deploymentHistory.addRootError(e);
            }

            // Per-run state is cleared before the response is written.
            importer_ = null;
            currentPackageDeploymentInfo_ = null;
            addBuffer_ = null;

            assertRunning();
            // The run history status and object totals are written before the response.
            deploymentHistory.updateRunHistory(succeeded_);

            // sum total all objects reported.
            deploymentHistory.addRootDetail(objectsReportCount_, objectsFailed_);

            emitResponse(tabPrefix);

            return true;
        }
        finally
        {
            // Restore virtual tenant inheritance.
            CMExecutionContext.get().setApplyTenantIdVirtualInheritance( true );

            // The archive is closed even when the import fails.
            if (deploymentArchive_ != null)
                deploymentArchive_.close();

            stopDeploymentProgressThread();

            // Marks modified descendants once, after all imports, when configuration or
            // capabilities changed.
            if (configCapabModified) {
                CMDescendantModifiedProperty.set();
                configCapabModified = false;
            }
        }
    }

    /**
     * Creates the home folder index; older archives include all home folders.
     *
     * @throws CMException
     */
    private void initHomeFolderIndex() throws CMException
    {
        // Archives below format 7 have no home folder index in them, so an
        // IncludeAllHomeFolderIndex is used; format 7 loads the index from the archive.
        if (archiveVersion < 7)
        {
            homeFolderIndex = new IncludeAllHomeFolderIndex();
        }
        else {
            homeFolderIndex = new HomeFolderIndex();
            homeFolderIndex.loadFrom(deploymentArchive_);
        }
    }

    private void handleMissingTenants() {
        // Runs the AddMissingTenantObjects upgrade when its own check says so for this archive;
        // each returned message becomes a history detail, and a failure is logged and recorded as
        // a root error instead of failing the import.
        AddMissingTenantObjects adder = new AddMissingTenantObjects();
        if (adder.shouldRun(isBalticArchive_, pluginsInArchive_, entireContentStoreSelect_)) {
                        try {
                                CMUpgradeResult result = adder.addMissingTenants(tenantIdsPriorToImport);
                                if (result.getMessages() != null) {
                                    for(CMUpgradeMessage message : result.getMessages()) {
                                            addUpgradeMessage("CM_internal_5.018", message);
                                        }
                                }
                        } catch (CMException e) {
                                CMIndications.logException(new CMException((Throwable) e, "cmDataUpgradeFail"));
                                deploymentHistory.addRootError(new CMException(e, "cmDataUpgradeFail"));
                        }
                }
    }

    private void addUpgradeMessage(String pluginId,
                            CMUpgradeMessage message) {
        // Wraps a plugin message as cmGeneralPluginMessage, maps the plugin severity to an error
        // level and attaches it to the root history path.
        CMException ex = new CMException("cmGeneralPluginMessage",
                new CMException.Parm("pluginId", pluginId),
                new CMException.Parm("message",  message.getMessage()));
        ex.ErrorLevel = CMDataUpgradeUtils.cmUpgradeSeverityToIpfSeverity(message.getSeverity());
        deploymentHistory.addErrorDetail("/", -1, ex);
    }


    private boolean doImport(DeploymentContext ctx, String filename) throws CMException
    {
        // Variant for fixed entry names: returns false when the entry is missing so optional parts
        // are skipped; any other error propagates.
        try {
                    doImport(ctx, filename, null);
                    return true;
        } catch (CMException e) {
            if (e.getCode() == "cmArchiveEntryNotFound") {
                return false;
            }
            throw e;
        }
    }

    private String lookupPackageByName(String sourceName) {

        // Returns the filename of the first exportedPackages entry having any localized name equal
        // to sourceName, or null when none matches or content.xml is unavailable.
        if (xmlDocContent_ == null) {
            return null;
        }
        XMLElement contentEL = xmlDocContent_.getRootXMLElement().getOptionalChildWithName("exportedPackages");
        if ((contentEL != null) && contentEL.hasChildren()) {
                 for (XMLElement xmlElFile: contentEL.getChildren()) {
                         XMLElement xmlElName = xmlElFile.getOptionalChildWithName("name");
                         if ((xmlElName != null) && xmlElName.hasChildren()) {
                                 for (XMLElement xmlElLocaleName: xmlElName.getChildren()) {
                                 String strName = xmlElLocaleName.getOptionalChildValueWithName("value");
                                 if ((strName != null) && (strName.equals(sourceName))) {
                                             return  xmlElFile.getOptionalChildValueWithName("filename");
                                 }
                         }
                 }
            }
        }
        else
        {
            return null;
        }

        return null;
    }

    public void doImport(DeploymentContext ctx, String filename, String sourceName, CMDbStoreLocalizedStringArray targetNames)
        throws CMException
    {
        // Package variant: a missing entry is reported as cmExportPackageMissing naming the
        // archive and the package, so the user sees which package is absent.
        if (CMIndicationGlobals.bDEP_Info_isEnabled) {
            CMIndications.CMTrace("cmDeployImportFile", new CMException.Parm("file", filename));
        }

        try {
            doImport(ctx, filename, targetNames);
        }
        catch (CMException e) {
            if (e.getCode() == "cmArchiveEntryNotFound") {
                throw new CMException((Exception) e.getCause(),
                                      "cmExportPackageMissing",
                                      new CMException.Parm[]{
                                           new CMException.Parm("Archive", archive_),
                                           new CMException.Parm("Package", sourceName)});
            }
            else {
                throw e;
            }
        }
    }

    private void doImport(DeploymentContext ctx, String filename, CMDbStoreLocalizedStringArray targetNames)
        throws CMException
    {
        // Opens the entry and streams it through importer_. A null filename or an unreadable entry
        // raises cmArchiveEntryNotFound, which callers turn into skipping or a package error.
        assertRunning();

        if (filename == null) {
            throw new CMException("cmArchiveEntryNotFound");
        }

        InputStream istream = null;

        try {
            istream = deploymentArchive_.getInputStream(filename);
        }
        catch (CMException cmex) {
            // Crypto failures pass through unchanged, so a wrong password is not reported as a
            // missing entry.
            if (cmex.getCode() == "cmImportCryptoFailed") {
                throw cmex;
            }
            else {
                throw new CMException(cmex, "cmArchiveEntryNotFound");
            }
        }
        catch (Exception ex) {
            throw new CMException(ex, "cmArchiveEntryNotFound");
        }

        try {
            // Parent maps are reset first so each entry starts with its own set of archive ids.
            resetForNewImport();
            importer_.importPackage(istream, targetNames, ctx);
        }
        catch (CMException ex) {
            // The stream is closed here only on failure.
            closeStreamQuietly(istream);
            throw ex;
        }
        catch (Exception ex) {
            closeStreamQuietly(istream);
            throw badArchiveException(ex);
        }
    }

    /**
     * Reads the archive's content file and checks the archive's version, edition,
     * accounts and plugins.
     *
     * @return The content element or null in case the element is not found.
     * @throws CMException
     */
    private XMLElement processArchiveContentFile() throws CMException {

        String nameContent = "content.xml";
        // content.xml must be present; a read failure from getInputStream propagates before
        // parsing starts.
        InputSource inputSource = new InputSource(deploymentArchive_.getInputStream(nameContent));
        try {
            XMLDocParser parser = new XMLDocParser(true);
            xmlDocContent_ = parser.readXML(inputSource);
        } catch (Exception ex) {
            throw badArchiveException(ex);
        }

        XMLElement elemContentRoot = null;
        if (xmlDocContent_ != null) {
            elemContentRoot = xmlDocContent_.getRootXMLElement();
            if (elemContentRoot != null) {
                // Get the archive's content build number, and save it in archiveBuildVersion_.
                // If an exception, set the value real high, then check if the content manager
                // build version is high enough to continue.
                // If something goes wrong here, assume the archive is NOT importable.
                try {
                    String archiveVersionStr = elemContentRoot.getChildValueWithName("archiveVersion");
                    // A non-numeric archiveVersion throws NumberFormatException, which the catch
                    // below reports as cmArchiveBad.
                    archiveVersion = Integer.parseInt(archiveVersionStr);
                    // Accepted formats are 4 to 7: above 7 is too new, below 4 too old, and 4 sets
                    // isBalticArchive_.
                    if (archiveVersion == 7) {
                        // Fine.
                    } else if (archiveVersion > 7) {
                        throw new CMException("cmArchiveTooNew");
                    } else if (archiveVersion < 4) {
                        throw new CMException("cmArchiveTooOld", new CMException.Parm("Store", ARCHIVE_CUTOFF_VERSION.toString()));
                    } else if (archiveVersion < 5) {
                        // Baltic Release imported.
                        isBalticArchive_ = true;
                    }

                    String cmBuildStr = elemContentRoot.getChildValueWithName("cmBuildNumber");
                    try {
                        archiveBuildVersion_.setTo(cmBuildStr);
                    } catch (Exception e) {
                        // Assume that if something is wrong with the build String, it's very high.
                        archiveBuildVersion_.setTo(999999, 0,0,0);
                    }

                    // Rejects archives built by a newer server than this one.
                    checkProductVersion(archiveBuildVersion_);

                    String preserveStoreIDsCutoffVersion = "10.1.1.0";
                    if (preserveStoreIDs_ && (archiveBuildVersion_.compareTo(preserveStoreIDsCutoffVersion) < 0)) {
                        CMException ex =
                            new CMException(
                                "cmImportPreserveStoreIdsArchiveOld",
                                new CMException.Parm("Version",
                                preserveStoreIDsCutoffVersion));
                        deploymentHistory.addRootWarning(ex);
                        preserveStoreIDs_ = false;
                    }

                    // Archives without an edition are treated as Enterprise archives.
                    String edition = elemContentRoot.getOptionalChildValueWithName("edition");
                    archiveEdition = C8Edition.get(edition);
                    if (archiveEdition == null) {
                        archiveEdition = C8Edition.ENTERPRISE;
                    }

                    XMLElement exportedAccounsEl = elemContentRoot.getOptionalChildWithName("exportedAccounts");
                    // Namespace formats are compared with the store before any account is
                    // imported, so a mismatch stops the import early.
                    validateNamespaces(exportedAccounsEl);

                    // Build up the map of plugin names to plugin versions within the archive.
                    XMLElement pluginsEL = elemContentRoot.getOptionalChildWithName("plugins");
                    if ((pluginsEL != null) && pluginsEL.hasChildren()) {
                        for (XMLElement xmlElPlugin: pluginsEL.getChildren()) {
                            if (xmlElPlugin == null)
                                continue;

                            XMLElement pluginNameEl = xmlElPlugin.getOptionalChildWithName("pluginName");
                            XMLElement pluginVersionEl = xmlElPlugin.getOptionalChildWithName("pluginVersion");
                            // Only complete name and version pairs are kept; a later entry with
                            // the same name replaces the earlier version.
                            if ((pluginNameEl != null) && (pluginNameEl.value_ != null)
                                && (pluginVersionEl != null) && (pluginVersionEl.value_ != null))
                            {
                                if (pluginsInArchive_ == null) {
                                    pluginsInArchive_ = new HashMap<String, String>();
                                }

                                // TODO_validate_strings_from_archive
                                pluginsInArchive_.put(pluginNameEl.value_, pluginVersionEl.value_);
                            }
                        }
                    }
                } catch (CMException exception) {
                    // CMExceptions such as cmArchiveTooNew pass through; anything else marks the
                    // archive bad.
                    throw exception;
                } catch (Exception ex) {
                    throw badArchiveException(ex);
                }
            }
        }
        return elemContentRoot;
    }

    /**
     * Validates the product version, throwing the cmArchiveTooNew exception if
     * the archive cannot be imported.
     *
     * @param archive
     * @throws CMException
     */
    private void checkProductVersion(CMBuildVersion archive) throws CMException {
        CMBuildVersion currentCM = new CMBuildVersion (getCurrCMVersion());

        // Ignore the fix number for comparison.
        currentCM.set(3, Integer.MAX_VALUE);

        // Does not apply to pre-release versions
        if (   archive.get(0) != 999999
            && currentCM.get(0) != 999999) {

            // The comparison is skipped when either side's first field is 999999.
            if (currentCM.compareTo(archive) < 0) {
                throw new CMException("cmArchiveTooNew");
            }
        }
    }

    private CMBuildVersion getCurrCMVersion() {

        // Parses the running build; an unparsable string becomes 999999.0.0.0, which
        // checkProductVersion exempts from the comparison.
        try {
            String currVer = cmInfo.getVersion();
            currCMBuildVersion.setTo(currVer);
        }
        catch (Exception e) {
            // Assume that if something is wrong with the build String, it's pre-release.
            currCMBuildVersion.setTo(999999, 0,0,0);
        }
        return currCMBuildVersion;
    }

    /**
     * Method isPluginVersionInArchiveOlder.
     * Checks if the version of the plugin inside the archive is older than the version
     * of the specified plugin.
     * @param desc Plugin descriptor to compare the version for.
     * @return True if the version of the plugin inside the archive is older. False otherwise.
     */
    private boolean isPluginVersionInArchiveOlder(CMPluginDescriptor desc) {
        // A null descriptor is never older. Versions are parsed as floats and compared
        // numerically, so archive 2.001 is older than descriptor 2.1; callers make sure the plugin
        // name is in pluginsInArchive_ before calling.
        if (desc == null) return false;
        boolean isOlder = false;

        String pluginName = desc.getPluginName();

        float pluginVersionInArchive = Float.parseFloat(pluginsInArchive_.get(pluginName));
        float pluginVersionInDesc = Float.parseFloat(desc.getVersion());

        if (pluginVersionInArchive < pluginVersionInDesc) {
            isOlder = true;
        }

        return isOlder;
    }

	private void addToUpgradeClassMap(CMPluginDescriptor desc, boolean isReportQueryPlugin, boolean setReportUpgradeFlag, boolean setPluginVersion)
	{
		// Adds one CMPluginInfo per deployment class of the descriptor, appended to that class's
		// list in registration order, creating the map and the lists on demand.
		if (desc == null)
			return;

		if (upgradeClassMap_ == null)
			upgradeClassMap_ = new HashMap<String, List<CMPluginInfo>>();

		for (String className : desc.getClassNamesForDeployment())
		{
			List<String> propList = desc.getProperties();
			String pluginID = desc.getPluginID();
			String pluginName = desc.getPluginName();

			String pluginVersionInArchive = null;
			if (isReportQueryPlugin && pluginsInArchive_ != null)
			{
				if (pluginsInArchive_.containsKey(pluginName))
				{
					// plugin version exists in the archive
					pluginVersionInArchive = pluginsInArchive_.get(pluginName);
				}
				else
				{
					// This is an 'old' archive, need to fake the version number so that the upgrade code runs
					if (archiveBuildVersion_.compareTo("2.0.0.0") > 0 && archiveBuildVersion_.compareTo("2.0.1124.0") < 0)
					{
						pluginVersionInArchive = new Float(2.001).toString();
					}
				}
			}

			// The info carries the plugin id, archive version, wanted properties, post-import flag
			// and report flags; upgradeForOnePlugin reads them per object.
			CMPluginInfo pluginInfo = new CMPluginInfo(pluginID, pluginVersionInArchive, propList, desc.isPostImport(), isReportQueryPlugin, setReportUpgradeFlag, setPluginVersion);

			List<CMPluginInfo> pluginList = upgradeClassMap_.get(className);
			if (pluginList == null)
			{
				pluginList = new ArrayList<CMPluginInfo>();
				upgradeClassMap_.put(className, pluginList);
			}
			pluginList.add(pluginInfo);
		}
	}

	private boolean isClassnameInUpgradeList(CMPluginDescriptor desc)
	{
		// True when any deployment class of the descriptor appears in upgradeClassList_; false
		// when that list is null.
		if (upgradeClassList_ == null)
			return false;

		for (String className : desc.getClassNamesForDeployment())
		{
			if (upgradeClassList_.contains(className))
				return true;
		}

		return false;
	}

	private void buildUpgradeClassMap()
	{
		// Sorts every upgrade-type plugin into one rule: descriptors naming editions are used only
		// for edition migration, mandatory deployment plugins follow shouldRunPlugin, and all
		// others follow addOptionalPlugin.
		CMPluginManager pluginMgr = CMPluginManager.getInstance();

		if (pluginMgr.hasPlugins() == false)
			return;

		List<CMPluginDescriptor> descs = pluginMgr.getPluginDescriptors();
		for (CMPluginDescriptor desc : descs)
		{
			if (!desc.getPluginType().equalsIgnoreCase("Upgrade"))
				continue; // skip if not an upgrade plugin

			if (desc.getEditions() != null)
			{
				addEditionPlugin(desc);  // these are specific for this edition
				continue;
			}

			if (desc.isMandatory() && desc.forDeployment())
				addMandatoryPlugin(desc);
			else
				addOptionalPlugin(desc);
		}
	}

	private boolean shouldRunPlugin(CMPluginDescriptor desc)
	{
		// A plugin runs for format 4 archives, archives without a plugin list, archives that never
		// recorded it, or archives recording an older version.
		return (isBalticArchive_ || pluginsInArchive_ == null || !pluginsInArchive_.containsKey(desc.getPluginName()) || isPluginVersionInArchiveOlder(desc));
	}

	private void addOptionalPlugin(CMPluginDescriptor desc)
	{
		boolean isReportQueryPlugin = false;
		List<String> classList = desc.getClassNamesForDeployment();
		// Plugins covering report or query classes get the version-aware handling below.
		if (classList != null && (classList.contains(CMObjectClass.REPORT.getName()) || classList.contains(CMObjectClass.QUERY.getName())))
			isReportQueryPlugin = true;

		boolean isInUpgradeList = isClassnameInUpgradeList(desc);

		if (isReportQueryPlugin)
		{
			// we only consider plugin versions for report/query specs
			boolean setReportUpgradeFlag = false;
			// A report or query plugin whose class is listed for upgrade always gets the upgrade
			// flag.
			if (isInUpgradeList)
				setReportUpgradeFlag = true;

			boolean setPluginVersion = false;
			// Format 4 archives and archives without a plugin list never set the plugin version
			// flag.
			if (!isBalticArchive_ && pluginsInArchive_ != null)
			{
				if (pluginsInArchive_.containsKey(desc.getPluginName()) == false)
					setPluginVersion = true;
				else if (isPluginVersionInArchiveOlder(desc))
					setPluginVersion = true;
			}

			// Registered only when at least one flag is set; otherwise the plugin is not used for
			// this archive.
			if (setReportUpgradeFlag || setPluginVersion)
				addToUpgradeClassMap(desc, true, setReportUpgradeFlag, setPluginVersion);
		}
		else
		{
			// Other optional plugins run only when one of their classes is listed in
			// upgradeClassList_.
			if (isInUpgradeList)
				addToUpgradeClassMap(desc, false, false, false);
		}
	}

	private void addMandatoryPlugin(CMPluginDescriptor desc)
	{
		if (shouldRunPlugin(desc))
			addToUpgradeClassMap(desc, false, false, false);
	}

	private void addEditionPlugin(CMPluginDescriptor desc)
	{
		// Edition plugins apply only on an enterprise server importing a non-enterprise archive
		// whose edition name is listed in the descriptor, compared case-insensitively.
		if ((CMServlet.getEdition() == C8Edition.ENTERPRISE) && (archiveEdition != C8Edition.ENTERPRISE))
		{
			for ( String edition : desc.getEditions() )
			{
				if ( archiveEdition.getName().equalsIgnoreCase(edition) )
				{
					addToUpgradeClassMap(desc, false, false, false);
					break;
				}
			}
		}
	}

	// Clean up locales in target[].
	// Remove the locales of target[] that are not in source.
	// This method MODIFIES target[].
	private void cleanLocales(CMDbStoreLocalizedStringArray sourceLocaleValues, CMDbStoreLocalizedStringArray targetValues)
	{
		if (targetValues == null || sourceLocaleValues == null)
			return;

		for (int i = 0; i < targetValues.getSize(); i++)
		{
			CMLocalizedString localeStr = targetValues.get(i);

			if (sourceLocaleValues.get(localeStr.getLocale()) == null)
			{
				targetValues.removeItem(i);
				// Stepping back after a removal keeps the next item from being skipped, since
				// later items shift down. Example: removing index 1 of 3 makes the old index 2 the
				// new index 1, which the next iteration then checks.
				i--;
			}
		}
	}

	private void resetForNewImport()
	{
		// Called before every archive entry: parentMap_ becomes null so the next object rebuilds
		// it with a new root, and the ignore and missing-parent maps start empty.
		parentMap_ = null;
		parentMapIgnored_ = new HashMap<Long, String>();
		missingParentObjs_ = new HashMap<String, ParentInfo>();
	}

	protected void validateObjectProperties(AddDef addDef) throws CMException
	{
		// Object policies are dropped unless the policies option is on; then the shared validation
		// options apply.
		if (!objectPolicies_)
		{
			addDef.remove(CMProperty.POLICIES);
			addDef.remove(CMProperty.USERCAPABILITYPOLICIES);
		}
		
		validateObjectProperties(addDef, validateOpts_);
	}

	@Override
	protected void validateParameters(AddDef addDef, AddDef.Entry entry, RequestHandler.ValidateOptions options) throws CMException
	{
		// Only ParametersEncoder.decode is applied; its result is not kept and the base validation
		// is not called for parameters.
		Object value = entry.getValue();
		// decodes the parameters
		ParametersEncoder.decode(value);
	}

	@Override
	protected void validateOptions(AddDef addDef, AddDef.Entry entry, RequestHandler.ValidateOptions options) throws CMException
	{
		// An option property without a value needs no decoding or validation.
		XMLElement elValue = (XMLElement) entry.getValue();
		if (elValue == null)
			return;

		// Option values are decoded with the store id substitution map before the base validation
		// runs.
		OptionsDecoder.decode(elValue, (options.storeIDSubstitutes));

		super.validateOptions(addDef, entry, options);
	}

	private void restoreDefaultProperties(AddDef addDef)
	{
		// loop over all the properties of the class
		// if a property:
		//    - is updatable and not disabled
		//    - is not one of the explicitly skipped properties
		//    - is not a license property of an account
		//    - is not a boolean and not a default multilingual property
		//    - is not in the addDef
		//  then add the property to the addDef with a value = NULL
		CMProperty[] allProps = addDef.objectClass.getProperties();

		for (int i = 0; i < allProps.length; i++)
		{
			CMProperty clProp = allProps[i];

			if ( clProp.isUpdateable() && !clProp.isDisabled()
				&& (clProp != CMProperty.RETENTIONS)
				&& (clProp != CMProperty.RUNOPTIONS)
				&& (clProp != CMProperty.DEPLOYMENTOPTIONS)
				&& (clProp != CMProperty.POLICIES)
				&& (clProp != CMProperty.USERCAPABILITYPOLICIES)
				&& (clProp != CMProperty.OWNER)
				&& (clProp != CMProperty.CONTACT)
				&& (clProp != CMProperty.CONTACTEMAIL)
				&& (clProp != CMProperty.NAME)
				&& (clProp != CMProperty.ROUTINGHINTS)
				&& (!((addDef.objectClass == CMObjectClass.ACCOUNT) && (licenseProps.contains(clProp.getName()))))
				&& (clProp.getType() != CMPropertyTypes.XML_BOOLEAN)
				&& !clProp.isDefaultMultilingualProperty()
				&& (!addDef.contains(clProp)))
			{
				// _archiveStatus gets the database default instead of null; profileRank on roles
				// and usageTrackingModel are never reset.
				if (clProp == CMProperty._ARCHIVESTATUS)
					addDef.put(clProp, ArchivingUtil.getArchiveStatusForDatabaseDefault());
				else if (!((addDef.objectClass == CMObjectClass.ROLE) &&
					 clProp.getName().equals("profileRank") ) &&
					 !(clProp.getName().equals("usageTrackingModel"))
				   )
				{
					// If the property was found in the additional properties to be updated,
					// don't add a null property to be stored, or it will be overwritten by null
					if( !( addDef.updateAddDef != null && addDef.updateAddDef.contains(clProp) ))
						addDef.put(clProp, null);
				}
			}
		}

	}

	private void updateObjectOwner(AddDef addDef, boolean existingObj) throws CMException
	{
		// When ownershipConflictResolution_ is 1 and the object exists, the owner is removed from
		// both parts so the store keeps its owner.
		if (existingObj && (ownershipConflictResolution_ == 1))
		{
			// Remove owner property from add def (and if any, the updatable addDef properties)
			addDef.remove(CMProperty.OWNER);
			if (addDef.updateAddDef != null)
				addDef.updateAddDef.remove(CMProperty.OWNER);
		}
		else
		{
			// Check if we have Owner property in the AddDef.CInstance
			int inAddDef = 0; // none
			if (addDef.contains(CMProperty.OWNER))
				inAddDef = 1;  // in CInstance
			else if (addDef.updateAddDef != null && addDef.updateAddDef.contains(CMProperty.OWNER))
				inAddDef = 2;  // in updatableCInstance

			// An AddDef with no owner in either part gets a null owner; otherwise, with
			// takeOwnership_, the owner in whichever part holds it is replaced by the importing
			// account.
			if (inAddDef == 0)
			{
				addDef.put(CMProperty.OWNER, null);
			}
			else
			{
				// we need to check if want to update it
				if (takeOwnership_)
				{
					if (bcaCurrentUser_ == null)
					{
						// The current account reference is built once from the execution context
						// and reused for every later object.
						bcaCurrentUser_ = new CMDbStoreBaseClassArray();
						CMExecutionContext ctx = CMExecutionContext.get();
						int objID = ctx.getCurrentUserAccountObjectID();
						CMObjectClass objClass = ctx.getStore().getObjectClass(objID);
						String searchPath = ctx.getCurrentUserSearchPath();
						bcaCurrentUser_.add(new CMDbStoreObjectReference(objID, objClass, searchPath));
					}

					if (inAddDef == 1)
						addDef.put(CMProperty.OWNER, bcaCurrentUser_);
					else
						addDef.updateAddDef.put(CMProperty.OWNER, bcaCurrentUser_);
				}
			}
		}
	}

	private String constructReportDescendantsSearchPath(String queryPath)
	{
		StringBuffer descSearchPathBuf = new StringBuffer(queryPath);

		descSearchPathBuf.append("/*[");
		descSearchPathBuf.append(reportCacheSearchPathSuffix_);
		descSearchPathBuf.append(" or ");
		descSearchPathBuf.append(reportMetadataSearchPathSuffix_);
		descSearchPathBuf.append(" or ");
		descSearchPathBuf.append(reportMetadataCacheSearchPathSuffix_);

		if (packageOutputs_ && packageOutputsConflictResolution_ == 2)
		{
			descSearchPathBuf.append(" or ");
			descSearchPathBuf.append(reportVersionSearchPathSuffix_);
		}

		if (packageHistories_ && packageHistoriesConflictResolution_ == 2)
		{
			descSearchPathBuf.append(" or ");
			descSearchPathBuf.append(reportRunHistorySearchPathSuffix_);
		}

		descSearchPathBuf.append("]");

		return descSearchPathBuf.toString();
	}

	private String constructUploadedFileDescendantsSearchPath(String queryPath)
	{
		StringBuilder descSearchPathBld = new StringBuilder(queryPath);
		int predicateCount = 0;

		descSearchPathBld.append("/*[");

		if ( (packageDatasetOutputs_ && packageDatasetOutputsConflictResolution_ == 2))
		{
			descSearchPathBld.append(reportVersionSearchPathSuffix_);
			predicateCount++;
		}

		if (packageHistories_ && packageHistoriesConflictResolution_ == 2)
		{
			if (predicateCount > 0 )
			{
				descSearchPathBld.append(" or ");
			}
			descSearchPathBld.append(reportRunHistorySearchPathSuffix_);
			predicateCount++;
		}

		if (predicateCount > 0)
		{
			descSearchPathBld.append("]");
			return descSearchPathBld.toString();
		}
		else
			return null;
	}

	private CMException verifyRequiredModelProperties(AddDef addDef, CMException errors)
	{
		// For report, report version, data integration and stored procedure classes lacking both
		// model properties, adds cmWarningMissingRequiredProp naming the two properties, chained
		// onto any earlier error.
		if (
			(
				(addDef.objectClass.subclassof(CMObjectClass.AUTHOREDREPORT))
				|| (addDef.objectClass.subclassof(CMObjectClass.AUTHOREDPOWERPLAY8REPORT))
				|| addDef.objectClass.subclassof(CMObjectClass.REPORTVERSION)
				|| addDef.objectClass.subclassof(CMObjectClass.BASEDATAINTEGRATIONTASK)
				|| addDef.objectClass.subclassof(CMObjectClass.STOREDPROCEDURETASK)
			)
			&&
			(!addDef.contains(CMProperty.METADATAMODELPACKAGE) &&
			!addDef.contains(CMProperty.METADATAMODEL))
		)
		{
			int prevLevel = -1;
			StringBuffer buf = new StringBuffer();
			buf.append(CMProperty.METADATAMODEL.getName());
			buf.append(", ");
			buf.append(CMProperty.METADATAMODELPACKAGE.getName());

			CMException.Parm parm = new CMException.Parm("Props", buf.toString());

			if (errors != null)
			{
				prevLevel = errors.ErrorLevel;

				errors = new CMException(errors, "cmWarningMissingRequiredProp", new CMException.Parm[] { parm });
			}
			else
				errors = new CMException("cmWarningMissingRequiredProp", parm);

			// The level is raised to at least 30000 but an earlier higher level is kept; for
			// example 40000 stays 40000 and 20000 becomes 30000.
			errors.ErrorLevel = (prevLevel > 30000) ? prevLevel : 30000;
		}
		return errors;
	}

	private void rollbackOpenTransaction()
	{
		// Rolls back only while a transaction is still open, so it can sit in finally blocks after
		// a commit; rollback errors are logged, not thrown.
		if (store_.inTransaction())
		{
			try
			{
				store_.rollbackTransaction();
			}
			catch(CMException ex)
			{
				CMIndications.logException(ex);
			}
		}
	}

	/**
	 * This function handles encryption of package outputs.  It is called if a dataset plugin
	 * implementation is deployed.
	 * @param addDef - AddDef object
	 * @throws CMException
	 */
	private void processDataSetOutput(AddDef addDef)  throws CMException
	{
		// If no dataset plugin is deployed then nothing needs to happen
		if ( dataSetPlugin_ == null)
			return;

		CMProperty dataProperty;
		Object     dataValue;

		// Get the data property for the output
		dataProperty = findProperty(CMPropertyMeaning.DATA, CMObjectClass.OUTPUT);

		// get the raw data and check that it is an attachment
		dataValue = addDef.get(dataProperty);

		// Only attachment values are encrypted; other values are left as they are.
		if( (dataValue != null) && (dataValue instanceof RequestImportDataAttachment) )
		{
			// Cast the object and get the input stream
			RequestImportDataAttachment  origAttach = (RequestImportDataAttachment)dataValue;
			InputStream in = origAttach.getTempInputStream();

			// The encrypted bytes go to a temporary stream wrapped in a byte counter, whose count
			// gives the new attachment's size.
			CountingOutputStream cout = new CountingOutputStream(new CMTempOutputStream());
			RequestAttachment encryptedAttach = null;
			// Encrypt it to the internal stream and check the output size
			try
			{
				// Do the encryption
				dataSetPlugin_.encrypt(in, cout);
				// The ISO date string serves as the attachment name, and the attachment is
				// registered so cleanupAttachments deletes it.
				String attachFileName = CMDateUtils.getIsoDate();
				long dataSize = cout.getBytesWritten();
				encryptedAttach = new RequestImportDataSetAttachment(cout, attachFileName, dataSize);
				addRequestAttachment(attachFileName, encryptedAttach );
			}
			catch(Exception ex)
			{
				// Any encryption failure is reported as a message of the dataset plugin, naming it
				// by its class name.
				throw new CMException("cmGeneralPluginMessage",
						new CMException.Parm("pluginId", "com.norbevia.xqe.util.datasets.DatasetUtil"),
						new CMException.Parm("message", ex.getMessage()));
			}
			finally
			{
				try{cout.close();}
				catch(Exception ex){CMIndications.logException(ex);}
			}

			// put the encrypted data back into the attr def
			addDef.put(dataProperty, encryptedAttach);

			// get the isCompressed property, to be sure we can set it correctly after the encryption
			CMProperty extraProp = findProperty(CMPropertyMeaning._DATAISCOMPRESSED, CMObjectClass.OUTPUT);

			// The encrypted output is stored uncompressed, so isCompressed is set to false.
			addDef.put(extraProp, new String("false"));
		}
	}

    // This method deploys the object
    public void importObject(XMLElement xmlElm, CMDbStoreLocalizedStringArray packageTargetNames, DeploymentContext context) throws CMException
    {
        // Outcome state for the finally block: statusDeploy starts at 1 and the branches below set
        // it to 2, 3, 4 or 7; classProcessing from classProcessed decides add, replace, update or
        // skip, and 0 means the object is not recorded at all.
        boolean criticalError = false;
        CMException errorOnObject = null;
        int statusDeploy = 1;
        CMAncestors ancestors = null;
        String defaultName = null;
        String className = null;
        CMStoreQueryResults existQuery = null;
        CMStoreQueryResults parentQuery = null;
        String parentPath = null;
        int parentObjectId = -1;
        CMObjectClass objectClassThis = null;
        int classProcessing = 0;
        AddDef addDef = null;
        String searchPath = null;
        CMLocalizedStringArray objectNames = null;
        ParentInfo thisParentInfo = null;
        int detailParentId = 0;
        int objectId = -1;
        int tenantID = 0;
        boolean moveExistingToNewParent = false;
        boolean preserveStoreId = false;
        String objectName = null;
        String srcStoreId = null;
        String dstStoreId = null;

        try
        {
            // The lock list is rebuilt for every object.
            resetLockedPaths();

            // initialize map
            if(parentMap_ == null)
            {
                // The first object of an entry creates parentMap_, with the root parent at key 0.
                thisParentInfo = createParentInfo(packageTargetNames, context);
            }

            XMLElement elClass = xmlElm.getChildWithName("class");
            // Upgrades may rename or clear the class; false means an upgrade dropped the object,
            // which is then not reported.
            if(doUpgrades_) {
                if (!applyUpgrades(elClass, xmlElm)) {
                    return;
                }
            }
            objectName = xmlElm.getChildValueWithName("name"); //extract the name for error logging another value may be extracted later
            className = elClass.value_;
            objectClassThis = store_.getObjectClasses().getClassByName(className);
            // Unknown classes are skipped without a history detail.
            if (objectClassThis == null) {
                return;
            }

            String objectPath = xmlElm.getOptionalChildValueWithName("path");

            String queryPath = null;

            defaultName = objectName;//for error reporting

            srcStoreId = xmlElm.getOptionalChildValueWithName("storeID");
            long parentId = xmlElm.getChildLongValueWithName("parentId");
            // The id defaults to -1 when absent, so such objects never become parents.
            long thisId = xmlElm.getOptionalChildLongValueWithName("id", -1);

            XMLElement xmlElmProps = xmlElm.getChildWithName("props");

            parentPath = xmlElm.getOptionalChildValueWithName("parentPath");
            // An explicit parentPath registers that parent under the object's parentId, replacing
            // any earlier entry for that id.
            if (parentPath != null)
            {
                thisParentInfo = createParentInfo(parentPath);
                parentMap_.put(parentId, thisParentInfo);
            }

            // check to see if we need to move the object into a different parent
            if (objectPath != null && objectPath.startsWith("CAMID("))
            {
                // Objects addressed by a CAMID path may already exist under another parent; they
                // are moved under the new parent before the update.
                moveExistingToNewParent = true;
            }

            // the top-level object of a package deployment takes its name from the package target names
            if (parentId == 0 && currentPackageDeploymentInfo_ != null && packageTargetNames != null)
            {
                // get the new object name
                String newName = getDefaultName(packageTargetNames);
                if(newName == null)//there are no names that qualify with the current locale
                {
                    CMLocalizedString lStr = packageTargetNames.get(0);
                    if(lStr != null)//get the name in the first found locale
                    {
                        objectName = lStr.getValue();
                    }
                    else
                    {
                        // No usable target name: the top-level object keeps its own names.
                        packageTargetNames = null;
                    }
                }
                else
                {
                    objectName = newName;
                }
            }

            // take path, ids and class from the already imported parent
            ParentInfo pInfo = parentMap_.get(parentId);
            CMObjectClass parentCls = null;
            boolean excludeNameFromPath = false;
            if (pInfo != null)
            {
                parentPath = pInfo.path_;
                parentObjectId = pInfo.objectId;
                detailParentId = pInfo.detailObjectId;
                parentCls = pInfo.objectClass_;
                // When the parent allows only one child of this class and not per tenant, the
                // query path leaves out the name, so an existing child is found whatever its name.
                if (parentCls.getMaxOccursFor(objectClassThis) == 1 && !parentCls.isMaxOccursPerTenant(objectClassThis))
                {
                    // there is only one instance of an object for a parent.
                    // don't add name of object to paths
                    excludeNameFromPath = true;
                }
            }

            // build the search and query paths of the object
            PathInfo info = createPathInfo(objectClassThis, objectPath, objectName, className, parentId, parentPath, packageTargetNames, excludeNameFromPath, xmlElmProps, context);
            searchPath = info.searchPath;
            queryPath = info.queryPath;

            // classProcessed picks the action from the deployment options; checkIgnoredObject then
            // forces 0 for children of skipped objects and records this object as skipped.
            classProcessing = classProcessed( objectClassThis, context, parentCls);

            classProcessing = checkIgnoredObject(objectName, classProcessing, thisId, parentId, context);
            if (classProcessing == 0)//does not exist in class selection
            {
                return;
            }

            // the object is imported only when its parent path is known
            if (parentPath != null)
            {
                // The run history lock is added to the lock set of every object.
                spRunHistoryStorePath_.clearLocksHaveBeenObtained();
                spRunHistoryStorePath_.setLockManagerUsageFlag(11);
                lockedPaths_.add(spRunHistoryStorePath_);

                // An element without properties forces classProcessing 1, which leaves an existing
                // object unchanged.
                if (!xmlElmProps.hasChildren())
                {
                    classProcessing = 1;
                }

                // xsiType_ tells getObjectIntoAddDef which class's properties to read.
                xmlElmProps.xsiType_ = className;
                addDef = getObjectIntoAddDef(xmlElmProps, 15, true, archiveBuildVersion_);

                if (addDef.isDataSetOutput && dataSetPlugin_ != null)
                {
                    // Dataset outputs are encrypted before validation, and only when the dataset
                    // plugin is present.
                    processDataSetOutput(addDef);
                }
                // Class and names are taken from the AddDef after conversion.
                objectClassThis = addDef.objectClass;
                className = objectClassThis.getName();

                objectNames = addDef.localizedName;

                if (parentId == 0 && packageTargetNames != null)
                {
                    // Top-level package must be added with mapped names.  Use the package target names.
                    // The localized name in the properties will be ignored.
                    objectNames = packageTargetNames;

                    // Get description and screentip
                    CMDbStoreLocalizedStringArray descriptionValues = (CMDbStoreLocalizedStringArray) addDef.get(CMProperty.DESCRIPTION);
                    CMDbStoreLocalizedStringArray screenTipValues = (CMDbStoreLocalizedStringArray) addDef.get(CMProperty.SCREENTIP);

                    // remove those descriptions and screentips that are not in package target names
                    cleanLocales(packageTargetNames, descriptionValues);
                    // Descriptions and screen tips keep only the locales present in the target
                    // names.
                    cleanLocales(packageTargetNames, screenTipValues);
                }

                if (recordingLevel_ >= 3)
                {
                    errorOnObject = verifyRequiredModelProperties(addDef, errorOnObject);
                }

                if (objectClassThis != CMObjectClass.ACCOUNT)
                {
                    // Accounts do not get their localized names in NAME.
                    addDef.put(CMProperty.NAME, addDef.localizedName);
                }

                //if the object has an assigned source import store ID being preserved
                if(preserveStoreIDs_ && InternalStoreId.validate(srcStoreId))
                {
                    //this is an object for adding that is supposed to retain its source store ID
                    addDef.put(CMProperty.STOREID, srcStoreId.toLowerCase(Locale.ENGLISH));
                    // Set only when the source store id passes InternalStoreId.validate; the
                    // finally block then checks that the id survived.
                    preserveStoreId = true;
                }


                if (parentId == 0 && currentPackageDeploymentInfo_ != null)
                {
                    // the top-level package takes the package target names
                    if(packageTargetNames != null)
                    {
                        CMLocalizedString lStr = packageTargetNames.get(0);
                        if(lStr != null){
                            addDef.put(CMProperty.NAME, packageTargetNames);
                        }
                    }

                    // enabled/disabled status
                    if (currentPackageDeploymentInfo_.enabled_)
                    {
                        // The enabled state from the rule becomes the DISABLED property of the
                        // top-level object.
                        addDef.put(CMProperty.DISABLED, "false");
                    }
                    else
                    {
                        addDef.put(CMProperty.DISABLED, "true");
                    }
                }

                boolean alreadyThere = false;

                if (deploymentLogging_)
                {
                    log_.logString("Importing " + searchPath);
                }

                thisParentInfo = null;
                // Only objects with a positive archive id and a name or explicit path can be
                // parents; the entry is registered before the store work, so children find it even
                // if this object fails.
                if (thisId > 0 && (addDef.localizedName != null || objectPath != null))
                {
                    // objectId and detailObjectId are filled in once the object has been processed
                    thisParentInfo = new ParentInfo( XMLUtils.unescape(searchPath),
                            objectClassThis);
                    parentMap_.put(thisId, thisParentInfo);
                }

                // the query path is used to find the object in the store
                addDef.searchPath = new CMStoreXPath(queryPath);

                // validate the properties before changing the store
                try
                {
                    // Locks taken during validation are released before the object's own locks are
                    // requested.
                    validateObjectProperties(addDef);
                }
                finally
                {
                    lockMgr_.releaseLocks();
                }
                if(objectClassThis == CMObjectClass.ACCOUNT)
                {
                    //make sure the proxy account is set up
                    if(objectPath != null)
                    {
                        try
                        {
                            // Create a security proxy account if it never existed.
                            store_.createSecurityProxyObject(CMCAMIDHelper.CAMIDFromSearchPath(queryPath),null,CMObjectClass.ACCOUNT);
                        }
                        finally
                        {
                            lockMgr_.releaseLocks();
                        }
                    }
                }

                // lock the parent path before changing the store
                addParentToLockedPaths(parentPath);
                // From here until the finally block, the object, parent and run history locks are
                // held.
                lockMgr_.requestLocks(lockedPaths_);

                try
                {
                    // Policy writes add PERM_SETPOLICY to the base permission set required by the
                    // query.
                    int permissions = 18;

                    if (objectPolicies_)
                    {
                        permissions |= CMStore.PERM_SETPOLICY;
                    }

                    CMProperty existQueryProps[] = { CMProperty.ANCESTORS, CMProperty.TENANTID };

                    // The query by queryPath returns the ancestors and tenant of a matching
                    // existing object.
                    existQuery = store_.executeQuery(addDef.searchPath, existQueryProps, null,
                                                     CMStore.OP_DEPLOYMENTQUERY, permissions, null);

                    boolean alreadyNexted = false; // true when the first result has already been fetched

                    // if the existing object is under a different parent then move it to the new parent
                    if (moveExistingToNewParent && parentObjectId > 0)
                    {
                        if (existQuery.next())
                        {
                            int existingParentId = existQuery.getParentObjectID();
                            // special CAMIDs are not moved
                            if (existingParentId != parentObjectId && !CMCAMIDHelper.isSpecialCAMID(addDef.searchPath.getCAMIDFromFirstStep()))
                            {
                                // reset rewinds the results so move works on the row just found.
                                existQuery.reset();
                                store_.beginTransaction();
                                CMStoreQueryResults results = null;
                                try
                                {
                                    // The move commits in its own transaction; the finally block
                                    // rolls back only when the commit was not reached.
                                    results = store_.move(existQuery, parentObjectId, addDef.name);
                                    store_.commitTransaction();
                                }
                                catch (Exception ex)
                                {
                                    if(ex instanceof CMStoreNotAvailable)
                                    {
                                        criticalError = true;
                                    }
                                    throw new CMException( ex, "cmFailImportMove" );
                                }
                                finally
                                {
                                    if (results != null)
                                    {
                                        results.release();
                                    }
                                    rollbackOpenTransaction();
                                }

                                // Results for the old location are released and the query is run
                                // again at the new location.
                                existQuery.release();
                                existQuery = null;

                                // get fresh query results for the new path query
                                existQuery = store_.executeQuery(addDef.searchPath, existQueryProps, null,
                                                                 CMStore.OP_DEPLOYMENTQUERY, permissions, null);
                            }
                            else
                            {
                                // Already under the right parent: the fetched row is reused
                                // instead of calling next again.
                                alreadyNexted = true;
                            }
                        }
                    }

                    if (alreadyNexted || existQuery.next())
                    {
                        alreadyThere = true;
                        objectId = existQuery.getObjectID();
                        tenantID = existQuery.getTenantID();
                        CMObjectClass objClass = existQuery.getObjectClass();
                        // An archive object may only replace a store object of the same class.
                        if (objectClassThis != objClass)
                        {
                            throw new CMException( "cmClassMismatch2",
                                        new CMException.Parm [] {
                                        new CMException.Parm("ClassSource", objectClassThis.getName()),
                                        new CMException.Parm("ClassTarget", objClass.getName()) });
                        }

                        // The store's actual search path replaces the built one for reporting.
                        searchPath = existQuery.getSearchPath();

                        ancestors = (CMAncestors)existQuery.getValue(0);

                        if ( objectClassThis == CMObjectClass.PACKAGE )
                        {
                            // the package name in the archive must match the one in the content store
                            String targetPkgName  = getDefaultName(objectNames);
                            String pkgNameInCS    = existQuery.getName();

                            // A package found by any of its target names must still have the
                            // default target name equal its store name, ignoring case; otherwise
                            // the package and all its children are skipped.
                            if ( ! targetPkgName.equalsIgnoreCase(pkgNameInCS) )
                            {
                                // children of this package are skipped
                                parentMapIgnored_.put(thisId, objectName);
                                throw new CMException( "cmFailImportPkgNameNotMatch",
                                    new CMException.Parm [] {
                                    new CMException.Parm("NameFromArchive", targetPkgName),
                                    new CMException.Parm("NameInCS", pkgNameInCS) });
                            }
                        }

                        defaultName = existQuery.getName();
                        // A second match means different objects matched different localized
                        // names.
                        if(existQuery.next())
                        {
                            throw new CMException( "cmImportMultilingualNameConflict");
                        }

                        // known run history objects are updated with their children deleted
                        if (RunHistoryIDs_.contains(objectId))
                        {
                            // Known run history objects are forced to be updated with their
                            // children deleted.
                            classProcessing = 4;
                        }
                    }
                    else if (objectPath != null)
                    {
                        // Objects with an explicit path must already exist; the import does not
                        // create them.
                        throw new CMException("cmImportObjMissing");
                    }
                    // Rewinds the results so the later update sees the row from the start.
                    existQuery.reset();
                }
                catch (CMException ex)
                {
                    // Any failure while locating the object is wrapped with its path and class.
                    CMException cmex = new CMException( ex, "cmFailImportObject",
                        new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils.getPath( store_, searchPath)),
                                                 new CMException.Parm("Class", className) });
                    throw cmex;
                }

                boolean deleteIt = false;
                boolean updateIt = false;
                boolean addIt = false;
                boolean deleteChildren = false;
                boolean updateStoreId = false;
                ArrayList<CMObjectClass> childrenClassesToRemove = null;

                try
                {
                    // Existing objects follow classProcessing: 7 and 1 mark the object without
                    // changes, 2 deletes and re-adds it to get a new object id, 3 and 6 update it
                    // keeping contacts and, by option, policies, 4 updates and clears children, 5
                    // updates without deep changes. New objects are added.
                    if (alreadyThere)
                    {
                        if ( classProcessing == 7 )
                        {
                            // children of this object are skipped
                            parentMapIgnored_.put(thisId, objectName);
                            statusDeploy = 4;
                            addDef.updateAddDef = null;
                            return;
                        }

                        if ( classProcessing == 1)
                        {
                            statusDeploy = 4;
                            addDef.updateAddDef = null;
                            return;
                        }

                        // true is passed only for classProcessing 3, so the ownership conflict
                        // option applies only to plain updates.
                        updateObjectOwner(addDef, (classProcessing == 3));

                        // Be sure that default properties are preserved
                        restoreDefaultProperties( addDef);

                        // update using the correct tenant if the object exists
                        setTenantIDForUpdate(searchPath, tenantID, addDef);
                        if ( classProcessing == 2 )
                        {
                            //delete and then add in order to get new objectId
                            deleteIt = true;
                            //add the object
                            addIt = true;

                            statusDeploy = 2;
                        }
                        else if (( classProcessing == 3 ) ||
                               ( classProcessing == 6 ))
                        {
                            //update object because it is there
                            updateIt = true;

                            statusDeploy = 3;

                            if ( objectPolicies_ )
                            {
                                // Policy conflict option 1 keeps the store's policies, removing
                                // them from the postponed part while security references are
                                // postponed, otherwise from the main part. Option 2 puts nulls so
                                // the store's policies are erased when the archive has none.
                                if ( objectPoliciesConflictResolution_ == 1 )
                                {
                                    if ( validateOpts_.postponeSecurityReferences)
                                    {
                                        if(addDef.updateAddDef != null)
                                        {
                                            addDef.updateAddDef.remove(CMProperty.POLICIES);
                                            addDef.updateAddDef.remove(CMProperty.USERCAPABILITYPOLICIES);
                                        }
                                    }
                                    else
                                    {
                                        addDef.remove(CMProperty.POLICIES);//don't change policies if already there and not asked to
                                        addDef.remove(CMProperty.USERCAPABILITYPOLICIES);
                                    }
                                }
                                else if ( objectPoliciesConflictResolution_ == 2 )
                                {
                                    if(!addDef.contains(CMProperty.POLICIES) && (addDef.updateAddDef == null || !addDef.updateAddDef.contains(CMProperty.POLICIES)))
                                    {
                                        addDef.put(CMProperty.POLICIES, null);//make sure that the CS value is erased
                                    }

                                    if(!addDef.contains(CMProperty.USERCAPABILITYPOLICIES) && (addDef.updateAddDef == null || !addDef.updateAddDef.contains(CMProperty.USERCAPABILITYPOLICIES)))
                                    {
                                        addDef.put(CMProperty.USERCAPABILITYPOLICIES, null);//make sure that the CS value is erased
                                    }
                                }
                            }

                            // contacts of existing objects are kept
                            addDef.remove(CMProperty.CONTACTEMAIL);
                            // Contacts are removed from whichever part carries security references
                            // at this point.
                            if ( validateOpts_.postponeSecurityReferences)
                            {
                                if(addDef.updateAddDef != null)
                                {
                                    addDef.updateAddDef.remove(CMProperty.CONTACT);
                                }
                            }
                            else
                            {
                                addDef.remove(CMProperty.CONTACT);
                            }

                            if ( classProcessing == 6 )
                            {
                                deleteChildren = true;
                                // Only the descendants of children of the classes returned are
                                // removed.
                                childrenClassesToRemove = getClassesToRemoveChildrenOf(objectClassThis);
                            }
                        }
                        else if ( classProcessing == 4 )
                        {
                            updateIt = true;
                            deleteChildren = true;
                            statusDeploy = 2;
                        }
                        else if ( classProcessing == 5 )
                        {
                            // update without a deep update
                            statusDeploy = 2;
                            updateIt = true;
                            // Groups and roles keep their creation time; the system administrators
                            // role also keeps its members, and its postponed policies and owner
                            // are dropped.
                            if ( objectClassThis == CMObjectClass.GROUP || objectClassThis == CMObjectClass.ROLE )
                            {
                                addDef.remove(CMProperty.CREATIONTIME);
                                if ( objectClassThis == CMObjectClass.ROLE
                                        && searchPath.equals( "CAMID(\"::System Administrators\")") )
                                {
                                    addDef.remove(CMProperty.MEMBERS);
                                    if(addDef.updateAddDef != null)
                                    {
                                        addDef.updateAddDef.remove(CMProperty.POLICIES);
                                        addDef.updateAddDef.remove(CMProperty.OWNER);

                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        addIt = true;
                        updateObjectOwner(addDef, false);
                    }

                    // Once security references are no longer postponed, id references are resolved
                    // now, before the store changes.
                    if ( ! validateOpts_.postponeSecurityReferences)
                    {
                        resolveIDBasedReferences( addDef, false, true, null);
                    }

                    if ( objectClassThis == CMObjectClass.SCHEDULE )
                    {
                        // Schedules are checked before storing; ValidateAfter checks them again
                        // once all objects exist.
                        validateScheduleObject(addDef, updateIt);
                    }

                if (updateIt)
                {
                    // Children are removed and the object updated in one transaction, committed
                    // after the branches.
                    store_.beginTransaction();
                    if ( deleteChildren )
                    {
                        try
                        {
                            // delete children
                            deleteChildren(addDef.searchPath, objectClassThis, childrenClassesToRemove);
                        }
                        catch(Exception ex)
                        {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportUpdateDeleteChildren" );
                        }
                    }
                    else if (objectClassThis.subclassof(CMObjectClass.BASEREPORT)) {
                        // delete the report's descendants
                        String descendantsSearchPath = constructReportDescendantsSearchPath(queryPath);
                        try {
                            delete.deleteDescendants(store_,
                                descendantsSearchPath, 10, true);
                        } catch (Exception ex) {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportDelete" );
                        }
                    } else if (objectClassThis == CMObjectClass.UPLOADEDFILE) {
                        // delete the uploaded file's descendants
                        String descendantsSearchPath = constructUploadedFileDescendantsSearchPath(queryPath);
                        // A null path means no option asks for deletion and nothing is deleted.
                        if (descendantsSearchPath != null) {
                            try {
                                delete.deleteDescendants(store_,
                                    descendantsSearchPath, 10, true);
                            } catch (Exception ex) {
                                if(ex instanceof CMStoreNotAvailable)
                                {
                                    criticalError = true;
                                }
                                throw new CMException( ex, "cmFailImportDelete" );
                            }
                        }
                    }

                    try
                    {
                        updateObject(existQuery, addDef.names(), addDef.values());
                        // After a model update its cached temp file is evicted.
                        if (objectClassThis == CMObjectClass.MODEL) {
                            // the cached model temp file is stale
                            CMDbStoreFactory.tempfileCache_.remove(CMDbStoreFactory.tempfileCache_.getNewTempFileCacheKey(objectId, CMProperty.MODEL));
                        }
                    }
                    catch(Exception ex)
                    {
                        if(ex instanceof CMStoreNotAvailable)
                        {
                            criticalError = true;
                        }
                        throw new CMException( ex, "cmFailImportUpdate" );
                    }
                }
                else if (addIt)
                {
                    store_.beginTransaction();
                    String now = null;
                    Object retention = null;
                    if (parentId == 0)
                    {
                        // Top-level objects stamp their parent's modification time with this time
                        // after the add.
                        now = CMDateUtils.getIsoDate();
                    }

                    try
                    {
                        try
                        {
                            CMProperty parentProps[] = null;

                            // Retainable classes also read the parent's retention rules.
                            if (objectClassThis.isRetainable())
                            {
                                parentProps = new CMProperty[] { CMProperty.RETENTIONS };
                            }

                            // The parent must be writable. When replacing and the parent cannot be
                            // found, the old object is deleted before cmFailImportNoParent is
                            // raised; the open transaction is rolled back in the finally block.
                            parentQuery = store_.executeQuery(new CMStoreXPath(parentPath), parentProps, null,
                                                              CMStore.OP_DEPLOYMENTQUERY,
                                                              CMStore.PERM_WRITE, null);
                        }
                        catch(CMStoreObjectNotFound ex)
                        {
                            if (deleteIt)
                            {
                                try
                                {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                }
                                catch(Exception ex1)
                                {
                                    if(ex1 instanceof CMStoreNotAvailable)
                                    {
                                        criticalError = true;
                                    }
                                    throw new CMException( ex, "cmFailImportDelete" );
                                }
                            }
                            throw new CMException("cmFailImportNoParent",
                                                  new CMException.Parm[] { new CMException.Parm("Path",
                                                                                                CMQueryUtils.getPath(store_,
                                                                                                                     parentPath)) });
                        }

                        if (!parentQuery.next())
                        {
                            if (deleteIt)
                            {
                                try
                                {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                }
                                catch(Exception ex)
                                {
                                    if(ex instanceof CMStoreNotAvailable)
                                    {
                                        criticalError = true;
                                    }
                                    throw new CMException( ex, "cmFailImportDelete" );
                                }
                            }
                            throw new CMException("cmFailImportNoParent",
                                                  new CMException.Parm[] { new CMException.Parm("Path",
                                                                                                CMQueryUtils.getPath(store_,
                                                                                                                     parentPath)) });
                        }
                        if (objectClassThis.isRetainable())
                        {
                            retention = parentQuery.getValue(0);
                        }

                        // validateAdd checks the object against the parent's search path before
                        // the occurrence check.
                        validateAdd(parentQuery.getSearchPath(), addDef);
                        try
                        {
                            // The count leaves out the object being replaced; on overflow the old
                            // object is deleted before the error.
                            validateMaxOccurence(addDef, parentQuery, deleteIt);
                        }
                        catch(Exception ex)
                        {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportDelete" );
                        }

                        int parentTenantId = parentQuery.getTenantID();

                        // the new object takes the tenant of its parent
                        setTenantIdForAdd(queryPath, parentTenantId, addDef);
                    }
                    catch(Exception ex)
                    {
                        if(ex instanceof CMStoreNotAvailable)
                        {
                            criticalError = true;
                        }
                        throw new CMException( ex, "cmFailImportAdd" );
                    }

                    // The old object is deleted in the same transaction as the add, so a failed
                    // add also rolls back the delete.
                    if (deleteIt)
                    {
                        try
                        {
                            delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                            updateStoreId = preserveStoreId; // the deleted object's store ID is restored after the commit
                        }
                        catch(Exception ex)
                        {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportDelete" );
                        }
                    }

                    CMStoreQueryResults addResult = null;

                    try
                    {
                        // the names are passed to addObject separately
                        addDef.remove(CMProperty.NAME);
                        addResult = addObject(parentQuery, objectClassThis, addDef, objectNames);
                        // The add result gives the ancestors, default name and new object id used
                        // for reporting.
                        addResult.next();

                        ancestors = addResult.getAncestors();

                        defaultName = addResult.getName();
                        objectId = addResult.getObjectID();

                        if (parentId == 0)
                        {
                            // update the parent's modification time for top-level objects
                            parentQuery.reset();
                            ArrayList<CMProperty> upProps = new ArrayList<CMProperty>();
                            ArrayList<Object> upValues = new ArrayList<Object>();
                            upProps.add(CMProperty.MODIFICATIONTIME);
                            upValues.add(now);
                            updateObject(parentQuery, upProps, upValues);
                        }

                        addResult.release();
                        addResult = null;

                        // Now, check if retention is required.
                        if (retention != null)
                        {
                            try
                            {
                                // When the parent's retention rule for this class removes the new
                                // object right away, the object and its children are skipped and
                                // not reported.
                                CMRetentionRuleArray rules = (CMRetentionRuleArray)retention;
                                CMRetentionRule rule = rules.getRule(objectClassThis);
                                if (rule != null)
                                {
                                    if (executeRetentionRule(store_, rule, parentPath, objectId))
                                    {
                                        // ignore the object when the retention rule applied to it
                                        parentMapIgnored_.put(thisId, objectName);
                                        classProcessing = 0;
                                    }
                                }
                            }
                            catch (CMException ex)
                            {
                                throw new CMException(ex, "cmRetentionFailed");
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        if(ex instanceof CMStoreNotAvailable)
                        {
                            criticalError = true;
                        }
                        throw new CMException( ex, "cmFailImportAdd" );
                    }
                    finally
                    {
                        CMQueryUtils.safeQueryResultsRelease(addResult);
                    }
                }

                // The commit covers the update or add branch; a preserved store id lost through
                // delete and add is then written back in its own transaction.
                if (store_.inTransaction())
                {
                    store_.commitTransaction();
                    if (updateStoreId)
                    {
                        if(!srcStoreId.equals(store_.getObjectStoreID(objectId)))
                        {
                            updateObjectStoreId(objectId, srcStoreId);
                        }
                    }
                }

                // For processed objects, generic references feed the home folder index and the
                // source store id is mapped to the new one.
                if (classProcessing != 0 )
                {
                    collectReferences(addDef);

                    dstStoreId = store_.getObjectStoreID(objectId);

                    if(srcStoreId != null)//the archive may have no store id for the object
                    {
                        //add source id
                        validateOpts_.storeIDSubstitutes.put(srcStoreId, dstStoreId);
                    }

                    // The postponed part is given the object's store id, so the replay can find
                    // it.
                    if (addDef.updateAddDef != null)
                    {
                        // the update is postponed while security references are postponed
                        addDef.updateAddDef.storeID = dstStoreId;
                        if (validateOpts_.postponeSecurityReferences)
                        {
                            importUpdateList_.add(addDef.updateAddDef);
                            addDef.updateAddDef = null;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                CMException cmex = new CMException( ex, "cmFailImportObject",
                    new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils.getPath( store_, searchPath)),
                                             new CMException.Parm("Class", className) });
                // Errors inside the store work get level 40000.
                cmex.ErrorLevel = 40000;
                throw cmex;
            }
            finally
            {
                // Any transaction left open by a failure is rolled back.
                rollbackOpenTransaction();
            }
            }
            else
            {
                // Objects without a known parent path are neither processed nor reported.
                classProcessing = 0;
            }
        }
        catch (CMException ex)
        {
            // A failure counts against objectsFailed_ and the import goes on with the next object;
            // only store-unavailable errors, flagged through criticalError, propagate.
            statusDeploy = 7;
            objectsFailed_++;

            if (upgradeInProgress_) {// upgrade exception
                CMDataUpgradeException udgEx = new CMDataUpgradeException(ex, objectName);
                errorOnObject = udgEx;
                upgradeInProgress_ = false;// reset upgrade here

            }
            else {
                errorOnObject = ex;
            }
            if(criticalError)
            {
                throw ex;
            }
        }
        finally
        {
            // Result sets and locks are released before history details are written.
            CMQueryUtils.safeQueryResultsRelease(parentQuery);
            CMQueryUtils.safeQueryResultsRelease(existQuery);

            lockMgr_.releaseLocks();

            // report objects that are not valid in their container
            if (errorOnObject == null)
            {
                // Without an error, an invalid tenant containment flagged during processing
                // becomes a warning.
                errorOnObject = checkInvalidContainmentObject(statusDeploy, searchPath);
            }

            try
            {
                // Skipped objects get no detail unless an upgrade failed for them.
                if (classProcessing != 0 || (errorOnObject != null && errorOnObject instanceof CMDataUpgradeException))
                {
                    int id = -1;

                    // Successful objects are recorded only at recording level 3 or above; objects
                    // with an error are always recorded.
                    if ((recordingLevel_ >= 3 || errorOnObject != null))
                    {
                        id = deploymentHistory.safeAddDetail( searchPath, detailParentId, objectClassThis, defaultName,
                                                              objectNames, ancestors,
                                                              statusDeploy, errorOnObject, false);
                    }

                    // warn when a preserved store ID was not kept
                    if (preserveStoreId && classProcessing != 1 && classProcessing != 7 &&
                      !srcStoreId.equalsIgnoreCase(dstStoreId) && statusDeploy != 7)
                    {
                        // A preserved store id that did not survive, on an object that was changed
                        // and did not fail, gets a warning, added as a new detail or appended to
                        // the existing one.
                        errorOnObject = generateStoreIdNotPreservedWarning(objectId, srcStoreId, dstStoreId);
                        if (id == -1)
                        {
                            id = deploymentHistory.safeAddDetail( searchPath, detailParentId, objectClassThis, defaultName,
                                                              objectNames, ancestors,
                                                              statusDeploy, errorOnObject, false);
                        }
                        else //update the existing detail record with the warning
                        {
                            deploymentHistory.updateDetail( searchPath, id, -1, errorOnObject);
                        }
                    }

                    // The parent entry receives its history id and store id, so children nest
                    // under it.
                    if (thisParentInfo != null)
                    {
                        thisParentInfo.detailObjectId = id;
                        thisParentInfo.objectId = objectId;
                    }

                    // The postponed update remembers the detail id for reporting its own errors
                    // later.
                    if (addDef != null && addDef.updateAddDef != null)
                    {
                        addDef.updateAddDef.detailId = id;
                    }

                    // schedules are validated after the import
                    if (objectClassThis == CMObjectClass.SCHEDULE)
                    {
                        // Schedules are queued for validation with the detail id that will receive
                        // any error.
                        AddValidateAfterItem(objectId, searchPath, objectClassThis, id);
                    }

                    objectsReportCount_++;
                }
            }
            catch (CMException cmEx)
            {
                lockMgr_.releaseLocks();

                CMIndications.logException(new CMException(cmEx, "cmErrorDeploymentDetail2",
                                                           new CMException.Parm[] {
                                                                   new CMException.Parm("path", searchPath)
                                                           }));
            }

            // Postponed AddDefs not queued in memory are spooled here, even after a failure.
            serializeAddDef(addDef);

            // The run state is checked after every object.
            assertRunning();
        }
    }

    private void setTenantIDForUpdate(String searchPath, int existingTenantID, AddDef addDef)
        throws CMException
    {
        // Extract TENANTID from private property
        String archiveTenant = (String)addDef.get(CMProperty.TENANTID);
        // With a tenant in the archive or a full-store import, the archive tenant must equal the
        // existing one, else cmImportTenantIDConflict. Otherwise the existing object's tenant is
        // copied into the AddDef, so the update keeps it.
        int archiveTenantID = tenantRegistry.getTenantIdIntFromString(archiveTenant, false);
        if ((archiveTenantID != 0) || entireContentStoreSelect_)
        {
            // When updating an existing object, the tenant ID from the archive
            // must match the existing tenant ID.
            if (existingTenantID != archiveTenantID)
            {
                String existingTenant = tenantRegistry.getTenantIdStringFromInt(existingTenantID);
                throw new CMException("cmImportTenantIDConflict",
                                        new CMException.Parm("searchPath", searchPath),
                                        new CMException.Parm("archiveTenantID", archiveTenant),
                                        new CMException.Parm("targetTenantID", existingTenant));
            }
        }
        else
        {
            // If !entireContentStoreSelect_ and tenantId = 0, then this is an update to an existing object's path
            // Set the tenantId to the existingTenant and continue
            if (existingTenantID != 0)
            {
                archiveTenantID = existingTenantID;
                String existingTenant = tenantRegistry.getTenantIdStringFromInt(existingTenantID);
                addDef.put(CMProperty.TENANTID, existingTenant);
            }
        }
    }

    private void setTenantIdForAdd(String searchPath, int parentTenantID, AddDef addDef)
        throws CMException
    {
        //If parent is not tenant neutral, set the tenantId in the addDef private data
        if (parentTenantID != 0)
        {
            // A new object under a tenant-neutral parent keeps the archive tenant; under a tenant
            // parent the update rule applies with the parent's tenant.
            setTenantIDForUpdate(searchPath, parentTenantID, addDef);
        }
    }

    private ParentInfo createParentInfo(CMDbStoreLocalizedStringArray packageTargetNames, DeploymentContext deploymentCtx)
        throws CMStoreParseException
    {
        // Creates parentMap_ and the root parent at key 0, chosen by context: tenants under the
        // directory, catalog entries under the catalog, home folders under the home folder, other
        // non-package, non-folder entries under the namespace root, rule-mapped packages under the
        // rule's target parent, and the rest under content.
        parentMap_ = new HashMap<Long, ParentInfo>();
        ParentInfo thisParentInfo;

        // Determine the parent string from the deployment context.
        if (packageTargetNames == null && deploymentCtx == DeploymentContext.Tenants)
        {
            thisParentInfo = new ParentInfo("/" + CMObjectClass.DIRECTORY, CMObjectClass.DIRECTORY);
        }
        else if (packageTargetNames == null && deploymentCtx == DeploymentContext.Catalog)
        {
            thisParentInfo = new ParentInfo("/" + CMObjectClass.CATALOG, CMObjectClass.CATALOG);
        }
        else if (deploymentCtx == DeploymentContext.HomeFolders)
        {
            // Home folders are added below the home folder.
            thisParentInfo = new ParentInfo("/folder[@name=\"home\"]", CMObjectClass.FOLDER);
        }
        else if (packageTargetNames == null && deploymentCtx != DeploymentContext.Folder)
        {
            // Not in a package context and not a folder: the parent is the namespace root.
            thisParentInfo = new ParentInfo("CAMID(\":\")", CMObjectClass.NAMESPACE);
        }
        else if (deploymentOptionEnumImport_)
        {
            // use the target parent of the current package deployment
            thisParentInfo = createParentInfo(currentPackageDeploymentInfo_.targetParent_);
        }
        else
        {
            // default to /content
            thisParentInfo = new ParentInfo(new String("/" + CMObjectClass.CONTENT.getName()), CMObjectClass.CONTENT);
        }

        parentMap_.put((long)0, thisParentInfo);
        return thisParentInfo;
    }

    private ParentInfo createParentInfo(String parentPath)
        throws CMStoreParseException
    {
        // A single-step path for the namespace root is a namespace; otherwise the class comes from
        // the last step's class predicate.
        CMStoreXPath parentSP = new CMStoreXPath(parentPath);
        if (parentSP.size() == 1 && ":".equals(parentSP.getCAMIDFromFirstStep()))
        {
            return new ParentInfo(parentPath, CMObjectClass.NAMESPACE);
        }
        else
        {
            CMStoreXPathStep lastStep = (CMStoreXPathStep) parentSP.stepAt(parentSP.size() - 1);
            return new ParentInfo(parentPath, lastStep.classpredicate_);
        }
    }
    private PathInfo createPathInfo(
            CMObjectClass objectClassThis,
            String objectPath, String objectName,
            String className,
            long parentId, String parentPath,
            CMDbStoreLocalizedStringArray packageTargetNames,
            boolean excludeNameFromPath,
            XMLElement xmlElmProps,
            DeploymentContext deploymentCtx)
    {
        // We generate the search path for all the items.
        // In addition, for top-level packages and tenants, we generate
        // a separate query path.
        // For all others, the query path matches the search path.

        String searchPath = null;
        // Example: parent /content, class folder and name A give /content/folder[@name='A']; a
        // top-level package with target names A and B also gets the query path
        // /content/package[@name='A' or @name='B'], with quoting done by attributeQuoteString.
        String queryPath = null;
        StringBuffer queryPathBuf = null;

        if (objectPath == null)
        {
            StringBuffer searchPathBuf = new StringBuffer();
            searchPathBuf.append(parentPath).append("/");

            if (deploymentCtx == DeploymentContext.ExternalNamespace &&
                    objectClassThis == CMObjectClass.GROUP)
            {
                // Groups in an external namespace match any class.
                searchPathBuf.append("*");
            }
            else
            {
                // Everything but GROUPS on external namespace gets a classname
                searchPathBuf.append(className);
            }

            // The query path stops before the name predicate.
            if (excludeNameFromPath)
            {
                // The query path keeps only the parent and class, so a single-instance child is
                // found under any name.
                queryPath = searchPathBuf.toString();
            }

            searchPathBuf.append("[");

            // Top-level packages match any of the localized target names
            if (objectClassThis == CMObjectClass.PACKAGE && parentId == 0)
            {
                // Copy the current searchPathBuf into queryPathBuf, then complete
                // each buffer separately.
                queryPathBuf = new StringBuffer(searchPathBuf.toString());

                // Without target names, a single name predicate uses the object's own name.
                int size = 1;

                if (packageTargetNames != null)
                {
                    size = packageTargetNames.getSize();
                }
                for (int i = 0; i < size; i++)
                {
                    if (i > 0)
                    {
                        queryPathBuf.append(" or ");
                    }
                    queryPathBuf.append("@").append(CMProperty.NAME.getName()).append("=");
                    if (packageTargetNames != null)
                    {
                        CMLocalizedString lStr = packageTargetNames.get(i);
                        if (lStr != null)
                        {
                            queryPathBuf.append(CMStoreXPath.attributeQuoteString(lStr.getValue()));
                        }
                        else
                        {
                            // A missing locale entry becomes an empty name predicate.
                            queryPathBuf.append(CMStoreXPath.attributeQuoteString(""));
                        }
                    }
                    else
                    {
                        queryPathBuf.append(CMStoreXPath.attributeQuoteString(objectName));
                    }
                }

                queryPathBuf.append("]");
            }
            else if (objectClassThis == CMObjectClass.TENANT)
            {
                // Tenants are queried by the private property TENANTID taken
                // from the properties in the XML file.
                queryPathBuf = new StringBuffer(searchPathBuf.toString());
                queryPathBuf.append("@").append(CMProperty.TENANTID.getName()).append("=");

                // An archive without a tenant id property gives an empty id in the predicate.
                String tenantID = getTenantIDFromPropList(xmlElmProps);

                queryPathBuf.append(CMStoreXPath.attributeQuoteString(tenantID));
                queryPathBuf.append("]");
            }

            searchPathBuf.append("@")
                        .append(CMProperty.NAME.getName())
                        .append("=").append(CMStoreXPath.attributeQuoteString(objectName))
                        .append("]");
            searchPath = searchPathBuf.toString();
        }
        else
        {
            if (excludeNameFromPath)
            {
                // Single-instance children with an explicit path query by that unchanged path.
                queryPath = objectPath;
            }

            // For external namespace objects whose path has no predicate,
            // add the name to the search path.
            if (deploymentCtx == DeploymentContext.ExternalNamespace &&
                !(objectPath.endsWith("]")) && xmlElmProps.hasChildren())
            {
                // Start with a new buffer, since queryPath may still refer to objectPath.
                StringBuffer searchPathBuf = new StringBuffer();
                searchPathBuf.append( objectPath )
                             .append("[@").append(CMProperty.NAME.getName()).append("=")
                             .append(CMStoreXPath.attributeQuoteString(objectName))
                             .append("]");
                objectPath = searchPathBuf.toString();
            }

            searchPath = objectPath;            
        }

        // Otherwise the query path equals the search path.
        if (queryPath == null)
        {
            if (queryPathBuf != null)
            {
                queryPath = queryPathBuf.toString();
            }
            else
            {
                queryPath = searchPath;
            }
        }

        return new PathInfo(searchPath, queryPath);
    }

    private String getTenantIDFromPropList(XMLElement xmlElmProps)
    {
        // Returns the value of the non-nil TENANTID property, or an empty string if none is found.
        String tenantID = "";
        // When several non-nil tenant id properties match, the last one wins.
        List<XMLElement> propList = xmlElmProps.getChildren();
        if (propList != null)
        {
            ListIterator<XMLElement> iterProp = propList.listIterator();
            while (iterProp.hasNext())
            {
                XMLElement xmlElProp = iterProp.next();
                if (!xmlElProp.isNil_ && xmlElProp.name_.equals(CMProperty.TENANTID.getName()))
                {
                    XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value");
                    if (xmlElValue != null)
                    {
                        tenantID = xmlElValue.value_;
                    }
                }
            }
        }
        return tenantID;
    }

    private CMException checkInvalidContainmentObject(int statusDeploy, String searchPath)
    {
        CMException warningOnObject = null;
        // Consumes the thread's invalid-containment flag: the flag is cleared in every case, and a
        // level 20000 warning is returned only when the object did not fail.
        DeploymentExecutionContext dCtx = DeploymentExecutionContext.get();
        try
        {
            if (dCtx.hasInvalidContainmentObject())
            {
                if (statusDeploy != 7)
                {
                    warningOnObject =
                        new CMException("cmImportInvalidTenantContainmentOnObject",
                                        new CMException.Parm("searchPath", searchPath));
                    warningOnObject.setErrorLevel(20000);
                }
            }
        }
        finally
        {
            dCtx.setInvalidContainmentObject(false);
        }
        return warningOnObject;
    }

    protected CMStoreQueryResults addObject(CMStoreQueryResults parentQuery, CMObjectClass objectClassThis, AddDef addDef, CMBasePropertyValue objectNames)
        throws CMException
    {
        // Adds under the parent row's object id, with the names passed apart from the properties
        // and archival notification parameters; overridable.
        Map<String, Object> notificationParameters = createNotificationParameters();

        CMStoreQueryResults addResult = store_.addObject(parentQuery.getObjectID(),
                                                         objectNames,
                                                         objectClassThis,
                                                         addDef.names(),
                                                         addDef.values(),
                                                         notificationParameters);
        return addResult;
    }

    protected void updateObject(CMStoreQueryResults parentQuery, ArrayList<CMProperty> upProps, ArrayList<Object> upValues)
        throws CMException
    {
        // Update counterpart with the same archival notification parameters.
        Map<String, Object> notificationParameters = createNotificationParameters();
        store_.update( parentQuery, upProps, upValues, notificationParameters);
    }

    private void collectReferences(AddDef addDef)
    {
        // Properties carrying generic references record their ids in the home folder index, so the
        // referenced home folders are imported later.
        for (CMProperty prop : addDef.names())
        {
            if (prop.hasMeaning(CMPropertyMeaning.GENERIC_REFERENCES))
            {
                homeFolderIndex.addReferences((CMStringArray)addDef.get(prop));
            }
        }
    }

    private void addParentToLockedPaths(String parentPath) throws CMStoreParseException
    {
        // The parent lock uses the add usage, since a child will be created under it.
        lockedPaths_.add(new CMStoreXPath(parentPath, ICMLockManager.LM_PATHUSAGE_ADD));
    }

    public void importUserObject(XMLElement xmlElm) throws CMException {
        // Imports one object from an account file. Unlike importObject, a parent may be absent: an
        // object with parentId -1 carries a parentPath looked up in missingParentObjs_, and
        // unresolved ones are spooled to the orphan stream for the next pass. Id references are
        // resolved before storing, and no update is postponed.
        boolean criticalError = false;
        int statusDeploy = 1;
        CMException errorOnObject = null;
        CMAncestors ancestors;
        String defaultName = null;
        String className = null;
        CMStoreQueryResults existQuery = null;
        CMStoreQueryResults parentQuery = null;
        String parentPath = null;
        CMObjectClass objectClassThis = null;
        int classProcessing = 0;
        AddDef addDef = null;
        String searchPath = null;
        ancestors = null;
        CMBasePropertyValue objectNames = null;
        ParentInfo thisParentInfo = null;
        int detailParentId = 0;
        ParentInfo pInfo = null;
        int objectId = -1;
        boolean preserveStoreId = false;
        String objectName = null;
        String srcStoreId = null;
        String dstStoreId = null;
        int archiveTenantIDInt = 0;
        try {
            resetLockedPaths();
            if(parentMap_ == null) {
                // The root parent for account entries is the namespace root.
                thisParentInfo = createParentInfo(null, DeploymentContext.ExternalNamespace);
            }
            XMLElement elClass = xmlElm.getChildWithName("class");
            // Upgrades may drop the object, which then is not reported.
            if(doUpgrades_ && !applyUpgrades(elClass, xmlElm))
                return;
            objectName = xmlElm.getChildValueWithName("name");
            className  = elClass.value_;
            objectClassThis = store_.getObjectClasses().getClassByName(className);
            String objectPath = xmlElm.getOptionalChildValueWithName("path");
            srcStoreId = xmlElm.getOptionalChildValueWithName("storeID");
            String queryPath = null;
            defaultName = objectName;
            long thisId = xmlElm.getOptionalChildLongValueWithName("id", -1L);
            long parentId = xmlElm.getChildLongValueWithName("parentId");

            // Without a full namespace format check, the first object, when it is an account with
            // a path, has its path normalized; a difference means incompatible formats and stops
            // the import.
            if(!namespaceFormatsValidated) {
                if(thisId == 1L && objectClassThis == CMObjectClass.ACCOUNT && objectPath != null) {
                    try {
                        String normalizedObjectPath = AccMan.normalizeExternalSearch(objectPath);
                        if(normalizedObjectPath != null && !objectPath.equals(normalizedObjectPath)) {
                            // criticalError makes the catch block rethrow, so the import stops
                            // instead of going on.
                            criticalError = true;
                            CMCAMNamespace namespace = CMCAMIDHelper.getNamespaceFromCAMID(CMCAMIDHelper.CAMIDFromSearchPath(objectPath));
                            throw new CMException("cmIncompatibleNSFormat", new CMException.Parm("Name", namespace.getName()));
                        }
                    } catch(AAAException aex) {
                        criticalError = true;
                        throw new CMException(aex, "cmNameSpaceQueryErr");
                    }
                }
            }
            // -1 marks an object whose parent is given by path rather than by archive id.
            if(parentId == -1) {
                String parentPathInArchive = xmlElm.getOptionalChildValueWithName("parentPath");
                if(parentPathInArchive == null)
                    return;
                // The archive path is normalized so it compares equal to the path normalized when
                // the parent is imported.
                parentPath = reconstructSearchPath(parentPathInArchive);
                String sPath = null;
                // The readable path is built only for logging.
                if(deploymentLogging_) {
                    StringBuffer sPathBuf = new StringBuffer(parentPath);
                    sPathBuf.append("/");
                    sPathBuf.append(className);
                    if(objectName != null) {
                        sPathBuf.append("[@name=");
                        sPathBuf.append(CMStoreXPath.attributeQuoteString(objectName));
                        sPathBuf.append("]");
                    }
                    sPath = sPathBuf.toString();
                }
                // An absent key and a key still mapped to null both mean the parent is not
                // imported yet.
                pInfo = missingParentObjs_.get(parentPath);
                if(pInfo == null) {
                    // The parent has not been imported yet: keep the object aside as an orphan.
                    if(deploymentLogging_)
                        log_.logString("###SKIPPING " + sPath);
                    missingParentObjs_.put(parentPath, null);
                    try {
                        // The attachments this element refers to must survive for the next pass,
                        // so their names are dropped from cleanup.
                        orphanObjStream_.write(xmlElm.makeXML("", true, false).getBytes("UTF-8"));
                        orphanCount_++;
                        resetAttachments();
                        return;
                    } catch(Exception e) {
                        throw new CMException(e);
                    }
                }
                if(deploymentLogging_)
                    log_.logString("###Found parentInfo for " + sPath);
            } else {
                pInfo = parentMap_.get(parentId);
            }
            if(objectClassThis == CMObjectClass.ACCOUNT) {
                // Account reference lists feed the home folder index even if the account is
                // skipped later.
                processAccountGenericDocumentReferences(xmlElm);
            }
            XMLElement xmlElmProps = xmlElm.getChildWithName("props");
            boolean excludeNameFromPath = false;
            CMObjectClass parentCls = null;
            if(pInfo != null) {
                parentPath = pInfo.path_;
                detailParentId = pInfo.detailObjectId;
                parentCls = pInfo.objectClass_;
                // Same single-instance rule as importObject: the query path leaves out the name.
                if(parentCls.getMaxOccursFor(objectClassThis) == 1 && !parentCls.isMaxOccursPerTenant(objectClassThis))
                    excludeNameFromPath = true;
            }
            PathInfo info = createPathInfo(objectClassThis, objectPath, objectName, className, parentId, parentPath, null, excludeNameFromPath, xmlElmProps, DeploymentContext.ExternalNamespace);
            searchPath = info.searchPath;
            queryPath  = info.queryPath;
            classProcessing = classProcessed(objectClassThis, DeploymentContext.ExternalNamespace, parentCls);
            classProcessing = checkIgnoredObject(objectName, classProcessing, thisId, parentId, DeploymentContext.ExternalNamespace);
            if(classProcessing == 0)
                return;
            if(parentPath == null)
                return;
            // An element without properties leaves an existing object unchanged.
            if(!xmlElmProps.hasChildren())
                classProcessing = 1;
            spRunHistoryStorePath_.clearLocksHaveBeenObtained();
            spRunHistoryStorePath_.setLockManagerUsageFlag(11);
            lockedPaths_.add(spRunHistoryStorePath_);
            xmlElmProps.xsiType_ = className;

            addDef = getObjectIntoAddDef(xmlElmProps, 15, true, archiveBuildVersion_);
            if(addDef.isDataSetOutput && dataSetPlugin_ != null) {
                processDataSetOutput(addDef);
            }
            objectClassThis = addDef.objectClass;
            className = objectClassThis.getName();
            objectNames = addDef.localizedName;
            // The archive tenant is resolved now for creating the security proxy account.
            archiveTenantIDInt = tenantRegistry.getTenantIdIntFromString(addDef.tenantIDStr, true);

            if(recordingLevel_ >= 3)
                errorOnObject = verifyRequiredModelProperties(addDef, errorOnObject);
            if(objectClassThis != CMObjectClass.ACCOUNT)
                addDef.put(CMProperty.NAME, addDef.localizedName);
            if(preserveStoreIDs_ && InternalStoreId.validate(srcStoreId)) {
                addDef.put(CMProperty.STOREID, srcStoreId.toLowerCase(Locale.ENGLISH));
                preserveStoreId = true;
            }
            boolean alreadyThere = false;
            if(deploymentLogging_)
                log_.logString("Importing " + searchPath);
            thisParentInfo = null;
            // Registering the object as a parent also resolves a waiting orphan parent whose
            // normalized path equals this object's, so the next pass can place its children.
            if(thisId > 0L && (addDef.localizedName != null || objectPath != null)) {
                thisParentInfo = new ParentInfo(XMLUtils.unescape(searchPath), objectClassThis);
                parentMap_.put(Long.valueOf(thisId), thisParentInfo);
                // Resolve orphans that were waiting for this object as their parent.
                String searchPath1 = reconstructSearchPath(searchPath);
                if(missingParentObjs_.containsKey(searchPath1)) {
                    if(deploymentLogging_)
                        log_.logString("###Updating " + searchPath1);
                    missingParentObjs_.put(searchPath1, thisParentInfo);
                }
            }

            addDef.searchPath = new CMStoreXPath(queryPath);
            validateObjectProperties(addDef);
            // Locks from validation are released before the proxy account is created.
            lockMgr_.releaseLocks();

            try {
                // PERM_SETPOLICY is added to the required permissions only when object policies are
                // imported.
                int permissions = 18;
                if(objectPolicies_)
                    permissions |= CMStore.PERM_SETPOLICY;

                // For accounts with a path, the security proxy is created if missing; an existing
                // account keeps its first logon name and user id.
                if(objectClassThis == CMObjectClass.ACCOUNT && objectPath != null) {
                    try {
                        // If the account already existed, the logon name and user ID are not imported.
                        CMProxyAccountData data = store_.createSecurityProxyObject(addDef.searchPath.getCAMIDFromFirstStep(), null, CMObjectClass.ACCOUNT, archiveTenantIDInt, true);
                        if(data.accountExisted()) {
                            addDef.remove(ACCOUNT_FIRSTLOGONNAME);
                            addDef.remove(ACCOUNT_USERID);
                        }
                    } catch(CMTenantIDConflictException ex) {
                        // A tenant conflict reports the conflicting object's path and ancestors.
                        ancestors = ex.getAncestors();
                        searchPath = ex.getSearchPath();
                        throw ex;
                    }
                    // Release all locks
                    lockMgr_.releaseLocks();
                }

                // Need to lock the path here.
                addParentToLockedPaths(parentPath);

                // ok now get the user locks and then continue.
                lockMgr_.requestLocks(lockedPaths_);

                // Only ancestors are read; the tenant is not checked for updates here.
                CMProperty existQueryProps[] = { CMProperty.ANCESTORS };
                existQuery = store_.executeQuery(addDef.searchPath, existQueryProps, null, CMStore.OP_DEPLOYMENTQUERY, permissions, null);

                if(existQuery.next()){
                    alreadyThere = true;
                    objectId = existQuery.getObjectID();
                    objectClassThis = existQuery.getObjectClass();
                    searchPath = existQuery.getSearchPath();
                    ancestors = (CMAncestors)existQuery.getValue(0);
                    defaultName = existQuery.getName();
                    if(existQuery.next()){
                        throw new CMException("cmImportMultilingualNameConflict");
                    }

                    if(RunHistoryIDs_.contains(objectId))
                        classProcessing = 4;
                } else if(objectPath != null) {
                    throw new CMException("cmImportObjMissing");
                }
                existQuery.reset();

            } catch(CMException ex) {
                // Tell them which object we are talking about.
                CMException cmex = new CMException(ex, "cmFailImportObject", new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils
                    .getPath(store_, searchPath)), new CMException.Parm("Class", className) });
                throw cmex;
            }
            try {
                boolean deleteIt = false;
                boolean updateIt = false;
                boolean addIt = false;
                boolean deleteChildren = false;
                boolean updateStoreId = false;

                // Same decisions as importObject for values 1 to 5, with policies and contacts
                // always taken from the main AddDef.
                if(alreadyThere) {
                    if(classProcessing == 1) {
                        statusDeploy = 4;
                        addDef.updateAddDef = null;
                        return;
                    } else {
                        updateObjectOwner(addDef, classProcessing == 3);
                        restoreDefaultProperties(addDef);
                        if(classProcessing == 2) {
                            deleteIt = true;
                            addIt = true;
                            statusDeploy = 2;
                        } else if(classProcessing == 3) {
                            updateIt = true;
                            statusDeploy = 3;
                            if(objectPolicies_) {
                                if(objectPoliciesConflictResolution_ == 1) {
                                    addDef.remove(CMProperty.POLICIES);
                                    addDef.remove(CMProperty.USERCAPABILITYPOLICIES);
                                } else if(objectPoliciesConflictResolution_ == 2) {
                                    if(!addDef.contains(CMProperty.POLICIES))
                                        addDef.put(CMProperty.POLICIES, null);
                                    if(!addDef.contains(CMProperty.USERCAPABILITYPOLICIES))
                                        addDef.put(CMProperty.USERCAPABILITYPOLICIES, null);
                                }
                            }
                            addDef.remove(CMProperty.CONTACTEMAIL);
                            addDef.remove(CMProperty.CONTACT);
                        } else if(classProcessing == 4) {
                            updateIt = true;
                            deleteChildren = true;
                            statusDeploy = 2;
                        } else if(classProcessing == 5) {
                            updateIt = true;
                            statusDeploy = 2;
                        }
                    }
                } else {
                    addIt = true;
                    updateObjectOwner(addDef, false);

                }
                // References are resolved right away, since account files are imported after
                // security references were updated.
                resolveIDBasedReferences(addDef, false, true, null);
                if(objectClassThis == CMObjectClass.SCHEDULE) {
                    validateScheduleObject(addDef, updateIt);
                }
                if(updateIt) {
                    store_.beginTransaction();
                    if(deleteChildren == true) {
                        try {
                            deleteChildren(addDef.searchPath, objectClassThis, null);
                        } catch(Exception ex) {
                            if(ex instanceof CMStoreNotAvailable)
                                criticalError = true;
                            throw new CMException(ex, "cmFailImportUpdateDeleteChildren");
                        }
                    }
                    try {
                        // This path calls the store directly, without notification parameters.
                        store_.update(existQuery, addDef.names(), addDef.values());
                    } catch(Exception ex) {
                        if(ex instanceof CMStoreNotAvailable)
                            criticalError = true;
                        throw new CMException(ex, "cmFailImportUpdate");
                    }

                } else if(addIt) {
                    store_.beginTransaction();
                    String now = null;
                    Object retention = null;
                    if(parentId == 0)
                        now = CMDateUtils.getIsoDate();
                    try {
                        try {
                            CMProperty parentProps[] = null;
                            if(objectClassThis.isRetainable()) {
                                parentProps = (new CMProperty[] {
                                    CMProperty.RETENTIONS
                                });
                            }
                            parentQuery = store_.executeQuery(new CMStoreXPath(parentPath), parentProps, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_WRITE, null);
                        } catch(CMStoreObjectNotFound ex) {
                            if(deleteIt) {
                                try {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                } catch(Exception ex1) {
                                    if(ex1 instanceof CMStoreNotAvailable)
                                        criticalError = true;
                                    throw new CMException(ex1, "cmFailImportDelete");
                                }
                            }
                            throw new CMException("cmFailImportNoParent", new CMException.Parm("Path",
                                CMQueryUtils.getPath(store_, parentPath)));
                        }
                        if(parentQuery.next() == false) {
                            if(deleteIt) {
                                try {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                } catch(Exception ex) {
                                    if(ex instanceof CMStoreNotAvailable)
                                        criticalError = true;
                                    throw new CMException(ex, "cmFailImportDelete");
                                }
                            }
                            throw new CMException("cmFailImportNoParent", new CMException.Parm("Path",
                                CMQueryUtils.getPath(store_, parentPath)));
                        }
                        if(objectClassThis.isRetainable())
                            retention = parentQuery.getValue(0);
                        try {
                            validateMaxOccurence(addDef, parentQuery, deleteIt);
                        } catch(Exception ex) {
                            if(ex instanceof CMStoreNotAvailable)
                                criticalError = true;
                            throw new CMException(ex, "cmFailImportDelete");
                        }
                    } catch(Exception ex) {
                        if(ex instanceof CMStoreNotAvailable)
                            criticalError = true;
                        throw new CMException(ex, "cmFailImportAdd");
                    }
                    if(deleteIt) {
                        try {
                            delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                            updateStoreId = preserveStoreId;
                        } catch(Exception ex) {
                            if(ex instanceof CMStoreNotAvailable) {
                                criticalError = true;
                            }
                            throw new CMException(ex, "cmFailImportDelete");
                        }
                    }
                    CMStoreQueryResults addResult = null;
                    try {
                        addDef.remove(CMProperty.NAME);
                        // Added under the parent row's object id with the names passed separately,
                        // without notification parameters.
                        addResult = store_.addObject(parentQuery.getObjectID(), objectNames, objectClassThis, addDef.names(), addDef.values());
                        addResult.next();
                        ancestors = addResult.getAncestors();
                        defaultName = addResult.getName();
                        objectId = addResult.getObjectID();
                        if(parentId == 0L) {
                            parentQuery.reset();
                            ArrayList<CMProperty> upProps = new ArrayList<CMProperty>();
                            ArrayList<Object> upValues = new ArrayList<Object>();
                            upProps.add(CMProperty.MODIFICATIONTIME);
                            upValues.add(now);
                            store_.update(parentQuery, upProps, upValues);
                        }
                        addResult.release();
                        addResult = null;
                        if(retention != null) {
                            try {
                                CMRetentionRuleArray rules = (CMRetentionRuleArray)retention;
                                CMRetentionRule rule = rules.getRule(objectClassThis);
                                // A retention rule that removes the new object right away skips it
                                // and its children.
                                if(rule != null && executeRetentionRule(store_, rule, parentPath, objectId)) {
                                    parentMapIgnored_.put(Long.valueOf(thisId), objectName);
                                    classProcessing = 0;
                                }
                            } catch(CMException ex) {
                                throw new CMException(ex, "cmRetentionFailed");
                            }
                        }
                    } catch(Exception ex) {
                        if(ex instanceof CMStoreNotAvailable) {
                            criticalError = true;
                        }
                        throw new CMException(ex, "cmFailImportAdd");
                    } finally {
                        CMQueryUtils.safeQueryResultsRelease(addResult);
                    }
                }
                if(store_.inTransaction()) {
                    store_.commitTransaction();
                    if(updateStoreId && !srcStoreId.equals(store_.getObjectStoreID(objectId)))
                        updateObjectStoreId(objectId, srcStoreId);
                }
                // Unlike importObject, no store id substitute or reference is recorded; the
                // postponed part only gets the new store id.
                if(classProcessing != 0) {
                    dstStoreId = store_.getObjectStoreID(objectId);
                    if(addDef.updateAddDef != null) {
                        addDef.updateAddDef.storeID = dstStoreId;
                    }
                }
            } catch(Exception ex) {
                CMException cmex = new CMException(ex, "cmFailImportObject", new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils
                    .getPath(store_, searchPath)), new CMException.Parm("Class", className) });
                cmex.ErrorLevel = 40000;
                throw cmex;
            } finally {
                rollbackOpenTransaction();
            }

        } catch(CMException ex) {
            statusDeploy = 7;
            objectsFailed_++;
            if(upgradeInProgress_) {
                CMDataUpgradeException upEx = new CMDataUpgradeException(ex, objectName);
                errorOnObject = upEx;
                upgradeInProgress_ = false;
            } else {
                errorOnObject = ex;
            }
            if(criticalError) {
                throw ex;
            }
        } finally {
            CMQueryUtils.safeQueryResultsRelease(parentQuery);
            CMQueryUtils.safeQueryResultsRelease(existQuery);
            lockMgr_.releaseLocks();
            if(errorOnObject == null) {
                errorOnObject = checkInvalidContainmentObject(statusDeploy, searchPath);
            }
            try {
                // Record the object in the deployment history unless it was not processed
                // and has no upgrade error.
                if(classProcessing != 0 || errorOnObject != null && errorOnObject instanceof CMDataUpgradeException) {
                    // Successful objects are recorded at recording level 3 or above, objects with
                    // an error always.
                    int id = (recordingLevel_ >= 3 || errorOnObject != null) ? deploymentHistory.safeAddDetail(searchPath, detailParentId, objectClassThis,
                        defaultName, objectNames, ancestors, statusDeploy, errorOnObject, false) : -1;
                    if(preserveStoreId && !srcStoreId.equalsIgnoreCase(dstStoreId) && statusDeploy != 7) {
                        errorOnObject = generateStoreIdNotPreservedWarning(objectId, srcStoreId, dstStoreId);
                        if(id == -1) {
                            id = deploymentHistory.safeAddDetail(searchPath, detailParentId, objectClassThis, defaultName, objectNames, ancestors, statusDeploy,
                                errorOnObject, false);
                        } else {
                            deploymentHistory.updateDetail(searchPath, id, -1, errorOnObject);
                        }
                    }

                    // Only the history id is stored; the parent's objectId stays -1.
                    if(thisParentInfo != null)
                        thisParentInfo.detailObjectId = id;

                    if(addDef != null && addDef.updateAddDef != null)
                        addDef.updateAddDef.detailId = id;
                    objectsReportCount_++;
                }
            } catch(CMException cmEx) {
                CMIndications.logException(new CMException(cmEx, "Failed to create deployment detail for object " + searchPath));
                // No reason to not release other locks after a safe add detail should fail
                lockMgr_.releaseLocks();
            }
            serializeAddDef(addDef);
            assertRunning();
        }
    }

    private CMTempOutputStream createTempObjectStream() throws IOException
    {
        // Opens a temporary stream holding the XML header and the open objects element;
        // closeTempObjectStream must be called before reading it back.
        CMTempOutputStream outputStream = new CMTempOutputStream();
        String outputString = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
                +"<archive xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" "
                + "xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n"
                + "<objects>\r\n";
        outputStream.write(outputString.getBytes("UTF-8"));
        return outputStream;
    }
    private void closeTempObjectStream( CMTempOutputStream os) throws IOException
    {
        // Writes the closing tags and closes the stream, making it one complete document.
        String outputString ="</objects>\r\n"
                + "</archive>";
        os.write(outputString.getBytes("UTF-8"));
        os.close();
    }

    private void validateMaxOccurence( AddDef addDef, CMStoreQueryResults parentQuery, boolean deleteIt )
    	throws CMException
    {
    	// Throws cmInvalidChildClass when the parent may not hold this class, and cmOverMaxChild
    	// when the count, per tenant if the parent counts per tenant, already reaches the maximum.
    	// A replaced object is deleted before either error. Example: maximum 1 with one existing
    	// child being replaced counts 0 and passes.
    	CMObjectClass         objectClass = addDef.objectClass;
        CMObjectClass         parentClass = parentQuery.getObjectClass();
        int                   maxOccurs   = parentClass.getMaxOccursFor( objectClass );

        if ( maxOccurs < 1 )
        {
            if ( deleteIt )
                delete.deleteDescendants( store_, addDef.searchPath, 10, true );

            throw new CMException( "cmInvalidChildClass",
				new CMException.Parm( "Path", parentQuery.getPath()),
				new CMException.Parm( "ChildClass", objectClass.getLocalizedName()),
				new CMException.Parm( "ParentClass", parentClass.getLocalizedName())
					);
        }
        else if ( maxOccurs == CMObjectClass.MAX_OCCURS_UNLIMITED )
            return;

        String              parPath = parentQuery.getSearchPath();
        int                 childCount;

        if ( parentClass.isMaxOccursPerTenant(objectClass) )
        {
            childCount = CMQueryUtils.getChildCountForTenantId( store_,
             													parPath,
             													objectClass,
             													addDef.tenantIDStr );
        }
        else
            childCount = CMQueryUtils.getChildCount( store_, parPath, objectClass );

        if ( deleteIt ) --childCount;

        if ( childCount >= maxOccurs )
        {
            if ( deleteIt )
                delete.deleteDescendants( store_, addDef.searchPath, 10, true );

            throw new CMException( "cmOverMaxChild", 
                new CMException.Parm( "Path", parentQuery.getPath()),
                new CMException.Parm( "ChildClass", objectClass.getLocalizedName()),
                new CMException.Parm( "ParentClass", parentClass.getLocalizedName())
                    );
        }
    }

	/**
	 * Process account references needed for home folder deployment.
	 *
	 * <account>
	 *   <references>/objectID1/,/objectID2/,/objectID3/</references>
	 * </account>
	 */
	private void processAccountGenericDocumentReferences(XMLElement xmlElm)
	{
		final String references= xmlElm.getOptionalChildValueWithName("references");
		if (references == null) {
			return;
		}
		// The comma list of ids is split and added to the home folder index as one string array.
		final ArrayList<String> ids = CMStringUtils.split(references, ',', true);
		homeFolderIndex.addReferences(new CMDbStoreStringArray(ids));
	}


    private String reconstructSearchPath(String src)
    {
		try
		{
			// Rebuilds a path token by token with the store path lexer: type 2 tokens are requoted
			// with attributeQuoteString, and text from a type 17 token seen before any type 13 or
			// 14 token up to the next type 18 token is dropped. Any failure returns the input
			// unchanged.
			boolean hadSlash=false;
			boolean skip=false;
			Lexer lex=new Lexer(src);
			lex.ignoreWhitespace(false);
			StringBuffer out=new StringBuffer(256);
			int token=1;
			// token 0 marks the end of the input
			while (token!=0)
			{
				token=lex.yylex();
				String text=lex.getText();
				switch (token)
				{
					case 2:
						text=CMStoreXPath.attributeQuoteString(text);
						break;
					case 13:
					case 14:
						hadSlash=true;
						break;
					case 17:
						if (!hadSlash)
							skip=true;
						break;
					case 18:
						if (skip)
						{
							skip=false;
							text="";
						}
						break;

				}
				if (!skip)
					out.append(text);
			}
			return out.toString();
		}
		catch (Exception e)
		{
			return src;
		}
    }

    /**
     * Simple update of the specified object. The object is expected
     * to exist already.
     *
     * @param xmlElm XMLElement containing the object description
     */
    public void updateObject(XMLElement xmlElm)
        throws CMException
    {
        // Replays one spooled postponed update, located by store id. Errors are written to the
        // object's history detail under the run history lock instead of being thrown, except
        // store-unavailable errors.
        String strPath = null;
        int detailId = -1;
        CMStoreQueryResults existQuery = null;
        CMException errors = null;
        try
        {
            strPath = xmlElm.getOptionalChildValueWithName("path");

            detailId  = xmlElm.getChildIntValueWithName("detailID");

            String className = xmlElm.getChildValueWithName("class");
            XMLElement elProps = xmlElm.getChildWithName("props");
            elProps.xsiType_ = className;
            AddDef addDef = getObjectIntoAddDef( elProps, 13, true, archiveBuildVersion_ );

            String storeID = xmlElm.getChildValueWithName("storeID");

            // Acquire lock for the object to be updated.
            resetLockedPaths();
            // The spooled store id, not the path, locates the object, since the path may have
            // changed since the add.
            CMStoreXPath objPath = CMStoreXPath.fromStoreID(storeID);
            objPath.setLockManagerUsageFlag(13);
            lockedPaths_.add(objPath);


            //Ensure that the credential property is set for schedules.
            if (addDef.objectClass == CMObjectClass.SCHEDULE)
            {
                // Schedules get the importing user's credentials here when replacement is on.
                updateScheduleCredentials( addDef );
            }

            validateObjectProperties(addDef, validateOpts_);
            LockPaths();
            // Failed references are collected as a string and reported after the commit.
            String strFailedRefs = resolveIDBasedReferences(addDef, false, true, null);

            store_.beginTransaction();
            existQuery = store_.executeQuery(objPath,
                null, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_WRITE, null);
            if (!existQuery.next()) // Import element missing...
            {
                throw new CMException("cmImportObjMissing");
            }

            // Further rows are read and ignored.
            while (existQuery.next())
            {
                //Leave this empty; we shouldn't find any more rows
            }
			existQuery.reset();
            store_.update(existQuery, addDef.names(), addDef.values(),createNotificationParameters());
            existQuery.release();
            store_.commitTransaction();

            // Unresolved references become a level 30000 warning on the object's detail.
            if (strFailedRefs != null)
            {
                errors = new CMException("cmUnresolvedReferences1", new CMException.Parm("refs", strFailedRefs));
                errors.ErrorLevel = 30000;
            }
        }
        catch (CMException ex)
        {
            // Store-unavailable errors stop the import; any other error is only recorded.
            if (ex instanceof CMStoreNotAvailable)
                throw new CMException(ex, "cmFailedToUpdateImportedObj",
                      new CMException.Parm[] { new CMException.Parm("path", strPath) });
            errors = new CMException(ex, "cmFailedToUpdateImportedObj",
                      new CMException.Parm[] { new CMException.Parm("path", strPath) });
            return;
        }
        finally
        {
            CMQueryUtils.safeQueryResultsRelease(existQuery);
            rollbackOpenTransaction();

            // release locks, then request the SP_RUN_HISTORY lock after updating
            lockMgr_.releaseLocks();

            if (errors != null)
            {
                // store errors in history entry for this Run
                spRunHistoryStorePath_.clearLocksHaveBeenObtained();
                lockMgr_.requestLocks(spRunHistoryStorePath_);
                deploymentHistory.updateDetail(strPath, detailId, -1, errors);
                lockMgr_.releaseLocks(); // Release SP_RUN_HISTORY lock
            }
        }
    }

    public HashMap<String,Object> createNotificationParameters()
    {
        // A fresh map for each store call, with archival notification parameters set to true.
        HashMap<String,Object> parameterMap = new HashMap<String,Object>();
        parameterMap.put("ArchivalNotificationParameters",
            new ArchivalNotificationParameters(true));
        return parameterMap;
    }

    /**
     * Stores the AddDef into an temp. file.
     * @param addDef AddDef
     * @throws CMException
     */
    private void serializeAddDef(AddDef addDef)
        throws CMException
    {
        if (addDef == null)
        {
            return;
        }
        if (addDef.updateAddDef == null)
        {
            return;
        }
        if (addDef.updateAddDef.storeID == null)
        {
            //Nothing to write if the postponed object has no storeID
            return;
        }
        AddDef updateAddDef = addDef.updateAddDef;

        try
        {
            if (updateAddDefStream_ == null)
                updateAddDefStream_ = createTempObjectStream();

            // Writes an object element with class, store id, path, history detail id and props,
            // the shape updateObject reads back.
            StringBuffer xmlElem = new StringBuffer(512);

            String name = "object";
            xmlElem.append("<").append(name).append(">");
            name = "class";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(updateAddDef.objectClass.getName());
            xmlElem.append("</").append(name).append(">");

            name = "storeID";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(XMLUtils.escape(updateAddDef.storeID));
            xmlElem.append("</").append(name).append(">");
            name = "path";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(XMLUtils.escape(updateAddDef.searchPath.getOriginalPath()));
            xmlElem.append("</").append(name).append(">");
            name = "detailID";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(updateAddDef.detailId);
            xmlElem.append("</").append(name).append(">");
            name = "props";
            xmlElem.append("<").append(name).append(">");

            //Check if the MODIFICATIONTIME property is set in the original addDef
            //and add it to the new addDef.
            String origModificationTime =
                (String)addDef.get(CMProperty.MODIFICATIONTIME);
            // A modification time from the main part is written too, so the replay does not change
            // it.
            if(origModificationTime != null)
            {
                xmlElem.append("<").append(CMProperty.MODIFICATIONTIME.getName()).append(">");
                xmlElem.append("<").append("value").append(">");
                xmlElem.append(origModificationTime);
                xmlElem.append("</").append("value").append(">");
                xmlElem.append("</").append(CMProperty.MODIFICATIONTIME.getName()).append(">");

            }

            // Only values still held as XML are written; nulls are skipped and already parsed
            // values raise IllegalStateException.
            for (AddDef.Entry entry = updateAddDef.firstEntry(); entry != null; entry = entry.next())
            {
                Object value = entry.getValue();
                if (value != null)
                {
                    if (value instanceof XMLElement)
                    {
                        XMLElement el = (XMLElement)value;
                        String propName = entry.getProperty().getName();
                        xmlElem.append("<").append(propName).append(">");
                        xmlElem.append(el.makeXML("", true, false, false));
                        xmlElem.append("</").append(propName).append(">");
                    }
                    else
                    {
                        throw new IllegalStateException("postponed property is already parsed");
                    }
                }
            }

            xmlElem.append("</").append(name).append(">");

            xmlElem.append("</").append("object").append(">");

            updateAddDefStream_.write(xmlElem.toString().getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            throw new CMException(e, "cmErrorWritingTempFile");
        }
    }

	/** process ignore or non create entries
		if the thisId is less than 1 then it is
		assumed to be there has not been a object
		created in the server so there is no
		uniqueId and hence nothing to check
		against
	*/
	private int checkIgnoredObject(String objectName, int classProcessing, long thisId, long parentId,DeploymentContext context)
	{
		//Only import the home folder if it is still referenced ...
		if(context==DeploymentContext.HomeFolders && !homeFolderIndex.isReferenced((int) thisId)) {
			// Unreferenced home folders are skipped, and like any skipped object their id goes
			// into the ignore map.
			return 0;
		}

		//A hash table of Parent Id's and ignored parent objects
		//if the root of the namespace the id is not greater than
		//1 so it doesn't match anthing in the table and the process
		//is not ignored
		if (classProcessing != 0)
			if (parentMapIgnored_.size() != 0)
				if (parentMapIgnored_.containsKey(parentId)) classProcessing = 0;

		//if the object is to be ignored add the id to
		//the hash table so children of this object
		//will get ignored
		if (classProcessing == 0 && thisId > 0)
			parentMapIgnored_.put(thisId, objectName);

		// Example: with parent 12 ignored, child 15 with classProcessing 3 returns 0 and puts 15,
		// so its own children are skipped too.
		return classProcessing;
	}



    /**
     * Deletes the children of parent, optionally only the descendants of
     * children of the given classes.
     */
    private int deleteChildren( CMStorePath parent, CMObjectClass objClass ,ArrayList<CMObjectClass> classesToRemove)
            throws CMException
    {
		String pathSuffix="*";
		if (classesToRemove!=null)
		{
			pathSuffix=pathSuffix.concat("[@objectClass='");

			for (int i=0;i<classesToRemove.size();i++)
			{
				CMObjectClass className=classesToRemove.get(i);
				pathSuffix=pathSuffix.concat(className.toString());
				if (i+1<classesToRemove.size())
				{
					pathSuffix=pathSuffix.concat("' or @objectClass='");
				}
				else
				{
					pathSuffix=pathSuffix.concat("']//*");
				}
			}

		}

        CMStorePath dp = new CMStoreXPath(parent, pathSuffix, false);
        CMStoreQueryResults dpQr = null;
        int children = 0;
        try
        {
            int qualifier = 0;
            dpQr = store_.executeQuery(dp, null, null, qualifier, 10, null);
            while (dpQr.next())
            {
                String sp = dpQr.getSearchPath();
                if (objClass == CMObjectClass.NAMESPACE)
                {
                    if (!sp.equals("CAMID(\"::Anonymous\")") &&
                        sp.lastIndexOf("::System Administrators") <= 0 &&
                        deployObjectWithPath(sp))
                    {
                        delete.deleteDescendants( store_, sp, 10, true );
                    }
                }
                else
                {
                    if(!RunHistoryIDs_.contains(dpQr.getObjectID()))
                    {
                        delete.deleteDescendants( store_, sp, 10, true );
                    }
                }
            }
        }
        finally
        {
            if(dpQr!=null)
            {
                dpQr.release();
            }
        }

        return children;
    }

    /**
     * Update objects with postponed properties.
     */
    private void updateSecurityReferences() throws CMException
    {
        // Set before the empty check, so later objects resolve security references right away even
        // when nothing was queued.
        validateOpts_.postponeSecurityReferences = false;

        if (importUpdateList_.size() == 0)
            return;

        spRunHistoryStorePath_.clearLocksHaveBeenObtained();
        spRunHistoryStorePath_.setLockManagerUsageFlag(11);
		try
        {
            // Each queued AddDef is applied to its object by store id; failures other than
            // store-unavailable are recorded on the object's detail, and every AddDef is spooled
            // afterwards for the id-reference pass.
            for (AddDef addDef : importUpdateList_)
            {
                CMException errors = null;
                CMStoreQueryResults existQuery = null;

                try
                {
                    // Acquire lock for the object to be updated.
                    resetLockedPaths();
                    CMStoreXPath objPath = CMStoreXPath.fromStoreID(addDef.storeID);
                    objPath.setLockManagerUsageFlag(13);
                    lockedPaths_.add(objPath);

                    validateObjectProperties(addDef, validateOpts_);
                    LockPaths();
                    String strFailedRefs = resolveIDBasedReferences(addDef, false, true, null);

                    store_.beginTransaction();

                    // PERM_SETPOLICY is required only when the replay writes policies.
                    int permissions = 18;
					if (addDef.contains(CMProperty.POLICIES))
						permissions |= CMStore.PERM_SETPOLICY;
                    existQuery = store_.executeQuery(objPath,
                            null, null, CMStore.OP_DEPLOYMENTQUERY, permissions, null);
                    if (!existQuery.next()) // Import element missing...
                    {
                        throw new CMException("cmImportObjMissing");
                    }

                    if (addDef.objectClass == CMObjectClass.ROLE)
                    {
                        // For the system administrators role, existing members are merged into the
                        // imported ones, so no current member is lost.
                        if (existQuery.getSearchPath().equals("CAMID(\"::System Administrators\")"))
                        {
                            CMProperty[] props = { CMProperty.MEMBERS };
                            CMStoreQueryResults membersQuery = null;
                            try
                            {
                                membersQuery = store_.executeQuery(objPath,
                                        props, null, CMStore.OP_DEPLOYMENTQUERY, permissions, null);
                                membersQuery.next();
                                mergeMembersProperty( addDef, (CMBaseClassArray)membersQuery.getValue(0) );
                            }
                            finally
                            {
                                CMQueryUtils.safeQueryResultsRelease( membersQuery );
                            }
                        }
                    }

                    while (existQuery.next())
                    {
                        //Should not get here - return to top
                    }
                    existQuery.reset();

                    // Applied without notification parameters.
                    store_.update(existQuery, addDef.names(), addDef.values());
                    existQuery.release();

                    store_.commitTransaction();

                    // update the postponed AddDef - so this gets stored to temp
                    if (addDef.updateAddDef != null)
                    {
                        addDef.updateAddDef.detailId = addDef.detailId;
                        addDef.updateAddDef.storeID = addDef.storeID;
                    }

                    if (strFailedRefs != null)
                    {
                        errors = new CMException("cmUnresolvedReferences1", new CMException.Parm("refs", strFailedRefs));
                        errors.ErrorLevel = 30000;
                    }
                }
                catch (CMException ex)
                {
                    // Store-unavailable errors stop the import; any other error only marks this
                    // object.
                    if (ex instanceof CMStoreNotAvailable)
                        throw ex; // this must not be caught, we're in trouble anyway ...
                    errors = new CMException(ex, "cmFailedToUpdateImportedObj");
                }
                finally
                {
                    CMQueryUtils.safeQueryResultsRelease(existQuery);
                    rollbackOpenTransaction();

                    // release locks, then request the SP_RUN_HISTORY lock after updating
                    lockMgr_.releaseLocks();

                    if (errors != null)
                    {
                        // store errors in history entry for this Run
                        spRunHistoryStorePath_.clearLocksHaveBeenObtained();
                        lockMgr_.requestLocks(spRunHistoryStorePath_);
                        String strPath = addDef.searchPath.getOriginalPath();
                        deploymentHistory.updateDetail(strPath, addDef.detailId, -1, errors);
                        lockMgr_.releaseLocks(); // Release SP_RUN_HISTORY lock
                    }
                    // Serialize the AddDef even if the update was not successful.
                    serializeAddDef(addDef);
                }
            }
        }
        finally
        {
            // Locks are released and the queue dropped even when the loop stops early.
            lockMgr_.releaseLocks();
            importUpdateList_ = null;
        }
    }

    /**
     * Special handling for "System Administrators" group:
     * imported and existing members are merged.
     */
    private void mergeMembersProperty( AddDef addDef, CMBaseClassArray existingMembers )
    {
        CMBaseClassArray newMembers = (CMBaseClassArray)addDef.get( CMProperty.MEMBERS );
        // An imported null removes MEMBERS, leaving the store's members unchanged.
        if (newMembers == null)
        {
            addDef.remove( CMProperty.MEMBERS );
        }
        else
        if (existingMembers != null)
        {
            // Existing members not found among the imported ones by object id are appended.
            // Example: imported {A,B} and existing {B,C} give {A,B,C}.
            int originalSize = existingMembers.getSize();
            for (int i = 0; i < originalSize; ++i)
            {
                CMObjectReference ref = existingMembers.getReference( i );
                if (ref == null)
                    continue;

                boolean found = false;
                for (int j = 0; j < newMembers.getSize(); ++j)
                {
                    CMObjectReference refNew = newMembers.getReference( j );
                    if (refNew == null)
                        continue;

                    if (ref.getObjectID() == refNew.getObjectID())
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    newMembers.add( ref );
                }
            }
            addDef.put( CMProperty.MEMBERS, newMembers );
        }
    }

    /**
     * Sets the storeID property of the object to the source storeID.
     * Failures are not reported.
     * @param objectId Object ID
     * @param srcStoreId Source object StoreID
     */
    private void updateObjectStoreId(int objectId, String srcStoreId)
    {
        CMStoreQueryResults results = null;
        ArrayList<CMProperty> updateProps = new ArrayList<CMProperty>();
        ArrayList<Object> updateValues = new ArrayList<Object>();
        updateProps.add(CMProperty.STOREID);
        updateValues.add(srcStoreId.toLowerCase(Locale.ENGLISH));
        try
        {
            store_.beginTransaction();
            // Located by object id through its current search path.
            CMStorePath path = new CMStoreXPath(store_.getObjectSearchPath(objectId));
            results = store_.executeQuery(path, null, null, CMStore.OP_UPDATE,
                CMStore.PERM_ADMINQUERY,null);
            if (results.next())
            {
                store_.update(results, updateProps, updateValues);
            }
            store_.commitTransaction();
        }
        catch (CMException ex)
        {
            // If this call fails, no problem. The users can find objects by their ID as before
            return;
        }
        finally
        {
            if (results != null)
            {
                results.release();
            }
            rollbackOpenTransaction();
        }
    }

    private CMException generateStoreIdNotPreservedWarning(int objectId, String srcStoreId, String dstStoreId)
            throws CMException
    {
        CMException firstEx = null;
        CMStoreQueryResults objQuery = null;
        try
        {
            // Looks up which object now holds the source store id and, if found, chains
            // cmImportStoreIdConflict naming it under the level 30000 cmImportStoreIdNotPreserved
            // warning; lookup errors are ignored.
            CMStoreXPath path = CMStoreXPath.fromStoreID(srcStoreId);
            CMProperty[] props = new CMProperty[]{CMProperty.SEARCHPATH};
            lockMgr_.requestLocks(path);
            objQuery = store_.executeQuery(path, props, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_TRAVERSE,null);
            if (objQuery.next())
            {
                String searchPath = objQuery.getValue(0).toString();
                firstEx = new CMException("cmImportStoreIdConflict",
                    new CMException.Parm("SearchPath", searchPath));
            }
        }
        catch (CMException ex)
        {
            // ignore
        }
        finally
        {
            if (objQuery != null)
            {
                objQuery.release();
            }
            lockMgr_.releaseLocks();
        }
        CMException secondEx = new CMException(firstEx, "cmImportStoreIdNotPreserved",
            new CMException.Parm[]{new CMException.Parm("StoreId1", srcStoreId),
                           new CMException.Parm("SearchPath", store_.getObjectSearchPath(objectId)),
                           new CMException.Parm("StoreId2", dstStoreId)});
        secondEx.ErrorLevel = 30000;
        return secondEx;
    }

    /**
     * Call the upgrade plugin, timing the call.
     */
    static CMUpgradeResult callUpgradePlugin(CMUpgradePlugin plugin, CMUpgradeData upgradeData) throws Exception
    {
        try
        {
            upgradeTimer.start();
            return plugin.upgrade( upgradeData );
        }
        finally
        {
            // The timer stops even when the plugin throws.
            upgradeTimer.stop(plugin.getClass().getName());
        }
    }


	private void upgradeAfter(){
		// Runs queued post-import plugins in queue order; a missing plugin, a plugin message or a
		// failure is written to the object's detail by search path, and no failure stops the loop.
		if (upgradeAfterList_ == null)
			return;
		for (UpgradeAfterObject upgradeAfterObj : upgradeAfterList_){
			if (upgradeAfterObj == null)
				continue; //probably isn't possible, but just in case.
			if (upgradeAfterObj.upgradeDataMap_ != null)
			{
				CMUpgradePlugin plugin = getUpgradePlugin(upgradeAfterObj.pluginInfo_);
				if (plugin == null){
					CMException ex1 = new CMException("cmMissingPluginInfo");
					CMException ex = new CMException(ex1, "cmFailedToUpgradeObject",
							new CMException.Parm[]{new CMException.Parm("Path", upgradeAfterObj.searchPath_)});
					deploymentHistory.updateDetail(upgradeAfterObj.searchPath_, -1, -1, ex);
					continue;
				}
				CMUpgradeData upgradeData = new CMUpgradeData();
				upgradeData.setData(upgradeAfterObj.upgradeDataMap_);
				CMUpgradeResult upgradeResult = null;
				try{
					upgradeResult = callUpgradePlugin(plugin, upgradeData);
					if (upgradeResult != null){
						String message = upgradeResult.getMessage();
						if (message != null && message.length() > 0){
							CMException ex = new CMException("cmPluginMessage",
										new CMException.Parm("Path", upgradeAfterObj.searchPath_),
										new CMException.Parm("Message", message));
							deploymentHistory.updateDetail(upgradeAfterObj.searchPath_, -1, -1, ex);
						}
					}
				}catch(Exception e){
					// don't fail the entire deployment if this fails.  But log it and pass a warning
					// for this object through to the XML if it fails.
					CMIndications.logException(new CMException(e, "cmFailedToUpgradeObject",
							new CMException.Parm[]{new CMException.Parm("Path", upgradeAfterObj.searchPath_)}));
					CMException ex = new CMException(e, "cmFailedToUpgradeObject",
							new CMException.Parm[]{new CMException.Parm("Path", upgradeAfterObj.searchPath_)});
					deploymentHistory.updateDetail(upgradeAfterObj.searchPath_, -1, -1, ex);
				}
			}
		}
	}

	/**
	 * handles the validation logic again for each potential item, based on
	 * the objects added to the validate list. Adds problems to the deployment
	 * history when they are encountered, as opposed to throwing and stopping
	 * the execution
	 * */
	private void ValidateAfter(){
		if (validateAfterList_ == null)
			return;
		for (ValidateAfterObject valAftObj : validateAfterList_){
			try
	 		{
				// Only schedules are validated again; an error goes to the detail recorded at
				// import.
				if (valAftObj.objectClass_ == CMObjectClass.SCHEDULE){
					ValidateExistingSchedule(valAftObj.objectId_);
				}

	 		}
			catch (CMException ex){
				deploymentHistory.updateDetail(valAftObj.searchPath_, valAftObj.detailId_, -1, ex);
			}
		}
	}

	private void AddValidateAfterItem(int objectId, String searchPath,
				CMObjectClass objectClass, int detailId){
		if (validateAfterList_ == null){
			validateAfterList_ = new ArrayList<ValidateAfterObject>();
		}
		// The list is created on the first schedule.
		validateAfterList_.add(new ValidateAfterObject(objectId, searchPath, objectClass, detailId));
	}

	/**
	 * Validates the existing namespaces with those being imported.  Makes sure that the namespace format
	 * between the imported and existing namespaces match.
	 *
	 */
	private void validateNamespaces(XMLElement exportedAccounsEl) throws CMException {
		if (exportedAccounsEl == null)
		{
			return;
		}

		List<XMLElement> fileAccountsList = exportedAccounsEl.getChildren();
		if (fileAccountsList != null)
		{
			boolean namespaceMissing = false;
			HashMap<String, String> namespaceFormatMap = new HashMap<String, String>();
			for(ListIterator<XMLElement> iter = fileAccountsList.listIterator();iter.hasNext();)
			{
				XMLElement fileAccountsEl = iter.next();

				String namespace = fileAccountsEl.getOptionalChildValueWithName("namespace"); //$NON-NLS-1$
				String namespaceFormat = fileAccountsEl.getOptionalChildValueWithName("namespaceFormat"); //$NON-NLS-1$
				// A namespace or format missing from any entry stops the check for all entries.
				if(namespace == null || namespaceFormat == null)
				{
					// without both values the formats are not checked
					namespaceMissing = true;
					break;
				}
				namespaceFormatMap.put(namespace, namespaceFormat);
			}

			if (!namespaceMissing)
			{
				validateNamespaceFormats(namespaceFormatMap);
				// Set only when every entry had both values and all formats matched.
				namespaceFormatsValidated = true;
			}
		}
	}

	/**
	 * Cycles through existing namespaces and verifies that the namespace format id present in the archive
	 * matches the format of the existing namespace.  If they don't match then the import is halted.
	 *
	 *
	 * @param archiveNamespaceFormatMap
	 * @throws CMException
	 */
	private void validateNamespaceFormats(HashMap<String,String> archiveNamespaceFormatMap) throws CMException
	{

		StringBuffer stringQuery = new StringBuffer();
		stringQuery.append("/");
		stringQuery.append(CMObjectClass.DIRECTORY.getName());
		stringQuery.append("/");
		stringQuery.append(CMObjectClass.NAMESPACE.getName());

		CMStorePath namespacesQuery = new CMStoreXPath(stringQuery.toString());
		CMStoreQueryResults results = null;
		try
		{
			CMProperty[] namespaceProps = {CMProperty.SEARCHPATH, CMProperty.NAMESPACEFORMAT};

			// Reads search path and format URI of every namespace under the directory.
			results = store_.executeQuery(namespacesQuery, namespaceProps, null, CMStore.OP_QUERY, 40961, null);
			while(results.next())
			{
				String namespaceSearchPath = results.getValue(0).toString();
				// The namespace root is not compared.
				if (namespaceSearchPath.equalsIgnoreCase("CAMID(\":\")"))
					continue;

				String namespaceFormatURIString = results.getValue(1).toString();
				AAANamespaceFormatURI namespaceFormatURI = new AAANamespaceFormatURI(namespaceFormatURIString);

				String archiveNamespaceFormatString = archiveNamespaceFormatMap.get(namespaceSearchPath);
				if (archiveNamespaceFormatString != null)
				{
					// The archive format must equal the version id in the store namespace's format
					// URI; namespaces absent from the archive are not compared, and a non-numeric
					// format makes processArchiveContentFile report a bad archive.
					Integer archiveNamespaceFormat =  new Integer(archiveNamespaceFormatString);
					if(archiveNamespaceFormat.intValue() != namespaceFormatURI.getVerionId())
					{
						CMCAMNamespace namespace = CMCAMIDHelper.getNamespaceFromCAMID(CMCAMIDHelper.CAMIDFromSearchPath(namespaceSearchPath));
						throw new CMException("cmIncompatibleNSFormat", new CMException.Parm("Name", namespace.getName()));
					}
				}
			}

		}
		finally
		{
			if (results != null)
				results.release();
			// Locks are released in finally whether or not the check passes.
			lockMgr_.releaseLocks();
		}
	}

	@Override
	protected void setNamespace() {
		// Writes the cm namespace declaration, plus cm1 when a v1 namespace is set, then closes
		// the opening tag.
		out.print(" xmlns:"); //$NON-NLS-1$
		out.print("cm"); //$NON-NLS-1$
		out.print("=\""); //$NON-NLS-1$
		out.print(getBiBusNamespace());
		if (getCMS_V1Namespace() != null)
		{
			out.print("\""); //$NON-NLS-1$
			out.print(" xmlns:"); //$NON-NLS-1$
			out.print("cm1"); //$NON-NLS-1$
			out.print("=\""); //$NON-NLS-1$
			out.print(getCMS_V1Namespace());
		}
		out.print("\">\r\n"); //$NON-NLS-1$
	}

	@Override
	protected void setResponseHeader() {
		// Starts the importResponse element without closing its opening tag.
		out.print("\t<"); //$NON-NLS-1$
		out.print(getCMPrefixString());
		out.print(":");
		out.print( "importResponse" );//$NON-NLS-1$
	}

	@Override
	protected void setResponseTrailer() {
		// Closes the importResponse element.
		out.print("\t</"); //$NON-NLS-1$
		out.print(getCMPrefixString());
		out.print(":");
		out.print( "importResponse" );//$NON-NLS-1$
		out.print(">"); //$NON-NLS-1$
	}

	private boolean createUpgradeList(CMBuildVersion archiveVersion) throws CMException {
		perClassUpgrade_ = new HashMap<String,ArrayList<ImportUpgrade>>();

		Class<?>[] ctorTypes = { importRequest.class };
		Object[] ctorParams = { this };
		Class<?>[] declClasses = importRequest.class.getDeclaredClasses();
		for (int i = 0; i < declClasses.length; ++i) {
			if (declClasses[i].getSuperclass() == ImportUpgrade.class) {
				try {
					Constructor<?> ctor = declClasses[i].getConstructor(ctorTypes);
					ImportUpgrade upgrade = (ImportUpgrade) ctor.newInstance(ctorParams);
					if (upgrade.version_.compareTo(archiveVersion) >= 0 && upgrade.classes_ != null) {
						for (int cn = 0; cn < upgrade.classes_.length; ++cn) {
							String name = upgrade.classes_[cn];
							ArrayList<ImportUpgrade> list = perClassUpgrade_.get(name);
							if (list == null) {
								list = new ArrayList<ImportUpgrade>();
								perClassUpgrade_.put(name, list);
							}

							addUpgradeToList(list, upgrade);
						}
					}
				}
				catch (Exception e) {
					// Any reflection or constructor failure stops the import.
					throw new CMException(e, "cmUnexpectedError");
				}
			}
		}

		// An empty map becomes null, so the return value tells whether any upgrade applies.
		if (perClassUpgrade_.size() == 0) {
			perClassUpgrade_ = null;
		}

		return perClassUpgrade_ != null;
	}

	// Save the upgrade into the list in increasing order
	private static void addUpgradeToList(List<ImportUpgrade> list, ImportUpgrade upgrade) {
		// Insertion happens only before a strictly newer item, so equal versions keep registration
		// order. Example: versions 1 and 3 plus 2 give 1, 2, 3.
		for (int i = 0; i < list.size(); ++i) {
			ImportUpgrade item = list.get(i);
			if (item.version_.compareTo(upgrade.version_) > 0) {
				list.add(i, upgrade);
				return;
			}
		}

		list.add(upgrade);
	}

	private boolean applyUpgrades(XMLElement elCls, XMLElement elObj) throws CMException {
		// Runs the upgrades for the current class in version order; when one returns true the
		// class may have changed, so the loop restarts with the list for the new class. An upgrade
		// must return true only after changing or clearing the class, or the same list repeats.
		upgradeInProgress_ = true;

		if (perClassUpgrade_ != null) {
			boolean newName;
			do {
				newName = false;
				ArrayList<ImportUpgrade> list = perClassUpgrade_.get(elCls.value_);
				if (list != null) {
					for (int i = 0; i < list.size(); ++i) {
						ImportUpgrade upgrade = list.get(i);
						newName = upgrade.upgrade(elCls, elObj);
						if (newName) {
							// A cleared class name means the object is dropped.
							if (elCls.value_ == null) {
								// Upgrade deleted the object
								return false;
							}
							break;
						}
					}
				}
			} while (newName);
		}

		upgradeInProgress_ = false;

		return true;
	}

	@Override
	protected String upgradeMigratedRoleNames(AddDef addDef, String searchPath) {
		if (addDef.isImport && addDef.buildVersion != null
				&& buildInRange(new CMBuildVersion(2, 0, 753, 0), new CMBuildVersion(11, 4, 0, 0), addDef.buildVersion)) {
			if (!CMDataUpgradeUtils.isRoleRenamed(searchPath)) {
				return null;
			}
			return CMDataUpgradeUtils.getRenamedRole(searchPath, getLocalesForRoleRenaming(addDef));
		}
		return null;
	}

	// True when test lies strictly between start and end
	private boolean buildInRange(CMBuildVersion start, CMBuildVersion end, CMBuildVersion test) {
		// Example: start itself is excluded, as is end.
		return test.compareTo(end) < 0 && test.compareTo(start) > 0;
	}

	// The user's content locale, the server locale and the locales of the object's names, without duplicates
	private ArrayList<String> getLocalesForRoleRenaming(AddDef addDef) {
		ArrayList<String> locales = new ArrayList<String>();
		// The user's content locale comes first and the server locale second, then the locales of
		// the names.
		locales.add(CMExecutionContext.get().getCurrentUserContentLocale().toString());
		if (!locales.contains(ConfigurationFactory.getConfig().getServerLocale().toString())) {
			locales.add(ConfigurationFactory.getConfig().getServerLocale().toString());
		}
		CMLocalizedStringArray names = addDef.localizedName;
		for (int i = 0; i < names.getSize(); ++i) {
			String locale = names.get(i).getLocale().toString();
			if (locale != null && !locales.contains(locale)) {
				locales.add(locale);
			}
		}
		return locales;
	}

	class DeploymentFolderUpgrade extends ImportUpgrade
	{
		public DeploymentFolderUpgrade()
		{
			version_ = new CMBuildVersion(2, 0, 399, 0);
			classes_ = new String[] { "exportDeploymentFolder", "importDeploymentFolder" }; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException {
			/*
			 * Set the class name
			 */
			elCls.value_ = CMObjectClass.ADMINFOLDER.getName();

			/*
			 * Deal with the top level Folder's parentId
			 */
			int parentId = elObj.getChildIntValueWithName("parentId"); //$NON-NLS-1$
			if (parentId == 0) {
				elObj.getChildValueWithName("name"); //$NON-NLS-1$

				/* Get the path of the admin folder */
				String adminFolder = "/" + CMObjectClass.ADMINFOLDER; //$NON-NLS-1$
				CMStoreQueryResults parentQuery = null;
				try {
					CMStoreXPath parentPath = new CMStoreXPath(adminFolder);

					lockMgr_.requestLocks(parentPath);
					parentQuery = store_.executeQuery(parentPath, null, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_READ, null);
	
					/* Set the path of the parent */
					if (parentQuery.next()) {
						ParentInfo pInfo = new ParentInfo(parentQuery.getSearchPath(), CMObjectClass.ADMINFOLDER);
						pInfo.objectId = parentQuery.getObjectID();
						parentMap_.put(0L, pInfo);
					}
				}
				catch (Exception e) {
					// Failure is ignored
				}
				finally {
					if (parentQuery != null) {
						parentQuery.release();
					}
					lockMgr_.releaseLocks();
				}

				/*
				 * Get rid of the found but unnecessary path
				 */
				elObj.deleteChildWithName("path"); //$NON-NLS-1$
			}
			
			return true;
		}
	}

	class BaseModuleUpgrade extends ImportUpgrade
	{
		public BaseModuleUpgrade()
		{
			version_ = new CMBuildVersion(11, 0, 5, 21);
			classes_ = new String[] { "baseModule" };
		}

		@Override
		public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException {
			long parentId = elObj.getChildIntValueWithName("parentId"); //$NON-NLS-1$
			ParentInfo pInfo = parentMap_.get(parentId);
			if (pInfo == null) {
				return false;
			}

			CMObjectClass parentCls = pInfo.objectClass_;
			if (parentCls != CMObjectClass.DATASOURCECONNECTION) {
				return false;
			}

			String parentPath = pInfo.path_;
			String objName = elObj.getChildValueWithName("name");

			String dssPath = new StringBuilder(parentPath).append("/dataSourceSchema[@name=\"").append(objName).append("\"]").toString();

			if (store_ == null) {
				store_ = CMExecutionContext.get().getStore();
			}
			ParentInfo newParentInfo = null;
			CMStoreQueryResults queryResult = null;
			try
			{
				CMStorePath objXPath = new CMStoreXPath(dssPath);
				lockMgr_.requestLocks(objXPath);
				queryResult = store_.executeQuery(objXPath, null, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_READ, null);
				if (queryResult.next()) {
					newParentInfo = new ParentInfo(queryResult.getSearchPath(), CMObjectClass.DATASOURCESCHEMA);
					newParentInfo.objectId = queryResult.getObjectID();
				}
			}
			catch (Exception e) {
				CMIndications.logException(e);
			}
			finally {
				if (queryResult != null) {
					queryResult.release();
				}

				lockMgr_.releaseLocks();
			}

			if (newParentInfo == null) {
				newParentInfo = addDataSourceSchema(pInfo, elObj);
			}
			if (newParentInfo != null) {
				// The schema is registered under its store object id, and that id is written as
				// the module's parentId, so the later parent lookup finds it.
				parentMap_.put((long) newParentInfo.objectId, newParentInfo);
				elObj.setChildValueWithName("parentId", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), Integer.toString(newParentInfo.objectId));
				elObj.deleteChildWithName("path");
			}

			return false;
		}
	}

	protected ParentInfo addDataSourceSchema(ParentInfo parentInfo, XMLElement elBaseModuleObj) throws CMException {
		// Creates a data source schema under the connection, copying catalog and schema and
		// mapping status succeeded, executing and failed to loaded, loading and error, with other
		// values giving an empty status. Errors are logged and give null.
		CMStoreQueryResults addResult = null;
		CMStorePath objPath = new CMStoreXPath(parentInfo.path_);
		ParentInfo pInfo = null;

		try
		{
			// Locks held so far are released before the connection is locked for the add.
			lockMgr_.releaseLocks();
			objPath.clearLocksHaveBeenObtained();
			objPath.setLockManagerUsageFlag(11);
			lockMgr_.requestLocks(objPath);

			ArrayList<CMProperty> propNames = new ArrayList<CMProperty>();
			ArrayList<Object> propValues = new ArrayList<Object>();

			if (store_ == null) {
				store_ = CMExecutionContext.get().getStore();
			}
			CMObjectClass cls = CMObjectClass.DATASOURCESCHEMA;
			String objName = elBaseModuleObj.getChildValueWithName("name");
			XMLElement elProps = elBaseModuleObj.getChildWithName("props");

			String catalogValue = elProps.getOptionalValueFromChildWithNameWithinChildWithName("catalog", "value");
			if (catalogValue != null) {
				propNames.add(store_.getProperty("catalog", cls));
				propValues.add(catalogValue);
			}

			String schemaValue = elProps.getOptionalValueFromChildWithNameWithinChildWithName("schema", "value");
			if (schemaValue != null) {
				propNames.add(store_.getProperty("schema", cls));
				propValues.add(schemaValue);
			}

			String oldStatus = elProps.getOptionalValueFromChildWithNameWithinChildWithName("status", "value");
			String newStatus = "";
			if (oldStatus != null) {
				if (oldStatus.equalsIgnoreCase("succeeded")) {
					newStatus = "loaded";
				} else if (oldStatus.equalsIgnoreCase("executing")) {
					newStatus = "loading";
				} else if (oldStatus.equalsIgnoreCase("failed")) {
					newStatus = "error";
				}
			}
			else
			{
				// A missing status is written into the element as succeeded and stored as loaded.
				XMLElement oldProp = elProps.getOptionalChildWithName("status");
				if (oldProp == null) {
					oldProp = elProps.addChild(null, "status", null, null, null);
					oldProp.addChild(null, "value", null, null, null);
				}
				XMLElement valueEl = new XMLElement().addChild(null, "value", null, null, null);
				valueEl.value_ = "succeeded";
				oldProp.replaceChild(valueEl);
				newStatus = "loaded";
			}

			propNames.add(store_.getProperty("status", cls));
			propValues.add(newStatus);

			// The schema type and specification are fixed values.
			propNames.add(store_.getProperty("schemaType", cls));
			propValues.add("user");
			propNames.add(store_.getProperty("specification", cls));
			propValues.add("{\"dataStatistics\":\"all\",\"excludedTables\":[],\"version\":\"1.0\",\"importPrimaryForeignKeys\":true,\"dataSamplingSize\":1000}");

			store_.beginTransaction();

			try
			{
				addResult = store_.addObject(parentInfo.objectId, new CMDbStoreString(objName), cls, propNames, propValues);
			}
			catch (CMStoreDuplicateObject e)
			{
				throw new CMException("cmDuplicateAdd", new CMException.Parm("Name", objPath.getOriginalPath()));
			}
			catch (CMStoreObjectNotFound e)
			{
				throw new CMException("cmDeployObjNotExist", new CMException.Parm("Name", objPath.getOriginalPath()));
			}
			addResult.next();
			pInfo = new ParentInfo(addResult.getSearchPath(), cls);
			pInfo.objectId = addResult.getObjectID();
			addResult.release();

			store_.commitTransaction();

		}
		catch (Exception e) {
			CMIndications.logException(e);
		}
		finally {
			if (addResult != null) {
				addResult.release();
			}

			// Any transaction left open by a failure is rolled back, ignoring rollback errors.
			if (store_.inTransaction()) {
				try {
					store_.rollbackTransaction();
				}
				catch (Exception e) {
					// ignore rollback error
				}
			}

			lockMgr_.releaseLocks();
			objPath.clearLocksHaveBeenObtained();
		}

		return pInfo;
	}

    class ReportModelUpgrade extends ImportUpgrade
    {
        public ReportModelUpgrade()
        {
            // With the advanced setting the upgrade applies to every archive; otherwise to
            // archives up to 2.0.428.0.
            if (AdvancedSettings.DEPLOYMENTREPORTMODELUPGRADE)
            {
                this.version_ = new CMBuildVersion(999999, 0, 0, 0);
            }
            else
            {
                this.version_ = new CMBuildVersion(2, 0, 428, 0);
            }
            this.classes_ = new String[] { "query", "report", "reportVersion", "analysis" };
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            // In case upgrade was already done...
        	String packagePath = null;
            // For reports, queries, report versions and analyses without metadataModelPackage,
            // derives it from metadataModel: the part before /model[, or the model path plus /..
            // when there is none. Example: P/model[@name='m'] gives P.
            XMLElement elProps = elObj.getChildWithName("props"); //$NON-NLS-1$
            XMLElement elModel = elProps.getOptionalChildWithName("metadataModelPackage"); //$NON-NLS-1$
            if( elModel != null )
            	return false;
            
            String[] path = {"metadataModel", "value", "item", "searchPath", "value"}; //$NON-NLS-1$ //$NON-NLS-2$
            elModel = elProps.getOptionalChildWithPath(path);
            if( elModel != null )
            {
            	packagePath = elModel.value_;
            	if( packagePath != null )
            	{
            	    // We should have a full search path for the model. We need only the path for the package.
            		int index = packagePath.indexOf("/model["); //$NON-NLS-1$
            		if( index != -1 )
            			packagePath = packagePath.substring(0, index);
            		else packagePath = packagePath + "/.."; //$NON-NLS-1$
            	}
            }

            if( packagePath != null )
            {
            	elProps.addChild((CMSOAPConstants.XMLNamespace) null, "metadataModelPackage", null, null) //$NON-NLS-1$
                    .addChild((CMSOAPConstants.XMLNamespace) null, "value", null, null) //$NON-NLS-1$
                    .addChild((CMSOAPConstants.XMLNamespace) null, "item", null, null) //$NON-NLS-1$
                    .addChild(null, "searchPath", CMSOAPConstants.NS_BIBUS, "stringProp") //$NON-NLS-1$ //$NON-NLS-2$
                    .addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "string", packagePath); //$NON-NLS-1$ //$NON-NLS-2$
            }

            return false; // That function of upgrade def doesn't delete the object
        }
    }

    class HistoryUpgrade extends ImportUpgrade
    {
        public HistoryUpgrade()
        {
            this.version_ = new CMBuildVersion(2, 0, 442, 0);
            this.classes_ = new String[] { "jobHistory", "reportHistory", "deploymentHistory" };
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            // Remove query output information on History object
            XMLElement elProps = elObj.getChildWithName("props"); //$NON-NLS-1$
            elProps.deleteChildWithName("executionDetails"); //$NON-NLS-1$

            // Remove class-specific relationship properties
            if ("jobHistory".equals(elCls.value_)) //$NON-NLS-1$
                elProps.deleteChildWithName("related"); //$NON-NLS-1$
            else if ("reportHistory".equals(elCls.value_)) //$NON-NLS-1$
                elProps.deleteChildWithName("output"); //$NON-NLS-1$

            // Rename history object class
            elCls.value_ = CMObjectClass.HISTORY.getName();

            return true;
        }
    }

    /**
     * Since we transform old history object classes into 1 generic histo class,
     * we need to update the retentions property also.
     *
     */

    class RetentionsForHistoryUpgrade extends ImportUpgrade
    {
        public RetentionsForHistoryUpgrade()
        {
            this.version_ = new CMBuildVersion(2, 0, 442, 0);
            this.classes_ = new String[] { "query", "report", "reportView", "jobDefinition", "importDeployment", "exportDeployment"};
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            // In case upgrade was already done or retentions property doesn't exist.
        	String[] path = {"props", "retentions", "value"}; //$NON-NLS-1$ //$NON-NLS-2$
        	XMLElement elRetentions = elObj.getOptionalChildWithPath(path);
            if (elRetentions == null || elRetentions.getChildren() == null)
                return false;

            // Retention rules naming the old history classes are renamed in place.
            for (XMLElement el : elRetentions.getChildren())
            {
                el = el.getOptionalChildWithName("objectClass"); //$NON-NLS-1$
                if ((el != null) && (el.value_ != null))
                    if (el.value_.equals("reportHistory") || el.value_.equals("jobHistory") || //$NON-NLS-1$ //$NON-NLS-2$
                            el.value_.equals("deploymentHistory")) //$NON-NLS-1$
                        el.value_ = CMObjectClass.HISTORY.getName();
            }

            return false; // That upgrade doesn't delete the object
        }
    }

    /**
     * 
     * Data upgrade for Norbevia objects
     * 
     */

    class DeploymentDataUpgrade extends ImportUpgrade
    {
        public DeploymentDataUpgrade()
        {
            // With no plugins, an empty class list keeps this upgrade out of perClassUpgrade_;
            // otherwise it registers for every class of upgradeClassMap_, with 999999 so any
            // archive build qualifies.
            if (upgradeClassMap_ == null || upgradeClassMap_.isEmpty())
            {
                version_ = new CMBuildVersion(0, 0, 0, 0);
                classes_ = new String[0];  
            }
            else
            {
                classes_ = upgradeClassMap_.keySet().toArray(new String[0]);
                version_ = new CMBuildVersion(999999, 0, 0, 0);
            }
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            if (elCls == null || elCls.value_ == null)
                return false;
            if (upgradeClassMap_ == null || upgradeClassMap_.isEmpty())
                return false;
            String className = elCls.value_;
            if (!upgradeClassMap_.containsKey(className))
                return false; // In case upgrade was already done...

            // Each class's plugins run in order until one asks to skip the object; a skip clears
            // the class name, which applyUpgrades treats as a dropped object.
            boolean skipObject = false;
        	Iterator<CMPluginInfo> iPluginInfo = upgradeClassMap_.get(className).iterator();
        	while (iPluginInfo.hasNext())
        	{
            	CMPluginInfo pluginInfo = iPluginInfo.next();
	            try
	            {
	            	skipObject = upgradeForOnePlugin(className, elObj, pluginInfo);
	            	if (skipObject)
	            	{
	                    elCls.value_ = null; // need to delete object at import time
	                    break;
	            	}
	            }
	            catch (Exception ex)
	            {
	            	// A plugin failure is logged and recorded as a failed detail, and the
	            	// remaining plugins still run.
	            	String pluginIdMessage = "Plugin ID: " + pluginInfo.getPluginID();  //$NON-NLS-1$
            		CMIndications.logException(ex, pluginIdMessage);
                    String objectName = elObj.getChildValueWithName("name"); //$NON-NLS-1$
                	CMDataUpgradeException error = new CMDataUpgradeException(ex, objectName);        	
                    String searchPath = buildSearchPath(className, elObj);
                    CMAncestors ancestors = getNameOnlyAncestors(searchPath);
                    deploymentHistory.safeAddDetail(searchPath, 
                    		0, 
                    		null, 
                    		objectName, //  Name only, entry added for search path
                    		null, 
                    		ancestors,        
                    		7, 
                    		error,	
                    		false);
	            }
        	}
        	return skipObject;
        }
        
		private CMAncestors getNameOnlyAncestors(String searchPath) 
		{
			// Builds ancestors from each step except the last, using the step name or, for unnamed
			// steps, the class predicate's name; null for a null or unparsable path or an unnamed
			// step without a class.
			CMAncestors ancestors = new CMDbStoreAncestors();
        	if (searchPath == null) {
        		return null;
        	}
        	
        	CMStoreXPath path = null;
    		
    		try {
    			path = new CMStoreXPath(searchPath);
    		} catch (Exception ex) {
    			return null; 
    		}
    		
        	for (int i = 0; i < (path.size() - 1); i++) {
        		CMStoreXPathStep step = (CMStoreXPathStep) path.stepAt(i);
        		String objName = step.getName();         		
        		if (objName != null) {                      			
        			ancestors.addChild(objName, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        		} else {                       			
        			if ((step.classpredicate_ == null) || (step.classpredicate_.getName() == null)) {
        				return null;
        			}
        			ancestors.addChild(step.classpredicate_.getName(), "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        		}
        	} 
        	return ancestors;
	    }

		private boolean upgradeForOnePlugin(String className, XMLElement elObj, CMPluginInfo pluginInfo)throws CMException 
		{
            // Create the map of data upgrade key-value pairs
            Map<String, String> upgradeDataMap = null;
            // Collects the properties the plugin wants as strings, adds source, class and edition
            // entries, then queues the call for after the import or calls the plugin now and
            // writes changed values back into the element. Returns true only when the plugin
            // reports status 3, which skips the object.
            List<String> upgradePropList = pluginInfo.getPropList();
            
            CMObjectClass objectClass = store_.getObjectClasses().getClassByName(className);
            if (objectClass == null)
                throw new CMException("cmBadClass", new CMException.Parm("Class", className)); //$NON-NLS-1$

            XMLElement xmlElmProps = elObj.getChildWithName("props"); //$NON-NLS-1$
            xmlElmProps.xsiType_ = className;
            // Elements without properties are not passed to plugins.
            if (!xmlElmProps.hasChildren())
            	return false;

            CMProperty currentProperty = null;
            RequestAttachment attachFile = null;
    		boolean requireSearchPath = false;
    		
    		String searchPath = buildSearchPath(className, elObj);
        	
            for (String propName : upgradePropList)
            {
            	// Skip empty property names
            	if (propName == null || propName.length() == 0)
            		continue;

            	// Once searchPath is requested, requireSearchPath stays set for later properties
            	// too.
            	if (propName.equalsIgnoreCase("searchPath")) //$NON-NLS-1$
            		requireSearchPath = true;
            	
            	XMLElement xmlElProp = xmlElmProps.getOptionalChildWithName(propName);
            	if (xmlElProp == null || xmlElProp.isNil_)
            	{
            		// Some plugins want the server to send the search path even if the property is not present in the deployment definition file
                    if ((!requireSearchPath) || (searchPath == null))
                    	continue;

                    if (upgradeDataMap == null)
                        upgradeDataMap = new HashMap<String, String>();
                    
            		XMLElement searchPathEl = new XMLElement().addChild(null, "searchPath", CMSOAPConstants.NS_BIBUS, "stringProp"); //$NON-NLS-1$ //$NON-NLS-2$
            		XMLElement valueEl = searchPathEl.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName()); //$NON-NLS-1$
            		valueEl.value_= searchPath; 

            		upgradeDataMap.put("searchPath", searchPathEl.makeXML(null, true, false)); //$NON-NLS-1$
            		
            		continue;
            	}

            	XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value"); //$NON-NLS-1$

            	// Skip the following properties if they have empty value 
        		if (xmlElValue == null)
        			continue;
        		
                currentProperty = objectClass.getProperty(xmlElProp.name_);
                if (currentProperty == null)
                    throw new CMException("cmBadProperty", new CMException.Parm("Property", xmlElProp.name_)); //$NON-NLS-1$
                
            	if (upgradeDataMap == null)
                	upgradeDataMap = new HashMap<String, String>();
            	
            	// Special properties are passed as plain values; the model value is read from its
            	// attachment.
            	if (CMDataUpgradeUtils.isSpecialPropForDataUpgrade(currentProperty.getName()))
            	{
    				// Building process for the models and model queries property
    				if(currentProperty == CMProperty.MODEL)
    				{	
    				    // Get the model Attachment file from the property value and save it separately.
                    	try
                    	{
                    		attachFile = getAttachmentFromPropValue(xmlElValue, currentProperty);
                        	String modelValue = buildPropValueFromAttachment(attachFile, currentProperty);
                        	if (modelValue != null && modelValue.length() != 0)
                        		upgradeDataMap.put(xmlElProp.name_, modelValue);
                    	}
    		    		catch (CMException ex)
    		    		{
    		    			throw new CMException(ex, "cmFailedToUpgradeProperty", new CMException.Parm("Property", currentProperty.getName())); //$NON-NLS-1$    		    			
    		    		}
    				}
    				else
    				{
    					if (xmlElValue.value_ != null)
    						upgradeDataMap.put(xmlElProp.name_, xmlElValue.value_);
	    			}
            	}
            	else
            	{
	            	// While the value of the property is still an XML element, and for easy understanding of the xml format
	            	// we transform the XMLElement object of the property into an XMLSring object 
	        		String xmlString = xmlElValue.makeXML(null, true, false);
	        		// Other values are wrapped in an element named after the property with
	        		// namespace declarations, so the plugin can parse each one on its own.
	        		if (xmlString == null || xmlString.length() == 0)
	        			continue;

                    // Wrap the value in a property element that declares the SOAP namespaces
	            	StringBuffer propStrBuf = new StringBuffer();
	            	propStrBuf.append("<").append(currentProperty.getName()).append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">"); //$NON-NLS-1$ //$NON-NLS-2$
	            	propStrBuf.append(xmlString);
	            	propStrBuf.append("</").append(currentProperty.getName()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
	        		
	            	upgradeDataMap.put(xmlElProp.name_, propStrBuf.toString());            		
            	}
            }
            
            if (upgradeDataMap == null)
				upgradeDataMap = new HashMap<String, String>();

            // Add a new UPGRADE_FROM property for identifying the upgrade data source
        	upgradeDataMap.put("UPGRADE_FROM", "DEPLOYMENT"); //$NON-NLS-1$ //$NON-NLS-2$
           
        	// Add objectClass
        	upgradeDataMap.put("objectClass", createObjectClassProperty(className)); //$NON-NLS-1$

        	// Add any other version properties that might be needed.
        	addVersionInformation(upgradeDataMap);

            // Post-import plugins are queued and run after all import actions.
            if (pluginInfo.isPostImport())
            {
                if (upgradeAfterList_ == null)
                    upgradeAfterList_ = new ArrayList<UpgradeAfterObject>();
                
                UpgradeAfterObject upgradeAfterObj = new UpgradeAfterObject(pluginInfo, upgradeDataMap, searchPath);
                upgradeAfterList_.add(upgradeAfterObj);                
                // Queued calls do not change the element, so the object is imported unchanged now.
                return false;
            }
            
            // Instantiate the plugin's upgrade object
            CMUpgradePlugin plugin = getUpgradePlugin(pluginInfo);
            // An unknown or non-upgrade plugin leaves the object unchanged.
            if (plugin == null)
                return false;

        	boolean setReportUpgradeFlag = false;
        	boolean setPluginVersion = false;
            
            // Before calling the plugin, set any flags required if this is upgrading a report/query and the plugin is a
            // 'ReportQueryPlugin' type plugin.
            if ((pluginInfo.isReportQueryPlugin()))
            {
            	setReportUpgradeFlag = pluginInfo.getReportUpgradeFlag();
            	setPluginVersion = pluginInfo.getPluginVersionFlag();
            	if(setReportUpgradeFlag)
            		upgradeDataMap.put("UPGRADE_REPORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
            	if(setPluginVersion)
            		upgradeDataMap.put("PLUGIN_VERSION", pluginInfo.getPluginVersion()); //$NON-NLS-1$
            }
                
            // Call upgrade plugin
            CMUpgradeData upgradeData = new CMUpgradeData();
            upgradeData.setData(upgradeDataMap);
            CMUpgradeResult upgradeResult = null;
			try 
			{
				upgradeResult = callUpgradePlugin(plugin, upgradeData);

	            if (upgradeResult == null)
	            	return false;

	            // Get the upgrade status
	            int status = upgradeResult.getUpgradeStatus();

	            // Process data for upgraded data in the deploy location
	            if (status == 1)
	            {
	                // Get the new upgraded data (we assume the good looking xml string property value always
	            	// contains a value xml element)
	                Map<String, String> dataMap = upgradeResult.getData();                 
	                // Only properties the plugin was asked for are written back.
	                if (dataMap == null || dataMap.isEmpty())
	                    return false;

	                for (String propName : upgradePropList)
	                {
	                	if (!dataMap.containsKey(propName))
	                		continue;
	                	
                		currentProperty = objectClass.getProperty(propName);
                		if (currentProperty == null)
	                        throw new CMException("cmBadProperty", new CMException.Parm("Property", propName)); //$NON-NLS-1$

	                    // Get the updated property value
	                	String xmlString = dataMap.get(propName);
	                    if (CMDataUpgradeUtils.isSpecialPropForDataUpgrade(currentProperty.getName()))
	            	    {
		            		// Model values are written to a new attachment that replaces the old
		            		// one.
		            		if(currentProperty == CMProperty.MODEL)
		        	    	{
		            			// Replace the old value of the property that we removed for upgrading 
		            			setAttachmentFromPropValue(attachFile, xmlString, xmlElmProps, propName);
		        	    	}
		            		else
		            		{
		            			XMLElement propEl = xmlElmProps.getChildWithName(propName);
		            			propEl.deleteChildWithName("value"); //$NON-NLS-1$
		            			propEl.addChild(null, "value", null, "string", xmlString); //$NON-NLS-1$ //$NON-NLS-2$
		            		}
	            	    }
	                    else
	                    {
	                    	XMLElement valueEl = null;
	        	    		// The returned string is parsed and its first child's value element
	        	    		// replaces the property value; a missing value becomes nil.
	        	    		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(xmlString);
		            		if (rootEl != null)
		            		{
		            			XMLElement xmlEl = rootEl.getChild(0); // That object has got only one child
		            			if (xmlEl != null)
		            				valueEl = xmlEl.getOptionalChildWithName("value"); //$NON-NLS-1$
		            		}
	
		            		if (valueEl == null)
		            		{
		            			valueEl = new XMLElement().addChild(null, "value", null, null, null); //$NON-NLS-1$
		            			valueEl.isNil_ = true;
		            		}
		            		            		
		        			// Insert updated value to prop element and replace the old value for the property upgraded 
		            		XMLElement oldProp = xmlElmProps.getOptionalChildWithName(propName);
		            		if (oldProp == null)
		            		{
		            			oldProp = xmlElmProps.addChild(null, propName, null, null, null);
		            			oldProp.addChild(null, "value", null, null, null); //$NON-NLS-1$
		            		}
		            		oldProp.replaceChild(valueEl);
		
		        			// Special processing for the name property
		        			if (currentProperty == CMProperty.NAME)
		        			{
		        				// Since the parent element value is the display string, we need to update it
		        				CMDbStoreLocalizedStringArray objectNames = MultilingualProperty.readTokenWithLocaleMapping(valueEl);
		        				CMStringLocale currLocale = CMExecutionContext.get().getCurrentUserContentLocale();
		        				// The element's display name becomes the default name for the
		        				// user's content locale.
		        				String newName = objectNames.getDefault(currLocale);
	
		        				XMLElement nameEl = elObj.getSingleChildWithName("name"); //$NON-NLS-1$
		        				if (nameEl != null && newName != null)
		        					nameEl.value_ = newName;
		        			}
	                    }
	                }
	            }

	            // Log any messages returned by the plugin into the deployment history.
	            List<CMUpgradeMessage> msgs = upgradeResult.getMessages();
	            String name = elObj.getChildValueWithName("name"); //$NON-NLS-1$
                CMAncestors ancestors = getNameOnlyAncestors(searchPath);
	            if (msgs != null)
	            {	                
	                int parentDetailId = -1;
					for (CMUpgradeMessage msgObj : msgs)
					{
						
						String errorMessagePath = searchPath;
						if (errorMessagePath == null) {
							errorMessagePath = name;
						}
						
						CMException ex = new CMException("cmPluginMessage", //$NON-NLS-1$
								new CMException.Parm("Path", errorMessagePath), new CMException.Parm("Message",
										msgObj.getMessage()));
						
	                    ex.ErrorLevel = msgObj.getSeverity();
	
	                    String errCode = null;
	                    if (status == 1)
	                    {
	                        errCode = "cmDataUpgraded"; //$NON-NLS-1$
	                    }
	                    else
	                    {
	                        errCode = "cmDataNotUpgraded"; //$NON-NLS-1$
	                    }
	                    CMDataUpgradeException error = new CMDataUpgradeException(ex, searchPath, errCode);
	                    error.ErrorLevel = msgObj.getSeverity();
	                    // Each message detail is attached under the previous one, so a plugin's
	                    // messages form a chain; the first uses parent 0.
	                    if (parentDetailId == -1) {
	                    	parentDetailId = 0; 
	                    }
	                    // add 1 entry with the results from the upgrader 
	                    parentDetailId = deploymentHistory.safeAddDetail(searchPath, parentDetailId, null, name, null, ancestors, 7, error, false);
					}
	            }
	            else if (status == 2)
	            {
	            	// Status 2 without messages is recorded at level 40000.
	            	CMException ex = new CMException("cmPluginNoMessage", new CMException.Parm("Path", searchPath));//$NON-NLS-1$
	                ex.ErrorLevel = 40000;
	
	                CMDataUpgradeException error = new CMDataUpgradeException(ex, searchPath);
	                error.ErrorLevel = 40000;
	                deploymentHistory.safeAddDetail(searchPath, 0, null, name, null, ancestors, 7, error, false);
	            }	

	            // Import process doesn't continue for the current class object
	            if (status == 3)
	            {
	            	CMException ex = new CMException("cmPluginSkipObject",
	            			new CMException.Parm("Path", searchPath), new CMException.Parm("PluginID", pluginInfo.getPluginID())); //$NON-NLS-1$
	                ex.ErrorLevel = 20000;
					CMDataUpgradeException error = new CMDataUpgradeException(ex, searchPath);
					error.ErrorLevel = 20000;
					deploymentHistory.safeAddDetail(searchPath, 0, null, name, null, ancestors, 7, error, false);         
	                return true; 
	            }
			}
			catch (Throwable ex)
			{
				// Any throwable is logged and rethrown; DeploymentDataUpgrade then records it and
				// goes on with the next plugin.
				CMIndications.logException(new CMException(ex, "cmFailedToUpgradeObject", new CMException.Parm("Path", searchPath))); //$NON-NLS-1$
				throw new CMException(ex, "cmFailedToUpgradeObject", new CMException.Parm("Path", searchPath)); //$NON-NLS-1$
			}
			
            return false;
		}

		private String createObjectClassProperty(String clsName)
        {
    		// Fixed class enumeration property XML carrying the class name.
    		StringBuilder buf = new StringBuilder();
    		buf.append("<objectClass xsi:type=\"bus:classEnumProp\"><value xsi:type=\"bus:classEnum\">"); //$NON-NLS-1$
    		buf.append(clsName);
    		buf.append("</value></objectClass>"); //$NON-NLS-1$
    		return buf.toString();
    	}
	
		private String buildSearchPath(String className, XMLElement elObj) throws CMException {
			// Prefers the element's own path; otherwise the parent path plus class and quoted
			// name; null when the parent is unknown.
			String searchPath = null;
			String path = elObj.getOptionalChildValueWithName("path"); //$NON-NLS-1$
			if( path != null && path.length() > 0 )
				searchPath = path;
			else if( parentMap_ != null )
			{
		        long parentId = elObj.getChildLongValueWithName("parentId"); //$NON-NLS-1$
		        String objectName = elObj.getChildValueWithName("name"); //$NON-NLS-1$
		        ParentInfo pInfo = parentMap_.get(parentId);
		        if( pInfo != null )
		        {
		        	StringBuffer searchPathBuf = new StringBuffer();
		        	searchPathBuf.append(pInfo.path_);
		        	searchPathBuf.append("/"); //$NON-NLS-1$
		        	searchPathBuf.append(className);
		        	searchPathBuf.append("[@"); //$NON-NLS-1$
		        	searchPathBuf.append(CMProperty.NAME.getName());
		        	searchPathBuf.append("="); //$NON-NLS-1$
		        	searchPathBuf.append(CMStoreXPath.attributeQuoteString(objectName));
		        	searchPathBuf.append("]"); //$NON-NLS-1$
		        	searchPath = searchPathBuf.toString();
		        }
			}
		
			return searchPath;
		}

        /**
         * Using the attribute within the property value, get the file this points to
         * and return it.
         * @param xmlElValue
         * @param currentProperty
         * @return the referenced import attachment
         * @throws CMException
         */
        private RequestAttachment getAttachmentFromPropValue(XMLElement xmlElValue, CMProperty currentProperty) throws CMException
        {
            Object attach;
             String href = xmlElValue.getAttribute("href");
            if(href == null)
           throw new CMException("cmPropMissingAttr", new CMException.Parm[] {
            new CMException.Parm("Property", currentProperty.getName()),
            new CMException.Parm("Attribute", "href")
        });
        if(href.substring(0, 4).compareToIgnoreCase("cid:") != 0)
            throw new CMException("cmBadProp", new CMException.Parm[] {
                new CMException.Parm("Value", currentProperty.getName())
            });
        // The part after cid: names the request attachment.
        href = href.substring(4);
        attach = manager.getRequestAttachments(href);
        // Only import attachments are accepted.
        if( (attach == null)||
            !(attach instanceof RequestImportAttachment ||
            attach instanceof RequestImportDataAttachment ))
           throw new CMException("cmBadPropAttachment", new CMException.Parm[] {
           new CMException.Parm("Property", currentProperty.getName())
       });
        return (RequestAttachment) attach;
        }

        /**
         * For the property pass, process the associated attachment file and return the value string
         * @param attachFile
         * @param currentProperty
         * @return the property value, or null if it is empty
         * @throws CMException
         */
        private String buildPropValueFromAttachment( RequestAttachment attachFile,
                                                    CMProperty currentProperty) throws CMException
        {
            InputStream inputStream = null;
            String xmlString;
            String propValue = null;
            try
            {
                // Reads the property value from the attachment's temporary file; an empty value
                // gives null, and the stream is closed in any case.
                inputStream = attachFile.getTempInputStream();
                xmlString = CMDataUpgradeUtils.getValueFromProp(currentProperty, inputStream);
                if( xmlString != null &&
                    xmlString.length() != 0)
                    propValue = xmlString;
            }
            catch( Exception ex)
            {
                throw new CMException(ex, "cmBadPropAttachment", new CMException.Parm[] {
                        new CMException.Parm("Property", currentProperty.getName()) ,
                        });
            }
            finally
            {
                closeStreamQuietly(inputStream);
            }
            return propValue;
        }
        
        private void setAttachmentFromPropValue(RequestAttachment attachFile,
                                                String xmlString,
                                                XMLElement xmlElmProps,
                                                String propName) throws CMException
        {
            //Make it ready for rewrite
            if(attachFile != null)
            {
                // Deletes the old attachment's file, then writes the value to a new attachment
                // named by the current ISO date, registers it for cleanup and points the value
                // element's href at it.
                attachFile.DeleteTheFileIfExists();
                attachFile = null;
            }
            try
            {
                String attachFileName = CMDateUtils.getIsoDate();
                // The size is the string's character count.
                long dataSize = new Long(xmlString.length());
                // Write the value into a new import attachment.
                RequestImportAttachment attachment = new RequestImportAttachment(attachFileName, dataSize , false, true, false);
                String href = "cid:" + attachFileName;
                addRequestAttachment ( attachFileName, attachment);
                attachment.write(xmlString);
                attachment.finishWriting();
                
                // Point the property value at the new attachment.
                XMLElement propEl = xmlElmProps.getChildWithName(propName);
                XMLElement valueEl = propEl.getChildWithName("value");
                valueEl.replaceAttribute("href", href);
                propEl.replaceChild(valueEl);
            }
            catch( Exception exApp)
            {
              throw new CMException(exApp, "cmFailedToCreateAttachment", new CMException.Parm[] {
               new CMException.Parm("Property", propName)});
            }
        }
	}

    @Override
    public void validate( IConfiguration c, Request r )
        throws CMException
    {
    }

    class ContentAdministrationUpgrade extends ImportUpgrade
    {

        public ContentAdministrationUpgrade()
        {
            version_ = new CMBuildVersion(2, 0, 770, 0);
            classes_ = new String[]{"securedFeature"};
        }
        /**
         * Handle this upgrade if the secured feature has a property 'userCapability' value of 'canUseContentStoreTool'
         * @param elCls
         * @param elObj
         * @return always false
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
         {
            //Check if object we are looking at is one that is getting the additional access policies
            if( elCls == null || elObj == null )
            {
                return false;
            }

            //check if this is the securedFeature with the capability canUseContentStoreTool
            XMLElement elProps = elObj.getOptionalChildWithName("props");
            if (elProps == null)
            {
                return false;
            }

            String userCapability =
                elProps.getOptionalValueFromChildWithNameWithinChildWithName(
                    "userCapability",
                    "value");
            if (userCapability == null)
            {
                return false;
            }

            if (!userCapability.equalsIgnoreCase("canUseContentStoreTool"))
            {
                return false;
            }
            
            //now add the policies if they don't already exist
            XMLElement elPolicies = elProps.getOptionalChildWithName("policies");
            if( elPolicies == null )
            {
                return false;
            }
            XMLElement elPolicyArray = elPolicies.getChildWithName("value");
            if ((elPolicyArray != null) && (elPolicyArray.children_ != null))
            {
                boolean foundReportAdmin = false;
                boolean foundMetricsAdmin = false;
                boolean foundControllerAdmin = false;

                for (XMLElement policy : elPolicyArray.children_)
                {
                    if ((policy == null) || (policy.children_ == null))
                    {
                        continue;
                    }
                    XMLElement elSecurityObj = policy.getChildWithName("securityObject");
                    String searchPath =
                        elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName(
                            "searchPath",
                            "value");
                    if( searchPath == null )
                    {
                        continue;
                    }
                    // Matches are by substring of the policy's security object search path.
                    if (searchPath.indexOf("Report Administrators") != -1)
                    {
                        foundReportAdmin = true;
                    }
                    else
                    {
                        if (searchPath.indexOf("Metrics Administrators") != -1)
                        {
                            foundMetricsAdmin = true;
                        }
                        else
                        {
                            if (searchPath.indexOf("Controller Administrators") != -1)
                            {
                                foundControllerAdmin = true;
                            }
                        }
                    }
                }

                String[] actions =
                    new String[]{ "traverse", "execute" };
                if( !foundReportAdmin)
                {
                    //Add what ever is necessary to the object (securedFeature) based on what was found
                    CMDataUpgradeUtils.addPolicyToPolicyArray(
                        elPolicyArray,
                        "CAMID(\":Report Administrators\")",
                        actions);
                }
                if( !foundMetricsAdmin )
                {
                    //Add what ever is necessary to the object (securedFeature) based on what was found
                    CMDataUpgradeUtils.addPolicyToPolicyArray(
                        elPolicyArray,
                        "CAMID(\":Metrics Administrators\")",
                        actions);
                }
                if( !foundControllerAdmin )
                {
                    //Add what ever is necessary to the object (securedFeature) based on what was found
                    CMDataUpgradeUtils.addPolicyToPolicyArray(
                        elPolicyArray,
                        "CAMID(\":Controller Administrators\")",
                        actions);
                }
            }
            return false;         
        }
    }
    class ScheduleUpgrade extends ImportUpgrade
    {

        public ScheduleUpgrade()
        {
            // Applies to archives up to 2.0.445.0.
            version_ = new CMBuildVersion(2, 0, 445, 0);
            classes_ = new String[]{"schedule"};
        }
        /**
         * Removes the _scheduleReplicationStatus property from the schedule.
         * @param elCls
         * @param elObj
         * @return always false
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
        {
            XMLElement elProps = elObj.getChildWithName("props");
            XMLElement elScheReplStatus = elProps.getOptionalChildWithName("_scheduleReplicationStatus");
            if (elScheReplStatus != null)
            {
                elProps.deleteChildWithName("_scheduleReplicationStatus");
            }
            return false;
        }
    }
    class CanUseSDKCapabilityUpgrade extends ImportUpgrade
    {
        public CanUseSDKCapabilityUpgrade()
        {
            version_ = new CMBuildVersion(2, 0, 805, 0);
            classes_ = new String[]{"securedFunction"};
        }

        /**
         * @param elCls
         * @param elObj
         * @return true if the class tag was cleared for a canUseSDK capability
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
        {
            // before importing, check whether the capability is canUseSDK and clear its class tag.

            // check there exists an element /props/userCapability/value
            String[] path = {
                "props",
                "userCapability",
                "value"
            };
            XMLElement elCapability = elObj.getOptionalChildWithPath(path);
            if (elCapability != null)
            {
                // check whether the capability is 'canUseSDK'
                if ("canUseSDK".equals(elCapability.value_))
                {
                    // remove from the import stream by overwriting the class tag.
                    elCls.value_ = null;
                    return true;
                }
            }

            return false;
        }

    }
    class UserInterfacesUpgrade extends ImportUpgrade
    {
        public UserInterfacesUpgrade()
        {
            version_ = new CMBuildVersion(2, 0, 965, 0);
            classes_ = new String[]{"package"};
        }

        /**
         * Adds the default userInterfaces to a package that has none.
         * @param elCls
         * @param elObj
         * @return always false
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
        {
            XMLElement elProps = elObj.getChildWithName("props");
            XMLElement elUserInterfaces = elProps.getOptionalChildWithName("userInterfaces");
            if (elUserInterfaces != null)
            {
                // check whether the userInterfaces value has any items.
                XMLElement elUserInterfacesValue = elUserInterfaces.getOptionalChildWithName("value");
                // A value with item children is left as is; an empty one is replaced.
                if (elUserInterfacesValue != null && elUserInterfacesValue.getChildren() != null)
                {
                    // no changes needed.
                    return false;
                }
                elProps.deleteChildWithName("userInterfaces");
                elUserInterfaces = null;
            }

            // create
            // value
            // item: eventStudio
            // item: queryStudio
            // item: reportStudio
            XMLElement elUserInterfacesValue = elProps.addChild((CMSOAPConstants.XMLNamespace) null, "userInterfaces", (CMSOAPConstants.XMLNamespace) null, (String) null).addChild((CMSOAPConstants.XMLNamespace) null, "value", (CMSOAPConstants.XMLNamespace) null, (String) null);

            String[] userInterfaces =
                new String[]{
                    "eventStudio",
                    "queryStudio",
                    "reportStudio" };

            for (int i = 0; i < userInterfaces.length; i++)
            {
                elUserInterfacesValue.addChild(
                    (CMSOAPConstants.XMLNamespace) null,
                    "item",
                    CMSOAPConstants.NS_BIBUS,
                    "uiComponentEnum",
                    userInterfaces[i]);
            }
            return false;
        }

    }

    private void addVersionInformation(Map<String, String> upgradeDataMap)
    {
        String editionVersion = CMServlet.getEdition().getName();
        // A null archive edition falls back to the server's edition name.
        String archiveVersion = (archiveEdition != null) ? archiveEdition.getName() : editionVersion;

        // Pass the source (archive) and target (current) edition names.
        upgradeDataMap.put("$VERSION_SOURCE", archiveVersion);
        upgradeDataMap.put("$VERSION_TARGET", editionVersion);
    }

    private CMUpgradePlugin getUpgradePlugin( CMPluginInfo pluginInfo )
    {
        // Returns the registered plugin only when it implements CMUpgradePlugin, else null.
        CMPlugin plugin = CMPluginManager.getInstance().getPlugin(pluginInfo.getPluginID());
        if( plugin != null )
        {
            if( plugin instanceof CMUpgradePlugin )
                return (CMUpgradePlugin) plugin;
        }
        return null;
    }
}
