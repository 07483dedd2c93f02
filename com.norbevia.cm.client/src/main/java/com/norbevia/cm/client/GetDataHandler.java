/*
 * Pogo handler that answers get-data requests by finding the requested search path and streaming
 * the matching object data from CM back to the servlet response. The engine stored by compose is
 * passed to the dispatcher helper in configure, which also builds the temp-file cache that later
 * calls share. Each invoke reads the search path from the URL2SOAP parameters or the encoded path
 * info, copies the request headers, and hands them, with the response, to a new GetDataPipe that
 * uses the shared cache.
 */
package com.norbevia.cm.client;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.client.config.DispatcherConfigHelper;
import com.norbevia.cm.client.enabler.ViewerEnhancementSwitch;
import com.norbevia.cmutils.http.HttpClientFactoryProvider;
import com.norbevia.cmutils.http.HttpMethodFactory;
import com.norbevia.cmutils.setting.Fetcher;
import com.norbevia.cmutils.setting.SettingInteger;
import com.norbevia.cmutils.setting.SystemPropertyFetcher;
import com.norbevia.pogo.handlers.contentmanager.GzippedSearchPathExpander;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.transport.url2soap.InputStruct;
import com.norbevia.pogo.transport.url2soap.ParameterList;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Pogo handler that serves get-data requests by fetching the data from CM.
 */
public class GetDataHandler implements Handler
{

	private String name;
	/**
	 * Null when the cache size setting is zero; GetDataPipe then serves every request without
	 * caching.
	 */
	private TempDataCache pdfTempCache;
	private Configuration config;
	private File tempDir;
	private PogoEngine engine;
	
	private DispatcherConfigHelper dispConfig;
	
	/**
	 * This key is used to find the HttpServletRequest in the MessageContext.getProperty() call.
	 */
	public static final String HTTP_SERVLET_REQUEST = "http_servlet_request";
	/** key to search for in the URL2SOAP parameter list */
	public static final String SEARCH_PATH_KEY = "search";
	/** used internally to store the servlet response in the message context */
	public static final String MSG_CONTEXT_SERVLET_RESPONSE = "servlet.response";
	/** message context key for the URL2SOAP request path info */
	public static final String MSG_CONTEXT_PATH_INFO = "path_info";
	/** message context key for the URL2SOAP parameter list */
	public static final String MSG_CONTEXT_URL_TO_SOAP_PARAM = "request.URL2SOAPParameterList";
	/** configuration parameter containing the URL to C+CM */
	public static final String CONFIG_PARAM_CM_URL = "contentManager";

	public static final String PROPERTY_FILE_NAME = "getdatahandler.properties";

	/**
	 * Default Constructor
	 */
	public GetDataHandler() {
		setDispatcherConfigHelper(new DispatcherConfigHelper());
	}


	/**
	 * Protected so subclasses can supply a different helper; the constructor installs the default
	 * one.
	 */
	protected void setDispatcherConfigHelper(DispatcherConfigHelper helper) {
		this.dispConfig = helper;
	}


	public void allServicesStarted() {	}


	public void compose(PogoEngine engine) throws PogoException
	{
		this.engine = engine;
	}

	public void configure(Configuration config)
	{
		this.config = config;
		// The temp directory has to be set before setupTempFileCache, which builds the cache in
		// it.
		tempDir = new File(getConfigValue("temp"));
		setupTempFileCache();
		// Uses the engine stored by compose, so compose has to run before configure or the helper
		// receives null.
		dispConfig.init(this.engine);
		if (ViewerEnhancementSwitch.isEnhancementsEnabled(
				config, GetDataHandler.PROPERTY_FILE_NAME))
		{
			dispConfig.enableCMViewerEnhancements();
			
		}
	}

