package com.norbevia.cm.cmtop;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CMTopPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.norbevia.cm.cmtop";

	// The shared instance
	private static CMTopPlugin plugin;

	public CMTopPlugin() {
		// Set when the framework creates the activator. getDefault returns null before that and
		// after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 */
	public static CMTopPlugin getDefault() {
		return plugin;
	}
}
