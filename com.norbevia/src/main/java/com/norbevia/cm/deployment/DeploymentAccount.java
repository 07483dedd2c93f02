/*
 * Value holder for one exported account: its localized name, search path and object class are
 * fixed at construction, and a namespace and file name are set afterwards.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;

/****************************************************
 * Container class for a CAM Object reference and its stream id
 *******************************************************/
public class DeploymentAccount {

    /**
     * The fields have package access, so classes in this package can read or change them directly
     * without going through the accessors.
     */
    CMLocalizedStringArray    name_;
    String                    namespace_;
    String                    searchPath_;
    CMObjectClass             objectClass_;
    String                    fileName_;


    /*******************************************************
     * Constructor
     **********************************************************/
    public DeploymentAccount(CMLocalizedStringArray name, String searchPath, CMObjectClass objectClass) {
        // namespace_ and fileName_ stay null until their setters are called.
        this.name_ = name;
        this.searchPath_ = searchPath;
        this.objectClass_ = objectClass;
    }


    public CMLocalizedStringArray getName() {
        return this.name_;
    }

    public String getNamespace() {
        return this.namespace_;
    }


    public String getSearchPath() {
        return this.searchPath_;
    }

    public CMObjectClass getObjectClass() {
        return this.objectClass_;
    }

    public String getFileName() {
        return this.fileName_;
    }

    public void setNamespace(String namespace) {
        this.namespace_ = namespace;
    }

    public void setFileName(String fileName) {
        this.fileName_ = fileName;
    }
}
