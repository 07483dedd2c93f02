/*
 * Discovers maintenance tasks from XML descriptors under /WEB-INF/cm/maintenance/, instantiates
 * their classes by reflection and runs them on demand. initialize must run before invoke: it
 * clears and rebuilds the plugin list, one MaintenancePlugin per descriptor that yields at least
 * one task. invoke then walks the plugins in load order, and each plugin runs its tasks in
 * document order, logging task failures and carrying on.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CMMaintenancePluginManager {
	private static final String ELEM_MAINTENANCE_TASK = "maintenanceTask";
	/**
	 * Stays null until the first plugin with tasks is added, so invoke and getPlugins must cope
	 * with null.
	 */
	private ArrayList<MaintenancePlugin> plugins_;
	private static final String ELEM_MAINTENANCE_PLUGIN_DETAIL = "maintenancePluginDetail";

	/**
	 * A CMException from any descriptor stops loading of the remaining files, but plugins already
	 * added stay listed; the error is logged, not rethrown.
	 */
	public void initialize() {
		plugins_ = null;
		try {
			loadMaintenancePlugins();
		} catch (CMException ex) {
			CMIndications.logException(ex);
		}
	}

	public void invoke() {
		if (plugins_ != null) {
			for (int i=0; i < plugins_.size(); ++i) {
				MaintenancePlugin p = plugins_.get(i);
				p.invoke();
			}
		}
	}

	private void loadMaintenancePlugins() throws CMException {
		String[] maintenanceFiles = getMaintenanceFiles();
		// A null or empty listing leaves plugins_ null, so invoke then does nothing.
		if(!maintenanceFilesExist(maintenanceFiles)) {
			return;
		}
		loadMaintenancePlugins(maintenanceFiles);
	}

	protected void loadMaintenancePlugins(String[] maintenanceFiles) throws CMException {
		for (int i = 0; i < maintenanceFiles.length; i++) {
			String maintenanceFile = maintenanceFiles[i];
			// Only names ending in .xml, matched case-sensitively, are read; for example a listing
			// of a.xml, notes.txt and b.xml loads a.xml then b.xml.
			if (maintenanceFile.endsWith(".xml")) {
				loadMaintenancePlugin(maintenanceFile);
			}
		}
	}

	/**
	 * The steps run in order (open, parse, reject a null document, check the root, build tasks),
	 * and any failed check throws before a plugin is registered.
	 */
	protected void loadMaintenancePlugin(String maintenanceFile) throws CMException {
			InputStream fileStream = getDescriptorStream(maintenanceFile);
			Document descDoc = getDescriptorDoc(maintenanceFile, fileStream);
			checkDescriptorDocument(maintenanceFile, descDoc);
			Element rootNode = descDoc.getDocumentElement();
			checkRootNode(maintenanceFile, rootNode);
			MaintenancePlugin plugin = new MaintenancePlugin();
			NodeList taskNodes = getMaintenanceTasksNodeList(rootNode, maintenanceFile);
			ArrayList<CMMaintenancePluginTask> tasks = createPluginTasks(taskNodes);
			// createPluginTasks returns null when no task element is complete, so a descriptor
			// without usable tasks adds no plugin.
			if (tasks != null && tasks.size() > 0) {
				plugin.addTasks(tasks);
				loadPlugin(plugin);
			}
	}

	private void loadPlugin(MaintenancePlugin plugin) {
		if (plugins_ == null) {
			plugins_ = new ArrayList<MaintenancePlugin>();
		}
		plugins_.add(plugin);
	}

	private NodeList getMaintenanceTasksNodeList(Element el, String fileName) throws CMException {
		// getElementsByTagName matches at any depth below the root, not only direct children.
		NodeList maintenanceTasks = el.getElementsByTagName(ELEM_MAINTENANCE_TASK);
		if (maintenanceTasks == null) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", fileName));
		}
		return maintenanceTasks;
	}

	/**
	 * A task element is skipped without error when its name or javaclass text is empty or
	 * searchPaths holds no searchPath entries; for example three task elements with one lacking
	 * javaclass yield two tasks. Class loading or instantiation failures instead throw and abort
	 * the whole descriptor.
	 */
	private ArrayList<CMMaintenancePluginTask> createPluginTasks(NodeList taskList) throws CMException {
		ArrayList<CMMaintenancePluginTask> tasks = null;
		for (int i = 0; i < taskList.getLength(); ++i) {
			Element taskElement = (Element)taskList.item(i);
			if (taskElement != null) {
				String name = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(taskElement, "name"));
				if(!missingProperty(name)) {
					String javaclass = CMXMLUtils.getCharacterContent(CMXMLUtils.getElementByTagName(taskElement, "javaclass"));
					if(!missingProperty(javaclass)) {
						List<String> searchPaths = CMXMLUtils.getCharacterContentListByTagName(CMXMLUtils.getElementByTagName(taskElement, "searchPaths"), "searchPath");
						if(!missingProperty(searchPaths)) {
							CMMaintenancePluginTask task = createMaintenanceTask(name, javaclass, searchPaths);
							if (tasks == null) {
								tasks = new ArrayList<CMMaintenancePluginTask>();
							}
							tasks.add(task);
						}
					}
				}
			}
		}
		return tasks;
	}

	private boolean missingProperty(List<String> searchPaths) {
		return searchPaths == null || searchPaths.isEmpty();
	}

	private boolean missingProperty(String propName) {
		return propName == null || propName.length() <= 0;
	}

	/**
	 * Lookup, instantiation and initialization happen in that order, so the task receives its data
	 * before it is stored or invoked.
	 */
	private CMMaintenancePluginTask createMaintenanceTask(String name, String javaclass, List<String> searchPaths) throws CMException {
		Class<?> cls = getMaintenanceTaskClass(javaclass);
		CMMaintenancePluginTask task = newMaintenanceTask(javaclass, cls);
		initializeTask(name, searchPaths, task);
		return task;
	}

	private CMMaintenancePluginTask newMaintenanceTask(String javaclass, Class<?> cls) throws CMException {
		CMMaintenancePluginTask task = null;
		try {
			// newInstance needs an accessible no-argument constructor; both reflection failures
			// are reported as cmErrLoadingPlugin naming the configured class.
			task = (CMMaintenancePluginTask)cls.newInstance();
		} catch (InstantiationException ex) {
			CMException cmEx = new CMException(ex, "cmErrLoadingPlugin", new CMException.Parm[] {
				new CMException.Parm("Class", javaclass)
			});
			throw cmEx;
		} catch (IllegalAccessException ex) {
			CMException cmEx = new CMException(ex, "cmErrLoadingPlugin", new CMException.Parm[] {
				new CMException.Parm("Class", javaclass)
			});
			throw cmEx;
		}
		return task;
	}

	private void initializeTask(String name, List<String> searchPaths, CMMaintenancePluginTask task) {
		CMMaintenanceTaskData data = new CMMaintenanceTaskData();
		data.setName(name);
		data.setSearchPaths(searchPaths);
		task.initialize(data);
	}

	protected Class<?> getMaintenanceTaskClass(String javaclass) throws CMException {
		Class<?> cls = null;
		try {
			cls = Class.forName(javaclass);
		} catch (ClassNotFoundException ex) {
			CMException cmEx = new CMException(ex, "cmErrLoadingPlugin", new CMException.Parm[] {
				new CMException.Parm("Class", javaclass)
			});
			throw cmEx;
		}
		if (cls == null) {
			throw new CMException("cmErrLoadingPlugin", new CMException.Parm("Class", javaclass));
		}
		return cls;
	}

	/**
	 * Groups the tasks read from one descriptor file; tasks_ is created on the first addTasks
	 * call.
	 */
	protected class MaintenancePlugin {
		private ArrayList<CMMaintenancePluginTask>	tasks_;

		public void addTasks(List<CMMaintenancePluginTask> tasks) {
			if (tasks_ == null) {
				tasks_ = new ArrayList<CMMaintenancePluginTask>();
			}
			if (tasks != null) {
				tasks_.addAll(tasks);
			}
		}

		public void invoke() {
			if (tasks_ != null) {
				for (int i = 0; i < tasks_.size(); ++i) {
					CMMaintenancePluginTask task = tasks_.get(i);
					// Each task's CMException is caught and logged here, so one failing task does
					// not stop later tasks or later plugins.
					try {
						task.invoke();
					} catch (CMException e) {
						CMIndications.logException(new CMException(e, "cmErrInitPlugin", new CMException.Parm[] {
							new CMException.Parm("Class", task.getClass())
						}));
					}
				}
			}
		}
		protected CMMaintenancePluginTask getTask(int i) {
			return tasks_.get(i);
		}
	}
	private void checkRootNode(String descriptor, Element rootNode) throws CMException {
		// A missing root, a non-element root or a root not named maintenancePluginDetail is
		// reported as cmBadConfigFile for the given file.
		if (rootNode == null || rootNode.getNodeType() != Node.ELEMENT_NODE || !(rootNode.getNodeName().equals(ELEM_MAINTENANCE_PLUGIN_DETAIL)))
		{
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", descriptor));
		}
	}

	private void checkDescriptorDocument(String descriptor, Document descDoc) throws CMException {
		if (descDoc == null) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", descriptor));
		}
	}

	private Document getDescriptorDoc(String descriptor, InputStream descStream) throws CMException {
		Document descDoc = null;
		try {
			descDoc = CMXMLUtils.parse(new InputSource(descStream));
		} catch (Exception ex) {
			// packageException always throws, so a parse failure never returns null; a null from
			// parse itself is caught by checkDescriptorDocument.
			packageException(descriptor, ex);
		}
		return descDoc;
	}

	private void packageException(String fileName, Exception ex) throws CMException {
		throw new CMException(ex, "cmBadConfigFile", new CMException.Parm[] {
			new CMException.Parm("File", fileName)
		});
	}

	protected InputStream getDescriptorStream(String descriptor) {
		CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
		return resourceLoader.getResourceInputStream("/WEB-INF/cm/maintenance/" + descriptor);
	}

	private boolean maintenanceFilesExist(String[] maintenanceFiles) {
		return (maintenanceFiles != null) && (maintenanceFiles.length != 0);
	}

	protected String[] getMaintenanceFiles() {
		CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
		return resourceLoader.listResourceNames("/WEB-INF/cm/maintenance/");
	}

	protected ArrayList<MaintenancePlugin> getPlugins() {
		return plugins_;
	}

}
