/*
 * Opens repository connections through plugins chosen by name. A request, either a colon-separated
 * URL or a connection string object, is parsed into a plugin name, a repository URL and extra
 * properties. The plugin is loaded by class name and initialized once, then asked for the
 * connection. Unless the consumer name and repository type join to CMCM or REPSCM, the connection
 * also gets a container over a configuration shared by its consumer/type pair, whose count of open
 * connections closeConnection lowers again. A static block creates the shared manager and service
 * helper when the class loads.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repository.plugin.configuration.ConfigurationBuilderFactory;
import com.norbevia.cm.repository.plugin.configuration.IPluginConfigurationBuilder;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryPluginContainer;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryUserAgentFactory;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginAPI.RepositoryPlugin;
import com.norbevia.cmutils.messages.Message;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;

/**
 * Default implementation of the manager.
 */
public class RepositoryPluginManager implements IRepositoryPluginManager
{
  private static final String PROVIDER = "PROVIDER";
  private static final String CMCM_ID = "CMCM";
  private static final String REPSCM_ID = "REPSCM";

  private static IRepositoryPluginManager manager;
  private static IRepositoryServiceHelper repositoryServiceHelper;

  
  /**
   * A plugin URL has three colon-separated parts: the first is skipped, the second names the
   * plugin class and the third holds the repository URL with its parameters.
   */
  private static final int NUMBER_OF_REQUIRED_TOKENS_IN_URL = 3;
  private static final int PLUGIN_NAME_TOKEN_INDEX = 1;
  private static final int REPOSITORY_URL_TOKEN_INDEX = 2;

 
  /**
   * These are regular expressions for String.split, which is why the colon and semicolon are
   * escaped.
   */
  private static final String PLUGIN_CONNECTION_URL_DELIMITER = "\\:";
  private static final String PLUGIN_CONNECTION_PARAMETERS_DELIMITER = "\\;";
  private static final String PLUGIN_CONNECTION_PARAMETER_NAME_DELIMITER = "=";

  /**
   * Plugins that are loaded and initialized, keyed by the plugin name as given, which is also the
   * class name.
   */
  private final Map<String, RepositoryPlugin> plugins = new HashMap<String, RepositoryPlugin>();
  /**
   * Configurations keyed by consumer name plus repository type, each with the number of open
   * connections using it; the connection paths read and change it inside synchronized blocks on
   * this map.
   */
  private final Map<String, ConfigurationWithCounter> configurations = new HashMap<String, ConfigurationWithCounter>();

  static {
    // Runs when the class loads, so getManager and getRepositoryServiceHelper never return null.
    reset();
  }

  protected RepositoryPluginManager()
  {
    // nothing to do
  }

  public static IRepositoryPluginManager getManager()
  {
    return manager;
  }

  public static IRepositoryServiceHelper getRepositoryServiceHelper()
  {
    return repositoryServiceHelper;
  }

