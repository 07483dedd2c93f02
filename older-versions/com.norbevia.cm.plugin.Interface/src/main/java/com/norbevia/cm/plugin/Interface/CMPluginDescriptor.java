/*
 * Holds one plugin's settings, fixed at construction with no setters. It also builds two keys from
 * them: a plugin name made of component ID and name, and a plugin ID that adds the version, each
 * part joined by an underscore.
 */
package com.norbevia.cm.plugin.Interface;

import java.util.List;

public class CMPluginDescriptor {

  private String type_;
  private boolean isMandatory_;
  private boolean isPostImport_;
  private boolean forContentTask_;
  private String componentID_;
  private String name_;
  private String version_;
  private String javaClass_;
  private String cLibName_;
  /**
   * These raw lists are the caller's own list objects. The getters return the same references, so
   * a change made through either side is seen by both.
   */
  private List properties_;
  private List searchPaths_;
  private List classNamesForDeployment_;
  private static final String SEPARATOR = "_";


  /**
   * Mind the argument order: searchPaths comes before properties, and classes fills
   * classNamesForDeployment_.
   */
  public CMPluginDescriptor(
    String type, 
    boolean isMandatory, 
    boolean isPostImport, 
    boolean forContentTask,
    String componentID, 
    String name, 
    String version,
    String javaClass,
    String cLibName,
    java.util.List searchPaths,
    java.util.List properties,
    java.util.List classes
    ) 
  {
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
    classNamesForDeployment_ = classes;
  } 

  public String getPluginType() { return type_; }
  public boolean isMandatory()  { return isMandatory_; }
  public boolean isPostImport() { return isPostImport_; }
  public boolean forContentTask() { return forContentTask_; }
  public String getComponentID(){ return componentID_; }
  /**
   * For example, componentID "core" and name "loader" give "core_loader". A null part is appended
   * as the text "null".
   */
  public String getPluginName() { return new StringBuffer().append(componentID_).append(SEPARATOR).append(name_).toString(); }
  public String getVersion()    { return version_; }
  public String getCLibName()   { return cLibName_; }
  public java.util.List getClassNamesForDeployment() { return classNamesForDeployment_; }
  public String getJavaClass()                       { return javaClass_; }
  public java.util.List getProperties()   { return properties_; }
  public java.util.List getSearchPaths()  { return searchPaths_; }
  /**
   * Adds the version to the plugin name's key, so "core", "loader" and "2" give "core_loader_2".
   */
  public String getPluginID(){ return new StringBuffer().append(componentID_).append(SEPARATOR).append(name_).append(SEPARATOR).append(version_).toString(); }

}