	private String getConfigValue(String key)
	{
		ICCLConfiguration cclConfig = config.getICCLConfiguration();
		try
		{
			return cclConfig.getValue(key, false);
		}
		catch (CCLConfigurationException e)
		{
			// Configuration failures are rethrown unchecked, since configure declares no checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	private void setupTempFileCache()
	{
		// The default of 1000000 is replaced by the system property when it is set; only whether
		// the value is zero is used here.
		SettingInteger taskDataCacheMaxK = new SettingInteger(
				1000000,
				new Fetcher[] {
						new SystemPropertyFetcher(
								"com.norbevia.cm.client.GetDataHandler.CacheSize") });
		boolean isZeroCacheSize = (taskDataCacheMaxK.getValue().intValue() == 0);

		// An existing cache is kept across repeated configure calls, so a cache is built only on
		// the first call with a non-zero size.
		if (pdfTempCache == null && !isZeroCacheSize)
		{
			pdfTempCache = new TempDataCacheCMImpl(tempDir);
		}
		else if (isZeroCacheSize)
		{
			// If system property is set to zero to disable caching, then
			// we need to clear the cache and null it.
			if (pdfTempCache != null)
			{
				pdfTempCache.emptyCache();
			}
			pdfTempCache = null;
		}
	}

	public void contextualize(Element configElement) throws PogoException
	{
	}

	public void dispose() {	}

	public String getName()
	{
		return name;
	}

	public void initialize() 
	{
		// Nothing to be done.
	}

	/**
	 * Transforms the httprequest from the user into a request to put to the
	 * CM backend.
	 */
	public void invoke(MessageContext context) throws PogoException
	{
		
		String searchPath = getSearchPath(context);
		
		if ( null == searchPath)
		{
			// We are not expecting this to get executed, so an unchecked
			// exception should be fine.
			throw new RuntimeException("Could not decode gd request");
		}
		// extract the bare store id from a storeID('...') search path.
		if(searchPath.matches(";?storeID[(]['\"]i.{32}['\"][)]"))
		{
			searchPath = getStoreId(searchPath);
		}
				
		Map<String, String> reqHeaders = getRequestHeaders(context);
		
		
		HttpServletResponse servletRsp = (HttpServletResponse) context
				.getProperty(GetDataHandler.MSG_CONTEXT_SERVLET_RESPONSE);
		Response response = new ResponseImpl(servletRsp);
		
		// This is the configured CM URL; the pipe talks to it with the servlet segment removed.
		String cmURL = this.config.getValue(
				GetDataHandler.CONFIG_PARAM_CM_URL);
		// Only the first occurrence of /servlet is removed; a URL without it is used unchanged.
		String p2pdURL = cmURL.replaceFirst("/servlet", "");
		try
		{
			HttpMethodFactory httpPipe = getHttpPipe(p2pdURL);
			// A new pipe is built per request; it shares this handler's cache, which may be null.
			GetDataPipe dataPipe = new GetDataPipe(httpPipe, this.pdfTempCache);
			dataPipe.getData(searchPath, reqHeaders, response);
		}
		catch (IOException e)
		{
			// IOException is wrapped because invoke declares only PogoException.
			throw new RuntimeException(e);
		}
	}


	private Map<String, String> getRequestHeaders(MessageContext context)
	{
		HttpServletRequest request = (HttpServletRequest)context.getProperty(HTTP_SERVLET_REQUEST);
		Enumeration<?> reqHeaderNamesEnum = request.getHeaderNames();
		// getHeader returns one value per name, so a header sent several times ends up as a single
		// entry.
		Map<String, String> reqHeaders = new HashMap<String, String>();
		while (reqHeaderNamesEnum.hasMoreElements())
		{
			Object reqHeaderNameObj = reqHeaderNamesEnum.nextElement();
			String reqHeaderName = reqHeaderNameObj.toString();
			String reqHeaderVal = request.getHeader(reqHeaderName);
			reqHeaders.put(reqHeaderName, reqHeaderVal);				
		}
		return reqHeaders;
	}

	
	private String getStoreId(String searchPath){
		List<String> tokens = tokenize(searchPath, "\"'");
		String storeId = null;
		// Fewer than two tokens leaves the result null.
		if (tokens.size() >= 2) {
			storeId = tokens.get(1);
		}
		return storeId;
	}
	
	private String getSearchPath(MessageContext context){
		String searchPath = null;
		String pathInfo = (String)context.getProperty(MSG_CONTEXT_PATH_INFO);
		
		ParameterList params = (ParameterList) context.getProperty(MSG_CONTEXT_URL_TO_SOAP_PARAM);		
		if (params != null) {
			ListIterator<?> iterator = params.listIterator();
			// The first parameter named search wins; later ones are not read.
			while (iterator.hasNext() && searchPath == null) {
				InputStruct param = (InputStruct) iterator.next();
				if (SEARCH_PATH_KEY.equals(param.getName())) {
					searchPath = param.getValue();
				}
			}
		}
		if (searchPath == null) {
			// As a fallback, path info such as /gd/ENCODED splits into gd and ENCODED, and the
			// second token is decoded.
			List<String> tokens = tokenize(pathInfo, "/");
			if (tokens.size() > 1) {
				searchPath = decodeSearchPath(tokens.get(1));
			}
		}

		return searchPath;
	}
	
	/**
	 * Decoding failures yield null, which invoke turns into a RuntimeException.
	 */
	private String decodeSearchPath(String encoded){
		GzippedSearchPathExpander decoder = new GzippedSearchPathExpander(encoded);
		String searchPath = null;
		try
		{
			searchPath = decoder.getSearchPath();
		}
		catch (UnsupportedEncodingException e)
		{
			searchPath = null;
		}
		catch (IOException e)
		{
			searchPath = null;
		}
		return searchPath;
	}
	
	/**
	 * StringTokenizer drops empty tokens, so //a//b yields just a and b.
	 */
	private List<String> tokenize(String pathInfo, String delims) {
		ArrayList<String> tokens = new ArrayList<String>();
		StringTokenizer toker = new StringTokenizer(pathInfo, delims);
		while (toker.hasMoreElements()) {
			tokens.add(toker.nextToken());
		}
		return tokens;
	}
	
	/**
	 * Protected so a subclass can return a different HttpMethodFactory for the given URL.
	 */
	protected HttpMethodFactory getHttpPipe(String url) throws IOException{
		return HttpClientFactoryProvider.getInstance().getHttpMethodFactory(url);
	}

	public void reconfigure(Configuration configuration) {	}

	public void resume() { }

	public void setName(String name) {	this.name = name;}

	public void start() {
	}

	public void stop() {	}

	public void suspend() {	}

	public void suspend(boolean immediately) {	}

}
