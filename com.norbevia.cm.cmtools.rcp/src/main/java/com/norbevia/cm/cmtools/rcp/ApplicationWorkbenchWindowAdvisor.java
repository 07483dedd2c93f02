/*
 * Sets up the main workbench window: it hands each window an action bar advisor for its menus and,
 * before the window opens, fixes its size, visible bars and a starting title. It then registers a
 * listener with the core plugin so that each session change or identity failure rewrites the
 * window title. Each title update is queued onto the display thread with asyncExec, because SWT
 * widgets may only be changed on that thread.
 */
package com.norbevia.cm.cmtools.rcp;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.communication.SessionChangeListener;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Workbench Window View
 * 
 * 
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{

	/**
	 * Consturctor
	 * 
	 * @param configurer -
	 *            Represents the configuration of the workbench window.
	 */
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		super(configurer);
	}


	/**
	 * Creates a ActionBarAdvisor
	 * 
	 * @param cofigurer
	 */
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		// The returned advisor builds the File, Window and Help menus for this window only.
		return new ApplicationActionBarAdvisor(configurer);
	}


	/**
	 * Configures the window before it opens and keeps its title in step with
	 * the current session identity.
	 */
	public void preWindowOpen()
	{
		// Final so the anonymous listener and runnables below can capture it and reach the window
		// later.
		final IWorkbenchWindowConfigurer configurer = this.getWindowConfigurer();



		// Intialize Parameters
		configurer.setInitialSize(new Point(800, 600));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowPerspectiveBar(true);
		configurer.setTitle("CMTools");
		configurer.setShowProgressIndicator(true);

		// A new listener is registered each time this method runs, so every opened window keeps
		// its own title up to date.
		CMToolsCorePlugin.getDefault().registerSessionChangeListener(new SessionChangeListener()
		{
			public void sessionChanged(final String url, final String namespace,
				final String userName)
			{
				configurer.getWindow().getShell().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						// For example, namespace "ns", user "u" and url "h" give the title
						// "CMTools - ns:u@h".
						configurer.setTitle("CMTools - " + namespace + ":" + userName + "@" + url);
					}
				});
			}

			@Override
			public void errorOccuredWhenGettingIdentity(CMToolsException exception)
			{
				configurer.getWindow().getShell().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						// Fallback title shown when the identity lookup fails, replacing any
						// earlier session title.
						configurer.setTitle("CMTools - <unable to determine identity>");
					}
				});
			}

		});
	}


}
