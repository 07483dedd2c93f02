/*
 * Activator of the tester plug-in, which also collects request templates and relays events between
 * the tester's views and editors. getRequestsMap reads the templates into a map of namespace to
 * template name to URL on first use, and refreshRequestTemplates reads them again and then tells
 * the template listeners. Completion, selection and template listeners are kept in lists, and each
 * notifying method loops over a copy, so a listener can register or remove itself while being
 * told.
 */
package com.norbevia.cm.cmtester;

import com.norbevia.cm.cmtester.data.IRequestSelection;
import com.norbevia.cm.cmtester.preferences.CMTesterPreferenceConstants;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle. It also keeps the request templates (the
 * plug-in's default ones under templates/namespace/name.xml and those of the templates directory
 * preference, laid out the same way) and passes request completions and selections between the
 * tester's views and editors.
 */
public class CMTesterPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.norbevia.cm.cmtester";

	/**
	 * Every template file must end in this suffix, and it is cut off to form the template name.
	 */
	private static final String TEMPLATES_PATH = "templates";
	private static final String TEMPLATE_SUFFIX = ".xml";

	// The shared instance
	private static CMTesterPlugin plugin;

	/**
	 * Built on first use and replaced whole on refresh; it is assigned only while holding this
	 * plug-in's monitor.
	 */
	private Map<String, Map<String, URL>> requestsMap;

	/**
	 * A listener added twice is told twice, and one remove call drops only one of its entries.
	 */
	private List<RequestCompletionCallback> completionListeners = new ArrayList<RequestCompletionCallback>();
	private List<IRequestSelection> selectionListeners = new ArrayList<IRequestSelection>();
	private List<RequestTemplateChangeListener> templateListeners = new ArrayList<RequestTemplateChangeListener>();

	public CMTesterPlugin() {
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static CMTesterPlugin getDefault() {
		return plugin;
	}

	protected ImageRegistry createImageRegistry() {
		ImageRegistry registry = new ImageRegistry();
		registry.put("SEND", imageDescriptorFromPlugin(PLUGIN_ID, "/icons/send.gif"));
		registry.put("HTTP_HEADERS", imageDescriptorFromPlugin(PLUGIN_ID, "/icons/httpHeaders.gif"));
		registry.put("SHOW_SOAP", imageDescriptorFromPlugin(PLUGIN_ID, "/icons/showSoap.gif"));
		registry.put("RESPONSE", imageDescriptorFromPlugin(PLUGIN_ID, "/icons/response.gif"));
		return registry;
	}

	/**
	 * @return namespace to template name to template URL
	 */
	public synchronized Map<String, Map<String, URL>> getRequestsMap() {
		if (requestsMap == null) {
			requestsMap = readRequestTemplates();
		}
		return requestsMap;
	}

	/**
	 * Reads the templates again and tells the template change listeners.
	 */
	public void refreshRequestTemplates() {
		// Only the swap to the new map happens under the lock; the listeners are told after it is
		// released.
		synchronized (this) {
			requestsMap = readRequestTemplates();
		}
		for (RequestTemplateChangeListener listener : new ArrayList<RequestTemplateChangeListener>(templateListeners)) {
			listener.requestTemplateChanged();
		}
	}

	private Map<String, Map<String, URL>> readRequestTemplates() {
		Map<String, Map<String, URL>> result = new TreeMap<String, Map<String, URL>>();
		IPreferenceStore prefs = getPreferenceStore();
		// Default templates go in first, so a file in the templates directory with the same
		// namespace and name replaces the bundle's entry.
		if (prefs.getBoolean(CMTesterPreferenceConstants.P_USE_DEFAULT_REQUEST_TEMPLATES)) {
			for (URL template : getDefaultTemplates()) {
				// The last two path segments are taken as namespace and file name:
				// /templates/cm/query.xml gives namespace cm and name query.
				String[] path = template.getPath().split("/");
				addTemplate(result, path[path.length - 2], path[path.length - 1], template);
			}
		}
		String dir = prefs.getString(CMTesterPreferenceConstants.P_REQUEST_TEMPLATES_DIR);
		// An empty preference means no directory templates, and listFiles returns null when the
		// path is not a readable directory; both cases skip this part.
		File[] namespaceDirs = dir.length() == 0 ? null : new File(dir).listFiles();
		if (namespaceDirs != null) {
			for (File namespaceDir : namespaceDirs) {
				File[] templates = namespaceDir.listFiles();
				// A plain file at the top level has no children, so listFiles returns null and
				// this loop ends at once; only one level of namespace folders is read.
				for (int i = 0; templates != null && i < templates.length; i++) {
					try {
						addTemplate(result, namespaceDir.getName(), templates[i].getName(), templates[i].toURI().toURL());
					} catch (MalformedURLException e) {
						// a file always has a URL
					}
				}
			}
		}
		return result;
	}

	private static void addTemplate(Map<String, Map<String, URL>> map, String namespace, String fileName, URL url) {
		if (!fileName.endsWith(TEMPLATE_SUFFIX)) {
			return;
		}
		Map<String, URL> templates = map.get(namespace);
		if (templates == null) {
			templates = new TreeMap<String, URL>();
			map.put(namespace, templates);
		}
		// The suffix is cut off, so query.xml is stored under query.
		templates.put(fileName.substring(0, fileName.length() - TEMPLATE_SUFFIX.length()), url);
	}

	private List<URL> getDefaultTemplates() {
		List<URL> result = new ArrayList<URL>();
		// findEntries searches the templates folder and its subfolders and returns null when
		// nothing matches, hence the null check.
		Enumeration<URL> entries = getBundle().findEntries(TEMPLATES_PATH, "*" + TEMPLATE_SUFFIX, true);
		while (entries != null && entries.hasMoreElements()) {
			result.add(entries.nextElement());
		}
		return result;
	}

	/**
	 * Copies the default templates into dir as namespace/name.xml, so they can be edited and used
	 * as the templates directory.
	 */
	public void copyTemplatesToDir(File dir) throws IOException {
		for (URL template : getDefaultTemplates()) {
			String[] path = template.getPath().split("/");
			// The same last two path segments as in readRequestTemplates give the folder and file
			// name, so the copy has the layout the templates directory preference expects.
			File namespaceDir = new File(dir, path[path.length - 2]);
			namespaceDir.mkdirs();
			InputStream in = template.openStream();
			OutputStream out = new FileOutputStream(new File(namespaceDir, path[path.length - 1]));
			try {
				// Copies in 8 KB chunks until read returns -1; an existing file with the same name
				// is overwritten.
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
		}
	}

	/**
	 * @return a new empty temporary file whose name starts with name, or null if none could be made
	 */
	public File createTempFile(String name) {
		try {
			// The file is made in the system temporary directory as name, an underscore and a
			// generated part, ending in .xml.
			return File.createTempFile(name + "_", TEMPLATE_SUFFIX);
		} catch (IOException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public void fireRequestCompleted(CMRequest request, CMToolsException e, boolean fatal) {
		// Listeners are called in registration order on the caller's thread, and an exception from
		// one stops the others from being told.
		for (RequestCompletionCallback listener : new ArrayList<RequestCompletionCallback>(completionListeners)) {
			listener.notifyCompletion(request, e, fatal);
		}
	}

	public void registerRequestCompletionListener(RequestCompletionCallback listener) {
		completionListeners.add(listener);
	}

	public void removeRequestCompletionListener(RequestCompletionCallback listener) {
		completionListeners.remove(listener);
	}

	public void selectRequest(String id) {
		for (IRequestSelection listener : new ArrayList<IRequestSelection>(selectionListeners)) {
			listener.selectRequest(id);
		}
	}

	public void registerRequestSelectionListener(IRequestSelection listener) {
		selectionListeners.add(listener);
	}

	public void removeRequestSelectionListener(IRequestSelection listener) {
		selectionListeners.remove(listener);
	}

	public void registerRequestTemplateChangeListener(RequestTemplateChangeListener listener) {
		templateListeners.add(listener);
	}

	public void removeRequestTemplateChangeListener(RequestTemplateChangeListener listener) {
		templateListeners.remove(listener);
	}
}
