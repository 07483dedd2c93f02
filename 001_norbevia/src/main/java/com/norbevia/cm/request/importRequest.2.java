package com.norbevia.cm.request;
import com.norbevia.cm.cmInfo;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.HomeFolderIndex;
import com.norbevia.cm.deployment.IncludeAllHomeFolderIndex;
import com.norbevia.cm.deployment.PackageDeploymentInfo;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.caspian.AddMissingTenantObjects;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.C8Edition;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.UpdateInitialContentNames;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.profileSettings.ProfilesManager;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMDeploymentArchive;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMTempOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.InputSource;

@SuppressWarnings("nls")
public class importRequest extends Deployment
{
    private static final CMBuildVersion ARCHIVE_CUTOFF_VERSION = new CMBuildVersion(1, 1, 400, 0);

    // The archive we are processing.
    private CMDeploymentArchive deploymentArchive_ = null;

    // The version of the archive being imported.
    protected int archiveVersion;

    // The edition of the archive being imported.
    protected C8Edition archiveEdition;

    // Archive content file converted to a DOM.
    private XMLDoc xmlDocContent_ = null;

    // Document security reference fix-up.
    private ArrayList<AddDef> importUpdateList_ = null;

    // Validation options used for the imported objects.
    private RequestHandler.ValidateOptions validateOpts_ = null;

    // This will be set only if we need to update the just-imported objects.
    private CMTempOutputStream updateAddDefStream_ = null;
    private ImportParser importer_;

    // Build version of the archive being processed.
    private CMBuildVersion archiveBuildVersion_ = new CMBuildVersion(0, 0, 0, 0);

    // Build version of the current version Content Manager.
    private CMBuildVersion currCMBuildVersion = new CMBuildVersion(0, 0, 0, 0);

    // Indicates if the package objects must be upgraded on import.
    private boolean doUpgrades_;

    // Indicates if schedule credential replacement is turned on or off.
    // It is turned on when package schedules or the entire content store are imported,
    // 'take ownership' is requested and AdvancedSettings.DEPLOYMENTUPDATESCHEDULECREDENTIAL is set.
    private boolean replaceScheduleCredentials_ = false;

    // Only set if replaceScheduleCredentials_ is TRUE.
    // The importing user's credentials which replace the credentials of the imported schedules.
    // If none exist, a credential is generated.
    private CMDbStoreBaseClassArray importUserCredentials_ = null;

    // Deployment info of the package being imported.
    protected PackageDeploymentInfo currentPackageDeploymentInfo_;

    // Maps plugin names within the archive to their versions.
    private Map<String, String> pluginsInArchive_ = null;

    // Indicates whether this is a Baltic release archive that was imported. (version 4)
    private boolean isBalticArchive_ = false;

    private Set<String> tenantIdsPriorToImport;


    private HomeFolderIndex homeFolderIndex;

    /**
     * Determines if user credentials should replace the ones on the imported objects.
     *
     * This is the case if:
     *   'takeOwnership' and 'package schedules' (or the entire content store) are requested
     *   AND update schedule credentials is enabled.
     *
     * If turned on, the importing user's credentials will replace the credentials on the
     * import objects; a credential is generated if the user has none.
     */
    private void setScheduleCredentialHandling() throws CMException
    {
        if (packageSchedules_ || entireContentStoreSelect_) {
            replaceScheduleCredentials_ = AdvancedSettings.DEPLOYMENTUPDATESCHEDULECREDENTIAL;
            // Without take ownership, credentials are never replaced, whatever the advanced
            // setting says.
            if (takeOwnership_ == false) {
                replaceScheduleCredentials_ = false;
            }
        }

        if (replaceScheduleCredentials_) {

            // Lookup all user account credentials in the store.
            // If none are found, generate a credential.
            CMStoreXPath credPath = new CMStoreXPath("~/credential");
            CMStoreQueryResults r = null;
            importUserCredentials_ = new CMDbStoreBaseClassArray();

            try {
                lockMgr_.requestLocks(credPath);
                // The store is fetched from the execution context only if none is set yet.
                if (store_ == null) {
                    store_ = CMExecutionContext.get().getStore();
                }
                r = store_.executeQuery(
                    credPath,
                    new CMProperty[] {
                        CMProperty.SEARCHPATH },
                    null,
                    9,
                    0,
                    null);

                while (r.next()) {
                    CMString v = (CMString) r.getValue(0);
                    CMDbStoreObjectReference ref = new CMDbStoreObjectReference(v.getValue());
                    importUserCredentials_.add(ref);
                }
            }
            finally {
                CMQueryUtils.safeQueryResultsRelease(r);
                lockMgr_.releaseLocks();
            }

            // If the importing user has no credential, a generated one is used, so schedules
            // always get at least one reference.
            if (importUserCredentials_.getSize() == 0) {
                try {
                    String path = AccMan.generateTC();
                    CMDbStoreObjectReference ref = new CMDbStoreObjectReference(path);
                    importUserCredentials_.add(ref);
                }
                finally {
                    lockMgr_.releaseLocks();
                }
            }
        }
    }

