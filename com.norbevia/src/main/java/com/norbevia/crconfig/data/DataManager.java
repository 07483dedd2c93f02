package com.norbevia.crconfig.data;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.crconfig.CnfgActionClient;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgPreferences;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTest;
import com.norbevia.crconfig.TaskCollectorException;
import com.norbevia.crconfig.data.crypto.CAMFactory;
import com.norbevia.crconfig.data.crypto.IConfiguringSession;
import com.norbevia.crconfig.data.crypto.IEncryptingSession;
import com.norbevia.i18n.ToolkitResources;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * The hub of the configuration tool. It owns the configuration model (the folders and parameters
 * described by the UI document, with the values of ../configuration/cogstartup.xml), creates the
 * tasks of the save, export, service and test actions, loads the test providers and the wizards,
 * holds the crypto handles and hands out the model's events.
 */
public class DataManager extends Constants implements CnfgValueChangedListener, CnfgNodeInsertedListener, CnfgNodeDeletedListener, CnfgNodeRenamedListener
{
	/**
	 * Told when the tasks of an action are collected (the GUI shows a wait cursor) and when the
	 * collecting fails.
	 */
	public interface ITaskCollector
	{
		public void startTaskCollecting();
		public void endTaskCollecting();
		public void error(TaskCollectorException e);
	}

	/**
	 * Runs after the tests of a start action. If a test failed, it pauses the engine so the user
	 * chooses to continue or to close; a client that cannot pause (the console) stops the action.
	 */
	public static class TestActionPauseTask extends CnfgTask
	{
		private CnfgActionClient m_client;

		public TestActionPauseTask(CnfgActionClient client)
		{
			m_client = client;
		}

		public boolean isMandatory() { return true; }
		public String getLabel() { return CnfgResource.getMessage("Message.checkTestResults.label"); }
		public String getDescription() { return CnfgResource.getMessage("Message.checkTestResults.label"); }

		public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
		{
			// Counts the failures of the tasks that ran before it, so this task must follow the
			// tests.
			if (m_client.getNumberOfFailedTasks() == 0)
				return true;
			feedback.showWarning(CnfgResource.getMessage("Message.checkTestResults.prompt"));
			m_client.setEnginePaused(true);
			return false;
		}
	}

	/**
	 * Created eagerly; the empty constructor does no I/O, so loading the class cannot fail here.
	 */
	private static final DataManager INSTANCE = new DataManager();

	/**
	 * The current view of the UI document's viewList attributes.
	 */
	private static final String CURRENT_VIEW = WIZARD_MODE_CONFIG;
	/**
	 * Names components, separated by spaces or commas, that count as not installed even when
	 * cmplst.txt lists them.
	 */
	private static final String CMPLST_EXCLUDE_PREF = "DebugExcludeInstalledCmpLst";
	private static final String CM_UPGRADE_CLASS = "com.norbevia.cm.configTest.CMUpgrade";
	/**
	 * Only checked for presence with Class.forName; this class never instantiates it.
	 */
	private static final String JCAM_FACTORY_CLASS = "com.norbevia.accman.jcam.crypto.CAMFactory";
	/**
	 * Exit code of the console when the tests cannot be collected.
	 */
	private static final int TEST_ERROR_CODE = 9;
	/**
	 * Result of the Java validation when values encrypted with the keys on disk cannot be read.
	 */
	public static final int JAVA_CRYPTOKEYS_MISMATCH = 999;
	/**
	 * No Java has been recorded in the preferences yet.
	 */
	private static final int JAVA_NOT_VALIDATED = 1;
	/**
	 * The recorded Java differs in version, vendor or home.
	 */
	private static final int JAVA_CHANGED = 2;

	/**
	 * true selects the platform's default encoding. The Tomcat files are written in UTF-8 whatever
	 * this says.
	 */
	boolean		m_useDefaultEncoding = true;
	/**
	 * Elements created with these names carry the configuration namespace, so added parameters
	 * match the saved document.
	 */
	Namespace	m_nsCfg = new Namespace(CNFG_VERSION_NS_PREFIX, CNFG_VERSION_NS);
	QName		m_qnParam = new QName(SU_ELEM_PARAM, m_nsCfg);
	QName		m_qnValue = new QName(SU_ELEM_VALUE, m_nsCfg);
	QName		m_qnInstances = new QName(SU_ELEM_INSTANCES, m_nsCfg);
	QName		m_qnInstance = new QName(SU_ELEM_INSTANCE, m_nsCfg);

	private RootFolder	m_rootFolder;
	/**
	 * findParm searches these after the root folder. The list is reset on every load, so folders
	 * of an earlier model are not searched.
	 */
	private ArrayList	m_lGlobalConfigFolders = new ArrayList();
	private boolean		m_bConfigDirty;
	private ArrayList	m_lRestartServices = new ArrayList();
	private Document	m_upgradedStartupDoc;
	private Document	m_localeDoc;
	private Set			m_installedComponents;
	private Hashtable	m_backedupFilesMap = new Hashtable();
	private CAMFactory	m_camFactory;
	private IEncryptingSession m_encryptingSession;
	private Hashtable	m_wizardMap;
	private ArrayList	m_wizardContent;
	/**
	 * Static, so it is shared by every caller of getTestTasks and survives a reload of the model.
	 */
	private static boolean s_bTestPerformed;

	private ArrayList m_dataLoadedListeners = new ArrayList();
	private ArrayList m_nodeDeletedListeners = new ArrayList();
	private ArrayList m_nodeInsertedListeners = new ArrayList();
	private ArrayList m_nodeRenamedListeners = new ArrayList();
	private ArrayList m_selectionListeners = new ArrayList();
	private ArrayList m_valueChangedListeners = new ArrayList();
	private ArrayList m_serviceFolderListeners = new ArrayList();

	public static DataManager getInstance()
	{
		return INSTANCE;
	}

	private DataManager()
	{
	}

	// ======================================================================
	// Files and paths
	// ======================================================================

