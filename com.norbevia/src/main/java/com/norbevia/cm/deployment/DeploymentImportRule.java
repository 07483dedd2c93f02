/*
 * Holds one import rule's values: a disabled flag, localized target names, a parent string and an
 * archive search path, all set once by the constructor with no setters.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;

public class DeploymentImportRule {


    public DeploymentImportRule(boolean disabled,
            CMDbStoreLocalizedStringArray targetNames, String parent,
            String archiveSearchPath)
    {
        disabled_ = disabled;
        targetNames_ = targetNames;
        parent_ = parent;
        archiveSearchPath_ = archiveSearchPath;

    }

    public boolean isDisabled() { return disabled_; }
    public CMDbStoreLocalizedStringArray getTargetNames()
    {
	return targetNames_;
    }

    public String getParent() { return parent_; }
    public String getArchiveSearchPath() { return archiveSearchPath_; }

    /**
     * Field initializers run before the constructor body, which overwrites them all.
     */
    private boolean disabled_ = false;
    private CMDbStoreLocalizedStringArray targetNames_ = null;
    private String parent_ = null;
    private String archiveSearchPath_ = null;

}
