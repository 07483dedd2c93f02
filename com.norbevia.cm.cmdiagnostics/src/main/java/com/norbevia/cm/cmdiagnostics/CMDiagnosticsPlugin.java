/*
 * Activates the diagnostics UI plugin. start publishes this instance through getDefault, reads the
 * saved report-table column preferences from the plugin state area, then starts loading the
 * diagnostics data. stop clears the shared instance and writes the column preferences back. A
 * single preferences object lives as long as the plugin, is filled in place on load and is handed
 * out to callers, so changes made through getReportTableColumnPrefs are what stop saves. Icons are
 * registered under the IMAGE_ keys, each mapped to an icon path inside this bundle.
 */
package com.norbevia.cm.cmdiagnostics;

import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.prefs.ReportColumnPreferencesReader;
import com.norbevia.cm.cmdiagnostics.prefs.ReportColumnPreferencesWriter;
import com.norbevia.cm.cmdiagnostics.prefs.ReportPanelColumnPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.dom4j.DocumentException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class CMDiagnosticsPlugin extends AbstractUIPlugin {
	/**
	 * Used by getImageDescriptor to find icons in this bundle, and as the plugin id on error
	 * statuses raised by DiagnosticsData.
	 */
	public static final String PLUGIN_ID = "com.norbevia.cm.cmdiagnostics";
	
	/**
	 * Keys into the registry built by createImageRegistry; a key with no put there gets null from
	 * the registry.
	 */
	public static final String IMAGE_REFRESH = "REFRESH";
	public static final String IMAGE_SAVE = "SAVE";
	public static final String IMAGE_NEW_MEASURE = "NEW MEASURE";
	public static final String IMAGE_REFRESH_TABLE = "REFRESH TABLE";
	public static final String IMAGE_MEASURES = "MEASURES";
	public static final String IMAGE_SINGLE_MEASURE = "MEASURE";
	public static final String IMAGE_TRACES = "TRACES";
	public static final String IMAGE_REPORT = "REPORT";
	public static final String IMAGE_DELETE = "DELETE";
	public static final String IMAGE_ADD = "ADD";
	public static final String IMAGE_REMOVE = "REMOVE";
	public static final String IMAGE_SEARCH = "SEARCH";
	public static final String IMAGE_LAUNCH = "LAUNCH";
	public static final String IMAGE_CLONE = "CLONE";
	public static final String IMAGE_TEMPLATE = "TEMPLATE";
	public static final String IMAGE_OUTLINE = "OUTLINE";
	public static final String IMAGE_COUNTERS = "COUNTERS";
	public static final String IMAGE_HISTORY = "HISTORY";
	public static final String IMAGE_FILTER = "FILTER";
	public static final String IMAGE_GROUP = "GROUP";
	public static final String IMAGE_LOG = "LOG";
	public static final String IMAGE_DOT = "DOT";
	public static final String IMAGE_NEW_TEMPLATE = "NEWTEMPLATE";
	public static final String IMAGE_MANAGER = "MANAGER";
	public static final String IMAGE_GRAPH = "GRAPH";
	
	/**
	 * Name of the file, inside the plugin state location, that is read at start and written at
	 * stop.
	 */
	private static final String REPORTTABLE_COLUMN_PREFERENCE_FILENAME = ".reportColumnPrefs";
	
	//The shared instance.
	private static CMDiagnosticsPlugin plugin;
	/**
	 * Created eagerly, so getReportTableColumnPrefs returns a usable object even when there is no
	 * saved file or reading it fails.
	 */
	private ReportPanelColumnPreferences columnPrefs = new ReportPanelColumnPreferences();
	
	/**
	 * AbstractUIPlugin calls this to build the registry behind getImageRegistry; each path is
	 * relative to the bundle root.
	 */
	protected ImageRegistry createImageRegistry() {
		ImageRegistry registry = new ImageRegistry();
		
		registry.put(IMAGE_REFRESH, getImageDescriptor("/icons/refresh.png"));
		registry.put(IMAGE_SAVE, getImageDescriptor("/icons/save.gif"));
		registry.put(IMAGE_NEW_MEASURE, getImageDescriptor("/icons/newMeasure.png"));
		registry.put(IMAGE_REFRESH_TABLE, getImageDescriptor("/icons/refreshTable.png"));
		registry.put(IMAGE_MEASURES, getImageDescriptor("/icons/sigma.gif"));
		registry.put(IMAGE_SINGLE_MEASURE, getImageDescriptor("/icons/smallSigma.png"));
		registry.put(IMAGE_TRACES, getImageDescriptor("/icons/trace.png"));
		registry.put(IMAGE_REPORT, getImageDescriptor("/icons/file.gif"));
		registry.put(IMAGE_DELETE, getImageDescriptor("/icons/delete.gif"));
		registry.put(IMAGE_ADD, getImageDescriptor("/icons/add.gif"));
		registry.put(IMAGE_REMOVE, getImageDescriptor("/icons/remove.gif"));
		registry.put(IMAGE_SEARCH, getImageDescriptor("/icons/search.gif"));
		registry.put(IMAGE_LAUNCH, getImageDescriptor("/icons/launch.gif"));
		registry.put(IMAGE_CLONE, getImageDescriptor("/icons/clone.png"));
		registry.put(IMAGE_TEMPLATE, getImageDescriptor("/icons/template.png"));
		registry.put(IMAGE_OUTLINE, getImageDescriptor("/icons/outline.gif"));
		registry.put(IMAGE_COUNTERS, getImageDescriptor("/icons/counter.gif"));
		registry.put(IMAGE_HISTORY, getImageDescriptor("/icons/history.gif"));
		registry.put(IMAGE_FILTER, getImageDescriptor("/icons/filter.gif"));
		registry.put(IMAGE_GROUP, getImageDescriptor("/icons/group.png"));
		registry.put(IMAGE_LOG, getImageDescriptor("/icons/log.png"));
		registry.put(IMAGE_DOT, getImageDescriptor("/icons/dot.png"));
		registry.put(IMAGE_NEW_TEMPLATE, getImageDescriptor("/icons/newTemplate.png"));
		registry.put(IMAGE_MANAGER, getImageDescriptor("/icons/manager.png"));
		registry.put(IMAGE_GRAPH, getImageDescriptor("/icons/graph.gif"));
		
		return registry;
	}
	
	/**
	 * Gets the saved preferences on the Report Table's Columns
	 */
	public ReportPanelColumnPreferences getReportTableColumnPrefs(){
		return columnPrefs;
	}

	/**
	 * The constructor.
	 */
	public CMDiagnosticsPlugin() {
		
	}

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must be set before DiagnosticsData.get(): TemplateManager reads
		// getDefault().getStateLocation() when it is constructed, and DiagnosticsData creates one
		// in its constructor, so with plugin still null that initializer would throw.
		plugin = this;
		loadColumnPreferences();
		// Load config and lists of stuff.
		DiagnosticsData.get().initializeValues();
	}
	
	/**
	 * Leaves columnPrefs at its defaults when nothing is saved yet; a parse failure is printed to
	 * stderr and startup carries on.
	 */
	private void loadColumnPreferences(){
		try{
		File colPrefsFile = getStateLocation().append(REPORTTABLE_COLUMN_PREFERENCE_FILENAME).toFile();
			// The FileNotFoundException caught below comes from this FileReader constructor when
			// the file is absent, which is the normal first-run case.
			ReportColumnPreferencesReader.read(new FileReader(colPrefsFile), columnPrefs);
		}catch(FileNotFoundException fnfe){
			//no saved preferences yet
		}catch (DocumentException e) {
			System.err.println("Unable to load report table column preferences");
			e.printStackTrace(System.err);
		}
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// From here on getDefault returns null for the rest of the shutdown.
		plugin = null;
		super.stop(context);
		// Writes whatever columnPrefs holds now, including changes callers made through
		// getReportTableColumnPrefs.
		saveColumnPreferences();
	}
	
	/**
	 * Any IOException, including failure to create the file, is printed and swallowed so that stop
	 * is not interrupted.
	 */
	private void saveColumnPreferences(){
		try{
			File colPrefsFile = getStateLocation().append(REPORTTABLE_COLUMN_PREFERENCE_FILENAME).toFile();
			ReportColumnPreferencesWriter.write(new FileWriter(colPrefsFile), columnPrefs);
		}catch (IOException e) {
			System.err.println("Unable to save report table column preferences");
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Returns the shared instance.
	 */
	public static CMDiagnosticsPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The path is relative to the bundle root, for example "/icons/refresh.png".
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