  public RepositoryConnection getConnection(String url, Properties properties,
    IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {
    RepositoryPluginConnectionParameters connectionParameters = parsePluginUrl(url);
    return getConnection(properties, resourceLoader, connectionParameters, null);    
  }

  public RepositoryConnection getConnection(
    IRepositoryConnectionString connectionString,
    Properties properties, IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {
    RepositoryPluginConnectionParameters connectionParameters = parseRepositoryConnectionString(connectionString);
    return getConnection(properties, resourceLoader, connectionParameters, null);        
  }

  public RepositoryConnection getConnection(
    IRepositoryUserAgentFactory userAgentFactory,
    IRepositoryConnectionString connectionString,
    Properties properties, IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {
    RepositoryPluginConnectionParameters connectionParameters = parseRepositoryConnectionString(connectionString);
    return getConnection(properties, resourceLoader, connectionParameters, userAgentFactory);            
  }

  /**
   * All public getConnection overloads end here. Parsed properties override the caller's on a
   * clash. The key is the plain concatenation of CONSUMER_NAME and REPOSITORY_TYPE, and a missing
   * value adds the text null to it.
   */
  private RepositoryConnection getConnection(Properties properties,            
      IPluginResourceLoader resourceLoader, RepositoryPluginConnectionParameters connectionParameters,
      IRepositoryUserAgentFactory userAgentFactory) throws RepositoryException
  {
    String pluginName = connectionParameters.getPluginName();
    RepositoryPlugin plugin = getPlugin(pluginName, resourceLoader);
    
    Properties pluginProperties = combineProperties(properties, connectionParameters.getPluginProperties());
    final String consumerName = pluginProperties.getProperty("CONSUMER_NAME");
    final String repositoryType = pluginProperties.getProperty( "REPOSITORY_TYPE" );
    String consumerRepositoryPair = consumerName + repositoryType;
    
    IRepositoryPluginContainer container = null;

    // if neither CMCM nor REPSCM, then need container
    if( !REPSCM_ID.equals(consumerRepositoryPair) 
    		&& !CMCM_ID.equals(consumerRepositoryPair) )
    {
      // The reload check, removal, lookup and count increase share one lock, so no other caller
      // can change this key's count between the check and the increase.
      synchronized (configurations)
      {
      ConfigurationWithCounter counter = configurations.get( consumerRepositoryPair );
      // A reload needs the reload property, an existing configuration and a count of zero; the
      // next lookup then builds a fresh configuration under the same key.
      if( hasToReloadConfiguration( properties, counter ) )
      {
        configurations.remove(consumerRepositoryPair);
      }
    
       counter = getConfigurationWithCounter(consumerName, repositoryType, consumerRepositoryPair, resourceLoader);      
       counter.increaseCounter();
      }
       // Made outside the lock; it looks up the same key again and wraps the configuration whose
       // count was just raised.
       container = createPluginContainer(pluginProperties, resourceLoader);
    }
    
    RepositoryConnection connection = getPluginConnection(connectionParameters, plugin, pluginProperties, container, userAgentFactory );
    // The wrapper label is null for CMCM and REPSCM, which have no counter, so closing such a
    // connection decrements nothing.
    return new RepositoryConnectionWrapper(this, connection, container == null ? null : consumerRepositoryPair);
  }

  /**
   * The user-agent overload of the plugin is used only when a factory was given; the container is
   * null for CMCM and REPSCM.
   */
  private RepositoryConnection getPluginConnection(RepositoryPluginConnectionParameters connectionParameters, RepositoryPlugin plugin, 
      Properties pluginProperties, IRepositoryPluginContainer container, IRepositoryUserAgentFactory userAgentFactory) throws RepositoryException
  {
    RepositoryConnection connection;
    if( userAgentFactory == null )
    {
      connection = plugin.getConnection(connectionParameters.getUrl(), container, pluginProperties);
    }
    else
    {
      connection = plugin.getConnection(userAgentFactory, connectionParameters.getUrl(), container, pluginProperties);
    }
    return connection;
  }

  /**
   * Reads the caller's raw properties, not the merged ones, so a reload parameter inside the URL
   * or connection string does not trigger a reload.
   */
  private boolean hasToReloadConfiguration( Properties properties, ConfigurationWithCounter counter )
  {
    return (properties.getProperty("reload") != null && counter != null && counter.getCount() == 0);
  }

  /**
   * REPOSITORY_TYPE is set only when the connection string has a repository type: to PROVIDER in
   * upper case if present (type X with provider abc gives ABC), otherwise to the type. Optional
   * parameters are copied afterwards, so one named REPOSITORY_TYPE replaces it.
   */
  private RepositoryPluginConnectionParameters parseRepositoryConnectionString(IRepositoryConnectionString connectionString)
  {
    String pluginName = connectionString.getMandatoryParameter( "DRIVER_NAME" );
    String repositoryUrl = connectionString.getMandatoryParameter( "URL" );
    String repositoryType = connectionString.getRepositoryType();
    Properties optionalConnectionProperties = new Properties();
    if( repositoryType != null )
    {
      String provider = connectionString.getOptionalParameter(PROVIDER);
      if( provider != null )
      {
        optionalConnectionProperties.put( "REPOSITORY_TYPE", provider.toUpperCase() );
      }
      else
      {
        optionalConnectionProperties.put( "REPOSITORY_TYPE", repositoryType );
      }
    }
    Map<String, String> optionalParameters =  connectionString.getOptionalParameters();
    for (String parameterName : optionalParameters.keySet())
    {
      optionalConnectionProperties.put(parameterName, optionalParameters.get( parameterName ));
    }
    return new RepositoryPluginConnectionParameters( pluginName, repositoryUrl, optionalConnectionProperties);
  }

  
  /**
   * Reset the manager and the service helper to fresh instances.
   */
  public static void reset()
  {
    // The previous manager's plugins and configurations are not carried over, and code still
    // holding the old manager keeps using it.
    manager = new RepositoryPluginManager();
    repositoryServiceHelper = new RepositoryServiceHelper();
  }

  /**
   * Synchronized, so concurrent first calls for one name load and initialize the plugin once.
   */
  private synchronized RepositoryPlugin getPlugin(String pluginName,
    IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {
    RepositoryPlugin plugin = plugins.get(pluginName);

    if (plugin != null)
    {
      return plugin;
    }

    // The plugin is cached only after initialize returns, so a failing load or initialize leaves
    // nothing cached and the next call tries again.
    plugin = loadPlugin(pluginName);
    initializePlugin(pluginName, plugin, resourceLoader);

    plugins.put(pluginName, plugin);
    return plugin;
  }

  private void initializePlugin(String pluginName, RepositoryPlugin plugin,
    IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {

    IPluginConfigurationBuilder builder = createConfigurationBuilder(resourceLoader);
    Document configurationDocument = builder.getPluginConfigurationDocument(getPluginShortName(pluginName));
    plugin.initialize(configurationDocument);
  }

  /**
   * Returns the text after the last dot, e.g. a.b.Plugin gives Plugin; a name without a dot or
   * ending in a dot is returned whole.
   */
  private String getPluginShortName(String pluginName)
  {
    int lastDotIndex = pluginName.lastIndexOf('.');

    return (lastDotIndex >= 0 && lastDotIndex + 1 < pluginName
      .length()) ? pluginName.substring(lastDotIndex + 1) : pluginName;
  }

  /**
   * Builds a new object, so neither input changes; the second putAll overwrites shared keys.
   * putAll copies entries only, so defaults held by the caller's Properties are left out.
   */
  private Properties combineProperties(Properties externalProperties,
    Properties pluginProperties)
  {
    Properties properties = new Properties();

    properties.putAll(externalProperties);
    properties.putAll(pluginProperties);

    return properties;
  }

  /**
   * Protected so subclasses can supply plugins another way. The plugin name is used unchanged as
   * the class name, which needs an accessible no-argument constructor; any failure, including a
   * class that is not a RepositoryPlugin, becomes a RepositoryException naming the plugin.
   */
  protected RepositoryPlugin loadPlugin(String pluginName)
    throws RepositoryException
  {
    String classname = getPluginClassName(pluginName);

    try
    {
      Class<?> pluginClass = Class.forName(classname);
      return (RepositoryPlugin) pluginClass.newInstance();
    }
    catch (Exception ex)
    {
      Message msg = new Message(
        RepositoryPluginErrors.REP_API.cannotLoadRepositoryPlugin)
        .param("Name", pluginName);
      throw new RepositoryException(msg, ex);
    }
  }

  private String getPluginClassName(String pluginName)
  {
    return pluginName;
  }

  /**
   * Splits on at most two colons, so colons in the repository part remain:
   * x:pkg.MyPlugin:host:1;user=a;flag gives plugin pkg.MyPlugin, URL host:1, user=a and flag with
   * an empty value. Fewer than three parts throws.
   */
  private RepositoryPluginConnectionParameters parsePluginUrl(String url)
    throws RepositoryException
  {
    String[] tokens = url.split(PLUGIN_CONNECTION_URL_DELIMITER,
      NUMBER_OF_REQUIRED_TOKENS_IN_URL);

    if (tokens.length < NUMBER_OF_REQUIRED_TOKENS_IN_URL)
    {
      Message msg = new Message(
        RepositoryPluginErrors.REP_API.cannotParseConnectionURL);
      throw new RepositoryException(msg);
    }

    String pluginName = tokens[PLUGIN_NAME_TOKEN_INDEX];
    String repositoryUrlAndParameters = tokens[REPOSITORY_URL_TOKEN_INDEX];
    String[] repositoryUrlTokens = repositoryUrlAndParameters
      .split(PLUGIN_CONNECTION_PARAMETERS_DELIMITER);
    String repositoryUrl = repositoryUrlTokens[0];

    Properties optionalConnectionProperties = new Properties();
    for (int i = 1; i < repositoryUrlTokens.length; i++)
    {
      // Each parameter is merged in turn, so a name given twice keeps its last value.
      optionalConnectionProperties
        .putAll(parseOptionalConnectionProperties(repositoryUrlTokens[i]));
    }

    return new RepositoryPluginConnectionParameters(pluginName, repositoryUrl,
      optionalConnectionProperties);
  }

  /**
   * Splits at the first = only, so a=b=c gives name a and value b=c; a token without = gets an
   * empty value.
   */
  private Properties parseOptionalConnectionProperties(String parametersString)
  {
    Properties properties = new Properties();

    String[] tokens = parametersString
      .split(PLUGIN_CONNECTION_PARAMETERS_DELIMITER);
    for (int i = 0; i < tokens.length; i++)
    {
      String parameter = tokens[i];
      String[] parameterTokens = parameter.split(
        PLUGIN_CONNECTION_PARAMETER_NAME_DELIMITER, 2);

      String parameterName = parameterTokens[0];
      String parameterValue = (parameterTokens.length > 1) ? parameterTokens[1]
        : "";

      properties.setProperty(parameterName, parameterValue);
    }
    return properties;
  }

  /**
   * Uses the same consumer/type key as getConnection, so every container made while that key's
   * entry stays in the map wraps the same configuration object.
   */
  private IRepositoryPluginContainer createPluginContainer(
    Properties pluginProperties, IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {
    final String consumerName = pluginProperties.getProperty("CONSUMER_NAME");
    final String repositoryType = pluginProperties.getProperty( "REPOSITORY_TYPE" );
    String consumerRepositoryPair = consumerName + repositoryType;
    IRepositoryConnectionConfiguration configuration = null;
    
    ConfigurationWithCounter counter = getConfigurationWithCounter(consumerName, repositoryType, 
        consumerRepositoryPair, resourceLoader );
    
    configuration = counter.getConfiguration();
    
    return createPluginContainer(configuration);
  }

  protected IRepositoryPluginContainer createPluginContainer(
    IRepositoryConnectionConfiguration connectionConfiguration)
  {
    return new RepositoryPluginContainer(connectionConfiguration);
  }

  /**
   * Within this class it runs only when no configuration exists yet for the key, while the
   * configurations lock is held.
   */
  protected IRepositoryConnectionConfiguration createPluginConfiguration(
    String consumerName, String repositoryType, IPluginResourceLoader resourceLoader)
    throws RepositoryException
  {    
    IPluginConfigurationBuilder configurationBuilder = createConfigurationBuilder(resourceLoader);
    return configurationBuilder.createConfiguration(consumerName,
                                                    repositoryType);
  }

  protected IPluginConfigurationBuilder createConfigurationBuilder(
    IPluginResourceLoader resourceLoader)
  {
    return ConfigurationBuilderFactory.getInstance().build(resourceLoader);
  }

  @Deprecated
  public void setLoggingLevel(String consumerName,
    RepositoryPluginLoggingLevel pluginLoggingLevel, File logDir)
    throws SecurityException, IOException
  {
  		// do nothing now
  }

  /**
   * Terminates each cached plugin and forgets all configurations, so later connections build new
   * ones; the plugins stay cached.
   */
  public void terminate()
  {
    for (RepositoryPlugin plugin : plugins.values())
    {
      plugin.terminate();
    }
    configurations.clear();
  }
  
  /**
   * The label is the consumer/type key whose count getConnection raised for this wrapper.
   */
  public void closeConnection(RepositoryConnectionWrapper connection)
  {
   String key = connection.getLabel();
    
    if (key != null)
    {
      closeThisConnection(key);
    }
  }

  /**
   * Puts ready plugins in the cache; getPlugin then returns them without loading or initializing,
   * and an entry replaces any plugin of the same name.
   */
  void addPlugins( final Map<String, RepositoryPlugin> plugins )
  {
    this.plugins.putAll( plugins );
  }
  
  /**
   * Throws when the key has no configuration or its count is already zero, so closing more
   * connections than were opened fails instead of going negative; after terminate clears the map,
   * closing an earlier connection also throws.
   */
  private void closeThisConnection(String key)
  {
    synchronized (configurations)
    {
      ConfigurationWithCounter counter = configurations.get(key);
      if (counter == null || counter.getCount() <= 0)
      {
        throw new IllegalStateException("Attempt to close an already closed conection for " + key);
      }
      counter.decreaseCounter();
    }
  }
  
  /**
   * Lookup and creation share one lock, so concurrent first requests for a key build one
   * configuration; if building throws, no entry is added.
   */
  private ConfigurationWithCounter getConfigurationWithCounter(final String consumerName, 
      final String repositoryType, String consumerRepositoryPair,
      final IPluginResourceLoader resourceLoader) throws RepositoryException
  {
    ConfigurationWithCounter counter = null;

    synchronized (configurations)
    {
      counter = configurations.get(consumerRepositoryPair);
      if (counter == null)
      {
        // Creates and initializes plugin's configuration
        IRepositoryConnectionConfiguration configuration = createPluginConfiguration(
                        consumerName, repositoryType, resourceLoader);
        counter = new ConfigurationWithCounter(configuration);
        configurations.put(consumerRepositoryPair, counter);
      }
    }
    return counter;
  }

}
