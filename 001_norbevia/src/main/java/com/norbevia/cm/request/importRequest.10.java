package com.norbevia.cm.request;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.multipart.RequestImportAttachment;
import com.norbevia.cm.multipart.RequestImportDataAttachment;
import com.norbevia.cm.plugin.Interface.CMPlugin;
import com.norbevia.cm.plugin.Interface.CMPluginInfo;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.C8Edition;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMPluginManager;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMDateUtils;
import java.io.InputStream;
import java.util.Map;

public class importRequest
    extends Deployment
{
    // Edition of the deployment archive being imported; null means the current edition is used.
    protected C8Edition archiveEdition;

    @Override
    public void validate( IConfiguration c, Request r )
        throws CMException
    {
    }
    abstract class ImportUpgrade
    {
        // Build version this upgrade applies to.
        public CMBuildVersion version_;
        
        // Names of the classes this upgrade handles.
        public String[] classes_;

        // Rewrites the imported object; the return value tells the caller how to proceed with it.
        public abstract boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException;
    }
    class DeploymentDataUpgrade extends ImportUpgrade
    {

        /**
         * Using the attribute within the property value, get the file this points to
         * and return it.
         * @param xmlElValue
         * @param currentProperty
         * @return the referenced import attachment
         * @throws CMException
         */
        private RequestAttachment getAttachmentFromPropValue(XMLElement xmlElValue, CMProperty currentProperty) throws CMException
        {
            Object attach;
             String href = xmlElValue.getAttribute("href");
            if(href == null)
           throw new CMException("cmPropMissingAttr", new CMException.Parm[] {
            new CMException.Parm("Property", currentProperty.getName()),
            new CMException.Parm("Attribute", "href")
        });
        // The first four characters must be the "cid:" scheme, matched case-insensitively; an href
        // shorter than four characters makes substring throw StringIndexOutOfBoundsException
        // rather than cmBadProp.
        if(href.substring(0, 4).compareToIgnoreCase("cid:") != 0)
            throw new CMException("cmBadProp", new CMException.Parm[] {
                new CMException.Parm("Value", currentProperty.getName())
            });
        // Strip the scheme so only the content id is used as the attachment key; "cid:abc" looks
        // up "abc".
        href = href.substring(4);
        attach = manager.getRequestAttachments(href);
        // Only import or import-data attachments hold property values; any other attachment type
        // under this id is rejected the same way as a missing one.
        if( (attach == null)||
            !(attach instanceof RequestImportAttachment ||
            attach instanceof RequestImportDataAttachment ))
           throw new CMException("cmBadPropAttachment", new CMException.Parm[] {
           new CMException.Parm("Property", currentProperty.getName())
       });
        return (RequestAttachment) attach;
        }

        /**
         * For the property pass, process the associated attachment file and return the value string
         * @param attachFile
         * @param currentProperty
         * @return the property value, or null if it is empty
         * @throws CMException
         */
        private String buildPropValueFromAttachment( RequestAttachment attachFile,
                                                    CMProperty currentProperty) throws CMException
        {
            InputStream inputStream = null;
            String xmlString;
            String propValue = null;
            try
            {
                // The stream is opened inside the try so that the finally block closes it even
                // when reading the value fails.
                inputStream = attachFile.getTempInputStream();
                xmlString = CMDataUpgradeUtils.getValueFromProp(currentProperty, inputStream);
                // An empty string is treated the same as no value, so callers only ever see null
                // or a non-empty value.
                if( xmlString != null &&
                    xmlString.length() != 0)
                    propValue = xmlString;
            }
            catch( Exception ex)
            {
                // Any failure while reading, including unchecked exceptions, is reported as
                // cmBadPropAttachment for this property, with the cause kept.
                throw new CMException(ex, "cmBadPropAttachment", new CMException.Parm[] {
                        new CMException.Parm("Property", currentProperty.getName()) ,
                        });
            }
            finally
            {
                closeStreamQuietly(inputStream);
            }
            return propValue;
        }
        
        private void setAttachmentFromPropValue(RequestAttachment attachFile,
                                                String xmlString,
                                                XMLElement xmlElmProps,
                                                String propName) throws CMException
        {
            //Make it ready for rewrite
            if(attachFile != null)
            {
                // The old file is deleted before the new attachment is written; if writing then
                // fails, the property still points at the deleted file.
                attachFile.DeleteTheFileIfExists();
                attachFile = null;
            }
            try
            {
                // The ISO date string serves both as the attachment key and as the content id, so
                // the href written below resolves back to this attachment.
                String attachFileName = CMDateUtils.getIsoDate();
                // The size is the character count of the string, not its encoded byte length.
                long dataSize = new Long(xmlString.length());
                // Write the value into a new import attachment.
                RequestImportAttachment attachment = new RequestImportAttachment(attachFileName, dataSize , false, true, false);
                String href = "cid:" + attachFileName;
                // The attachment is registered before it is written, so a failed write leaves it
                // registered under this name.
                addRequestAttachment ( attachFileName, attachment);
                attachment.write(xmlString);
                // Writing must be finished before the attachment is read back by later steps.
                attachment.finishWriting();
                
                // Point the property value at the new attachment.
                XMLElement propEl = xmlElmProps.getChildWithName(propName);
                // Only the href attribute changes; the rest of the existing value element is kept.
                XMLElement valueEl = propEl.getChildWithName("value");
                valueEl.replaceAttribute("href", href);
                propEl.replaceChild(valueEl);
            }
            catch( Exception exApp)
            {
              throw new CMException(exApp, "cmFailedToCreateAttachment", new CMException.Parm[] {
               new CMException.Parm("Property", propName)});
            }
        }
    }

    class ContentAdministrationUpgrade extends ImportUpgrade
    {

        public ContentAdministrationUpgrade()
        {
            // Marks the build version this upgrade belongs to.
            version_ = new CMBuildVersion(2, 0, 770, 0);
            classes_ = new String[]{"securedFeature"};
        }
        /**
         * Handle this upgrade if the secured feature has a property 'userCapability' value of 'canUseContentStoreTool'
         * @param elCls
         * @param elObj
         * @return always false
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
         {
            //Check if object we are looking at is one that is getting the additional access policies
            if( elCls == null || elObj == null )
            {
                // This upgrade never asks the caller to drop the object; every exit returns false.
                return false;
            }

            //check if this is the securedFeature with the capability canUseContentStoreTool
            XMLElement elProps = elObj.getOptionalChildWithName("props");
            if (elProps == null)
            {
                return false;
            }

            String userCapability =
                elProps.getOptionalValueFromChildWithNameWithinChildWithName(
                    "userCapability",
                    "value");
            if (userCapability == null)
            {
                return false;
            }

            // The capability name is compared ignoring case.
            if (!userCapability.equalsIgnoreCase("canUseContentStoreTool"))
            {
                return false;
            }
            
            //now add the policies if they don't already exist
            XMLElement elPolicies = elProps.getOptionalChildWithName("policies");
            // Without an existing policies property nothing is added; the upgrade only extends
            // policies that are already there.
            if( elPolicies == null )
            {
                return false;
            }
            // getChildWithName is used here, unlike the optional lookups above, so a policies
            // property without a value element is expected to be present.
            XMLElement elPolicyArray = elPolicies.getChildWithName("value");
            if ((elPolicyArray != null) && (elPolicyArray.children_ != null))
            {
                boolean foundReportAdmin = false;
                boolean foundMetricsAdmin = false;
                boolean foundControllerAdmin = false;

                // Each administrators group is detected by a substring of its search path, so any
                // path containing the group name counts as already granted.
                for (XMLElement policy : elPolicyArray.children_)
                {
                    if ((policy == null) || (policy.children_ == null))
                    {
                        // Entries with no children carry no security object and are skipped.
                        continue;
                    }
                    XMLElement elSecurityObj = policy.getChildWithName("securityObject");
                    String searchPath =
                        elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName(
                            "searchPath",
                            "value");
                    if( searchPath == null )
                    {
                        continue;
                    }
                    // The checks are exclusive: a path naming more than one group marks only the
                    // first group matched in this order.
                    if (searchPath.indexOf("Report Administrators") != -1)
                    {
                        foundReportAdmin = true;
                    }
                    else
                    {
                        if (searchPath.indexOf("Metrics Administrators") != -1)
                        {
                            foundMetricsAdmin = true;
                        }
                        else
                        {
                            if (searchPath.indexOf("Controller Administrators") != -1)
                            {
                                foundControllerAdmin = true;
                            }
                        }
                    }
                }

                // Every added policy grants the same two actions; the array is shared by all three
                // calls.
                String[] actions =
                    new String[]{ "traverse", "execute" };
                // A policy is added only for a group not already found, so running the upgrade
                // twice does not duplicate entries.
                if( !foundReportAdmin)
                {
                    //Add what ever is necessary to the object (securedFeature) based on what was found
                    CMDataUpgradeUtils.addPolicyToPolicyArray(
                        elPolicyArray,
                        "CAMID(\":Report Administrators\")",
                        actions);
                }
                if( !foundMetricsAdmin )
                {
                    //Add what ever is necessary to the object (securedFeature) based on what was found
                    CMDataUpgradeUtils.addPolicyToPolicyArray(
                        elPolicyArray,
                        "CAMID(\":Metrics Administrators\")",
                        actions);
                }
                if( !foundControllerAdmin )
                {
                    //Add what ever is necessary to the object (securedFeature) based on what was found
                    CMDataUpgradeUtils.addPolicyToPolicyArray(
                        elPolicyArray,
                        "CAMID(\":Controller Administrators\")",
                        actions);
                }
            }
            return false;         
        }
    }
    class ScheduleUpgrade extends ImportUpgrade
    {

        public ScheduleUpgrade()
        {
            version_ = new CMBuildVersion(2, 0, 445, 0);
            classes_ = new String[]{"schedule"};
        }
        /**
         * Removes the _scheduleReplicationStatus property from the schedule.
         * @param elCls
         * @param elObj
         * @return always false
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
        {
            // Schedules are expected to always have props; a missing props element is not
            // tolerated here as it is in the optional lookups.
            XMLElement elProps = elObj.getChildWithName("props");
            XMLElement elScheReplStatus = elProps.getOptionalChildWithName("_scheduleReplicationStatus");
            // The property is removed only if present, so schedules without it pass unchanged.
            if (elScheReplStatus != null)
            {
                elProps.deleteChildWithName("_scheduleReplicationStatus");
            }
            return false;
        }
    }
    class CanUseSDKCapabilityUpgrade extends ImportUpgrade
    {
        public CanUseSDKCapabilityUpgrade()
        {
            version_ = new CMBuildVersion(2, 0, 805, 0);
            classes_ = new String[]{"securedFunction"};
        }

        /**
         * @param elCls
         * @param elObj
         * @return true if the class tag was cleared for a canUseSDK capability
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
        {
            // before importing, check whether the capability is canUseSDK and clear its class tag.

            // check there exists an element /props/userCapability/value
            String[] path = {
                "props",
                "userCapability",
                "value"
            };
            // The optional lookup returns null if any step of props/userCapability/value is
            // missing, which leaves the object untouched.
            XMLElement elCapability = elObj.getOptionalChildWithPath(path);
            if (elCapability != null)
            {
                // check whether the capability is 'canUseSDK'
                if ("canUseSDK".equals(elCapability.value_))
                {
                    // remove from the import stream by overwriting the class tag.
                    elCls.value_ = null;
                    return true;
                }
            }

            return false;
        }

    }
    class UserInterfacesUpgrade extends ImportUpgrade
    {
        public UserInterfacesUpgrade()
        {
            version_ = new CMBuildVersion(2, 0, 965, 0);
            classes_ = new String[]{"package"};
        }

        /**
         * Adds the default userInterfaces to a package that has none.
         * @param elCls
         * @param elObj
         * @return always false
         * @throws CMException
         */
        @Override
        public boolean upgrade( XMLElement elCls, XMLElement elObj ) throws CMException
        {
            XMLElement elProps = elObj.getChildWithName("props");
            XMLElement elUserInterfaces = elProps.getOptionalChildWithName("userInterfaces");
            if (elUserInterfaces != null)
            {
                // check whether the userInterfaces value has any items.
                XMLElement elUserInterfacesValue = elUserInterfaces.getOptionalChildWithName("value");
                // A value element with children counts as already set, whatever those items are.
                if (elUserInterfacesValue != null && elUserInterfacesValue.getChildren() != null)
                {
                    // no changes needed.
                    return false;
                }
                // An empty or valueless userInterfaces property is deleted first so that the new
                // one added below is the only one.
                elProps.deleteChildWithName("userInterfaces");
                elUserInterfaces = null;
            }

            // create
            // value
            // item: eventStudio
            // item: queryStudio
            // item: reportStudio
            XMLElement elUserInterfacesValue = elProps.addChild((CMSOAPConstants.XMLNamespace) null, "userInterfaces", (String) null, (String) null).addChild((CMSOAPConstants.XMLNamespace) null, "value", (String) null, (String) null);

            // These three components become the default user interfaces of a package that had
            // none.
            String[] userInterfaces =
                new String[]{
                    "eventStudio",
                    "queryStudio",
                    "reportStudio" };

            for (int i = 0; i < userInterfaces.length; i++)
            {
                elUserInterfacesValue.addChild(
                    (CMSOAPConstants.XMLNamespace) null,
                    "item",
                    CMSOAPConstants.NS_BIBUS,
                    "uiComponentEnum",
                    userInterfaces[i]);
            }
            return false;
        }

    }

    private void addVersionInformation(Map<String, String> upgradeDataMap)
    {
        String editionVersion = CMServlet.getEdition().getName();
        // When the archive edition is unknown, source and target are the same edition name.
        String archiveVersion = (archiveEdition != null) ? archiveEdition.getName() : editionVersion;

        // Pass the source (archive) and target (current) edition names.
        upgradeDataMap.put("$VERSION_SOURCE", archiveVersion);
        // The keys include the leading "$", and consumers of the map look them up under these
        // exact names.
        upgradeDataMap.put("$VERSION_TARGET", editionVersion);
    }

    private CMUpgradePlugin getUpgradePlugin( CMPluginInfo pluginInfo )
    {
        // The plugin id comes from the info record; a missing plugin and one that is not an
        // upgrade plugin both give null.
        CMPlugin plugin = CMPluginManager.getInstance().getPlugin(pluginInfo.getPluginID());
        if( plugin != null )
        {
            if( plugin instanceof CMUpgradePlugin )
                return (CMUpgradePlugin) plugin;
        }
        return null;
    }
}
