import com.norbevia.crconfig.CRConfigConsole;
import com.norbevia.crconfig.CRConfigFrame;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgWizard;
import com.norbevia.crconfig.CnfgWizardFrame;
import com.norbevia.crconfig.CnfgWizardPage;
import com.norbevia.crconfig.DialogMessage;
import com.norbevia.crconfig.data.DataManager;

/**
 * Starts the configuration tool, from the installation's bin directory.
 * <pre>
 * CRConfig                     the configuration window
 * CRConfig -wizard name        only the wizard of that name
 * CRConfig -s                  console: save the configuration and start the services
 * CRConfig -e file             console: export the configuration, decrypted, to file
 * CRConfig -test               console: run the tests of the whole configuration
 * CRConfig -stop               console: stop the services
 * options: -utf8 (save in UTF-8 instead of the default encoding), -nolockcheck (run while another
 * instance holds the lock, as that instance's helper), -debug (debug output to ../logs/cogconfig_*.log)
 * </pre>
 * The console modes write their progress to ../logs/cogconfig_response.csv and exit with the codes
 * documented in CRConfigConsole.
 */
public class CRConfig
{
	public static void main(String[] args)
	{
		boolean bSilent = false;
		boolean bTest = false;
		boolean bStop = false;
		boolean bDefaultEncoding = true;
		boolean bSkipLockCheck = false;
		String sExportFile = null;
		String sWizard = null;

		// Options match case-insensitively. An -e or -wizard without a following value falls to
		// the usage branch and exits with 1, as does any unknown option.
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			if (arg.equalsIgnoreCase("-s"))
				bSilent = true;
			else if (arg.equalsIgnoreCase("-e") && i + 1 < args.length)
				sExportFile = args[++i];
			else if (arg.equalsIgnoreCase("-test"))
				bTest = true;
			else if (arg.equalsIgnoreCase("-stop"))
				bStop = true;
			else if (arg.equalsIgnoreCase("-utf8"))
				bDefaultEncoding = false;
			else if (arg.equalsIgnoreCase("-nolockcheck"))
				bSkipLockCheck = true;
			else if (arg.equalsIgnoreCase("-debug"))
			{
				CnfgLog.enableDebug();
				CnfgLog.redirectOutput("../logs", "cogconfig");
			}
			else if (arg.equalsIgnoreCase("-wizard") && i + 1 < args.length)
				sWizard = args[++i];
			else
			{
				System.err.println(CnfgResource.getMessage("Application.usage"));
				System.exit(1);
			}
		}

		// -stop wins over every other mode and ignores -utf8 and -nolockcheck. Any of -s, -test or
		// -e picks the console, where -wizard is ignored.
		if (bStop)
			new CRConfigConsole().stopService();
		else if (bSilent || bTest || sExportFile != null)
			new CRConfigConsole().begin(sExportFile, bDefaultEncoding, bSkipLockCheck, bTest);
		else
			startGUI(sWizard, bSkipLockCheck);
	}

	private static void wizardLoadFailed(CRConfigFrame frame)
	{
		Object[] oMsg = { CnfgResource.getMessage("Message.wizard.load.failed.notification"),
			CnfgResource.getMessage("Message.wizard.load.failed.resolution") };
		DialogMessage.showDialog(oMsg, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_ERROR, DialogMessage.OPTS_OK, 0);
		frame.exit(1);
	}

	private static void startGUI(String sWizard, boolean bSkipLockCheck)
	{
		CRConfigFrame frame = CRConfigFrame.getInstance();
		try
		{
			// In wizard mode the main frame is never made visible. Only the wizard frame is shown.
			boolean bWizardMode = (sWizard != null);
			// the tree measures its rows with the frame's graphics, which a displayable frame has
			frame.addNotify();
			frame.init(bWizardMode);
			frame.getLock(bSkipLockCheck, !bWizardMode);
			frame.initDataManager();
			if (!bWizardMode)
			{
				frame.setVisible(true);
				frame.checkJava();
				return;
			}
			frame.checkJava();
			CnfgWizard cw = CnfgWizard.getInstance();
			cw.setCurrentWizard(true, sWizard);
			cw.setWizardContent(sWizard);
			// Null wizard content in DataManager, like a null first page below, ends with the
			// load-failed dialog and frame.exit(1).
			if (DataManager.getInstance().getWizardContent() == null)
				wizardLoadFailed(frame);
			cw.initWizard();
			CnfgWizardFrame wizardFrame = new CnfgWizardFrame();
			wizardFrame.loadData(cw);
			CnfgWizardPage page = cw.getCurrentWizardPage();
			if (page == null)
				wizardLoadFailed(frame);
			wizardFrame.refresh(page);
			wizardFrame.setVisible(true);
		}
		catch (Exception e)
		{
			CnfgLog.error(e);
			// Any startup exception shows the load message followed by e.getMessage(), which
			// appends "null" when there is no message, then exits with 1.
			DialogMessage.showDialog(new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.notification")).append("\n").append(e.getMessage()).toString(),
				DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_ERROR, DialogMessage.OPTS_OK, 0);
			frame.exit(1);
		}
	}
}
