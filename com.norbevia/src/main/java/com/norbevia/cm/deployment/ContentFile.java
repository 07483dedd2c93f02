/*
 * Holds the root descriptor of a deployment archive and reads and writes it as XML. writeTo emits
 * the build number, edition and archive version, the non-empty packages, folders and accounts
 * lists, and any plugin versions under a content element. loadFrom parses the same shape back and
 * rejects archives whose archive version or build number fall outside what this instance accepts.
 * The values set at construction act as the upper limits, so loadFrom needs an instance built for
 * the current server. Records are appended, so loading twice into one instance duplicates them.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.cmInfo;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.server.C8Edition;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMSOAPWriter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/********************************************************************************************************
 * A Content file is the "root" description of a deployment archive: versions, edition, plugins and
 * the exported packages, folders and accounts.
 *
 ********************************************************************************************************/

public class ContentFile {


    private static final String TAG_CONTENT = "content";

    private static final String TAG_PLUGINNAME = "pluginName";
    private static final String TAG_PLUGINS = "plugins";
    private static final String TAG_PLUGINVERSION = "pluginVersion";
    private static final String TAG_EXPORTEDPACKAGES = "exportedPackages";
    private static final String TAG_EXPORTEDFOLDERS = "exportedFolders";
    private static final String TAG_EXPORTEDACCOUNTS = "exportedAccounts";

    /**
     * The lowest build accepted by setBuildVersion; its text is also the parameter of the
     * cmArchiveTooOld error.
     */
    private static final CMBuildVersion ARCHIVE_CUTOFF_VERSION = new CMBuildVersion(
            1, 1, 400, 0); // min version cm supports

    /************************************************************
     * Members of a Content File
     **********************************************************/
    public ArrayList<DeploymentContent> packages; // store packagerefs
    public ArrayList<DeploymentContent> folders; // store paths/folderrefs;
    public ArrayList<DeploymentContent> accounts; // store cam paths/objectrefs

    /**
     * Null until loadPlugins sees plugin items or a caller assigns it; writeTo skips the section
     * when it is null or empty.
     */
    public Map<String, String> plugins = null; // plugin name->version

    /**
     * Set by the constructor to the highest version this code accepts, then replaced by the
     * archive's own version on load.
     */
    public int archiveVersion; // content file version number
    public String cmBuildVersion;
    public C8Edition edition;

    /**************************************************
     * Constructor
     ***************************************************/
    public ContentFile(String buildVersion, int archiveVersion, C8Edition edition) {
        this.packages = new ArrayList<DeploymentContent>();
        this.folders = new ArrayList<DeploymentContent>();
        this.accounts = new ArrayList<DeploymentContent>();

        this.cmBuildVersion = buildVersion;
        this.archiveVersion = archiveVersion;
        this.edition = edition;
    }

    public ContentFile() {
        // 7 is the archive version this code writes and the upper limit in setArchiveVersion.
        this(cmInfo.getVersion(), 7,
                CMServlet.getEdition());
    }

    /**
     * Only packages are searched, and the first record whose matchesName accepts the name wins.
     */
    public DeploymentContent findRecordByName(String name)
    {
        for (DeploymentContent cRec : packages) {
            if (cRec.matchesName(name)) {
                return cRec;
            }
        }
        return null;
    }


    /**
     * Packages without a search path are matched by name, the others by exact path, and accounts
     * only by exact path. Folders are not searched. Returns null when nothing matches.
     */
    public DeploymentContent findRecordByPath(String path) {
        for (DeploymentContent cRec : packages) {
            if (cRec.searchPath == null) {
                if (cRec.matchesName(path)) {
                    return cRec;
                }
            }
            else {
                if (path.equals(cRec.searchPath)) {
                    return cRec;
                }
            }

        }
        for (DeploymentContent cRec : accounts) {
            if (path.equals(cRec.searchPath)) {
                return cRec;
            }
        }
        return null;
    }

    public void writeTo(CMSOAPWriter wrt) {

        // Header children are written in a fixed order (build number, edition, archive version);
        // loadFrom reads them by name.
        wrt.element(TAG_CONTENT)
                .addDefaultNamespaces()
                .element("cmBuildNumber")
                .text(cmBuildVersion)
                .end()
                .element(("edition"))
                .text(edition.getName())
                .end()
          .element("archiveVersion")
                    .text(Integer.toString(this.archiveVersion)).end();


        // An empty list produces no element at all, which loadContentRecords treats the same as an
        // element without children.
        if (packages.size() != 0) {
            writeContentRecord(wrt, TAG_EXPORTEDPACKAGES, packages);
        }

        if (folders.size() != 0) {
            writeContentRecord(wrt, TAG_EXPORTEDFOLDERS, folders);
        }

        if (accounts.size() != 0) {
            writeContentRecord(wrt, TAG_EXPORTEDACCOUNTS, accounts);
        }

        if (plugins != null && plugins.size() != 0) {
            wrt.element( TAG_PLUGINS );
            for (Map.Entry<String, String> entry : plugins.entrySet()) {
                // Entries with a null version are skipped, so those plugins are gone after a write
                // and reload.
                if (entry.getValue() == null) {
                    continue;
                }
                wrt.element("item")
                    .element(TAG_PLUGINNAME).text(entry.getKey()).end()
                    .element(TAG_PLUGINVERSION).text(entry.getValue()).end()
                    .end();
            }
            wrt.end();
        }
        // Closes the content element opened at the top.
        wrt.end();
    }

