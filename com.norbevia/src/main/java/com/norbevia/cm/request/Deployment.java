/*
 * Parses the options of a deployment request (export, import or option query) from an XML options
 * element into fields, and decides per object class how each object is deployed.
 * getDeploymentOptions walks the option items in document order, dispatches each by name to
 * getDeploymentOption, then applies validateAndSetDefaultOptions. emitDeploymentOptions writes the
 * same fields back as bus-typed XML, both for responses and, through setDeploymentIPF, for audit.
 * handle brackets the subclass's doAction: it claims the archive name in a set shared by all
 * instances, then releases the claim and clears the thread's DeploymentExecutionContext at the
 * end. classProcessed turns the options into one of the DEPLOY_ codes, picking tenant,
 * entire-content-store or package rules. addRunHistory records a history object for the run in the
 * store.
 */
package com.norbevia.cm.request;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.accman.jcam.crypto.misc.CryptoWrapper;
import com.norbevia.cm.connectors.MSConnector.DeploymentProgressThread;
import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.deployment.AncestorCache;
import com.norbevia.cm.deployment.DeploymentAccount;
import com.norbevia.cm.deployment.DeploymentAncestor;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.deployment.DeploymentHistory;
import com.norbevia.cm.deployment.DeploymentImportRule;
import com.norbevia.cm.deployment.DeploymentObjectInformation;
import com.norbevia.cm.deployment.PackageDeploymentInfo;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.plugin.Interface.CMDataSetPlugin;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPluginManager;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMDeploymentLog;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.collections.IntSet;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public abstract class Deployment extends RequestHandler
{
	/**
	 * Namespace declarations for the SOAP envelope, encoding, XML Schema, bus and cm prefixes,
	 * built as one attribute string. It starts with a space so it can follow an element name
	 * directly when response XML is built.
	 */
	protected final static String xmlPrefixes_ = " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
	                                             "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
	                                             "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
	                                             "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
	                                             "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" " +
	                                             "xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"";
	/**
	 * Fixed file names and paths used inside a deployment archive. The accounts, package and
	 * folder prefix constants carry no extension, unlike the full names, and FILE_EXTENSION
	 * supplies it.
	 */
	public static final String FILE_CONTENT                         = "content.xml";
	public static final String HOME_FOLDER_PATH                     = "/folder[@name=\"home\"]";
	protected final static String ELEM_REFERENCES                   = "references";
	protected final static String ELEM_NAMESPACEFORMAT              = "namespaceFormat";
	protected final static String FILE_EXPORTRECORD                 = "exportRecord.xml";
	protected final static String FILE_DATASOURCE                   = "dataSource.xml";
	protected final static String FILE_NAMESPACE                    = "namespace.xml";
	protected final static String FILE_RECIPIENTS                   = "recipients.xml";
	protected final static String FILE_CONTENTOBJ                   = "contentObj.xml";
	protected final static String FILE_FOLDERS                      = "folders.xml";
	protected final static String FILE_ALLCONFIGURATION             = "allConfiguration.xml";
	protected final static String FILE_ALLIMPORTDEPLOYMENTFOLDER    = "allImportDeploymentFolder.xml";
	protected final static String FILE_ALLEXPORTDEPLOYMENTFOLDER    = "allExportDeploymentFolder.xml";
	protected final static String FILE_ALLADMINFOLDER               = "allAdminFolder.xml";
	protected final static String FILE_ALLCAPABILITY                = "allCapability.xml";
	protected final static String FILE_ALLDIRECTORYCOGNOS           = "allDirectoryNorbevia.xml";
	protected final static String FILE_ALLDIRECTORYTENANTS          = "allDirectoryTenants.xml";
	protected final static String FILE_ALLPORTAL                    = "allPortal.xml";
	protected final static String FILE_ALLTRANSIENTSTATEFOLDER     = "allTransientStateFolder.xml";
	protected final static String FILE_ALLCATALOG                   = "allCatalog.xml";
	protected final static String FILE_ALLRESOURCES                 = "allResources.xml";
	protected final static String FILE_HOMEFOLDERS                  = "homeFolders.xml";
	protected final static String FILE_ACCOUNTSPREFIX               = "accounts";
	protected final static String FILE_PACKAGEPREFIX                = "package";
	protected final static String FILE_FOLDERPREFIX                 = "folder";
	protected final static String FILE_EXTENSION                    = ".xml";
	/**
	 * Exposed through getNumberOfObjectsDeployed and getNumberOfObjectsFailed; this class reads
	 * these counters but never changes them.
	 */
	protected int                 objectsReportCount_               = 0;
	protected int                 objectsFailed_                    = 0;
	/**
	 * Search paths that root the queries for the built-in namespace, for all tenants under the
	 * directory, and for the catalog.
	 */
	protected static final String norbeviaNamespaceSearchPath_        = "CAMID(\":\")";
	protected static final String allTenantsSearchPath_             = "/" + CMObjectClass.DIRECTORY + "/" + CMObjectClass.TENANTS;
	protected static final String allCatalogSearchPath_             = "/" + CMObjectClass.CATALOG;
	/**
	 * Copied from AdvancedSettings in the constructor. shouldClassBeIgnored and doClassProcessed
	 * use the two skip flags to drop output, graphic and page objects, either everywhere or only
	 * under an external namespace.
	 */
	protected boolean             skipUserReportOutput_             = false;
	protected boolean             skipAllReportOutput_              = false;
	protected boolean             tenantsDeploymentExcludePublicUserAccounts_ = false;
	protected boolean             userAccountsOnly_                 = false;
	protected boolean             deploymentLogging_                = false;
	/**
	 * Created and initialized together with the request object, so every instance carries its own
	 * deployment log.
	 */
	protected CMDeploymentLog     log_                              = new CMDeploymentLog();
	/**
	 * Mode flags, set outside this class, that change how options are read.
	 * isGetDeploymentOptions_ makes export paths be resolved against archive content instead of
	 * stored, and lets unknown tenant names through. isImport_ is passed to the tenant lookup.
	 */
	protected boolean             isExport_                         = false;
	protected boolean             isImport_                         = false;
	protected boolean             isGetDeploymentOptions_           = false;
	/**
	 * Holds no value in this class; the parsed options live in the individual fields below.
	 */
	protected CMDbStoreTypedNameValuePairArray deploymentOptions_   = null;
	/**
	 * Cleared by handle when any Throwable escapes doAction; nothing here sets it back to true.
	 */
	protected boolean             succeeded_                        = true;
	/**
	 * Null until an upgradeClasses option with at least one non-empty class name is read; callers
	 * must treat null as "no classes".
	 */
	protected List<String>        upgradeClassList_                 = null;
	protected boolean 		      isSync_ 							= true;
	/**
	 * Set by startDeploymentProgressThread only when the recording level is at least basic, so
	 * stopDeploymentProgressThread checks it for null.
	 */
	private DeploymentProgressThread deploymentProgress             = null;

	/**
	 * Conflict-resolution codes returned by classProcessed. Only DEPLOY_KEEP and DEPLOY_REPLACE
	 * can come from the request XML, through getKeepValue; the other codes arise only from the
	 * class rules below.
	 */
	public static final int DEPLOY_IGNORE = 0;
	public static final int DEPLOY_KEEP = 1;
	public static final int DEPLOY_REPLACE = 2;
	public static final int DEPLOY_UPDATE = 3;

	/**
	 * Null unless loadPlugin succeeds; it also stays null when CM_DISABLE_DATASET_PLUGIN is "true"
	 * or the class cannot be instantiated.
	 */
	protected CMDataSetPlugin dataSetPlugin_ = null;
	protected final static String DATASET_PLUGIN_NAME = "com.norbevia.xqe.util.datasets.DatasetUtil";

	public static final int DEPLOY_REPLACEDEFAULT = 4;
	public static final int DEPLOY_REPLACE_KEEPID = 5;
	public static final int DEPLOY_REPLACE_CLASSES = 6;
	public static final int DEPLOY_KEEP_WITH_DESCENDENTS = 7;
	
	/**
	 * Ordered recording levels: startDeploymentProgressThread compares them with >=, so the
	 * numeric order matters. validateAndSetDefaultOptions may raise the level to TRACE.
	 */
	public static final int RECORDING_LEVEL_MINIMAL = 0;
	public static final int RECORDING_LEVEL_BASIC = 1;
	public static final int RECORDING_LEVEL_REQUEST = 2;
	public static final int RECORDING_LEVEL_TRACE = 3;
	public static final int RECORDING_LEVEL_FULL = 4;

	protected int recordingLevel_ = RECORDING_LEVEL_BASIC;
	/**
	 * Option state filled by the getDeploymentOptionX parsers and read back by the emit methods.
	 * All five lists are created in the constructor, so they are empty rather than null when an
	 * option is absent.
	 */
	protected ArrayList<String> exportSearchPaths_;
	protected ArrayList<PackageDeploymentInfo> packages_;
	protected ArrayList<DeploymentAccount> accounts_;
	protected ArrayList<DeploymentObjectInformation> objInfoArray_;
	protected ArrayList<DeploymentImportRule> importRules_;
	/**
	 * Record which list-valued options appeared in the request. emitDeploymentOptions and
	 * emitDeploymentOptionInformationOrPackage use them to choose which sections to write.
	 */
	protected boolean deploymentOptionEnumInformation_ = false;
	protected boolean deploymentOptionEnumExport_ = false;
	protected boolean deploymentOptionEnumImport_ = false;
	protected boolean deploymentOptionEnumPackage_ = false;
	/**
	 * Must be read before the package option, because getDeploymentOptionPackage checks it while
	 * parsing and options are handled in document order.
	 */
	protected boolean upgradeArchiveOptions_ = false;
	/**
	 * Defaults to true, so an entire-store run replaces content unless entireContentStoreReplace
	 * is sent as false.
	 */
	protected boolean deploymentOptionEnumEntireCSReplace_ = true;
	/**
	 * Cache for getDefaultAncestor: the first call queries /content and every later call reuses
	 * the result.
	 */
	protected CMDbStoreAncestors defaultAncestor_ = null;

	/**
	 * Set from the archive option. handle claims this name in activeArchives_ before doAction
	 * runs, so it must be filled beforehand.
	 */
	protected String   archive_;
	protected boolean  archiveOverwrite_;
	protected boolean  packageSelect_ = true;
    protected boolean  preserveStoreIDs_ = false;
	protected boolean  objectPolicies_ = true;
	protected boolean  packageOutputs_;
	protected boolean  packageDatasetOutputs_;
	protected boolean  packageHistories_;
	protected boolean  packageSchedules_;
	protected boolean  namespaceSelect_;
	protected boolean  namespaceThirdParty_ = true;
	/**
	 * Conflict resolutions default to replace. getKeepValue can only yield DEPLOY_KEEP or
	 * DEPLOY_REPLACE for them, and stringKeepValue writes any non-keep code back as "replace".
	 */
	protected int      namespaceConflictResolution_ = DEPLOY_REPLACE;
	protected boolean  dataSourceSelect_;
	protected boolean  dataSourceSignonSelect_;
	protected int      dataSourceConflictResolution_ = DEPLOY_REPLACE;
	protected boolean  recipientsSelect_;
	protected int      recipientsConflictResolution_ = DEPLOY_REPLACE;
	protected boolean  takeOwnership_ = false;

	protected CMDbStoreLocalizedStringArray deploymentName_;
	protected CMDbStoreLocalizedStringArray deploymentDescription_;
	protected CMDbStoreLocalizedStringArray deploymentScreenTip_;

	protected int packageOutputsConflictResolution_ = DEPLOY_REPLACE;
	protected int packageDatasetOutputsConflictResolution_ = DEPLOY_REPLACE;
	protected int packageHistoriesConflictResolution_ = DEPLOY_REPLACE;
	protected int packageSchedulesConflictResolution_ = DEPLOY_REPLACE;
	protected int objectPoliciesConflictResolution_ = DEPLOY_REPLACE;
	protected int ownershipConflictResolution_ = DEPLOY_REPLACE;
	/**
	 * The one resolution that defaults to keep. It governs every class that the tenant rules do
	 * not fix explicitly.
	 */
	protected int tenantsContentConflictResolution_ = DEPLOY_KEEP;
	protected boolean entireContentStoreSelect_;
	protected boolean personalDataSelect_;
	/**
	 * Holds base64 text of the password after getDeploymentOptionPassword has re-encrypted it, not
	 * the password itself.
	 */
	protected byte[] archiveEncryptPassword_;
	protected DeploymentHistory deploymentHistory;
	/**
	 * Object IDs of the history object created by addRunHistory and of each of its ancestors up
	 * the tree.
	 */
	protected IntSet RunHistoryIDs_ = new IntSet();
	/**
	 * Captured once from the execution context at construction. getDefaultName uses it to pick a
	 * localized name.
	 */
	protected CMStringLocale userContentLocale;

	/**
	 * Static and synchronized, so it spans every deployment instance in the process. It holds the
	 * archive names currently claimed by a running handle, and a second claim on the same name
	 * fails.
	 */
	private static final Set<String> activeArchives_ = Collections.synchronizedSet(new HashSet<String>(50));
	/**
	 * True only while this instance holds its entry in activeArchives_. Because of it,
	 * unlockArchive never removes a claim that another instance made.
	 */
	private boolean archiveLocked_ = false;

	/**
	 * Account properties looked up by name once per instance.
	 */
	protected CMProperty ACCOUNT_USERID = CMObjectClass.ACCOUNT.getProperty("_userid");
	protected CMProperty ACCOUNT_FIRSTLOGONNAME = CMObjectClass.ACCOUNT.getProperty("_firstLogonName");

	/**
	 * The AdvancedSettings flags and the logging switch are sampled here once. A change to those
	 * settings during a run has no effect on this request.
	 */
	public Deployment(CMStore store)
	{
		super(store);
		log_.initialize();
		skipUserReportOutput_ = AdvancedSettings.DEPLOYMENTSKIPUSERREPORTOUTPUT;
		skipAllReportOutput_ = AdvancedSettings.DEPLOYMENTSKIPALLREPORTOUTPUT;
		tenantsDeploymentExcludePublicUserAccounts_ = AdvancedSettings.TENANTS_DEPLOYMENT_EXCLUDE_PUBLIC_USER_ACCOUNTS;
		userAccountsOnly_ = AdvancedSettings.DEPLOYMENTUSERACCOUNTSONLY;
		deploymentLogging_ = CMDeploymentLog.bDeploymentLogging_;
		exportSearchPaths_ = new ArrayList<String>();
		packages_ = new ArrayList<PackageDeploymentInfo>();
		accounts_ = new ArrayList<DeploymentAccount>();
		objInfoArray_ = new ArrayList<DeploymentObjectInformation>();
		importRules_ = new ArrayList<DeploymentImportRule>();
		this.userContentLocale = CMExecutionContext.get().getCurrentUserContentLocale();
	}

	/**
	 * Checks for cancellation between steps and turns a cancelled request into a
	 * cmRequestCancelled error.
	 */
	protected void assertRunning() throws CMException
	{
		if (isRequestCancelled()) {
			throw new CMException("cmRequestCancelled");
		}
	}

	/**
	 * Picks the entry of a localized string array for the locale stored at construction, not for
	 * whatever locale is current when this is called.
	 */
	protected String getDefaultName(CMLocalizedStringArray name)
	{
		return name.getDefault(this.userContentLocale);
	}

	/**
	 * Convenience overload with no archive content and no archive name. In get-options mode,
	 * export items then match no content entries, since getTheListOfContentFiles returns an empty
	 * list for a null document.
	 */
	public void getDeploymentOptions(XMLElement optionsXmlElm, boolean getArchive) throws CMException
	{
		getDeploymentOptions(optionsXmlElm, null, getArchive, null);
	}

	/**
	 * The options are handled only when the element is named "options" (in any case) and has
	 * children. Otherwise nothing is parsed, but the archive check and the defaults below still
	 * run.
	 */
	public void getDeploymentOptions(XMLElement optionsXmlElm, XMLDoc xmlDocContent, boolean getArchive, String archiveName) throws CMException
	{

		if (optionsXmlElm.name_.equalsIgnoreCase("options") && optionsXmlElm.hasChildren()) {
			for (Iterator i = optionsXmlElm.getChildren().iterator(); i.hasNext(); ) {
				XMLElement xmlElItem = (XMLElement)i.next();
				// Each item names its option in a child "name" element. Any failure while the
				// option is handled is rewrapped as cmFailReadDeployOption with that name, so the
				// caller sees which option was bad.
				String name = xmlElItem.getChildValueWithName("name");
				try {
					getDeploymentOption(name, xmlElItem, xmlDocContent, archiveName);
				} catch (Exception ex) {
					throw new CMException(ex, "cmFailReadDeployOption", new CMException.Parm[]{new CMException.Parm("Name", name)});
				}
			}
		}
		// Runs after all items have been read, so the archive option can appear anywhere in the
		// list.
		if (getArchive && archive_ == null) {
			throw new CMException("cmExpectedElementEmpty", new CMException.Parm("Name", "archive"));
		}

		// Perform default setting and some validations.
		validateAndSetDefaultOptions();
	}

	/**
	 * Claims the archive name for this instance. A null name claims nothing. A repeated call on an
	 * instance that already holds a claim returns without touching the set, even when the name is
	 * different.
	 */
	private void lockArchive(String archive) throws CMException
	{
		if (archive == null || archiveLocked_) {
			return;
		}

		// The flag records that this instance holds the claim, so a second call on the
		// same instance does not add the name again.
		if (!activeArchives_.add(archive)) {
			// Set.add returns false when the name is already present. That means another handle
			// still holds it, so the request is refused with cmDeploymentArchiveInUse.
			throw new CMException("cmDeploymentArchiveInUse", new CMException.Parm("Archive", archive));
		}
		archiveLocked_ = true;
	}

	/**
	 * Releases the claim only if this instance made it. Because of that, when lockArchive threw
	 * cmDeploymentArchiveInUse, the finally block in handle leaves the other request's entry in
	 * place.
	 */
	private void unlockArchive(String archive)
	{
		if (archive != null && archiveLocked_) {
			archiveLocked_ = false;
			activeArchives_.remove(archive);
		}
	}

	/**
	 * Sets the audit category. When setOptions is true, it also attaches the current options as
	 * XML to the audit record.
	 */
	protected void setDeploymentIPF(boolean setOptions)
	{
		CMExecutionContext currentContext = CMExecutionContext.get();
		currentContext.setIPFCategory("Audit.Admin.CM");
		if (setOptions)
		{
			// addBuffer_ is replaced by a fresh buffer while the options are emitted. The
			// collected XML is then taken as a string and the field reset to null, so later output
			// is not mixed with it.
			addBuffer_ = new StringBuffer();
				addBuffer_.append("<").append("deploymentOptions").append(XMLElement.getCMPrefixes()).append(">\r\n");
				// The empty tab prefix and the two false arguments leave out the upgrade classes
				// and the public tenant from the audit copy.
				emitDeploymentOptions("", "bus", false, false);
				emitEndElement("deploymentOptions");

			String deployOptionsXML = addBuffer_.toString();
			addBuffer_ = null;

			currentContext.addLevel3Parm(new CMException.Parm("Options", deployOptionsXML));
		}
	}

	/**
	 * Writes every option as one array of typed items. Indentation is built from the tabs
	 * argument, each nesting level adding one tab. The order is fixed: the three multilingual
	 * texts, then the information, package, export, import, upgrade-class and tenant sections when
	 * they apply, then the flat boolean and resolution options.
	 */
	protected void emitDeploymentOptions(String tabs, String bibusPrefix, boolean includeUpgradeClasses, boolean includePublicTenant)
	{
		String tabs2 = tabs   + "\t";
		String tabs3 = tabs2  + "\t";
		String tabs4 = tabs3  + "\t";
		String tabs5 = tabs4  + "\t";

		String stringPrefix = null;
		String stringName = null;
		String booleanPrefix = null;
		String booleanName = null;

		emit(tabs);
		emitArrayElement(getArrayElementName(), bibusPrefix, "deploymentOption",26);
		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionMultilingualString");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "deploymentName");
		// With no deployment name, an empty array element is still written, so the item always
		// carries a value element for the closing tag below.
		if (deploymentName_ != null)
		{
			emit(tabs3);
			emitArrayElement("value",bibusPrefix,"multilingualString", deploymentName_.getSize());
			for (int i=0; i < deploymentName_.getSize(); i++)
			{
				emit(tabs4);
				emitElement("item",bibusPrefix,"multilingualString");
				emit("\r\n");
				emit(tabs5);
				emit(deploymentName_.getXMLItemContent(i,null,0));
				emit("\r\n");
				emit(tabs4);
				emitEndElement("item");
			}
		}
		else
		{
			emit(tabs3);
			emitArrayElement("value",bibusPrefix,"multilingualString", 0);
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");

		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionMultilingualString");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "deploymentDescription");
		if (deploymentDescription_ != null)
		{
			emit(tabs3);
			emitArrayElement("value", bibusPrefix, "multilingualString", deploymentDescription_.getSize());
			for (int i=0; i < deploymentDescription_.getSize(); i++)
			{
				emit(tabs4);
				emitElement("item", bibusPrefix, "multilingualString");
				emit("\r\n");
				emit(tabs5);
				emit(deploymentDescription_.getXMLItemContent(i, null, 0));
				emit("\r\n");
				emit(tabs4);
				emitEndElement("item");
			}
		}
		else
		{
			emit(tabs3);
			emitArrayElement("value", bibusPrefix, "multilingualString", 0);
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");

		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionMultilingualString");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "deploymentScreenTip");
		if (deploymentScreenTip_ != null)
		{
			emit(tabs3);
			emitArrayElement("value", bibusPrefix, "multilingualString", deploymentScreenTip_.getSize());
			for (int i=0; i < deploymentScreenTip_.getSize(); i++)
			{
				emit(tabs4);
				emitElement("item", bibusPrefix, "multilingualString");
				emit("\r\n");
				emit(tabs5);
				emit(deploymentScreenTip_.getXMLItemContent(i, null, 0));
				emit("\r\n");
				emit(tabs4);
				emitEndElement("item");
			}
		}
		else
		{
			emit(tabs3);
			emitArrayElement("value", bibusPrefix, "multilingualString", 0);
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");

		// Writes at most one of the object-information or package sections;
		// emitDeploymentOptionInformationOrPackage decides which.
		emitDeploymentOptionInformationOrPackage(tabs2, bibusPrefix);

		// Export search paths are written only for a real export. In get-options mode the export
		// items were turned into objInfoArray_ entries instead, and those go out through the
		// information section.
		if (deploymentOptionEnumExport_ && !isGetDeploymentOptions_)
		{
			emitDeploymentOptionExportInfo(tabs2, bibusPrefix);
		}

		if (deploymentOptionEnumImport_)
		{
			emitDeploymentOptionImportRuleArray(tabs2, bibusPrefix);
		}

		if (includeUpgradeClasses)
		{
			emitDeploymentOptionUpgradeClasses(tabs2, tabs3, tabs4, bibusPrefix);
		}

		// Tenant options come from the thread's DeploymentExecutionContext, where
		// getDeploymentOptionTenants stored them, not from fields of this object.
		DeploymentExecutionContext deployContext = DeploymentExecutionContext.get();
		List<String> tenantIDStrList = deployContext.getTenantIDStrList();
		if (deployContext.isMultiTenantDeployment() && tenantIDStrList != null && !tenantIDStrList.isEmpty())
		{
			// The public tenant appears in the list as an empty string. This adds it to the list
			// object held by the context itself, so later readers of that list also see it.
			if (includePublicTenant && !tenantIDStrList.contains("")) {
				tenantIDStrList.add("");
			}

			emitDeploymentOptionTenants(tabs2, tabs3, tabs4, bibusPrefix, tenantIDStrList);
			emitDeployItemElement(tabs2, bibusPrefix, "tenantsContentConflictResolution", bibusPrefix,
			                      "conflictResolutionEnum", "deploymentOptionResolution",
								  stringKeepValue(tenantsContentConflictResolution_));
		}

		// Prefixes and type names for the flat options come from the shared property types, so the
		// emitted xsd string and boolean types match the rest of the service.
		stringPrefix  = CMPropertyTypes.XML_STRING.getNamespacePrefix();
		stringName = CMPropertyTypes.XML_STRING.getName();
		booleanPrefix = CMPropertyTypes.XML_BOOLEAN.getNamespacePrefix();
		booleanName = CMPropertyTypes.XML_BOOLEAN.getName();

		emitDeployItemElement(tabs2, bibusPrefix, "archive", stringPrefix, stringName,
		                      "deploymentOptionString", XMLUtils.escape(archive_));
		emitDeployItemElement(tabs2, bibusPrefix, "archiveOverwrite", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(archiveOverwrite_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(packageSelect_));
		emitDeployItemElement(tabs2, bibusPrefix, "entireContentStoreSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(entireContentStoreSelect_));
		emitDeployItemElement(tabs2, bibusPrefix, "entireContentStoreReplace", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(deploymentOptionEnumEntireCSReplace_));
		emitDeployItemElement(tabs2, bibusPrefix, "takeOwnership", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(takeOwnership_));
		emitDeployItemElement(tabs2, bibusPrefix, "ownershipConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(ownershipConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "objectPolicies", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(objectPolicies_));
		emitDeployItemElement(tabs2, bibusPrefix, "objectPoliciesConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(objectPoliciesConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageOutputs", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(packageOutputs_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageDatasetOutputs", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(packageDatasetOutputs_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageOutputsConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(packageOutputsConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageDatasetOutputsConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(packageDatasetOutputsConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageHistories", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(packageHistories_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageHistoriesConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(packageHistoriesConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageSchedules", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(packageSchedules_));
		emitDeployItemElement(tabs2, bibusPrefix, "packageSchedulesConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(packageSchedulesConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "personalDataSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(personalDataSelect_));
	    emitDeployItemElement(tabs2, bibusPrefix, "preserveStoreIDs", booleanPrefix, booleanName,
					"deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(preserveStoreIDs_));
		emitDeployItemElement(tabs2, bibusPrefix, "namespaceSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(namespaceSelect_));
		emitDeployItemElement(tabs2, bibusPrefix, "namespaceThirdParty", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(namespaceThirdParty_));
		emitDeployItemElement(tabs2, bibusPrefix, "namespaceConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(namespaceConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "dataSourceSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(dataSourceSelect_));
		emitDeployItemElement(tabs2, bibusPrefix, "dataSourceSignonSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(dataSourceSignonSelect_));
		emitDeployItemElement(tabs2, bibusPrefix, "dataSourceConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(dataSourceConflictResolution_));
		emitDeployItemElement(tabs2, bibusPrefix, "recipientsSelect", booleanPrefix, booleanName,
		                      "deploymentOptionBoolean", CMXMLUtils.getBooleanXMLValue(recipientsSelect_));
		emitDeployItemElement(tabs2, bibusPrefix, "recipientsConflictResolution", bibusPrefix,
		                      "conflictResolutionEnum", "deploymentOptionResolution",
							  stringKeepValue(recipientsConflictResolution_));

		// Runs after the flag has been emitted. From here on, signon selection is false whenever
		// data sources are not selected, so doClassProcessed ignores data source signons in that
		// case.
		if (!dataSourceSelect_)
		{
			dataSourceSignonSelect_ = false;
		}

		emit(tabs);
		emitEndElement(getArrayElementName());
	}

	/**
	 * For an entire-store selection nothing is written here. With an import or export option in
	 * get-options mode, the resolved object information is written. Otherwise, packages are
	 * written only when the package option was given and not turned into import rules by
	 * upgradeArchiveOptions_.
	 */
	private void emitDeploymentOptionInformationOrPackage(String tabs2, String bibusPrefix)
	{
		if (entireContentStoreSelect_) {
			return;
		}
		boolean hasOptImportOrExport =
			deploymentOptionEnumExport_ || deploymentOptionEnumImport_;
		if (hasOptImportOrExport && isGetDeploymentOptions_) {
			emitDeploymentObjectInformation(tabs2, bibusPrefix);
			return;
		}

		// For example, package items parsed with upgradeArchiveOptions_ set become objInfoArray_
		// entries and import rules, and they set the import flag. So in get-options mode they come
		// out through the information branch above, never through this one.
		boolean hasOptPackage = deploymentOptionEnumPackage_ && !upgradeArchiveOptions_;
		if (!hasOptImportOrExport && hasOptPackage) {
			emitPackageDeploymentInfo(tabs2, bibusPrefix);
			return;
		}
	}

	/**
	 * Lists the optional upgrade classes known to the plugin manager, not the ones the request
	 * selected in upgradeClassList_. When the manager returns null, the whole item is left out.
	 */
	private void emitDeploymentOptionUpgradeClasses(String tabs2, String tabs3, String tabs4, String bibusPrefix)
	{
		List<String> upgradeClasses = CMPluginManager.getInstance().getOptionalUpgradeClasses();
		if (upgradeClasses != null)
		{
			emit(tabs2);
			emitElement("item", bibusPrefix, "deploymentOptionClassEnumArray");
			emit("\r\n");
			emit(tabs3);
			emitElement("name", bibusPrefix, "deploymentOptionEnum", "upgradeClasses");
			emit(tabs3);
			emitArrayElement("value", bibusPrefix, "classEnum", upgradeClasses.size());
			for (int i=0; i < upgradeClasses.size(); i++)
			{
				emit(tabs4);
				emitElement("item", bibusPrefix, "classEnum");
				emit(upgradeClasses.get(i));
				emitEndElement("item");
			}
			emit(tabs3);
			emitEndElement("value");
			emit(tabs2);
			emitEndElement("item");
		}
	}

	/**
	 * Writes the tenant names as an xsd string array, in list order. The public tenant appears as
	 * an empty string item.
	 */
	private void emitDeploymentOptionTenants(String tabs2, String tabs3, String tabs4, String bibusPrefix, List<String> tenantIDStrList)
	{
		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionStringArray");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "tenants");
		emit(tabs3);
		emitArrayElement("value", "xsd", "string", tenantIDStrList.size());
		for (ListIterator<String> it=tenantIDStrList.listIterator(); it.hasNext();)
		{
			emit(tabs4);
			emitElement("item", "xsd", "string");
			emit(it.next());
			emitEndElement("item");
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");
	}

	/**
	 * Each stored export path is escaped and written as one single-object search path item, in the
	 * order the request gave them.
	 */
	private void emitDeploymentOptionExportInfo(String tabs2, String bibusPrefix)
	{
		String tabs3 = tabs2 + "\t";
		String tabs4 = tabs3 + "\t";

		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionSearchPathSingleObjectArray");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "export");
		emit(tabs3);
		emitArrayElement("value", bibusPrefix, "searchPathSingleObject", exportSearchPaths_.size());
		for(final String path : exportSearchPaths_)
		{
			emit(tabs4);
			emitElement("item", bibusPrefix, "searchPathSingleObject",
			            XMLUtils.escape(path));
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");
	}

	/**
	 * Writes one item per import rule with four parts: archive search path, disabled flag, target
	 * names (an empty array when none) and parent. Paths are XML-escaped. Multilingual items come
	 * from getXMLItemContent.
	 */
	private void emitDeploymentOptionImportRuleArray(String tabs2, String bibusPrefix)
	{
		String tabs3 = tabs2 + "\t";
		String tabs4 = tabs3 + "\t";
		String tabs5 = tabs4 + "\t";
		String tabs6 = tabs5 + "\t";
		String tabs7 = tabs6 + "\t";

		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionImportRuleArray");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "import");
		emit(tabs3);
		emitArrayElement("value", bibusPrefix, "deploymentImportRule", importRules_.size());
		for(ListIterator<DeploymentImportRule> iter = importRules_.listIterator(); iter.hasNext();)
		{
			DeploymentImportRule importRule = iter.next();
			emit(tabs4);
			emitElement("item", bibusPrefix, "deploymentImportRule");
			emit("\r\n");

			emit(tabs5);
			emitElement("archiveSearchPath", bibusPrefix, "searchPathSingleObject",
			            XMLUtils.escape(importRule.getArchiveSearchPath()));
			emit(tabs5);
			emitElement("disabled", 
			            CMPropertyTypes.XML_BOOLEAN.getNamespacePrefix(),
			            CMPropertyTypes.XML_BOOLEAN.getName(),
						CMXMLUtils.getBooleanXMLValue(importRule.isDisabled()));

			CMDbStoreLocalizedStringArray targetNames = importRule.getTargetNames();
			// Target names are optional when parsed, so a rule without them still gets an empty
			// name array, keeping the closing "name" tag below matched.
			if (targetNames == null)
			{
				emit(tabs5);
				emitArrayElement("name", bibusPrefix, "multilingualToken", 0);
			}
			else
			{
				emit(tabs5);
				emitArrayElement("name", bibusPrefix, "multilingualToken", targetNames.getSize());
				for (int i=0; i < targetNames.getSize(); i++)
				{
					emit(tabs6);
					emitElement("item", bibusPrefix, "multilingualToken");
					emit("\r\n");
					emit(tabs7);
					emit(targetNames.getXMLItemContent(i,null,0));
					emit("\r\n");
					emit(tabs6);
					emitEndElement("item");
				}
			}
			emit(tabs5);
			emitEndElement("name");

			emit(tabs5);
			emitElement("parent", bibusPrefix, "searchPathSingleObject",
			            XMLUtils.escape(importRule.getParent()));

			emit(tabs4);
			emitEndElement("item");
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");
	}

	/**
	 * Writes one item per resolved object: optional ancestors, default name, names, optional class
	 * and search path. Ancestors are present only for package and folder objects, as
	 * createDeploymentObjectInformation sets them.
	 */
	private void emitDeploymentObjectInformation(String tabs2, String bibusPrefix)
	{
		String tabs3 = tabs2 + "\t";
		String tabs4 = tabs3 + "\t";
		String tabs5 = tabs4 + "\t";
		String tabs6 = tabs5 + "\t";
		String tabs7 = tabs6 + "\t";

		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionObjectInformationArray");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "information");
		emit(tabs3);
		emitArrayElement("value", bibusPrefix, "deploymentObjectInformation", objInfoArray_.size());
		String stringPrefix  = CMPropertyTypes.XML_STRING.getNamespacePrefix();
		String stringName = CMPropertyTypes.XML_STRING.getName();
		String classEnumPrefix  = CMPropertyTypes.BIBUS_CLASSENUM.getNamespacePrefix();
		String classEnumName = CMPropertyTypes.BIBUS_CLASSENUM.getName();
		String ancestorInfoPrefix  = CMPropertyTypes.BIBUS_ANCESTORINFO.getNamespacePrefix();
		String ancestorInfoName = CMPropertyTypes.BIBUS_ANCESTORINFO.getName();
		for (ListIterator<DeploymentObjectInformation> iter = objInfoArray_.listIterator(); iter.hasNext();)
		{
			DeploymentObjectInformation objInfo = iter.next();
			emit(tabs4);
			emitElement("item", bibusPrefix, "deploymentObjectInformation");
			emit("\r\n");
			CMAncestors ancestors = objInfo.getAncestors();
			// Each ancestor is written as class, escaped search path and escaped title, taken by
			// index from the CMAncestors collection.
			if (ancestors != null)
			{
				emit(tabs5);
				emitArrayElement("ancestors", ancestorInfoPrefix, ancestorInfoName, ancestors.getSize());
				for (int i=0; i < ancestors.getSize(); i++)
				{
					emit(tabs6);
					emitElement("item", ancestorInfoPrefix, ancestorInfoName);
					emit("\r\n");

					emit(tabs7);
					emitElement("objectClass", classEnumPrefix, classEnumName, ancestors.getObjectClass(i));
					emit(tabs7);
					emitElement("searchPath", stringPrefix, stringName, XMLUtils.escape(ancestors.getSearchPath(i)));
					emit(tabs7);
					emitElement("title", stringPrefix, stringName, XMLUtils.escape(ancestors.getName(i)));
					emit(tabs6);
					emitEndElement("item");
				}
				emit(tabs5);
				emitEndElement("ancestors");
			}


			emit(tabs5);
			emitElement("defaultName", stringPrefix, stringName, XMLUtils.escape(objInfo.getDefaultName()));

			CMLocalizedStringArray name = objInfo.getName();
			if (name == null)
			{
				emit(tabs5);
				emitArrayElement("name", bibusPrefix, "multilingualToken", 0);
			}
			else
			{
				emit(tabs5);
				emitArrayElement("name", bibusPrefix, "multilingualToken", name.getSize());
				for (int i=0; i < name.getSize(); i++)
				{
					emit(tabs6);
					emitElement("item", bibusPrefix, "multilingualToken");
					emit("\r\n");
					emit(tabs7);
					emit(name.getXMLItemContent(i,null,0));
					emit("\r\n");
					emit(tabs6);
					emitEndElement("item");
				}
			}
			emit(tabs5);
			emitEndElement("name");

			String sObjectClass = objInfo.getObjectClass();
			// Entries built from upgraded package options carry a null class, so the objectClass
			// element is skipped for them.
			if (sObjectClass != null)
			{
				emit(tabs5);
				emitElement("objectClass", classEnumPrefix, classEnumName, sObjectClass);
			}
			emit(tabs5);
			emitElement("searchPath", bibusPrefix, "searchPathSingleObject",
			            XMLUtils.escape(objInfo.getSearchPath()));

			emit(tabs4);
			emitEndElement("item");
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");
	}

	/**
	 * Writes one item per package with source names, target names (each an empty array when
	 * absent) and the enabled flag.
	 */
	private void emitPackageDeploymentInfo(String tabs2, String bibusPrefix)
	{
		String tabs3 = tabs2 + "\t";
		String tabs4 = tabs3 + "\t";
		String tabs5 = tabs4 + "\t";
		String tabs6 = tabs5 + "\t";
		String tabs7 = tabs6 + "\t";

		emit(tabs2);
		emitElement("item", bibusPrefix, "deploymentOptionPackageInfo");
		emit("\r\n");
		emit(tabs3);
		emitElement("name", bibusPrefix, "deploymentOptionEnum", "package");
		emit(tabs3);
		emitArrayElement("value", bibusPrefix, "packageDeploymentInfo", packages_.size());
		String booleanPrefix = CMPropertyTypes.XML_BOOLEAN.getNamespacePrefix();
		String booleanName = CMPropertyTypes.XML_BOOLEAN.getName();
		for (ListIterator<PackageDeploymentInfo> iter = packages_.listIterator(); iter.hasNext();)
		{
			PackageDeploymentInfo packageInfo = iter.next();
			emit(tabs4);
			emitElement("item", bibusPrefix, "packageDeploymentInfo");
			emit("\r\n");
			if (packageInfo.sourceNames_ == null)
			{
				emit(tabs5);
				emitArrayElement("sourceName", bibusPrefix, "multilingualToken", 0);
			}
			else
			{
				emit(tabs5);
				emitArrayElement("sourceName", bibusPrefix, "multilingualToken", packageInfo.sourceNames_.getSize());
				for (int i=0; i < packageInfo.sourceNames_.getSize(); i++)
				{
					emit(tabs6);
					emitElement("item", bibusPrefix, "multilingualToken");
					emit("\r\n");
					emit(tabs7);
					emit(packageInfo.sourceNames_.getXMLItemContent(i,null,0));
					emit("\r\n");
					emit(tabs6);
					emitEndElement("item");
				}
			}
			emit(tabs5);
			emitEndElement("sourceName");

			if (packageInfo.targetNames_ == null)
			{
				emit(tabs5);
				emitArrayElement("targetName", bibusPrefix, "multilingualToken", 0);
			}
			else
			{
				emit(tabs5);
				emitArrayElement("targetName", bibusPrefix, "multilingualToken", packageInfo.targetNames_.getSize());
				for (int i=0; i < packageInfo.targetNames_.getSize(); i++)
				{
					emit(tabs6);
					emitElement("item", bibusPrefix, "multilingualToken");
					emit("\r\n");
					emit(tabs7);
					emit(packageInfo.targetNames_.getXMLItemContent(i,null,0));
					emit("\r\n");
					emit(tabs6);
					emitEndElement("item");
				}
			}
			emit(tabs5);
			emitEndElement("targetName");

			emit(tabs5);
			emitElement("enabled", booleanPrefix, booleanName,
						CMXMLUtils.getBooleanXMLValue(packageInfo.enabled_));
			emit(tabs4);
			emitEndElement("item");
		}
		emit(tabs3);
		emitEndElement("value");
		emit(tabs2);
		emitEndElement("item");
	}

	/**
	 * Writes the item, name, value and closing triple used for every flat option. The value text
	 * goes in as given, so callers must escape strings themselves, as the archive option does.
	 */
	private void emitDeployItemElement(String tabs, String bibusPrefix, String elementName,
	                                   String typePrefix, String type,
									   String deploymentOptType, String value)
	{
		emit(tabs); emitElement("item", bibusPrefix, deploymentOptType); emit("\r\n");
		 emit(tabs); emit("\t");
		 emitElement("name",bibusPrefix,"deploymentOptionEnum",elementName);
		 emit(tabs); emit("\t");
		 emitElement("value",
		             typePrefix,
		             type,
					 value);
		emit(tabs); emitEndElement("item");
	}

	/**
	 * Maps a resolution code back to the request vocabulary. Only DEPLOY_KEEP becomes "keep"; any
	 * other code, for example DEPLOY_UPDATE (3), is written as "replace".
	 */
	private String stringKeepValue(int resolution)
	{
		if (resolution == DEPLOY_KEEP) {
			return "keep";
		} else {
			return "replace";
		}
	}

	/**
	 * Reads an optional keep or replace child, ignoring case. For example, "Keep" gives
	 * DEPLOY_KEEP (1), an absent child gives defaultValue, and any other text throws
	 * cmBadAttrValue with the value and the child name.
	 */
	private int getKeepValue(XMLElement xmlElm, String attrName, int defaultValue)
		throws CMException
	{
		int returnValue = defaultValue;

		String value = xmlElm.getOptionalChildValueWithName(attrName);
		if (value != null) {
			if (value.equalsIgnoreCase("keep")) {
				returnValue = DEPLOY_KEEP;
			} else if (value.equalsIgnoreCase("replace")){
				returnValue = DEPLOY_REPLACE;
			} else {
				throw new CMException("cmBadAttrValue", new CMException.Parm("Value", value), new CMException.Parm("Attribute", attrName));
			}
		}

		return returnValue;
	}

	/**
	 * Same pattern for recording levels. For example, "TRACE" gives RECORDING_LEVEL_TRACE (3), an
	 * absent child gives defaultValue, and an unknown word throws cmBadAttrValue.
	 */
	private int getRecordingLevel(XMLElement xmlElm, String attrName, int defaultValue)
		throws CMException
	{
		int returnValue = defaultValue;

		String value = xmlElm.getOptionalChildValueWithName(attrName);
		if (value != null) {
			if (value.equalsIgnoreCase("minimal")) {
				returnValue = RECORDING_LEVEL_MINIMAL;
			} else if (value.equalsIgnoreCase("basic")){
				returnValue = RECORDING_LEVEL_BASIC;
			} else if (value.equalsIgnoreCase("request")){
				returnValue = RECORDING_LEVEL_REQUEST;
			} else if (value.equalsIgnoreCase("trace")){
				returnValue = RECORDING_LEVEL_TRACE;
			} else if (value.equalsIgnoreCase("full")){
				returnValue = RECORDING_LEVEL_FULL;
			} else {
				throw new CMException("cmBadAttrValue", new CMException.Parm("Value", value), new CMException.Parm("Attribute", attrName));
			}
		}

		return returnValue;
	}

	/**
	 * Returns the configured deployment folder and creates it when it does not exist. mkdir
	 * creates one level only, so a missing parent directory ends in cmNoDepolymentFolder rather
	 * than a created path.
	 */
	public static File getDeploymentFolder() throws CMException
	{
		File file;

		file = new File(ConfigurationFactory.getConfig().getDeploymentFolder());
		if (!file.exists())
		{
			try
			{
				if(!file.mkdir())
				{
					throw new CMException("cmNoDepolymentFolder", new CMException.Parm("Folder", file.getPath()));
				}
			}
			catch (SecurityException ex)
			{
				throw new CMException(ex, "cmNoDepolymentFolder", new CMException.Parm[]{new CMException.Parm("Folder", file.getPath())});
			}
		}
		return file;
	}

	/**
	 * Creates the history object for this run under the runnable object and records its ID and its
	 * ancestors' IDs. It then applies the runnable object's history retention rule, all in one
	 * store transaction. Locks are released and requested again around the work, and released once
	 * more at the end.
	 */
	protected void addRunHistory() throws CMException
	{
		if (CMIndicationGlobals.bDEP_Info_isEnabled) CMIndications.CMTrace("cmDeployAddHistory");

		CMStoreQueryResults results = null;
		CMStoreQueryResults addResult = null;

		try
		{
		    // Drops any locks already held, then asks again for the runnable object's locks under
		    // usage flag 11. The clear call makes the path request fresh locks instead of assuming
		    // earlier ones are still held.
		    lockMgr_.releaseLocks();
		    runnableObjStorePath_.clearLocksHaveBeenObtained();
		    runnableObjStorePath_.setLockManagerUsageFlag(11);
		    lockMgr_.requestLocks(runnableObjStorePath_);

			ArrayList<CMProperty>propNames = new ArrayList<CMProperty>();
			ArrayList<Object>propValues = new ArrayList<Object>();

			String now = CMDateUtils.getIsoDate();

			propNames.add(CMProperty.ACTUALEXECUTIONTIME);
			propValues.add(now);

			propNames.add(CMProperty.REQUESTEDEXECUTIONTIME);
			propValues.add(now);

			propNames.add(CMProperty.USER);
			CMDbStoreBaseClassArray ownerBaseClassArray = new CMDbStoreBaseClassArray();
			// The owner reference is built from the current user's CAMID, normalized against the
			// store, and stored as a one-element array in the user property.
			String ownerPathString = new String("CAMID(\"" + CMExecutionContext.get().getCurrentUser() + "\")");
			CMStoreXPath objectContext = (CMStoreXPath)CMStoreXPath.parse(ownerPathString);
            CMObjectReference objRef = CMCAMIDHelper.normalizeSecurityReference(
                    this.store_, objectContext, false, true, true, true);
            ownerBaseClassArray.add(objRef);
            propValues.add(ownerBaseClassArray);

			// Everything from the insert to the retention rule happens inside this transaction.
			// The finally block rolls it back if the commit was never reached.
			store_.beginTransaction();
			// on a name clash, retry with a fresh timestamp as the name
			String name = now;
			// The history is named by the current ISO timestamp. On a duplicate name the loop
			// takes a new timestamp and tries again until an insert succeeds. A missing runnable
			// object ends the loop with cmDeployObjNotExist.
			while (addResult == null)
			{
				try
				{
					addResult = store_.addObject(runnableObjStorePath_, new CMDbStoreString(name), CMObjectClass.HISTORY, propNames, propValues);
				}
				catch (CMStoreDuplicateObject ex)
				{
					// continue
				}
				catch (CMStoreObjectNotFound ex)
				{
					throw new CMException("cmDeployObjNotExist", new CMException.Parm("Name", runnableObjStorePath_.getOriginalPath()));
				}
				if (addResult == null)
				{
					name = CMDateUtils.getIsoDate();
				}
			}

			// The insert result is advanced once to its single row to read the new object's search
			// path and ID, then released early. The finally block checks it again for null.
			addResult.next();

			CMStorePath query = new CMStoreXPath(addResult.getSearchPath());

			RunHistoryIDs_.add(addResult.getObjectID());

			addResult.release();

			// Queried again with write permission to get the stored search path. That path drives
			// the DeploymentHistory created for this run.
			results = store_.executeQuery(query, null, null, CMStore.OP_QUERY, CMStore.PERM_WRITE, null);
			if (results.next()) {
				spRunHistory_ = results.getSearchPath();
				spRunHistoryStorePath_ = CMStoreXPath.parse(spRunHistory_);
				deploymentHistory = new DeploymentHistory(this, spRunHistory_, isExport_);

			    //Walk up the tree and collect all of the run history obj IDs.
			    String parentStrPath = results.getParentSearchPath();
			    CMStorePath parentPath = new CMStoreXPath(parentStrPath);
			    // Climbs parent by parent, adding each ancestor's ID, and stops once the path has
			    // one step or fewer, or when a parent query returns no row. Each step releases the
			    // previous result before the next query.
			    while ((parentPath != null) && (parentPath.size() > 1)){
			        	//Find the object and add its ID to the list.
						results.release();
						results = null;
						results = store_.executeQuery(parentPath, null, null, CMStore.OP_QUERY, CMStore.PERM_WRITE, null);
						if (results.next()) {
							RunHistoryIDs_.add(results.getObjectID());
							//Set up for the next loop to walk up to the next
							//parent.
			                parentStrPath = results.getParentSearchPath();
			                parentPath = new CMStoreXPath(parentStrPath);
			        }
			    	else {
			    		parentPath = null;
			    	}										
			    }
			}

			// When the runnable object has a retention rule for histories, it is applied now, so
			// older histories may be removed in the same transaction. A failure there becomes
			// cmRetentionFailed.
			CMRetentionRuleArray rules = (CMRetentionRuleArray)CMQueryUtils.getProp(store_, runnableObjStorePath_, CMProperty.RETENTIONS);
			if (rules != null) {
				try
				{
					CMRetentionRule rule = rules.getRule(CMObjectClass.HISTORY);
					if (rule != null)
					{
						executeRetentionRule(store_, rule, runnableObjStorePath_.getOriginalPath(), -1);
					}
				}
				catch (CMException ex)
				{
					throw new CMException(ex, "cmRetentionFailed");
				}
			}

			store_.commitTransaction();
		}
		finally
		{
			if (results != null) {
				results.release();
			}
			if (addResult != null) {
				addResult.release();
			}
			// After a commit the store is no longer in a transaction, so this rollback only
			// happens on the failure path, and errors from the rollback itself are swallowed.
			if (store_.inTransaction())
			{
				try
				{
					store_.rollbackTransaction();
				}
				catch (Exception ex)
				{
				}
			}
			lockMgr_.releaseLocks();
			runnableObjStorePath_.clearLocksHaveBeenObtained();
		}
	}

	/**
	 * Returns the DEPLOY_ code for one object class. A null or obsolete class gives 0
	 * (DEPLOY_IGNORE). Otherwise the multi-tenant rules win over the entire-store rules, which win
	 * over the package rules; parentClass is used only by the package rules.
	 */
	protected int classProcessed(CMObjectClass objectClass, DeploymentContext context, CMObjectClass parentClass)
	{
		if (objectClass == null || objectClass.isObsolete()) {
			return 0;
		}

		if (DeploymentExecutionContext.get().isMultiTenantDeployment()) {
			return doClassProcessedTenants(objectClass, context);
		}

		if (entireContentStoreSelect_ == true) {
			return doClassProcessedEntireContentStore(objectClass, context);
		}

		return doClassProcessed(objectClass, context, parentClass);
	}

	/**
	 * Classes listed here are replaced as a whole instead of merged. In tenant mode they take the
	 * tenant resolution, and in package mode they give DEPLOY_REPLACE.
	 */
	private boolean shouldClassBeReplaced (CMObjectClass objectClass)
	{
		if ((objectClass == CMObjectClass.DASHBOARD) ||
		    (objectClass == CMObjectClass.JOBSTEPDEFINITION) ||
		    (objectClass == CMObjectClass.AGENTDEFINITION) ||
		    (objectClass == CMObjectClass.BASEMODULE) ||
		    (objectClass == CMObjectClass.MODULE) ||
		    (objectClass == CMObjectClass.AGENTDEFINITIONVIEW)
		   ){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ignore rules shared by the tenant and entire-store paths. Output, graphic and page objects
	 * are dropped under the skip settings. Sessions, caches, report metadata and deployment
	 * details are always dropped, and runtime state except under an external namespace. Histories
	 * are dropped only in the admin folder context.
	 */
	private boolean shouldClassBeIgnored(CMObjectClass objectClass, DeploymentContext context)
	{
		if (((objectClass == CMObjectClass.OUTPUT) ||
		     (objectClass == CMObjectClass.GRAPHIC) ||
		     (objectClass == CMObjectClass.PAGE)
		    ) && (skipAllReportOutput_ || ((context == DeploymentContext.ExternalNamespace) && skipUserReportOutput_))) {
			return true;
		} else if ((objectClass == CMObjectClass.SESSION) ||
		           (objectClass == CMObjectClass.CACHEOUTPUT) ||
		           (objectClass == CMObjectClass.REPORTCACHE) ||
		           (objectClass == CMObjectClass.REPORTMETADATA) ||
		           (objectClass == CMObjectClass.REPORTMETADATACACHE) ||
		           ((objectClass == CMObjectClass.RUNTIMESTATE) && (context != DeploymentContext.ExternalNamespace))
		          ){
			return true;
		} else if (objectClass == CMObjectClass.DEPLOYMENTDETAIL) {
			return true;
		} else if ((objectClass == CMObjectClass.HISTORY) ||
		           (objectClass == CMObjectClass.HISTORYDETAIL) ||
		           (objectClass == CMObjectClass.HISTORYDETAILREQUESTARGUMENTS)
		          ){
			if (context == DeploymentContext.AdminFolder) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Configuration classes that a configuration import leaves alone unless configuration is
	 * included. Two of them are matched by class name rather than by constant.
	 */
	private boolean isIgnorableConfigurationClass(CMObjectClass objectClass)
	{
		 return (objectClass == CMObjectClass.CONFIGURATIONFOLDER)   ||
				(objectClass == CMObjectClass.DISPATCHER)            ||
				(objectClass == CMObjectClass.ARCHIVELOCATION)       ||
				(objectClass == CMObjectClass.ALIASROOT)             ||
				(objectClass.getName().equals("aliasLocation"))      ||
				(objectClass.getName().equals("systemMetricThresholds"));
	}

	/**
	 * Tenant rules, checked in order: ignorable classes, whole-replace classes, accounts, job
	 * definitions, then configuration classes on import. For example, with
	 * tenantsContentConflictResolution_ = DEPLOY_REPLACE a job definition gives
	 * DEPLOY_REPLACE_CLASSES (6); with DEPLOY_KEEP it gives DEPLOY_KEEP (1).
	 */
	private int doClassProcessedTenants(CMObjectClass objectClass, DeploymentContext context) {
		if (shouldClassBeIgnored(objectClass, context))
		{
			return DEPLOY_IGNORE;
		}
		else if (shouldClassBeReplaced(objectClass))
		{
			return tenantsContentConflictResolution_;
		}
		else if (objectClass == CMObjectClass.ACCOUNT && context != DeploymentContext.Configuration) {
			return (personalDataSelect_) ? DEPLOY_UPDATE : DEPLOY_IGNORE;
		} else if (objectClass == CMObjectClass.JOBDEFINITION) {
			// Job definitions never receive the plain replace code here: replace becomes class
			// replacement, and anything else becomes keep.
			return (tenantsContentConflictResolution_ == DEPLOY_REPLACE) ? DEPLOY_REPLACE_CLASSES : DEPLOY_KEEP;
        } else if (context == DeploymentContext.Configuration &&
                  (this instanceof importRequest)) {
		    if (objectClass == CMObjectClass.CONFIGURATION) {
	            return DEPLOY_KEEP;
	        } else if (isIgnorableConfigurationClass(objectClass)) {
	            return DEPLOY_IGNORE;
	        }
		}
		// Any class not caught above is updated when the tenant resolution is replace, and kept
		// otherwise.
		return (tenantsContentConflictResolution_ == DEPLOY_REPLACE) ? DEPLOY_UPDATE : DEPLOY_KEEP;
	}

	/**
	 * Entire-store rules. The order matters because a class can match several tests. For example,
	 * a folder under an external namespace gives DEPLOY_REPLACEDEFAULT only when
	 * entireContentStoreReplace is true. Otherwise it falls through to the final return and gives
	 * DEPLOY_UPDATE.
	 */
	private int doClassProcessedEntireContentStore(CMObjectClass objectClass, DeploymentContext context) {
		if (shouldClassBeIgnored(objectClass, context)) {
			return DEPLOY_IGNORE;
		}
		// On a configuration import, the configuration root and the ignorable configuration
		// classes are updated only when the advanced setting includes configuration. Otherwise the
		// root is kept and the others are ignored.
		if (context == DeploymentContext.Configuration &&
	        (this instanceof importRequest)) {
		    if (objectClass == CMObjectClass.CONFIGURATION) {
		    	return AdvancedSettings.DEPLOYMENTINCLUDECONFIGURATION? DEPLOY_UPDATE : DEPLOY_KEEP;
	        } else if (isIgnorableConfigurationClass(objectClass)) {
	        	return AdvancedSettings.DEPLOYMENTINCLUDECONFIGURATION? DEPLOY_UPDATE : DEPLOY_IGNORE;
	        }
		}
		if (objectClass == CMObjectClass.ACCOUNT && context != DeploymentContext.Configuration) {
			return (personalDataSelect_) ? DEPLOY_UPDATE : DEPLOY_IGNORE;
		}
		else if (objectClass == CMObjectClass.NAMESPACE) {
			return DEPLOY_UPDATE;
		} else if (objectClass == CMObjectClass.FOLDER || objectClass == CMObjectClass.MRUFOLDER || objectClass == CMObjectClass.SUBSCRIPTIONFOLDER) {
			if (context == DeploymentContext.NorbeviaNamespace) {
				return DEPLOY_REPLACE;
			}
			else if (context == DeploymentContext.ExternalNamespace && deploymentOptionEnumEntireCSReplace_) {
				return DEPLOY_REPLACEDEFAULT;
			}
		}
		else if (objectClass == CMObjectClass.CAPABILITY ||
			objectClass == CMObjectClass.SECUREDFUNCTION ||
			objectClass == CMObjectClass.DIRECTORY ||
			objectClass == CMObjectClass.NAMESPACEFOLDER ||
			objectClass == CMObjectClass.PORTAL ||
			objectClass == CMObjectClass.PORTALPACKAGE ||
			objectClass == CMObjectClass.PORTALSKINFOLDER ||
			objectClass == CMObjectClass.PORTLETFOLDER ||
			objectClass == CMObjectClass.PORTLETPRODUCER ||
			objectClass == CMObjectClass.PORTLET ||
			objectClass == CMObjectClass.PAGELETFOLDER ||
			objectClass == CMObjectClass.PAGELET ||
			objectClass == CMObjectClass.PAGELETINSTANCE ||
		       	objectClass == CMObjectClass.PORTLETINSTANCE ||
		       	objectClass == CMObjectClass.CATALOG ||
		       	objectClass == CMObjectClass.RESOURCEFOLDER) {
			// Directory, capability, portal and catalog-type classes are always merged by update,
			// whatever the replace option says.
			return DEPLOY_UPDATE;
		}
        else if (objectClass == CMObjectClass.ROLE ||
                 objectClass == CMObjectClass.GROUP) {
            // Roles and groups are replaced but keep their IDs.
            return DEPLOY_REPLACE_KEEPID;
        }


		// Top-level containers use replace-default when replacing, and update otherwise.
		// Everything else left falls to the plain replace-or-update choice below.
		if (objectClass == CMObjectClass.CONTENT ||
		    objectClass == CMObjectClass.ADMINFOLDER ||
		    objectClass == CMObjectClass.TRANSIENTSTATEFOLDER ||
		    objectClass == CMObjectClass.CATALOG) {
			return (deploymentOptionEnumEntireCSReplace_) ? DEPLOY_REPLACEDEFAULT : DEPLOY_UPDATE;
		}

		return (deploymentOptionEnumEntireCSReplace_) ? DEPLOY_REPLACE : DEPLOY_UPDATE;
	}

	/**
	 * Fallback used for outputs and for report versions with no parent class. Report outputs take
	 * priority over dataset outputs; when neither is selected, the result is ignore.
	 */
	private int defaultReportVersionAndOutputRule() {
		if (packageOutputs_) {
			return packageOutputsConflictResolution_;
		} else if (packageDatasetOutputs_) {
			return packageDatasetOutputsConflictResolution_;
		}
		return DEPLOY_IGNORE;
	}

	/**
	 * For example, with packageOutputs_ false and packageDatasetOutputs_ true at DEPLOY_KEEP, a
	 * report version under a DATASET2 gives 1, one under any other parent gives 0, and one with no
	 * parent gives 1 through the fallback.
	 */
	private int reportVersionRule(CMObjectClass parentClass) {
		if (parentClass != null) {
			if  (parentClass == CMObjectClass.DATASET2 ||
			     parentClass == CMObjectClass.UPLOADEDFILE) {
				return (packageDatasetOutputs_) ? packageDatasetOutputsConflictResolution_ : DEPLOY_IGNORE;
			}
			return (packageOutputs_) ? packageOutputsConflictResolution_ : DEPLOY_IGNORE;
		} else {
			return defaultReportVersionAndOutputRule();
		}
	}

	/**
	 * Package rules: each class follows the selection flag and resolution of its option group, and
	 * an unselected group gives DEPLOY_IGNORE. Classes not named anywhere are replaced when
	 * shouldClassBeReplaced says so and updated otherwise.
	 */
	private int doClassProcessed(CMObjectClass objectClass, DeploymentContext context, CMObjectClass parentClass) {

		if ((objectClass == CMObjectClass.REPORTVERSION) ||
		   (objectClass == CMObjectClass.SQL)) {
			return reportVersionRule(parentClass);
		} else if (objectClass == CMObjectClass.OUTPUT) {
			if (skipAllReportOutput_) {
				return DEPLOY_IGNORE;
			} else {
				return defaultReportVersionAndOutputRule();
			}
		} else if ((objectClass == CMObjectClass.GRAPHIC) ||
		   (objectClass == CMObjectClass.PAGE)) {
			if (skipAllReportOutput_) {
				return DEPLOY_IGNORE;
			} else {
				return (packageOutputs_) ? DEPLOY_REPLACE : DEPLOY_IGNORE;
			}
		} else if (objectClass == CMObjectClass.GENERICDOCUMENT) {
			return DEPLOY_KEEP;
		} else if (objectClass == CMObjectClass.HISTORY) {
			return (packageHistories_) ? packageHistoriesConflictResolution_ : DEPLOY_IGNORE;
		} else if (objectClass == CMObjectClass.SCHEDULE) {
			return (packageSchedules_) ? packageSchedulesConflictResolution_ : DEPLOY_IGNORE;
		} else if (objectClass == CMObjectClass.JOBDEFINITION) {
			return DEPLOY_REPLACE_CLASSES;
		} else if ((objectClass == CMObjectClass.DATASOURCE) ||
		           (objectClass == CMObjectClass.DATASOURCECONNECTION) ||
		           (objectClass == CMObjectClass.DATASOURCENAMEBINDING) ||
		           (objectClass == CMObjectClass.DATASOURCESCHEMA)) {
			return (dataSourceSelect_) ? dataSourceConflictResolution_ : DEPLOY_IGNORE;
		} else if ((objectClass == CMObjectClass.ROLAPDATASOURCE) ||
		           (objectClass == CMObjectClass.ROLAPVIRTUALDATASOURCE)) {
			// Relational OLAP data sources turn a keep resolution into keep-with-descendants. For
			// example, dataSourceSelect_ true with keep gives 7 instead of 1.
			int result = (dataSourceSelect_) ? dataSourceConflictResolution_ : DEPLOY_IGNORE;
			if (result == DEPLOY_KEEP) {
				result = DEPLOY_KEEP_WITH_DESCENDENTS;
			}
			return result;
		} else if (objectClass == CMObjectClass.DATASOURCESIGNON) {
			return (dataSourceSignonSelect_) ? dataSourceConflictResolution_ : DEPLOY_IGNORE;
		} else if ((objectClass == CMObjectClass.DISTRIBUTIONLIST) ||
				(objectClass == CMObjectClass.CONTACT)) {
			return (recipientsSelect_) ? recipientsConflictResolution_ : DEPLOY_IGNORE;
		} else if ((objectClass == CMObjectClass.ROLE) ||
		           (objectClass == CMObjectClass.GROUP)) {
			// Roles and groups follow the namespace options: replace becomes DEPLOY_REPLACE_KEEPID
			// (5), keep stays keep, and an unselected namespace ignores them.
			if (namespaceSelect_ == true) {
				if (namespaceConflictResolution_ == DEPLOY_REPLACE) {
					return DEPLOY_REPLACE_KEEPID;
				} else {
					return namespaceConflictResolution_; 
				}
			} else {
				return DEPLOY_IGNORE;
			}
		} else if ((objectClass == CMObjectClass.CACHEOUTPUT) ||
		           (objectClass == CMObjectClass.REPORTCACHE) ||
		           (objectClass == CMObjectClass.REPORTMETADATA) ||
		           (objectClass == CMObjectClass.REPORTMETADATACACHE) ||
		           ((objectClass == CMObjectClass.RUNTIMESTATE) && (context != DeploymentContext.ExternalNamespace))
		          ){
			return DEPLOY_IGNORE;
		} else if (shouldClassBeReplaced(objectClass)) {
			return DEPLOY_REPLACE;
		} else {
			return DEPLOY_UPDATE;
		}

	}

	/**
	 * Returns null for every class except job definitions. For those, it returns job step
	 * definitions plus histories when histories are packaged with the replace resolution. Callers
	 * must handle the null.
	 */
	protected ArrayList<CMObjectClass> getClassesToRemoveChildrenOf(CMObjectClass objectClass)
	{
		ArrayList<CMObjectClass> classesToRemove = null;
		if (objectClass == CMObjectClass.JOBDEFINITION) {
			classesToRemove = new ArrayList<CMObjectClass>();
			classesToRemove.add(CMObjectClass.JOBSTEPDEFINITION);

			if (packageHistories_ && (packageHistoriesConflictResolution_ == DEPLOY_REPLACE)) {
				classesToRemove.add(CMObjectClass.HISTORY);
			}
		}

		return classesToRemove;
	}

	/**
	 * Filters out the two built-in CAMID groups by exact string match. Any other path, CAMID or
	 * not, is deployed; a differently spelled variant of these two would pass.
	 */
	protected static boolean deployObjectWithPath(String strPath)
	{
		if (strPath.startsWith("CAMID(")) {
			if (strPath.equals("CAMID(\"::Everyone\")") ||
			    strPath.equals("CAMID(\"::All Authenticated Users\")")) {
				return false;
			}
	    }
		return true;
	}



	/**
	 * Reads the advanced property each time it is called. Only a case-insensitive "true" disables
	 * the plugin; a missing value keeps it enabled.
	 */
	private boolean disableDataSetPlugin()
	{
		boolean disable = false;

		String disableDatasetPlugin = ConfigurationFactory.getConfig().getConfigAdvancedProp("CM_DISABLE_DATASET_PLUGIN");
		if (disableDatasetPlugin != null && disableDatasetPlugin.equalsIgnoreCase("true")) {
			disable = true;
		}

		return disable;
	}

	/**
	 * Loads the dataset plugin by class name through reflection. A failure does not stop the
	 * request: it is recorded as a failed root detail in the run history when one exists, and
	 * dataSetPlugin_ stays null.
	 */
	protected void loadPlugin(String pluginName)
	{
		if (disableDataSetPlugin() == true) {
			return;
		}

		try {
			Class<?> cls = Class.forName(pluginName);
			dataSetPlugin_ = (CMDataSetPlugin)cls.newInstance();
		}
		catch (Exception ex) {
			CMException e = new CMException("cmErrLoadingPlugin", new CMException.Parm("Class", pluginName));
			if (deploymentHistory != null) {
				deploymentHistory.updateRunHistory(false);
				deploymentHistory.addRootDetail(e);
			}
		}
	}

	/**
	 * Runs one deployment request. It takes the store from the execution context, turns off
	 * invalid-containment repair for the duration, claims the archive, and calls the response
	 * header, namespace, action and trailer hooks in that order.
	 */
	@Override
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		boolean rc = false;
		store_ = CMExecutionContext.get().getStore();
		// The previous setting is kept so the finally block can restore it, whether the action
		// succeeds or throws.
		boolean originalState = CMExecutionContext.get().setRepairInvalidContainment(false);

		XMLElement xmlEl = getRootElement();

		try
		{
			// The claim is made inside the try. An archive-in-use refusal is therefore also marked
			// as a failure in the run history, when one exists, before it is rethrown.
			lockArchive(archive_);
			setResponseHeader();
			setNamespace();
			rc = doAction(xmlEl, "\t\t");
			setResponseTrailer();
		}
		catch (Throwable er)
		{
			// Any Throwable, including errors, marks the run failed and is written to the history.
			// CMExceptions pass through unchanged; anything else is wrapped as cmUnexpectedError.
			succeeded_ = false;
			if (deploymentHistory != null)
			{
				deploymentHistory.updateRunHistory(false);
				deploymentHistory.addRootDetail(er);
			}
			if (er instanceof CMException)
			{
				throw (CMException)er;
			}
			throw new CMException(er, "cmUnexpectedError");
		}
		finally
		{
			// Clear CM deployment execution context
			DeploymentExecutionContext.clear();
			// Restored after the deployment context is cleared. The archive claim is released
			// last, so no other request can take the archive before this one is fully finished.
			CMExecutionContext.get().setRepairInvalidContainment(originalState);
			unlockArchive(archive_);
		}

		return rc;
	}

	/**
	 * Convenience overload with no archive content or archive name.
	 */
	protected void getDeploymentOption(String name, XMLElement xmlElItem) throws CMException, CAMCryptoException, Exception
	{
		getDeploymentOption(name, xmlElItem, null, null);
	}

	/**
	 * Dispatches on the option name, ignoring case. A null name is skipped, and so is any name not
	 * listed here. The decryptImportArchive option is accepted and has no effect.
	 */
	protected void getDeploymentOption(String name, XMLElement xmlElItem, XMLDoc xmlDocContent, String archiveName) throws CMException, CAMCryptoException, Exception
	{
		if (name == null) {
			return;
		}
		if (name.equalsIgnoreCase("deploymentName")) {
			deploymentName_ = readMLString(xmlElItem, "value", false, true);
		} else if (name.equalsIgnoreCase("deploymentDescription")) {
			deploymentDescription_ = readMLString(xmlElItem, "value", false, true);
		} else if (name.equalsIgnoreCase("deploymentScreenTip")) {
			deploymentScreenTip_ = readMLString(xmlElItem, "value", false, true);
		} else if (name.equalsIgnoreCase("upgradeArchiveOptions")) {
			// Boolean options read their "value" child with a per-option default used when the
			// child is absent. The defaults do not always match the field initializers. For
			// example, objectPolicies_ starts as true but becomes false if the option is sent
			// without a value.
			upgradeArchiveOptions_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("package")) {
			deploymentOptionEnumPackage_ = true;
			getDeploymentOptionPackage(xmlElItem);
		} else if (name.equalsIgnoreCase("entireContentStoreReplace")) {
			deploymentOptionEnumEntireCSReplace_ = xmlElItem.getOptionalChildBooleanValueWithName("value", true);
		} else if (name.equalsIgnoreCase("export")) {
			deploymentOptionEnumExport_ = true;
			// The same export option is stored as plain search paths for a real export. In
			// get-options mode it is resolved against the archive content into object information.
			if (isGetDeploymentOptions_) {
				getDeploymentOptionObjectInformation(xmlElItem, xmlDocContent, archiveName);
			} else {
				getDeploymentOptionExport(xmlElItem);
			}
		} else if (name.equalsIgnoreCase("import")) {
			deploymentOptionEnumImport_ = true;
			getDeploymentOptionImport(xmlElItem);
		} else if (name.equalsIgnoreCase("upgradeClasses")) {
			getDeploymentOptionUpgradeClasses(xmlElItem);
		}else if (name.equalsIgnoreCase("archive")) {
			archive_ = xmlElItem.getChildNonNullValueWithName("value");
		} else if (name.equalsIgnoreCase("archiveEncryptPassword")) {
			getDeploymentOptionPassword(xmlElItem);
		} else if (name.equalsIgnoreCase("archiveOverwrite")) {
			// archiveOverwrite falls back to its current value, so an item without a value leaves
			// it as it was.
			archiveOverwrite_ = xmlElItem.getOptionalChildBooleanValueWithName("value", archiveOverwrite_);
		} else if (name.equalsIgnoreCase("packageSelect")) {
			packageSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", true);
		} else if (name.equalsIgnoreCase("objectPolicies")) {
			objectPolicies_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("packageOutputs")) {
			// Selecting report outputs also tells the thread's deployment context to include
			// report output versions. Deselecting them later in the same request does not turn
			// this back off.
			packageOutputs_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
			// include versions
			if(packageOutputs_)
			{
				DeploymentExecutionContext.get().setIncludeReportOutputVersions(true);
			}
		} else if (name.equalsIgnoreCase("packageDatasetOutputs")) {
			packageDatasetOutputs_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("packageHistories")) {
			packageHistories_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("packageSchedules")) {
			packageSchedules_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("namespaceSelect")) {
			namespaceSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("namespaceThirdParty")) {
			namespaceThirdParty_ = xmlElItem.getOptionalChildBooleanValueWithName("value", true);
		} else if (name.equalsIgnoreCase("namespaceConflictResolution")) {
			namespaceConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("dataSourceSelect")) {
			dataSourceSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("dataSourceSignonSelect")) {
		    dataSourceSignonSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", true);
		} else if (name.equalsIgnoreCase("dataSourceConflictResolution")) {
			dataSourceConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("recipientsSelect")) {
			recipientsSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("recipientsConflictResolution")) {
			recipientsConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("takeOwnership")) {
			takeOwnership_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("entireContentStoreSelect")) {
			entireContentStoreSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("personalDataSelect")) {
			personalDataSelect_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
		} else if (name.equalsIgnoreCase("packageOutputsConflictResolution")) {
			packageOutputsConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("packageDatasetOutputsConflictResolution")) {
			packageDatasetOutputsConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("packageHistoriesConflictResolution")) {
			packageHistoriesConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("packageSchedulesConflictResolution")) {
			packageSchedulesConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("objectPoliciesConflictResolution")) {
			objectPoliciesConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("ownershipConflictResolution")) {
			ownershipConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_REPLACE);
		} else if (name.equalsIgnoreCase("recordingLevel")) {
			recordingLevel_ = getRecordingLevel(xmlElItem, "value", RECORDING_LEVEL_BASIC);
		} else if (name.equalsIgnoreCase("preserveStoreIDs")) {
		        preserveStoreIDs_ = xmlElItem.getOptionalChildBooleanValueWithName("value", false);
	    } else if (name.equalsIgnoreCase("tenants")) {
			getDeploymentOptionTenants(xmlElItem);
		} else if (name.equalsIgnoreCase("tenantsContentConflictResolution")) {
			tenantsContentConflictResolution_ = getKeepValue(xmlElItem, "value", DEPLOY_KEEP);
		} else if (name.equalsIgnoreCase("decryptImportArchive")) {
		// accepted but ignored
		}
	}

	/**
	 * Each value child describes one package. The source names are required, the target names are
	 * optional, and enabled defaults to true. With upgradeArchiveOptions_ set, each package
	 * becomes object information plus an import rule under /content; otherwise it is stored as
	 * PackageDeploymentInfo.
	 */
	protected void getDeploymentOptionPackage(XMLElement xmlElItem) throws CMException
	{
		XMLElement valueXmlElm = xmlElItem.getOptionalChildWithName("value");
		if (valueXmlElm != null) {
			if (valueXmlElm.hasChildren()) {
				for (Iterator iXmlEl = valueXmlElm.getChildren().iterator(); iXmlEl.hasNext(); ) {
					XMLElement elItem = (XMLElement) iXmlEl.next();
					CMDbStoreLocalizedStringArray sourceNames = readMLString(elItem,"sourceName", true, true);
					if (sourceNames == null) {
						throw new CMException("cmDeploymentOptionElementMissing",new CMException.Parm("Option","package"),new CMException.Parm("Element","sourceName"));
					}

					CMDbStoreLocalizedStringArray targetNames = readMLString(elItem,"targetName", true, true);

					boolean enabled = elItem.getOptionalChildBooleanValueWithName("enabled", true);

					// In the converted form the package's default name serves both as its search
					// path in the object information and as the archive search path of the import
					// rule. A disabled package becomes a disabled rule.
					if (upgradeArchiveOptions_) {
						String defaultPkgName = getDefaultName(sourceNames);
						DeploymentObjectInformation objInfo = new DeploymentObjectInformation(null, sourceNames, defaultPkgName, defaultPkgName, getDefaultAncestor());
						objInfoArray_.add(objInfo);
						DeploymentImportRule importRule = new DeploymentImportRule(!enabled, targetNames, "/content", defaultPkgName);
						importRules_.add(importRule);
						deploymentOptionEnumImport_ = true;
					} else {
						PackageDeploymentInfo pk = new PackageDeploymentInfo();
						pk.sourceNames_ = sourceNames;
						pk.enabled_ = enabled;
						pk.targetNames_ = targetNames;
						// Called after all three fields are set, so the name adjustment in
						// fixNames sees both source and target names.
						pk.fixNames();
						packages_.add(pk);
					}
				}
			}
		}
	}

	/**
	 * Builds a one-entry ancestor chain for /content, using its default name and store ID, and
	 * caches it. When the query returns no row, cmMissingProp is thrown. When /content is not
	 * found, cmObjectNotFoundPath is thrown.
	 */
	private CMDbStoreAncestors getDefaultAncestor() throws CMException
	{
		if (defaultAncestor_ != null) {
			return defaultAncestor_;
		}

		CMStoreQueryResults results = null;

		try {
			CMStorePath queryPath = new CMStoreXPath("/content");
			CMProperty[] props = { CMProperty.DEFAULTNAME };

			// Only the default-name property is requested, so value 0 of the result row is that
			// name.
			results = store_.executeQuery(queryPath, props, null, CMStore.OP_DEPLOYMENTQUERY, 8704, null);

			if (!results.next()) {
				throw new CMException("cmMissingProp", new CMException.Parm("Prop", CMProperty.DEFAULTNAME.getName()));
			} else {
				String ancestorName = results.getValue(0).toString();
				String storeID = store_.getObjectStoreID(results.getObjectID());

				defaultAncestor_ = new CMDbStoreAncestors();
				defaultAncestor_.addChild(ancestorName, "/content", CMObjectClass.CONTENT.getName(), storeID);
			}
		} catch (CMStoreObjectNotFound ex) {
			throw new CMException("cmObjectNotFoundPath", new CMException.Parm("Path", "/content"));
		} finally {
			if (results != null) {
				CMQueryUtils.safeQueryResultsRelease(results);
			}

			// Runs even on success, so any locks taken by the query are released before option
			// parsing continues.
			lockMgr_.releaseLocks();
		}

		return defaultAncestor_;
	}

	/**
	 * Collects the non-empty text of each value child as an export search path. Empty or missing
	 * text is skipped without error.
	 */
	private void getDeploymentOptionExport(XMLElement xmlElItem) throws CMException
	{
		XMLElement valueXmlElm = xmlElItem.getOptionalChildWithName("value");
		if (valueXmlElm != null) {
			if (valueXmlElm.hasChildren()) {
				for (Iterator iXmlEl = valueXmlElm.getChildren().iterator(); iXmlEl.hasNext(); ) {
					XMLElement xmlElPkgItem = (XMLElement) iXmlEl.next();
					String searchPath = xmlElPkgItem.value_;
					if (searchPath == null || searchPath.length() == 0) {
						continue;
					}

					// The parsed result is not kept; the path is stored as the original string.
					CMStoreXPath.parse(searchPath);
					exportSearchPaths_.add(searchPath);
				}
			}
		}
	}

	/**
	 * Each rule has an optional disabled flag (default false), optional target names and a parent
	 * that falls back to /content when missing or blank. A rule without archiveSearchPath is
	 * dropped without error.
	 */
	private void getDeploymentOptionImport(XMLElement xmlElItem) throws CMException
	{
		XMLElement valueXmlElm = xmlElItem.getOptionalChildWithName("value");
		if (valueXmlElm != null) {
			if (valueXmlElm.hasChildren()) {
				for(Iterator iXmlEl = valueXmlElm.getChildren().iterator(); iXmlEl.hasNext();) {
					XMLElement ruleEl = (XMLElement)iXmlEl.next();
					boolean disabled = ruleEl.getOptionalChildBooleanValueWithName("disabled", false);
					CMDbStoreLocalizedStringArray targetNames = readMLString(ruleEl, "name",true,true);
					String parent = ruleEl.getOptionalChildValueWithName("parent");
					if (parent == null || parent.trim().equals("")) {
						parent = "/content";
					}
					String archiveSearchPath = ruleEl.getOptionalChildValueWithName("archiveSearchPath");

					if (archiveSearchPath == null) {
						continue;
					}

					DeploymentImportRule importRule = new DeploymentImportRule(disabled, targetNames, parent, archiveSearchPath);
					importRules_.add(importRule);
				}
			}
		}
	}

	/**
	 * For each export search path, finds the content entry with exactly the same searchPath and
	 * adds its object information. A path with no matching entry adds nothing. An empty path, or
	 * an entry without searchPath, fails the whole option as cmArchiveBad for the named archive.
	 */
	private void getDeploymentOptionObjectInformation(XMLElement xmlElItem, XMLDoc xmlDocContent, String archiveName) throws CMException
	{
		if (xmlElItem == null) {
			return;
		}

		XMLElement xmlElValue = xmlElItem.getOptionalChildWithName("value");
		if (xmlElValue == null || !xmlElValue.hasChildren()) {
			return;
		}

		// Built from the package entries followed by the account entries, so when two entries
		// share a search path the package entry is matched first.
		ArrayList<XMLElement> contentList = getTheListOfContentFiles(xmlDocContent);

		try {
			String searchPathInExportOption = null;
			for(Iterator iXmlEl = xmlElValue.getChildren().iterator(); iXmlEl.hasNext();) {
				XMLElement xmlElExportItem = (XMLElement)iXmlEl.next();
				searchPathInExportOption = xmlElExportItem.value_;
				if (searchPathInExportOption == null || searchPathInExportOption.length() == 0) {
					throw new CMException("cmInvalidSearchPath", new CMException.Parm("Path", searchPathInExportOption));
				}
				for(Iterator iXmlElContentFile = contentList.iterator(); iXmlElContentFile.hasNext();) {
					XMLElement xmlElContentFile = (XMLElement)iXmlElContentFile.next();
					String searchPathInContent = xmlElContentFile.getOptionalChildValueWithName("searchPath");
					if (searchPathInContent == null) {
						throw new CMException("cmArchiveObjectMissingElement", new CMException.Parm("Object", searchPathInExportOption), new CMException.Parm("Element", "searchPath"));
					}
					// The inner loop stops at the first match, so each export path yields at most
					// one object information entry.
					if(searchPathInContent.equals(searchPathInExportOption)) {
						objInfoArray_.add(createDeploymentObjectInformation(xmlElContentFile, searchPathInExportOption));
						break;
					}
				}
			}
		} catch (CMException ex) {
			throw new CMException(ex, "cmArchiveBad", new CMException.Parm[]{new CMException.Parm("Archive", archiveName)});
		}
	}

	/**
	 * Builds object information from an archive content entry. objectClass and name are required
	 * here. Ancestors are attached only for packages and folders, taken from the entry when
	 * present and otherwise set to the default /content chain.
	 */
	protected DeploymentObjectInformation createDeploymentObjectInformation (XMLElement xmlElContentFile,
	                                                                         String searchPath) throws CMException
	{
			String objClassString = xmlElContentFile.getChildValueWithName("objectClass");

			CMDbStoreLocalizedStringArray name = readMLString(xmlElContentFile, "name", true, false);
			String defaultName = getDefaultName(name);

			CMAncestors ancestors = null;
			CMObjectClass objectClass = store_.getObjectClasses().getClassByName(objClassString);
			if (objectClass == CMObjectClass.PACKAGE || objectClass == CMObjectClass.FOLDER) {
				XMLElement xmlElAncestors = xmlElContentFile.getOptionalChildWithName("ancestors");
				if (xmlElAncestors != null) {
					ancestors = parseAncestors(xmlElAncestors);
				} else {
					ancestors = getDefaultAncestor();
				}
			}

			DeploymentObjectInformation objInfo = new DeploymentObjectInformation(
					objClassString, name, defaultName, searchPath, ancestors);

			return objInfo;
	}

	/**
	 * Loads each child as a DeploymentAncestor in document order, then has an AncestorCache bound
	 * to the current store turn the list into a CMAncestors.
	 */
	private CMAncestors parseAncestors(XMLElement el) throws CMException
	{
		ArrayList<DeploymentAncestor> ancestors = new ArrayList<DeploymentAncestor>();

		for (Iterator it = el.getChildren().iterator(); it.hasNext(); ) {
			XMLElement item = (XMLElement)it.next();
			DeploymentAncestor ancestor = new DeploymentAncestor();
			ancestor.loadFrom(item);
			ancestors.add(ancestor);
		}

		AncestorCache cache = new AncestorCache(store_);
		return cache.convert(ancestors);
	}


	/**
	 * Appends each non-empty class name in document order. Duplicates are kept, and the list is
	 * created on the first name.
	 */
	protected void getDeploymentOptionUpgradeClasses(XMLElement xmlElItem)
	{
		XMLElement valueXmlElm = xmlElItem.getOptionalChildWithName("value");
		if (valueXmlElm != null) {
			if (valueXmlElm.hasChildren()) {
				for(Iterator iXmlEl = valueXmlElm.getChildren().iterator(); iXmlEl.hasNext();)
				{
					XMLElement xmlElClassItem = (XMLElement)iXmlEl.next();
					String className = xmlElClassItem.value_;
					if (className != null && className.length() != 0)
					{
						if (upgradeClassList_ == null)
						{
							upgradeClassList_ = new ArrayList<String>();
						}
						upgradeClassList_.add(className);
					}
				}
			}
		}
	}

	/**
	 * Maps tenant names to numeric IDs, where 0 is the public tenant, and stores both lists in the
	 * thread's deployment context. Example: names "a" and the public tenant with IDs 7 and 0 give
	 * strings ["a", ""] and IDs [7, 0]. A list containing only "a" still gets 0 appended, giving
	 * [7, 0].
	 */
	protected void getDeploymentOptionTenants(XMLElement xmlElItem) throws CMException
	{
		XMLElement valueXmlElm = xmlElItem.getOptionalChildWithName("value");
		if (valueXmlElm != null) {
			List<XMLElement> tenantsList = valueXmlElm.getChildren();
			if (tenantsList != null) {
				ArrayList<Integer>tenantIDIntList = null;
				ArrayList<String>tenantIDStrList = null;
				String tenantName = null;
				int tenantIDInt = 0;
				for(ListIterator<XMLElement> tenantIter = tenantsList.listIterator(); tenantIter.hasNext();)
				{
					XMLElement xmlElTenantItem = tenantIter.next();
					tenantName = xmlElTenantItem.value_;
					// Checked per item, so only a non-empty tenant list requires an administrator.
					// An empty list skips the check and still marks the deployment as
					// multi-tenant, with a null string list.
					if (!CMExecutionContext.get().getCurrentUserIsAdministrator()) {
						throw new CMException("cmMustBeSysAdmin");
					}
					if (tenantIDStrList == null) {
						tenantIDStrList = new ArrayList<String>();
					}

					try
					{
						tenantIDInt = tenantRegistry.getTenantIdIntFromString(tenantName, isImport_);

						if (tenantIDIntList == null) {
							tenantIDIntList = new ArrayList<Integer>();
						}
						tenantIDIntList.add(tenantIDInt);
						if (tenantIDInt == 0) {
							tenantIDStrList.add("");
						} else {
							tenantIDStrList.add(tenantName);
						}
					}
					catch (CMException ex)
					{
						// In get-options mode, an unknown tenant name is kept as given and no
						// numeric ID is added. In a real run the lookup error is rethrown.
						if (isGetDeploymentOptions_) {
							tenantIDStrList.add(tenantName);
						} else {
							throw ex;
						}
					}
				}

				DeploymentExecutionContext context = DeploymentExecutionContext.get();
				context.setMultiTenantDeployment(true);
				context.setTenantIDStrList(tenantIDStrList);
				if (tenantIDIntList != null)
				{
					// Must include public tenant
					if (!tenantIDIntList.contains(0)) {
						tenantIDIntList.add(0);
					}
					// Copied into a primitive array for the context, public tenant included, in
					// list order.
					int[] tenantIDIntArray = new int[tenantIDIntList.size()];
					for(int i=0; i<tenantIDIntList.size(); i++) {
						tenantIDIntArray[i] = tenantIDIntList.get(i);
					}
					context.setTenantIDIntList(tenantIDIntArray);
				}
			}
		}
	}

	/**
	 * Turns the archive password option into base64 text of the password encrypted by the current
	 * session. A value marked as not encrypted is encrypted directly. Otherwise the credential is
	 * decoded, decrypted and parsed, and its password element is encrypted again. If no password
	 * results, cmCannotReadArchivePassword is thrown.
	 */
	private void getDeploymentOptionPassword(XMLElement xmlElItem) throws CMException, CAMCryptoException, Exception
	{
		XMLElement xmlValue = xmlElItem.getOptionalChildWithName("value");
		if (xmlValue != null) {
			if (xmlValue.value_ != null) {
				if (CMXMLUtils.isBooleanAttrFalse(xmlValue.getAttribute("encrypted"))) {
					// Password is not encrypted yet; encrypt it now
					EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
					byte[] passwd = es.encryptData(xmlValue.value_.getBytes());
					archiveEncryptPassword_ = CryptoWrapper.encodeBase64(passwd);
				} else {
					// A plain password credential is escaped before readCredentials parses it, so
					// markup characters in the password do not break that parse.
					if (xmlValue.value_.endsWith("</password></credential>")) {
						// Plain password credential; escape its value
						xmlValue.value_ = encodePasswordValue(xmlValue.value_);
					}
					// Password is already encrypted; decrypt it into xml and check value
					String sArchiveEncryptPassword = readCredentials(xmlValue.value_, true, false);
					// readCredentials yields base64 text, which is decoded to the encrypted bytes
					// and then decrypted into a UTF-8 credential document.
					byte[] encryptedData = Base64.decode(sArchiveEncryptPassword);
					try {
						EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
						byte[] decryptedData = es.decryptData(encryptedData);
						String sXMLCredential = new String(decryptedData, "utf-8");
						// The decrypted credential is escaped only when the received value was in
						// encryptedValue form. encodePasswordValue changes text only when it ends
						// with the plain password closing tags.
						if (xmlValue.value_.endsWith("</encryptedValue></credential>")) {
							// Needs escaping
							sXMLCredential = encodePasswordValue(sXMLCredential);
						}
						try {
							XMLDocParser parser  = new XMLDocParser(true);
							XMLDoc xmlDoc = null;
							XMLElement rootEL = null;
							XMLElement xmlPasswordValue = null;

							// A credential with no root or no password element leaves the field
							// null, which falls through to the cmCannotReadArchivePassword check
							// below.
							xmlDoc = parser.readXML(sXMLCredential);
							if ((xmlDoc != null) && (xmlDoc.baseElement_ != null)) {
								rootEL = xmlDoc.getRootXMLElement();
								if (rootEL != null) {
									xmlPasswordValue = rootEL.getOptionalChildWithName("password");
									 if (xmlPasswordValue != null) {
										if (xmlPasswordValue.value_ != null) {
											byte[] passwd = es.encryptData(xmlPasswordValue.value_.getBytes("utf-8"));
											archiveEncryptPassword_ = CryptoWrapper.encodeBase64(passwd);
										}
									 }
								 }
							 }
						}
						catch (Exception ex)
						{
							throw new CMException (ex, "cmCannotReadArchivePassword");
						}
					} catch (CAMCryptoException ex) {
						throw new CMException (ex, "cmCannotReadArchivePassword");
					}
				}
			}
			if (archiveEncryptPassword_ == null) {
				throw new CMException ("cmCannotReadArchivePassword");
			}
		}
	}

	/**
	 * Only text ending in the credential and password closing tags is changed. Its inner value,
	 * taken by removeContainerElements, is XML-escaped and wrapped again in credential and
	 * password elements; any other text is returned as is.
	 */
	private String encodePasswordValue(String credential)
	{
		if (credential.endsWith("</password></credential>")) {
			String value = CMXMLUtils.removeContainerElements(credential, 2);
			String encodedValue = XMLUtils.escape(value);
			credential = new StringBuffer(128).append("<credential><password>").append(encodedValue).append("</password></credential>").toString();
		}
		return credential;
	}

	/**
	 * Empty hooks that handle calls in order: header, namespace, doAction, then trailer. The base
	 * doAction does nothing and returns false, so subclasses supply the work by overriding them.
	 */
	protected void setResponseHeader()
	{
	}

	protected void setNamespace()
	{
	}

	public boolean doAction(XMLElement requestElement, String tabPrefix) throws CMException
	{
		return false;
	}

	protected void setResponseTrailer()
	{
	}

	/**
	 * Writes the search path of this run's history, set by addRunHistory, as an escaped xsd string
	 * element.
	 */
	protected void emitResponse(String tabPrefix)
	{
		emit(tabPrefix); emitElement("history", CMPropertyTypes.XML_STRING.getNamespacePrefix(),
		                             CMPropertyTypes.XML_STRING.getName(), XMLUtils.escape(this.spRunHistory_));
	}

	/**
	 * Name of the array element that wraps the emitted options. Subclasses may override it, and
	 * emitDeploymentOptions uses it for both the opening and closing tags.
	 */
	protected String getArrayElementName()
	{
		return "options";
	}

	/**
	 * A multi-tenant deployment is accepted only with entireContentStoreSelect true and
	 * entireContentStoreReplace false. The error names the first option that breaks this rule, in
	 * that order.
	 */
	protected void validateAndSetDefaultOptions() throws CMException
	{
		// The tenant flag checked here was set while the tenants option was parsed, so this must
		// run after all options are read, as getDeploymentOptions does.
		DeploymentExecutionContext dContext = DeploymentExecutionContext.get();
		if (dContext.isMultiTenantDeployment() && (!entireContentStoreSelect_ || deploymentOptionEnumEntireCSReplace_)) {
			String option = "entireContentStoreSelect";
			String value = null;

			value = "true";
			// Only continue if entireContentStoreReplace = false
			if (entireContentStoreSelect_) {
				option = "entireContentStoreReplace";
				value = "false";
			}

			throw new CMException("cmInvalidDeploymentOptionCombination", new CMException.Parm("mainOption", "tenants"),
			                      new CMException.Parm("mainOptionValue", "set"),
								  new CMException.Parm("dependentOption", option),
								  new CMException.Parm("dependentOptionValue", value));
		} else if (entireContentStoreSelect_ == true) {
			// Use trace-level recording for the entire content store when the advanced setting asks for it
			if (AdvancedSettings.DEPLOYMENTDETAILENTIRECONTENT) {
				// An entire-store run with that advanced setting overrides any recordingLevel
				// option with trace. The assignments below then force the namespace, ownership and
				// policy flags, and drop any export selection.
				recordingLevel_ = RECORDING_LEVEL_TRACE;
			}
			// override import and export options
			namespaceThirdParty_ = true;
			takeOwnership_ = false;
			objectPolicies_ = true;
			deploymentOptionEnumExport_ = false;
		}
	}

	/**
	 * Creates the progress thread only when recording is at basic level or higher, passing this
	 * request, the current execution context and the export flag.
	 */
	protected void startDeploymentProgressThread()
	{
		if (recordingLevel_ >= RECORDING_LEVEL_BASIC) {
			// Get CM Execution Context to pass onto thread.
			CMExecutionContext executionContext = CMExecutionContext.get();
			deploymentProgress = new DeploymentProgressThread(this, executionContext, isExport_);
			deploymentProgress.run();
		}
	}

	/**
	 * Does nothing when recording is below basic or no progress thread was created.
	 */
	protected void stopDeploymentProgressThread()
	{
		if (recordingLevel_ >= RECORDING_LEVEL_BASIC && deploymentProgress != null) {
			deploymentProgress.terminateDeploymentProgress();
		}
	}

	public int getNumberOfObjectsFailed() {
		return objectsFailed_;
	}

	public int getNumberOfObjectsDeployed() {
		return objectsReportCount_;
	}

	/**
	 * Returns the exportedPackages children followed by the exportedAccounts children of the
	 * document root. A null document, root or section yields an empty list rather than null.
	 */
	protected ArrayList<XMLElement> getTheListOfContentFiles(XMLDoc xmlDoc)
	{
		XMLElement rootEl = null;
		XMLElement exportedPkgsEl = null;
		XMLElement exportedAccsEl = null;
		ArrayList<XMLElement>contentList = new ArrayList<XMLElement>();

		if (xmlDoc != null) {
			rootEl = xmlDoc.getRootXMLElement();
			if (rootEl != null) {
				// Read package files
				exportedPkgsEl = rootEl.getOptionalChildWithName("exportedPackages");
				if (exportedPkgsEl != null) {
					if (exportedPkgsEl.hasChildren()) {
						contentList.addAll(exportedPkgsEl.getChildren());
					}
				}
				// Read account files
				exportedAccsEl = rootEl.getOptionalChildWithName("exportedAccounts");
				if (exportedAccsEl != null) {
					if (exportedAccsEl.hasChildren()) {
						contentList.addAll(exportedAccsEl.getChildren());
					}
				}
			}
		}

		return contentList;
	}

	/**
	 * Reads a multilingual child as tokens or as strings. A missing required child throws
	 * cmExpectedElementMissing. A missing optional child is passed on as null, and callers such as
	 * the package parser treat a null result as absent.
	 */
	protected CMDbStoreLocalizedStringArray readMLString(XMLElement parent, String childName, boolean isToken, boolean isOptional) throws CMException
	{
		XMLElement elValue = parent.getOptionalChildWithName(childName);
		if (elValue == null && !isOptional) {
			throw new CMException ("cmExpectedElementMissing", new CMException.Parm("Name", childName), new CMException.Parm("Parent", parent.name_));
		}

		return isToken ? MultilingualProperty.readTokenWithLocaleMapping(elValue) : MultilingualProperty.readStringWithLocaleMapping(elValue);
	}

}
