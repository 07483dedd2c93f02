/*
 * Declares the server configuration contract: validation and mapping of product and content
 * locales, internal and database properties, named values and objects, configuration and schema
 * directories, database and encryption settings, alias roots and the external object store. The
 * nested AliasRoot is a read-only value that names a root with separate Windows and Unix URIs.
 */
package com.norbevia.cm.server;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;

public interface IConfiguration
{
  /**
   * Values are set once in the constructor and exposed only through getters, so an instance cannot
   * change after it is built.
   */
  public static class AliasRoot
  {
    private String name_;
    private String windowsURI_;
    private String unixURI_;

    /**
     * Package-private, so only classes in com.norbevia.cm.server can create alias roots; arguments
     * are stored as given, nulls included.
     */
    AliasRoot(String name, String windowsURI, String unixURI)
    {
      name_ = name;
      windowsURI_ = windowsURI;
      unixURI_ = unixURI;
    }

    public String getName()
    {
      return name_;
    }

    public String getWindowsURI()
    {
      return windowsURI_;
    }

    public String getUnixURI()
    {
      return unixURI_;
    }
  }

  boolean validateProductLocale (String prodLocale) throws CMConfigurationException ;
  boolean validateContentLocale (String contentLocale) throws CMConfigurationException ;
  boolean validateContentLocaleStrict (String contentLocale) throws CMConfigurationException ;
  void setInternalProp (String name, String value) ;
  void setDatabaseProp(String name, String value);
  String resolveEffectivePath (String path) throws CMConfigurationException;
  String normalizeLocale (String locale) throws CMConfigurationException ;
  /**
   * When required is true, a locale that no mapping covers is an error.
   */
  String mapProductLocale (String localeHint, boolean required) throws CMConfigurationException ;
  String mapContentLocale (String localeHint, boolean required) throws CMConfigurationException ;
  String mapContentLocaleStrict (String localeHint, boolean required) throws CMConfigurationException ;
  void setObject (String name, Object obj) ;
  void setCMRootDir (String cmroot) ;
  void reconfigure() throws CMException;
  boolean isInternalSSL() throws CMConfigurationException;  
  boolean isReportOutputEnabled();
  
  /**
   * When required is true, a missing value is an error rather than null.
   */
  Element getValueElement (String name, boolean required) throws CMConfigurationException;
  /**
   * Returns plain text and, unlike getValueElement, is declared without a checked exception.
   */
  String getValue (String name, boolean required);
  Properties getProperties();
  Object getObject (String name);
  List<?> getList (String name);
  String getInternalProp (String name);
  String getDeploymentFolder ();
  List<String> getDatabaseTypeList ();
  String getDatabaseProp(String name);
  String getDatabaseConnect ();
  Map<String, String> getConnectionAdvancedParameters();
  List<DatabaseConfigInfo> getDatabaseConfigInfo();
  String getConfigAdvancedProp (String path);
  String getNorbeviaProp(String path);
  String getArchiveRoot();
  List<AliasRoot> getAliasRoots();
  boolean databaseIsConfigured() ;
  void setConfigurationDirectory (String cfgDir) throws CMConfigurationException ;
  File getConfigurationDirectory () ;
  void setSchemasDirectory (String schemasDir) throws CMConfigurationException ;
  File getSchemasDirectory () ;
  boolean isValidRoot (String rootStr) throws CMException;
  boolean isValidRoot () throws CMException;
  CMLocalePreference getServerLocale();
  String getString (String resourceKey);
  boolean isRunningWindows() ;
  String getCMRootDir () ;
  
  String getDatabaseType() ;
  /**
   * Reports crypto failures as the crypto library's CAMCryptoException, while
   * encryptDatabaseProperty below reports CMConfigurationException.
   */
  String getDatabaseDecryptedProp(String propName) throws CAMCryptoException; 
  void encryptDatabaseProperty (String propName) throws CMConfigurationException ;
  
  /**
   * ExternalObjectStore in this package implements the returned interface.
   */
  IExternalObjectStore getExternalObjectStore () ;
  
  boolean  isExternalObjectStoreEnabled () ;
  boolean isEncryptionEnabled() ;
  
  void enablePerTenantNameUniqueness ();
  boolean namesHaveTenantScope ();
   
}
