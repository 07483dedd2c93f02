/*
 * Stand-in for the maker's configuration API (com.norbevia.cclcfgapi): the configuration of this
 * installation, read from the files the configuration tool writes.
 *
 * The install root is the system property cm.home (bin folder <cm.home>/bin); without it the
 * working directory is taken as the bin folder. Files:
 *  - <install>/configuration/cogstartup.xml: root crn:parameters in namespace
 *    http://developer.norbevia.com/schemas/crconfig/1/, children
 *    <crn:parameter name="N" [opaque="true"] [disabled="true"]><crn:value [xsi:type=".."]
 *    [encrypted="true"]>text | <crn:item>..</crn:item>* | nested crn:parameter and
 *    <crn:instances name="I"><crn:instance name=".." class="C">crn:parameter*</crn:instance>
 *    </crn:instances></crn:value></crn:parameter>. Encrypted texts are Base64 of data encrypted by
 *    the crypto library's EncryptingSession (UTF-8), and are decrypted when the file is loaded; a
 *    value that cannot be decrypted fails only when it is read. A value of xsi:type cfg:filePath
 *    is read as its effective path.
 *  - <install>/configuration/coglocale.xml: any root; children named after the lists and maps
 *    (supportedContentLocales, supportedProductLocales, supportedCurrencies, supportedFonts with
 *    entries <x id=".."/>; productLocaleMap, contentLocaleMap, normalizationLocaleMap, fontsMap with
 *    entries <x key=".." value=".."/>). A map key may end in '*' to match every locale it begins.
 */
package com.norbevia.cclcfgapi;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.EncryptingSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

class CCLConfiguration implements ICCLConfiguration {

	static final String INSTALL_ROOT_PROPERTY = "cm.home";
	static final String CRN_NS = "http://developer.norbevia.com/schemas/crconfig/1/";

	private static final String STARTUP_FILE = "../configuration/cogstartup.xml";
	private static final String LOCALE_FILE = "../configuration/coglocale.xml";

	private Element parameters;
	private Element locales;
	private final Map<Element, CCLConfigurationException> undecryptable = new IdentityHashMap<Element, CCLConfigurationException>();

	public synchronized void init() throws CCLConfigurationException {
		Element root = read(new File(resolveEffectivePath(STARTUP_FILE)));
		if (!"parameters".equals(root.getName()) || !CRN_NS.equals(root.getNamespaceURI())) {
			throw new CCLConfigurationException("The configuration file " + resolveEffectivePath(STARTUP_FILE)
					+ " has no crn:parameters root element");
		}
		undecryptable.clear();
		parameters = root;
		File localeFile = new File(resolveEffectivePath(LOCALE_FILE));
		locales = localeFile.exists() ? read(localeFile) : null;
		decryptValues(root);
	}

	private static Element read(File file) throws CCLConfigurationException {
		if (!file.exists()) {
			throw new CCLConfigurationException("The configuration file " + file + " does not exist");
		}
		try {
			return new SAXReader().read(file).getRootElement();
		} catch (DocumentException e) {
			throw new CCLConfigurationException("The configuration file " + file + " cannot be read", e);
		}
	}

	private synchronized Element parameters() throws CCLConfigurationException {
		if (parameters == null) {
			init();
		}
		return parameters;
	}

	private Element locales() throws CCLConfigurationException {
		parameters();
		if (locales == null) {
			throw new CCLConfigurationException("The locale configuration " + resolveEffectivePath(LOCALE_FILE)
					+ " does not exist");
		}
		return locales;
	}

	/**
	 * Replaces every text under a value marked encrypted="true" by its clear text.
	 */
	private void decryptValues(Element element) {
		for (Element child : element.elements()) {
			if ("value".equals(child.getName()) && "true".equals(child.attributeValue("encrypted"))) {
				decryptTexts(child);
				child.remove(child.attribute("encrypted"));
			} else {
				decryptValues(child);
			}
		}
	}

