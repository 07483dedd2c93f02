/*
 * Holds the source and target names, enabled flag, target parent, class, file name and search path
 * of one package deployment as public fields. fixNames brings each single name and its localized
 * name array into agreement, filling whichever side is missing from the other.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;

public class PackageDeploymentInfo {
    public String sourceName_;
    public CMDbStoreLocalizedStringArray sourceNames_;
    public String targetName_;
    public CMDbStoreLocalizedStringArray targetNames_;
    public boolean enabled_;
    public String targetParent_;
    public String objClass_;
    public String filename_;
    public String searchPath;

    public PackageDeploymentInfo() {
    }

    public PackageDeploymentInfo(String searchPath) {
        this.searchPath = searchPath;
    }

    /**
     * If only the array is set, the name is taken from its first entry; an empty array leaves the
     * name null. If only the name is set, a one-entry array is built in the content locale
     * preference of the current execution context. When both or neither are set, nothing changes,
     * and target names follow the same rules. For example, sourceName_ "Sales" with sourceNames_
     * null gives an array holding "Sales" under the content locale.
     */
    public void fixNames() {
        if ((sourceName_ == null) && (sourceNames_ != null)) {
            if (sourceNames_.getSize() > 0) {
                CMLocalizedString lStr = sourceNames_.get(0);
                sourceName_ = lStr.getValue();
            }
        } else if ((sourceName_ != null) && (sourceNames_ == null)) {
            sourceNames_ = new CMDbStoreLocalizedStringArray();
            CMStringLocale locale = CMDbStoreStringLocales.findLocale(CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE));
            sourceNames_.add(new CMDbStoreLocalizedString(locale, sourceName_));
        }
        if ((targetName_ == null) && (targetNames_ != null)) {
            if (targetNames_.getSize() > 0) {
                CMLocalizedString lStr = targetNames_.get(0);
                targetName_ = lStr.getValue();
            }
        } else if ((targetName_ != null) && (targetNames_ == null)) {
            targetNames_ = new CMDbStoreLocalizedStringArray();
            CMStringLocale locale = CMDbStoreStringLocales.findLocale(CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE));
            targetNames_.add(new CMDbStoreLocalizedString(locale, targetName_));
        }
    }
}