    private void writeContentRecord(CMSOAPWriter wrt, String tag,
            ArrayList<DeploymentContent> content) {

        wrt.element(tag);
        for (DeploymentContent item : content) {
            // Each record is wrapped in an item element; DeploymentContent writes only its own
            // children.
            wrt.element("item");
            item.writeTo(wrt);
            wrt.end();
        }
        wrt.end();
    }

    /**
     * The archive version is checked before the build number, so an archive failing both reports
     * the archive-version error. Only packages and accounts are read back; exportedFolders is not
     * loaded.
     */
    public void loadFrom(InputStream is, CMObjectClasses classes) throws Exception {
        XMLDocParser parser = new XMLDocParser(true);
        XMLElement root;
        root = parser.readXML(is).getRootXMLElement();// content


        String value = root.getChildValueWithName("archiveVersion");
        setArchiveVersion(Integer.parseInt(value));

        value = root.getChildValueWithName("cmBuildNumber");
        setBuildVersion(parseVersion(value));

        value = root.getOptionalChildValueWithName("edition");
        setEdition(C8Edition.get(value));

        loadPlugins(root.getOptionalChildWithName(TAG_PLUGINS));

        XMLElement content = root.getOptionalChildWithName(TAG_EXPORTEDPACKAGES);
        loadContentRecords(content, classes, true);

        content = root.getOptionalChildWithName(TAG_EXPORTEDACCOUNTS);
        loadContentRecords(content, classes, false);
    }

    private void loadPlugins(XMLElement pluginsEl) throws CMException {
        if ( pluginsEl == null || !pluginsEl.hasChildren() ) return;
        // Created only when at least one item exists. A later item with the same plugin name
        // replaces the earlier version.
        this.plugins = new HashMap<String, String>(50);

        for ( XMLElement el: pluginsEl.getChildren() ) {
            String name = el.getChildValueWithName(TAG_PLUGINNAME);
            String version = el.getChildValueWithName(TAG_PLUGINVERSION);
            this.plugins.put(name, version);
       }
   }

    private void loadContentRecords(XMLElement root,
            CMObjectClasses classes, boolean isPackages) throws CMException {
        if (root == null || !root.hasChildren()) {
            return;
        }

        // isPackages picks the target list; records are appended to it, not replacing earlier
        // entries.
        ArrayList<DeploymentContent> list = isPackages ? packages : accounts;
        for (XMLElement el : root.getChildren()) {
            DeploymentContent cRec = new DeploymentContent();
            cRec.loadFrom(el, classes);
            list.add(cRec);
        }
    }

    private void setEdition(C8Edition edition) {

        if (edition == null) {
            edition = C8Edition.ENTERPRISE; // default when no edition is given
        }

        this.edition = edition;
    }

    private void setBuildVersion(CMBuildVersion cmVersion) throws CMException {
        if (cmVersion.compareTo(ARCHIVE_CUTOFF_VERSION) < 0) {
            throw new CMException("cmArchiveTooOld", new CMException.Parm(
                    "Store", ARCHIVE_CUTOFF_VERSION.toString()));
        }

        // The archive's build must not exceed this instance's own build. parseVersion maps
        // unparsable text to 999999.0.0.0, so an unreadable archive number is too new unless the
        // own number is also unreadable; then both compare equal and it passes, and so does any
        // readable archive number.
        if (cmVersion.compareTo(parseVersion(this.cmBuildVersion)) > 0) {
            throw new CMException("cmArchiveTooNew");
        }

        // Stores the parsed version's toString, not the raw text.
        this.cmBuildVersion = cmVersion.toString();
    }

    private void setArchiveVersion(int version) throws CMException {
        // With the default limit 7, version 8 throws too new, 3 throws too old, and 4 to 7 are
        // accepted. The too-old bound of 4 is checked only when the version differs from the
        // limit.
        if (version != this.archiveVersion) {
            if (version > this.archiveVersion) {
                throw new CMException("cmArchiveTooNew");
            }
            else if (version < 4) {
                throw new CMException("cmArchiveTooOld", new CMException.Parm(
                        "Store", ARCHIVE_CUTOFF_VERSION.toString()));
            }
        }
        this.archiveVersion = version;
    }

    private CMBuildVersion parseVersion(String s) {
        try {
            return new CMBuildVersion(s);
        }
        catch(Exception e){
            // Unparsable text becomes the very high version 999999.0.0.0 instead of failing.
            return new CMBuildVersion(999999,0,0,0);
        }
    }

}