	private void decryptTexts(Element element) {
		List<Element> children = element.elements();
		if (!children.isEmpty()) {
			for (Element child : children) {
				decryptTexts(child);
			}
			return;
		}
		String text = element.getTextTrim();
		if (text.length() == 0) {
			return;
		}
		String clear;
		try {
			EncryptingSession session = new CAMFactory().createEncryptingSession();
			clear = new String(session.decryptData(base64.decode(0, text)), StandardCharsets.UTF_8);
		} catch (CAMCryptoException e) {
			undecryptable.put(element, new CCLConfigurationException("An encrypted value of " + describe(element) + " cannot be decrypted", e));
			return;
		} catch (IllegalArgumentException e) {
			undecryptable.put(element, new CCLConfigurationException("An encrypted value of " + describe(element) + " is not Base64", e));
			return;
		}
		element.setText("");
		if (clear.startsWith("<")) {
			try {
				element.add(DocumentHelper.parseText(clear).getRootElement().createCopy());
				return;
			} catch (DocumentException e) {
				// not XML: kept as text
			}
		}
		element.setText(clear);
	}

	private static String describe(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			if ("parameter".equals(e.getName()) && e.attributeValue("name") != null) {
				return "parameter " + e.attributeValue("name");
			}
		}
		return element.getPath();
	}

	/**
	 * The value element of the first enabled parameter of that name: top-level parameters first,
	 * then those nested in the values of opaque groups, level by level.
	 */
	private Element findValue(String name) throws CCLConfigurationException {
		List<Element> level = parameterChildren(parameters());
		while (!level.isEmpty()) {
			List<Element> next = new ArrayList<Element>();
			for (Element parameter : level) {
				Element value = parameter.element("value");
				if (name.equals(parameter.attributeValue("name"))) {
					return value;
				}
				if (value != null) {
					next.addAll(parameterChildren(value));
				}
			}
			level = next;
		}
		return null;
	}

	private static List<Element> parameterChildren(Element parent) {
		List<Element> result = new ArrayList<Element>();
		for (Element child : parent.elements("parameter")) {
			if (!"true".equalsIgnoreCase(child.attributeValue("disabled"))) {
				result.add(child);
			}
		}
		return result;
	}

	public String getValue(String path, boolean required) throws CCLConfigurationException {
		Element value = getValueElement(path, required);
		if (value == null) {
			return null;
		}
		if (!value.elements().isEmpty()) {
			return value.asXML();
		}
		// a value typed as a file path is given as the effective path
		return String.valueOf(value.attributeValue("type")).endsWith("filePath") ? resolveEffectivePath(value.getTextTrim()) : value.getText();
	}

	public Element getValueElement(String path, boolean required) throws CCLConfigurationException {
		Element value = findValue(path);
		if (value == null && required) {
			throw new CCLConfigurationException("The configuration has no value for '" + path + "'");
		}
		for (Map.Entry<Element, CCLConfigurationException> failed : undecryptable.entrySet()) {
			for (Element e = failed.getKey(); e != null; e = e.getParent()) {
				if (e == value) {
					throw failed.getValue();
				}
			}
		}
		return value;
	}

	public String export() throws CCLConfigurationException {
		Element export = DocumentHelper.createElement("configuration");
		Set<String> names = new HashSet<String>();
		for (Element list : locales().elements()) {
			Element value = export.addElement(list.getName()).addElement("value");
			names.add(list.getName());
			for (Element entry : list.elements()) {
				Element item = value.addElement("item");
				if (entry.attributeValue("key") != null) {
					item.addElement("key").setText(entry.attributeValue("key"));
					item.addElement("value").setText(entry.attributeValue("value", ""));
				} else {
					item.setText(entry.attributeValue("id", entry.getTextTrim()));
				}
			}
		}
		for (Element parameter : parameterChildren(parameters())) {
			String name = parameter.attributeValue("name");
			Element value = parameter.element("value");
			if (name == null || value == null || !names.add(name)) {
				continue;
			}
			Element copy = export.addElement(name).addElement("value");
			if (value.elements().isEmpty()) {
				copy.setText(value.getText());
			} else {
				for (Element child : value.elements()) {
					copy.add(child.createCopy());
				}
			}
		}
		return export.asXML();
	}

	public String resolveEffectivePath(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.isAbsolute()) {
			String home = System.getProperty(INSTALL_ROOT_PROPERTY);
			File bin = (home != null) ? new File(home, "bin") : new File(System.getProperty("user.dir"));
			file = new File(bin.getAbsoluteFile(), path);
		}
		return file.toPath().normalize().toString();
	}

	public boolean isInternalSSL() throws CCLConfigurationException {
		String dispatcher = getValue("internalDispatcher", false);
		return dispatcher != null && dispatcher.trim().toLowerCase(Locale.ROOT).startsWith("https:");
	}

	/**
	 * Lower case with '-' between the parts ("en_US.UTF-8" gives "en-us"), then mapped through the
	 * normalizationLocaleMap when that has the locale as a key.
	 */
	public String normalizeLocale(String localeHint) throws CCLConfigurationException {
		if (localeHint == null) {
			throw new CCLConfigurationException("No locale given");
		}
		String id = localeHint.trim();
		int cut = id.indexOf('.');
		if (cut < 0) {
			cut = id.indexOf('@');
		}
		if (cut >= 0) {
			id = id.substring(0, cut);
		}
		id = id.replace('_', '-').toLowerCase(Locale.ROOT);
		if (!id.matches("[a-z]{2,8}(-[a-z0-9]{1,8})*")) {
			throw new CCLConfigurationException("'" + localeHint + "' is not a locale");
		}
		parameters();
		if (locales != null) {
			String mapped = lookup("normalizationLocaleMap", id, false, false);
			if (mapped != null) {
				return mapped;
			}
		}
		return id;
	}

	public boolean validateContentLocale(String localeId) throws CCLConfigurationException {
		return isListed("supportedContentLocales", localeId, false);
	}

	public boolean validateContentLocaleStrict(String localeId) throws CCLConfigurationException {
		return isListed("supportedContentLocales", localeId, true);
	}

	public boolean validateProductLocale(String localeId) throws CCLConfigurationException {
		return isListed("supportedProductLocales", localeId, false);
	}

	/**
	 * When no key matches, the locale itself is the answer unless a mapping is required.
	 */
	public String mapContentLocale(String localeHint, boolean required) throws CCLConfigurationException {
		return map("contentLocaleMap", localeHint, true, required);
	}

	/**
	 * Only a key naming the locale or its language counts; when none does, the answer is null
	 * unless a mapping is required.
	 */
	public String mapContentLocaleStrict(String localeHint, boolean required) throws CCLConfigurationException {
		return map("contentLocaleMap", localeHint, false, required);
	}

	public String mapProductLocale(String localeHint, boolean required) throws CCLConfigurationException {
		return map("productLocaleMap", localeHint, true, required);
	}

	private String map(String mapName, String localeHint, boolean lenient, boolean required)
			throws CCLConfigurationException {
		String id = normalizeLocale(localeHint);
		String mapped = lookup(mapName, id, true, lenient);
		if (mapped == null) {
			if (required) {
				throw new CCLConfigurationException("The " + mapName + " has no entry for locale '" + localeHint + "'");
			}
			return lenient ? id : null;
		}
		return mapped;
	}

	/**
	 * The value of the entry whose key is the locale; else, as allowed, of the one whose key is its
	 * language, else of the first key ending in '*' whose stem begins the locale.
	 */
	private String lookup(String mapName, String id, boolean byLanguage, boolean wildcards)
			throws CCLConfigurationException {
		Element map = locales().element(mapName);
		if (map == null) {
			return null;
		}
		String language = byLanguage ? language(id) : null;
		String languageValue = null;
		String wildcardValue = null;
		for (Element entry : map.elements()) {
			String key = entry.attributeValue("key");
			String value = entry.attributeValue("value");
			if (key == null || value == null) {
				continue;
			}
			key = key.trim().toLowerCase(Locale.ROOT).replace('_', '-');
			if (key.equals(id)) {
				return value.trim();
			}
			if (languageValue == null && key.equals(language)) {
				languageValue = value.trim();
			}
			if (wildcards && wildcardValue == null && key.endsWith("*")
					&& id.startsWith(key.substring(0, key.length() - 1))) {
				wildcardValue = value.trim();
			}
		}
		return (languageValue != null) ? languageValue : wildcardValue;
	}

	/**
	 * Listed as it is or, when not strict, through a list entry naming its language alone.
	 */
	private boolean isListed(String listName, String localeId, boolean strict) throws CCLConfigurationException {
		if (localeId == null) {
			return false;
		}
		Element list = locales().element(listName);
		if (list == null) {
			return false;
		}
		String id = localeId.trim().toLowerCase(Locale.ROOT).replace('_', '-');
		String language = language(id);
		for (Element entry : list.elements()) {
			String listed = entry.attributeValue("id", entry.getTextTrim()).trim().toLowerCase(Locale.ROOT).replace('_', '-');
			if (listed.equals(id) || (!strict && listed.equals(language))) {
				return true;
			}
		}
		return false;
	}

	private static String language(String id) {
		int dash = id.indexOf('-');
		return (dash < 0) ? id : id.substring(0, dash);
	}
}
