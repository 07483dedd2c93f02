/*
 * Switches the active content manager to the one named by the request's contentManagerURI child.
 * prepareRequest reads that parameter and sets the audit category. handle checks the
 * administration capability and writes the namespaced activateResponse wrapper, calling doAction
 * between the opening and closing tags. doAction rereads the parameter, normalizes it when it is a
 * store path, and hands the result to the servlet's sync thread. Normalization looks up the owning
 * dispatcher in the store, then either picks a configured content manager URL on that host and
 * port or builds one from the local content manager URL's path.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;

	public class activate extends RequestHandler
	{
	//***************************************************************************
	//*** Constructor
	//***************************************************************************
		public activate(CMStore store)
			{ super(store); }
			
		@Override
		public void prepareRequest(IConfiguration c, Request rq) throws CMException
		{
			// When no first data element is found, no parameter is read here, and doAction reads
			// it from the root element later.
			if (parseForFirstDataElement() == false) {
				return;
			} else {
				// Passing didGetParmUsingXMLEl_ lets the next getParams call with that same
				// element reuse the stored URI instead of reading it again.
				getParams(didGetParmUsingXMLEl_);
			               
	            CMExecutionContext currentContext = CMExecutionContext.get();
	            currentContext.setIPFCategory("Audit.Admin.CM");
			}
		}
		
		protected String getSearchPath(XMLElement requestElement) throws CMException
		{
		   return requestElement.getChildNonNullValueWithName("contentManagerURI");
		}
		
		protected String contentManagerURI_ = null;
	//***************************************************************************
	//*** Request handlers
	//***************************************************************************
		@Override
		public void getParams(XMLElement requestElement) throws CMException
		{
			// A repeat call with the element already read keeps the stored URI and clears the
			// marker, so the call after that reads again. For example, prepareRequest reads,
			// doAction reuses, and any later call rereads.
			if(didGetParmUsingXMLEl_ == requestElement && contentManagerURI_ != null)   
			{
				//set to null so that the next call will act like the first one
   				didGetParmUsingXMLEl_ = null;
      	   }
      	   else
      	   {
      		try
      		{
     			contentManagerURI_ = getSearchPath(requestElement);     				
     			    			
      			return;
   				}
      		catch(CMException cme)
      		{
      			throw cme;
 			}
		}
	}
		public boolean handle(IConfiguration c, Request rq)
				throws CMException
		{
			boolean rc = false;
			CMExecutionContext currContext = CMExecutionContext.get();
			
			// The capability is checked before anything is printed, so a refused caller gets an
			// exception and no partial response.
			if ( !currContext.hasCapability("canUseAdministrationPortal") ) {
			    throw new CMException("cmNoAdminCapability");	    
			}
			XMLElement xmlEl = getRootElement();

			out.print("\t<");
			out.print(getCMPrefixString());
			out.print(":");
			out.print("activateResponse");
			//namespace declaration
			out.print(" xmlns:");
			out.print("cm");
			out.print("=\"");
			out.print(getBiBusNamespace());
			// The quoting follows the same pattern as in the opening tag: the quote printed after
			// the if closes whichever xmlns attribute came last.
			if(getCMS_V1Namespace() != null)
			{
				out.print("\"");
				out.print(" xmlns:");
				out.print("cm1");
				out.print("=\"");
				out.print(getCMS_V1Namespace());
			}
			out.print("\">\r\n");
		
			// doAction's result is returned; if it throws, the closing activateResponse tag is
			// never written.
			rc = doAction(xmlEl); 	
			out.print("\t</");
			out.print(getCMPrefixString());
			out.print(":");
			out.print("activateResponse");
			out.print(">");
		
		return rc;
	}
		
		public boolean doAction(XMLElement requestElement) throws CMException
		{
			this.getParams(requestElement);
			if (contentManagerURI_ == null)
			{
				throw new CMException("cmNoSelection");
			}    
			// check if we need to normalize the contentManagerURI_ parameter.
			if( contentManagerURI_.startsWith("/") || contentManagerURI_.startsWith("storeID") )
			{
				normalizeCMURI();
					
			}	
	
			CMServlet.syncThread_.switchOver( contentManagerURI_ );
			return true;
		}
	
		/**
		 * Make sure that contentManagerURI_ is in the format that would be used for the specified
		 * Content Manager in the Content Manager panel.
		 * 
		 * This allows the switchover request to be used for existing Content Managers, Remote Content Managers, or 
		 * paths that match the host/port of Dispatcher.
		 */
		private void normalizeCMURI() throws CMException
		{
			if( contentManagerURI_ == null )
				return;
			
			//grab the store
			if( store_ == null )
			{
				// The store is taken from the execution context when this handler has none,
				// because getDispatcherUrl queries it.
				CMExecutionContext rmiContext = CMExecutionContext.get();
				store_ = rmiContext.getStore();
			}
			
			final URL dispURL = getDispatcherUrl();
			final String dispHostname = dispURL.getHost();
			final int dispPort = dispURL.getPort();
			
			// URL.getPort returns -1 when the dispatcher URL has no explicit port, so such a URL
			// can't be matched and is rejected.
			if( dispHostname == null || dispPort == -1 )
			{
				throw new CMException("cmInvalidContentManagerURI");
			}

			IConfiguration config = ConfigurationFactory.getConfig();
			// The contentManagers setting is used as a raw list of URL strings; null entries are
			// skipped.
			@SuppressWarnings("rawtypes")
			ArrayList cmURLs = ((ArrayList)(config.getObject("contentManagers")));

			String cmHostname = null;
			int cmPort = -1;
			String cmURLStr = null;
			
			if( cmURLs != null )
			{
				@SuppressWarnings("rawtypes")
				final ListIterator iter = cmURLs.listIterator();
				while( iter.hasNext() )
				{
					try
					{
						cmURLStr = (String)iter.next();
						if( cmURLStr == null )
							continue;

						// Each configured URL is converted to its dispatcher form before its host
						// and port are compared, and the converted string is what gets stored on a
						// match.
						cmURLStr = UrlUtils.convertURItoDispatcherPath(cmURLStr, true);						
						final URL cmURL = new URL(cmURLStr);
						cmHostname = cmURL.getHost();
						cmPort = cmURL.getPort();
					}
					catch( MalformedURLException ex )
					{
						// at this point it *should* have already been verified
						throw new CMException(ex, "cmInvalidCMURLs");
					}
					
					// Hosts match case-insensitively and ports exactly, and the first match wins.
					// For example, dispatcher host:9300 matches a configured HOST:9300 entry.
					if( cmHostname.equalsIgnoreCase(dispHostname) && cmPort == dispPort )
					{
						contentManagerURI_ = cmURLStr;
						return;
					}
				}
			}

			//this uri isn't the path of an existing 
			//content manager.  Construct a uri to use with the dispatcher hostname
			//and localCMURL's path.
			
			String localCMURI = config.getNorbeviaProp("localCMURL");
			// With no configured match, localCMURL must be set, or the request fails.
			if( localCMURI == null )
			{
				throw new CMException("cmMissingLocalCMURL");
			}
		
			localCMURI = UrlUtils.convertURItoDispatcherPath(localCMURI, true);
							
			URL cmURL = null, requestedURL = null;
			try
			{
				cmURL = new URL( localCMURI );
			}
			catch( MalformedURLException ex )
			{
				throw new CMException(ex, "cmInvalidContentManagerURI");
			}
			
			try
			{
				requestedURL = new URL(cmURL.getProtocol(), dispHostname, dispPort, cmURL.getPath());
			}
			catch( MalformedURLException ex )
			{
				throw new CMException(ex, "cmInvalidContentManagerURI");
			}
		
			contentManagerURI_ = requestedURL.toString();
		}
		
		private  URL getDispatcherUrl() throws CMStoreParseException, CMException
		{
			// The parent of the requested path, reached by appending /.., is queried for its
			// dispatcher path property, which is parsed as the dispatcher URL.
			CMStorePath dispatcherObjectPath = 
				new CMStoreXPath(contentManagerURI_ + "/..", ICMLockManager.LM_PATHUSAGE_QUERY);

			CMProperty[] properties = {CMProperty.DISPATCHERPATH};
			CMStoreQueryResults queryResults = null;
			
			queryResults =
				store_.executeQuery(
					dispatcherObjectPath, 
					properties,
					null,
					CMStore.OP_QUERY,
					CMStore.PERM_ADMINQUERY,
					null);
				
			URL url = null;
			
			try
			{
				// No result row, a null value or an unparsable value all end in
				// cmInvalidContentManagerURI.
				if( queryResults != null && queryResults.next() )
				{
					Object dispatcherPathValue = queryResults.getValue(0);
					if( dispatcherPathValue == null )
					{
						throw new CMException("cmInvalidContentManagerURI");
					}
		
					try
					{
						url = new URL(dispatcherPathValue.toString());
					}
					catch( MalformedURLException ex )
					{
						throw new CMException(ex, "cmInvalidContentManagerURI");
					}
				}
				else
				{
					throw new CMException("cmInvalidContentManagerURI");
				}
			}
			finally
			{
				// The query results are released on every path, including the exceptions thrown
				// above.
				CMQueryUtils.safeQueryResultsRelease(queryResults);
			}
			
			return url;
		}

		public void validate(IConfiguration c, Request r)
		throws CMException
	{ }
	

	}
