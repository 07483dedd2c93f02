/*
 * Replaces a pattern inside one property's value on upgraded objects. initialize stores the
 * descriptor parameters and search paths, and upgrade then picks a route from the UPGRADE_FROM
 * property. Database upgrades go straight to the replacement. Deployment upgrades first require
 * the object's searchPath to match one of the configured search paths for its object class; the
 * matchers for this are built lazily on the first deployment call. The replacement edits the first
 * value element of the named property and returns its XML in a success result.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.plugin.cm.upgrade.utils.PathMatcher;
import com.norbevia.cm.plugin.cm.upgrade.utils.UpgradeUtils;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ReplaceStringInPropertyValue implements CMUpgradePlugin{

    /**
     * Descriptor parameters; performUpgrade reads propertyName, stringToRemove and
     * stringToReplaceWith from this map.
     */
    private Map<String, String> parameterNameValuePair;
    /**
     * Built on first use from searchPaths, grouping PathMatcher objects by the object class each
     * one names; it stays null until then.
     */
    private Map<String, ArrayList<PathMatcher>> pathMatchersForObjectClass = null;
    private List<String> searchPaths;
    
    public CMUpgradeResult upgrade(CMUpgradeData cmupgradedata) throws Exception {
        try {
            CMUpgradeResult upResult = null;

            Object upgradeFromPropertyValue = cmupgradedata.getPropertyValue("UPGRADE_FROM");
            // Any UPGRADE_FROM value other than DEPLOYMENT, including a missing one, takes the
            // database route.
            boolean upgradeIsForDeployment = "DEPLOYMENT".equals(upgradeFromPropertyValue);
            if (upgradeIsForDeployment) {
                upResult = performUpgradeForDeployment(cmupgradedata);
            } else {
                upResult = performUpgradeForDB(cmupgradedata);
            }

            return upResult;

        } catch (Exception ex) {
            // Exceptions from either route, such as an XML parse failure, are turned into an error
            // result with the message rather than thrown.
            return CMUpgradeResultFactory.createErrorUpgradeResult(ex.getMessage());
        }

    }

    private CMUpgradeResult performUpgradeForDB(CMUpgradeData cmupgradedata) throws DocumentException {
        return performUpgrade(cmupgradedata);
    }

    /**
     * The upgrade plugin is executed if the object matches any of the paths defined in the parameter 'searchPath'
     */
    private CMUpgradeResult performUpgradeForDeployment(CMUpgradeData cmupgradedata) throws Exception
    {
        if (this.pathMatchersForObjectClass == null) {
            this.initMatchers(this.searchPaths);
        }

        String objectClass = CMDataUpgradeUtils.getPropertyValue(cmupgradedata, "objectClass");
        ArrayList<PathMatcher> matchers = this.pathMatchersForObjectClass.get(objectClass);

        String searchPath = CMDataUpgradeUtils.getPropertyValue(cmupgradedata, "searchPath");

        // Without a searchPath on the object there is nothing to match, so null is returned and
        // the object is left alone.
        if (searchPath == null || matchers == null) {
            return null;
        }

        CMStoreXPath path = new CMStoreXPath(searchPath);
        // An object class with no configured path gives a null list and is skipped above.
        for (PathMatcher matcher : matchers) {
            // The first matching path is enough; later matchers are not consulted.
            if (matcher.matches(path)) {
                return performUpgrade(cmupgradedata);
            }
        }

        return null;
    }

    private void initMatchers(List<String> searchPaths) throws CMException {
        this.pathMatchersForObjectClass = new HashMap<String, ArrayList<PathMatcher>>();

        for (String searchPath: searchPaths) {
            PathMatcher matcher = new PathMatcher(searchPath);

            // Several search paths for the same object class share one list, so they are tried in
            // the order given.
            ArrayList<PathMatcher> list = this.pathMatchersForObjectClass.get(matcher.getObjectClass());
            if (list == null) {
                list = new ArrayList<PathMatcher>();
                this.pathMatchersForObjectClass.put(matcher.getObjectClass(), list);
            }
            list.add(matcher);
        }
    }

    private CMUpgradeResult performUpgrade(CMUpgradeData cmupgradedata) throws DocumentException {
        String propertyName = this.parameterNameValuePair.get("propertyName");
        String stringToRemoveFromValue = this.parameterNameValuePair.get("stringToRemove");
        String stringToReplaceWith = this.parameterNameValuePair.get("stringToReplaceWith");

        // Objects that lack the configured property report upgrade not required rather than null.
        if (!cmupgradedata.getProperties().contains(propertyName)) {
            return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        }

        String propertyXMLStr = (String) cmupgradedata.getPropertyValue(propertyName);

        Document propertyXMLDoc = UpgradeUtils.parseXMLValue(propertyXMLStr);
        Element root = propertyXMLDoc.getRootElement();
        // Only the first child of the parsed root is taken as the property, and only its first
        // child as the value. A property element with no children is left unchanged.
        Element propertyElement = root.elements().get(0);
        if (propertyElement.elements().isEmpty()) {
            return CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        }
        Element propertyValueElement = propertyElement.elements().get(0);

        String oldPropertyValueString = propertyValueElement.getText();
        // replaceAll treats stringToRemove as a regular expression, and in the replacement text $
        // and backslash are special. For example, v1\.0 replaced with v2 turns "v1.0 app" into "v2
        // app".
        String newPropertyValueString = oldPropertyValueString.replaceAll(stringToRemoveFromValue,
                stringToReplaceWith);
        propertyValueElement.setText(newPropertyValueString);

        CMUpgradeResult upResult = CMUpgradeResultFactory.createSuccessUpgradeResult(new HashMap<String, String>());

        // Only the property element is serialized, without the root element that encloses it in
        // the parsed document.
        upResult.setPropertyValue(propertyName, propertyElement.asXML());

        return upResult;
    }

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        this.parameterNameValuePair = desc.getParameters();
        this.searchPaths = desc.getSearchPaths();
    }

    public void terminate() throws Exception {

    }
}
