/*
 * Opens a URL in the desktop's web browser; when that fails for any reason, it logs the error and
 * shows an error dialog instead of throwing.
 */
package com.norbevia.crconfig;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL (help pages, the vendor's site) in the desktop's web browser.
 */
public class WebBrowser
{
	public static void displayURL(String sURL)
	{
		try
		{
			// Backslashes become slashes and spaces become %20 so a Windows path parses as a URI,
			// e.g. "C:\my help" becomes "C:/my%20help".
			Desktop.getDesktop().browse(new URI(sURL.replace('\\', '/').replace(" ", "%20")));
		}
		catch (Exception e)
		{
			CnfgLog.error(e);
			// The dialog text is three lines: the notification, the explanation with the URL
			// filled in, and the resolution.
			Object[] args = { sURL };
			Object[] oMessage = {
				new StringBuffer(CnfgResource.getMessage("Message.launchbrowser.failed.notification")).append("\n").toString(),
				new StringBuffer(CnfgResource.getMessage("Message.launchbrowser.failed.explanation", args)).append("\n").toString(),
				CnfgResource.getMessage("Message.launchbrowser.failed.resolution")
			};
			DialogMessage.showDialog(oMessage,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_ERROR,
				DialogMessage.OPTS_OK,
				0);
		}
	}
}
