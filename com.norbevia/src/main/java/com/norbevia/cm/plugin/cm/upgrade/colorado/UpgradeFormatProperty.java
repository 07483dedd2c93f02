/*
 * Rewrites an XML format value held in a property whose name each subclass supplies, changing an
 * XLS or singleXLS value element to XLWA. upgrade first runs a cheap substring test, then parses
 * the fragment with dom4j, edits the first "value" element, and wraps the outcome through
 * CMUpgradeResultFactory as success, error or not required. Any exception during parsing becomes
 * an error result and is not rethrown.
 */
package com.norbevia.cm.plugin.cm.upgrade.colorado;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Upgrades XLS output format values of a format property to XLWA.
 * 
 */
public abstract class UpgradeFormatProperty implements CMUpgradePlugin
{
    /**
     * Default Constructor.
     */
    public UpgradeFormatProperty()
    {
        super();
    }

    /**
     * Names the property that is both read from the upgrade data and written back into the result
     * map.
     */
    protected abstract String getPropertyName();

    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
    {
        String format = null;
        CMUpgradeResult result = null;

        if (data != null)
        {
            format = (String) data.getPropertyValue(getPropertyName());
        }

        // The substring test lets "XLSX" through, for example, but upgradeAccountFormat then
        // returns null because the value text is not exactly XLS or singleXLS, so the result is
        // not-required.
        if (isUpgradeRequired(format))
        {

            String upgradedFormat = null;
            String errorMessage = null;

            try
            {
                upgradedFormat = upgradeAccountFormat(format);
            }
            catch (Exception ex)
            {
                // Some exceptions have a null message, so toString is used to keep the error
                // result non-empty.
                errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }

            if (errorMessage != null)
            {
                result = CMUpgradeResultFactory.createErrorUpgradeResult(errorMessage);
            } 
            else if (upgradedFormat != null)
            {
                HashMap<String, String> upgradedData = new HashMap<String, String>();
                upgradedData.put(getPropertyName(), upgradedFormat);
                result = CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
            } 
            else
            {
                result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
            }

        } 
        else
        {
            result = CMUpgradeResultFactory.createUpgradeNotRequiredResult();
        }

        return result;
    }

    private boolean isUpgradeRequired(String format)
    {
        // After the rewrite the value reads XLWA, which has no "XLS" substring, so running the
        // upgrade again is a no-op.
        if (format != null && format.indexOf("XLS") != -1)
        {
            return true;
        } 
        else
        {
            return false;
        }
    }

    private String upgradeAccountFormat(String format) throws Exception
    {
        StringBuffer formatWithRoot = new StringBuffer();
        String upgradedAccountFormatXML = null;
        // The stored value is a fragment, so it is wrapped in a root element that declares the CM
        // namespace prefixes; this gives it a single root and lets prefixed names parse.
        formatWithRoot.append("<root ").append(XMLElement.getCMPrefixes()).append(">").append(format).append("</root>");

        SAXReader reader = new SAXReader();
        // With DOCTYPE declarations forbidden, a fragment containing one fails to parse and
        // becomes an error result.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = reader.read(new StringReader(formatWithRoot.toString()));

        // Only the first "value" element anywhere in the document is examined; any later ones are
        // left as they are.
        Node node = document.getRootElement().selectSingleNode("//value");
        if (node != null && (node.getText().equals("XLS") || node.getText().equals("singleXLS")))
        {
            node.setText("XLWA");
            // The whole document, root wrapper included, is serialized and then passed to
            // removeContainerElements with a level of 1.
            upgradedAccountFormatXML = CMXMLUtils.removeContainerElements(document.getRootElement().asXML(), 1);
        }

        return upgradedAccountFormatXML;
    }

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
    {
    }

    public void terminate() throws Exception
    {
    }
}
