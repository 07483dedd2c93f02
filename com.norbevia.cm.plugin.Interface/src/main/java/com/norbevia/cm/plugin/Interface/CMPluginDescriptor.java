/*
 * Holds the settings of one plug-in, which are set once through the constructor and only read
 * afterwards, and derives identifiers from them. The constructor stores each argument as given,
 * including the list and map references, so a caller that keeps those collections can still change
 * what the getters return. The plug-in name and ID join the component ID, name and version with an
 * underscore, and parameters are looked up by key in the stored map.
 */
package com.norbevia.cm.plugin.Interface;

import java.util.List;
import java.util.Map;

public class CMPluginDescriptor {
    /**
     * Every argument is stored without checks; a null parameters map makes both parameter lookups
     * throw NullPointerException.
     */
    public CMPluginDescriptor(String type,
        boolean isMandatory,
        boolean isPostImport,
        boolean forContentTask,
        String componentID,
        String name,
        String version,
        String javaClass,
        String cLibName,
        List<String> searchPaths,
        List<String> properties,
        List<String> classNamesForDeployment,
        List<String> editions,
        Map<String,String> parameters,
        boolean forDeployment,
        boolean searchPathsUseNameIds ) {
        type_ = type;
        isMandatory_ = isMandatory;
        isPostImport_ = isPostImport;
        forContentTask_ = forContentTask;
        componentID_ = componentID;
        name_ = name;
        version_ = version;
        javaClass_ = javaClass;
        cLibName_ = cLibName;
        properties_ = properties;
        searchPaths_ = searchPaths;
        classNamesForDeployment_ = classNamesForDeployment;
        editions_ = editions;
        parameters_ = parameters;
        forDeployment_ = forDeployment;
        searchPathsUseNameIds_ = searchPathsUseNameIds; 
    }

    public String getPluginType() {
        return type_;
    }
    
    public boolean isMandatory() {
        return isMandatory_;
    }
    
    public boolean isPostImport() {
        return isPostImport_;
    }
    
    public boolean forContentTask() {
        return forContentTask_;
    }

    public String getComponentID() {
        return componentID_;
    }

    /**
     * Joins the component ID and name with the separator, so component "cm" and name "aes" give
     * "cm_aes"; a null part shows up as the text null.
     */
    public String getPluginName() {
        return componentID_ + SEPARATOR + name_;
    }

    public String getVersion() {
        return version_;
    }

    public String getCLibName() {
        return cLibName_;
    }

    public List<String> getClassNamesForDeployment() {
        return classNamesForDeployment_;
    }

    public String getJavaClass() {
        return javaClass_;
    }

    public List<String> getProperties() {
        return properties_;
    }

    public List<String> getSearchPaths() {
        return searchPaths_;
    }
    
    public List<String> getEditions() {
        return editions_;
    }

    public Map<String,String> getParameters() {
        return parameters_;
    }
    
    public String getParameter(String parameter) {
    	return parameters_.get(parameter);
    }
    
    /**
     * Unlike getParameter, a key that is absent or mapped to null throws an Exception naming the
     * key instead of returning null; an empty string value is returned as is.
     */
    public String getMandatoryParameter(String parameter) throws Exception {
        String value = parameters_.get(parameter);
        if (null == value)
        	throw new Exception("Missing mandatory parameter: '" + parameter + "'");
        return value;
    }

    /**
     * Adds the version to the plug-in name, so "cm", "aes" and "2" give "cm_aes_2"; descriptors
     * that differ only in version share a name but not an ID.
     */
    public String getPluginID() {
        return componentID_ + SEPARATOR + name_ + SEPARATOR + version_;
    }

    public boolean forDeployment() {
        return forDeployment_;
    }

    public boolean searchPathsUseNameIds() {
        return searchPathsUseNameIds_;
    }

    //////////////////////////////////////////////////////////
    // Private Data
    //////////////////////////////////////////////////////////
    private String type_;
    private boolean isMandatory_;
    private boolean isPostImport_;
    private boolean forContentTask_;
    private String componentID_;
    private String name_;
    private String version_;
    private String javaClass_;
    private String cLibName_;
    private List<String> properties_;
    private List<String> searchPaths_;
    private List<String> classNamesForDeployment_;
    private List<String> editions_;
    private static final String SEPARATOR = "_";
    private Map<String,String> parameters_;
    /**
     * These initial values are always overwritten, because the only constructor assigns both
     * fields from its arguments.
     */
    private boolean forDeployment_ = true;
    private boolean searchPathsUseNameIds_ = false;
}
