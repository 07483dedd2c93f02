/*
 * Builds the database connection settings once, in the constructor, from an IConfiguration. These
 * are the connect URL (extended with an SSL suffix when encryption is enabled), the user name and
 * password held in encrypted form, and the retry count and interval. The URL and the merged
 * advanced parameters are written to the audit log before the credentials are read. Each
 * credential getter decrypts again through the same helper instance that encrypted it.
 * getConnectionAdvancedParameters is rebuilt on every call from internal properties and the
 * configuration.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.util.CMDbStoreEncryptHelper;

import java.io.UnsupportedEncodingException;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CMDbConnectionParameters implements ICMDbConnectionParameters {
	private String connectURL_;
	private String dbUserName_;
	private String dbPassword_; // encrypted
	private int maxConnectionAttempts_  = 1;
	private int secondsBetweenConnectionAttempts_; // set to 30 by default in setupConnectionRetryParameters
	/**
	 * Encrypts both credentials in the constructor and decrypts them in the getters, so these
	 * fields never hold plain text between calls.
	 */
	private CMDbStoreEncryptHelper helper_;
	private final IConfiguration config;


	public CMDbConnectionParameters(final IConfiguration config) throws CMConfigurationException {
		this.config = config;
		connectURL_ = config.getDatabaseConnect();

		// A null or empty connect string stops construction with a CMConfigurationException before
		// anything is logged or encrypted.
		if ((connectURL_ == null) || (connectURL_.length() == 0))
			throw new CMConfigurationException("cmNoCSConnectStr");

		if (config.isEncryptionEnabled()) {
			StringBuffer tmp = new StringBuffer(connectURL_);

			// For the Microsoft and DB2/Informix families, an advanced CM_SSL_URL value takes
			// precedence over the internal default suffix; database type names are compared
			// ignoring case.
			final String ssl = getSSLUrlFromAdvancedProperties(config);
			if (config.getDatabaseType().equalsIgnoreCase("Microsoft") || config.getDatabaseType().equalsIgnoreCase("MicrosoftWinAuth")) {

				if (ssl != null) {
					tmp.append(ssl);
				} else {
					tmp.append(ConfigurationFactory.getConfig().getInternalProp("CMDatabaseMicrosoftSSL"));
				}

			} else if (config.getDatabaseType().equalsIgnoreCase("DB2") || config.getDatabaseType().equalsIgnoreCase("Informix")) {

				if (ssl != null) {
					tmp.append(ssl);
				} else {
					tmp.append(ConfigurationFactory.getConfig().getInternalProp("CMDatabaseDB2SSL"));
				}
            } else if ( config.getDatabaseType().equalsIgnoreCase("OracleAdvanced") )
                addOraclePKIProvider(); //adding oracle PKI provider

			// For OracleAdvanced and any unlisted type nothing was appended, so the URL is
			// unchanged; for the others the suffix is simply concatenated, with no separator added
			// here.
			connectURL_ = tmp.toString();
		}
		final String auditMsg = "DB connection string: " + this.connectURL_;
		// The advanced parameters appear in the audit text only when the merged map has entries;
		// the map comes from a fresh HashMap, so it is not null here.
		Map<String, String> advancedConnectionParameters = this.getConnectionAdvancedParameters();
		if (advancedConnectionParameters != null && advancedConnectionParameters.size() > 0){
			CMIndications.Audit_Message(auditMsg + ". DB connection advanced parameters: " + advancedConnectionParameters);
		} else {
			CMIndications.Audit_Message(auditMsg);
		}


		helper_ = new CMDbStoreEncryptHelper();
		try {
			// Both values arrive already decrypted from configuration and are re-encrypted with
			// the helper; an encoding or crypto failure for either one aborts construction as a
			// CMConfigurationException.
			dbUserName_ = helper_.encrypt(config.getDatabaseDecryptedProp("user"));

			dbPassword_ = helper_.encrypt(config.getDatabaseDecryptedProp("password"));

		}
		catch (UnsupportedEncodingException e) {
			throw new CMConfigurationException(e);
		}
		catch (CAMCryptoException e) {
			throw new CMConfigurationException(e);
		}
		setupConnectionRetryParameters(config);
	}
	


	private String getSSLUrlFromAdvancedProperties(IConfiguration config) {
		final String CM_SSL_URL = "CM_SSL_URL";
		return config.getConfigAdvancedProp(CM_SSL_URL);
	}

	private void addOraclePKIProvider() {
		try {
            String oraclePKIProviderClassPath = ConfigurationFactory.getConfig().getInternalProp("OraclePKIProvider");
			// The class named by the internal OraclePKIProvider property is instantiated by
			// reflection and registered as a JCA security provider. Any Throwable, such as a
			// missing class or a type that is not a Provider, is swallowed and construction
			// continues.
			Security.addProvider((Provider)(Class.forName(oraclePKIProviderClassPath).newInstance()));
        }
		catch (Throwable e) {
			return;
		}
	}

    private void setupConnectionRetryParameters( IConfiguration config ) {
        // set default values (1 and 30)
        maxConnectionAttempts_ = Integer.parseInt( "1" );
        secondsBetweenConnectionAttempts_ = Integer.parseInt( "30" );
        try {
            final String CM_MAX_CONNECTION_ATTEMPTS = "CM_MAX_CONNECTION_ATTEMPTS";
            // parseInt throws NumberFormatException on a missing or non-numeric value, which keeps
            // the default; negative values are also ignored while 0 is accepted, e.g. "5" gives 5
            // attempts and "-1" keeps 1.
            int maxConnect = Integer.parseInt( config.getConfigAdvancedProp( CM_MAX_CONNECTION_ATTEMPTS ) );
            if ( maxConnect > -1 ) {
                maxConnectionAttempts_ = maxConnect;
            }
        } catch( NumberFormatException nfe ) {
        }
        final String CM_CONNECTION_ATTEMPT_INTERVAL = "CM_CONNECTION_ATTEMPT_INTERVAL";
        try {
            // Same rule for the interval: "10" gives 10 seconds, while "abc" or "-5" leaves 30.
            int interval = Integer.parseInt( config.getConfigAdvancedProp( CM_CONNECTION_ATTEMPT_INTERVAL ) );
            if ( interval > -1 ) {
                secondsBetweenConnectionAttempts_ = interval;
            }
        } catch( NumberFormatException nfe ) {
        }
    }

	/**
	 * @see com.norbevia.cm.dbstore.ICMDbConnectionParameters#getConnectionURL()
	 */
	public String getConnectionURL() {
		return connectURL_;
	}

	/**
	 * @see com.norbevia.cm.dbstore.ICMDbConnectionParameters#getUserName()
	 */
	public String getUserName() throws CAMCryptoException {
		// Decrypts on every call, so a crypto failure surfaces here rather than at construction.
		return helper_.decrypt(dbUserName_);
	}

	/**
	 * @see com.norbevia.cm.dbstore.ICMDbConnectionParameters#getPassword()
	 */
	public String getPassword() throws CAMCryptoException {
		return helper_.decrypt(dbPassword_);
	}

    /**
     * @return int
     */
    public int getMaxConnectionAttempts() {
        return maxConnectionAttempts_;
    }

    /**
     * @return int
     */
    public int getSecondsBetweenConnectionAttempts() {
        return secondsBetweenConnectionAttempts_;
    }

	public Map<String, String> getConnectionAdvancedParameters() {
		String dbType = this.config.getDatabaseType();
		// Defaults are read from an internal property keyed by the database type; for example,
		// type DB2 reads "DB2.connection.parameters", written as name=value pairs separated by
		// semicolons.
		String defaultConnectionParameters = this.config.getInternalProp(dbType + ".connection.parameters");
		Map<String, String> connectionParams = new HashMap<String, String>();
		if (StringUtils.isNotEmpty(defaultConnectionParameters)){
			String[] nameValuePairs = defaultConnectionParameters.split(";");
			for (String nameValuePair : nameValuePairs) {
				// Only the first two parts of each split are used: "a=b" maps a to b, and "a=b=c"
				// also maps a to b.
				String prop[] = nameValuePair.split("=");
				connectionParams.put(prop[0],prop[1]);
			}
		}
		// Configuration entries are added last, so they replace defaults that have the same name.
		connectionParams.putAll(this.config.getConnectionAdvancedParameters());
		return connectionParams;
	}


}
