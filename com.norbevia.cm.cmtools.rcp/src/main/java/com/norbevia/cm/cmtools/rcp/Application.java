package com.norbevia.cm.cmtools.rcp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The CMTools application: runs the workbench with the CMTools advisors until the last window
 * closes.
 */
public class Application implements IApplication
{

	/**
	 * Creates the display and runs the workbench on it.
	 */
	public Object start(IApplicationContext context) throws Exception
	{
		Display display = PlatformUI.createDisplay();
		try
		{
			// Blocks until the workbench closes. Only a restart code maps to EXIT_RESTART; every
			// other code ends with EXIT_OK.
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART)
			{
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		}
		finally
		{
			// Disposed in finally so the display is released even when the workbench throws.
			display.dispose();
		}
	}

	/**
	 * Closes the workbench when the platform stops the application.
	 */
	public void stop()
	{
		// stop can be called when no workbench is running, and then there is nothing to close.
		if (!PlatformUI.isWorkbenchRunning())
		{
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the display thread and waits for it. The display may be
		// disposed by the time the runnable runs, hence the check.
		display.syncExec(new Runnable()
		{
			public void run()
			{
				if (!display.isDisposed())
				{
					workbench.close();
				}
			}
		});
	}
}