    /**
     * Updates the input add definition with the current user's credential(s).
     *
     * See (#setScheduleCredentialHandling()) for details.
     */
    private void updateScheduleCredentials(AddDef addDef)
    {
        // Only definitions that already carry a credential property get it replaced. Others are
        // left without one.
        if (replaceScheduleCredentials_ && addDef.contains(CMProperty.CREDENTIAL)) {
            addDef.put(CMProperty.CREDENTIAL, importUserCredentials_);
        }
    }


    private boolean shallImportConfiguration()
    {
        // A midmarket archive's configuration is not applied to an enterprise server. In every
        // other combination it is.
        if ((archiveEdition == C8Edition.MIDMARKET) && (CMServlet.getEdition() == C8Edition.ENTERPRISE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The workhorse for performing an import.
     *
     * @param requestElement - XMLElement containing the XML request.
     *
     * @param tabPrefix - String containing number of blanks to use for
     * prefix of each tag in the response buffer.
     *
     * @exception CMException - thrown by checkProductVersion() if the
     * imported archive will not work with this version of content manager.
     */
    @Override
    public boolean doAction(XMLElement requestElement, String tabPrefix) throws CMException
    {
        boolean configCapabModified = false;

        assertRunning();
        getParams(requestElement);

        setScheduleCredentialHandling();

        propSets_ = store_.getPropertySets();
        propSet_ = propSets_.getPropertySet();

        addRunHistory();

        loadPlugin("com.norbevia.xqe.util.datasets.DatasetUtil");

        if (isSync_ == false) {
            addHistoryDetailReqArgs(deploymentOptions_, null);
        }

        startDeploymentProgressThread();

        // Virtual tenant inheritance is off during the import.
        CMExecutionContext.get().setApplyTenantIdVirtualInheritance(false);

        try {
            deploymentArchive_ =  new CMDeploymentArchive(archive_, archiveEncryptPassword_);

            deploymentArchive_.dump();

            XMLElement elemContentRoot = processArchiveContentFile();

            buildUpgradeClassMap();
            doUpgrades_ = createUpgradeList(archiveBuildVersion_);

            addBuffer_ = new StringBuffer();

            // Create our importer object. This will be used for all imports.
            importer_ = new ImportParser(deploymentArchive_, this, store_);

            // Create and initialize the validation options.
            // We only need to create them once, at the beginning of the import.
            validateOpts_ = new RequestHandler.ValidateOptions();
            // Invalid references are kept rather than failing the import. ID-based and security
            // references are resolved in later passes.
            validateOpts_.failInvalidReferences = false;
            // Third-party namespace references are removed unless the request asks to keep them.
            validateOpts_.remove3dPartyReferences = !namespaceThirdParty_;
            validateOpts_.postponeIdBasedReferences = true;
            validateOpts_.postponeSecurityReferences = true;
            validateOpts_.fromImport = true;
            // Records original-to-new store ID substitutions across all files of this import.
            validateOpts_.storeIDSubstitutes = new HashMap<String, String>(512);

            importUpdateList_ = new ArrayList<AddDef>();

            initHomeFolderIndex();

            // Order matters. Tenants and the Norbevia namespace come first, and security references
            // are updated before content, folders and the rest refer to them.
            if (entireContentStoreSelect_) {
                if (userAccountsOnly_ == false) {
                    doImport(DeploymentContext.Tenants, "allDirectoryTenants.xml");

                    doImport(DeploymentContext.NorbeviaNamespace, "allDirectoryNorbevia.xml");

                    // updates security locations and references
                    updateSecurityReferences();
                    doImport(DeploymentContext.Content, "contentObj.xml");

                    doImport(DeploymentContext.Folder, "folders.xml");
                    importTopLevelPackagesFolders();

                    // Configuration is skipped when a midmarket archive is imported into an
                    // enterprise server.
                    if (shallImportConfiguration()) {
                        if (doImport(DeploymentContext.Configuration, "allConfiguration.xml"))
                            configCapabModified = true;
                        ProfilesManager.getInstance().updateSystemDefaultSettings(store_, false);
                    }

                    doImport(DeploymentContext.AdminFolder, "allAdminFolder.xml");

                    if (archiveBuildVersion_.compareTo("2.0.413.0") < 0)
                    {
                        doImport(DeploymentContext.AdminFolder, "allImportDeploymentFolder.xml");
                        doImport(DeploymentContext.AdminFolder, "allExportDeploymentFolder.xml");
                    }

                    if (doImport(DeploymentContext.Capability, "allCapability.xml"))
                        configCapabModified = true;
                    doImport(DeploymentContext.Portal, "allPortal.xml");
                    doImport(DeploymentContext.Transient, "allTransientStateFolder.xml");
                    doImport(DeploymentContext.Catalog, "allCatalog.xml");
                    doImport(DeploymentContext.Resources, "allResources.xml");
                }

                // Personal data needs the root of content.xml; with no root it is skipped.
                if (personalDataSelect_ && (elemContentRoot != null))
                    importPersonalData(elemContentRoot, true);
            }
            else {
                // In a partial import, only the sections chosen in the request are imported.
                processImportRules();

                if (namespaceSelect_)
                    doImport(DeploymentContext.NorbeviaNamespace, "namespace.xml");

                if (recipientsSelect_)
                    doImport(DeploymentContext.NorbeviaNamespace, "recipients.xml");

                if (dataSourceSelect_) {
                    doImport(DeploymentContext.NorbeviaNamespace, "dataSource.xml");
                }

                // Security references are fixed up before the personal data and packages are imported.
                updateSecurityReferences();

                if (personalDataSelect_ && (elemContentRoot != null))
                    importPersonalData(elemContentRoot, false);


                if (packageSelect_)
                    importPackages();
            }

            // Only version 7 archives carry home folders as a separate entry.
            if (archiveVersion >= 7) {
                doImport(DeploymentContext.HomeFolders, "homeFolders.xml");
            }


            // Update the imported objects whose references were postponed, at the end of the import.
            if (updateAddDefStream_ != null) {
                try {
                    closeTempObjectStream(updateAddDefStream_);
                    // The first pass postponed ID-based references. They must be resolved now,
                    // while the saved objects are replayed, so the flag is cleared before
                    // updatePackage runs.
                    validateOpts_.postponeIdBasedReferences = false;

                    InputStream is = updateAddDefStream_.getInputStream();
                    importer_.updatePackage(is);
                }
                catch (Exception ex)  {
                    throw new CMException(ex, "cmFailedToUpdateImportedObjects");
                }
                finally {
                    try {
                        // Failing to delete the temp stream is ignored. The field is cleared
                        // either way so the stream is not reused.
                        updateAddDefStream_.delete();
                    }
                    catch (IOException eParam) {;}
                    updateAddDefStream_ = null;
                }
            }

            ValidateAfter();
            upgradeAfter();

            handleMissingTenants();

            // Iff the "updateInitialContentNames" advanced setting specifies a value, update the
            // initial content names with it.
            if(AdvancedSettings.UPDATEINITIALCONTENTNAMESAFTERIMPORT != null ) {
                final CMException e = UpdateInitialContentNames.execute(store_,
                        AdvancedSettings.UPDATEINITIALCONTENTNAMESAFTERIMPORT);
                if (null != e)
                    deploymentHistory.addRootError(e);
            }

            importer_ = null;
            currentPackageDeploymentInfo_ = null;
            addBuffer_ = null;

            assertRunning();
            deploymentHistory.updateRunHistory(succeeded_);

            // sum total all objects reported.
            deploymentHistory.addRootDetail(objectsReportCount_, objectsFailed_);

            emitResponse(tabPrefix);

            return true;
        }
        finally
        {
            // Restore virtual tenant inheritance.
            CMExecutionContext.get().setApplyTenantIdVirtualInheritance( true );

            if (deploymentArchive_ != null)
                deploymentArchive_.close();

            stopDeploymentProgressThread();

            // The descendant-modified marker is set only when configuration or capability entries
            // were actually imported, including when a later step throws.
            if (configCapabModified) {
                CMDescendantModifiedProperty.set();
                configCapabModified = false;
            }
        }
    }

    /**
     * Creates the home folder index; older archives include all home folders.
     *
     * @throws CMException
     */
    private void initHomeFolderIndex() throws CMException
    {
        // Archives before version 7 have no home folder index, so all home folders are included.
        if (archiveVersion < 7)
        {
            homeFolderIndex = new IncludeAllHomeFolderIndex();
        }
        else {
            homeFolderIndex = new HomeFolderIndex();
            homeFolderIndex.loadFrom(deploymentArchive_);
        }
    }

    private void handleMissingTenants() {
        AddMissingTenantObjects adder = new AddMissingTenantObjects();
        // Missing tenants are added only when the plugin decides it applies, based on the Baltic
        // flag, the archive plugins and whether the whole store was imported.
        if (adder.shouldRun(isBalticArchive_, pluginsInArchive_, entireContentStoreSelect_)) {
                        try {
                                CMUpgradeResult result = adder.addMissingTenants(tenantIdsPriorToImport);
                                if (result.getMessages() != null) {
                                    for(CMUpgradeMessage message : result.getMessages()) {
                                            addUpgradeMessage("CM_internal_5.018", message);
                                        }
                                }
                        } catch (CMException e) {
                                // A failure is logged and recorded in the deployment history but
                                // does not abort the import.
                                CMIndications.logException(new CMException((Throwable) e, "cmDataUpgradeFail"));
                                deploymentHistory.addRootError(new CMException(e, "cmDataUpgradeFail"));
                        }
                }
    }

    private void addUpgradeMessage(String pluginId,
                            CMUpgradeMessage message) {
        CMException ex = new CMException("cmGeneralPluginMessage",
                new CMException.Parm("pluginId", pluginId),
                new CMException.Parm("message",  message.getMessage()));
        // The plugin's upgrade severity is mapped to the history error level. Each message is
        // attached at the root path "/".
        ex.ErrorLevel = CMDataUpgradeUtils.cmUpgradeSeverityToIpfSeverity(message.getSeverity());
        deploymentHistory.addErrorDetail("/", -1, ex);
    }


    private boolean doImport(DeploymentContext ctx, String filename) throws CMException
    {
        try {
                    doImport(ctx, filename, null);
                    return true;
        } catch (CMException e) {
            // A missing archive entry means the section was not exported, so it returns false
            // rather than failing. Callers rely on true meaning the entry existed and was
            // imported; configCapabModified depends on this.
            if (e.getCode() == "cmArchiveEntryNotFound") {
                return false;
            }
            throw e;
        }
    }

    private String lookupPackageByName(String sourceName) {

        if (xmlDocContent_ == null) {
            return null;
        }
        XMLElement contentEL = xmlDocContent_.getRootXMLElement().getOptionalChildWithName("exportedPackages");
        if ((contentEL != null) && contentEL.hasChildren()) {
                 for (XMLElement xmlElFile: contentEL.getChildren()) {
                         XMLElement xmlElName = xmlElFile.getOptionalChildWithName("name");
                         if ((xmlElName != null) && xmlElName.hasChildren()) {
                                 for (XMLElement xmlElLocaleName: xmlElName.getChildren()) {
                                 String strName = xmlElLocaleName.getOptionalChildValueWithName("value");
                                 if ((strName != null) && (strName.equals(sourceName))) {
                                             // Returns the filename of the first exported package
                                             // where any localized name matches exactly. It
                                             // returns null when nothing matches or content.xml
                                             // was not read.
                                             return  xmlElFile.getOptionalChildValueWithName("filename");
                                 }
                         }
                 }
            }
        }
        else
        {
            return null;
        }

        return null;
    }

    public void doImport(DeploymentContext ctx, String filename, String sourceName, CMDbStoreLocalizedStringArray targetNames)
        throws CMException
    {
        if (CMIndicationGlobals.bDEP_Info_isEnabled) {
            CMIndications.CMTrace("cmDeployImportFile", new CMException.Parm("file", filename));
        }

        try {
            doImport(ctx, filename, targetNames);
        }
        catch (CMException e) {
            // At this level a missing entry means a requested package is absent from the archive.
            // It is reported with the archive and package names.
            if (e.getCode() == "cmArchiveEntryNotFound") {
                throw new CMException((Exception) e.getCause(),
                                      "cmExportPackageMissing",
                                      new CMException.Parm[]{
                                           new CMException.Parm("Archive", archive_),
                                           new CMException.Parm("Package", sourceName)});
            }
            else {
                throw e;
            }
        }
    }

    private void doImport(DeploymentContext ctx, String filename, CMDbStoreLocalizedStringArray targetNames)
        throws CMException
    {
        assertRunning();

        // A null filename, for example from lookupPackageByName finding no match, is reported as a
        // missing entry so callers handle it the same way.
        if (filename == null) {
            throw new CMException("cmArchiveEntryNotFound");
        }

        InputStream istream = null;

        try {
            istream = deploymentArchive_.getInputStream(filename);
        }
        catch (CMException cmex) {
            // Decryption failures pass through unchanged, so a wrong archive password is not
            // reported as a missing entry.
            if (cmex.getCode() == "cmImportCryptoFailed") {
                throw cmex;
            }
            else {
                throw new CMException(cmex, "cmArchiveEntryNotFound");
            }
        }
        catch (Exception ex) {
            throw new CMException(ex, "cmArchiveEntryNotFound");
        }

        // resetForNewImport runs before every file, so state from the previous file does not carry
        // into the next.
        try {
            resetForNewImport();
            importer_.importPackage(istream, targetNames, ctx);
        }
        catch (CMException ex) {
            // The stream is closed here only on failure.
            closeStreamQuietly(istream);
            throw ex;
        }
        catch (Exception ex) {
            closeStreamQuietly(istream);
            throw badArchiveException(ex);
        }
    }

    /**
     * Reads the archive's content file and checks the archive's version, edition,
     * accounts and plugins.
     *
     * @return The content element or null in case the element is not found.
     * @throws CMException
     */
    private XMLElement processArchiveContentFile() throws CMException {

        String nameContent = "content.xml";
        // content.xml must exist. The archive's version, edition, accounts and plugins are all
        // read from it.
        InputSource inputSource = new InputSource(deploymentArchive_.getInputStream(nameContent));
        try {
            XMLDocParser parser = new XMLDocParser(true);
            xmlDocContent_ = parser.readXML(inputSource);
        } catch (Exception ex) {
            throw badArchiveException(ex);
        }

        XMLElement elemContentRoot = null;
        if (xmlDocContent_ != null) {
            elemContentRoot = xmlDocContent_.getRootXMLElement();
            if (elemContentRoot != null) {
                // Get the archive's content build number, and save it in archiveBuildVersion_.
                // If an exception, set the value real high, then check if the content manager
                // build version is high enough to continue.
                // If something goes wrong here, assume the archive is NOT importable.
                try {
                    String archiveVersionStr = elemContentRoot.getChildValueWithName("archiveVersion");
                    archiveVersion = Integer.parseInt(archiveVersionStr);
                    // Accepted archive versions are 4 through 7. Version 7 is current, 5 and 6
                    // pass without flags, 4 is marked Baltic, and anything above 7 or below 4 is
                    // rejected.
                    if (archiveVersion == 7) {
                        // Fine.
                    } else if (archiveVersion > 7) {
                        throw new CMException("cmArchiveTooNew");
                    } else if (archiveVersion < 4) {
                        // The too-old message reports ARCHIVE_CUTOFF_VERSION, not the number read
                        // from the archive.
                        throw new CMException("cmArchiveTooOld", new CMException.Parm("Store", ARCHIVE_CUTOFF_VERSION.toString()));
                    } else if (archiveVersion < 5) {
                        // Baltic Release imported.
                        isBalticArchive_ = true;
                    }

                    String cmBuildStr = elemContentRoot.getChildValueWithName("cmBuildNumber");
                    try {
                        archiveBuildVersion_.setTo(cmBuildStr);
                    } catch (Exception e) {
                        // Assume that if something is wrong with the build String, it's very high.
                        archiveBuildVersion_.setTo(999999, 0,0,0);
                    }

                    checkProductVersion(archiveBuildVersion_);

                    String preserveStoreIDsCutoffVersion = "10.1.1.0";
                    if (preserveStoreIDs_ && (archiveBuildVersion_.compareTo(preserveStoreIDsCutoffVersion) < 0)) {
                        CMException ex =
                            new CMException(
                                "cmImportPreserveStoreIdsArchiveOld",
                                new CMException.Parm("Version",
                                preserveStoreIDsCutoffVersion));
                        deploymentHistory.addRootWarning(ex);
                        preserveStoreIDs_ = false;
                    }

                    // Archives without an edition are treated as Enterprise archives.
                    String edition = elemContentRoot.getOptionalChildValueWithName("edition");
                    archiveEdition = C8Edition.get(edition);
                    if (archiveEdition == null) {
                        archiveEdition = C8Edition.ENTERPRISE;
                    }

                    XMLElement exportedAccounsEl = elemContentRoot.getOptionalChildWithName("exportedAccounts");
                    validateNamespaces(exportedAccounsEl);

                    // Build up the map of plugin names to plugin versions within the archive.
                    XMLElement pluginsEL = elemContentRoot.getOptionalChildWithName("plugins");
                    if ((pluginsEL != null) && pluginsEL.hasChildren()) {
                        for (XMLElement xmlElPlugin: pluginsEL.getChildren()) {
                            if (xmlElPlugin == null)
                                continue;

                            XMLElement pluginNameEl = xmlElPlugin.getOptionalChildWithName("pluginName");
                            XMLElement pluginVersionEl = xmlElPlugin.getOptionalChildWithName("pluginVersion");
                            if ((pluginNameEl != null) && (pluginNameEl.value_ != null)
                                && (pluginVersionEl != null) && (pluginVersionEl.value_ != null))
                            {
                                // The map is created only when at least one plugin has both a name
                                // and a version, so it stays null for archives without plugins.
                                if (pluginsInArchive_ == null) {
                                    pluginsInArchive_ = new HashMap<String, String>();
                                }

                                // TODO_validate_strings_from_archive
                                pluginsInArchive_.put(pluginNameEl.value_, pluginVersionEl.value_);
                            }
                        }
                    }
                } catch (CMException exception) {
                    // CMExceptions such as too new or too old pass through as-is. Any other
                    // failure is reported as a bad archive.
                    throw exception;
                } catch (Exception ex) {
                    throw badArchiveException(ex);
                }
            }
        }
        return elemContentRoot;
    }

    /**
     * Validates the product version, throwing the cmArchiveTooNew exception if
     * the archive cannot be imported.
     *
     * @param archive
     * @throws CMException
     */
    private void checkProductVersion(CMBuildVersion archive) throws CMException {
        // Works on a copy, so changing the fix number leaves currCMBuildVersion intact.
        CMBuildVersion currentCM = new CMBuildVersion (getCurrCMVersion());

        // Ignore the fix number for comparison.
        currentCM.set(3, Integer.MAX_VALUE);

        // Does not apply to pre-release versions
        if (   archive.get(0) != 999999
            && currentCM.get(0) != 999999) {

            if (currentCM.compareTo(archive) < 0) {
                throw new CMException("cmArchiveTooNew");
            }
        }
    }

    private CMBuildVersion getCurrCMVersion() {

        try {
            String currVer = cmInfo.getVersion();
            currCMBuildVersion.setTo(currVer);
        }
        catch (Exception e) {
            // Assume that if something is wrong with the build String, it's pre-release.
            currCMBuildVersion.setTo(999999, 0,0,0);
        }
        return currCMBuildVersion;
    }

    /**
     * Method isPluginVersionInArchiveOlder.
     * Checks if the version of the plugin inside the archive is older than the version
     * of the specified plugin.
     * @param desc Plugin descriptor to compare the version for.
     * @return True if the version of the plugin inside the archive is older. False otherwise.
     */
    private boolean isPluginVersionInArchiveOlder(CMPluginDescriptor desc) {
        if (desc == null) return false;
        boolean isOlder = false;

        String pluginName = desc.getPluginName();

        // Versions are parsed as decimal numbers, so "1.10" is read as 1.1 and counts as older
        // than "1.2".
        float pluginVersionInArchive = Float.parseFloat(pluginsInArchive_.get(pluginName));
        float pluginVersionInDesc = Float.parseFloat(desc.getVersion());

        if (pluginVersionInArchive < pluginVersionInDesc) {
            isOlder = true;
        }

        return isOlder;
    }
}
