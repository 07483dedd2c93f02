package com.norbevia.cm.cmtools.core;

import com.norbevia.cm.cmtools.core.communication.SessionChangeListener;
import com.norbevia.cm.cmtools.core.communication.SessionChangeNotifier;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.dialogs.PromptInfoDialog;
import com.norbevia.cm.cmtools.core.logging.RequestResponseLogger;
import com.norbevia.cm.cmtools.core.request.authentication.FormFieldVar;
import com.norbevia.cm.cmtools.core.request.authentication.PromptInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CMToolsCorePlugin extends AbstractUIPlugin {

	//Plugin ID
	public static final String PLUGIN_ID = "com.norbevia.cm.cmtools.core"; //$NON-NLS-1$
	
	/**
	 * The developer-mode file lives in this plug-in's state location. Dev mode turns on only when
	 * its "mode" property equals "dev" exactly, with matching case.
	 */
	public final static String DEVELOPER_MODE_FILE_NAME = "mode.properties";
	public final static String DEVELOPER_MODE_PROPERTY = "mode";
	public final static String DEVELOPER_MODE_PROPERTY_VALUE = "dev";

	// IDs for images used in the project
	public static final String IMAGE_SAVE = "SAVE";
	public static final String IMAGE_LOAD = "LOAD";
	public static final String IMAGE_EXPORT = "EXPORT";
	public static final String IMAGE_REFRESH = "REFRESH";
	public static final String IMAGE_CHECKED = "CHECKED";
	public static final String IMAGE_UNCHECKED = "UNCHECKED";
	public static final String IMAGE_PIN_TAB = "PIN_TAB";
	public static final String IMAGE_LOGON = "LOGON";
	public static final String IMAGE_DELETE = "DELETE";
	
	// The shared instance.
	private static CMToolsCorePlugin plugin;

	// Used to invoke new dialog when one is needed
	private Shell m_shell;
	
	// For logging requests
	private RequestResponseLogger logger;
	
	// for notifying about session changes
	private SessionChangeNotifier sessionNotifier;
	
	/**
	 * The constructor, registers the shared instance
	 */
	public CMToolsCorePlugin() {	
		// Set plugin variable
		plugin = this;

	}

	// Start all of the image files up in a central registry
	protected ImageRegistry createImageRegistry() {
		// Each key maps to a descriptor path relative to the plug-in root. Callers fetch the
		// images through getImageRegistry() using the IMAGE_ constants.
		ImageRegistry reg = new ImageRegistry();
		reg.put(IMAGE_SAVE, getImageDescriptor("/icons/save.gif"));
		reg.put(IMAGE_LOAD, getImageDescriptor("/icons/load.gif"));
		reg.put(IMAGE_EXPORT, getImageDescriptor("/icons/export.gif"));
		reg.put(IMAGE_REFRESH, getImageDescriptor("/icons/refresh.png"));
		reg.put(IMAGE_CHECKED, getImageDescriptor("/icons/checked.gif"));
		reg.put(IMAGE_UNCHECKED, getImageDescriptor("/icons/unchecked.gif"));
		reg.put(IMAGE_PIN_TAB, getImageDescriptor("/icons/pinnedTab.gif"));
		reg.put(IMAGE_LOGON, getImageDescriptor("/icons/logon.gif"));
		reg.put(IMAGE_DELETE, getImageDescriptor("/icons/delete.gif"));

		return reg;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The bundle is started first, because the state location and the preference store are
		// used below.
		super.start(context);

		// Create a shell on the workbench display
		m_shell = new Shell(getWorkbench().getDisplay());
		
		// Determine the developer mode from the properties file
		determineDeveloperMode();
		
		// initialize the logger
		logger = new RequestResponseLogger(getPreferenceStore());
		
		// initialize the notifier
		sessionNotifier = new SessionChangeNotifier();
	}

    /**
     * Valid only after start() has run, since sessionNotifier is null before then.
     */
    public void registerSessionChangeListener(SessionChangeListener listener){
    	sessionNotifier.addSessionChangeListener(listener);
    }
    
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared first, so getDefault() returns null as soon as stopping
		// begins. The shell is disposed before the superclass stops.
		plugin = null;
		m_shell.dispose();

		super.stop(context);
	}	

	/**
	 * Returns the singleton instance of this class
	 * 
	 * @return the shared instance
	 */
	public static CMToolsCorePlugin getDefault() {
		// Null before the constructor runs and after stop().
		return plugin;
	}

	// Sets developer mode on the configuration
	private void determineDeveloperMode() {
		// A missing file is created empty, which leaves dev mode off for this start. If creating
		// it fails, the error is ignored.
		File developerModeFile = getStateLocation()
				.append(DEVELOPER_MODE_FILE_NAME).toFile();
		if (!developerModeFile.exists()) {

			try {
				developerModeFile.createNewFile();
			} catch (IOException e) {
				// ignored
			}
		} else {

			Properties devProps = new Properties();

			try {
				devProps.load(new FileInputStream(developerModeFile));
				String val = devProps.getProperty(DEVELOPER_MODE_PROPERTY);

				// Only the exact value "dev" enables dev mode. Any other value, or a missing
				// property, leaves it off.
				if (val != null && val.equals(DEVELOPER_MODE_PROPERTY_VALUE)) {
					CMToolsConfiguration.getConfig().enableDevMode();
				}
			} catch (IOException e) {
				// ignored, dev mode stays off
			}

		}
	}

	// Runnable used by the Logon dialog
	private class OpenDialogRunnable implements Runnable {
		/**
		 * Written on the display thread inside run() and read by the caller only after syncExec
		 * returns.
		 */
		private int dialogReturn;
		private Dialog dialog;

		private OpenDialogRunnable(Dialog dialog) {
			this.dialog = dialog;
		}

		public void run() {
			dialogReturn = dialog.open();
		}
	}
	
	/**
	 * This method returns a list of FormFieldVars returned by the user in a
	 * dialog that displays the prompt info. The dialog is opened on the
	 * display thread using syncExec, so this method blocks until the dialog
	 * is closed.
	 * 
	 * @param info
	 *            the prompt info we want the user to see.
	 * @return a List<FormFieldVar> parsed from the dialog, or null if the
	 *         dialog was not confirmed.
	 */
	public List<FormFieldVar>
			showBlockingLogonDialog(PromptInfo info) {

		PromptInfoDialog dialog = new PromptInfoDialog(m_shell, info);
		OpenDialogRunnable run = new OpenDialogRunnable(dialog);

		// Blocks the calling thread until the dialog closes. If this is already the display
		// thread, SWT runs the dialog directly.
		m_shell.getDisplay().syncExec(run);

		// return null unless OK was pressed
		if (run.dialogReturn != Dialog.OK) {
			// Cancelling or closing the dialog yields null, not an empty list.
			return null;
		} else {
			return dialog.getFormFieldVars();
		}

	}
	
    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path.
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
           // The path is relative to this bundle's root, for example "/icons/save.gif".
           return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

	/**
	 * @return the logger
	 */
	public RequestResponseLogger getLogger() {
		// Null until start() has run.
		return logger;
	}
	
	
}