	/**
	 * Resolves a path of the installation (relative to its bin directory); the parent folder is
	 * created when it is missing.
	 */
	public File resolveEffectiveFilePath(String sPath) throws DataManagerException
	{
		File file = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(sPath));
		// getAbsoluteFile gives a bare relative name a parent directory to create.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			Object[] args = { parent.getPath() };
			throw new DataManagerException(CnfgResource.getMessage("Message.saveConfig.failed.unableToMkdir.explanation", args));
		}
		return file;
	}

	/**
	 * Resolves a folder of the installation and creates it when it is missing.
	 */
	public File resolveEffectiveFolderPath(String sPath) throws DataManagerException
	{
		File folder = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(sPath));
		// A plain file of that name also fails here, because mkdirs cannot create a directory over
		// it.
		if (!folder.isDirectory() && !folder.mkdirs())
		{
			Object[] args = { folder.getPath() };
			throw new DataManagerException(CnfgResource.getMessage("Message.saveConfig.failed.unableToMkdir.explanation", args));
		}
		return folder;
	}

	public static String getPathToInstallDir()
	{
		try
		{
			// Returns null when the path cannot be resolved; callers must handle that.
			return new File(CCLConfigurationFactory.getInstance().resolveEffectivePath("..")).getCanonicalPath();
		}
		catch (IOException e)
		{
			CnfgLog.error(e);
			return null;
		}
	}

	/**
	 * @return the bin directory, ending with a separator
	 */
	public static String getPathToBinDir()
	{
		try
		{
			return new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(".")).getCanonicalPath() + File.separator;
		}
		catch (IOException e)
		{
			CnfgLog.error(e);
			// The fallback is relative, so paths built on it depend on the working directory.
			return "." + File.separator;
		}
	}

	/**
	 * The stream is closed even when parsing fails. A failure to close is only logged.
	 */
	private static Document readDocument(InputStream in) throws DocumentException
	{
		try
		{
			return new SAXReader().read(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				CnfgLog.error(e);
			}
		}
	}

	private static Document readDocument(File file) throws DocumentException, IOException
	{
		return readDocument(new FileInputStream(file));
	}

	/**
	 * Writes a document in the encoding chosen for saving: the platform's default encoding or
	 * UTF-8.
	 */
	private void writeDocument(Document doc, OutputStream out) throws IOException
	{
		// The XML declaration must name the encoding the writer actually uses, or the file would
		// not read back.
		String sEncoding = m_useDefaultEncoding ? ToolkitResources.getDefaultEncoding() : "UTF-8";
		OutputFormat format = new OutputFormat("  ", true, sEncoding);
		XMLWriter writer = new XMLWriter(new OutputStreamWriter(out, sEncoding), format);
		try
		{
			writer.write(doc);
		}
		finally
		{
			// Closing the XMLWriter also closes the given stream.
			writer.close();
		}
	}

	private void writeDocument(Document doc, File file) throws IOException
	{
		writeDocument(doc, new FileOutputStream(file));
	}

	/**
	 * Both streams are closed, the output first, whether or not the copy succeeds; callers must
	 * not use them afterwards.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[BUFFERSIZE];
			for (int len; (len = in.read(buffer)) != -1; )
				out.write(buffer, 0, len);
		}
		finally
		{
			out.close();
			in.close();
		}
	}

	// ======================================================================
	// Configuration life cycle
	// ======================================================================

	/**
	 * Creates the configuration files that are missing from the defaults the tool ships with.
	 * @return true if a default configuration was created
	 */
	public boolean checkConfigurationFiles() throws DataManagerException
	{
		boolean bCreated = false;
		String[][] files = { { STARTUP_DOC_FILENAME, BACKUP_STARTUP_DOC_FILENAME }, { LOCALE_DOC_FILENAME, BACKUP_LOCALE_DOC_FILENAME } };
		for (int i = 0; i < files.length; i++)
		{
			File file = resolveEffectiveFilePath(files[i][0]);
			// Existing files are never overwritten; only missing ones are filled from the
			// defaults.
			if (file.exists())
				continue;
			InputStream in = DataManager.class.getResourceAsStream(files[i][1]);
			try
			{
				// A default missing from the class path is reported like a failed copy.
				if (in == null)
					throw new IOException(files[i][1]);
				copy(in, new FileOutputStream(file));
				bCreated = true;
			}
			catch (IOException e)
			{
				CnfgLog.error(e);
				throw new DataManagerException(new StringBuffer(CnfgResource.getMessage("Message.defaultConfig.failed.notification")).append("\n").append(e.getLocalizedMessage()).toString());
			}
		}
		// true when at least one of the two files was created.
		return bCreated;
	}

	/**
	 * @return the version of the configuration format this tool writes (the version of its
	 *         default cogstartup.xml), or null if it has none
	 */
	private String getCurrentConfigVersion()
	{
		InputStream in = DataManager.class.getResourceAsStream(BACKUP_STARTUP_DOC_FILENAME);
		if (in == null)
			return null;
		try
		{
			// Also null when the default file has no version attribute.
			return readDocument(in).getRootElement().attributeValue(CNFG_VERSION_TAG);
		}
		catch (DocumentException e)
		{
			CnfgLog.error(e);
			return null;
		}
	}

	/**
	 * @return true if cogstartup.xml was written by an older version of the tool
	 */
	public boolean checkUpgrade()
	{
		String sCurrent = getCurrentConfigVersion();
		if (sCurrent == null)
			return false;
		try
		{
			Document doc = readDocument(resolveEffectiveFilePath(STARTUP_DOC_FILENAME));
			// A file with no version attribute counts as older, since null never equals the
			// current version. Any read failure counts as no upgrade.
			return !sCurrent.equals(doc.getRootElement().attributeValue(CNFG_VERSION_TAG));
		}
		catch (Exception e)
		{
			CnfgLog.error(e);
			return false;
		}
	}

	/**
	 * Takes the values of an older cogstartup.xml into the current format: the values are read by
	 * name when the configuration loads, and the next save writes them in the current format.
	 */
	public boolean upgradeConfigFile() throws DataManagerException
	{
		try
		{
			Document doc = readDocument(resolveEffectiveFilePath(STARTUP_DOC_FILENAME));
			String sCurrent = getCurrentConfigVersion();
			// Only the version attribute changes, and only in memory. The file on disk stays as it
			// was until a save writes it.
			if (sCurrent != null)
				doc.getRootElement().addAttribute(CNFG_VERSION_TAG, sCurrent);
			m_upgradedStartupDoc = doc;
			return true;
		}
		catch (DocumentException | IOException e)
		{
			CnfgLog.error(e);
			throw new DataManagerException(CnfgResource.getMessage("Message.upgradeConfig.startupFailedTransform.explanation"));
		}
	}

	/**
	 * @return the upgraded cogstartup.xml while it is not saved yet, else null
	 */
	public Document getUpgradedStartupDoc()
	{
		return m_upgradedStartupDoc;
	}

	/**
	 * Loads the UI document into a new model and applies the values of cogstartup.xml.
	 */
	public void getConfig() throws DataManagerException, StartupFileException, ConfigFileNotFoundException
	{
		InputStream in = DataManager.class.getResourceAsStream(UI_DOC_FILENAME);
		if (in == null)
			throw new ConfigFileNotFoundException(CnfgResource.getMessage("Message.loadConfig.missingUIDoc.explanation"));
		Document uiDoc;
		try
		{
			uiDoc = readDocument(in);
		}
		catch (DocumentException e)
		{
			CnfgLog.error(e);
			throw new DataManagerException(CnfgResource.getMessage("Message.loadConfig.invalidFormatUIDoc.explanation"));
		}

		// The old root stops receiving ServiceManager notifications before it is replaced.
		if (m_rootFolder != null)
			ServiceManager.removeListener(m_rootFolder);
		m_lGlobalConfigFolders = new ArrayList();
		m_rootFolder = new RootFolder();
		m_rootFolder.load(null, uiDoc.getRootElement());
		ServiceManager.addListener(m_rootFolder);

		// Cleared before the values are applied. A pending upgraded document then marks the
		// configuration changed, so the user saves it in the current format.
		m_bConfigDirty = false;
		StartupProcessor.getStartupParameters();
		if (m_upgradedStartupDoc != null)
			m_bConfigDirty = true;
	}

	/**
	 * Tells the listeners that a configuration was loaded (the tree is rebuilt).
	 */
	public void newConfig()
	{
		// Kept apart from getConfig so a caller can load first and rebuild the tree later;
		// reloadConfig does both steps.
		fire(m_dataLoadedListeners, new CnfgDataEvent(m_rootFolder));
	}

	/**
	 * Loads the configuration again from disk.
	 */
	public void reloadConfig() throws DataManagerException, StartupFileException, ConfigFileNotFoundException
	{
		getConfig();
		newConfig();
	}

	// ======================================================================
	// Model queries
	// ======================================================================

	public RootFolder getRootFolder()
	{
		return m_rootFolder;
	}

	/**
	 * @return the service folder of the content manager's service (an instance of the "CBS"
	 *         component), or null if there is none
	 */
	public ServiceFolder getCBS()
	{
		if (m_rootFolder == null)
			return null;
		// Searches recursively; the first folder whose parent is named CRN_CBS_PARAM wins.
		List lServices = m_rootFolder.getServiceFolders(true);
		for (int i = 0; i < lServices.size(); i++)
		{
			ServiceFolder f = (ServiceFolder) lServices.get(i);
			if (f.getParent() != null && CRN_CBS_PARAM.equals(f.getParent().getName()))
				return f;
		}
		return null;
	}

	public String getCRNServiceName()
	{
		Folder cbs = getCBS();
		return (cbs != null) ? cbs.getName() : null;
	}

	public Parameter findParm(String sName)
	{
		Parameter p = (m_rootFolder != null) ? m_rootFolder.findParm(sName) : null;
		// The root folder wins over the global folders; among those, the first one added wins.
		for (int i = 0; p == null && i < m_lGlobalConfigFolders.size(); i++)
			p = ((Folder) m_lGlobalConfigFolders.get(i)).findParm(sName);
		return p;
	}

	/**
	 * @return the folder of that name: the root itself ("root") or one below it
	 */
	public Folder findFolder(String sName, boolean bRecurse)
	{
		// sName must not be null while a model is loaded.
		if (m_rootFolder != null && sName.equals(m_rootFolder.getName()))
			return m_rootFolder;
		return (m_rootFolder != null) ? m_rootFolder.findFolder(sName, bRecurse) : null;
	}

	public Folder findComplexFolder(String sName, boolean bRecurse)
	{
		return (m_rootFolder != null) ? m_rootFolder.findComplexFolder(sName, bRecurse) : null;
	}

	public List getServiceFolders(boolean bRecurse)
	{
		// Returns a fresh empty list when no model is loaded, so callers can iterate without a
		// null check.
		return (m_rootFolder != null) ? m_rootFolder.getServiceFolders(bRecurse) : new ArrayList();
	}

	public ArrayList getGlobalConfigFolders()
	{
		// This is the live list, not a copy, so changes to it reach findParm.
		return m_lGlobalConfigFolders;
	}

	public void addGlobalConfigFolders(Folder folder)
	{
		m_lGlobalConfigFolders.add(folder);
	}

	/**
	 * Makes a parameter marked "local" reachable from the root.
	 */
	public void addToRootFolder(Parameter p)
	{
		// Needs a loaded model, because m_rootFolder is not checked for null.
		m_rootFolder.addParameter(p);
	}

	/**
	 * Creates the parameter of a data type. With no type given, the element must be a parameter
	 * element of the UI document and its type attribute names the type; any other element gives
	 * null.
	 */
	public Parameter createParameter(Element elem, String sNamespace, String sDataType)
	{
		// An explicit type wins, and the element is then ignored.
		if (sDataType == null || sDataType.length() == 0)
		{
			if (elem == null || !SU_ELEM_PARAM.equals(elem.getName()))
				return null;
			// A parameter with no type attribute is a W3C schema string.
			String sType = elem.attributeValue(ATTRIB_TYPE, W3C_SCHEMA_NS_PREFIX + ":" + W3C_STRING);
			// Example: "p:t" gives namespace "p" and type "t". A bare "t" gives idx -1, so the
			// namespace is the W3C schema prefix and the type is all of "t".
			int idx = sType.indexOf(':');
			sNamespace = (idx >= 0) ? sType.substring(0, idx) : W3C_SCHEMA_NS_PREFIX;
			sDataType = sType.substring(idx + 1);
		}
		String t = sDataType;
		if (t.equals(W3C_BOOLEAN))
			return new BooleanParameter(sNamespace, t);
		if (t.equals(W3C_BYTE) || t.equals(W3C_UB) || t.equals(W3C_SHORT) || t.equals(W3C_US) || t.equals(W3C_INT)
				|| t.equals(W3C_UI) || t.equals(W3C_LONG) || t.equals(W3C_UL) || t.equals(W3C_FLOAT) || t.equals(W3C_DOUBLE)
				|| t.equals(W3C_DECIMAL) || t.equals(W3C_INTEGER) || t.equals(W3C_NPI) || t.equals(W3C_NI)
				|| t.equals(W3C_NNI) || t.equals(W3C_PI))
			return new NumberParameter(sNamespace, t);
		if (t.equals(W3C_URI))
			return new URLParameter(sNamespace, t);
		if (t.equals(CFG_CRED))
			return new CredentialParameter(sNamespace, t);
		if (t.equals(CFG_FILEPATH) || t.equals(CFG_FOLDERPATH))
			return new PathParameter(sNamespace, t);
		if (t.equals(CFG_LOCAL_URI))
			return new LocalURLParameter(sNamespace, t);
		if (t.equals(CFG_SYSTEMPWD))
			return new SystemPasswordParameter(sNamespace, t);
		if (t.equals(CFG_RELATIVEORABSOLUTEURI))
			return new RelativeOrAbsoluteURIParameter(sNamespace, t);
		if (t.equals(CFG_FONTSMAP))
			return new FontsMapParameter(sNamespace, t);
		if (t.equals(CFG_FONTSEMBED))
			return new FontsEmbedParameter(sNamespace, t);
		if (t.equals(CFG_ARRAY) || t.equals(CFG_SORTEDARRAY))
			return new ArrayParameter(sNamespace, t);
		// Every type not named above, unknown ones included, is held as a string.
		return new StringParameter(sNamespace, t);
	}

	/**
	 * The actions of type "cnfg" that the tool itself implements.
	 */
	public CnfgActionOld getBuiltinAction(String sName, Element elem)
	{
		CnfgActionOld action = null;
		// Names match ignoring case. An unknown name returns null and is logged only at debug
		// level.
		if (CnfgActionOld.ATTRIB_NAME_SAVE.equalsIgnoreCase(sName))
			action = new CnfgActionSave();
		// isRunning: the state of the content manager's service, which its folder reads from
		// the ServiceManager
		else if (CnfgActionOld.ATTRIB_NAME_CHECKSERVICE.equalsIgnoreCase(sName) || "isRunning".equalsIgnoreCase(sName))
			action = new CnfgActionCheckService();
		else if (CnfgActionOld.ATTRIB_NAME_DELETECRN.equalsIgnoreCase(sName))
			action = new CnfgActionDeleteCRN();
		else if (CnfgActionOld.ATTRIB_NAME_GENWAR.equalsIgnoreCase(sName))
			action = new CnfgActionGenWar();
		if (action != null)
			action.load(elem);
		else if (CnfgLog.isDebugEnabled())
			CnfgLog.debug("DataManager::getBuiltinAction() - unknown action '" + sName + "'.");
		return action;
	}

	/**
	 * @param sRestartOnChange the services to restart when a value changes, comma separated, or
	 *        NONE
	 */
	public ArrayList getRestartServicesList(String sRestartOnChange)
	{
		ArrayList list = new ArrayList();
		// sRestartOnChange must not be null. Example: "A, NONE, A," gives [A], because blanks,
		// NONE in any case and repeats are dropped.
		StringTokenizer st = new StringTokenizer(sRestartOnChange, ",");
		while (st.hasMoreTokens())
		{
			String sService = st.nextToken().trim();
			if (sService.length() != 0 && !sService.equalsIgnoreCase(CNFG_SERVICES_NONE) && !list.contains(sService))
				list.add(sService);
		}
		return list;
	}

	/**
	 * The services to restart because of changes that are not saved yet.
	 */
	public ArrayList getRestartServices()
	{
		// This is the live list; each save replaces it with a new one.
		return m_lRestartServices;
	}

	/**
	 * The names of all services ("CBS" for the content manager's service).
	 */
	public ArrayList getAllServices()
	{
		ArrayList list = new ArrayList();
		// Listed first, even when no service folder exists for it.
		if (isBTSVInstalled())
			list.add(CRN_CBS_PARAM);
		Folder cbs = getCBS();
		List lServices = getServiceFolders(true);
		for (int i = 0; i < lServices.size(); i++)
		{
			Folder f = (Folder) lServices.get(i);
			// The content manager's folder is listed as CRN_CBS_PARAM rather than its own name, so
			// it merges with the entry above.
			String sName = (f == cbs) ? CRN_CBS_PARAM : f.getName();
			if (!list.contains(sName))
				list.add(sName);
		}
		return list;
	}

	public void mergeServicesList(List lServices)
	{
		// A null list adds nothing, and repeats are skipped.
		for (int i = 0; lServices != null && i < lServices.size(); i++)
		{
			if (!m_lRestartServices.contains(lServices.get(i)))
				m_lRestartServices.add(lServices.get(i));
		}
	}

	/**
	 * @param sDependencies components, comma separated; empty means always installed
	 * @return true if one of the components is installed (listed in ../cmplst.txt and not
	 *         excluded by the DebugExcludeInstalledCmpLst preference)
	 */
	public boolean isInstalled(String sDependencies)
	{
		if (sDependencies == null || sDependencies.trim().length() == 0)
			return true;
		// Without a component list, every dependency counts as installed.
		Set installed = getInstalledComponents();
		if (installed == null)
			return true;
		// Names are split on commas and spaces and upper-cased. The set is upper-cased too, so
		// case does not matter.
		StringTokenizer st = new StringTokenizer(sDependencies, ", ");
		while (st.hasMoreTokens())
		{
			if (installed.contains(st.nextToken().toUpperCase()))
				return true;
		}
		return false;
	}

	/**
	 * Reads ../cmplst.txt: a line per installed component, "CODE" or "CODE_key=value".
	 * @return the installed components, or null when the list does not exist
	 */
	private synchronized Set getInstalledComponents()
	{
		// A missing list is not cached, so each call looks for the file again.
		if (m_installedComponents == null)
		{
			File cmplst = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(CMPLST_FILENAME));
			if (!cmplst.exists())
				return null;
			Set installed = new HashSet();
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmplst), "UTF-8"));
				try
				{
					for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
					{
						sLine = sLine.trim();
						if (sLine.length() == 0 || sLine.startsWith("#"))
							continue;
						// Example: "ABC_key=1" ends at '_' and gives "ABC", "ABC=1" gives "ABC",
						// and "ABC" stays whole. A '_' or '=' in the first position does not cut
						// the name.
						int end = sLine.length();
						int idx = sLine.indexOf('_');
						if (idx > 0)
							end = idx;
						idx = sLine.indexOf('=');
						if (idx > 0 && idx < end)
							end = idx;
						installed.add(sLine.substring(0, end).trim().toUpperCase());
					}
				}
				finally
				{
					reader.close();
				}
			}
			catch (IOException e)
			{
				// A read failure keeps the components read so far.
				CnfgLog.error(e);
			}
			// The exclusion is applied once, when the list is read; later preference changes are
			// not seen.
			String sExclude = (String) CnfgPreferences.getInstance().getProperty(CMPLST_EXCLUDE_PREF, String.class);
			if (sExclude != null)
			{
				StringTokenizer st = new StringTokenizer(sExclude, " ,");
				while (st.hasMoreTokens())
					installed.remove(st.nextToken().toUpperCase());
			}
			m_installedComponents = installed;
		}
		return m_installedComponents;
	}

	public boolean isBTSVInstalled()
	{
		return isInstalled(CRN_BTSV_DEP);
	}

	/**
	 * @param sViewList the views an item shows in, comma separated
	 */
	public boolean isInCurrentView(String sViewList)
	{
		// sViewList must not be null. Views match ignoring case.
		StringTokenizer st = new StringTokenizer(sViewList, ", ");
		while (st.hasMoreTokens())
		{
			if (st.nextToken().equalsIgnoreCase(CURRENT_VIEW))
				return true;
		}
		return false;
	}

	/**
	 * The root of coglocale.xml (locales, currencies and font maps), read on first use.
	 */
	public Element getLocaleMapsElement() throws DataManagerException
	{
		// The document is cached only after a successful read; a failed read is tried again on the
		// next call.
		if (m_localeDoc == null)
		{
			File file = resolveEffectiveFilePath(LOCALE_DOC_FILENAME);
			String sNotification = CnfgResource.getMessage("Message.loadLocale.failed.notification");
			if (!file.exists())
				throw new DataManagerException(sNotification + "\n" + CnfgResource.getMessage("Message.loadLocale.failed.explanation.notfound"));
			try
			{
				m_localeDoc = readDocument(file);
			}
			catch (DocumentException e)
			{
				CnfgLog.error(e);
				throw new DataManagerException(sNotification + "\n" + CnfgResource.getMessage("Message.loadLocale.failed.explanation.parsing"));
			}
			catch (IOException e)
			{
				CnfgLog.error(e);
				throw new DataManagerException(sNotification + "\n" + e.getLocalizedMessage());
			}
			if (m_localeDoc.getRootElement() == null)
			{
				m_localeDoc = null;
				throw new DataManagerException(sNotification + "\n" + CnfgResource.getMessage("Message.loadLocale.failed.explanation.fileformat"));
			}
		}
		return m_localeDoc.getRootElement();
	}

	public void setCurrentSelection(Folder folder)
	{
		// Fired on every call, even for the folder already selected. A null folder is rejected by
		// EventObject.
		fire(m_selectionListeners, new CnfgSelectionEvent(folder));
	}

	// ======================================================================
	// Dirty flag and encoding
	// ======================================================================

	public boolean isDirty()
	{
		return isConfigDirty();
	}

	public boolean isConfigDirty()
	{
		return m_bConfigDirty;
	}

	public void setConfigDirtyFlag(boolean bDirty)
	{
		m_bConfigDirty = bDirty;
	}

	/**
	 * Marks the configuration changed; the given services need a restart once it is saved.
	 */
	public void setConfigDirtyFlag(boolean bDirty, ArrayList lServices)
	{
		// Clearing the flag keeps the pending restart services; only a save empties them.
		m_bConfigDirty = bDirty;
		if (bDirty)
			mergeServicesList(lServices);
	}

	/**
	 * true: save in the platform's default encoding; false: save in UTF-8.
	 */
	public void useDefaultEncoding(boolean bDefault)
	{
		m_useDefaultEncoding = bDefault;
	}

	public void setDefaultEncoding(boolean bDefault)
	{
		m_useDefaultEncoding = bDefault;
	}

	/**
	 * Writes the port the tool listens on for the service's start-up messages into cogstartup.xml
	 * on disk, leaving the other (unsaved) values alone.
	 */
	public void saveFeedBackPort(int port) throws DataManagerException
	{
		try
		{
			// Reads the file again rather than the model, so only this one value changes on disk.
			File file = resolveEffectiveFilePath(STARTUP_DOC_FILENAME);
			Document doc = readDocument(file);
			Element value = findValueElement(doc.getRootElement(), "feedbackPort");
			if (value == null)
			{
				// When no such parameter exists, one is added at the document root in the
				// configuration namespace.
				Element param = doc.getRootElement().addElement(m_qnParam);
				param.addAttribute(SU_ATT_NAME, "feedbackPort");
				value = param.addElement(m_qnValue);
			}
			// Written in the current save encoding, which may differ from the file's previous
			// encoding.
			value.setText(Integer.toString(port));
			writeDocument(doc, file);
		}
		catch (DocumentException | IOException e)
		{
			CnfgLog.error(e);
			throw new DataManagerException(e.getLocalizedMessage());
		}
	}

	private Element findValueElement(Element elem, String sName)
	{
		// Searches depth first, and the first parameter of that name wins. Names match by local
		// name, so the namespace prefix does not matter.
		for (Iterator it = elem.elementIterator(); it.hasNext(); )
		{
			Element child = (Element) it.next();
			if (SU_ELEM_PARAM.equals(child.getName()) && sName.equals(child.attributeValue(SU_ATT_NAME)))
				return child.element(SU_ELEM_VALUE);
			Element found = findValueElement(child, sName);
			if (found != null)
				return found;
		}
		return null;
	}

	// ======================================================================
	// Events
	// ======================================================================

	private static void addListener(ArrayList list, Object listener)
	{
		// A listener added twice is kept once.
		synchronized (list)
		{
			if (!list.contains(listener))
				list.add(listener);
		}
	}

	private static void fire(ArrayList list, java.util.EventObject e)
	{
		Object[] listeners;
		synchronized (list)
		{
			// A snapshot, so listeners can register others during dispatch, and they are called
			// outside the lock.
			listeners = list.toArray();
		}
		for (int i = 0; i < listeners.length; i++)
		{
			Object l = listeners[i];
			// Each list holds one listener type, matching its event. A listener of another type
			// would fail the cast.
			if (e instanceof CnfgDataEvent)
				((CnfgDataListener) l).dataLoaded((CnfgDataEvent) e);
			else if (e instanceof CnfgNodeDeletedEvent)
				((CnfgNodeDeletedListener) l).nodeDeleted((CnfgNodeDeletedEvent) e);
			else if (e instanceof CnfgNodeInsertedEvent)
				((CnfgNodeInsertedListener) l).nodeInserted((CnfgNodeInsertedEvent) e);
			else if (e instanceof CnfgNodeRenamedEvent)
				((CnfgNodeRenamedListener) l).nodeRenamed((CnfgNodeRenamedEvent) e);
			else if (e instanceof CnfgSelectionEvent)
				((CnfgSelectionListener) l).selectionChanged((CnfgSelectionEvent) e);
			else if (e instanceof CnfgValueChangedEvent)
				((CnfgValueChangedListener) l).valueChanged((CnfgValueChangedEvent) e);
			else if (e instanceof CnfgServiceFolderChangedEvent)
				((CnfgServiceFolderChangedListener) l).serviceFolderChanged((CnfgServiceFolderChangedEvent) e);
		}
	}

	public void addCnfgDataLoadedListener(CnfgDataListener l) { addListener(m_dataLoadedListeners, l); }
	public void addCnfgNodeDeletedListener(CnfgNodeDeletedListener l) { addListener(m_nodeDeletedListeners, l); }
	public void addCnfgNodeInsertedListener(CnfgNodeInsertedListener l) { addListener(m_nodeInsertedListeners, l); }
	public void addCnfgNodeRenamedListener(CnfgNodeRenamedListener l) { addListener(m_nodeRenamedListeners, l); }
	public void addCnfgSelectionListener(CnfgSelectionListener l) { addListener(m_selectionListeners, l); }
	public void addCnfgValueChangedListener(CnfgValueChangedListener l) { addListener(m_valueChangedListeners, l); }
	public void addServiceFolderListener(CnfgServiceFolderChangedListener l) { addListener(m_serviceFolderListeners, l); }

	public void fireNodeDeleted(CnfgNodeDeletedEvent e) { fire(m_nodeDeletedListeners, e); }
	public void fireNodeInserted(CnfgNodeInsertedEvent e) { fire(m_nodeInsertedListeners, e); }
	public void fireNodeRenamed(CnfgNodeRenamedEvent e) { fire(m_nodeRenamedListeners, e); }
	public void fireValueChanged(CnfgValueChangedEvent e) { fire(m_valueChangedListeners, e); }
	public void fireServiceFolderChanged(CnfgServiceFolderChangedEvent e) { fire(m_serviceFolderListeners, e); }

	/**
	 * The model changed: the configuration needs saving and its services a restart.
	 */
	public void valueChanged(CnfgValueChangedEvent e)
	{
		// The source must be an AbstractData; its restart services join the pending ones.
		setConfigDirtyFlag(true, ((AbstractData) e.getSource()).getRestartServicesList());
	}

	public void nodeInserted(CnfgNodeInsertedEvent e)
	{
		setConfigDirtyFlag(true, ((AbstractData) e.getSource()).getRestartServicesList());
	}

	public void nodeDeleted(CnfgNodeDeletedEvent e)
	{
		setConfigDirtyFlag(true, ((AbstractData) e.getSource()).getRestartServicesList());
	}

	public void nodeRenamed(CnfgNodeRenamedEvent e)
	{
		setConfigDirtyFlag(true, ((AbstractData) e.getSource()).getRestartServicesList());
	}

	// ======================================================================
	// Crypto
	// ======================================================================

	/**
	 * The configuration is protected with the maker's JCAM crypto when its library is installed.
	 */
	public boolean useJCAM()
	{
		try
		{
			// Any failure, a linkage error included, means JCAM is not used.
			Class.forName(JCAM_FACTORY_CLASS);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * Sets up the crypto factory from the configuration on disk, unless it is set up already.
	 */
	public void initializeCAMFactoryFromDisk()
	{
		// Once set up, the factory is kept until resetCryptoHandles. Keys changed on disk are not
		// seen before then.
		if (m_camFactory != null)
			return;
		try
		{
			File file = resolveEffectiveFilePath(STARTUP_DOC_FILENAME);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// copy closes both streams.
			copy(new FileInputStream(file), bytes);
			CAMFactory factory = new CAMFactory(useJCAM());
			factory.initialize(bytes.toByteArray());
			// Assigned only after initialization succeeds, so a failure leaves no factory and the
			// next call tries again.
			m_camFactory = factory;
		}
		catch (Exception e)
		{
			CnfgLog.error(e);
		}
	}

	/**
	 * @param bEncrypt true when the session will encrypt values (save), false when it will only
	 *        decrypt them
	 * @return the session of the current crypto factory, or null if there is none
	 */
	public IEncryptingSession getCryptoEncryptingSession(boolean bEncrypt)
	{
		// The session is created once and reused; a failed creation is tried again on the next
		// call. Without a factory the result is null.
		if (m_encryptingSession == null && m_camFactory != null)
		{
			try
			{
				m_encryptingSession = m_camFactory.createEncryptingSession();
			}
			catch (CAMCryptoException e)
			{
				CnfgLog.error(e);
				if (CnfgLog.isDebugEnabled())
					CnfgLog.debug("DataManager::getCryptoEncryptingSession(" + bEncrypt + ") - no session.");
			}
		}
		return m_encryptingSession;
	}

	/**
	 * Drops the crypto factory and session, so they are set up again from the next keys.
	 */
	public void resetCryptoHandles()
	{
		m_camFactory = null;
		m_encryptingSession = null;
	}

	// ======================================================================
	// Java validation
	// ======================================================================

	public static String getCurrentJavaHome() { return System.getProperty("java.home"); }
	public static String getCurrentJavaVendor() { return System.getProperty("java.vendor"); }
	public static String getCurrentJavaVersion() { return System.getProperty("java.version"); }

	/**
	 * Compares the running Java with the one the configuration was last validated with, and sees
	 * whether the keys decrypt the encrypted values read.
	 * @return 0 if it is the same and they do, else the status to pass to
	 *         heavyCurrentJavaValidation
	 */
	public int lightCurrentJavaValidation()
	{
		ArrayList lBad = new ArrayList();
		// The key check comes first, so a key mismatch outranks a changed Java.
		checkEncryptedValues(m_rootFolder, lBad);
		if (!lBad.isEmpty())
			return JAVA_CRYPTOKEYS_MISMATCH;
		CnfgPreferences prefs = CnfgPreferences.getInstance();
		String sVersion = (String) prefs.getProperty("JavaVersion", String.class);
		if (sVersion == null)
			return JAVA_NOT_VALIDATED;
		// A vendor or home missing from the preferences counts as changed.
		if (sVersion.equals(getCurrentJavaVersion())
				&& getCurrentJavaVendor().equals(prefs.getProperty("JavaVendor", String.class))
				&& getCurrentJavaHome().equals(prefs.getProperty("JavaHome", String.class)))
			return 0;
		return JAVA_CHANGED;
	}

	/**
	 * Checks that the running Java can use the crypto keys of the configuration: the values
	 * encrypted on disk must decrypt.
	 * @return 0 if it can, 999 if the keys do not match, else the status given
	 */
	public int heavyCurrentJavaValidation(int status, ArrayList lErrors)
	{
		// Drops the cached handles, so the running Java reads the keys from disk again.
		resetCryptoHandles();
		initializeCAMFactoryFromDisk();
		if (m_camFactory == null)
		{
			lErrors.add(CnfgResource.getMessage("Message.configurationlib.unabletoload.explanation"));
			// Without a factory nothing can be checked, so the given status stands.
			return status;
		}
		ArrayList lBad = new ArrayList();
		checkEncryptedValues(m_rootFolder, lBad);
		if (lBad.size() > 0)
		{
			lErrors.addAll(lBad);
			return JAVA_CRYPTOKEYS_MISMATCH;
		}
		return 0;
	}

	public static String getJavaErrorMessage(int code)
	{
		// Any other code gets the general Java message.
		if (code == JAVA_CRYPTOKEYS_MISMATCH)
			return new StringBuffer(CnfgResource.getMessage("Message.task.error.cryptokeys.mismatch.regenkey.notification.one")).append("\n")
					.append(CnfgResource.getMessage("Message.task.error.cryptokeys.mismatch.regenkey.notification.two")).toString();
		return CnfgResource.getMessage("Message.java.check.explanation");
	}

	/**
	 * Remembers the running Java as validated.
	 */
	public void updateJavaPropFile()
	{
		CnfgUtils.saveJavaAndMachineInfo();
		CnfgPreferences.getInstance().saveSettings();
	}

	/**
	 * Collects the labels of the encrypted values (as read from disk) that cannot be decrypted.
	 */
	private void checkEncryptedValues(Folder folder, List lBad)
	{
		if (folder == null)
			return;
		IEncryptingSession es = getCryptoEncryptingSession(false);
		for (int i = 0; i < folder.getParameters().size(); i++)
		{
			Parameter p = (Parameter) folder.getParameters().get(i);
			String sCipher = p.getEncryptedValue();
			// Only values read in encrypted form are checked, and disabled parameters are skipped.
			if (sCipher == null || p.getDisabled())
				continue;
			try
			{
				// Without a session, every encrypted value is reported.
				if (es == null)
					throw new CAMCryptoException(CnfgResource.getMessage("CFG_ERR_encrypted_failed"));
				es.decryptData(es.decode(sCipher));
			}
			catch (Exception e)
			{
				CnfgLog.error(e);
				Object[] args = { p.getLabel(), folder.getLabel() };
				lBad.add(CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution", args));
			}
		}
		// Recurses into every subfolder, disabled or not.
		for (int i = 0; i < folder.getFolders().size(); i++)
			checkEncryptedValues((Folder) folder.getFolders().get(i), lBad);
	}

	// ======================================================================
	// Tasks
	// ======================================================================

	/**
	 * A task of the tool with its texts taken from the message bundle.
	 */
	private abstract class DMTask extends CnfgTask
	{
		private String m_sLabelKey;
		private String m_sDescKey;

		DMTask(String sLabelKey, String sDescKey)
		{
			m_sLabelKey = sLabelKey;
			m_sDescKey = sDescKey;
		}

		/**
		 * Every task of the tool is mandatory.
		 */
		public boolean isMandatory() { return true; }
		public String getLabel() { return CnfgResource.getMessage(m_sLabelKey); }
		public String getDescription() { return CnfgResource.getMessage(m_sDescKey); }

		/**
		 * Shows the collected errors; true if there were none.
		 */
		boolean report(List lErrors, ICnfgFeedback feedback)
		{
			// Shows every error, not just the first.
			for (int i = 0; i < lErrors.size(); i++)
				feedback.showError(lErrors.get(i).toString());
			return lErrors.isEmpty();
		}
	}

	/**
	 * Checks the values before they are saved: bad values, missing mandatory values and the
	 * number of instances.
	 */
	public void createValidationTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.validationTask", "Message.task.validate") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ArrayList lErrors = new ArrayList();
				validate(m_rootFolder, lErrors);
				// The instance counts are checked on the whole tree, after the values.
				m_rootFolder.checkMinOccurs(lErrors);
				return report(lErrors, feedback);
			}
		});
	}

	private void validate(Folder folder, List lErrors)
	{
		// A hidden or disabled folder skips everything below it.
		if (folder.getDisabled() || !folder.getVisibility())
			return;
		for (int i = 0; i < folder.getParameters().size(); i++)
		{
			Parameter p = (Parameter) folder.getParameters().get(i);
			// Only Group itself is skipped, not its subclasses.
			if (p.getDisabled() || !p.getVisibility() || p.getClass() == Group.class)
				continue;
			Object value = p.getValue();
			// An array is never counted as missing. An empty string counts as missing, like null.
			boolean bMissing = p.isMandatory() && !(p instanceof ArrayParameter) && (value == null || value.toString().length() == 0);
			if (p.isBadValue() || bMissing)
			{
				Object[] args = { p.getLabel(), folder.getLabel() };
				lErrors.add(CnfgResource.getMessage("Message.errorOnSave.badvalue.resolution", args));
			}
		}
		for (int i = 0; i < folder.getFolders().size(); i++)
			validate((Folder) folder.getFolders().get(i), lErrors);
	}

	/**
	 * Sets up the crypto keys the configuration names (creating missing ones) so the values can be
	 * encrypted.
	 */
	public void createCryptoTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.cryptoTask", "Message.task.crypto") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ArrayList lErrors = new ArrayList();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The keys do not exist yet, so the document handed to the crypto factory is in
				// clear text; it stays in memory.
				writeDocument(createStartupDocument(false, lErrors), bytes);
				if (!report(lErrors, feedback))
					return false;
				try
				{
					CAMFactory factory = new CAMFactory(useJCAM());
					factory.initialize(bytes.toByteArray());
					IConfiguringSession cs = factory.createConfiguringSession();
					if (!cs.configure(feedback))
						return false;
					// The new factory replaces the old one only after configuring succeeds.
					// Dropping the session makes the next session come from the new factory.
					m_camFactory = factory;
					m_encryptingSession = null;
					return true;
				}
				catch (CAMCryptoException e)
				{
					CnfgLog.error(e);
					feedback.showError(e.getLocalizedMessage());
					return false;
				}
			}
		});
	}

	/**
	 * Checks that the encrypted values read from disk can be decrypted with the current keys.
	 */
	public void createCheckEncryptedDataTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.checkEncryptedDataTask", "Message.task.checkEncryptedData") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ArrayList lErrors = new ArrayList();
				checkEncryptedValues(m_rootFolder, lErrors);
				if (lErrors.isEmpty())
					return true;
				report(lErrors, feedback);
				feedback.showError(CnfgResource.getMessage("Message.task.error.cryptokeys.mismatch.resolve.one"));
				feedback.showError(CnfgResource.getMessage("Message.task.error.cryptokeys.mismatch.resolve.two"));
				return false;
			}
		});
	}

	/**
	 * Copies the configuration files about to be written next to them, so the save can be undone.
	 */
	public void createBackupTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.backupTask", "Message.task.backup") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				// Only the backups of this save are recorded.
				m_backedupFilesMap.clear();
				// kk counts hours 1 to 24, so midnight is stamped as 24. The backup name is the
				// file name without its extension, then "_", the 14-digit stamp and "_backup.xml".
				String sTimeStamp = new SimpleDateFormat("yyyyMMddkkmmss").format(new Date());
				String[] files = { STARTUP_DOC_FILENAME, LOCALE_DOC_FILENAME };
				for (int i = 0; i < files.length; i++)
				{
					File file = resolveEffectiveFilePath(files[i]);
					// A file that does not exist yet has nothing to back up.
					if (!file.exists())
						continue;
					String sBackup = files[i].substring(0, files[i].lastIndexOf('.')) + "_" + sTimeStamp + "_backup.xml";
					copy(new FileInputStream(file), new FileOutputStream(resolveEffectiveFilePath(sBackup)));
					m_backedupFilesMap.put(file.getAbsolutePath(), sBackup);
				}
				return true;
			}
		});
	}

	public Hashtable getBackedupFilesMap()
	{
		return m_backedupFilesMap;
	}

	/**
	 * The configuration as a cogstartup.xml document.
	 */
	private Document createStartupDocument(boolean bEncrypt, List lErrors) throws DataManagerException
	{
		Document doc = DocumentHelper.createDocument();
		doc.addComment(SU_HEADER_COMMENT);
		Element root = doc.addElement(new QName(SU_ELEM_PARAMS, m_nsCfg));
		root.addNamespace(W3C_SCHEMA_INST_NS_PREFIX, W3C_SCHEMA_INST_NS);
		root.addNamespace(W3C_SCHEMA_NS_PREFIX, W3C_SCHEMA_NS);
		root.addNamespace(CONFIG_SCHEMA_NS_PREFIX, CONFIG_SCHEMA_NS);
		// Stamped with this tool's format version, so a saved file is no longer seen as needing an
		// upgrade.
		String sVersion = getCurrentConfigVersion();
		if (sVersion != null)
			root.addAttribute(CNFG_VERSION_TAG, sVersion);
		// A schema location pairs a namespace with a file, separated by a space.
		root.addAttribute(new QName(CNFG_SCHEMA_LOC_TAG, new Namespace(W3C_SCHEMA_INST_NS_PREFIX, W3C_SCHEMA_INST_NS)), CNFG_VERSION_NS + " " + CONFIG_SCHEMA_FILENAME);
		m_rootFolder.serialize(root, bEncrypt, lErrors, true, false);
		return doc;
	}

	/**
	 * Writes the configuration, encrypted, to cogstartup.xml.
	 */
	public void createSaveConfigTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.parameterTask", "Message.task.saveconfig") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ArrayList lErrors = new ArrayList();
				Document doc = createStartupDocument(true, lErrors);
				// Nothing is written when serializing reported an error.
				if (!report(lErrors, feedback))
					return false;
				writeDocument(doc, resolveEffectiveFilePath(STARTUP_DOC_FILENAME));
				// The file is now in the current format, so the upgraded document is no longer
				// pending.
				m_upgradedStartupDoc = null;
				// the saved changes now wait for their services to restart
				ArrayList lRestart = new ArrayList();
				// The pending restarts of the ServiceManager and of the model are merged, without
				// repeats.
				if (ServiceManager.getRestartServices() != null)
					lRestart.addAll(ServiceManager.getRestartServices());
				for (int i = 0; i < m_lRestartServices.size(); i++)
				{
					if (!lRestart.contains(m_lRestartServices.get(i)))
						lRestart.add(m_lRestartServices.get(i));
				}
				ServiceManager.setDirty(lRestart);
				// A new list rather than a cleared one: callers that took getRestartServices keep
				// the old list.
				m_lRestartServices = new ArrayList();
				m_bConfigDirty = false;
				return true;
			}
		});
	}

	/**
	 * Writes the configuration, in clear text, to the given file.
	 */
	public void createExportConfigTask(List list, final File file)
	{
		list.add(new DMTask("Label.DialogSave.parameterTask", "Message.task.saveconfig") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ArrayList lErrors = new ArrayList();
				// Written in clear text, so the exported file reads back without this
				// installation's keys.
				Document doc = createStartupDocument(false, lErrors);
				if (!report(lErrors, feedback))
					return false;
				writeDocument(doc, file);
				return true;
			}
		});
	}

	/**
	 * Writes coglocale.xml when the global configuration was read.
	 */
	public void createSaveLocaleTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.localeTask", "Message.task.savelocale") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				// coglocale.xml is read only on demand; when nothing read it, there is nothing to
				// write.
				if (m_localeDoc == null)
					return true;
				try
				{
					writeDocument(m_localeDoc, resolveEffectiveFilePath(LOCALE_DOC_FILENAME));
					return true;
				}
				catch (IOException e)
				{
					CnfgLog.error(e);
					feedback.showError(CnfgResource.getMessage("Message.saveLocale.failed.notification") + "\n" + e.getLocalizedMessage());
					return false;
				}
			}
		});
	}

	public void createSaveTomcatTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.tomcatTask", "Message.task.savetomcat") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				// A secure port of -1 leaves the secure connectors' ports unchanged.
				return saveTomcat(TOMCAT_CONF_FILENAME, getPort(findParm(CRN_DISPATCHERURI_PARAM_NAME_INTERNAL)), -1,
						getPort(findParm(CRN_SHUTDOWN_PORT)), TOMCAT_SHUTDOWN_PORT_DEFAULT, feedback);
			}
		});
	}

	public void createSaveMdmTomcatTask(List list)
	{
		list.add(new DMTask("Label.DialogSave.tomcatTask", "Message.task.savetomcat") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				Parameter useSSL = findParm(MDM_USE_SSL);
				// Secure connectors are updated only when SSL is on.
				boolean bSSL = useSSL != null && Boolean.TRUE.equals(useSSL.getValue());
				return saveTomcat(MDM_TOMCAT_CONF_FILENAME, getPort(findParm(MDM_STARTUP_PORT)), bSSL ? getPort(findParm(MDM_SSL_PORT)) : -1,
						getPort(findParm(MDM_SHUTDOWN_PORT)), TOMCAT5_SHUTDOWN_PORT_DEFAULT, feedback);
			}
		});
	}

	/**
	 * @return the port of a port parameter or of the URL of a URL parameter, or -1
	 */
	private static int getPort(Parameter p)
	{
		if (p == null || p.getDisabled() || p.getValue() == null)
			return -1;
		String sValue = p.getValue().toString();
		try
		{
			if (sValue.indexOf("://") >= 0)
				return new java.net.URL(sValue).getPort();
			return Integer.parseInt(sValue.trim());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Puts the configured ports into a Tomcat server.xml: the shutdown port, the port of its
	 * plain connectors and, if given, of its secure connectors. A Tomcat that is not installed
	 * needs nothing.
	 */
	private boolean saveTomcat(String sFileName, int port, int sslPort, int shutdownPort, int defaultShutdownPort, ICnfgFeedback feedback) throws DataManagerException
	{
		File file = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath(sFileName));
		// No Tomcat directory means Tomcat is not installed, which counts as success.
		if (!file.getParentFile().isDirectory())
			return true;
		if (!file.exists())
		{
			Object[] args = { file.getPath() };
			feedback.showError(CnfgResource.getMessage("Message.loadTomcat.failed.filenotfound", args));
			return false;
		}
		// An unset or invalid shutdown port takes the default.
		if (shutdownPort == -1)
			shutdownPort = defaultShutdownPort;
		// The shutdown port and a set secure port must each differ from the plain port.
		if (shutdownPort == port || (sslPort != -1 && sslPort == port))
		{
			feedback.showError(CnfgResource.getMessage("Message.saveTomcat.failed.identical.portnumber"));
			return false;
		}
		try
		{
			Document doc = readDocument(file);
			Element server = doc.getRootElement();
			server.addAttribute(TOMCAT_PORT_ATTR, Integer.toString(shutdownPort));
			// Matches connectors anywhere in the document, at any depth.
			List connectors = server.selectNodes("//" + TOMCAT_CONNECTOR_ELEM);
			for (int i = 0; i < connectors.size(); i++)
			{
				Element connector = (Element) connectors.get(i);
				// A connector is secure when either attribute says "true", ignoring case.
				boolean bSecure = "true".equalsIgnoreCase(connector.attributeValue(TOMCAT_SECURE_ATTR))
						|| "true".equalsIgnoreCase(connector.attributeValue(TOMCAT_SSLENABLED_ATTR));
				int newPort = bSecure ? sslPort : port;
				// -1 leaves that connector's port as it is.
				if (newPort != -1)
					connector.addAttribute(TOMCAT_PORT_ATTR, Integer.toString(newPort));
			}
			boolean bDefault = m_useDefaultEncoding;
			// server.xml is always written in UTF-8. The setting is restored even when writing
			// fails.
			m_useDefaultEncoding = false;
			try
			{
				writeDocument(doc, file);
			}
			finally
			{
				m_useDefaultEncoding = bDefault;
			}
			return true;
		}
		catch (DocumentException e)
		{
			CnfgLog.error(e);
			feedback.showError(CnfgResource.getMessage("Message.loadTomcat.failed.parseError") + "\n" + e.getLocalizedMessage());
			return false;
		}
		catch (IOException e)
		{
			CnfgLog.error(e);
			feedback.showError(CnfgResource.getMessage("Message.loadTomcat.failed.ioexception") + "\n" + e.getLocalizedMessage());
			return false;
		}
	}

	public void createStopTask(List list)
	{
		list.add(new DMTask("Message.task.stopservice", "Message.task.stopservice") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ServiceManager.stop();
				return true;
			}
		});
	}

	/**
	 * Starts the content manager's service, registering it first when it is not (on UNIX the
	 * registration records its name, by which later sessions address it).
	 * @param bRegister register the service when it is not registered
	 */
	public void createStartTask(List list, boolean bRegister)
	{
		// Read when the tasks are collected, not when they run.
		boolean bRegistered = ServiceManager.isRegistered();
		// The name must be known before any task runs; the content manager's folder supplies it.
		if (ServiceManager.getName() == null)
			ServiceManager.setName(getCRNServiceName());
		if (bRegister && !bRegistered)
		{
			list.add(new DMTask("Message.task.registerservice", "Message.task.registerservice") {
				public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
				{
					ServiceManager.isDuplicateService(ServiceManager.getName());
					ServiceManager.install(true);
					return true;
				}
			});
		}
		list.add(new DMTask("Message.task.startservice", "Message.task.startservice") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				ServiceManager.start();
				return true;
			}
		});
	}

	/**
	 * Starts the service of a configuration that was not saved in this action: the content store
	 * is checked for a needed upgrade first.
	 */
	public void createStartUpgradeTask(List list)
	{
		if (isInstalled(CRN_CM_DEP))
			createCMUpgradeTask(list, "start");
		createStartTask(list, true);
	}

	/**
	 * Asks the content manager whether its content store needs an upgrade and, if it does, asks the
	 * user to confirm; not while the service runs, which made or upgraded the store it holds open.
	 * @param sAction the action the upgrade happens in ("save" or "start")
	 */
	public void createCMUpgradeTask(List list, final String sAction)
	{
		list.add(new DMTask("Message.task.CMUpgrade", "Message.task.CMUpgrade") {
			public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
			{
				// Example: the provider is any test action whose class is in
				// "com.norbevia.cm.configTest".
				CnfgActionTest test = findTestProvider(CM_UPGRADE_CLASS.substring(0, CM_UPGRADE_CLASS.lastIndexOf('.')));
				// Without such a provider, or while the service runs, no check is made.
				if (test == null || ServiceManager.isRunning())
					return true;
				// The class is loaded from the provider's locations, with this class's loader as
				// parent.
				URLClassLoader loader = new URLClassLoader(test.getURLs(), DataManager.class.getClassLoader());
				Class cmUpgrade = Class.forName(CM_UPGRADE_CLASS, true, loader);
				Method upgradeRequired = cmUpgrade.getMethod("upgradeRequired", new Class[] { ICCLConfiguration.class, List.class });
				// the content manager reads the configuration as it was last saved, not one an earlier check loaded
				CCLConfigurationFactory.getInstance().init();
				ConfigurationFactory.resetConfig();
				// upgradeRequired is static, hence the null target.
				Boolean bRequired = (Boolean) upgradeRequired.invoke(null, new Object[] { CCLConfigurationFactory.getInstance(), new ArrayList() });
				if (!bRequired.booleanValue())
					return true;
				String sAnswer = feedback.prompt("<prompt name=\"CMUpgrade\"><action>" + sAction + "</action></prompt>");
				// Only the answer "0" goes on; any other answer, null included, cancels the
				// action.
				if ("0".equals(sAnswer))
					return true;
				feedback.showError(CnfgResource.getMessage("Message.task.CMUpgrade.opcancelled"));
				return false;
			}
		});
	}

	/**
	 * @return a test action whose provider class is in the given package, or null
	 */
	private CnfgActionTest findTestProvider(String sPackage)
	{
		if (m_rootFolder == null)
			return null;
		List tests = m_rootFolder.getTestActions();
		for (int i = 0; i < tests.size(); i++)
		{
			CnfgActionTest test = (CnfgActionTest) tests.get(i);
			// The trailing '.' keeps a package from matching a sibling whose name merely starts
			// the same. Subpackages still match.
			if (test.getClassName() != null && test.getClassName().startsWith(sPackage + "."))
				return test;
		}
		return null;
	}

	/**
	 * @return the save tasks, in the order they run
	 */
	public ICnfgTask[] getSaveTasks()
	{
		ArrayList list = new ArrayList();
		getSaveTasks(list);
		return toArray(list);
	}

	public void getSaveTasks(List list)
	{
		// The order matters. The crypto task sets up the keys that the encrypted-data check then
		// uses. The backup runs before any file is written. The upgrade check runs last because it
		// reads the configuration just saved.
		createValidationTask(list);
		createCryptoTask(list);
		createCheckEncryptedDataTask(list);
		createBackupTask(list);
		createSaveConfigTask(list);
		createSaveLocaleTask(list);
		// When MDM is installed, only its Tomcat is written and the other is left alone.
		if (isInstalled(CRN_MDM_DEP))
			createSaveMdmTomcatTask(list);
		else
			createSaveTomcatTask(list);
		if (isInstalled(CRN_CM_DEP))
			createCMUpgradeTask(list, "save");
	}

	public ICnfgTask[] getExportTasks(File file)
	{
		ArrayList list = new ArrayList();
		createValidationTask(list);
		// Export skips crypto, backup and the other files.
		createExportConfigTask(list, file);
		return toArray(list);
	}

	/**
	 * The tasks of an action on the content manager's service.
	 * @param iAction 1 start, 2 stop, 3 restart
	 */
	public ICnfgTask[] getServiceTasks(int iAction)
	{
		ArrayList list = new ArrayList();
		// 3 stops before it starts. Any other value gives no tasks.
		if (iAction == 2 || iAction == 3)
			createStopTask(list);
		if (iAction == 1 || iAction == 3)
			createStartTask(list, true);
		return toArray(list);
	}

	/**
	 * Adds the tasks of an action ("start", "stop" or "restart") on every visible, enabled
	 * service folder other than the content manager's: start what is stopped, stop or restart what
	 * runs.
	 */
	public void getAllServiceFoldersActions(String sAction, List list)
	{
		List lServices = getServiceFolders(true);
		Folder cbs = getCBS();
		for (int i = 0; i < lServices.size(); i++)
		{
			ServiceFolder f = (ServiceFolder) lServices.get(i);
			// The content manager's service is left to the ServiceManager, and hidden or disabled
			// folders are left out.
			if (f == cbs || f.getDisabled() || !f.getVisibility())
				continue;
			ICnfgTask[] tasks = null;
			// Action names match case-sensitively, and an unknown name adds nothing. A restart of
			// a stopped service starts it.
			if (sAction.equals("start") && !f.isRunning())
				tasks = f.createStartTasks(f.findAction("start"));
			else if (sAction.equals("stop") && f.isRunning())
				tasks = f.createStopTasks(f.findAction("stop"));
			else if (sAction.equals("restart"))
				tasks = f.isRunning() ? f.createRestartTasks() : f.createStartTasks(f.findAction("start"));
			for (int j = 0; tasks != null && j < tasks.length; j++)
				list.add(tasks[j]);
		}
	}

	/**
	 * Like getAllServiceFoldersActions for a restart, with the stop and the start tasks in separate
	 * lists.
	 */
	public void getAllServiceFoldersRestartActionsLists(String sAction, List stopList, List startList)
	{
		List lServices = getServiceFolders(true);
		Folder cbs = getCBS();
		for (int i = 0; i < lServices.size(); i++)
		{
			ServiceFolder f = (ServiceFolder) lServices.get(i);
			if (f == cbs || f.getDisabled() || !f.getVisibility())
				continue;
			if (f.isRunning())
			{
				f.createRestartTasks(stopList, startList);
			}
			else
			{
				ICnfgTask[] tasks = f.createStartTasks(f.findAction("start"));
				for (int j = 0; tasks != null && j < tasks.length; j++)
					startList.add(tasks[j]);
			}
		}
	}

	/**
	 * @return the tasks of the first list followed by those of the second; null entries and lists
	 *         are skipped
	 */
	public ICnfgTask[] mergeTaskList(ICnfgTask[] first, ICnfgTask[] second)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; first != null && i < first.length; i++)
			list.add(first[i]);
		for (int i = 0; second != null && i < second.length; i++)
			list.add(second[i]);
		return toArray(list);
	}

	private static ICnfgTask[] toArray(List list)
	{
		return (ICnfgTask[]) list.toArray(new ICnfgTask[list.size()]);
	}

	// ======================================================================
	// Tests
	// ======================================================================

	/**
	 * Set after the user ran the tests, cleared by a save.
	 */
	public static void setTestPerformed(boolean bPerformed)
	{
		s_bTestPerformed = bPerformed;
	}

	/**
	 * Collects the tasks of the test actions of a node (a folder with everything below it, or a
	 * parameter): each test provider is loaded once from the locations its action names,
	 * initialized and asked for the tasks that test the node.
	 * @param collector told of the providers that cannot be loaded
	 * @param node the Folder or Parameter to test
	 * @param list receives the tasks
	 * @param bServiceAction the tests run ahead of a service action of the GUI
	 * @param bConfigUnchanged the action saves no changes; with bServiceAction, the tests are left
	 *        out when the user already ran them on the saved configuration
	 * @param bStartAction the tests run ahead of a start: their failures do not stop the action
	 *        (a TestActionPauseTask follows them)
	 * @return the initialized providers (to terminate after the tasks ran), or null if none
	 */
	public static Map getTestTasks(ITaskCollector collector, Object node, List list, boolean bServiceAction, boolean bConfigUnchanged, boolean bStartAction, ICnfgFeedback feedback)
	{
		// Before a service action, tests already run on an unchanged configuration are not run
		// again.
		if (bServiceAction && bConfigUnchanged && s_bTestPerformed)
			return null;
		DataManager dm = getInstance();
		List tests;
		// Only containers and parameters have tests; any other node gives none.
		if (node instanceof Container)
			tests = ((Container) node).getTestActions();
		else if (node instanceof Parameter)
			tests = ((Parameter) node).getTestActions();
		else
			return null;

		// Keyed by class name in load order, so each provider loads once and is terminated in the
		// order it was loaded.
		Map providers = new LinkedHashMap();
		String sPath = dm.getNodePath(node);
		for (int i = 0; i < tests.size(); i++)
		{
			CnfgActionTest test = (CnfgActionTest) tests.get(i);
			List defs = new ArrayList();
			// A reference expands to every test action of that ID in the tree.
			if (test.getRefID() != null)
				defs.addAll(dm.m_rootFolder.getTestActions(test.getRefID()));
			else
				defs.add(test);
			for (int j = 0; j < defs.size(); j++)
			{
				CnfgActionTest def = (CnfgActionTest) defs.get(j);
				// A definition without a class, or with unmet prerequisites, is skipped.
				if (def.getClassName() == null || !dm.checkPrerequisites(def))
					continue;
				ICnfgTest provider = (ICnfgTest) providers.get(def.getClassName());
				if (provider == null)
				{
					try
					{
						// Each provider gets its own class loader over its locations.
						URLClassLoader loader = new URLClassLoader(def.getURLs(), DataManager.class.getClassLoader());
						provider = (ICnfgTest) Class.forName(def.getClassName(), true, loader).newInstance();
						// the providers test the configuration as it was last saved
						CCLConfigurationFactory.getInstance().init();
						// A provider that declines to initialize is neither kept nor reported, so
						// a later definition of the same class loads it again.
						if (!provider.initialize(CCLConfigurationFactory.getInstance(), feedback))
							continue;
					}
					catch (Throwable e)
					{
						// Throwable is caught, so a missing class or a linkage error skips only
						// that provider.
						CnfgLog.error(e);
						Object[] msgArgs = { def.getClassName() };
						collector.error(new TaskCollectorException(CnfgResource.getMessage("Message.run.failed.explanation", msgArgs), e, TEST_ERROR_CODE));
						continue;
					}
					providers.put(def.getClassName(), provider);
				}
				ICnfgTask[] tasks = provider.getTasks(sPath, feedback);
				for (int k = 0; tasks != null && k < tasks.length; k++)
				{
					if (bStartAction)
					{
						// A copy marked not mandatory, so a failed test does not stop the start;
						// the pause task judges the results.
						CnfgTask task = new CnfgTask(tasks[k]);
						task.setMandatory(false);
						list.add(task);
					}
					else
					{
						list.add(tasks[k]);
					}
				}
			}
		}
		// No provider loaded means there is nothing to terminate, and the list received no tasks.
		return providers.isEmpty() ? null : providers;
	}

	/**
	 * Ends the test providers returned by getTestTasks.
	 */
	public static void terminateTestProviders(Map providers, ICnfgFeedback feedback)
	{
		for (Iterator it = providers.values().iterator(); it.hasNext(); )
		{
			ICnfgTest provider = (ICnfgTest) it.next();
			// Each provider is terminated even if an earlier one fails.
			try
			{
				provider.terminate(feedback);
			}
			catch (Throwable e)
			{
				CnfgLog.error(e);
			}
		}
	}

	/**
	 * @return the path of a node below the root ("section/sub/..."), or null for the root
	 */
	private String getNodePath(Object node)
	{
		StringBuffer sb = new StringBuffer();
		AbstractData data = (AbstractData) node;
		// Example: parameter "p" in "sub" in "section" below the root gives "section/sub/p". A
		// node not under the root gives its whole chain.
		for (; data != null && data != m_rootFolder; data = data.getParent())
		{
			if (sb.length() > 0)
				sb.insert(0, '/');
			sb.insert(0, data.getName());
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}

	/**
	 * A test runs only when the parameters its action names have the given values and the
	 * services it names run (or do not).
	 */
	private boolean checkPrerequisites(CnfgActionTest test)
	{
		Map params = test.getPrerequisiteParams();
		for (Iterator it = (params != null ? params.entrySet().iterator() : null); it != null && it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			Parameter p = findParm((String) entry.getKey());
			// Values are compared as text, so an unset value reads "null" and a Boolean reads
			// "true" or "false".
			if (p == null || p.getDisabled() || !String.valueOf(p.getValue()).equals(entry.getValue()))
				return false;
		}
		Map services = test.getPrerequisiteServices();
		for (Iterator it = (services != null ? services.entrySet().iterator() : null); it != null && it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) it.next();
			String sName = (String) entry.getKey();
			// The content manager's service is asked of the ServiceManager and others of their
			// folder. An unknown name counts as not running.
			boolean bRunning = sName.equals(CRN_CBS_PARAM) ? ServiceManager.isRunning() : isServiceRunning(sName);
			// Any text but "true" (ignoring case) requires the service to be stopped.
			if (bRunning != Boolean.valueOf((String) entry.getValue()).booleanValue())
				return false;
		}
		return true;
	}

	private boolean isServiceRunning(String sName)
	{
		List lServices = getServiceFolders(true);
		for (int i = 0; i < lServices.size(); i++)
		{
			ServiceFolder f = (ServiceFolder) lServices.get(i);
			if (f.getName().equals(sName))
				return f.isRunning();
		}
		return false;
	}

	// ======================================================================
	// Wizards
	// ======================================================================

	/**
	 * Reads the wizard document (/config/wizard_ui_doc.xml) on first use.
	 * @return the wizards by name
	 */
	public synchronized Hashtable getWizardMap()
	{
		if (m_wizardMap == null)
		{
			// The map is set before reading, so a missing or broken document leaves an empty map
			// that is not read again.
			m_wizardMap = new Hashtable();
			InputStream in = DataManager.class.getResourceAsStream(WIZARD_UI_DOC_FILENAME);
			if (in != null)
			{
				try
				{
					List lWizards = readDocument(in).getRootElement().elements(WIZ_ELEM_WIZARD);
					for (int i = 0; i < lWizards.size(); i++)
					{
						Element wizard = (Element) lWizards.get(i);
						// Wizards of components that are not installed are left out. A later
						// wizard of the same name replaces an earlier one.
						if (isInstalled(wizard.attributeValue(ATTRIB_DEPENDENCY, "")))
							m_wizardMap.put(wizard.attributeValue(ATTRIB_NAME, ""), wizard);
					}
				}
				catch (DocumentException e)
				{
					CnfgLog.error(e);
				}
			}
		}
		return m_wizardMap;
	}

	public boolean wizardsAvailable()
	{
		return !getWizardMap().isEmpty();
	}

	private Element getWizard(String sName)
	{
		return (sName != null) ? (Element) getWizardMap().get(sName) : null;
	}

	/**
	 * @return the label key of a wizard (in the config_wizard bundle)
	 */
	public String getWizardLabel(String sName)
	{
		Element wizard = getWizard(sName);
		return (wizard != null) ? wizard.attributeValue(ATTRIB_LABEL, sName) : sName;
	}

	public String getWizardStyle(String sName)
	{
		Element wizard = getWizard(sName);
		return (wizard != null) ? wizard.attributeValue(WIZ_ATTRIB_STYLE) : null;
	}

	public String getWizardHelpFileName(String sName)
	{
		Element wizard = getWizard(sName);
		return (wizard != null) ? wizard.attributeValue(WIZ_ATTRIB_HELPFILE) : null;
	}

	/**
	 * Builds the pages of a wizard from its description; the content is null when the wizard
	 * cannot be loaded.
	 */
	public void setWizardContent(String sName)
	{
		// Cleared first, so a wizard that cannot be loaded leaves no pages from an earlier one.
		m_wizardContent = null;
		Element wizard = getWizard(sName);
		if (wizard == null || m_rootFolder == null)
			return;
		ArrayList content = new ArrayList();
		for (Iterator it = wizard.elementIterator(); it.hasNext(); )
		{
			Element page = (Element) it.next();
			if (!isInstalled(page.attributeValue(ATTRIB_DEPENDENCY, "")))
				continue;
			// Elements of any other name are ignored.
			if (page.getName().equals(WIX_ELEM_WIZARD_PAGE))
				content.add(new WizardPageData(page, null));
			else if (page.getName().equals(WIZ_ELEM_COMPLEX_WIZARD_PAGE))
				content.add(new WizardComplexPageData(page));
		}
		m_wizardContent = content;
	}

	/**
	 * @return the pages (WizardPageData or WizardComplexPageData) of the current wizard, or null
	 */
	public ArrayList getWizardContent()
	{
		return m_wizardContent;
	}
}
