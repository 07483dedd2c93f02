/*
 * Loads the content manager's server configuration from an ICCLConfiguration and holds it in one
 * Properties store, which typed getters then read. importCCLConfiguration drives the load in a
 * fixed order: the configuration and schema folders, the CMInternal resource-bundle defaults, the
 * server locale, advanced properties, the exported locale and alias-root lists, the CM XML section
 * (database instance, external object store, report flag), the dispatcher settings and the local
 * CM URL. The locale must be set before the alias-root and archive-root checks, because their
 * audit messages read it through getServerLocale. Database helpers build a connection string by
 * filling placeholders in a per-type template and encrypt or decrypt credentials with
 * CMDbStoreEncryptHelper. Locale mapping and validation are passed to the wrapped
 * ICCLConfiguration, and its exceptions are rethrown as CMConfigurationException.
 */
package com.norbevia.cm.server;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.util.CMDbStoreEncryptHelper;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.UrlUtils;
import com.norbevia.cmutils.config.NorbeviaConfigParser;
import com.norbevia.cmutils.url.FileURIUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * String settings and object values such as lists share properties_, so getString sees only
 * entries whose stored value is a String.
 */
public class CMConfiguration extends ConfigurationFactory implements
		IConfiguration {

	/**
	 * Multi-valued parameters looked up by parseCCLConfiguration in the exported CCL XML. Each one
	 * found is stored under its own name as a CMDbStoreArrayXMLValue, except aliasRoots, which is
	 * parsed into aliasRoots_.
	 */
	static private final String[] PARM_NAMES = { "productLocaleMap",
			"contentLocaleMap", "normalizationLocaleMap",
			"supportedContentLocales", "supportedProductLocales",
			"supportedCurrencies", "supportedFonts", "aliasRoots" };

	/**
	 * Single-valued parameters from the exported XML, stored as plain strings.
	 * archiveLocationFileSchemeRoot is stored only if isValidRoot accepts it.
	 */
	static private final String[] PARM_NAMES_FORSINGLEVALUE = {
			"serverTimeZoneID", "cookieDomain", "cookiePath", "cookieSecure",
			"archiveLocationFileSchemeRoot" };

	/**
	 * Set only by enablePerTenantNameUniqueness; nothing here resets it.
	 */
	private boolean namesHaveTenantScope;
	/**
	 * Decides which of an alias root's two URIs validateAliasRootPaths checks on disk.
	 */
	private boolean bRunningWindows_;
	private boolean bEnableReportOutput_;
	private Properties properties_;
	private File configurationDir_;
	private File schemaDir_;
	private String deploymentFolder_;
	/**
	 * Set from getValue during import, then replaced in parseCCLConfiguration when the exported
	 * XML carries the parameter. It is reset to null when validation fails.
	 */
	private String archiveRoot_;
	/**
	 * Stays null until the first valid alias root is added, so getAliasRoots can return null.
	 */
	private List<AliasRoot> aliasRoots_;
	/**
	 * Null until importCCLConfiguration runs. Every delegating method below dereferences it.
	 */
	private ICCLConfiguration oConfig_;
	private static final String ELEM_CONFIG_DATABASETYPE = "databaseType";
	private ExternalObjectStore externalObjectStore;
	/**
	 * Taken from the database instance's SSLencryptionEnabled parameter; defaults to false.
	 */
	private boolean isEncryptionEnabled_ = false;
	/**
	 * Filled by parseAdvancedParameters. getConnectionAdvancedParameters returns this same map
	 * object.
	 */
	private final Map<String, String> connectionAdvancedParameters = new HashMap<String, String>();

	protected CMConfiguration(ICCLConfiguration icclconfig)
			throws CMConfigurationException {
		// The system properties are used here only to detect the operating system; properties_
		// starts empty.
		this(System.getProperties());
		importCCLConfiguration(icclconfig);
	}

	/**
	 * Builds an instance with no ICCLConfiguration attached. Every method that uses oConfig_ needs
	 * importCCLConfiguration to have run first.
	 */
	protected CMConfiguration(Properties systemProps) {
		properties_ = new Properties();

		String sOS = systemProps.getProperty("os.name");

		if (sOS != null) {
			if (sOS.startsWith("Windows")) {
				bRunningWindows_ = true;
			}
		}

	}

	/**
	 * Properties.getProperty returns null for a value that is not a String, such as the
	 * contentManagers list, so use getObject or getList for those entries.
	 */
	public String getString(String name) {
		return properties_.getProperty(name);
	}

	public String getInternalProp(String key) {
		return getString(key);
	}

	public String getDatabaseProp(String key) {
		// A JVM system property overrides the stored value. For example, key "user" is first
		// looked up as "com.norbevia.cm.server.configuration.user".
		return System.getProperty(
				"com.norbevia.cm.server.configuration." + key, getString(key));
	}

	public String getDatabaseType() {
		return getDatabaseProp(ELEM_CONFIG_DATABASETYPE);
	}

	public String getNorbeviaProp(String key) {
		return getString(key);
	}

	public String getConfigAdvancedProp(String key) {
		return getString(key);
	}

	public Object getObject(String objectName) {
		return properties_.get(objectName);
	}

	/**
	 * Returns null when the name is absent. A present value that is not an ArrayList raises a
	 * RuntimeException wrapping cmUnexpectedError. The contentManagers entry stored by getCMURLs
	 * is an ArrayList and passes.
	 */
	public List<?> getList(String parameterName) {
		Object o = properties_.get(parameterName);
		if (null == o)
			return null;
		if ((o instanceof ArrayList<?>))
			return (ArrayList<?>) o;
		else
			throw new RuntimeException(
					new CMException("cmUnexpectedError"));
	}

	/**
	 * A null or empty name, or a null value, is ignored without notice, so this method can never
	 * remove or clear an entry.
	 */
	public void setObject(String objectName, Object value) {
		if (objectName == null || objectName.length() < 1) {
			return;
		}
		if (value == null) {
			return;
		}
		properties_.put(objectName, value);
	}

	private void removeString(String name) {
		properties_.remove(name);
	}

	/**
	 * Properties rejects null values, so a null value is stored as an empty string.
	 */
	private void setString(String name, String value) {
		if (name != null && name.length() < 1) {

		}
		if (value == null) {
			value = new String("");
		}
		properties_.remove(name);
		properties_.setProperty(name, value);
	}

	public void setInternalProp(String key, String value) {
		setString(key, value);
	}

	public void setDatabaseProp(String key, String value) {
		setString(key, value);
	}

	public void setNorbeviaProp(String key, String value) {
		setString(key, value);
	}

	public void setConfigAdvancedProp(String key, String value) {
		setString(key, value);
	}

	/**
	 * Returns the live store, not a copy; importCCLConfiguration writes through it as props.
	 */
	public Properties getProperties() {
		return properties_;
	}

	public boolean isRunningWindows() {
		return bRunningWindows_;
	}

	protected void importCCLConfiguration(ICCLConfiguration icclconfig)
			throws CMConfigurationException {
		oConfig_ = icclconfig;

		// Resolved later against the configuration folder by setSchemasDirectory, which needs
		// configurationDir_ to be set first.
		String dbPathName = "schemas/content";
		String configurationFolder = oConfig_
				.resolveEffectivePath("../configuration");

		// This runs outside the try block below, so a missing folder escapes as the
		// RuntimeException thrown by setConfigurationDirectory rather than as cmConfigInfoError.
		setConfigurationDirectory(configurationFolder);
		setSchemasDirectory(dbPathName);

		// getValue turns a CCL failure into a RuntimeException. This first value is overwritten if
		// the exported XML in parseCCLConfiguration contains the parameter.
		archiveRoot_ = getValue("archiveLocationFileSchemeRoot", false);

		Properties props = getProperties();

		// The bundle defaults are copied first, so later setString calls for the same key (for
		// example from readDatabaseInstance) replace them.
		ResourceBundle resBund = ResourceBundle
				.getBundle("com.norbevia.cm.server.CMInternal",
						new Locale("ov", "CA"));
		Enumeration<String> parmNames = resBund.getKeys();
		String parmName = null;
		String parmValue = null;
		while (parmNames.hasMoreElements()) {
			parmName = parmNames.nextElement();
			parmValue = resBund.getString(parmName);
			setInternalProp(parmName, parmValue);
		}

		try {
			// serverLocale has to be in the store before initializeServerLocale reads it through
			// getNorbeviaProp.
			getConfigParam(props, "serverLocale");

			// This must precede parseCCLConfiguration, whose alias-root and archive-root audit
			// messages call getServerLocale().toLocale().
			initializeServerLocale();
			// This runs before parseCCLConfiguration, so CM_VALIDATE_ARCHIVE_ROOT is already known
			// when isValidRoot checks the archive root.
			initializeConfigAdvancedProps();

			parseCCLConfiguration(icclconfig);

			String sXmlConfig = oConfig_.getValue("CM", true);
			XMLDocParser parser = new XMLDocParser();
			XMLDoc xmlDoc = null;

			// The CM section is required. Its XML supplies the report flag, the database instance
			// and node-level advanced properties.
			xmlDoc = parser.readXML(sXmlConfig);
			if (xmlDoc != null && xmlDoc.baseElement_ != null) {
				XMLElement rootEL = xmlDoc.getRootXMLElement();
				bEnableReportOutput_ = readOptionalBooleanParameter(rootEL,
						"outputCMReportToFile", false);
				readDatabaseInstance(rootEL);
				// This runs after initializeConfigAdvancedProps, so a node-level property with the
				// same name replaces the earlier value.
				parseContentManagerNodeAdvancedProperties(rootEL);
			}

			ArrayList<String> cmURLs = null;

			// A failure here is swallowed and leaves cmURLs null. getLocalCMURL then throws
			// cmMissingCMURLs, and that is swallowed too.
			try {
				cmURLs = getCMURLs(props);
			} catch (Exception e) {
			}

			getConfigParam(props, "internalDispatcher");
			getConfigParam(props, "externalDispatcher");
			getConfigParam(props, "temp");
			getConfigParam(props, "encryptTemporaryFiles");
			getConfigParam(props, "formatSpecificationLocation");

			getConfigParam(props, "defaultFont");
			getConfigParam(props, "emailEncoding");
			// Passing null props keeps deploymentPath out of properties_; it is held only in
			// deploymentFolder_.
			deploymentFolder_ = getConfigParam(null, "deploymentPath");

			try {
				// The dispatcher URLs it reads were stored just above. Any failure leaves
				// localCMURL unset and does not stop the import.
				getLocalCMURL(props, cmURLs);
			} catch (Exception e) {
			}
		} catch (Exception ex) {
			// Any other failure in the steps above, checked or unchecked, is reported as
			// cmConfigInfoError.
			throw new CMConfigurationException(ex, "cmConfigInfoError");
		}
	}

	/**
	 * Reads the parameter named advancedProperties under the CM XML root. Each child parameter
	 * element with both a name attribute and a value child becomes an advanced property, with no
	 * prefix filter. Children with another element name are skipped.
	 */
	private void parseContentManagerNodeAdvancedProperties(XMLElement rootEL) {
		XMLElement xmlElAdvancedProperties = rootEL
				.getOptionalChildWithNameAndAttribute("parameter", "name",
						"advancedProperties");

		if (xmlElAdvancedProperties != null) {
			XMLElement valueEl = xmlElAdvancedProperties
					.getOptionalChildWithName("value");
			if (valueEl != null && valueEl.hasChildren()) {
				ArrayList<XMLElement> parameters = valueEl.getChildren();
				for (XMLElement parameter : parameters) {
					if (!parameter.nameIs("parameter")) {
						continue;
					}
					String name = parameter.getAttribute("name");
					String value = parameter
							.getOptionalChildValueWithName("value");

					if (name != null && value != null) {
						setConfigAdvancedProp(name, value);
					}
				}
			}
		}
	}

	/**
	 * Only parameters whose names start with CMSCRIPT_ or CM_ are kept from the CCL
	 * advancedProperties value. For example, CM_VALIDATE_ARCHIVE_ROOT is kept and one named
	 * timeout is skipped. The method returns quietly when that element is absent.
	 */
	private void initializeConfigAdvancedProps() throws CCLConfigurationException {
		Element e = oConfig_.getValueElement("advancedProperties", true);

		if (e == null) {
			return;
		}

		List<Element> parametersList = e.elements("parameter");
		for (Iterator<Element> it = parametersList.iterator(); it.hasNext();) {
			Element parameterElement = it.next();
			String propertyName = parameterElement.attributeValue("name");
			if (!propertyName.startsWith("CMSCRIPT_") && !propertyName.startsWith("CM_")) {
					continue;
				}

			Element valueElement = parameterElement.element("value");
			String propertyValue = valueElement.getText();

			setConfigAdvancedProp(propertyName, propertyValue);
		}
	}

	public void reconfigure() throws CMException {
	}

	/**
	 * The parser turns the contentManagers value into a list. An empty list raises
	 * cmMissingCMURLs. The list is stored as an ArrayList, so getList can return it.
	 */
	private ArrayList<String> getCMURLs(Properties props)
			throws CCLConfigurationException, Exception {
		String cmURLListStr = oConfig_.getValue("contentManagers", true);
		ArrayList<String> cmURLList = new NorbeviaConfigParser()
				.parseContentManagers(cmURLListStr);

		if (cmURLList.isEmpty()) {
			throw new CMException("cmMissingCMURLs");
		}

		props.put("contentManagers", cmURLList);

		return cmURLList;
	}

	/**
	 * Finds the configured CM URL that points at this server by comparing each entry with the
	 * external and internal dispatcher URLs. Tests run in order: localhost on either dispatcher
	 * port, then hostname with the matching dispatcher's port, then IP address with the matching
	 * port. The first entry that passes wins. If none passes, cmMissingLocalCMURL is thrown.
	 */
	private void getLocalCMURL(Properties props, ArrayList<String> cmURLList)
			throws CMException {
		if ((cmURLList == null) || cmURLList.isEmpty()) {
			throw new CMException("cmMissingCMURLs");
		}

		boolean success = false;

		String localExternalHostname = null;
		String localExternalIPAddress = null;
		int localExternalPort = -1;

		String localInternalHostname = null;
		String localInternalIPAddress = null;
		int localInternalPort = -1;

		String externalDispatcherURL = getString("externalDispatcher");
		String internalDispatcherURL = getString("internalDispatcher");

		if ((externalDispatcherURL == null) || (internalDispatcherURL == null)) {
			throw new CMException("cmInvalidCMURLs");
		}

		externalDispatcherURL = UrlUtils.convertURItoDispatcherPath(
				externalDispatcherURL, true);
		internalDispatcherURL = UrlUtils.convertURItoDispatcherPath(
				internalDispatcherURL, true);

		// The three-argument form produces the URL whose host is compared as the IP address in the
		// third test below.
		String externalDispatcherIPAddressURL = UrlUtils
				.convertURItoDispatcherPath(externalDispatcherURL, true, true);
		String internalDispatcherIPAddressURL = UrlUtils
				.convertURItoDispatcherPath(internalDispatcherURL, true, true);

		URL externalDispatcherURLObject = null;
		URL internalDispatcherURLObject = null;

		try {
			externalDispatcherURLObject = new URL(externalDispatcherURL);
			localExternalHostname = externalDispatcherURLObject.getHost();
			// URL.getPort returns -1 when no port is written, so a port-less CM URL can match a
			// port-less dispatcher URL on port -1.
			localExternalPort = externalDispatcherURLObject.getPort();
			internalDispatcherURLObject = new URL(internalDispatcherURL);
			localInternalHostname = internalDispatcherURLObject.getHost();
			localInternalPort = internalDispatcherURLObject.getPort();

			externalDispatcherURLObject = new URL(externalDispatcherIPAddressURL);
			localExternalIPAddress = externalDispatcherURLObject.getHost();
			internalDispatcherURLObject = new URL(internalDispatcherIPAddressURL);
			localInternalIPAddress = internalDispatcherURLObject.getHost();
		} catch (MalformedURLException ex) {
			throw new CMException("cmInvalidCMURLs");
		}

		if ((localExternalHostname == null) || (localInternalHostname == null)
				|| (localExternalIPAddress == null)
				|| (localInternalIPAddress == null)) {
			throw new CMException("cmInvalidCMURLs");
		}

		String cmHostname = null;
		String cmIPAddress = null;
		int cmPort = -1;
		URL cmURL = null;
		String cmURLStr = null;
		String cmIPAddressURLStr = null;

		ListIterator<String> iter = cmURLList.listIterator();
		while (iter.hasNext()) {
			try {
				cmURLStr = iter.next();

				// Null entries in the list are skipped, not treated as invalid.
				if (cmURLStr == null) {
					continue;
				}

				cmURLStr = UrlUtils.convertURItoDispatcherPath(cmURLStr, true);
				cmIPAddressURLStr = UrlUtils.convertURItoDispatcherPath(
						cmURLStr, true, true);
				cmURL = new URL(cmURLStr);
				cmHostname = cmURL.getHost();
				cmPort = cmURL.getPort();

				cmURL = new URL(cmIPAddressURLStr);
				cmIPAddress = cmURL.getHost();
			} catch (MalformedURLException ex) {
				throw new CMException(ex, "cmInvalidCMURLs");
			}

			if (cmHostname.equalsIgnoreCase("localhost")
					&& ((cmPort == localExternalPort) || (cmPort == localInternalPort))) {
				success = true;
				break;
			} else if (((localExternalHostname.equalsIgnoreCase(cmHostname)) && (cmPort == localExternalPort))
							|| ((localInternalHostname.equalsIgnoreCase(cmHostname)) && (cmPort == localInternalPort))) {
				success = true;
				break;
			} else if (((localExternalIPAddress.equalsIgnoreCase(cmIPAddress)) && (cmPort == localExternalPort))
							|| ((localInternalIPAddress.equalsIgnoreCase(cmIPAddress)) && (cmPort == localInternalPort))) {
					success = true;
					break;
				}
		}

		if (!success) {
			throw new CMException("cmMissingLocalCMURL");
		}

		if (props != null) {
			cmURLStr = externalDispatcherURLObject.getProtocol() + "://"
					+ cmHostname + ":" + externalDispatcherURLObject.getPort()
					+ cmURL.getPath();
			props.put("localCMURL", cmURLStr);
		}
	}

	/**
	 * Reads an optional CCL value and, when props is given, also records it there under the same
	 * name.
	 */
	private String getConfigParam(Properties props, String configName)
			throws CCLConfigurationException {
		String param = oConfig_.getValue(configName, false);
		if (props != null) {
			props.put(configName, param);
		}

		return param;
	}

	/**
	 * The configMode system property skips all checks. Otherwise the connection template must be
	 * fully filled. An empty user is allowed only for database types listed in
	 * CMDatabaseUserOptional. When a user is set, a password entry must exist, though it may be
	 * empty.
	 */
	public boolean databaseIsConfigured() {
		if (System.getProperty("com.norbevia.cm.server.ContentManager.configMode") != null) {
			return true;
		}

		String strConnect = getDatabaseConnect();

		if (strConnect == null) {
			return false;
		}

		String strUser = getString("user");

		if (strUser == null || strUser.length() < 1) {
			String dbType = getDatabaseType();
			// CMDatabaseUserOptional must be present, since StringTokenizer throws
			// NullPointerException on a null string.
			List<String> optionalUserDBs = getUserOptionalDatabaseList();

			if (!optionalUserDBs.contains(dbType)) {
				CMException exc = new CMException("cmUserIDEmpty");
				CMIndications.logException(exc);
				return false;
			}
		} else {
			String strPassword = getString("password");

			if (strPassword == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses up the store as it builds the list: it removes databaseType, each placeholder of the
	 * type's template, user and password. It then logs every remaining property name as
	 * cmBadConfigParm. After this call those keys are gone from properties_. The early returns,
	 * for a missing type or template, remove only databaseType.
	 */
	public List<DatabaseConfigInfo> getDatabaseConfigInfo() {
		List<DatabaseConfigInfo> configInfoList = new ArrayList<DatabaseConfigInfo>();

		// This reads the stored value directly, so the system-property override applied by
		// getDatabaseType is not used here.
		String strProvider = getString("databaseType");

		removeString("databaseType");

		if (strProvider == null || strProvider.length() < 1) {
			configInfoList.add(new DatabaseConfigInfo("databaseType"));
			return configInfoList;
		} else {
			String strConnectName = "CMDatabase" + strProvider;

			String strConnect = getString(strConnectName);

			if (strConnect == null || strConnect.length() < 1) {
				configInfoList.add(new DatabaseConfigInfo("databaseType"));
				return configInfoList;
			} else {
				configInfoList.add(new DatabaseConfigInfo("databaseType",
						strProvider));
				List<String> subs = CMStringUtils.getBraceStringSubs(strConnect);

				for (int i = 0; i < subs.size(); i++) {
					String sSub = subs.get(i);
					String sValue = getString(sSub);
					removeString(sSub);
					configInfoList.add(new DatabaseConfigInfo(sSub, sValue));
				}

				String sValue;
				try {
					// Decryption reads through getDatabaseProp, so it has to happen before the
					// removeString calls below. A crypto failure is logged, and then neither user
					// nor password is added.
					sValue = getDatabaseDecryptedProp("user");
					configInfoList.add(new DatabaseConfigInfo("user", sValue));
					sValue = getDatabaseDecryptedProp("password");
					configInfoList.add(new DatabaseConfigInfo("password",
							sValue));
				} catch (CAMCryptoException e) {
					CMIndications.logException(e);
				}

				removeString("user");
				removeString("password");

				for (Enumeration<?> leftOverEnum = getProperties()
						.propertyNames(); leftOverEnum.hasMoreElements();) {
					String key = (String) leftOverEnum.nextElement();
					CMException ex = new CMException("cmBadConfigParm",
							new CMException.Parm("Name", key));
					CMIndications.logException(ex);
				}

				return configInfoList;
			}
		}
	}

	/**
	 * Fills each placeholder in the type's template with its stored value. It returns null when
	 * the type is missing or any placeholder value is missing or empty. A server value of (local)
	 * is written as localhost.
	 */
	public String getDatabaseConnect() {
		String strProvider = getDatabaseType();

		if (strProvider == null || strProvider.length() < 1) {
			return null;
		}

		String strConnect = getDatabaseConnectString(strProvider);

		List<String> subs = CMStringUtils.getBraceStringSubs(strConnect);

		for (int i = 0; i < subs.size(); i++) {
			String sSub = subs.get(i);
			String sValue = getString(sSub);
			if (sValue == null || sValue.length() < 1) {
				return null;
			}

			if ((sSub.equalsIgnoreCase("server"))
					&& (sValue.equals("(local)"))) {
				sValue = "localhost";
			}
			strConnect = CMStringUtils.subBraceString(strConnect, sSub, sValue);
		}

		return strConnect;
	}

	/**
	 * The system property "com.norbevia.cm.server.configuration.CMDatabase<type>" takes precedence
	 * over the stored "CMDatabase<type>" template.
	 */
	private String getDatabaseConnectString(String strProvider) {
		String strConnectName = "CMDatabase" + strProvider;
		String strConnect = System
				.getProperty("com.norbevia.cm.server.configuration."
						+ strConnectName);
		if (strConnect != null) {
			return strConnect;
		}

		return getString(strConnectName);
	}

	/**
	 * Splits CMDatabaseProviders on commas without trimming. StringTokenizer drops empty tokens,
	 * so "a,,b" gives [a, b]. The entry must be present.
	 */
	public List<String> getDatabaseTypeList() {
		List<String> dbList = new ArrayList<String>();
		String strDBs = getString("CMDatabaseProviders");
		StringTokenizer tokens = new StringTokenizer(strDBs, ",");

		while (tokens.hasMoreTokens()) {
			String db = tokens.nextToken();
			dbList.add(db);
		}

		return dbList;
	}

	public List<String> getUserOptionalDatabaseList() {
		List<String> dbOptionalList = new ArrayList<String>();
		String strDBs = getString("CMDatabaseUserOptional");
		StringTokenizer tokens = new StringTokenizer(strDBs, ",");

		while (tokens.hasMoreTokens()) {
			String db = tokens.nextToken();
			dbOptionalList.add(db);
		}

		return dbOptionalList;
	}

	/**
	 * Defaults to ../deployment. Each call resolves the field and stores the result back, so later
	 * calls resolve an already resolved path.
	 */
	public String getDeploymentFolder() {
		if (deploymentFolder_ == null) {
			deploymentFolder_ = "../deployment";
		}
		deploymentFolder_ = oConfig_.resolveEffectivePath(deploymentFolder_);
		return deploymentFolder_;
	}

	public String getArchiveRoot() {
		return archiveRoot_;
	}

	public List<AliasRoot> getAliasRoots() {
		return aliasRoots_;
	}

	/**
	 * Builds an AliasRoot from each item that has a non-empty name and at least one non-empty URI.
	 * Items that fail either test are logged as failures and skipped. An item whose URI for the
	 * current platform does not exist on disk only draws a warning and is still added.
	 */
	private void parseAliasRoots(CMDbStoreArrayXMLValue xmlValue) {
		for (int i = 0; i < xmlValue.getSize(); i++) {
			String name = null;
			String windowsURI = null;
			String unixURI = null;

			XMLElement elem = (XMLElement) xmlValue.getItem(i);

			try {
				// getChildWithName throws CMException when the name child is missing; the catch
				// logs it and moves to the next item.
				XMLElement nameElem = elem.getChildWithName("name");
				name = nameElem.value_;
			} catch (CMException e) {
				CMException ex = new CMException(e, "cmMissingAliasRootName");

				CMIndications.logException(ex);

				continue;
			}

			if (!isAliasRootNameValid(name)) {
				logFailure("cmMissingAliasRootName");
				continue;
			}

			XMLElement windowsElem = elem.getOptionalChildWithName("windowsURI");

			if (windowsElem != null) {
				windowsURI = windowsElem.value_;
			}

			XMLElement unixElem = elem.getOptionalChildWithName("unixURI");

			if (unixElem != null) {
				unixURI = unixElem.value_;
			}

			if (!areAliasRootValuesValid(windowsURI, unixURI)) {
				logFailure(
						"cmInvalidAliasRoot",
						new CMException.Parm[] { new CMException.Parm(
								"aliasRootName", name) });
				logFailure("cmMissingAliasRootURIs");
				continue;
			}

			if (!validateAliasRootPaths(windowsURI, unixURI)) {
				logWarning(
						"cmInvalidAliasRoot",
						new CMException.Parm[] { new CMException.Parm(
								"aliasRootName", name) });
			}

			if (aliasRoots_ == null) {
				aliasRoots_ = new ArrayList<AliasRoot>();
			}
			aliasRoots_.add(new AliasRoot(name, windowsURI, unixURI));
		}
	}

	private void logFailure(String messageCode) {
		logFailure(messageCode, null);
	}

	private void logFailure(String messageCode,
			CMException.Parm[] messageParameters) {
		logMessage(messageCode, messageParameters, "Failure");
	}

	/**
	 * Unlike logMessage, this adds the full message of the wrapped cause as a single messageString
	 * entry in the audit errors.
	 */
	private void logFailure(String messageCode,
			CMException.Parm[] messageParameters, CMException cause) {
		Locale locale = getServerLocale().toLocale();
		CMException fullException = new CMException(cause, messageCode,
				messageParameters);
		String[] errors = new String[1];
		errors[0] = "<messageString>" + fullException.getFullMessage()
				+ "</messageString>";

		CMIndications.Audit_Message_Config(messageCode, messageParameters,
				locale, "Failure", errors);
	}

	private void logWarning(String messageCode) {
		logWarning(messageCode, null);
	}

	private void logWarning(String messageCode,
			CMException.Parm[] messageParameters) {
		logMessage(messageCode, messageParameters, "Warning");
	}

	/**
	 * getServerLocale must already be set by initializeServerLocale; these audit calls dereference
	 * it.
	 */
	private void logMessage(String messageCode,
			CMException.Parm[] messageParameters, String logStatus) {
		CMIndications.Audit_Message_Config(messageCode, messageParameters,
				getServerLocale().toLocale(), logStatus, null);
	}

	private boolean isAliasRootNameValid(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		return true;
	}

	private boolean areAliasRootValuesValid(String windowsURI, String unixURI) {
		if ((windowsURI == null || windowsURI.length() == 0)
				&& (unixURI == null || unixURI.length() == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks only the URI for the platform this JVM runs on, chosen by bRunningWindows_.
	 */
	private boolean validateAliasRootPaths(String windowsURI, String unixURI) {
		if (this.bRunningWindows_) {
			if (!isValidPath(windowsURI)) {
				logWarning("cmInvalidAliasRootWindowsURI");
				logWarning("cmInvalidFilePath",
						new CMException.Parm[] { new CMException.Parm("Path",
								windowsURI) });
				return false;
			}
		} else if (!isValidPath(unixURI)) {
			logWarning("cmInvalidAliasRootUnixURI");
			logWarning("cmInvalidFilePath",
					new CMException.Parm[] { new CMException.Parm("Path",
							unixURI) });

			return false;
		}

		return true;
	}

	private boolean isValidPath(String pathURI) {
		// an alias root may define only the URI of the other platform
		if (pathURI == null) {
			return false;
		}
		// Backslashes become slashes, and the path is then URI-encoded so characters such as
		// spaces are escaped before FileURIUtils extracts the file path, which must exist on disk.
		String fixedUpUriString = pathURI.replace("\\", "/");
		String path;
		try {
			fixedUpUriString = URIUtil.encodePath(fixedUpUriString);
			path = FileURIUtils.getPathFromURI(fixedUpUriString);
		} catch (IllegalArgumentException e1) {
			return false;
		} catch (URIException e) {
			return false;
		}

		File file = new File(path);

		return file.exists();
	}

	public boolean isValidRoot() throws CMException {
		return isValidRoot(this.archiveRoot_);
	}

	public boolean isValidRoot(String root) throws CMException {
		boolean bValid = false;

		if (root == null || root.length() == 0) {
			return true;
		}

		if (!isSupportedScheme(root)) {
			throw new CMException(
					"cmInvalidFileScheme");
		}

		String validateArchiveRoot = getConfigAdvancedProp("CM_VALIDATE_ARCHIVE_ROOT");
		if (validateArchiveRoot != null
				&& validateArchiveRoot.equalsIgnoreCase("false")) {
			bValid = true;
		} else {
			if (root.startsWith("file://")) {
				root = root.substring(new String("file://").length());
			}

			root = resolveEffectivePath(root);

			File path = new File(root);
			bValid = path.exists();
		}

		if (!bValid) {
			throw new CMException(
					"cmInvalidFilePath", new CMException.Parm("Path", root));
		}

		return bValid;
	}

	static private boolean isSupportedScheme(String location) {
		boolean isSupported = false;

		if (location.startsWith("file://")) {
			isSupported = true;
		}

		return isSupported;
	}

	/**
	 * Exports the whole CCL configuration as XML and reads the value child of each known parameter
	 * under its root. Export or parse failures become cmFailedToLoadLocaleInfo or
	 * cmFailedToParseLocaleInfo.
	 */
	private void parseCCLConfiguration(ICCLConfiguration cclConfig)
			throws CMException {
		String localeInfo = null;
		try {
			localeInfo = cclConfig.export();
		} catch (Exception e) {
			throw new CMException(e, "cmFailedToLoadLocaleInfo");
		}

		if (localeInfo != null && localeInfo.length() < 1) {

		}

		XMLDoc info = null;
		try {
			info = new XMLDocParser().readXML(localeInfo);
		} catch (Exception e) {
			throw new CMException(e, "cmFailedToParseLocaleInfo");
		}

		XMLElement root = info.getRootXMLElement();

		int parmCnt = PARM_NAMES.length;
		for (int parmIdx = 0; parmIdx != parmCnt; parmIdx++) {
			XMLElement localeMap = root
					.getOptionalChildWithName(PARM_NAMES[parmIdx]);
			if (localeMap == null) {
				continue;
			}

			// Parameters that have no value child are skipped.
			XMLElement localeMapValue = localeMap.getSingleChildWithName("value");
			if (localeMapValue == null) {
				continue;
			}

			if (PARM_NAMES[parmIdx].equalsIgnoreCase("aliasRoots"))
				parseAliasRoots(new CMDbStoreArrayXMLValue(localeMapValue));
			else {
				setObject(PARM_NAMES[parmIdx], new CMDbStoreArrayXMLValue(localeMapValue));
			}
		}

		int parmCnt1 = PARM_NAMES_FORSINGLEVALUE.length;

		for (int parmIdx = 0; parmIdx != parmCnt1; parmIdx++) {
			XMLElement localeMap = root
					.getOptionalChildWithName(PARM_NAMES_FORSINGLEVALUE[parmIdx]);
			if (localeMap == null) {
				continue;
			}

			String parmValue = localeMap
					.getOptionalChildValueWithName("value");

			boolean bSet = false;

			if (parmValue != null) {
				if (PARM_NAMES_FORSINGLEVALUE[parmIdx]
						.equalsIgnoreCase("archiveLocationFileSchemeRoot")) {
					// The field is assigned before validation because the no-argument isValidRoot
					// reads it. On failure it is reset to null, the failure is logged with its
					// cause, and nothing is stored in properties_.
					this.archiveRoot_ = parmValue;
					try {
						bSet = isValidRoot();
						parmValue = this.archiveRoot_;
					} catch (CMException ex) {
						this.archiveRoot_ = null;
						logFailure("cmArchiveRootNotSet", null, ex);
					}
				} else
					bSet = true;
			}

			if (!bSet)
				continue;
			setObject(PARM_NAMES_FORSINGLEVALUE[parmIdx], parmValue);
		}
	}

	/**
	 * Turns CCL failures into an unchecked RuntimeException, so callers see no checked exception.
	 */
	public String getValue(String parm, boolean required) {
		try {
			return oConfig_.getValue(parm, required);
		} catch (CCLConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public Element getValueElement(String prop, boolean required)
			throws CMConfigurationException {
		try {
			return oConfig_.getValueElement(prop, required);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public boolean isInternalSSL() throws CMConfigurationException {
		try {
			return oConfig_.isInternalSSL();
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public boolean isReportOutputEnabled() {
		return bEnableReportOutput_;
	}

	public String mapContentLocale(String localeHint, boolean required)
			throws CMConfigurationException {
		try {
			return oConfig_.mapContentLocale(localeHint, required);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public String mapContentLocaleStrict(String localeHint, boolean required)
			throws CMConfigurationException {
		try {
			return oConfig_.mapContentLocaleStrict(localeHint, required);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public String mapProductLocale(String value, boolean required)
			throws CMConfigurationException {
		try {
			return oConfig_.mapProductLocale(value, required);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public String normalizeLocale(String localeHint)
			throws CMConfigurationException {
		try {
			return oConfig_.normalizeLocale(localeHint);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public String resolveEffectivePath(String path)
			throws CMConfigurationException {
		return oConfig_.resolveEffectivePath(path);
	}

	public void setCMRootDir(String root) {
	}

	public boolean validateContentLocale(String localeHint)
			throws CMConfigurationException {
		try {
			return oConfig_.validateContentLocale(localeHint);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public boolean validateContentLocaleStrict(String localeHint)
			throws CMConfigurationException {
		try {
			return oConfig_.validateContentLocaleStrict(localeHint);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	public boolean validateProductLocale(String localeHint)
			throws CMConfigurationException {
		try {
			return oConfig_.validateProductLocale(localeHint);
		} catch (CCLConfigurationException e) {
			throw new CMConfigurationException(e);
		}
	}

	/**
	 * Reads the static field on CMServlet that initializeServerLocale assigns. It is null before
	 * that runs.
	 */
	public CMLocalePreference getServerLocale() {
		return CMServlet.serverLocale_;
	}

	/**
	 * Tries the configured serverLocale, then en, then the JVM default locale, normalizing each
	 * one and accepting the first that validates as a content locale. If none validates, it throws
	 * CMRuntimeException. A configuration error is logged, and the static locale is then left as
	 * it was.
	 */
	void initializeServerLocale() {
		try {
			String localeStr = getNorbeviaProp("serverLocale");
			String localeID = null;

			boolean isLocaleFound = false;

			if (localeStr != null) {
				localeID = normalizeLocale(localeStr);
				isLocaleFound = validateContentLocale(localeID);
			}

			if (!isLocaleFound) {
				localeStr = CMLocaleUtils.toString(new Locale("en", ""));
				localeID = normalizeLocale(localeStr);

				if (!validateContentLocale(localeID)) {
					localeStr = CMLocaleUtils.toString(Locale.getDefault());
					localeID = normalizeLocale(localeStr);

					if (!validateContentLocale(localeID)) {
						StringBuffer exMessage = new StringBuffer(
								"No valid system locale could be found. Locale ('");
						exMessage.append(localeStr);
						exMessage.append("') is invalid.");

						IllegalStateException illegalStateExcp = new IllegalStateException(
								exMessage.toString());
						throw new CMRuntimeException(illegalStateExcp);
					}
				}
			}

			CMServlet.serverLocale_ = new CMLocalePreference(localeID);
		} catch (CMConfigurationException ex) {
			CMIndications.logException(new CMException(ex, "cmErrConfig"));
		}
	}

	/**
	 * A relative name resolves against the JVM working directory. A missing folder is logged and
	 * then thrown as an unchecked exception.
	 */
	public void setConfigurationDirectory(String configurationFolderName) {
		configurationDir_ = new File(configurationFolderName);

		if (!configurationDir_.exists()) {
			CMConfigurationException cmex = new CMConfigurationException(
					"cmMissingConfigurationFolder", new CMException.Parm("Path",
							configurationDir_.getAbsolutePath()));
			CMIndications.logException(cmex);
			throw new RuntimeException(cmex);
		}
	}

	public File getConfigurationDirectory() {
		return configurationDir_;
	}

	public void setSchemasDirectory(String dbPathName) {
		// If configurationDir_ is still null, File resolves dbPathName by itself.
		schemaDir_ = new File(configurationDir_, dbPathName);
	}

	public File getSchemasDirectory() {
		return schemaDir_;
	}

	public String getCMRootDir() {
		return null;
	}

	public static String getDatabaseTypeConstant() {
		return "databaseType";
	}

	/**
	 * Creates the helper on first use, so decryption only takes effect after this method has run
	 * on this instance. The value read through getDatabaseProp, which may be a system-property
	 * override, is encrypted and stored under the same key. A null or empty value is left as it
	 * is.
	 */
	public void encryptDatabaseProperty(String elemConfig)
			throws CMConfigurationException {
		if (helper_ == null) {
			helper_ = new CMDbStoreEncryptHelper();
		}
		if (helper_ != null) {
			String tmp = getDatabaseProp(elemConfig);
			String encryptedValue = null;
			if (tmp != null && tmp.length() != 0) {
				try {
					encryptedValue = helper_.encrypt(tmp);
				} catch (UnsupportedEncodingException e) {
					throw new CMConfigurationException(e);
				} catch (CAMCryptoException e) {
					throw new CMConfigurationException(e);
				}
				if (encryptedValue != null) {
					removeString(elemConfig);
					setString(elemConfig, encryptedValue);
					setString(elemConfig, encryptedValue);
				}
			}
		}
	}

	/**
	 * With no helper, or an empty value, the value is returned as stored, with no decryption.
	 */
	public String getDatabaseDecryptedProp(String elemConfig)
			throws CAMCryptoException {
		String tmp = getDatabaseProp(elemConfig);
		if ((helper_ != null) && (tmp != null) && (tmp.length() != 0)) {
			return helper_.decrypt(tmp);
		}
		return tmp;
	}

	public boolean isEncryptionEnabled() {
		return isEncryptionEnabled_;
	}

	private CMDbStoreEncryptHelper helper_ = null;

	public ExternalObjectStore getExternalObjectStore() {
		return this.externalObjectStore;
	}

	/**
	 * Looks for a parameter child with the given name attribute. Once found, only a value of true
	 * (any case) gives true. Any other text, such as yes, gives false rather than the default.
	 */
	private boolean readOptionalBooleanParameter(XMLElement el,
			String parameterName, boolean defaultValue) throws CMException {
		boolean value = defaultValue;

		el = el.getOptionalChildWithNameAndAttribute("parameter", "name",
				parameterName);

		if (el != null) {
			String s = el.getChildValueWithName("value");

			if (s != null) {
				value = s.equalsIgnoreCase("true");
			}
		}

		return value;
	}

	/**
	 * Same rule as readOptionalBooleanParameter, applied to an element already located.
	 */
	private boolean readBooleanValue(XMLElement el, boolean defaultValue)
			throws CMException {
		boolean value = defaultValue;

		if (el != null) {
			String s = el.getChildValueWithName("value");

			if (s != null) {
				value = s.equalsIgnoreCase("true");
			}
		}

		return value;
	}

	/**
	 * Copies the first database instance's settings into the store. The user parameter supplies
	 * username and password from value/credential. The eos parameter builds the external object
	 * store. SSLencryptionEnabled and advancedProperties get their own handling. Any other
	 * parameter is stored under its own name, with name renamed to databaseName. Example: a server
	 * parameter with value (local) is stored as server, and getDatabaseConnect later writes
	 * localhost.
	 */
	private void readDatabaseInstance(XMLElement eRoot) throws CMException,
			CMConfigurationException {
		XMLElement eInstances = eRoot.getChildWithNameAndAttribute("instances",
				"name", "database");
		if (eInstances != null) {
			XMLElement eInstance = eInstances.getChildWithName("instance");
			if (eInstance != null) {
				// The class attribute becomes databaseType, which selects the CMDatabase<type>
				// connection template.
				setString("databaseType", eInstance.getAttribute("class"));

				ListIterator<XMLElement> iter = getParameterIterator(eInstance);

				if (iter != null) {
					while (iter.hasNext()) {
						XMLElement xmlEl = iter.next();
						String paramName = xmlEl.getAttribute("name");

						if (paramName != null) {
							if (paramName.equals("user")) {
								xmlEl = getParameterElement(xmlEl, "value");
								xmlEl = getParameterElement(xmlEl, "credential");

								setString("user",
										getStringParameter(xmlEl, "username"));
								setString("password", getStringParameter(xmlEl,
										"password"));
							} else if (paramName.equals("eos"))
								readFileStoreInstance(xmlEl);
							else if (paramName.equals("SSLencryptionEnabled")) {
								this.isEncryptionEnabled_ = readBooleanValue(
										xmlEl, false);
							} else if (paramName.equals("advancedProperties")) {
								parseAdvancedParameters(xmlEl);
							} else {
								String paramValue = getStringParameter(xmlEl,
										"value");
								if (paramName.equals("name")) {
									paramName = "databaseName";
								}
								setString(paramName, paramValue);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Entries whose name or value is blank are skipped. A later entry with the same name replaces
	 * the earlier one.
	 */
	private void parseAdvancedParameters(XMLElement xmlEl)
			throws CMConfigurationException, CMException {
		xmlEl = getParameterElement(xmlEl, "value");

		List<XMLElement> params = xmlEl.getChildren();

		if (params == null || params.isEmpty()) {
			return;
		}

		for (XMLElement param : params) {
			String name = param.getAttribute("name");
			String value = param.getChildValueWithName("value");

			if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
				this.connectionAdvancedParameters.put(name, value);
			}

		}
	}

	/**
	 * An ExternalObjectStore is created whenever the instance has parameters, even without
	 * fileStoreURI, in which case both URIs are null. setString then stores those nulls as empty
	 * strings. Missing winURI or unixURI items give empty strings through getItemValue.
	 */
	private void readFileStoreInstance(XMLElement eInstances)
			throws CMException, CMConfigurationException {

		XMLElement eInstance = eInstances.getChildWithName("instance");
		if (eInstance != null) {
			ListIterator<XMLElement> iter = getParameterIterator(eInstance);
			if (iter != null) {
				String windowsRepositoryURI = null;
				String unixRepositoryURI = null;
				boolean migrateContentToRepository = false;
				while (iter.hasNext()) {
					XMLElement xmlEl = iter.next();
					String paramName = xmlEl.getAttribute("name");

					if ("fileStoreURI".equals(paramName)) {
						xmlEl = getParameterElement(xmlEl, "value");
						windowsRepositoryURI = getItemValue(xmlEl, "winURI");
						unixRepositoryURI = getItemValue(xmlEl, "unixURI");
					} else if ("migrateContentToRepository".equals(paramName)) {
						migrateContentToRepository = "true"
								.equalsIgnoreCase(getStringParameter(xmlEl,
										"value"));
					}
				}
				this.externalObjectStore = new ExternalObjectStore(
						migrateContentToRepository, windowsRepositoryURI,
						unixRepositoryURI);
				setString("windowsRepositoryURI", windowsRepositoryURI);
				setString("unixRepositoryURI", unixRepositoryURI);
			}
		}
	}

	/**
	 * Returns null when the instance has no children list; callers test for that.
	 */
	private ListIterator<XMLElement> getParameterIterator(XMLElement eInstance) {
		ListIterator<XMLElement> iter = null;
		List<XMLElement> lParameters = eInstance.getChildren();
		if (lParameters != null) {
			iter = lParameters.listIterator();
		}
		return iter;
	}

	/**
	 * Any lookup failure is reported as cmConfigDatabaseError naming the missing child.
	 */
	private XMLElement getParameterElement(XMLElement el, String parameterName)
			throws CMConfigurationException {
		try {
			return el.getChildWithName(parameterName);
		} catch (Exception ex) {
			throw new CMConfigurationException("cmConfigDatabaseError",
					new CMException.Parm("Name", parameterName));
		}
	}

	private String getStringParameter(XMLElement el, String parameterName)
			throws CMConfigurationException {
		try {
			return el.getChildValueWithName(parameterName);
		} catch (Exception ex) {
			throw new CMConfigurationException("cmConfigDatabaseError",
					new CMException.Parm("Name", parameterName));
		}
	}

	/**
	 * A missing item yields an empty string rather than an error; other lookup failures keep their
	 * cause.
	 */
	private String getItemValue(XMLElement el, String parameterName)
			throws CMConfigurationException {
		try {
			XMLElement pathElement = el.getOptionalChildWithNameAndAttribute(
					"item", "name", parameterName);
			if (pathElement == null) {
				return "";
			}
			return pathElement.value_;
		} catch (Exception ex) {
			throw new CMConfigurationException(ex, "cmConfigDatabaseError",
					new CMException.Parm("Name", parameterName));
		}
	}

	/**
	 * False when no eos parameter produced a store.
	 */
	public boolean isExternalObjectStoreEnabled() {
		IExternalObjectStore eos = getExternalObjectStore();
		return eos != null && eos.isEnabled();
	}

	@Override
	public Map<String, String> getConnectionAdvancedParameters() {
		return connectionAdvancedParameters;
	}

	@Override
	public void enablePerTenantNameUniqueness() {
		namesHaveTenantScope = true;
	}

	public boolean namesHaveTenantScope() {
		return namesHaveTenantScope;
	}
}
