/*
 * Merges the saved startup XML into the configuration model held by DataManager, then fills in a
 * few values the file may leave empty. getStartupParameters first reads the file's first line for
 * its declared encoding. It then takes an upgraded document from DataManager or parses the file,
 * and walks each top-level parameter element: typed-array and plain values go to the matching
 * Parameter, and opaque ones go to readOpaqueFolder. readOpaqueFolder recurses through nested
 * opaque folders and hands instance lists to readInstances, which creates instance folders and
 * recurses on nested lists; readOpaqueFolder then adds or adjusts a few named folders. Wherever a
 * disabled attribute differs from the model, the configuration is marked dirty with that item's
 * restart services, and the listeners plus the locale, time zone and font-path defaults are
 * applied only after the document has been read without a thrown error.
 */
package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgPreferences;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.i18n.ToolkitResources;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process the contents of an existing Configuration
 * from the 'cogstartup.xml' file.
 */
public class StartupProcessor extends Constants
{

	/**
	 * Runs once when the class is initialised, so the native getSystemFontsDirectory used in
	 * getStartupParameters is bound before any call; if the library cannot be found, class
	 * initialisation fails with an UnsatisfiedLinkError.
	 */
	static 
	{
		/**
		 * Load the native library responsible for finding the system
		 * Fonts directory on the local machine.
		 */
		java.lang.System.loadLibrary("cogconfig_jni");
	}

	/**
	 * Retrieves the System Fonts Directory from the native library.
	 * (The library must be loaded prior to calling, which is done
	 * in the static block above.)
	 */
	static class SystemFontsDirectoryFinder
	{
		//Returns the path of the system Fonts Directory.
		public static native String getSystemFontsDirectory ();
	}

	/**
	 * Namespace every startup element must carry; the root check compares against it, and the
	 * qualified names below are built from it.
	 */
	protected final static org.dom4j.Namespace nsCRN =
		new org.dom4j.Namespace("crn","http://developer.norbevia.com/schemas/crconfig/1/");
	/**
	 * Qualified names in nsCRN, so dom4j lookups by these QNames match only child elements in that
	 * namespace.
	 */
	protected final static org.dom4j.QName qnPARAMETERS =
		new org.dom4j.QName("parameters", nsCRN);
	protected final static org.dom4j.QName qnPARAMETER =
		new org.dom4j.QName("parameter", nsCRN);
	protected final static org.dom4j.QName qnVALUE =
		new org.dom4j.QName("value", nsCRN);
	private final static org.dom4j.QName qnINSTANCES =
		new org.dom4j.QName("instances", nsCRN);
	private final static org.dom4j.QName qnINSTANCE =
		new org.dom4j.QName("instance", nsCRN);
	/**
	 * Compared case-insensitively with the type attribute of a value element; either string routes
	 * a top-level parameter to the array branch even when it is also marked opaque.
	 */
	private final static String CFG_ARRAY_NS = "cfg:array";
	private final static String CFG_SORTEDARRAY_NS = "cfg:sortedArray";


