/*
 * Builds the configuration-test tasks for the content store: a database connection check, an
 * optional conformance check, an archive file root check and an external object store check.
 * initialize must run first, because it creates the configuration, reads the archive root and the
 * external object store, and loads the resource bundle that every task is built with. getTasks
 * then picks task groups from the parameter path and returns them as an array in the order they
 * were added.
 */
package com.norbevia.cm.configTest;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.IExternalObjectStore;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.crconfig.ICnfgTest;
import com.ibm.cognos.conformance.CNFMConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class CMConfigTest implements ICnfgTest {

	private CNFMConfiguration cnfmConfigurationInstance = null; 
	private IConfiguration config;

	private ResourceBundle m_resource;
	private String archiveRoot_;
	private IExternalObjectStore eos; 

	public boolean initialize(ICCLConfiguration icclconfig,
			ICnfgFeedback feedback) {
		if (icclconfig == null) {
			throw new IllegalArgumentException(
					"The ICCLConfiguration provided is null.");
		}

		try {
            CMIndications.initialize();
            config = ConfigurationFactory.newConfig(icclconfig);
            
            setArchiveRoot( config );
    		eos = config.getExternalObjectStore();

			// A bundle set earlier through setResourceBundle is kept rather than reloaded.
			if (m_resource == null) {
				m_resource = ResourceBundle.getBundle("cmcnfgTest", Locale
						.getDefault());
			}
			return true;
		}
		catch (MissingResourceException ex) {
			String msg = ex.getClass().getName() + ": " + ex.getClassName();
			feedback.showError(msg);
			return false;
		}
		catch (CMConfigurationException ex) {
			feedback.showError(ex.getMessage());
			return false;
		}
	}

	public ICnfgTask[] getTasks(String parameterPath, ICnfgFeedback feedback) {
		  ArrayList<ICnfgTask> list = new ArrayList<ICnfgTask>();

		  // A null, blank or literal "null" path means every task is created.
		  if (parameterPath == null || parameterPath.trim().length()==0 || parameterPath.equals("null")) {
			  createAllTasks(list);
		  }
		  else {

			  StringTokenizer st = new StringTokenizer(parameterPath,"/");
			  
			  String firstToken = st.nextToken();
			  
			  // "dataAccess" matches in any case, but "environment" must match exactly; any other
			  // first segment yields an empty array.
			  if ( firstToken.equalsIgnoreCase("dataAccess")){ 
				  // For "dataAccess/eos" only the store task is added; for "dataAccess" or
				  // "dataAccess/db" the database tasks come first, then the store task if it is
				  // enabled.
				  if (!isEosOnlyTested(st))
					  createTasksForDBTest(list);
				  createTasksForEOSTest(list);
			  }
			  else if (firstToken.equals("environment")) {
				  createTaskForFileRootTest(list);
			  }
		  
		  }

		  ICnfgTask tasks[];

		  tasks = new ICnfgTask[list.size()];
		  Iterator<ICnfgTask> it = list.iterator();
		  for (int i = 0; it.hasNext(); i++) {
			tasks[i] = it.next();
		  }

		  return (tasks);
	}
	
	/**
	 * Consumes all remaining tokens and returns true if any of them equals eos, ignoring case.
	 */
	private boolean isEosOnlyTested(StringTokenizer st) {
		boolean eosNodeIsTested = false;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equalsIgnoreCase("eos")) 
				eosNodeIsTested = true;
		}
		return eosNodeIsTested;
	}


	public void terminate(ICnfgFeedback feedback) {
		// nothing to terminate
	}
	
	private void setArchiveRoot( IConfiguration curConfig ) {
        archiveRoot_ = curConfig.getValue("archiveLocationFileSchemeRoot", true); 
	}
	

	/**
	 * Replaces the archive root that is later passed to CMArchiveFileRootTask and returns the
	 * previous value, so a caller can restore it.
	 */
	String setArchiveRoot( String alternate ) {
		String old = archiveRoot_;
		archiveRoot_ = alternate;
		return old;
	}
	
	protected void createAllTasks(ArrayList<ICnfgTask> list) {
		createTasksForDBTest(list);
		createTaskForFileRootTest(list);
		createTasksForEOSTest(list);
	}
	
	protected void createTasksForDBTest(ArrayList<ICnfgTask> list) {
		list.add(new CMVerifyConnectionTask(m_resource));

		// Conformance is checked unless the conformance settings say it is disabled or the
		// database type is exactly "Derby".
		if (isVerifyConformanceDisabled() != true && !isDerby() )
			list.add(new CMVerifyConformanceTask(m_resource));
	}
	
	protected void createTasksForEOSTest(ArrayList<ICnfgTask> list) {
		  // No store task is added when the store is absent or not enabled.
		  if (eos != null && eos.isEnabled()){
			  list.add(new EOSTask(m_resource, eos));
		  }
	}
	
	private boolean isDerby()  {
		if (getConfig().getDatabaseType().equals("Derby")) {
			return(true);
		} 
		return(false);
	}
	
	/**
	 * Falls back to the factory's current configuration when none was set by initialize or
	 * setConfig.
	 */
	private IConfiguration getConfig() {
		if (config == null) {
			config = ConfigurationFactory.getConfig();
		}
		return config;
	}
	
	protected void setConfig(IConfiguration config) {
		this.config = config;
	}
	
	/**
	 * Any failure while reading the setting counts as not disabled, so the conformance task is
	 * still added.
	 */
	private boolean isVerifyConformanceDisabled() {
		try {
			return getCNFMConfigurationInstance().getCNFMCheckingDisabled();
		} catch (Exception e) {
			return false;
		}
	}
	
	private CNFMConfiguration getCNFMConfigurationInstance() {
		if (cnfmConfigurationInstance == null) {
			cnfmConfigurationInstance = CNFMConfiguration.getInstance();
		}
		return cnfmConfigurationInstance;
	}
	
	public void setCNFMConfigurationInstance(CNFMConfiguration mockCNFMConfiguration) {
		cnfmConfigurationInstance = mockCNFMConfiguration;
	}

	protected void createTaskForFileRootTest(ArrayList<ICnfgTask> list) {
		list.add(new CMArchiveFileRootTask(m_resource, this.archiveRoot_));		
	}

	protected void setResourceBundle(ResourceBundle resourceBundle) {
		m_resource = resourceBundle;
	}
}
