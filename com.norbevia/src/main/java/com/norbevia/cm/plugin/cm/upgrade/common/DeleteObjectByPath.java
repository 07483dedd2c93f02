package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.PathMatcher;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This upgrade plug-in is used to filter objects by path. Based on the specified paths, the matching
 * objects will be skipped and not imported.
 * 
 */
public class DeleteObjectByPath implements CMUpgradePlugin {

    // the string parameter which contains full paths of the objects
    String pathsParam;

    // HashMap to reduce number of matchers iterated
    // determined by objectClass of paths
    // filter: key <object class> - value <ArrayList<path Matcher>>
    HashMap<String, ArrayList<PathMatcher>> paths = null;

    /**
     * Only the raw parameter is kept; the paths are parsed lazily on the first upgrade.
     */
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) {
        pathsParam = desc.getParameters().get("paths");
    }

    /**
     * Configure the path data into the plug-in filter, grouped by the object class of each path.
     * 
     * @throws CMException
     */
    private void initPaths() throws CMException {
        // The map is set before parsing, so empty configuration yields an empty map and later
        // calls return at once.
        paths = new HashMap<String, ArrayList<PathMatcher>>();
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(pathsParam);
        if (rootEl == null || rootEl.getChild(0) == null) {
            return;
        }
        for (XMLElement itemEl : rootEl.getChild(0).children_) {
            PathMatcher matcher = new PathMatcher(itemEl.value_);
            // Matchers are grouped by object class, so each object is tested only against paths
            // for its own class.
            ArrayList<PathMatcher> list = paths.get(matcher.getObjectClass());
            // first matcher for this object class
            if (list == null) {
                list = new ArrayList<PathMatcher>();
                paths.put(matcher.getObjectClass(), list);
            }
            list.add(matcher);
        }
    }

    /**
     * Objects that match one of the configured paths are skipped on import; for all other objects
     * null will be returned.
     * 
     * @param data Indicates the CM object data that need to be checked against the configured paths
     * @return {@link CMUpgradeResult}
     * @throws Exception
     */
    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        // init
        if (paths == null) {
            initPaths();
        }
        
        // no paths set
        if (paths.isEmpty()) {
            return null;
        }
        
        CMUpgradeResult result = null;

        // get objectClass of incoming resource
        String objectClass = CMDataUpgradeUtils.getPropertyValue(data, "objectClass");

        // avoid iterating through all filter paths
        // get corresponding filter paths for its object class
        ArrayList<PathMatcher> matchers = paths.get(objectClass);

        if (matchers == null) {
            return null;
        }

        // get resource path
        String searchPath = CMDataUpgradeUtils.getPropertyValue(data, "searchPath");

        if (searchPath == null) {
            return null;
        }

        CMStoreXPath path = new CMStoreXPath(searchPath);

        // check for all filter paths of the appropriate object class
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(path)) {
                result = new CMUpgradeResult();
                // Status 3 tells the caller to skip the object on import.
                result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
                return result;
            }
        }

        return result;
    }

    /**
     * In case of reload of upgrade plug-in configuration, this method will be called to release any resources.
     * 
     * @throws Exception
     */
    public void terminate() throws Exception {
    }

}
