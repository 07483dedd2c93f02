/*
 * Records which server uses the external object store by writing a properties file into a
 * .registry folder beneath the store's directory. register checks that the store is configured and
 * enabled, converts the store's URI to a file-system path, creates the folder if needed, and then
 * writes the file. The contents come from getRegistrationFileProperties, and the file name is a
 * hash of the converted local server URL, so servers with different local URLs write different
 * files and one server rewrites the same file on every registration.
 */
package com.norbevia.cm.externalRepository;

import com.norbevia.cm.cmInfo;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.IExternalObjectStore;
import com.norbevia.cm.util.UrlUtils;
import com.norbevia.cmutils.hash.HashProviders;
import com.norbevia.cmutils.hash.HashUtil;
import com.norbevia.cmutils.url.FileURIUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ExternalObjectStoreRegistration
{
    private static final String REGISTRY_DIR_NAME = ".registry";

    /**
     * Property keys are grouped by prefix: system. for JVM-reported values, cm. for build
     * information, config. for configuration values.
     */
    private static final String SYSTEM_PREFIX = "system.";
    private static final String CM_PREFIX = "cm.";
    private static final String CONFIG_PREFIX = "config.";

    private IConfiguration config;

    ExternalObjectStoreRegistration(IConfiguration config)
    {
        this.config = config;
    }

    public void register() throws CMException
    {
        IExternalObjectStore eos = config.getExternalObjectStore();
        // A missing or disabled store makes registration a silent no-op, with no directory or file
        // created.
        if (eos != null && eos.isEnabled())
        {
            String storeLocation = getEOSPath();
            createRegistryDirectory(storeLocation);
            writeRegistrationFile(storeLocation);
        }
    }

    Properties getRegistrationFileProperties()
    {
        Properties props = new Properties();

        // Keys are the prefix plus the name, e.g. system.osName; a null value is skipped by
        // addProperty, so an absent setting leaves no line in the file.
        addProperty(props, SYSTEM_PREFIX, "osName", System.getProperty("os.name")); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, SYSTEM_PREFIX, "osVersion", System.getProperty("os.version")); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, SYSTEM_PREFIX, "userName", System.getProperty("user.name")); // $NON-NLS-1$ $NON-NLS-2$

        addProperty(props, CM_PREFIX, "buildVersion", cmInfo.getVersion()); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CM_PREFIX, "storeVersion", cmInfo.getStoreVersion().toString()); // $NON-NLS-1$ $NON-NLS-2$

        addProperty(props, CONFIG_PREFIX, "directory", config.getConfigurationDirectory().getAbsolutePath()); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CONFIG_PREFIX, "databaseType", config.getDatabaseType()); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CONFIG_PREFIX, "databaseConnect", config.getDatabaseConnect()); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CONFIG_PREFIX, "externalDispatcher", config.getNorbeviaProp("externalDispatcher")); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CONFIG_PREFIX, "internalDispatcher", config.getNorbeviaProp("internalDispatcher")); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CONFIG_PREFIX, "localCMURL", config.getNorbeviaProp("localCMURL")); // $NON-NLS-1$ $NON-NLS-2$
        addProperty(props, CONFIG_PREFIX, "contentManagers", config.getNorbeviaProp("contentManagers")); // $NON-NLS-1$ $NON-NLS-2$

        // Not null-checked here; within this class the method is reached only through register,
        // which has already confirmed that the store exists and is enabled.
        IExternalObjectStore repositoryConfig = config.getExternalObjectStore();
        addProperty(props, CONFIG_PREFIX, "unixRepositoryURI", repositoryConfig.getUnixFileStoreURI()); // $NON-NLS-1$
        addProperty(props, CONFIG_PREFIX, "windowsRepositoryURI", repositoryConfig.getWinFileStoreURI()); // $NON-NLS-1$

        return props;
    }

    private String getEOSPath()
    {
        IExternalObjectStore repositoryConfig = config.getExternalObjectStore();
        // The configured URI is converted to a plain path, and both the registry folder and the
        // registration file are built on it.
        return FileURIUtils.getPathFromURI(repositoryConfig.getOSFileStoreURI());
    }

    private void createRegistryDirectory(String repositoryLocation) throws CMException
    {
        String registryDirectoryPath = getRegistryDirectoryPath(repositoryLocation);
        createDirectory(registryDirectoryPath);
    }

    private String getRegistryDirectoryPath(String repositoryLocation)
    {
        // For store path P this yields P, a separator, then .registry, the same prefix that
        // getRegistrationFilePath builds.
        StringBuilder sb = new StringBuilder(repositoryLocation);
        sb.append(File.separatorChar);
        sb.append(REGISTRY_DIR_NAME);
        return sb.toString();
    }

    private void createDirectory(String path) throws CMException
    {
        File directory = new File(path);
        // An existing directory is left as it is; forceMkdir also creates missing parents, and its
        // IOException is rethrown as a CMException.
        if (!directory.exists())
        {
            try
            {
                FileUtils.forceMkdir(directory);
            }
            catch (IOException e)
            {
                throw new CMException(e);
            }
        }
    }

    private void writeRegistrationFile(String repositoryLocation) throws CMException
    {
        Properties properties = getRegistrationFileProperties();

        // A null filename gives a null path, and then nothing is written.
        String registrationFilePath = getRegistrationFilePath(repositoryLocation, properties);
        if (registrationFilePath != null)
        {
            writeRegistrationFile(registrationFilePath, properties);
        }
    }

    private void addProperty(Properties properties, String prefix, String name, String value)
    {
        // Properties rejects null values, so a pair with a missing value is dropped instead of
        // raising an exception.
        if (name != null && value != null)
        {
            properties.setProperty(prefix + name, value);
        }
    }

    private String getRegistrationFilePath(String repositoryLocation, Properties properties) throws CMException
    {
        String registrationFilePath = null;
        String registrationFilename = getRegistrationFilename(properties);
        if (registrationFilename != null)
        {
            StringBuilder sb = new StringBuilder(repositoryLocation);
            sb.append(File.separatorChar);
            sb.append(REGISTRY_DIR_NAME);
            sb.append(File.separatorChar);
            sb.append(registrationFilename);
            registrationFilePath = sb.toString();
        }
        return registrationFilePath;
    }

    private String getRegistrationFilename(Properties properties) throws CMException
    {
        // The file name depends only on config.localCMURL, converted to dispatcher-path form and
        // hashed with the MD5 provider, so that URL must stay the same across restarts for the
        // same file to be rewritten.
        String localCMURL = properties.getProperty(CONFIG_PREFIX + "localCMURL");

        localCMURL = convertURItoDispatcherPath(localCMURL);

        HashUtil hasher = new HashUtil(HashProviders.MD5);
        String registrationFilename = hasher.hash(localCMURL);

        return registrationFilename;
    }

    private void writeRegistrationFile(String registrationFilePath, Properties properties) throws CMException
    {
        try
        {
            // FileWriter truncates any existing file, so each registration replaces the previous
            // contents rather than appending to them.
            PrintWriter writer = new PrintWriter(new FileWriter(registrationFilePath));

            List<String> keys = new ArrayList<>();
            // Keys are copied and sorted because Properties iteration order is unspecified;
            // sorting gives the same line order on every write.
            for (Object o : properties.keySet())
            {
                keys.add((String) o);
            }
            Collections.sort(keys);

            for (String key : keys)
            {
                String value = properties.getProperty(key);
                writer.println(key + "=" + value); // $NON-NLS$
            }

            writer.close();
        }
        catch (IOException e)
        {
            throw new CMException(e);
        }
    }

    protected String convertURItoDispatcherPath(String url) throws CMException
    {
        // Protected so a subclass can change how the local URL is normalised before hashing, and
        // with it the registration file name.
        return UrlUtils.convertURItoDispatcherPath(url, true, false);
    }
}
