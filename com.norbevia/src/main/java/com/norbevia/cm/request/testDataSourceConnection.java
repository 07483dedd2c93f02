/*
 * Handles a request that tests a repository data source connection. prepareRequest reads the
 * connection string and the encrypted credentials into fields, decrypting the credentials into a
 * user and password. handle checks the canUseDataSourcesTool capability, opens a connection
 * flagged as a test through the repository plugin manager, closes it at once, and writes an empty
 * testDataSourceConnectionResponse element. The print stream, connection string, resource loader,
 * plugin manager and context come from protected methods, so a subclass can substitute each of
 * them.
 */
package com.norbevia.cm.request;

import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.externalRepository.CMPluginResourceLoader;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnection;
import com.norbevia.cm.repositoryPluginAPI.RepositoryConnectionProperties;
import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;
import com.norbevia.cm.repositoryPluginFramework.IRepositoryConnectionString;
import com.norbevia.cm.repositoryPluginFramework.IRepositoryPluginManager;
import com.norbevia.cm.repositoryPluginFramework.RepositoryConnectionString;
import com.norbevia.cm.repositoryPluginFramework.RepositoryPluginManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cm.util.DataEncryptionHelper;
import com.norbevia.cmutils.properties.Credentials;
import com.norbevia.cmutils.properties.IDataEncryptionHelper;

import java.util.Properties;

/**
 * @lis.implementation
 *
 * This class handles the TestDataSourceConnection SOAP request
 * 
 */
public class testDataSourceConnection extends RequestHandler{
	
	/**
	 * These fields are filled by getParams and then read by handle and the getters. The password
	 * is held decrypted.
	 */
	private String _connectionString;
	private String _user;
	private String _password;
	
	public testDataSourceConnection(CMStore store){
		super(store);
	}

	@Override
	public void prepareRequest(IConfiguration c,Request rq) throws CMException {
		// When parseForFirstDataElement returns false, no parameters are read and the IPF category
		// is left unset.
		if (!parseForFirstDataElement())
			return;
		getParams(didGetParmUsingXMLEl_);   
		// set the IPF category
		CMExecutionContext currentContext;
		currentContext = CMExecutionContext.get();
		currentContext.setIPFCategory("Audit.Admin.CM");
	}
	
    @Override
    public void getParams(XMLElement requestElement) throws CMException {
    	
		XMLElement connectionStringXmlElm = requestElement.getChildWithName("connectionString");
		XMLElement credentialsXmlElm = requestElement.getChildWithName("credentials");
		// set the connection string
		setConnectionString(connectionStringXmlElm);
    	// set the credentials
		setCredentials(credentialsXmlElm);
    }
    
    private void setCredentials(XMLElement credentialsXmlElm) throws CMException {
    	// Both values are reset first, so a request without credentials leaves no values from an
    	// earlier call.
    	_user = null;
    	_password = null;
    	try {
    		if(credentialsXmlElm != null){
        		String encoddedCredentials = credentialsXmlElm.value_;
	    		if(encoddedCredentials != null){
	    			// The decrypted array carries the user at index 0 and the password at index 1.
	    			String[] decriptedCredentials = decriptCredentials(encoddedCredentials);
	    			_user = decriptedCredentials[0];
	    			_password = decriptedCredentials[1];
	    		}
        	}
    	} catch (Exception e) {
			// Any decryption failure is rethrown carrying only its message; the original exception
			// is not chained.
			throw new CMException(e.getMessage());
		}
	}
    
	protected String[] decriptCredentials(String encoddedCredentials) throws Exception {
		// Each call builds a new encrypting session from CMServlet.CAMFactory_.
		EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
		IDataEncryptionHelper encryptionHelper = new DataEncryptionHelper(es);
		Credentials cred = new Credentials(encryptionHelper);
		return cred.createCredentialsPropertiesFromPropertyValue(encoddedCredentials);
	}

	private void setConnectionString(XMLElement connectionStringXmlElm){
		_connectionString = connectionStringXmlElm.value_;
	}