	/**
	 * Read cogstartup.xml file and add info to loaded Norbevia Configuration Data
	 */
	public static void getStartupParameters() throws StartupFileException, DataManagerException
	{
        // Shared model singleton: it supplies any upgraded document, holds the encoding flag and
        // owns the parameters and folders that receive the values.
        com.norbevia.crconfig.data.DataManager dm = com.norbevia.crconfig.data.DataManager.getInstance();

        // Set up our state to read the DS in via DOM4J
        org.dom4j.Document dom = null;
        java.io.BufferedInputStream startupFileStream = null;

	    // Resolves the relative startup path through the configuration API; the same call is made
	    // again when the file has to be parsed.
	    ICCLConfiguration CCLCFGAPI = CCLConfigurationFactory.getInstance();
        try
        {
        	// This first stream is only used to peek at the XML declaration line, and it is opened
        	// outside the inner try, so the file must exist even when an upgraded document is used
        	// later.
        	startupFileStream =
                new java.io.BufferedInputStream(
                        new java.io.FileInputStream(CCLCFGAPI.resolveEffectivePath("../configuration/cogstartup.xml")));

//        	Default encoding is UTF-8, so if the encoding attribute is not
//        	defined or is set to utf-8/utf8, no encoding has to be set.
        	try
        	{
                // ISO-8859-1 maps every byte to one char, so the declaration's ASCII text reads
                // correctly whatever the file's real encoding is.
                BufferedReader xmlDeclReader=new BufferedReader(
                        new java.io.InputStreamReader(startupFileStream, "ISO-8859-1"));
                // Lower-casing makes the attribute match case-insensitive; an empty file yields
                // null here, and the resulting NullPointerException lands in the catch below,
                // which also assumes UTF-8.
                String xmlDecl=xmlDeclReader.readLine().toLowerCase();
                int pos=xmlDecl.indexOf(" encoding=\"");

                if (0 <= pos)
                {
                    // 11 is the length of the matched text ' encoding="', so the substring starts
                    // at the value: for <?xml version="1.0" encoding="UTF-8"?> it is utf-8"?>,
                    // which passes the second test.
                    String encValue=xmlDecl.substring(pos+11);
                    if ((null != encValue) &&
                        (encValue.startsWith("utf8\"") || encValue.startsWith("utf-8\"")))
                    {
                        if (CnfgLog.isDebugEnabled())
                        {
                            CnfgLog.debug("StartupProcessor::getStartupParameters()" +
                                " - The encoding is UTF-8.");
                        }
                        // Any other declared encoding leaves m_useDefaultEncoding as it was, so
                        // only UTF-8, an absent attribute or an unreadable first line clear it.
                        dm.m_useDefaultEncoding = false;
                    }
                }         
                else
                {
                    if (CnfgLog.isDebugEnabled())
                    {
                        CnfgLog.debug("StartupProcessor::getStartupParameters()" +
                            " - When there's no encoding attribute, the parser" +
                            " assumes UTF-8.");
                    }
                    dm.m_useDefaultEncoding = false;
                }
        	}
        	catch (Exception e)
        	{
        		if (CnfgLog.isDebugEnabled())
                {
                    CnfgLog.debug("StartupProcessor::getStartupParameters()" +
                    	" - An exception occured, " + e.getMessage() +
                    	", the parser assumes UTF-8.");
                }
                dm.m_useDefaultEncoding = false;
        	}

            // see if we have an upgraded cogstartup.xml document in the DS
            dom = dm.getUpgradedStartupDoc();
            // An upgraded document from DataManager takes precedence; otherwise a fresh stream is
            // opened so the SAX reader starts at the first byte rather than after the bytes the
            // line reader buffered.
            if (null == dom)
            {
                // No previous cogstartup.xml document ... read from file
                startupFileStream =
                    new java.io.BufferedInputStream(
                            new java.io.FileInputStream(CCLCFGAPI.resolveEffectivePath("../configuration/cogstartup.xml")));

                org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();

                // Use DOM4J to load up the document ...
                dom = reader.read(startupFileStream);
            }

            // Anything but a parameters root in the expected namespace leaves the model untouched,
            // yet loading still continues to the listener and default steps below.
            org.dom4j.Element rootElement = dom.getRootElement();
            if ((null != rootElement)
                    && (rootElement.getName().equals(qnPARAMETERS.getName()))
                    && (rootElement.getNamespace().equals(nsCRN)))
            {
                List parameterList = rootElement.elements(qnPARAMETER);
                Iterator parameterListIt = parameterList.iterator();
                while (parameterListIt.hasNext())
                {
                    org.dom4j.Element parameterElement = (org.dom4j.Element)parameterListIt.next();
                    if ((null != parameterElement)
                            && (parameterElement.getName().equals(qnPARAMETER.getName()))
                            && (parameterElement.getNamespace().equals(nsCRN)))
                    {
                        String parameterName = parameterElement.attributeValue("name");
                        if (null != parameterName)
                        {
                            // Only a case-insensitive "true" counts as disabled; an absent
                            // attribute means enabled.
                            String disabledAttr = parameterElement.attributeValue("disabled");
                            boolean disabled = ((null != disabledAttr) && disabledAttr.equalsIgnoreCase("true"));
                            disabledAttr = null;
                            String parameterOpaque = parameterElement.attributeValue("opaque");
                            // Looked up by local name only, to read the type attribute; the value
                            // applied later is looked up by qualified name, so a value child in
                            // another namespace supplies a type but no value.
                            org.dom4j.Element elem = parameterElement.element(qnVALUE.getName());
                            String parameterArray = (null != elem) ? elem.attributeValue("type") : null;
                            // Branch order matters: the array test runs before the opaque test, so
                            // an opaque parameter whose value is array-typed is set as a plain
                            // Parameter.
                            if (parameterArray != null && (parameterArray.equalsIgnoreCase(CFG_ARRAY_NS) || parameterArray.equalsIgnoreCase(CFG_SORTEDARRAY_NS))) // it's an array parameter
                            {
                                Parameter p = dm.findParm(parameterName);
                                if (null != p)
                                {
                                    // The disabled attribute is compared with the model's current
                                    // state, and a difference marks the configuration dirty with
                                    // this parameter's restart services list; unknown parameter
                                    // names are skipped silently in every branch.
                                    if (disabled != p.getDisabled())
									{
										DataManager.getInstance().setConfigDirtyFlag(true, p.getRestartServicesList());
									}
                                    org.dom4j.Element valueElement = parameterElement.element(qnVALUE);
                                    if (null != valueElement)
                                    {
                                        p.setValue(valueElement);
                                    }
                                }
                            }
                            else if ((null != parameterOpaque) && parameterOpaque.equalsIgnoreCase("true"))
                            {
                                Folder f = dm.findComplexFolder(parameterName, true);
                                if (null != f)
                                {
                                    if (disabled != f.getDisabled())
									{
										DataManager.getInstance().setConfigDirtyFlag(true, f.getRestartServicesList());
									}
                                    org.dom4j.Element valueElement = parameterElement.element(qnVALUE);
                                    if (null != valueElement)
                                    {
                                        // Hands the value element to the recursive folder reader,
                                        // which applies its nested parameters and instances to
                                        // this folder.
                                        readOpaqueFolder(valueElement, f);
                                    }
                                }
                            }
                            else
                            {
                                Parameter p = dm.findParm(parameterName);
                                if (null != p)
                                {
                                    if (disabled != p.getDisabled())
									{
										DataManager.getInstance().setConfigDirtyFlag(true, p.getRestartServicesList());
									}
                                    org.dom4j.Element valueElement = parameterElement.element(qnVALUE);
                                    if (null != valueElement)
                                    {
                                        p.setValue(valueElement);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (NoClassDefFoundError e)
        {
			// Raised when the configuration API classes cannot be loaded; each catch logs and
			// rethrows as StartupFileException, so on failure the listener hookup, defaults and
			// the final reset below never run.
			CnfgLog.error(e);
      		throw new StartupFileException(CnfgResource.getMessage("Message.configurationlib.unabletoload.explanation"));
        }
        catch (java.io.FileNotFoundException fnfe)
        {
			CnfgLog.error(fnfe);
			throw new StartupFileException(CnfgResource.getMessage("Message.loadConfig.failed.explanation"));
        }
        catch (org.dom4j.DocumentException de)
        {
			CnfgLog.error(de);
			throw new StartupFileException(CnfgResource.getMessage("Message.loadConfig.invalidFormatStartup.explanation"));
        }

        // Done loading stuff, hook up the listeners
		dm.addCnfgValueChangedListener(dm);
		// DataManager is registered as its own listener for all four event kinds only after every
		// value from the document has been applied.
		dm.addCnfgNodeInsertedListener(dm);
		dm.addCnfgNodeDeletedListener(dm);
		dm.addCnfgNodeRenamedListener(dm);

        //special case for serverLocale
        Parameter serverLocale = dm.findParm("serverLocale");

		// A disabled or absent serverLocale is left alone; an enabled one with a null or empty
		// value gets the language entry of the gs resource bundle, normalised by the configuration
		// API.
		if (null != serverLocale && !serverLocale.getDisabled())
		{
            Object value = serverLocale.getValue();
			if ((value == null) || (value.toString().length() == 0))
	        {
	            try
	            {
			        java.util.ResourceBundle gs = java.util.ResourceBundle.getBundle("gs");
			        String locale = gs.getString("language");
		        	serverLocale.setValue(CCLCFGAPI.normalizeLocale(locale));
	            }
	            catch(CCLConfigurationException e)
	            {
	                // Both failure paths log the exception and fall back to the fixed locale
	                // string en.
	                CnfgLog.error(e);
	                //just put some locale
	                serverLocale.setValue("en");
				}
			    catch(java.util.MissingResourceException e)
			    {
					CnfgLog.error(e);
					serverLocale.setValue("en");
				}
			}
		}

        //special case for serverTimeZoneID
		Parameter timeZoneID = dm.findParm("serverTimeZoneID");

        if (null != timeZoneID && !timeZoneID.getDisabled())
        {
            Object value = timeZoneID.getValue();
		    if ((value == null) || (value.toString().length() == 0))
		    {
                // Uses the JVM default zone ID, passed through
                // ToolkitResources.getEquivalentTimeZoneID before it is stored, and only when the
                // enabled parameter is null or empty.
                java.util.TimeZone dftZone = java.util.TimeZone.getDefault();
                String javaTz = dftZone.getID().toString();
                String equivTz = ToolkitResources.getEquivalentTimeZoneID(javaTz);
                timeZoneID.setValue(equivTz);
			}
		}

        // Special case for FontPaths
        Parameter fontPaths = dm.findParm("fontPaths");

        // Runs only for an enabled, visible fontPaths parameter; a null result from the native
        // finder leaves the value unchanged.
        if (null != fontPaths && !fontPaths.getDisabled() 
        		&& fontPaths.getVisibility())
		{
			String sFontsDir = SystemFontsDirectoryFinder.getSystemFontsDirectory();
			if (sFontsDir != null)
			{
				StringBuffer sbNewValue = new StringBuffer();
				String sValue = (String)fontPaths.getValue();
				if (sValue != null)
				{
					// Appends the fonts directory with a ; separator unless its text already
					// occurs anywhere in the value: value /a with directory /f gives /a;/f, value
					// /a; also gives /a;/f, and /a;/f/x stays unchanged because /f is a substring.
					if (sValue.indexOf(sFontsDir) == -1)
					{
						sbNewValue.append(sValue);
						if (sValue.endsWith(";") == false)
						{
							sbNewValue.append(";");
						}
						sbNewValue.append(sFontsDir);
						fontPaths.setValue(sbNewValue.toString());
					}
				}
				else {
					// A null value becomes just the fonts directory itself.
					sbNewValue.append(sFontsDir);
					fontPaths.setValue(sbNewValue.toString());
				}
			}
		}

        // Reached only when loading succeeded, after all the special cases above have been
        // applied.
        ServiceManager.setName(null);
	}

	/**
	 * Applies one opaque folder's value element to currentFolder: its parameter children first,
	 * then its instances lists, then the folder-specific defaults, which depend on how many
	 * instances elements were present.
	 */
	private static void readOpaqueFolder(org.dom4j.Element valueElement, Folder currentFolder)
    {
        List parameterList = valueElement.elements(qnPARAMETER);
        Iterator parameterListIt = parameterList.iterator();
        while (parameterListIt.hasNext())
        {
            org.dom4j.Element parameterElement = (org.dom4j.Element)parameterListIt.next();
            if (null != parameterElement)
            {
                String parameterName = parameterElement.attributeValue("name");
                if (null != parameterName)
                {
                    String disabledAttr = parameterElement.attributeValue("disabled");
                    boolean disabled = ((null != disabledAttr) && disabledAttr.equalsIgnoreCase("true"));
                    disabledAttr = null;
                    String parameterOpaque = parameterElement.attributeValue("opaque");
                    org.dom4j.Element elem = parameterElement.element(qnVALUE.getName());
                    String parameterType = (null != elem) ? elem.attributeValue("type") : null;
                    // Here a nested parameter is treated as a folder only when it is opaque and
                    // its value has no type attribute; any typed opaque value is set as a plain
                    // parameter of this folder.
                    if ((null != parameterOpaque) && parameterOpaque.equalsIgnoreCase("true") &&
                    		(parameterType == null))
                    {
                        // Nested folders are resolved by name through DataManager across the
                        // model, while plain parameters below are looked up within currentFolder
                        // only.
                        Folder f = DataManager.getInstance().findComplexFolder(parameterName, true);
                        if (null != f)
                        {
                            if (disabled != f.getDisabled())
							{
								DataManager.getInstance().setConfigDirtyFlag(true, f.getRestartServicesList());
							}
        	                org.dom4j.Element folderValueElement = parameterElement.element(qnVALUE);
                            if (null != folderValueElement)
                            {
                        	    readOpaqueFolder(folderValueElement, f);
                            }
                        }
                    }
                    else
                    {
                        Parameter p = currentFolder.findParm(parameterName);
                        if (null != p)
                        {
                            if (disabled != p.getDisabled())
							{
								DataManager.getInstance().setConfigDirtyFlag(true, p.getRestartServicesList());
							}
                	        org.dom4j.Element curValueElement = parameterElement.element(qnVALUE);
                            if (null != curValueElement)
                            {
                                p.setValue(curValueElement);
                            }
                        }
                    }
                }
            }
        }

        // Handling parameter instances (sub-folders ...)

        parameterList = null;
        // Each instances child becomes instance folders through readInstances; the size of this
        // list is reused below, so zero means the document had no instances element here at all.
        List instancesList = valueElement.elements(qnINSTANCES);
        Iterator instancesListIt = instancesList.iterator();
        while (instancesListIt.hasNext())
        {
            org.dom4j.Element instancesElement = (org.dom4j.Element)instancesListIt.next();
            if (null != instancesElement)
            {
                readInstances(instancesElement, currentFolder);
            }
        }
        
        // Special handling of NC Folder: add a default database instance
        // with credentials when it has no instances
        String javaVersion = (String) CnfgPreferences.getInstance().getProperty("JavaVersion", String.class);
        // A default database instance is added only when the folder is visible, enabled and
        // opaque, the document gave it no instances element, CM is not installed and no
        // JavaVersion preference is set.
        if (currentFolder.getName().equals("NC") && 
        	instancesList.size() == 0 &&
        	currentFolder.getVisibility() &&
        	!DataManager.getInstance().isInstalled("CM") &&
        	!currentFolder.getDisabled() &&
        	currentFolder.getOpaque() &&
        	(javaVersion == null))
        {
        	String sDataBaseClass = "DB2";
        	String sFolderName = CnfgResource.getMessage("Label.Folder.Notification.Default.Database");
        	String sDataBaseValue = "cm";
        	String sDataBaseName = "name";
        	String sCredentialName = "user";
        	String sCredentialPass = "";
       		String sCredentialUser = "";

       		// The first templated parameter serves as the instance template; a null or differently
       		// named one is only logged, and the instance is added with it anyway.
       		ArrayList lTP = currentFolder.getTParameters();
        	TemplatedParameter tp = 
        		(TemplatedParameter)lTP.get(0);
        	if (((tp == null) || !tp.getName().equals("database")) && CnfgLog.isDebugEnabled())
            {
        		CnfgLog.debug("readOpaqueFolder: Could not set Credential for NC element. tp null or not a database.");
            }
        	Folder dbFolder = currentFolder.addInstanceFolder(tp, sDataBaseClass, sFolderName, sFolderName);
        	// Walks the new folder's parameters: the name parameter gets the fixed value cm, and
        	// the user parameter gets a value element wrapping credentials built from an empty
        	// user and password.
        	Iterator newFolderParamIt = dbFolder.getParameters().iterator();
        	while (newFolderParamIt.hasNext()) {
        		Parameter param = (Parameter)newFolderParamIt.next();
        		if (param != null && param.getName().equals(sDataBaseName))
        		{
        			param.setValue(sDataBaseValue);
        		}
        		else if (param != null && param.getName().equals(sCredentialName))
        		{
        			org.dom4j.Element eCredentialValue = CredentialParameter.buildCredentials(sCredentialUser, sCredentialPass);
           			if (eCredentialValue != null)
           			{
                   		// The wrapper value element uses an empty prefix with namespace URI crn,
                   		// not the nsCRN namespace used for reading.
                   		org.dom4j.Namespace ns = 
               				org.dom4j.DocumentHelper.createNamespace ("", "crn");
                   		org.dom4j.QName qnCred = 
               				org.dom4j.DocumentHelper.createQName ("value", ns);
                   		org.dom4j.Element value_elem = 
               				org.dom4j.DocumentHelper.createElement (qnCred);
                   		if (value_elem != null)
                   		{
                   			value_elem.add(eCredentialValue);
                   			param.setValue (value_elem);
                   		}
                   		else {
                   			if (CnfgLog.isDebugEnabled())
                   				CnfgLog.debug("readOpaqueFolder: Could not set Credential for NC element. value_elem is null.");
                   		}
           			}
           			else {
           				if (CnfgLog.isDebugEnabled())
           					CnfgLog.debug("readOpaqueFolder: Could not set Credential for NC element. eCredentialValue is null.");
           			}
        		}
        	}
        }
        
        // Special handling of AAA Folder when MDMCLIENT is installed:
        // set "disableCM" to true and rename the first instance
        if (currentFolder.getName().equals("AAA") && 
        	DataManager.getInstance().isInstalled("MDMCLIENT") &&
        	currentFolder.getVisibility() &&
        	!currentFolder.getDisabled() &&
        	currentFolder.getOpaque() &&
        	(javaVersion == null))
        {
        	// With MDMCLIENT installed, only the first subfolder is changed: it is removed,
        	// renamed and relabelled to one fixed string, its disableCM parameter is set to true,
        	// and then it is added back to the folder.
        	List lFolders = currentFolder.getFolders();
        	if (lFolders != null && lFolders.size() > 0)
        	{
        		Folder instance = (Folder)lFolders.get(0);
        		currentFolder.remove(instance);
        		instance.setName("IBM Norbevia Business Viewpoint");
        		instance.setLabel("IBM Norbevia Business Viewpoint");
        		List lParams = instance.getParameters();
        		Iterator paramIt = lParams.iterator();
        		while (paramIt.hasNext())
        		{
        			Parameter param = (Parameter)paramIt.next();
        			if (param.getName().equals("disableCM"))
        			{
        				BooleanParameter boolParam = (BooleanParameter)param;
        				boolParam.setValue("true");
        			}
        		}
        		currentFolder.addFolder(instance);
        	}
        }
        
        // Special handling of MDMCLIENT mdmDB Folder
        if (currentFolder.getName().equals("mdmDB") && 
        	instancesList.size() == 0 &&
        	currentFolder.getVisibility() &&
        	!currentFolder.getDisabled() &&
        	currentFolder.getOpaque() &&
        	(javaVersion == null))
        {
        	// Same defaulting as for NC, but without the CM check, with the fixed folder name
        	// Database and the name value bv.
        	String sDataBaseClass = "DB2";
        	String sFolderName = "Database";
        	String sDataBaseValue = "bv";
        	String sDataBaseName = "name";
        	String sCredentialName = "user";
        	String sCredentialPass = "";
       		String sCredentialUser = "";

       		ArrayList lTP = currentFolder.getTParameters();
        	TemplatedParameter tp = 
        		(TemplatedParameter)lTP.get(0);
        	if (((tp == null) || !tp.getName().equals("database")) && CnfgLog.isDebugEnabled())
            {
        		CnfgLog.debug("readOpaqueFolder: Could not set Credential for mdmDB element. tp null or not a database.");
            }
        	Folder dbFolder = currentFolder.addInstanceFolder(tp, sDataBaseClass, sFolderName, sFolderName);
        	Iterator newFolderParamIt = dbFolder.getParameters().iterator();
        	while (newFolderParamIt.hasNext()) {
        		Parameter param = (Parameter)newFolderParamIt.next();
        		if (param != null && param.getName().equals(sDataBaseName))
        		{
        			param.setValue(sDataBaseValue);
        		}
        		else if (param != null && param.getName().equals(sCredentialName))
        		{
        			org.dom4j.Element eCredentialValue = CredentialParameter.buildCredentials(sCredentialUser, sCredentialPass);
           			if (eCredentialValue != null)
           			{
                   		org.dom4j.Namespace ns = 
               				org.dom4j.DocumentHelper.createNamespace ("", "crn");
                   		org.dom4j.QName qnCred = 
               				org.dom4j.DocumentHelper.createQName ("value", ns);
                   		org.dom4j.Element value_elem = 
               				org.dom4j.DocumentHelper.createElement (qnCred);
                   		if (value_elem != null)
                   		{
                   			value_elem.add(eCredentialValue);
                   			param.setValue (value_elem);
                   		}
                   		else {
                   			if (CnfgLog.isDebugEnabled())
                   				CnfgLog.debug("readOpaqueFolder: Could not set Credential for mdmDB element. value_elem is null.");
                   		}
           			}
           			else {
           				if (CnfgLog.isDebugEnabled())
           					CnfgLog.debug("readOpaqueFolder: Could not set Credential for mdmDB element. eCredentialValue is null.");
           			}
        		}
        	}
        }
    }

    /**
     * Creates instance folders under currentFolder from one instances element, whose name
     * attribute selects the templated parameter; a null argument or a missing name makes it do
     * nothing.
     */
    private static void readInstances(org.dom4j.Element instancesElement, Folder currentFolder)
    {
		if ((null != instancesElement) && (null != currentFolder))
		{
			String instancesName = instancesElement.attributeValue("name");
			if (null != instancesName)
			{
				List instanceList = instancesElement.elements(qnINSTANCE);
				Iterator instanceListIt = instanceList.iterator();
				while (instanceListIt.hasNext())
				{
					org.dom4j.Element instanceElement = (org.dom4j.Element)instanceListIt.next();
					if (null != instanceElement)
					{
//                       Special handling for the Derby database switch: a Derby
//						instance is followed by an alternative Derby instance
						String instanceLabel = instanceElement.attributeValue("name");
						String instanceClass = instanceElement.attributeValue("class");
						// Switch pair: an instance whose class matches this value
						// case-insensitively is followed by an alternative. With [A (switch), B,
						// C], CCD installed gives A then C, and otherwise B then C; a switch
						// instance with nothing after it is kept as is.
						if (instanceClass.compareToIgnoreCase("Derby") == 0)
						{ // Folder is using the database switch
							boolean bHasCCD = DataManager.getInstance().isInstalled("CCD");
							if(bHasCCD) // CCD installed, keep this instance and skip the next one
							{
								if(instanceListIt.hasNext())
									instanceListIt.next();
							}
							else // CCD not installed, use the next instance
							{
								if(instanceListIt.hasNext()) 
								{
									instanceElement = (org.dom4j.Element)instanceListIt.next();
									if (null != instanceElement)
									{
										instanceLabel = instanceElement.attributeValue("name");
										instanceClass = instanceElement.attributeValue("class");
									}
								}
								
							}
						}
						// An instance whose label already names a folder under currentFolder is
						// skipped entirely, including its values and nested instances.
						Folder f = currentFolder.findFolder(instanceLabel, false);
						if (f == null) {
							String instancesDisabledAttr = instancesElement.attributeValue("disabled");
							boolean instancesDisabled = ((null != instancesDisabledAttr) && instancesDisabledAttr.equalsIgnoreCase("true"));
							instancesDisabledAttr = null;
							TemplatedParameter tp = currentFolder.findTParm(instancesName);
							if (tp != null)
							{
								// Checked for every new instance, so a differing disabled flag on
								// the instances element can mark the configuration dirty more than
								// once.
								if (instancesDisabled != tp.getDisabled())
								{
									DataManager.getInstance().setConfigDirtyFlag(true, tp.getRestartServicesList());
								}
								// hasRoom gates creation by class; when it refuses, the instance
								// and everything inside it are dropped.
								if (tp.hasRoom(instanceClass))
								{
									Folder newFolder = currentFolder.addInstanceFolder(tp, instanceClass, instanceLabel, instanceLabel);
									String instanceDisabledAttr = instanceElement.attributeValue("disabled");
									boolean instanceDisabled = ((null != instanceDisabledAttr) && instanceDisabledAttr.equalsIgnoreCase("true"));
									instanceDisabledAttr = null;
									// The instance-level flag is compared with the new folder's
									// state, but the dirty mark uses the templated parameter's
									// restart services list.
									if (instanceDisabled != newFolder.getDisabled())
									{
										DataManager.getInstance().setConfigDirtyFlag(true, tp.getRestartServicesList());
									}
									List parameterList = instanceElement.elements(qnPARAMETER);
									Iterator parameterListIt = parameterList.iterator();
									while (parameterListIt.hasNext())
									{
										org.dom4j.Element parameterElement = (org.dom4j.Element)parameterListIt.next();
										if (null != parameterElement)
										{
											String parameterName = parameterElement.attributeValue("name");
											if (null != parameterName)
											{
												// Each parameter element is matched by name against
												// every parameter of the new folder, so all
												// parameters sharing that name receive the value,
												// and names with no match are ignored.
												Iterator newFolderParamIt = newFolder.getParameters().iterator();
												while (newFolderParamIt.hasNext()) {
													Parameter param = (Parameter)newFolderParamIt.next();
													if (param != null && param.getName().equals(parameterName))
													{
														org.dom4j.Element valueElement = parameterElement.element(qnVALUE);
														if (null != valueElement)
														{
															param.setValue(valueElement);
														}
                                    				}
												}
											}
										}
									}
                            
									// Handling parameter instances (sub-folders ...)
                            
									parameterList = null;
									// Nested instances are looked up by the local name string, not
									// by qnINSTANCES, and each recursion builds its folders under
									// the new instance folder.
									List nestedInstancesList = instanceElement.elements("instances");
									Iterator nestedInstancesListIt = nestedInstancesList.iterator();
									while (nestedInstancesListIt.hasNext())
									{
										org.dom4j.Element nestedInstancesElement = (org.dom4j.Element)nestedInstancesListIt.next();
										if (null != nestedInstancesElement)
										{
											readInstances(nestedInstancesElement, newFolder);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
