/*
 * Plugin activator that holds the shared instance, maps object classes to icon images, and keeps a
 * list of object class names across sessions. start loads an icon map file from the bundle and
 * reads the class-name cache from the plugin state location. stop writes that cache back to the
 * same file before handing off to the superclass. Icons for object classes are built on first
 * request and kept in a table keyed by class. The fixed action and permission icons go into the
 * image registry under the IMAGE_ keys.
 */
package com.norbevia.cm.cmbrowser;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItemNameChangeHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class CMBrowserPlugin extends AbstractUIPlugin
{
	//The shared instance.
	private static CMBrowserPlugin plugin;

	/**
	 * Keys under which createImageRegistry stores its fixed icons; look them up through the
	 * plugin's image registry.
	 */
	public static final String IMAGE_READ_GRANT = "readGrant",
		IMAGE_READ_DENY = "readDeny",
		IMAGE_WRITE_GRANT = "writeGrant",
		IMAGE_WRITE_DENY = "writeDeny",
		IMAGE_EXECUTE_GRANT = "executeGrant",
		IMAGE_EXECUTE_DENY = "executeDeny",
		IMAGE_TRAVERSE_GRANT = "traverseGrant",
		IMAGE_TRAVERSE_DENY = "traverseDeny",
		IMAGE_SETPOLICY_GRANT = "setPolicyGrant",
		IMAGE_SETPOLICY_DENY = "setPolicyDeny",
		IMAGE_POLICIES_ACQUIRED = "policiesAcquired",
		IMAGE_POLICIES_DEFINED = "policiesDefined",
		IMAGE_IMPORT = "import",
		IMAGE_COPY = "copy",
		IMAGE_PASTE = "paste",
		IMAGE_RUN = "run",
		IMAGE_EXPORT = "export",
		IMAGE_ADD = "add";
	
	/**
	 * The plugin ID
	 */
	public static final String PLUGIN_ID = "com.norbevia.cm.cmbrowser";
	public static final String ICONS_PATH = "icons/";
	public static final String iconsMapFileName = "iconsMap.properties";
	
	/**
	 * Maps object class names to icon file names read from the icons map file; set to null if that
	 * file cannot be read.
	 */
	private Properties m_objectClass2ImageName;
	/**
	 * Caches created Image objects per object class so each icon file is loaded only once.
	 */
	private Properties m_objectClass2ImageInstance;
	
	private static final String OBJECT_CLASS_CACHE_FILENAME = ".objectClassCache";
	
	private ObjectClassCache objectClassCache;
	private CMBrowserTreeItemNameChangeHandler nameChangeHandler;

	/**
	 * The constructor.
	 */
	public CMBrowserPlugin()
	{
		super();
		// Published here so getDefault works as soon as the bundle creates the instance; stop
		// clears it again.
		plugin = this;
		m_objectClass2ImageName = new Properties();
		m_objectClass2ImageInstance = new Properties();
		objectClassCache = new ObjectClassCache();
		nameChangeHandler = new CMBrowserTreeItemNameChangeHandler();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		
//		get the icons map from the plugin directory
		URL iconsMapURL = getBundle().getEntry(iconsMapFileName);
		try
		{
			m_objectClass2ImageName.load(iconsMapURL.openStream());
		}
		catch (IOException e)
		{
			// A null map makes getImageForObjectClass return null for every class from then on.
			m_objectClass2ImageName = null;
		}
		
//		load the class name cache
		File objectClassCacheFile = getStateLocation().append(OBJECT_CLASS_CACHE_FILENAME).toFile();
		try
		{
			// An unreadable cache file is ignored and start still completes; the cache keeps
			// whatever lines were added before the failure.
			objectClassCache.load(objectClassCacheFile);
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Example: if the map holds folder=folder.gif, the first call loads icons/folder.gif and
	 * stores the Image, and later calls return that same Image; an unmapped class gives null.
	 */
	public Image getImageForObjectClass(String objectClass)
	{
		if (m_objectClass2ImageName == null)
			return null;
		
		Image result = (Image)m_objectClass2ImageInstance.get(objectClass);
		if (result == null)
		{
			try
			{
				String imageName = m_objectClass2ImageName.getProperty(objectClass);
				if (imageName != null)
				{
					// A NullPointerException thrown anywhere in this lookup is caught below, and
					// the method then returns null.
					result = getImageDescriptor(CMBrowserPlugin.ICONS_PATH+imageName).createImage();
					m_objectClass2ImageInstance.put(objectClass, result);
				}
			}
			catch (NullPointerException e)
			{
//				leave image name as null
			}
		}
		
		return result;
	}
	
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#createImageRegistry()
	 */
	protected ImageRegistry createImageRegistry()
	{
		// The superclass calls this once, on the first image registry request; every path here is
		// relative to this bundle.
		ImageRegistry registry = super.createImageRegistry();
		
		registry.put(IMAGE_READ_GRANT, getImageDescriptor("/icons/access_read_grant.gif"));
		registry.put(IMAGE_READ_DENY, getImageDescriptor("/icons/access_read_deny.gif"));
		registry.put(IMAGE_WRITE_GRANT, getImageDescriptor("/icons/access_write_grant.gif"));
		registry.put(IMAGE_WRITE_DENY, getImageDescriptor("/icons/access_write_deny.gif"));
		registry.put(IMAGE_EXECUTE_GRANT, getImageDescriptor("/icons/access_execute_grant.gif"));
		registry.put(IMAGE_EXECUTE_DENY, getImageDescriptor("/icons/access_execute_deny.gif"));
		registry.put(IMAGE_TRAVERSE_GRANT, getImageDescriptor("/icons/access_traverse_grant.gif"));
		registry.put(IMAGE_TRAVERSE_DENY, getImageDescriptor("/icons/access_traverse_deny.gif"));
		registry.put(IMAGE_SETPOLICY_GRANT, getImageDescriptor("/icons/access_set_policy_grant.gif"));
		registry.put(IMAGE_SETPOLICY_DENY, getImageDescriptor("/icons/access_set_policy_deny.gif"));
		registry.put(IMAGE_POLICIES_ACQUIRED, getImageDescriptor("/icons/doesNotDefinePolicy.gif"));
		registry.put(IMAGE_POLICIES_DEFINED, getImageDescriptor("/icons/definesPolicy.gif"));
		registry.put(IMAGE_IMPORT, getImageDescriptor("/icons/action_new_import.gif"));
		registry.put(IMAGE_EXPORT, getImageDescriptor("/icons/action_new_export.gif"));
		registry.put(IMAGE_COPY, getImageDescriptor("/icons/action_copy.gif"));
		registry.put(IMAGE_PASTE, getImageDescriptor("/icons/action_paste.png"));
		registry.put(IMAGE_RUN, getImageDescriptor("/icons/action_run_16.gif"));
		registry.put(IMAGE_ADD, getImageDescriptor("/icons/add.png"));
		
		return registry;
	}
	
	
	public ObjectClassCache getObjectClassCache()
	{
		return objectClassCache;
	}
	
	public CMBrowserTreeItemNameChangeHandler getNameChangeHandler()
	{
		return nameChangeHandler;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception
	{
		// Cleared first so getDefault returns null during shutdown; the cache is still saved
		// through this instance.
		plugin = null;
		
//		save the class name cache
		File objectClassCacheFile = getStateLocation().append(OBJECT_CLASS_CACHE_FILENAME).toFile();
		try
		{
			// Save errors are swallowed so super.stop always runs; save itself writes nothing if
			// the cache is unchanged.
			objectClassCache.save(objectClassCacheFile);
		}
		catch (IOException e)
		{
		}

		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static CMBrowserPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		// Resolves the path inside this plugin's own bundle, whichever bundle the caller belongs
		// to.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