	@Override
	public boolean handle(IConfiguration c, Request rq) throws CMException {
		
		// only if the user has the canUseDataSourcesTool capability, will the user
		// be able execute the service 
		hasCanUseDataSourcesToolCapability();
		
		//The print stream that will be used to write the response
		CMIndentedPrintStream out = getCMIndentedPrintStream();
		
		RepositoryConnection connection = null;
		
		IRepositoryConnectionString connectionString = getRepositoryConnectionString();
		
		IPluginResourceLoader repositoryServiceResourceLoader = createResourceLoader();
		
		Properties connectionProperties = new Properties();
		// The user and password are added only when non-null, because Properties, as a Hashtable,
		// rejects null values.
		if(_user != null)
			connectionProperties.put("user", _user);
		if(_password != null)
			connectionProperties.put("password", _password);
		// CONSUMER_NAME and the test flag are always set, whether or not credentials were given.
		connectionProperties.put("CONSUMER_NAME", "CM");
		// flag the connection as a test connection
		connectionProperties.put(RepositoryConnectionProperties.TEST_REPOSITORY_CONNECTION, "true");
				
		// The test passes when getConnection returns without a RepositoryException. The finally
		// block closes any connection that was opened, and a RepositoryException becomes
		// cmFaiedToConnectToRepository naming the connection string.
		try{
			IRepositoryPluginManager manager = getRepositoryManager();
			connection = manager.getConnection(connectionString, connectionProperties, repositoryServiceResourceLoader);
		} catch (RepositoryException e) {
			throw new CMException(e, "cmFaiedToConnectToRepository",
					new CMException.Parm[] { new CMException.Parm("Connection", _connectionString) }); 
		} finally {
			if (connection != null)
				connection.close();
		}

		//
		// Build the response
		//
		out.indent();
		// On success the response is a start tag that declares the cm namespace, a blank line, and
		// the end tag.
		out.print(baLT); out.print(s2ba(getCMPrefixString())); out.print(baColon); out.print("testDataSourceConnectionResponse"); out.print(" xmlns:"); out.print("cm"); out.print("=\"");
		out.print(getBiBusNamespace()); out.print("\">\r\n");
		out.println();
		out.indent(); out.unindent();
		out.print(baLT_Slash); out.print(s2ba(getCMPrefixString())); out.print(baColon); out.print("testDataSourceConnectionResponse"); out.print(baGT);
		out.unindent();
		out.flush();
		
		return true;
	}
	
	protected CMIndentedPrintStream getCMIndentedPrintStream() {
		return new CMIndentedPrintStream(oStream);
	}
	
	protected IRepositoryConnectionString getRepositoryConnectionString() throws CMException {
		IRepositoryConnectionString connectionString = null;
		try {
			connectionString = new RepositoryConnectionString(_connectionString);
		} catch (RepositoryException e1) {
			// An unparsable string is reported with the connection string as a parameter; the
			// RepositoryException is not chained.
			throw new CMException("cmFaiedToProcessRepositoryConnectionString", new CMException.Parm("Connection", _connectionString)); 
		}
		return connectionString;
	}
	
	protected IPluginResourceLoader createResourceLoader() {
		return new CMPluginResourceLoader();
	}
	
	protected IRepositoryPluginManager getRepositoryManager() throws RepositoryException {
		return RepositoryPluginManager.getManager();
	}
	
	private void hasCanUseDataSourcesToolCapability() throws CMException {
		CMExecutionContext currContext = getContext();
		// This runs first in handle, so a caller without the capability fails before any
		// connection is attempted.
		if (! currContext.hasCapability("canUseDataSourcesTool"))
			throw new CMException("cmNoRequiredCapability", new CMException.Parm("Capability",
					"canUseDataSourcesTool"));
	}
	protected CMExecutionContext getContext(){
		return CMExecutionContext.get();
	}

	/**
	 * Left empty, so no validation is done beyond the checks in getParams and handle.
	 */
	@Override
	public void validate(IConfiguration c, Request r) throws CMException {
	}

	// getters
	public String getConnectionString(){
		return _connectionString;
	}
	
	public String getUserName(){
		return _user;
	}
	
	/**
	 * The getters return the values from the last getParams call, null where credentials were
	 * absent; getPassword returns the decrypted password.
	 */
	public String getPassword(){
		return _password;
	}
}
