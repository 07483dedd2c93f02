/*
 * Converts an account's stored portal page XML into XML operation strings (cm:add and cm:update)
 * that recreate the page as pagelet objects. The constructor takes the page text and the account's
 * search path; execute builds the operations into commands, which getCommands returns. With a
 * page, three operations are produced in this order: an add of the My Folders and My Pagelets
 * folders, an add of every pagelet with its portlet instances, and an update of the account's
 * portalPages list; with no page only the account update is produced. Parsing uses a pooled SAX
 * parser with MyPageHandler, and a parse failure is kept in errorMessage. Calling execute again
 * appends a further set of operations.
 */
package com.norbevia.cm.plugin.cps.upgrade.baltic;

import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.Pagelet;
import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.PortletInstance;
import com.norbevia.cm.plugin.cps.upgrade.baltic.helper.XMLDecodeReader;
import com.norbevia.cm.plugin.cps.upgrade.baltic.sax.MyPageHandler;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UpgradePortalPage {

    /**
     * Serialised page definition from the account; null or empty means there is no page to
     * convert.
     */
    private String portalPage;

    /**
     * Search path of the owning account; every generated search path starts with it, and a null
     * value or one under /configuration suppresses owner elements.
     */
    private String accountPath;

    /**
     * Set only when parsing the page fails; null otherwise.
     */
    private String errorMessage;

    /**
     * Namespaces used in element and attribute names of the generated operations; nsXSI qualifies
     * every type attribute.
     */
    private static final Namespace nsCM = DocumentHelper.createNamespace("cm", "http://developer.norbevia.com/schemas/bibus/3/");

    private static final Namespace nsXSD = DocumentHelper.createNamespace("xsd", "http://www.w3.org/2001/XMLSchema");

    private static final Namespace nsSOAPENC = DocumentHelper.createNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");

    private static final Namespace nsXSI = DocumentHelper.createNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    /**
     * Operation strings in the order execute adds them; getCommands returns this same list, not a
     * copy.
     */
    private Collection<String> commands = new ArrayList<String>();

    public UpgradePortalPage(String portalPage, String accountPath) {
        this.portalPage = portalPage;
        this.accountPath = accountPath;
    }

    public void execute() {
        upgradePortalPage();
    }

    public Collection<String> getCommands() {
        return commands;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @SuppressWarnings("unchecked")
    private void upgradePortalPage() {
        // With no page, the account's portalPages is reset to just the public content and My
        // Folders entries, and no folders or pagelets are added.
        if (portalPage == null || portalPage.length() == 0) {
            Element updateOp = createPortalPagesUpdateOp(new ArrayList<Pagelet>());
            commands.add(updateOp.asXML());
        } else {
            Element folderAddOp = createFolderAddOp();

            // If parsing fails, pagelets is empty and errorMessage is set, yet all three
            // operations are still produced.
            Collection<Pagelet> pagelets = parseMyPage(portalPage);

            Element pageletAddOp = createPageletsAddOp(pagelets);

            Element updateOp = createPortalPagesUpdateOp(pagelets);

            // The folder operation comes first because it creates My Pagelets, the parent of the
            // pagelets added next, and the account update that refers to those pagelets comes
            // last.
            commands.add(folderAddOp.asXML());

            commands.add(pageletAddOp.asXML());

            commands.add(updateOp.asXML());
        }
    }

    // Builds a cm:add operation for the pagelets and their portlet instances.
    @SuppressWarnings("unchecked")
    private Element createPageletsAddOp(Collection<Pagelet> pagelets) {
        List<Element> items = new ArrayList<Element>();

        // Each pagelet is followed by its own portlet instances, so a pagelet always comes before
        // the instances whose searchPath points at it.
        Iterator<Pagelet> it = pagelets.iterator();
        while (it.hasNext()) {
            Pagelet pagelet = it.next();

            items.add(createPageletElement(pagelet));

            Iterator<PortletInstance> iter = pagelet.portletInstances().iterator();
            while (iter.hasNext()) {
                PortletInstance portletInstance = iter.next();
                items.add(createPortletInstanceElement(pagelet, portletInstance));
            }
        }

        return createAddOperation(items, "update");
    }

    /**
     * Builds a cm:portletInstance item placed under its pagelet, with optional context text,
     * optional deployment references, a one-item portlet array pointing at the portlet definition,
     * and an owner.
     */
    private Element createPortletInstanceElement(Pagelet pagelet, PortletInstance portletInstance) {
        Element portletInstanceElement = DocumentHelper.createElement("item");
        portletInstanceElement.addAttribute(new QName("type", nsXSI), "cm:portletInstance");
        addStringProp(portletInstanceElement, "defaultName", portletInstance.name());
        // Single quotes in the pagelet name are doubled so it stays inside the quoted predicate: a
        // name Sales'25 becomes pagelet[@name='Sales''25']. String.valueOf turns a null name into
        // the text null.
        addStringProp(portletInstanceElement, "searchPath", accountPath + "/folder[@name='My Folders']" + "/folder[@name='My Pagelets']"
                + "/pagelet[@name='" + String.valueOf(pagelet.name()).replace("'", "''") + "']");

        Element context = DocumentHelper.createElement("context");
        context.addAttribute(new QName("type", nsXSI), "cm:xmlEncodedXMLProp");
        portletInstanceElement.add(context);

        // The context property is always present, but it gets a value child only when the instance
        // has non-empty context text.
        if (portletInstance.getContext().length() != 0) {
            Element contextValue = DocumentHelper.createElement("value");
            contextValue.addAttribute(new QName("type", nsXSI), "cm:xmlEncodedXML");
            contextValue.setText(portletInstance.getContext());
            context.add(contextValue);
        }

        Element deploymentReferences = createDeploymentReferenceElement(portletInstance);
        if (deploymentReferences != null) {
            portletInstanceElement.add(deploymentReferences);
        }

        Element portlet = DocumentHelper.createElement("portlet");
        portlet.addAttribute(new QName("type", nsXSI), "cm:baseClassArrayProp");
        portletInstanceElement.add(portlet);

        Element portletValue = DocumentHelper.createElement("value");
        portletValue.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        portletValue.addAttribute(new QName("arrayType", nsSOAPENC), "cm:baseClass[]");
        portlet.add(portletValue);

        Element portletItem = DocumentHelper.createElement("item");
        portletItem.addAttribute(new QName("type", nsXSI), "cm:nil");
        addStringProp(portletItem, "searchPath", portletInstance.getPortletPath());
        portletValue.add(portletItem);

        addOwner(portletInstanceElement);
        return portletInstanceElement;
    }

    /**
     * Returns null when the instance has no deployment references, so the caller adds no element;
     * otherwise one item per map entry, in the map's iteration order.
     */
    private Element createDeploymentReferenceElement(PortletInstance portletInstance) {
        Element deploymentReferences = null;
        Map<String, String> deploymentReferencesMap = portletInstance.getDeploymentReferences();
        if (deploymentReferencesMap.size() > 0) {
            deploymentReferences = DocumentHelper.createElement("deploymentReferences");
            // The cm and xsd namespaces are declared here because the items below use cm: and xsd:
            // type values.
            deploymentReferences.add(nsCM);
            deploymentReferences.add(nsXSD);
            deploymentReferences.addAttribute(new QName("type", nsXSI), "cm:deploymentReferenceArrayProp");
            Element deploymentReferencesValue = deploymentReferences.addElement("value");
            deploymentReferencesValue.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
            deploymentReferencesValue.addAttribute(new QName("arrayType", nsSOAPENC), "cm:deploymentReference[]");

            for (Map.Entry<String, String> entry : deploymentReferencesMap.entrySet()) {
                addDeploymentReference(entry.getKey(), entry.getValue(), deploymentReferencesValue);
            }
        }
        return deploymentReferences;
    }

    /**
     * Each reference becomes an item whose name is a one-entry multilingual array with locale en
     * and the map key as its text, and whose objects array holds one item whose searchPath is the
     * map value.
     */
    private void addDeploymentReference(String propName, String propValue, Element deploymentReferencesValue) {
        Element item = deploymentReferencesValue.addElement("item");
        item.addAttribute(new QName("type", nsXSI), "cm:deploymentReference");
        Element name = item.addElement("name");
        name.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        name.addAttribute(new QName("arrayType", nsSOAPENC), "cm:multilingualToken[1]");
        Element multilingualItem = name.addElement("item");
        multilingualItem.addAttribute(new QName("type", nsXSI), "cm:multilingualToken");
        Element multilingualLocale = multilingualItem.addElement("locale");
        multilingualLocale.addAttribute(new QName("type", nsXSI), "xsd:string");
        multilingualLocale.addText("en");
        Element multilingualValue = multilingualItem.addElement("value");
        multilingualValue.addAttribute(new QName("type", nsXSI), "xsd:string");
        multilingualValue.addText(propName);
        Element objects = item.addElement("objects");
        objects.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        objects.addAttribute(new QName("arrayType", nsSOAPENC), "cm:baseClass[1]");
        Element objectsItem = objects.addElement("item");
        Element searchPath = objectsItem.addElement("searchPath");
        searchPath.addAttribute(new QName("type", nsXSI), "cm:stringProp");
        Element searchPathValue = searchPath.addElement("value");
        searchPathValue.addAttribute(new QName("type", nsXSI), "xsd:string");
        searchPathValue.addText(propValue);
    }

    // Builds a cm:pagelet item with its layout and owner.
    private Element createPageletElement(Pagelet pagelet) {
        Element pageletElement = DocumentHelper.createElement("item");
        pageletElement.addAttribute(new QName("type", nsXSI), "cm:pagelet");
        addStringProp(pageletElement, "defaultName", pagelet.name());
        // The pagelet's searchPath is the My Pagelets folder it is added to, not a path to the
        // pagelet itself.
        addStringProp(pageletElement, "searchPath", accountPath + "/folder[@name='My Folders']" + "/folder[@name='My Pagelets']");

        Element layout = DocumentHelper.createElement("layout");
        layout.addAttribute(new QName("type", nsXSI), "cm:xmlEncodedXMLProp");
        pageletElement.add(layout);

        Element value = DocumentHelper.createElement("value");
        value.addAttribute(new QName("type", nsXSI), "cm:xmlEncodedXML");
        // Layout is set as element text, so dom4j escapes any markup in it when the operation is
        // serialised.
        value.setText(pagelet.getLayout());
        layout.add(value);

        addOwner(pageletElement);
        return pageletElement;

    }

    /**
     * Reads the page through XMLDecodeReader, which wraps the string reader, with a parser taken
     * from the CMXMLUtils pool; the handler receives the parser in its constructor and is also set
     * as its content handler. On SAXException or IOException the message is stored and an empty
     * list is returned.
     */
    private Collection<Pagelet> parseMyPage(String portalPage) {
        try {
            XMLReader parser = CMXMLUtils.getSAXParserFromPool();
            MyPageHandler handler = new MyPageHandler(parser);
            parser.setContentHandler(handler);
            Reader portalPageReader = new XMLDecodeReader(new StringReader(portalPage));
            InputSource inputSource = new InputSource(portalPageReader);
            parser.parse(inputSource);

            return handler.getPagelets();
        } catch (SAXException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        return new ArrayList<Pagelet>();
    }

    // Builds a cm:update operation that sets the account's portal pages and clears its portal page.
    @SuppressWarnings("unchecked")
    private Element createPortalPagesUpdateOp(Collection<Pagelet> pagelets) {
        List<Element> items = new ArrayList<Element>();

        Element account = DocumentHelper.createElement("item");
        account.addAttribute(new QName("type", nsXSI), "cm:account");
        // The account is addressed by its search path, and the update sets portalPages and
        // portalPage on it.
        addStringProp(account, "searchPath", accountPath);
        items.add(account);

        Element portalPages = DocumentHelper.createElement("portalPages");
        portalPages.addAttribute(new QName("type", nsXSI), "cm:baseClassArrayProp");

        Element portalPagesValue = DocumentHelper.createElement("value");
        portalPagesValue.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        portalPagesValue.addAttribute(new QName("arrayType", nsSOAPENC), "cm:baseClass[]");
        portalPages.add(portalPagesValue);

        // The list always starts with the public content root and the account's My Folders, then
        // one entry per pagelet in parse order; two pagelets give four entries.
        Element publicFolders = DocumentHelper.createElement("item");
        publicFolders.addAttribute(new QName("type", nsXSI), "cm:nil");
        addStringProp(publicFolders, "searchPath", "/content");
        portalPagesValue.add(publicFolders);

        Element myFolders = DocumentHelper.createElement("item");
        myFolders.addAttribute(new QName("type", nsXSI), "cm:nil");
        addStringProp(myFolders, "searchPath", accountPath + "/folder[@name='My Folders']");
        portalPagesValue.add(myFolders);

        Iterator<Pagelet> it = pagelets.iterator();
        while (it.hasNext()) {
            Pagelet pagelet = it.next();

            Element item = DocumentHelper.createElement("item");
            item.addAttribute(new QName("type", nsXSI), "cm:nil");
            addStringProp(item, "searchPath", accountPath + "/folder[@name='My Folders']" + "/folder[@name='My Pagelets']" + "/pagelet[@name='"
                    + String.valueOf(pagelet.name()).replace("'", "''") + "']");
            portalPagesValue.add(item);
        }

        account.add(portalPages);

        // An empty value is written here so no page content remains on the account after
        // conversion.
        Element portalPage = DocumentHelper.createElement("portalPage");
        portalPage.addAttribute(new QName("type", nsXSI), "cm:anyTypeProp");
        Element portalPageValue = DocumentHelper.createElement("value");
        portalPageValue.addAttribute(new QName("type", nsXSI), "xsi:string");
        portalPage.add(portalPageValue);
        account.add(portalPage);

        return createUpdateOperation(items, "update");
    }

    // Wraps the items in a cm:update operation with the given update action.
    @SuppressWarnings("unchecked")
    private Element createUpdateOperation(List<Element> items, String updateOption) {
        // The objects array holds the items in list order; the options block with updateAction is
        // added only when updateOption is not null.
        Element updateOp = DocumentHelper.createElement(new QName("update", nsCM));
        updateOp.add(nsXSD);
        updateOp.add(nsSOAPENC);

        Element objects = DocumentHelper.createElement("objects");
        objects.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        objects.addAttribute(new QName("arrayType", nsSOAPENC), "cm:baseClass[]");
        updateOp.add(objects);

        if (updateOption != null) {
            Element options = DocumentHelper.createElement("options");
            options.addAttribute(new QName("type", nsXSI), "cm:addOptions");
            updateOp.add(options);

            Element updateAction = DocumentHelper.createElement("updateAction");
            updateAction.addAttribute(new QName("type", nsXSI), "cm:updateActionEnum");
            updateAction.setText(updateOption);
            options.add(updateAction);
        }

        Iterator<Element> it = items.iterator();
        while (it.hasNext()) {
            objects.add(it.next());
        }

        return updateOp;
    }

    // Builds a cm:add operation for the 'My Folders' and 'My Pagelets' folders.
    @SuppressWarnings("unchecked")
    private Element createFolderAddOp() {
        List<Element> items = new ArrayList<Element>();

        // Each folder has a nameID and a searchPath naming its parent: My Folders goes under the
        // account, and My Pagelets under My Folders, which is listed before it in the same
        // operation.
        Element myFolders = DocumentHelper.createElement("item");
        myFolders.addAttribute(new QName("type", nsXSI), "cm:folder");
        addStringProp(myFolders, "nameID", "cmInitMyFolders");
        addStringProp(myFolders, "searchPath", accountPath);
        items.add(myFolders);
        addOwner(myFolders);

        Element myPagelets = DocumentHelper.createElement("item");
        myPagelets.addAttribute(new QName("type", nsXSI), "cm:folder");
        addStringProp(myPagelets, "nameID", "cmInitMyPagelets");
        addStringProp(myPagelets, "searchPath", accountPath + "/folder[@name='My Folders']");
        items.add(myPagelets);
        addOwner(myPagelets);

        return createAddOperation(items, "update");
    }

    /**
     * Appends a propName element typed cm:stringProp with a value child holding propValue as text.
     */
    private void addStringProp(Element item, String propName, String propValue) {
        Element prop = DocumentHelper.createElement(propName);
        prop.addAttribute(new QName("type", nsXSI), "cm:stringProp");
        item.add(prop);
        Element value = DocumentHelper.createElement("value");
        value.addAttribute(new QName("type", nsXSI), "xsi:string");
        value.setText(propValue);
        prop.add(value);
    }

    /**
     * Same layout as createUpdateOperation, but the root element is cm:add; the items end up in
     * the objects array in list order.
     */
    @SuppressWarnings("unchecked")
    private Element createAddOperation(List<Element> items, String addOption) {
        Element addOp = DocumentHelper.createElement(new QName("add", nsCM));
        addOp.add(nsXSD);
        addOp.add(nsSOAPENC);

        Element objects = DocumentHelper.createElement("objects");
        objects.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        objects.addAttribute(new QName("arrayType", nsSOAPENC), "cm:baseClass[]");
        addOp.add(objects);

        if (addOption != null) {
            Element options = DocumentHelper.createElement("options");
            options.addAttribute(new QName("type", nsXSI), "cm:addOptions");
            addOp.add(options);

            Element updateAction = DocumentHelper.createElement("updateAction");
            updateAction.addAttribute(new QName("type", nsXSI), "cm:updateActionEnum");
            updateAction.setText(addOption);
            options.add(updateAction);
        }

        Iterator<Element> it = items.iterator();
        while (it.hasNext()) {
            objects.add(it.next());
        }

        return addOp;
    }

    /**
     * Adds an owner array with one entry naming the account; when accountPath is null or starts
     * with /configuration, no owner element is written.
     */
    private void addOwner(Element element) {
        if (accountPath == null || accountPath.startsWith("/configuration")) {
            return;
        }

        Element owner = DocumentHelper.createElement("owner");
        owner.addAttribute(new QName("type", nsXSI), "cm:baseClassArrayProp");

        Element ownerValue = DocumentHelper.createElement("value");
        ownerValue.addAttribute(new QName("type", nsXSI), "SOAP-ENC:Array");
        ownerValue.addAttribute(new QName("arrayType", nsSOAPENC), "cm:baseClass[]");
        owner.add(ownerValue);

        Element item = DocumentHelper.createElement("item");
        item.addAttribute(new QName("type", nsXSI), "cm:nil");
        addStringProp(item, "searchPath", accountPath);
        ownerValue.add(item);

        element.add(owner);
    }
}
