package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.PathMatcher;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;

/**
 * Same as AddPolicies, but only objects whose search path matches one of the configured "paths"
 * are changed. There is no midmarket check here.
 */
public class AddPoliciesWithFilter extends AddPolicies {
    String pathParm;
    volatile ArrayList<PathMatcher> matchers = null;

    
    /**
    * Initialization of path data used by the plugin. Based on this data the plugin will decide
    * whether it will support an object or not.
    *
    * @param desc CM's plug in descriptor
    * @throws CMException
    */ 
    @Override
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        // Only the raw string is kept; the matchers are built on the first upgrade call.
        pathParm = desc.getParameters().get("paths");
        initPolicies(desc);
    }

  
    /**
     * In case of reload of upgrade plug-in configuration, this method will be called to release any
     * resources.
     * 
     * @throws Exception
     */
    @Override
    public void terminate() throws Exception {
    }


    /**
     * This upgrade method checks whether the given object matches one of the configured paths. If
     * it does not, null will be returned. If this object matches the given pattern, then this
     * plugin will add policies to it.
     * 
     * @param data Indicates the CM object data that need to be checked whether it is supported by
     *        the plug-in
     * @return {@link CMUpgradeResult} or <code>null</code> (if an "upgrading" data object is not
     *         available, return null and not an empty CMUpgradeResult object)
     * @throws Exception
     */
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        if (data == null) {
            return null;
        }

        if (!isObjectToUpdate(data)) {
            return null;
        }

        return getUpgradeResult(data);
    }

    
    /**
     * Lazily create PathMatchers based on resource filter paths.
     * 
     * @throws CMException
     */
    private synchronized void initPaths() throws CMException {
        // The list is published once parsing ends, so an empty or missing paths parameter leaves
        // an empty list and initialization is not retried.
        ArrayList<PathMatcher> list = new ArrayList<PathMatcher>();
        try {
            XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(pathParm);
            if (rootEl == null || rootEl.getChild(0) == null) {
                return;
            }
            for (XMLElement itemEl : rootEl.getChild(0).children_) {
                PathMatcher matcher = new PathMatcher(itemEl.value_);
                list.add(matcher);
            }
        } finally {
            matchers = list;
        }
    }

    /**
     * This method will examine if the object with search path matches the resource filter. Iff so,
     * the object should be updated with polices/permissions and <code>true</code> is returned
     * 
     * @param data
     * @return true, if the search path of the object matches one of the paths
     * @throws Exception
     */
    private boolean isObjectToUpdate(CMUpgradeData data) throws Exception {
        // The null check happens outside the lock, so concurrent first calls may each build the
        // list.
        if (matchers == null) {
            initPaths();
        }
        String searchPath = CMDataUpgradeUtils.getPropertyValue(data, "searchPath");

        if (searchPath == null) {
            return false;
        }

        CMStoreXPath path = new CMStoreXPath(searchPath);

        // With no matchers, no object is updated.
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(path)) {
                return true;
            }
        }

        return false;
    }

}
