/*
 * Parses a test action element into an id, a provider name, a Java class name, classpath URLs and
 * optional prerequisite maps. When the element has a refID attribute, parsing stops after id and
 * refID, so the other fields stay null. Location tokens are space-separated paths resolved from
 * "../bin/" through the CCL configuration. When includeWebInf is true, the p2pd WEB-INF classes
 * directory and its lib jars and zips are also added. Every path becomes a file URL, in the order
 * it was added. Prerequisites become name-to-value maps for params and name-to-isRunning maps for
 * services.
 */
package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.CnfgLog;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the data of an action of the 'test' type.  This class is
 *  responsible for parsing an action element.
 *	
 */
public class CnfgActionTest 
{
    
    /**
     * Constants for test action XML elements
     */
    public static final String ELEM_PROVIDER = "provider";
    public static final String ELEM_JAVACLASS = "javaclass";
    public static final String ELEM_LOCATION  = "location";
    public static final String ELEM_INCLUDEWEBINF  = "includeWebInf";
    public static final String ELEM_PREREQUISITES = "prerequisites";
    public static final String ELEM_PARAM = "param";
    public static final String ELEM_SERVICE = "service";
    
    /**
     * Constants for test action XML attributes
     */
    public static final String ATTRIB_REFID = "refID";
    public static final String ATTRIB_ID = "id";
    public static final String ATTRIB_NAME = "name";
    public static final String ATTRIB_VALUE = "value";
	public static final String ATTRIB_ISRUNNING = "isRunning";


    /**
     * Private variables to store data for test tasks
     */
    private String m_providerName;
    private String m_id;
    private String m_refID;
    /**
     * Null when refID is set, or when the provider has no provider or javaclass element.
     */
    private URL[]  m_urls;
    private String m_className;
    
    /**
     * Private hashtables to store data for prerequisites
     */
    private Map m_prereqParams;
    private Map m_prereqServices;

