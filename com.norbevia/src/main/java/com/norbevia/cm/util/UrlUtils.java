package com.norbevia.cm.util;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class UrlUtils {

    
    /**
     * Provides access to the underlying InetAddress lookup methods.
     * All access to this class should go through "UrlUtils.inetAddressResolver".
     */
    public static class InetAddressResolverImplementation {
    	
    	/**
    	 * Returns the hostname of the local host.
         *
    	 * @return The hostname of the local host.
    	 * @throws UnknownHostException If the hostname can not be resolved.
    	 */
    	public String getLocalHostName() throws UnknownHostException {
    		return InetAddress.getLocalHost().getHostName();
    	}   
    	
    	/**
    	 * Returns the address of the local host.
         *
    	 * @return The local host address.
    	 * @throws UnknownHostException If the hostname can not be resolved.
    	 */
    	public String getLocalHostAddress() throws UnknownHostException {
    		return InetAddress.getLocalHost().getHostAddress();
    	}
    	
          
        /**
         * Returns the address for the specific host.
         *
         * @param hostName The host name to lookup the address for.
         * @return The address of the host.
         * @throws UnknownHostException If the hostname can not be resolved.
         */
    	public String getRemoteHostAddress(String hostName) throws UnknownHostException {
    		return InetAddress.getByName(hostName).getHostAddress();
    	}
    }

    /**
     * Held in a replaceable field so host lookups can be swapped, for example in tests.
     */
    protected static InetAddressResolverImplementation inetAddressResolver = new InetAddressResolverImplementation();
    
    /**
     * This method takes a hostname from a url and makes some decisions.
     * <ul>
     * <li>Address must become the local host name if it's one of the loopback addresses.</li>
     * <li>Next, if requested, convert to a numeric IP address; otherwise keep a
     * lower-case host name.</li>
     * </ul>
     * 
     * @param hostString The hostname read from the URL.
     * @param convertHostToIPAddress True if we want to convert the hostname to a numeric IP address.
     * @return The hostname to use in the dispatcher path.
     */
    public static String normalizeHostString(String hostString, boolean convertHostToIPAddress) {
    	String host = hostString;
    	
    	//we should use the server name (localhost) if the host name is the loopback IP.
        if (host != null && ( host.startsWith("127.") || host.equals("[::1]") )){
        	try {
        		host = inetAddressResolver.getLocalHostName();
        	} catch (UnknownHostException e) {}      	
        }
    	
    	if (!convertHostToIPAddress) {
    		//just check to see if we have an address, if not use the local address.
			if (host == null || "localhost".equalsIgnoreCase(host)) {
				try {
					host = inetAddressResolver.getLocalHostName();
				} catch (UnknownHostException ex) {
					host = "localhost"; // give back localhost anyway
				}
			}
			
			if (host != null) {
				// Lower-cased so host names compare consistently.
				host = host.toLowerCase();
			}
    	}
    	else {
    	    
    	    // convert the host to its IP address;
    	    // if the target is localhost just use the local host address.
    	    if (host != null && !"localhost".equalsIgnoreCase(host)) {
    	        try {
    	        	host = inetAddressResolver.getRemoteHostAddress(host);
    	        } catch (UnknownHostException e) { }
    	    }
    	    else {
    	        try {
    	        	host = inetAddressResolver.getLocalHostAddress();
    	        } catch (UnknownHostException ex) {
    	            host = "localhost"; // give back localhost anyway
    	        }
    	    }
    	}
    	return host;    	
    }
    
    /**
     * This method removed the protocol from the URI specified by pathWithProtocol
     * @param pathWithProtocol: A URI containing a protocol.  Eg. http://cm:9300/p2pd/servlet
     * @return String: Eg cm:9300/p2pd/servlet
     */
    static public String removeProtocol(String pathWithProtocol) {
      return removeProtocol(pathWithProtocol, false);
    }
    
    /**
     * This method removed the protocol from the URI specified by pathWithProtocol
     * @param pathWithProtocol: A URI containing a protocol.  Eg. http://cm:9300/p2pd/servlet
     * @return String: Eg cm:9300/p2pd/servlet
     */
	static public String removeProtocol(String pathWithProtocol, boolean convertHostToIPAddress) {
		String pathWithoutProtocol = null;
		String host = null;
		String port = null;
		String path = null;
		URL tmpUrl = null;

		try {
			// Returns the input unchanged if it still fails after the http fallback, so the result
			// may include the protocol.
			tmpUrl = new URL(pathWithProtocol);
		} catch (java.net.MalformedURLException ex) {
      // when the protocol specified is unknown to the java.net.URL
      // constructor, a MalformedURLException is thrown.  We replace
      // everything up to the first :// with http and try again.
      String newPath = unknownProtocolWorkaround(pathWithProtocol);
      try {
        tmpUrl = new URL(newPath);
      } catch (MalformedURLException ex1) {
        return pathWithProtocol; // There was something wrong with the URL, we
                                 // may as well return the original guy we we got
                                 // in the first place...
      }
		}

		host = tmpUrl.getHost();
		int portNumber = tmpUrl.getPort();
		if (portNumber > -1) {
			port = String.valueOf(portNumber);
		}
		path = tmpUrl.getPath();

		host = normalizeHostString(host, convertHostToIPAddress);

		if (port == null) {
			port = new String("8080");
		}

		StringBuffer dispatcherName = new StringBuffer();
		dispatcherName.append(host);
		dispatcherName.append(":");
		dispatcherName.append(port);
		dispatcherName.append(path);
		pathWithoutProtocol = dispatcherName.toString();

		return pathWithoutProtocol;
	}
	/**
	 * If the URL passed to the java.net.URL constructor has a malformed or
	 * unknown protocol a MalformedURLException is thrown.  This method removes
	 * the protocol from the front of the string and prepends http so the
	 * constructor can be called again.
	 * 
	 * @param url
	 * @return the url with an http protocol
	 */
	protected static String unknownProtocolWorkaround(String url) {
	  String protocolSeparator = "://";
	  String result;
	  
	  int index = url.indexOf(protocolSeparator);
	  if (index != -1) {
	    result = "http://" + url.substring(index+protocolSeparator.length());
	  } else {
	    result = "http://" + url;
	  }
	  return result;
	}

    /**
     * A method to return true if the contentManagerName parameters refer to
     * the same content manager.
     *
     * @param name1
     * @param name2
     * @returns true if content manager names are equal
     */
    public static boolean contentManagerNamesEqual(String name1, String name2) {
        // strip out any protocol first
        String name1NoProtocol = removeProtocol(name1, true);
        // Both names are resolved to IP addresses, so different host names for one machine compare
        // equal; case is ignored.
        String name2NoProtocol = removeProtocol(name2, true);

        return (name1NoProtocol.equalsIgnoreCase(name2NoProtocol));
    }

    // convenience method using default val for HostAddress as IP address
    public static String convertURItoDispatcherPath(String theURI, boolean includePath)
        throws CMException {

        return convertURItoDispatcherPath(theURI, includePath, false);  // default val for as IP address
    }

      /**
    * This method removes the protocol and the trailing path from the URI
    * specified theURI. The return name is is the format
    * scheme://host:port/dispatcher For example given the following dispatcher
    * name http://cmserver:9304/p2pd/servlet the function will return
    * http://cmserver:9304/p2pd If it's desired to keep the trailing path name then
    * pass the boolean as true. If convertHostToIPAddress is true, the host
    * portion of the URL is converted to the numeric IP address.
    * @param theURI : The URI to be converted
    * @param includePath : true if the path name is to be included.
    * @param convertHostToIPAddress : if false, then the host name remains a symbolic name.
    * If true, the host name is converted to a numeric IP address.
    * @throws CMException if theURI is not a valid URL
    * @return String: Content Manager Dispatcher Path
    */
	static public String convertURItoDispatcherPath(String theURI, boolean includePath,
		boolean convertHostToIPAddress) throws CMException {
                
		String dispatcherPath = null;
		String protocol = null;
		String host = null;
		String port = null;
		String path = null;

		try {
			URL tmpUrl = new URL(theURI);
			protocol = tmpUrl.getProtocol();
			host = tmpUrl.getHost();
			int portNumber = tmpUrl.getPort();
			if (portNumber > -1) {
				port = String.valueOf(portNumber);
			}
			path = tmpUrl.getPath();
		} catch (java.net.MalformedURLException ex) {
			throw new CMException(ex, "cmErrDispatcherURL");
		}

        host = normalizeHostString(host, convertHostToIPAddress);

		// If there is a colon in the IP address and the IP address is not
		// surrounded by brackets, then this is an IPv6 host, which must be
		// wrapped in brackets.
		if (host.indexOf(':') != -1 && host.indexOf('[') == -1)
			host = "[" + host + "]";

		if (port == null) {
			port = new String("8080");
		}

		if (protocol == null) {
			protocol = new String("http");
		}
		StringBuffer dispatcherName = new StringBuffer();
		dispatcherName.append(protocol);
		dispatcherName.append("://");
		dispatcherName.append(host);
		dispatcherName.append(":");
		dispatcherName.append(port);

		if (includePath) {
			dispatcherName.append(path);
		} else {
			// Keeps only the first path segment: /p2pd/servlet becomes /p2pd, and an empty path
			// adds nothing.
			StringTokenizer pathToken = new StringTokenizer(path, "/");
			if (pathToken.hasMoreTokens()) {
				dispatcherName.append("/");
				dispatcherName.append(pathToken.nextToken());
			}
		}

		dispatcherPath = dispatcherName.toString();

		return dispatcherPath;
	}

    /**
     * Returns true if cmURI refers to an external_dispatcher_uri or
     * internal_dispatcher_uri
     *
     * @param cmURI
     * @returns true if cmURI equals an (external|internal)_dispatcher_uri,
     *          false otherwise.
     */
    public static boolean localContentManager(String cmURI) {
        try {
            IConfiguration config = ConfigurationFactory.getConfig();
            // All three URIs are reduced to protocol, host, port and first path segment before
            // comparing.
            cmURI = UrlUtils.convertURItoDispatcherPath(cmURI, false, false);

            //
            // Test external dispatcher
            //
            String externalDispatcherURI = config.getNorbeviaProp("externalDispatcher");
            // A missing or malformed configured URI raises CMException, which ends the check with
            // false.
            externalDispatcherURI = UrlUtils.convertURItoDispatcherPath(externalDispatcherURI, false, false);
            if ( contentManagerNamesEqual(cmURI, externalDispatcherURI) ) {
                return true;
            }

            //
            // Test internal dispatcher
            //
            String internalDispatcherURI = config.getNorbeviaProp("internalDispatcher");
            internalDispatcherURI = UrlUtils.convertURItoDispatcherPath( internalDispatcherURI, false, false);
            if ( contentManagerNamesEqual(cmURI, internalDispatcherURI) ) {
                return true;
            }
            return false;
        } catch (CMException e) {
            CMIndications.logException(e); // dont throw the exception, push it to a log
            return false;
        }
    }
}
