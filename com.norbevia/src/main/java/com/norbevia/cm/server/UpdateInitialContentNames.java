/*
 * Adds localized names and descriptions for a requested list of content locales to objects that
 * the initial-content scripts created in the content store. The locales come either from a
 * comma-separated setting or from an XML file in the configuration directory, which is deleted
 * once it has been read. update first validates the locales in mapLocales. It then reads the
 * scripts in getInitialObjects to collect parent paths and child entries, and updateObjects finds
 * each object and fills in its missing locale strings. Errors are collected in a list that is
 * created on first use rather than thrown, and formatMessages turns them into one CMException at
 * the end.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMLocaleUtils;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cmutils.path.SearchPathEncoder;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpdateInitialContentNames {
    /**
     * One object from an init script: its class name with any prefix before ':' removed, plus the
     * resource IDs of its name and of its description, which is null when the script gives none.
     */
    static class Entry {
        String className;

        String nameID;

        String descriptionID;

        public Entry(String cls, String name, String descr) {
            className = cls;
            nameID = name;
            descriptionID = descr;
        }
    }

    /**
     * A parent search path together with the objects a script adds under it;
     * getInitialObjectsFromDocument keeps only requests that have at least one child.
     */
    static class AddRequest {
        String parentPath;

        ArrayList<Entry> children;

        AddRequest(String parent) {
            parentPath = parent;
            children = new ArrayList<>();
        }
    }

    /**
     * Resolved under /WEB-INF/cm/ by getInitialObjects; a script that is missing or fails to parse
     * is recorded as cmNoConfigScript, and the remaining scripts are still read.
     */
    private static final String INIT_SCRIPTS[] = { "CMCreateBaseObjectsScript.xml",
                                                   "initialContent/001.CMCreateWSRPObjects.xml",
                                                   "initialContent/002.CMCreatePageletObjects.xml",
                                                   "initialContent/004.CMCreateUserInterfaceProfiles.xml",
                                                            };

    /**
     * Looked up in the configuration directory by loadLocales(IConfiguration); its root must
     * contain a locales element whose child elements each hold one locale name.
     */
    private static final String CONFIG_SCRIPT = "updateInitialContentNames.xml";
    
    private Locale defaultLocale;

    /**
     * Parallel to jdkLocales: index i in both lists is the same requested locale, which addLocales
     * relies on to pair a store locale with the JDK locale used to look up the text.
     */
    private ArrayList<CMStringLocale>        cmLocales;

    private ArrayList<Locale>                jdkLocales;

    /**
     * Every locale that has resource files, parsed to JDK locales; buildUpdatePath matches an
     * object whose name is in any of these locales.
     */
    private ArrayList<Locale>                initLocales;

    /**
     * Stays null until the first error; formatMessages and mapLocales both read null as "no
     * errors".
     */
    private ArrayList<CMException>           errors;
    
    private CMStore                     store;
    
    /**
     * Taken from the store in update; updateObject locks each object path, and releaseLocks frees
     * the locks after every lookup and update.
     */
    private ICMLockManager        lockMgr;

    
    /**
     * Update the names and descriptions of "content" objects in the content
     * store, applying the locales using the update adv setting.
     * @param store the ContentStore
     * @param advSetting the Adv setting with the list of locales
     * @return a CMException. If no errors, return with ErrorLevel == 20000
     */
    public static CMException execute(CMStore store, String advSetting) {
        UpdateInitialContentNames update = new UpdateInitialContentNames();
        List<String> locales = update.loadLocales(advSetting);
        // update returns null when the setting yields no locales, so in that case callers get null
        // rather than the success exception.
        return update.update(store, locales);
    }

    public static CMException execute(CMStore store) {
        UpdateInitialContentNames update = new UpdateInitialContentNames();
        // Takes the locales from the configuration-directory file; without the file the list is
        // empty and the result is null.
        List<String> locales = update.loadLocales(ConfigurationFactory.getConfig());
        return update.update(store, locales);
    }
    
    /**
     * With no errors, returns a success exception with ErrorLevel 20000. Otherwise each error
     * message is appended with a leading space, so errors A and B give the messages parameter " A
     * B".
     */
    public CMException formatMessages() {
        if(errors == null) {
            CMException e = new CMException("cmUpdateInitialContentNamesSucceeded");
            e.ErrorLevel = 20000;
            return e;
        }
        StringBuilder buf = new StringBuilder();
        for (CMException e : errors) {
            buf.append(" ");
            buf.append(e.getMessage(null));
        }
        return new CMException("cmUpdateInitialContentNamesMessages",
                                          new CMException.Parm("messages", buf.toString()));
    }
    
    /**
     * A missing file gives an empty list and records no error.
     */
    public List<String> loadLocales(IConfiguration config) {
        String fileName = config.getConfigurationDirectory() + File.separator + CONFIG_SCRIPT;
        File file = new File(fileName);
        if (!file.exists()) {
            return Collections.emptyList();
        }
        List<String> locales = Collections.emptyList();
        
        // If reading or parsing fails, locales stays empty and cmBadConfigFile is recorded; the
        // file is deleted only after a successful read.
        try {
            FileInputStream is = new FileInputStream(file);
            locales = loadConfigFromStream(is);
            is.close();
            // remove the file
            file.delete();
        } catch (Exception e) {
           addError("cmBadConfigFile", new CMException.Parm("File", CONFIG_SCRIPT));
        }
        return locales;
    }
    
    /**
     * A null setting gives an empty list, which makes update return without touching the store.
     */
    public List<String> loadLocales(String advSetting) {
        if (advSetting == null) {
            return Collections.emptyList();
        }
        return CMStringUtils.split(advSetting, ',', true);
    }
    
    /**
     * An empty list returns null before any field is set. All requested locales must map
     * successfully before any object is read; if even one is rejected, nothing is updated and only
     * the errors are reported.
     */
    public CMException update(CMStore store, List<String> locales) {
        if(locales.size()==0) {
            return null;
        }
        this.store = store;
        lockMgr = store.getLockManager();
        // The server locale is used to resolve msgId parts of parent paths and the object names
        // shown in error messages.
        defaultLocale = ConfigurationFactory.getConfig().getServerLocale().toLocale();

        if(mapLocales(locales)) {
            ArrayList<AddRequest> requests = getInitialObjects();
            updateObjects(requests);
        }
        
        return formatMessages();
    }

    /**
     * Reads only the first locales element under the root and trims each child's text. For
     * example, <x><locales><l> fr </l><l>de</l></locales></x> gives [fr, de]; with no locales
     * element the list is empty.
     */
    protected ArrayList<String> loadConfigFromStream(InputStream is) throws DocumentException {
        SAXReader reader = new SAXReader();
        Element root = reader.read(is).getRootElement().element("locales");
        ArrayList<String> result = new ArrayList<>();
        if (root != null) {
            for (Element el : root.elements()) {
                result.add(el.getText().trim());
            }
        }
        return result;
    }

    /**
     * Each name is normalized, validated as a content locale and looked up as a store locale. An
     * exception in these steps is swallowed and counts as an invalid locale (cmBadContentLocale).
     * A valid locale must also be one of the init locales, or cmErrMissingResourceFiles is
     * recorded.
     */
    protected boolean mapLocales(List<String> locales) {
        ArrayList<String> initLocales = CMLocaleUtils.getInitLocales();
        cmLocales= new ArrayList<>();
        jdkLocales = new ArrayList<>();
        IConfiguration config = ConfigurationFactory.getConfig();
        for(String localeName : locales) {
            CMStringLocale cmLocale = null;
            try {
                String localeID = config.normalizeLocale(localeName);
                if (config.validateContentLocale(localeID)) {
                    cmLocale = CMDbStoreStringLocales.findLocale(localeID);
                }
            } catch (Exception e) {
                
            }
            if(cmLocale == null) {
                addError("cmBadContentLocale", new CMException.Parm("Locale", localeName));
            } else {
                if(!initLocales.contains(cmLocale.getLocaleID())) {
                    addError("cmErrMissingResourceFiles", new CMException.Parm("Locale", localeName));
                } else {
                    Locale locale = CMLocaleUtils.parseLocale(cmLocale.getLocaleID());
                    cmLocales.add(cmLocale);
                    jdkLocales.add(locale);
                }
            }
        }
        // Any recorded error, including one left by loadLocales, clears both lists and returns
        // false, so no object is updated.
        if(errors != null) {
            cmLocales.clear();
            jdkLocales.clear();
            return false;
        }
        // Fills the field, not the local list of the same name; buildUpdatePath reads this field.
        this.initLocales = new ArrayList<>(initLocales.size());
        for(String locale : initLocales) {
            this.initLocales.add(CMLocaleUtils.parseLocale(locale));
        }
        return true;
    }
    
    /**
     * For more than one child, resolveParent runs the search once and turns the single match into
     * a store-ID path; a single child uses the search path as is. A parent that fails to parse or
     * does not resolve to exactly one object records cmExportObjectNotFound, and its children are
     * skipped.
     */
    private void updateObjects(ArrayList<AddRequest> requests) {
        for(AddRequest request : requests) {
            CMStoreXPath parentPath = null;
            if(request.children.size() > 1) {
                parentPath = resolveParent(request.parentPath);
            } else {
                try {
                    parentPath = new CMStoreXPath(request.parentPath);
                } catch(CMStoreParseException cme) {
                    
                }
            }
            if(parentPath==null) {
                addError("cmExportObjectNotFound", new CMException.Parm("Path", request.parentPath));
            } else {
                for(Entry object : request.children) {
                    if(!updateObject(parentPath, object)) {
                        // The reported path uses the object's server-locale name, built by
                        // buildObjectPath.
                        addError("cmUpdateFailed1", new CMException.Parm("path", buildObjectPath(request.parentPath, object)));
                    }
                }
            }
        }
    }
    
    /**
     * Builds the search path of an object in the server locale, used for error messages.
     */
    private String buildObjectPath(String parent, Entry object) {
        // For parent "/content", class "folder" and name X, this gives /content/folder[@name='X'];
        // for parent "/" no extra slash is added, giving /folder[@name='X'].
        String name = mapResourceId(object.nameID, defaultLocale);
        StringBuilder buf = new StringBuilder(64);
        buf.append(parent);
        if(!parent.equals("/")) {
            buf.append("/");
        }
        buf.append(object.className);
        buf.append("[@name='");
        buf.append(SearchPathEncoder.signleQuoteString(name));
        buf.append("']");
        return buf.toString();
        
    }

    /**
     * No match returns true because there is nothing to update. A single match gets its missing
     * locale strings added and is written in its own transaction. Several matches, an unparsable
     * path or any CMException return false. The finally block releases the results, rolls back any
     * open transaction and frees the locks on every path.
     */
    private boolean updateObject(CMStoreXPath parentPath, Entry object) {
        CMStoreQueryResults rs = null;
        ArrayList<CMProperty> lprops = new ArrayList<>(2);
        ArrayList<Object> lvalues = new ArrayList<>(2);
        lprops.add(CMProperty.NAME);
        if(object.descriptionID != null) {
            lprops.add(CMProperty.DESCRIPTION);
        }
        CMProperty[] props = lprops.toArray(new CMProperty[lprops.size()]);
        CMStoreXPath path = null;
        try {
            path = buildUpdatePath(parentPath, object);
            if(path==null) {
                return false;
            }
            lockMgr.requestLocks(path);
            rs = store.executeQuery(path,props,null,CMStore.OP_UPDATE,CMStore.PERM_ADMINQUERY,null);
            if(rs.next()) {
                // Value index 0 is NAME and index 1 is DESCRIPTION, matching the order of props.
                CMDbStoreLocalizedStringArray value = (CMDbStoreLocalizedStringArray)rs.getValue(0);
                addLocales(value, object.nameID);
                lvalues.add(value);
                if(object.descriptionID != null) {
                    value = (CMDbStoreLocalizedStringArray)rs.getValue(1);
                    // A null description is still added to lvalues, so that values stay aligned
                    // with lprops.
                    if(value != null) {
                        addLocales(value, object.descriptionID);
                    }
                    lvalues.add(value);
                }
                // A second row means the name is ambiguous; reset rewinds the cursor so that
                // update writes the single row that was read.
                if(!rs.next()) {
                    rs.reset();
                    store.beginTransaction();
                    store.update(rs,lprops,lvalues);
                    store.commitTransaction();
                } else {
                    // too many objects
                    return false;
                }
            } else {
                return true;
            }
        } catch(CMException cme) {
            return false;
        } finally {
            CMQueryUtils.safeQueryResultsRelease(rs);
            try {
                store.rollbackOpenTransaction();
            } catch(CMException cme) {
            }
            releaseLocks();
        }
        return true;
    }

    /**
     * Adds a string only for requested locales that are missing from value, using resourceID's
     * text in the matching JDK locale; strings that already exist are kept.
     */
    private void addLocales(CMDbStoreLocalizedStringArray value, String resourceID) {
        for(int i =0; i<cmLocales.size(); i++) {
            CMLocalizedString lstring = value.get(cmLocales.get(i));
            if(lstring == null) {
                String newString = mapResourceId(resourceID, jdkLocales.get(i));
                lstring = new CMDbStoreLocalizedString(cmLocales.get(i), newString);
                value.add(lstring);
            }
        }
    }

    protected CMStoreXPath buildUpdatePath(CMStoreXPath parentPath, Entry object) {
        StringBuilder buf = new StringBuilder();
        buf.append(object.className);
        String sep = "[";
        for(Locale locale: initLocales) {
            String name = mapResourceId(object.nameID, locale);
            buf.append(sep);
            buf.append("@name='");
            buf.append(SearchPathEncoder.signleQuoteString(name));
            buf.append("'");
            sep=" or ";
        }
        buf.append("]");
        try {
            CMStoreXPath path = new CMStoreXPath(parentPath, buf.toString(),false);
            path.setLockManagerUsageFlag(13);
            return path;
        } catch (CMStoreParseException e) {
           return null;
        }
    }

    
    /**
     * An error while releasing is ignored, so it cannot replace the caller's result or add to the
     * collected errors.
     */
    private void releaseLocks() {
        try {
            lockMgr.releaseLocks();
        } catch(CMException e) {
            ;
        }
    }


    /**
     * Returns a path built from the internal store ID only when the search matches exactly one
     * object. No match, several matches or a CMException give null, and locks are released in
     * every case.
     */
    private CMStoreXPath resolveParent(String path) {
        CMStoreQueryResults rs = null;
        try {
            rs = store.executeQuery(path,null,null, 0,
                    8704, null);
            if(rs.next()) {
                int cmid = rs.getObjectID();
                InternalStoreId storeID = store.getInternalStoreId(cmid);
                if(!rs.next()) {
                    return CMStoreXPath.fromStoreID(storeID.stringValue());
                }
            }
            return null;
        } catch(CMException e) {
            return null;
        } finally {
            CMQueryUtils.safeQueryResultsRelease(rs);
            releaseLocks();
        }
    }

    /**
     * Collects the add requests from every readable script, in INIT_SCRIPTS order.
     */
    protected ArrayList<AddRequest> getInitialObjects() {
        ArrayList<AddRequest> result = new ArrayList<>();
        SAXReader reader = new SAXReader();
        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        for(String script: INIT_SCRIPTS) {
            InputStream is = resourceLoader.getResourceInputStream("/WEB-INF/cm/" + script);
            Element root = null;
            if (is != null) {
                try {
                    root = reader.read(is).getRootElement();
                } catch (Exception e) {
                   ;
                }
            }
            if (root == null) {
                addError("cmNoConfigScript", new CMException.Parm("Resource", script));
            } else {
                result.addAll(getInitialObjectsFromDocument(root));
            }
        }
        return result;
    }
    
    /**
     * Creates the list on first use, which is what makes a non-null errors mean failure.
     */
    private void addError(CMException e) {
        if(errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(e);
    }
        
    private void addError(String id, CMException.Parm param) {
        addError(new CMException(id, param));
    }

    /**
     * Selects each request under an add element in the document's Body, matching by local name so
     * that any namespace prefix is accepted. Requests without a search element, objects without a
     * nameID or type, and requests left with no objects are all skipped.
     */
    protected ArrayList<AddRequest> getInitialObjectsFromDocument(Element root) {
        ArrayList<AddRequest> result = new ArrayList<> ();
        List<Element> addRequests = XMLUtils.selectNodes(root, "/*/*[local-name()=\"Body\"]/*[local-name()=\"add\"]/requests/*");
        for(Element addRequest : addRequests) {
            String parent = getParentPath(addRequest);
            if(parent == null) {
                continue;
            }
            AddRequest request = new AddRequest(parent);
            for(Element object : elements(addRequest.element("objects"), null)) {
                String nameID = getProperty(object, "nameID");
                if(nameID != null) {
                    String descriptionId = getProperty(object, "descriptionID");
                    String cls = getEntryType(object);
                    if(cls != null) {
                        request.children.add(new Entry(cls, nameID, descriptionId));
                    }
                }
            }
            if(!request.children.isEmpty()) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * "cm:folder" becomes "folder"; a type without a colon is returned unchanged, and a missing
     * attribute gives null.
     */
    private String getEntryType(Element el) {
        String type = el.attributeValue("type");
        if(type != null) {
            int idx = type.indexOf(':');
            if(idx != -1) {
                type = type.substring(idx + 1);
            }
        }
        return type;
    }

    /**
     * A text-only search element is used as is. Otherwise the mlValue children are joined in
     * order: those with a msgId contribute that message in the server locale, and the others
     * contribute their literal text.
     */
    private String getParentPath(Element addRequest) {
        Element search = addRequest.element("search");
        if(search == null) {
            return null;
        }
        if(search.isTextOnly()) {
            return search.getText();
        }
        StringBuilder buf = new StringBuilder();
        for(Element mlValue : elements(search, "mlValue")) {
            String msgId = mlValue.attributeValue("msgId");
            if(msgId != null) {
                buf.append(mapResourceId(msgId, defaultLocale));
            } else {
                buf.append(mlValue.getText());
            }
        }
        return buf.toString();
    }

    /**
     * Returns the text of the value child of the named child element, or null when that named
     * child is absent.
     */
    private String getProperty(Element el, String name) {
        Element prop = el.element(name);
        if(prop != null) {
            return prop.element("value").getText();
        } else {
            return null;
        }
    }

    /**
     * A null name selects all child elements.
     */
    private List<Element> elements(Element el, String name) {
        return name==null? el.elements(): el.elements(name);
    }
    
    /**
     * Every resource lookup goes through here: names in update paths, parent path parts,
     * error-message paths and new locale strings.
     */
    protected String mapResourceId(String id, Locale locale) {
        return CMError.getRLMessage(id, locale);
    }
}