    public CnfgActionTest(Element actionElem)
    {
        /**
         * Parse the id and/or refid for the test action 
         */
        m_id = actionElem.attributeValue(ATTRIB_ID, "");
        // With no default, attributeValue returns null when the attribute is absent; this is what
        // separates a reference from a full definition.
        m_refID = actionElem.attributeValue(ATTRIB_REFID);
        
        if (m_refID != null) {
            m_urls = null;
            return;
        }
        
        /**
         * Parse the provider information for the test
         */
         Element providerElem = actionElem.element(ELEM_PROVIDER);
         if (null != providerElem)
         {
            m_providerName = providerElem.attributeValue(ATTRIB_NAME);
            Element javaClassElem = providerElem.element(ELEM_JAVACLASS);
            if (null != javaClassElem)
            {
                String javaClassName = javaClassElem.getText();
                if (null != javaClassName)
                {
                    Element locationElem = providerElem.element(ELEM_LOCATION);
                    String location      = null; // not always required so leave it null
                    if (null != locationElem) {
                        location = locationElem.getText();
                    }
                    
                    ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
                    
                    // NOTE: the location tokens are always
                    // relative to the bin directory.
                    ArrayList locationURLs = new ArrayList();
                    // Parse the location tokens
                    if (null != location && location.length() > 0) 
                    {
                        // Example: "lib/a.jar lib/b.jar" gives two tokens, resolved from
                        // "../bin/lib/a.jar" and "../bin/lib/b.jar". Runs of spaces give no empty
                        // tokens.
                        StringTokenizer tokens = new StringTokenizer(location, " ");
                        while (tokens.hasMoreTokens())
                        {
                            String token = tokens.nextToken();
                            String path = cfg.resolveEffectivePath("../bin/" + token);
                            addFileURL(locationURLs, new File(path));
                        }
                    }
                    // Check if we need to include the p2pd WEB-INF directory
                    Element includeWebInfElem = providerElem.element(ELEM_INCLUDEWEBINF);
                    if (null != includeWebInfElem) {
                        String sWebInf = includeWebInfElem.getText();
                        // Only a case-insensitive "true" includes WEB-INF; any other text, or
                        // empty text, leaves it out.
                        boolean bIncludeWebInf = (sWebInf.length() > 0 && sWebInf.equalsIgnoreCase("true"));
                        if (bIncludeWebInf){
                            String sWebInfClasses = cfg.resolveEffectivePath("../webapps/p2pd/WEB-INF/classes");    
                            addFileURL(locationURLs, new File(sWebInfClasses));
                            String sWebInfLib = cfg.resolveEffectivePath("../webapps/p2pd/WEB-INF/lib");    
                            File libdir = new File(sWebInfLib);
                            // listFiles returns null when the directory does not exist or cannot
                            // be read, and the null check below covers that case.
                            File[] jarFiles = libdir.listFiles( new jarFileFilter() );
                            if (null != jarFiles && jarFiles.length > 0){
                                for(int iFile=0; iFile < jarFiles.length; iFile++ ) {
                                    File file = jarFiles[iFile];
                                    addFileURL(locationURLs, file);
                                }
                            }
                        }
                    }
                    // Now store all location tokens as URL objects.
                    m_urls = new URL[locationURLs.size()];
                    m_urls = (URL[])locationURLs.toArray(m_urls);
                    m_className = javaClassName;
                    
                    // Parse prerequisites, if defined
                    Element prereqElem = providerElem.element(ELEM_PREREQUISITES);
                    if (null != prereqElem) {
						 /**
						 * Parse prerequisite params
						 */
						List paramElems = prereqElem.elements(ELEM_PARAM);
						if (paramElems != null && paramElems.size() > 0) {
							// A param is stored only when it has both name and value attributes,
							// since Hashtable rejects null; a repeated name keeps the last value.
							m_prereqParams = new Hashtable(3);
							for (int i=0; i < paramElems.size(); i++) {
								Element paramElem = (Element)paramElems.get(i);
								if (paramElem != null) {
								   Attribute paramNameAttr  = paramElem.attribute(ATTRIB_NAME);
								   Attribute paramValueAttr = paramElem.attribute(ATTRIB_VALUE);
								   if (paramNameAttr != null && paramValueAttr != null) {
									   String paramName = paramNameAttr.getValue();
									   String paramValue = paramValueAttr.getValue();
									   m_prereqParams.put(paramName, paramValue);
								   }
								}
							}
						}
						
						/**
						 * Parse prerequisite services
						 */	
						List serviceElems = prereqElem.elements(ELEM_SERVICE);
						if (serviceElems != null && serviceElems.size() > 0) {
							// Maps each service name to its isRunning text exactly as written; as
							// with params, both attributes are required and a repeated name keeps
							// the last value.
							m_prereqServices = new Hashtable(2);
							for (int i=0; i < serviceElems.size(); i++) {
								Element serviceElem = (Element)serviceElems.get(i);
								if (serviceElem != null) {
								   Attribute serviceNameAttr  = serviceElem.attribute(ATTRIB_NAME);
								   Attribute serviceIsRunningAttr = serviceElem.attribute(ATTRIB_ISRUNNING);
								   if (serviceNameAttr != null && serviceIsRunningAttr != null) {
									   String serviceName = serviceNameAttr.getValue();
									   String serviceValue = serviceIsRunningAttr.getValue();
									   m_prereqServices.put(serviceName, serviceValue);
								   }
								}
							}
						}
					}
                }
            } 
         }        
    }
    
    /**
     * A null file is ignored. A file whose URL cannot be formed is logged at debug level and left
     * out, so later entries still get added.
     */
    public void addFileURL(ArrayList urlList, File f)
    {
        if (f == null) {
            return;
        }
        try {
            urlList.add(f.toURL());
        }
        catch(MalformedURLException e) {
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug("An invalid location token was specified for action 'test' with provider '" + m_providerName + "'.  Token: " + f.getName());
            }
        }
    }
    
    public URL[] getURLs()
    {
        return m_urls;
    }
    
    public String getClassName()
    {
        return m_className;
    }
    
    public String getProvider()
    {
        return m_providerName;
    }

    public String getID()
    {
        return m_id;
    }
    
    public String getRefID()
    {
        return m_refID;
    }

    /**
     * Returns the internal map itself, or null when none was defined; changes made by callers
     * affect this object.
     */
    public Map getPrerequisiteParams()

    {
        return m_prereqParams;
    }
    
    public Map getPrerequisiteServices()

    {
        return m_prereqServices;
    }
    /**
     * Accepts entries that are not directories and whose names end in ".jar" or ".zip", ignoring
     * case. For example, "Util.JAR" is accepted, while a directory named "classes.zip" is
     * rejected.
     */
    public class jarFileFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
	    if( ( new File(dir, name ) ).isDirectory() ) 
		return false;
	    name = name.toLowerCase();
	    return (name.endsWith(".jar") || name.endsWith(".zip"));
	}
    }
    
}
