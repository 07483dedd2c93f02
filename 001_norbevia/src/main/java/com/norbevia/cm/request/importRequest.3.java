package com.norbevia.cm.request;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.deployment.OptionsDecoder;
import com.norbevia.cm.deployment.ParametersEncoder;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multipart.RequestImportDataAttachment;
import com.norbevia.cm.multipart.RequestImportDataSetAttachment;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMPluginInfo;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.C8Edition;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPluginManager;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.ArchivingUtil;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cm.util.io.CountingOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class importRequest extends Deployment
{
	protected C8Edition archiveEdition;
	private HashMap<Long, ParentInfo> parentMap_;
	private HashMap<Long, String> parentMapIgnored_;
	private HashMap<String, ParentInfo> missingParentObjs_;
	private CMBaseClassArray bcaCurrentUser_ = null;
	private RequestHandler.ValidateOptions validateOpts_ = null;

	private CMBuildVersion archiveBuildVersion_ = new CMBuildVersion(0, 0, 0, 0);
	protected Map<String, List<CMPluginInfo>> upgradeClassMap_ = null;

	private Map<String, String> pluginsInArchive_ = null;
	private boolean isBalticArchive_ = false;
	
	// account properties that are not reset to their defaults on import
	private static final HashSet<String> licenseProps = new HashSet<String>(Arrays.asList("lastLogin", "_capabilities", "_license","_userid"));

	private static final String reportVersionSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTVERSION.getName() + "'";

	private static final String reportRunHistorySearchPathSuffix_ = "@objectClass='" + CMObjectClass.HISTORY.getName() + "'";

	private static final String reportCacheSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTCACHE.getName() + "'";

	private static final String reportMetadataSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTMETADATA.getName() + "'";

	private static final String reportMetadataCacheSearchPathSuffix_ = "@objectClass='" + CMObjectClass.REPORTMETADATACACHE.getName() + "'";

	private void addToUpgradeClassMap(CMPluginDescriptor desc, boolean isReportQueryPlugin, boolean setReportUpgradeFlag, boolean setPluginVersion)
	{
		if (desc == null)
			return;

		if (upgradeClassMap_ == null)
			upgradeClassMap_ = new HashMap<String, List<CMPluginInfo>>();

		// One CMPluginInfo is added per deployment class name, so a plugin covering several
		// classes appears under each of them, and repeated calls append duplicates.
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
						// Float(2.001).toString() yields "2.001", the version string handed to
						// CMPluginInfo for these archives.
						pluginVersionInArchive = new Float(2.001).toString();
					}
				}
			}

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
		CMPluginManager pluginMgr = CMPluginManager.getInstance();

		if (pluginMgr.hasPlugins() == false)
			return;

		List<CMPluginDescriptor> descs = pluginMgr.getPluginDescriptors();
		for (CMPluginDescriptor desc : descs)
		{
			if (!desc.getPluginType().equalsIgnoreCase("Upgrade"))
				continue; // skip if not an upgrade plugin

			// A plugin that names editions is handled only by the edition path, never as mandatory
			// or optional.
			if (desc.getEditions() != null)
			{
				addEditionPlugin(desc);  // these are specific for this edition
				continue;
			}

			// A mandatory plugin not marked for deployment falls through to the optional rules.
			if (desc.isMandatory() && desc.forDeployment())
				addMandatoryPlugin(desc);
			else
				addOptionalPlugin(desc);
		}
	}

	private boolean shouldRunPlugin(CMPluginDescriptor desc)
	{
		// A plugin runs for Baltic archives, when the archive records no plugin list, when the
		// list lacks this plugin, or when the archived version is older than the installed one.
		return (isBalticArchive_ || pluginsInArchive_ == null || !pluginsInArchive_.containsKey(desc.getPluginName()) || isPluginVersionInArchiveOlder(desc));
	}

	private void addOptionalPlugin(CMPluginDescriptor desc)
	{
		boolean isReportQueryPlugin = false;
		List<String> classList = desc.getClassNamesForDeployment();
		if (classList != null && (classList.contains(CMObjectClass.REPORT.getName()) || classList.contains(CMObjectClass.QUERY.getName())))
			isReportQueryPlugin = true;

		boolean isInUpgradeList = isClassnameInUpgradeList(desc);

		if (isReportQueryPlugin)
		{
			// we only consider plugin versions for report/query specs
			boolean setReportUpgradeFlag = false;
			if (isInUpgradeList)
				setReportUpgradeFlag = true;

			boolean setPluginVersion = false;
			// Plugin versions are never set for Baltic archives or when the archive carries no
			// plugin list; otherwise they are set when the plugin is missing from the archive or
			// its archived version is older.
			if (!isBalticArchive_ && pluginsInArchive_ != null)
			{
				if (pluginsInArchive_.containsKey(desc.getPluginName()) == false)
					setPluginVersion = true;
				else if (isPluginVersionInArchiveOlder(desc))
					setPluginVersion = true;
			}

			// A report or query plugin is recorded only if it has a reason to run, either the
			// class is in the upgrade list or its version needs setting.
			if (setReportUpgradeFlag || setPluginVersion)
				addToUpgradeClassMap(desc, true, setReportUpgradeFlag, setPluginVersion);
		}
		else
		{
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
		// Edition plugins run only when this server is Enterprise and the archive came from
		// another edition; the archive's edition name must then match one listed by the plugin,
		// case-insensitively.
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

		// Walks by index and steps i back after each removal, so the entry that shifts into slot i
		// is checked too; an empty or null array leaves target unchanged.
		for (int i = 0; i < targetValues.getSize(); i++)
		{
			CMLocalizedString localeStr = targetValues.get(i);

			if (sourceLocaleValues.get(localeStr.getLocale()) == null)
			{
				targetValues.removeItem(i);
				i--;
			}
		}
	}

	private void resetForNewImport()
	{
		// parentMap_ is left null while the other two maps start empty, so each import begins with
		// no recorded parents.
		parentMap_ = null;
		parentMapIgnored_ = new HashMap<Long, String>();
		missingParentObjs_ = new HashMap<String, ParentInfo>();
	}

	protected void validateObjectProperties(AddDef addDef) throws CMException
	{
		// Without object policies in the import, policy properties from the archive are dropped
		// before validation.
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
		Object value = entry.getValue();
		// decodes the parameters
		ParametersEncoder.decode(value);
	}

	@Override
	protected void validateOptions(AddDef addDef, AddDef.Entry entry, RequestHandler.ValidateOptions options) throws CMException
	{
		XMLElement elValue = (XMLElement) entry.getValue();
		if (elValue == null)
			return;

		// Options are decoded in place before the base class validates them, so the base check
		// sees decoded values.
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

			// Nulling every remaining updatable property resets it to its default; owner, name,
			// policies, options, booleans, default multilingual properties and account license
			// properties are kept as they are.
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
				// Archive status gets the database default instead of null.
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
		// When conflict resolution is 1 for an existing object, the owner is stripped from both
		// add defs so the stored owner stays.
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

			// With no owner in either add def, the owner is written as null.
			if (inAddDef == 0)
			{
				addDef.put(CMProperty.OWNER, null);
			}
			else
			{
				// we need to check if want to update it
				if (takeOwnership_)
				{
					// The current user's reference is built once and reused for every later object
					// in this request.
					if (bcaCurrentUser_ == null)
					{
						bcaCurrentUser_ = new CMDbStoreBaseClassArray();
						CMExecutionContext ctx = CMExecutionContext.get();
						int objID = ctx.getCurrentUserAccountObjectID();
						CMObjectClass objClass = ctx.getStore().getObjectClass(objID);
						String searchPath = ctx.getCurrentUserSearchPath();
						bcaCurrentUser_.add(new CMDbStoreObjectReference(objID, objClass, searchPath));
					}

					// The owner is replaced in whichever add def it came from, so the other one is
					// left untouched.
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

		// Report versions and run histories are added as descendants only when they are packaged
		// and their conflict resolution is 2; cache and metadata children are always included.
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
			// " or " is placed only between predicates, so a lone predicate gives a valid filter.
			if (predicateCount > 0 )
			{
				descSearchPathBld.append(" or ");
			}
			descSearchPathBld.append(reportRunHistorySearchPathSuffix_);
			predicateCount++;
		}

		// With no predicate the path would end in an empty "[]", so null is returned and callers
		// must handle it.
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
		// Authored reports, PowerPlay reports, report versions, data integration and stored
		// procedure tasks must carry a model or package; lacking both adds a warning.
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

				// The new warning wraps the earlier errors so none is lost.
				errors = new CMException(errors, "cmWarningMissingRequiredProp", new CMException.Parm[] { parm });
			}
			else
				errors = new CMException("cmWarningMissingRequiredProp", parm);

			// The level is raised to at least 30000 and never lowered below an earlier higher
			// level.
			errors.ErrorLevel = (prevLevel > 30000) ? prevLevel : 30000;
		}
		return errors;
	}

	private void rollbackOpenTransaction()
	{
		// Rollback failures are only logged, so this can be called during error handling without
		// masking the first exception.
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

		// Only attachment data is encrypted; a null or inline value passes through unchanged.
		if( (dataValue != null) && (dataValue instanceof RequestImportDataAttachment) )
		{
			// Cast the object and get the input stream
			RequestImportDataAttachment  origAttach = (RequestImportDataAttachment)dataValue;
			InputStream in = origAttach.getTempInputStream();

			CountingOutputStream cout = new CountingOutputStream(new CMTempOutputStream());
			RequestAttachment encryptedAttach = null;
			// Encrypt it to the internal stream and check the output size
			try
			{
				// Do the encryption
				dataSetPlugin_.encrypt(in, cout);
				// The ISO date string serves both as the attachment name and as the key it is
				// registered under.
				String attachFileName = CMDateUtils.getIsoDate();
				long dataSize = cout.getBytesWritten();
				encryptedAttach = new RequestImportDataSetAttachment(cout, attachFileName, dataSize);
				addRequestAttachment(attachFileName, encryptedAttach );
			}
			catch(Exception ex)
			{
				// Any encryption failure becomes a plugin message; the original exception's
				// message is kept but its stack is not.
				throw new CMException("cmGeneralPluginMessage",
						new CMException.Parm("pluginId", "com.norbevia.xqe.util.datasets.DatasetUtil"),
						new CMException.Parm("message", ex.getMessage()));
			}
			finally
			{
				// The counting stream is closed even after failure, and a close error is logged so
				// it cannot hide the encryption error.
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

}
