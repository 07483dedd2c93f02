package com.norbevia.crconfig;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the tool's images from the "images" folder on the class path, as the splash screen does.
 * A missing image is logged and gives null.
 */
public class CnfgImageLoader
{
	private static final String IMAGES_FOLDER = "images/";

	public static Icon loadIcon(String sName)
	{
		URL url = getURL(sName);
		return (url != null) ? new ImageIcon(url) : null;
	}

	public static Image loadImage(String sName)
	{
		URL url = getURL(sName);
		// Toolkit.getImage loads in the background, so the image may not be complete when
		// returned.
		return (url != null) ? Toolkit.getDefaultToolkit().getImage(url) : null;
	}

	private static URL getURL(String sName)
	{
		// The name is relative to the class path root, e.g. "logo.gif" is looked up as
		// "images/logo.gif".
		URL url = CnfgImageLoader.class.getClassLoader().getResource(IMAGES_FOLDER + sName);
		if (url == null)
			CnfgLog.error("CnfgImageLoader - image '" + sName + "' not found.");
		return url;
	}
}
