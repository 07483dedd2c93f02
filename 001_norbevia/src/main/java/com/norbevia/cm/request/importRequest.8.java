package com.norbevia.cm.request;

import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.cam.admin.AAANamespaceFormatURI;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.plugin.Interface.CMPluginInfo;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class importRequest
extends Deployment
{
	/**
	 * Keys are object ids from the archive; key 0 can stand for the top-level admin folder after
	 * DeploymentFolderUpgrade runs.
	 */
	private HashMap<Long ,ParentInfo>	parentMap_;							// Used to map old parent object ids to the new ones
	private ArrayList<ValidateAfterObject>  validateAfterList_	= null;

	static class ParentInfo
	{
		ParentInfo(String path, CMObjectClass objectClass)
		{
			path_ = path;
			objectClass_ = objectClass;
		}
		public String			path_;
		public CMObjectClass	objectClass_;
		/**
		 * The object id defaults to -1 until a store lookup or add sets it.
		 */
		public int detailObjectId = 0;
		public int objectId = -1;
	}

	private boolean						upgradeInProgress_			= false;
	static class UpgradeAfterObject
	{
		/**
		 * @param pluginInfo
		 * @param upgradeDataMap
		 * @param searchPath - string representing where the object resides
		 */
		public UpgradeAfterObject(CMPluginInfo pluginInfo, Map<String, String> upgradeDataMap, String searchPath)
		{
			if (pluginInfo == null)
				throw new IllegalArgumentException("cmMissingPluginInfo"); //$NON-NLS-1$

			pluginInfo_ = pluginInfo;
			upgradeDataMap_ = upgradeDataMap;
			searchPath_ = searchPath;
		}
		public CMPluginInfo pluginInfo_;
		public Map<String,String> upgradeDataMap_;
		public String searchPath_;
	};
	private List<UpgradeAfterObject>		upgradeAfterList_	= null;

	// An imported object whose validation is repeated after the import
	static class ValidateAfterObject{
		public ValidateAfterObject(int objectId, String searchPath, CMObjectClass objectClass, int detailId)
		{
			objectId_ = objectId;
			searchPath_ = searchPath;
			objectClass_ = objectClass;
			detailId_ = detailId;
		}
		public int objectId_, detailId_;
		public String searchPath_;
		public CMObjectClass objectClass_;
	}

	private boolean namespaceFormatsValidated = false;

	private HashMap<String,ArrayList<ImportUpgrade>> perClassUpgrade_;


	/**
	 * Runs the stored upgrade plugins after the import; each failure or plugin message is written
	 * to that object's deployment history entry, and the deployment is not stopped.
	 */
	private void upgradeAfter(){
		if (upgradeAfterList_ == null)
			return;
		for (UpgradeAfterObject upgradeAfterObj : upgradeAfterList_){
			if (upgradeAfterObj == null)
				continue; //probably isn't possible, but just in case.
			// Entries without upgrade data are skipped without a history entry.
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
		// Only schedules are validated again; other classes are listed but skipped.
		for (ValidateAfterObject valAftObj : validateAfterList_){
			try
	 		{
				if (valAftObj.objectClass_ == CMObjectClass.SCHEDULE){
					ValidateExistingSchedule(valAftObj.objectId_);
				}

	 		}
			catch (CMException ex){
				deploymentHistory.updateDetail(valAftObj.searchPath_, valAftObj.detailId_, -1, ex);
			}
		}
	}

	/**
	 * Creates the list on first use, so ValidateAfter does nothing when no item was added.
	 */
	private void AddValidateAfterItem(int objectId, String searchPath,
				CMObjectClass objectClass, int detailId){
		if (validateAfterList_ == null){
			validateAfterList_ = new ArrayList<ValidateAfterObject>();
		}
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
				// A single entry lacking either value turns off the whole format check, and
				// namespaceFormatsValidated stays false.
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

			results = store_.executeQuery(namespacesQuery, namespaceProps, null, 0, 40961, null);
			while(results.next())
			{
				String namespaceSearchPath = results.getValue(0).toString();
				// This search path is skipped and never compared with the archive.
				if (namespaceSearchPath.equalsIgnoreCase("CAMID(\":\")"))
					continue;

				String namespaceFormatURIString = results.getValue(1).toString();
				AAANamespaceFormatURI namespaceFormatURI = new AAANamespaceFormatURI(namespaceFormatURIString);

				// Namespaces that are not in the archive are not checked.
				String archiveNamespaceFormatString = archiveNamespaceFormatMap.get(namespaceSearchPath);
				if (archiveNamespaceFormatString != null)
				{
					// The archive value must be a decimal integer; anything else throws
					// NumberFormatException instead of a CMException.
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
			// Locks are released even when the query fails or a format mismatch throws.
			lockMgr_.releaseLocks();
		}
	}

	@Override
	protected void setNamespace() {
		out.print(" xmlns:"); //$NON-NLS-1$
		out.print("cm"); //$NON-NLS-1$
		out.print("=\""); //$NON-NLS-1$
		out.print(getBiBusNamespace());
		// The closing quote for the cm namespace is written here only when a cm1 namespace
		// follows; otherwise the final line closes it.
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
		out.print("\t<"); //$NON-NLS-1$
		out.print(getCMPrefixString());
		out.print(":");
		out.print( "importResponse" );//$NON-NLS-1$
	}

	@Override
	protected void setResponseTrailer() {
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
			// Only direct subclasses of ImportUpgrade are picked up, each through its constructor
			// taking the enclosing importRequest, since they are inner classes.
			if (declClasses[i].getSuperclass() == ImportUpgrade.class) {
				try {
					Constructor<?> ctor = declClasses[i].getConstructor(ctorTypes);
					ImportUpgrade upgrade = (ImportUpgrade) ctor.newInstance(ctorParams);
					// An upgrade applies when its version is the same as or later than the
					// archive's build version, so older archives collect more upgrades.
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
					throw new CMException(e, "cmUnexpectedError");
				}
			}
		}

		// A null map tells applyUpgrades there is nothing to run, and the return value reports
		// whether any upgrade applies.
		if (perClassUpgrade_.size() == 0) {
			perClassUpgrade_ = null;
		}

		return perClassUpgrade_ != null;
	}

	// Save the upgrade into the list in increasing order
	private static void addUpgradeToList(List<ImportUpgrade> list, ImportUpgrade upgrade) {
		for (int i = 0; i < list.size(); ++i) {
			ImportUpgrade item = list.get(i);
			// Strictly greater keeps upgrades of equal version in the order they were found, so
			// each list runs in increasing version order.
			if (item.version_.compareTo(upgrade.version_) > 0) {
				list.add(i, upgrade);
				return;
			}
		}

		list.add(upgrade);
	}

	private boolean applyUpgrades(XMLElement elCls, XMLElement elObj) throws CMException {
		upgradeInProgress_ = true;

		if (perClassUpgrade_ != null) {
			boolean newName;
			// Repeats while an upgrade reports a new class name, so upgrades registered for the
			// new class also run; an upgrade returning true without changing the class keeps this
			// loop running.
			do {
				newName = false;
				ArrayList<ImportUpgrade> list = perClassUpgrade_.get(elCls.value_);
				if (list != null) {
					for (int i = 0; i < list.size(); ++i) {
						ImportUpgrade upgrade = list.get(i);
						newName = upgrade.upgrade(elCls, elObj);
						if (newName) {
							// An upgrade signals deletion by clearing the class name;
							// upgradeInProgress_ then stays true on this path.
							if (elCls.value_ == null) {
								// Upgrade deleted the object
								return false;
							}
							// The list for the old class name no longer applies once the name
							// changes, so the rest of it is skipped and the lookup restarts.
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
		// Role renaming applies only to imported objects whose recorded build lies strictly
		// between the two bounds.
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
		// Both ends are excluded, so builds equal to start or end are not renamed.
		return test.compareTo(end) < 0 && test.compareTo(start) > 0;
	}

	// The user's content locale, the server locale and the locales of the object's names, without duplicates
	private ArrayList<String> getLocalesForRoleRenaming(AddDef addDef) {
		ArrayList<String> locales = new ArrayList<String>();
		// The user's content locale is always first, then the server locale, then the object's
		// name locales in order.
		locales.add(CMExecutionContext.get().getCurrentUserContentLocale().toString());
		if (!locales.contains(ConfigurationFactory.getConfig().getServerLocale().toString())) {
			locales.add(ConfigurationFactory.getConfig().getServerLocale().toString());
		}
		CMLocalizedStringArray names = addDef.localizedName;
		for (int i = 0; i < names.getSize(); ++i) {
			String locale = names.get(i).getLocale().toString();
			// Locales already listed are skipped, so each appears once.
			if (locale != null && !locales.contains(locale)) {
				locales.add(locale);
			}
		}
		return locales;
	}

	abstract class ImportUpgrade
	{
		public CMBuildVersion	version_;	// Upgrade version
		public String[]			classes_;

		public abstract boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException;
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
			// Only the top-level folder, parentId 0, is remapped: key 0 in parentMap_ is pointed
			// at the existing admin folder so its children attach there.
			if (parentId == 0) {
				elObj.getChildValueWithName("name"); //$NON-NLS-1$

				/* Get the path of the admin folder */
				String adminFolder = "/" + CMObjectClass.ADMINFOLDER; //$NON-NLS-1$
				CMStoreQueryResults parentQuery = null;
				try {
					CMStoreXPath parentPath = new CMStoreXPath(adminFolder);

					lockMgr_.requestLocks(parentPath);
					parentQuery = store_.executeQuery(parentPath, null, null, 9, 1, null);
	
					/* Set the path of the parent */
					if (parentQuery.next()) {
						ParentInfo pInfo = new ParentInfo(parentQuery.getSearchPath(), CMObjectClass.ADMINFOLDER);
						pInfo.objectId = parentQuery.getObjectID();
						// If the query finds nothing or throws, key 0 stays unmapped and import
						// goes on.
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
			
			// Returning true makes applyUpgrades look up upgrades for the new admin folder class
			// name.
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
			// The parentId is an int widened to long, to match the parentMap_ keys.
			ParentInfo pInfo = parentMap_.get(parentId);
			if (pInfo == null) {
				return false;
			}

			CMObjectClass parentCls = pInfo.objectClass_;
			// Only base modules directly under a data source connection are moved under a data
			// source schema.
			if (parentCls != CMObjectClass.DATASOURCECONNECTION) {
				return false;
			}

			String parentPath = pInfo.path_;
			String objName = elObj.getChildValueWithName("name");

			// The schema gets the module's name, so an existing schema with that name under the
			// connection is reused.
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
				queryResult = store_.executeQuery(objXPath, null, null, 9, 1, null);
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

			// When no schema is found, or the lookup failed and was logged, one is created from
			// the module's properties.
			if (newParentInfo == null) {
				newParentInfo = addDataSourceSchema(pInfo, elObj);
			}
			// If creation also fails the module keeps its original parent.
			if (newParentInfo != null) {
				parentMap_.put((long) newParentInfo.objectId, newParentInfo);
				elObj.setChildValueWithName("parentId", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName(), Integer.toString(newParentInfo.objectId));
				elObj.deleteChildWithName("path");
			}

			// Always false, because the class name is unchanged and no further upgrades need to
			// run.
			return false;
		}
	}

	protected ParentInfo addDataSourceSchema(ParentInfo parentInfo, XMLElement elBaseModuleObj) throws CMException {
		CMStoreQueryResults addResult = null;
		CMStorePath objPath = new CMStoreXPath(parentInfo.path_);
		ParentInfo pInfo = null;

		try
		{
			// Locks held from earlier lookups are dropped before the connection path is locked for
			// the add.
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
			// An unrecognized status value leaves this empty and the schema is stored with an
			// empty status.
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
				// A missing status is treated as succeeded: the module's own props are rewritten
				// to say so and the schema is marked loaded.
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
			// The result is released here and again in finally when the add succeeds.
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

			// Still being in a transaction here means the commit was not reached, so the add is
			// rolled back.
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
}
