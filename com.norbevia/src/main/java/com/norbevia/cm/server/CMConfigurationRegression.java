/*
 * Supplies configuration for regression runs from the ConfigurationRegression resource bundle,
 * which is copied once into a Properties table that the getters and setters read and write.
 * Database settings, the connect string and the locale maps all come from that table. Locale maps
 * are stored as XML strings, parsed again on each lookup, and matched by treating keys and ids as
 * regular expressions. Many other answers are fixed: no alias roots, no SSL, no external object
 * store, not Windows, no valid root, and reconfigure does nothing.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.dom4j.Element;

public class CMConfigurationRegression implements IConfiguration
{
    private String sCMRootDir_; // Root of cm installation

    /**
     * Nothing here assigns it again, so isReportOutputEnabled returns false.
     */
    private boolean bEnableReportOutput_ = false; // by default, report output is DISABLED

    /**
     * Replaced by the bundle copy in the constructor, so this initial empty table is discarded.
     */
    private Properties properties_ = new Properties();

    private File configurationDir_;

    private File schemaDir_;

    private String archiveRoot_;

    /**
     * The bundle must be loaded first, because the archive root and the configuration directory
     * are both read from it. If the CMConfigurationDirectory key is missing, new File receives
     * null and throws NullPointerException.
     */
    protected CMConfigurationRegression()
    {
        properties_ = getBundle();
        archiveRoot_ = getValue("archiveLocationFileSchemeRoot", false);
        configurationDir_ = new File(getString("CMConfigurationDirectory"));
    }

    /**
     * Copies every key of the bundle into a new Properties, so later setters can change values
     * without touching the bundle. A missing bundle propagates as MissingResourceException.
     */
    private Properties getBundle()
    {
        ResourceBundle props = null;
        try
        {
            props = ResourceBundle.getBundle("com.norbevia.cm.server.ConfigurationRegression");
        }
        catch (MissingResourceException e)
        {
            throw e;
        }

        Properties prop = new Properties();
        Enumeration<String> keys = props.getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            String value = props.getString(key);
            prop.setProperty(key, value);
        }

        return prop;
    }

    public boolean databaseIsConfigured()
    {
        return true;
    }

    public String getArchiveRoot()
    {
        return archiveRoot_;
    }

    public List<AliasRoot> getAliasRoots()
    {
        return null;
    }

    public String getNorbeviaProp(String key)
    {
        return getString(key);
    }

    public String getConfigAdvancedProp(String key)
    {
        return getString(key);
    }

    public File getConfigurationDirectory()
    {
        return configurationDir_;
    }

    public List<DatabaseConfigInfo> getDatabaseConfigInfo()
    {
        ArrayList<DatabaseConfigInfo> configInfoList = new ArrayList<DatabaseConfigInfo>();

        // Values are taken from the table as they stand, so an unset key gives a null value in its
        // entry.
        configInfoList.add(new DatabaseConfigInfo("databaseType", getDatabaseType()));
        configInfoList.add(new DatabaseConfigInfo("server", getString("server")));
        configInfoList.add(new DatabaseConfigInfo("databaseName", getString("databaseName")));
        configInfoList.add(new DatabaseConfigInfo("user", getString("user")));
        configInfoList.add(new DatabaseConfigInfo("password", getString("password")));

        return configInfoList;

    }

    /**
     * Picks the template stored under CMDatabase plus the database type. Each name that
     * getBraceStringSubs finds in it is then replaced by the property of the same name through
     * subBraceString.
     */
    public String getDatabaseConnect()
    {
        String strConnect = getString("CMDatabase" + getDatabaseType());
        List<String> subs = CMStringUtils.getBraceStringSubs(strConnect);
        for (int i = 0; i < subs.size(); i++)
        {
            String sSub = subs.get(i);
            String sValue = getString(sSub);
            strConnect = CMStringUtils.subBraceString(strConnect, sSub, sValue);
        }

        return strConnect;
    }

    public String getDatabaseProp(String key)
    {
        return getString(key);
    }

    public List<String> getDatabaseTypeList()
    {
        List<String> dbList = new ArrayList<String>();

        String strDBs = getString("CMDatabaseProviders");
        // StringTokenizer skips empty tokens and keeps spaces, so "a,,b" yields two entries and
        // "a, b" yields "a" and " b".
        StringTokenizer tokens = new StringTokenizer(strDBs, ",");
        while (tokens.hasMoreTokens())
        {
            String db = tokens.nextToken();
            dbList.add(db);
        }

        return dbList;
    }

    /**
     * A fixed relative path; it is not resolved against the working directory here.
     */
    public String getDeploymentFolder()
    {
        return "../deployment";
    }

    public String getInternalProp(String key)
    {
        return getString(key);
    }

    /**
     * Returns the raw stored object, which is a String for any key that came from the bundle.
     */
    public Object getObject(String key)
    {
        return properties_.get(key);
    }

    /**
     * Only an ArrayList stored through setObject comes back; bundle strings and any other type
     * give null.
     */
    public List<?> getList(String parameterName)
    {
        Object o = properties_.get(parameterName);
        if (null == o)
            return null;

        if (o instanceof ArrayList)
        {
            return (List<?>) o;
        }

        return null;
    }

    public Properties getProperties()
    {
        return properties_;
    }

    public File getSchemasDirectory()
    {
        return schemaDir_;
    }

    public CMLocalePreference getServerLocale()
    {
        return new CMLocalePreference(properties_.getProperty("serverLocale"));
    }

    public String getString(String key)
    {
        return properties_.getProperty(key);
    }

    /**
     * bRequired is not used, so a missing key gives null rather than an error.
     */
    public String getValue(String key, boolean bRequired)
    {
        return getString(key);
    }

    public Element getValueElement(String p_Key, boolean p_Required) throws CMConfigurationException {
        return null;
    }

    public boolean isInternalSSL() throws CMConfigurationException {
        return false;
    }

    public boolean isReportOutputEnabled()
    {
        return bEnableReportOutput_;
    }

    public boolean isRunningWindows()
    {
        return false;
    }

    /**
     * Both overloads report every root as invalid.
     */
    public boolean isValidRoot(String sRoot) throws CMException
    {
        return false;
    }

    /**
     * @return true if the archive root directory is valid false otherwise
     */
    public boolean isValidRoot() throws CMException
    {
        return false;
    }

    /**
     * The content and strict content lookups share the contentLocaleMap property and the same
     * matcher.
     */
    public String mapContentLocale(String localeHint, boolean required) throws CMConfigurationException
    {
        // required is ignored. This and the strict variant behave the same.
        String propObj = (String) getObject("contentLocaleMap");
        return findLocaleMatch(localeHint, propObj);
    }

    public String mapContentLocaleStrict(String localeHint, boolean required) throws CMConfigurationException
    {
        String propObj = (String) getObject("contentLocaleMap");
        return findLocaleMatch(localeHint, propObj);
    }

    public String mapProductLocale(String localeHint, boolean required) throws CMConfigurationException
    {
        String propObj = (String) getObject("productLocaleMap");
        return findLocaleMatch(localeHint, propObj);
    }

    /**
     * Walks each array item's children and their children, each expected to hold key and value
     * elements. A key that, used as a regular expression, matches the whole hint wins. Failing
     * that, a key with a hyphen matches any hint that starts with the part before its first
     * hyphen; for example, key en-us matches hint en-gb through the prefix en. The first match in
     * document order is returned, and no match throws CMConfigurationException.
     */
    private String findLocaleMatch(String value, String propObj) throws CMConfigurationException
    {
        CMDbStoreArrayXMLValue xmlValue = null;
        try
        {
            xmlValue = new CMDbStoreArrayXMLValue(CMXMLUtils.convertXMLString2XMLElement(propObj));
        }
        catch (CMException e)
        {
            e.printStackTrace();
        }

        for (int i = 0; i < xmlValue.getSize(); i++)
        {
            XMLElement d = (XMLElement) xmlValue.getItem(i);
            List<XMLElement> elements = d.getChildren();
            for (int k = 0; k < elements.size(); k++)
            {
                XMLElement elem = elements.get(k);
                List<XMLElement> elemChildren = elem.getChildren();
                for (int j = 0; j < elemChildren.size(); j++)
                {
                    XMLElement elemChild = elemChildren.get(j);
                    try
                    {
                        XMLElement keyElem = elemChild.getChildWithName("key");
                        XMLElement valueElem = elemChild.getChildWithName("value");

                        String exactMatch = keyElem.value_;
                        if (Pattern.matches(exactMatch, value))
                        {
                            return valueElem.value_;
                        }
                        else
                        {
                            if (keyElem.value_.indexOf("-") != -1 && value.startsWith(keyElem.value_.substring(0, keyElem.value_.indexOf("-"))))
                                return valueElem.value_;
                        }
                    }
                    catch (CMException e)
                    {
                        // A failure reading the key or value of any one entry ends the whole
                        // search, instead of skipping that entry.
                        throw new CMConfigurationException("Unable to find locale");
                    }
                }
            }
        }

        throw new CMConfigurationException("Unable to find locale");
    }

    /**
     * Lowercases the hint first, so "EN-UK" becomes "en", while "zh-TW" keeps its variant as
     * "zh-tw".
     */
    public String normalizeLocale(String localeHint) throws CMConfigurationException
    {
        String localeNormalized = localeHint.toLowerCase();

        // There are three zh variants: zh, zh-cn and zh-tw
        // we need to preserve the variant portion of the locale
        if (!localeNormalized.startsWith("zh"))
        {
            // We will only keep the 'language' portion of the locale value
            // e.g. 'en-uk' will be return as 'en'
            //      'fr-fr' will be return as 'fr' and so on
            int endIndex = localeNormalized.indexOf('-');
            if (endIndex != -1)
                localeNormalized = localeNormalized.substring(0, endIndex);
        }

        return localeNormalized;
    }

    public void reconfigure() throws CMException
    {
    }

    /**
     * Appends the path to the working directory and canonicalizes it, resolving "." and ".."
     * segments. For example, with a working directory of /opt/cm, "../deployment" gives
     * /opt/deployment when no links intervene. An IOException leaves the result null.
     */
    public String resolveEffectivePath(String path) throws CMConfigurationException
    {
        String resolvedPath = null;
        try
        {
            String cwd = System.getProperty("user.dir");
            File resolvedFilePath = new File(cwd + File.separatorChar + path);
            resolvedPath = resolvedFilePath.getCanonicalPath();
        }
        catch (IOException ioe)
        {
        }
        return resolvedPath;
    }

    public void setCMRootDir(String sRoot)
    {
        sCMRootDir_ = sRoot;
    }

    public String getCMRootDir()
    {
        return sCMRootDir_;
    }

    public void setConfigurationDirectory(String configurationDirectoryName) throws CMConfigurationException
    {
        configurationDir_ = new File(configurationDirectoryName);
    }

    public void setDatabaseProp(String key, String value)
    {
        setString(key, value);
    }

    public void setInternalProp(String key, String value)
    {
        setString(key, value);
    }

    public void setObject(String objectName, Object objectValue)
    {
        // Null or empty names and null values are ignored, so setObject can never clear an entry.
        if (objectName == null || objectName.length() < 1 || objectValue == null)
            return;

        properties_.remove(objectName);
        properties_.put(objectName, objectValue);
    }

    public void setSchemasDirectory(String schemaDirName) throws CMConfigurationException
    {
        schemaDir_ = new File(schemaDirName);
    }

    /**
     * Empty names are dropped and null values become empty strings, so any key set here reads back
     * non-null.
     */
    private void setString(String name, String value)
    {
        if (name == null || name.length() < 1)
            return;

        if (value == null)
            value = new String("");

        properties_.remove(name);
        properties_.setProperty(name, value);
    }

    public boolean validateContentLocale(String localeHint) throws CMConfigurationException
    {
        return verifyLocaleMap("supportedContentLocales", localeHint);
    }

    /**
     * Both content variants check the same supportedContentLocales list.
     */
    public boolean validateContentLocaleStrict(String localeHint) throws CMConfigurationException
    {
        return verifyLocaleMap("supportedContentLocales", localeHint);
    }

    public boolean validateProductLocale(String localeHint) throws CMConfigurationException
    {
        return verifyLocaleMap("supportedProductLocales", localeHint);
    }

    /**
     * Scans every child of every array item and returns true at the first child whose id matches
     * the whole value. For example, id "en.*" accepts "en-gb" but rejects "fr". Returns false when
     * no child matches.
     */
    private boolean verifyLocaleMap(String localeMap, String value)
    {
        String propObj = (String) getObject(localeMap);
        CMDbStoreArrayXMLValue xmlValue = null;

        try
        {
            xmlValue = new CMDbStoreArrayXMLValue(CMXMLUtils.convertXMLString2XMLElement(propObj));
        }
        catch (CMException e)
        {
            e.printStackTrace();
        }

        for (int i = 0; i < xmlValue.getSize(); i++)
        {
            XMLElement d = (XMLElement) xmlValue.getItem(i);
            List<XMLElement> elements = d.getChildren();
            for (int k = 0; k < elements.size(); k++)
            {
                XMLElement elem = elements.get(k);
                String match = elem.getAttribute("id");

                // The locale id is used as a regular expression, so an entry
                // can match a whole family of locales
                if (Pattern.matches(match, value))
                    return true;
            }
        }

        return false;
    }

    /**
     * Serves both as the databaseType config entry and as the suffix that selects the CMDatabase
     * connect template.
     */
    public String getDatabaseType()
    {
        return getString("databaseType");
    }

    /**
     * Does nothing here; getDatabaseDecryptedProp returns null for every key.
     */
    public void encryptDatabaseProperty(String elemConfig)
    {
    	
    }

    public String getDatabaseDecryptedProp(String elemConfig)
    {
        return null;
    }
    
    public ExternalObjectStore getExternalObjectStore()
    {
    	return null;
    }
    
    public boolean isExternalObjectStoreEnabled()
    {
    	return false;
    }

	public boolean isEncryptionEnabled() {
		return false;
	}
	
	public Map<String, String> getConnectionAdvancedParameters() {
		return null;
	}
	
	/**
	 * Has no effect; namesHaveTenantScope still returns false afterwards.
	 */
	public void enablePerTenantNameUniqueness() { }
	
	public boolean namesHaveTenantScope() {
		return false;
	}
}
