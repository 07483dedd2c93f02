/*
 * Builds and drives the main configuration window: one shared frame with a folder tree on the left
 * and, on the right, a table, a navigation label and an information panel, plus a toolbar and an
 * install-path status bar. Menu items, toolbar buttons and popups share the Swing actions made in
 * initActions. Each action collects save, test and service start/stop tasks from DataManager into
 * an array, and runAction hands that array to one shared action engine together with a lazily
 * created task dialog. Startup needs setTempDir before setupFonts, initActions before createMenus
 * and createToolbar, and createTable before createDualPane, because each later step reads fields
 * the earlier one fills. Fonts, sizes and view toggles live in shared fields, and action_Exit
 * writes them back to preferences.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.data.CnfgAction;
import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.crconfig.data.CnfgActionGenCrypto;
import com.norbevia.crconfig.data.CnfgActionOld;
import com.norbevia.crconfig.data.CnfgNodeDeletedEvent;
import com.norbevia.crconfig.data.CnfgServiceFolderChangedEvent;
import com.norbevia.crconfig.data.CnfgServiceFolderChangedListener;
import com.norbevia.crconfig.data.ConfigFileNotFoundException;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;
import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.ICnfgAction;
import com.norbevia.crconfig.data.Option;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.ServiceFolder;
import com.norbevia.crconfig.data.ServiceManager;
import com.norbevia.crconfig.data.StartupFileException;
import com.norbevia.crconfig.data.TemplatedParameter;
import com.norbevia.indications.LogIPFControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.BorderUIResource;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The frame also listens to its own "New" menus for item events, to ServiceManager status messages
 * and to service-folder changes. It acts as DataManager's task collector by switching the cursor
 * and by reporting collection errors in a dialog.
 */
public class CRConfigFrame extends JFrame implements ItemListener, ServiceManager.ServiceManagerListener, CnfgServiceFolderChangedListener, DataManager.ITaskCollector
{
	private static final long serialVersionUID = -4196025012128484810L;

	/**
	 * Mnemonic characters already used in the main "New" menu; addTemplateToMenu only appends to
	 * it, so a letter once taken stays taken for every later template.
	 */
	private StringBuffer m_listOfMnemonics = new StringBuffer();

	/**
	 * Returns the instance built eagerly when the class is initialised, so every caller shares the
	 * same frame and its fields.
	 */
	public static CRConfigFrame getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Walks every key in the Swing defaults table. The key matching "Button.font" ignoring case
	 * gets the button font, and any other key ending in ".font" or ".acceleratorFont" gets the
	 * admin font, so components created afterwards pick up the chosen fonts.
	 */
	public void updateUIDefaults()
	{
		UIDefaults ui_defaults = UIManager.getDefaults();

		for (Enumeration key = ui_defaults.keys(); key.hasMoreElements(); )
		{
			String stringKey = key.nextElement().toString();
			if (stringKey.compareToIgnoreCase("Button.font") == 0)
				UIManager.put(stringKey, adminButtonFont);
			else if (stringKey.endsWith(".font") || stringKey.endsWith(".acceleratorFont"))
				UIManager.put(stringKey, adminFont);
		}
		
		// Only on a 1.4 runtime is the menu-item UI delegate replaced by the class registered
		// under "MenuItemUI"; other runtimes keep the look-and-feel default.
		String sVersion = System.getProperty("java.version");
		if (sVersion.startsWith("1.4"))
			UIManager.getDefaults().put("MenuItemUI","com.norbevia.crconfig.CnfgMenuItemUI");

	}

	public int getScreenRes()
	{
		return Toolkit.getDefaultToolkit().getScreenResolution();
	}

	/**
	 * Rescales a saved size by 72 over the screen resolution and rounds it, then clamps it to at
	 * least 8 and turns odd results above 12 into the next even number. At 96 DPI a saved 11
	 * becomes round(792 / 96) = round(8.25) = 8, and a saved 20 becomes 1440 / 96 = 15, which is
	 * odd and above 12, so 16 is returned.
	 */
	public int upgradeFontSize(int fontSize)
	{
		int screenRes = getScreenRes();

		// converted size = fontSize * 72 DPI / screenRes
		int convertedSize = Math.round(72 * fontSize / (float) screenRes);

    // bump up so it's never too small
    if (convertedSize < 8)
    {
      return 8;
    }
    else
    {
      // bump up so it's not an odd number
      if (convertedSize > 12 && (convertedSize % 2 == 1))
      {
        return convertedSize + 1; // bump up to next largest even number
      }
      else
      {
        return convertedSize;
      }
    }
	}
	
	/**
	 * Runs the slow runtime validation off the event thread while the modal wait dialog is up;
	 * checkJava reads the status and the error list it fills only after that dialog has closed.
	 */
	private class BusyIndicationThread extends Thread
	{
		int			m_return = 0;
		ArrayList	m_lErrors = new ArrayList();
		int			m_status = 0;
		DialogMessage	m_dlg = null;
		public BusyIndicationThread(int status,DialogMessage dlg)
		{
			m_status = status;
			m_dlg = dlg;
		}
		/**
		 * The dialog is terminated on both the normal and the exception path, so the blocking
		 * setVisible(true) in checkJava always returns; on an exception m_return stays 0 and the
		 * error is only logged.
		 */
		public void run()
		{
			try 
			{
				yield();
				m_return = DataManager.getInstance().heavyCurrentJavaValidation(m_status,m_lErrors);
				m_dlg.Terminate();
			}
			catch(Exception e)
			{
				m_dlg.Terminate();
				CnfgLog.error(e);
			}
		}
		public int getReturnedStatus()
		{
			return m_return;
		}
		public ArrayList getReturnedErrors()
		{
			return m_lErrors;
		}
	}
	
	/**
	 * Does something only when useJCAM() is true. A zero from the quick check returns at once;
	 * otherwise the slow check runs behind a wait dialog, and any non-zero result is shown
	 * together with the collected error list.
	 */
	public void checkJava()
	{
		if (DataManager.getInstance().useJCAM())
		{

			int status = 0;
			
			if ( (status = DataManager.getInstance().lightCurrentJavaValidation()) == 0)
				// Possible early return - we are happy and good to go
				return;
				
			Object[]	messages = { new StringBuffer(CnfgResource.getMessage(
									"Message.java.check.explanation")).append("\n").toString(),
									CnfgResource.getMessage("Message.request.user.to.wait") 
								};
		
			
			DialogMessage		dlgProgress = DialogMessage.getWaitDialog(messages,
																		  DialogMessage.DEFAULT_CAPTION,
																		  DialogMessage.ICON_ACTION_RUNNING);
			
			BusyIndicationThread	prg = new BusyIndicationThread(status,dlgProgress);
			
			// The worker is started before the dialog is shown because setVisible(true) on the
			// modal wait dialog blocks this thread until the worker calls Terminate.
			prg.start();
			
			// set visible to block until thread closes.
			
			dlgProgress.setVisible(true);
			
			// Read after the dialog has returned; the worker writes both values before it calls
			// Terminate.
			int ret = prg.getReturnedStatus();
			ArrayList lErrors = prg.getReturnedErrors();
			
 			if (ret != 0)
			{
				
				String		errorMessage = DataManager.getJavaErrorMessage(ret);

				// a crypto key mismatch also gets the regeneration resolution and,
				// if the service is running, a hint to check it
				if( ret == DataManager.JAVA_CRYPTOKEYS_MISMATCH )
				{
					StringBuffer	sBuf = new StringBuffer(errorMessage);
					
					sBuf.append("\n\n");
					sBuf.append( CnfgResource.getMessage(
							 "Message.task.error.cryptokeys.mismatch.regenkey.resolution") );
					
					boolean		isServiceRunning = false;

					// The service counts as running only when the base service is installed, a
					// name is known, it is registered and it reports running; the && chain skips
					// the later checks once one fails.
					if (DataManager.getInstance().isBTSVInstalled() &&
						ServiceManager.getName() != null &&
						ServiceManager.isRegistered() &&
						ServiceManager.isRunning())
					{
						isServiceRunning = true;
					}

					if( isServiceRunning )
					{
						String  serviceName = ServiceManager.getName();

						Object[]	args = { serviceName };
						
						sBuf.append("\n\n");
						sBuf.append( CnfgResource.getMessage(
							"Message.task.error.cryptokeys.mismatch.regenkey.resolution.checkservice",args) );
						
					}

					errorMessage = sBuf.toString(); 
				}

				// The dialog gets a flag telling whether the failure is the crypto-key mismatch.
				// Its exit value picks the outcome: 0 runs key regeneration as a non-cancellable
				// action, 1 ends the process with status 1, and any other value carries on.
				DialogJavaValidation dlg = new DialogJavaValidation(this, errorMessage, lErrors, ret == DataManager.JAVA_CRYPTOKEYS_MISMATCH);
				dlg.show();
				int result = dlg.getExitValue();
				
				
				if (result == 0)
				{
					// User decided that regen crypto keys is the solution for us.
					runAction(new CnfgAction()
							{
								public ICnfgTask[] getTasks()
								{
									return (new CnfgActionGenCrypto()).getTasks( new ArrayList(), new CnfgTestInitializationFeedback() );
								}
							 },
							 false);
				}
				else
				if (result == 1)
				{
					System.exit(1);
				}
			}
			// Reached after every non-zero outcome that did not exit, including after key
			// regeneration, but never on the quick-check early return.
			DataManager.getInstance().updateJavaPropFile();
		}
	}

	/**
	 * Converts a point size to pixels for the current screen as fontSize * screenRes / 72,
	 * rounded. At 96 DPI the Windows default of 8 becomes round(768 / 72) = round(10.67) = 11.
	 */
	public int getTrueFontSize(int fontSize)
	{
		int screenRes = getScreenRes();

		// true size = fontSize * screenRes / 72 DPI
		return Math.round(fontSize * screenRes / (float) 72);
	}

	/**
	 * Derives the shared control height from the font's tallest character plus 4 (see
	 * getMaxHeight), never below 20. A result of 26 from getMaxHeight is kept, and a result of 18
	 * becomes 20.
	 */
	public void setControlHeight(Font font)
	{
		int height = getMaxHeight(font);
		// arbitrary number for min height
		if (height > 20)
			controlHeight = height;
		else
			controlHeight = 20;
	}

	/**
	 * Applies a font chosen at run time. It rebuilds the derived fonts (a bold one, and a bold
	 * label font two sizes larger) and refreshes the UI defaults. It then pushes the font into
	 * components that already exist, because changed defaults only reach components created or
	 * updated later.
	 */
	public void updateFonts(Font font)
	{
		adminFont = font;
		adminBoldFont = new Font(adminFont.getName(), Font.BOLD, adminFont.getSize());
		adminButtonFont = adminFont;
		explorerLabelFont = new Font(adminFont.getName(), Font.BOLD, adminFont.getSize() + 2);
		navPathLabelFont = explorerLabelFont;
		m_fontChooser.setFont(adminFont);

		cExplorerLabel.setFont(explorerLabelFont);
		cNavPathLabel.setFont(navPathLabelFont);
		cNavPathPanel.setFont(navPathLabelFont);
		updateUIDefaults();
		setFont(adminFont);
		
		cCnfgTable.setFont(adminFont);
		cCnfgTable.setCnfgTableHeight();

		m_infoPanel.setFont(adminFont);

		// Menu items with an accelerator also get updateUI so their accelerator text is redrawn
		// from the new defaults; submenus are followed only one level deep.
		for (int i = 0; i < m_menuBar.getMenuCount(); i++)
		{
			JMenu menu = m_menuBar.getMenu(i);
			for (int j = 0; j < menu.getMenuComponentCount(); j++)
			{
				if (JMenuItem.class.isInstance(menu.getMenuComponent(j)))
				{
					JMenuItem menuItem = (JMenuItem)menu.getMenuComponent(j);
					menuItem.setFont(adminFont);
					if (menuItem.getAccelerator() != null)
						menuItem.updateUI();
					if (JMenu.class.isInstance(menu.getMenuComponent(j)))
					{
						JMenu subMenu = (JMenu)menu.getMenuComponent(j);
						for (int t = 0; t < subMenu.getMenuComponentCount(); t++)
							subMenu.getMenuComponent(t).setFont(adminFont);
					}
				}
			}
			menu.setFont(adminFont);
		}
		m_menuEditNew_popup.setFont(adminFont);
		m_tableResetToDefault.setFont(adminFont);
		tablePopupMenu.setFont(adminFont);
		
		// The tree's cell renderer is cast to JLabel, so the renderer CnfgTree installs has to be
		// a JLabel, or this cast throws.
		JLabel label = (JLabel)cCnfgTree.getCellRenderer();
		label.setFont(adminFont);
		
		cCnfgTree.setFont(adminFont);
		cCnfgTree.setCnfgTreeHeight();
		
		DialogMessage.updateFont(adminButtonFont);
		getTaskDialog().updateFonts();
	
		// The control height is recomputed from the new font, and the status bar's preferred size
		// becomes 750 wide by that height.
		setControlHeight(font);
    m_xcStatusLabel.setFont(adminFont);
    m_xcStatusPanel.setPreferredSize(new Dimension(750, controlHeight));
		treePopupMenu.setFont(adminFont);
		for (int i = 0; i < treePopupMenu.getComponentCount(); i++)
		{
			Component comp = treePopupMenu.getComponent(i);
			comp.setFont(adminFont);
		}
	}

	private void addWizardListener()
	{
		CnfgWizard cCnfgWizard = CnfgWizard.getInstance();
		DataManager.getInstance().addCnfgDataLoadedListener(cCnfgWizard);
	}

	/**
	 * Sets up the frame in a fixed order: the temp dir must exist before setupFonts takes its
	 * snapshot, fonts must exist before the UI defaults are written, and actions must exist before
	 * menus and toolbar bind to them. In wizard mode only this shared part runs, and the method
	 * returns before any window content is built.
	 */
	public void init(boolean isWizardMode) throws Exception
	{		
		setTempDir();
		setupFonts();
		updateUIDefaults();
	
		// make sure that the folder exists and is a folder
		try
		{
			// Only checks that the logs folder resolves to an existing folder; a failure is logged
			// and startup carries on.
			DataManager.getInstance().resolveEffectiveFolderPath(m_sLogsDir);
		}
		catch (DataManagerException e)
		{
			CnfgLog.error(e);
		}
	
		// On Windows the defaults are adjusted so that pressed menus keep their normal background
		// and scroll tracks are light grey. Focused table cells use the system highlight colours
		// with a plain 1-pixel empty border instead of a drawn focus border.
		if (CnfgUtils.isWindowsPlatform())
		{
			UIDefaults defaults = UIManager.getDefaults();
			defaults.put("Menu.pressedBackground", defaults.get("Menu.background"));
			defaults.put("Menu.borderPainted", new Boolean(true));
			defaults.put("ScrollBar.track", new Color(240, 240, 240));
			Object lineBorder = new BorderUIResource.EmptyBorderUIResource(1,1,1,1);
			defaults.put("Table.focusCellHighlightBorder", lineBorder);
			defaults.put("Table.focusCellBackground", SystemColor.textHighlight);
			defaults.put("Table.focusCellForeground", SystemColor.textHighlightText);
			defaults.put("List.focusCellHighlightBorder", lineBorder);
		}
		// Each help setting falls back to a built-in default when the preference is missing, and
		// that default is written back so that later runs read it from preferences.
		m_sHelpPath = (String)CnfgPreferences.getInstance().getProperty("HelpPath", String.class);
		if (m_sHelpPath == null)
		{
			m_sHelpPath = "../webcontent/documentation";
			CnfgPreferences.getInstance().setProperty("HelpPath", m_sHelpPath);
		}
		// The stored help path is relative; it is turned into an effective path once here, and
		// resolveHelpFilePath later joins locale folders onto it.
		m_sHelpPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(m_sHelpPath);

		m_sContentsFileName = (String)CnfgPreferences.getInstance().getProperty("HelpContentsFilename", String.class);
		if (m_sContentsFileName == null)
		{
			m_sContentsFileName = "ug_inst_crn_cnfg_a.html";
			CnfgPreferences.getInstance().setProperty("HelpContentsFilename", m_sContentsFileName);
		}
		m_sCopyrightFileName = (String)CnfgPreferences.getInstance().getProperty("HelpCopyrightFilename", String.class);
		if (m_sCopyrightFileName == null)
		{
			m_sCopyrightFileName = "norbevia_copyright";
			CnfgPreferences.getInstance().setProperty("HelpCopyrightFilename", m_sCopyrightFileName);
		}

		m_actionEngine = new CnfgActionEngine();
		// Closing the window does nothing by itself. The window listener added further down sends
		// the close to action_Exit, whose save prompt can still cancel it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		try
		{
			// The title includes the local host name; if the name cannot be resolved, the plain
			// application title is used instead.
			Object[]	args = { InetAddress.getLocalHost().getHostName() };		
			setTitle(CnfgResource.getMessage("Application.titleWithServerName",args));
		}
		catch (UnknownHostException ex)
		{
			setTitle(CnfgResource.getMessage("Application.title"));
		}
		setIconImage(CnfgImageLoader.loadImage(CnfgUtils.isWindowsPlatform() ? "IBM_Norbevia_Configuration.gif" :
				"IBM_Norbevia_Configuration_32.gif"));
		getContentPane().setLayout(new BorderLayout());
		
		// Actions are created in both modes because both reuse them.
		initActions();		// Do this for both modes, wizard and normal shell.
		
		if (isWizardMode)
			return;

		// From here on only the full window is built: menus and toolbar first, then the table
		// (which also creates the information panel), then the dual pane, which wires that panel
		// as a listener.
		ServiceManager.addListener(this);
		addWizardListener();
	
		createMenus();
		setJMenuBar(m_menuBar);
		createToolbar();

		createTable(); 

		createDualPane();
	
		// setup the top panel
		m_topPanel = new JPanel();
		m_topPanel.setLayout(new BorderLayout());
		// Ctrl+F3 opens the properties dialog. The same listener is registered under two focus
		// conditions so the key works both while a child has focus and while the window has focus
		// without one.
		DevInfoListener dev = new DevInfoListener();
		((JComponent)getContentPane()).registerKeyboardAction(dev, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.CTRL_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		((JComponent)getContentPane()).registerKeyboardAction(dev, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

		m_topPanel.add(m_toolBar, BorderLayout.CENTER);
		getContentPane().add(m_topPanel, BorderLayout.NORTH);

		m_xcStatusLabel = new JLabel("");

    // make it flush with the main panel border
		EmptyBorder aBorder = new EmptyBorder(1, 3, 1, 1) {

      // Draws a grey top and left edge and a white right and bottom edge starting 3 pixels down,
      // giving the status bar a sunken look below the main panel.
      public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
      {
        g.setColor(Color.gray);
        g.drawLine(x, y + 3, x + width - 1, y + 3);          // top
        g.drawLine(x, y + 3, x, y + height - 1);             // left
        g.setColor(Color.white);
        g.drawLine(x + width - 1, y + 3, x + width - 1, y + height - 1);  // right
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);    // bottom
      }
    };
    m_xcStatusLabel.setBorder(aBorder);
    
		m_xcStatusPanel = new JPanel();

		m_xcStatusPanel.setLayout(new BorderLayout());
		m_xcStatusPanel.add(m_xcStatusLabel);
		
		m_xcStatusPanel.setPreferredSize(new Dimension(750, controlHeight));

		getContentPane().add(m_xcStatusPanel, BorderLayout.SOUTH);

		// The install-path preference defaults to "false", so the path stays hidden unless it was
		// turned on in an earlier session.
		m_bIsInstallPathVisible = getInstallPathState();
		if (m_bIsInstallPathVisible)
		{
			m_menuViewInstallPath.setSelected(true);
			updateStatusLabel(true);
		}
		else // make install path not visible, and its menu un-selected
		{
			m_menuViewInstallPath.setSelected(false);
			updateStatusLabel(false);
		}

    // Each resize of the status panel recomputes whether the full path or the shortened path fits
    // the new width.
    m_xcStatusPanel.addComponentListener(new ComponentAdapter() {

      public void componentResized(ComponentEvent e)
      {
        updateStatusLabel(m_bIsInstallPathVisible);
      }
    });
		// The toolbar preference defaults to "true", so the toolbar shows unless it was turned off
		// earlier.
		m_bIsToolbarVisible = getToolbarState();
		if (m_bIsToolbarVisible)
		{
			m_menuViewToolbar.setSelected(true);
			m_toolBar.setVisible(true);
		}
		else // make toolbar not visible, and menu un-selected
		{
			m_menuViewToolbar.setSelected(false);
			m_toolBar.setVisible(false);
		}
		addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent evt)
				{
					 action_Exit();
				}
		});
	
		// The saved frame size is used only when both dimensions were stored; otherwise English
		// locales get 800 x 575 and all others get 900 x 600.
		Integer dimX = (Integer)CnfgPreferences.getInstance().getProperty("MainFrameSize.x", Integer.class);
		Integer dimY = (Integer)CnfgPreferences.getInstance().getProperty("MainFrameSize.y", Integer.class);
		if (dimX != null && dimY != null)
		{
			setSize(new Dimension(dimX.intValue(), dimY.intValue()));
		}
		else
		{
			if (CnfgResource.getLocale().getLanguage().compareToIgnoreCase("en") == 0)
				setSize(800, 575);
			else
				setSize(900, 600);
		}
	
		// Centres the frame. On a 1920 x 1080 screen an 800 x 575 frame is placed at ((1920 - 800)
		// / 2, (1080 - 575) / 2) = (560, 252), with the integer division dropping the half pixel.
		Dimension dim = getSize();
		Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(new Point( (bounds.width - dim.width) / 2, (bounds.height - dim.height) / 2));
		validate();
	}

	/**
	 * Shuts down IPF logging only if initDataManager reported it initialised, then ends the
	 * process with the given status.
	 */
	public void exit(int errorCode)
	{
		if (m_bIPFInitialized)
			LogIPFControl.terminate();
		System.exit(errorCode);
	}

	/**
	 * Takes the application lock. When the lock is held elsewhere and continuing is allowed, an
	 * Exit/Continue dialog appears and option 0 exits with status 1. When continuing is not
	 * allowed, an error is shown and the process exits. On every path that goes on, the lock is
	 * marked for removal at exit with the same skip flag.
	 */
	public void getLock(boolean bSkipLockCheck, boolean bContinueOnLock)
	{
		boolean bGotIt = CnfgLock.getLock(bSkipLockCheck);
		if (bGotIt == false)
		{
			if (bContinueOnLock)
			{
				Object[] oMessage = {
					new StringBuffer(CnfgResource.getMessage("Message.getlock.failed.notification")).append("\n").toString(),
					new StringBuffer(CnfgResource.getMessage("Message.getlock.failed.explanation")).append("\n").toString(),
					CnfgResource.getMessage("Message.getlock.failed.exit.resolution")
				};

				if (DialogMessage.showDialog(oMessage,
					DialogMessage.DEFAULT_CAPTION,
					DialogMessage.ICON_ERROR,
					DialogMessage.OPTS_EXITCONTINUE,
					0) == 0)
					exit(1);
			}
			else
			{
				Object[] oMessage = {
					new StringBuffer(CnfgResource.getMessage("Message.getlock.failed.notification")).append("\n").toString(),
					new StringBuffer(CnfgResource.getMessage("Message.getlock.failedfatal.explanation")).append("\n").toString(),
					CnfgResource.getMessage("Message.getlock.failedfatal.resolution")
				};
				
				DialogMessage.showDialog(oMessage,
					DialogMessage.DEFAULT_CAPTION,
					DialogMessage.ICON_ERROR,
					DialogMessage.OPTS_OK,
					0);
				exit(1);
			}
		}
		CnfgLock.deleteOnExit(bSkipLockCheck);
	}

	/**
	 * Prepares configuration data at startup in this order: logging, a notice when default files
	 * will be created, an optional upgrade, loading the configuration, starting the service status
	 * polling, and finally newConfig.
	 */
	public void initDataManager() throws ConfigFileNotFoundException, DataManagerException
	{
		// The IPF configuration file name comes from preferences with a relative default, and is
		// resolved to an effective path before logging is initialised.
		String sIPFConfigFileName = (String)CnfgPreferences.getInstance().getProperty("IPFConfigFileName", "../configuration/cogconfigipf.xml", String.class);

		m_bIPFInitialized = LogIPFControl.initialize(CCLConfigurationFactory.getInstance().resolveEffectivePath(sIPFConfigFileName));
		// A true result means default configuration files will be created; the user only gets an
		// OK notice, and loading goes on.
		if (DataManager.getInstance().checkConfigurationFiles())
		{
			String dMessage = new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.notification")).append("\n").
				append(CnfgResource.getMessage("Message.loadConfig.failed.explanation")).append("\n").
				append(CnfgResource.getMessage("Message.defaultConfig.create.notification")).toString();
			Object[] oMessage = {
				new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.notification")).append("\n").toString(),
				new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.explanation")).append("\n").toString(),
				new StringBuffer(CnfgResource.getMessage("Message.defaultConfig.create.notification")).append("\n").toString()
			};
			if (CnfgLog.isDebugEnabled())
				CnfgLog.debug(dMessage);

			DialogMessage.showDialog(oMessage,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_INFORMATION,
				DialogMessage.OPTS_OK,
				0);
		}

		boolean bIsUpgraded = false;
		// An upgrade failure is not shown here. It is rethrown as a DataManagerException whose
		// message is the localized upgrade-failed text followed by the original message, for the
		// caller to report.
		if (DataManager.getInstance().checkUpgrade())
		{
			try
			{
				bIsUpgraded = DataManager.getInstance().upgradeConfigFile();
				if (bIsUpgraded)
				{
					String sMessage = new StringBuffer(CnfgResource.getMessage("Message.upgradeConfig.notification")).append("\n").append(CnfgResource.getMessage("Message.upgradeConfig.success.notification")).toString();
					if (CnfgLog.isDebugEnabled())
						CnfgLog.debug(sMessage);

					Object[] oMessage = {
						new StringBuffer(CnfgResource.getMessage("Message.upgradeConfig.notification")).append("\n").toString(),
						new StringBuffer(CnfgResource.getMessage("Message.upgradeConfig.success.notification")).append("\n").toString()
					};

					DialogMessage.showDialog(oMessage,
						DialogMessage.DEFAULT_CAPTION,
						DialogMessage.ICON_INFORMATION,
						DialogMessage.OPTS_OK,
						0);
				}
			}
			catch(DataManagerException e)
			{
				String sMessage = new StringBuffer(CnfgResource.getMessage("Message.upgradeConfig.notification")).append("\n").append(CnfgResource.getMessage("Message.upgradeConfig.failed.notification")).append("\n").toString();
				DataManagerException upgradeException = new DataManagerException(sMessage + e.getMessage());
				throw upgradeException;
			}
		}

		try
		{
			DataManager.getInstance().getConfig();

			// Only after an upgrade is the list of all known services merged into the
			// configuration, before status polling starts.
			if (bIsUpgraded)
				DataManager.getInstance().mergeServicesList(DataManager.getInstance().getAllServices());
			ServiceManager.startCheckServiceStatus();
		}
		catch(DataManagerException e)
		{
			// A load failure is fatal: the error is logged, shown in a dialog, and the process
			// exits with status 1.
			CnfgLog.error(e);
		
			String	sMessage = new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.notification")).append("\n").append(e.getMessage()).append("\n").append(CnfgResource.getMessage("Message.loadConfig.failed.resolution")).toString();
			DialogMessage.showDialog(sMessage,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_ERROR,
				DialogMessage.OPTS_NOARGS,
				0);
			exit(1);
		}
		catch(StartupFileException sfe)
		{
			// A startup-file problem lets the user choose: option 0 exits with status 1, and the
			// other option continues to newConfig below.
			CnfgLog.error(sfe);

			String	sMessage = new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.notification")).append("\n").
				append(sfe.getMessage()).append("\n").append(CnfgResource.getMessage("Message.startupfile.failed.exit.resolution")).toString();

			if (DialogMessage.showDialog(sMessage,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_ERROR,
				DialogMessage.OPTS_EXITCONTINUE,
				0) == 0)
				exit(1);
		}
		DataManager.getInstance().newConfig();
	}

	/**
	 * Builds the File, Edit, View, Actions and Help menus. Their items share the Swing actions
	 * from initActions, so enabling an action also enables its menu item and toolbar button. Some
	 * Actions entries exist only when the matching components are installed, and their menu item
	 * fields stay null otherwise.
	 */
	public void createMenus()
	{
		m_menuBar = new JMenuBar();

		CnfgMenu menuFile = new CnfgMenu(CnfgResource.getMessage("Menu.file"), null);
		m_menuFileSave = menuFile.addMenuItem(CnfgResource.getMessage("Menu.file.save"), KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), true, m_actionFileSave);
		m_menuFileSaveUTF8 = menuFile.addMenuItem(CnfgResource.getMessage("Menu.file.saveutf8"), null, true, m_actionFileSaveUTF8);
		menuFile.addSeparator();
		m_menuFileExport = menuFile.addMenuItem(CnfgResource.getMessage("Menu.file.export"), null, true, m_actionFileExport);
		menuFile.addSeparator();
		m_menuFileExit = menuFile.addMenuItem(CnfgResource.getMessage("Menu.file.exit"), KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK), true, m_actionFileExit);

		CnfgMenu menuEdit = new CnfgMenu(CnfgResource.getMessage("Menu.edit"), null);
		m_menuEditResetToDefault = menuEdit.addMenuItem(CnfgResource.getMessage("Menu.edit.resetToDefault"), null, true, m_actionEditResetToDefault);

		menuEdit.addSeparator();
		// The main "New" menu starts disabled and fills itself lazily through itemStateChanged
		// when it is selected.
		m_menuEditNew_main = new CnfgMenu(CnfgResource.getMessage("Menu.edit.new"), null, false);
		m_menuEditNew_main.addItemListener(this);
		menuEdit.add(m_menuEditNew_main);
		m_menuEditRename = menuEdit.addMenuItem(CnfgResource.getMessage("Menu.edit.rename"), KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), false, m_actionEditRename);
		m_menuEditDelete = menuEdit.addMenuItem(CnfgResource.getMessage("Menu.edit.delete"), null, false, m_actionEditDelete);

		CnfgMenu menuView = new CnfgMenu(CnfgResource.getMessage("Menu.view"), null);
		m_menuViewToolbar = menuView.addCheckBoxMenuItem(CnfgResource.getMessage("Menu.view.toolbar"), null, true, m_actionViewToolbar);
		m_menuViewInstallPath = menuView.addCheckBoxMenuItem(CnfgResource.getMessage("Menu.view.installPath"), null, true, m_actionViewInstallPath);
		menuView.addSeparator();
		m_menuViewFont = menuView.addMenuItem(CnfgResource.getMessage("Menu.view.font"), null, true, m_actionViewFont);

		CnfgMenu menuActions = new CnfgMenu(CnfgResource.getMessage("Menu.actions"), null);
		// Start, Stop and Restart are offered only when the base service or the "CCD" component is
		// installed. They start disabled, and updateRunningActions or serviceFolderChanged later
		// enable them.
		if (DataManager.getInstance().isBTSVInstalled() || DataManager.getInstance().isInstalled("CCD"))
		{
			m_menuActionsStart = menuActions.addMenuItem(CnfgResource.getMessage("Menu.actions.start"), null, false, m_actionActionsStart);
			m_menuActionsStop = menuActions.addMenuItem(CnfgResource.getMessage("Menu.actions.stop"), null, false, m_actionActionsStop);
			m_menuActionsRestart = menuActions.addMenuItem(CnfgResource.getMessage("Menu.actions.restart"), null, false, m_actionActionsRestart);
			menuActions.addSeparator();
		}

		if (DataManager.getInstance().isInstalled("CM"))
			m_menuActionsGlobalConfig = menuActions.addMenuItem(CnfgResource.getMessage("Menu.actions.globalConfig"), null, true, m_actionActionsGlobalConfig);
		m_menuActionsTest = menuActions.addMenuItem(CnfgResource.getMessage("Menu.actions.test"), null, true, m_actionActionsTest);

		boolean bIsDISPInstalled = DataManager.getInstance().isInstalled("DISP");
    boolean bIsGATEInstalled = DataManager.getInstance().isInstalled("GATEWAY");
    boolean bIsDSNETInstalled = DataManager.getInstance().isInstalled("DSNETS");
		// The archive-generation item appears when any one of the "DISP", "GATEWAY" or "DSNETS"
		// components is installed.
		if (bIsDISPInstalled || bIsGATEInstalled || bIsDSNETInstalled)
		{
			menuActions.addSeparator();
			m_menuActionsGenWar = menuActions.addMenuItem(CnfgResource.getMessage("Menu.actions.genwar"), null, true, m_actionActionsGenWar);
		}

		CnfgMenu menuHelp = new CnfgMenu(CnfgResource.getMessage("Menu.help"), null);
		m_menuHelpContents = menuHelp.addMenuItem(CnfgResource.getMessage("Menu.help.contents"), null, true, m_actionHelpContents);
		menuHelp.addSeparator();
		m_menuHelpNorbeviaOnTheWeb = menuHelp.addMenuItem(CnfgResource.getMessage("Menu.help.norbeviaOnTheWeb"), null, true, m_actionHelpNorbeviaOnTheWeb);
		menuHelp.addSeparator();
		m_menuHelpAbout = menuHelp.addMenuItem(CnfgResource.getMessage("Menu.help.about"), null, true, m_actionHelpAbout);

		m_menuBar.add(menuFile);
		m_menuBar.add(menuEdit);
		m_menuBar.add(menuView);
		m_menuBar.add(menuActions);
		m_menuBar.add(menuHelp);

		// Popup border with a white top and left edge and a double grey right and bottom edge; it
		// is applied only on Windows.
		EmptyBorder popupBorder = new EmptyBorder(2, 2, 3, 3) {

				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{
					g.setColor(Color.white);
					g.drawLine(x + 1, y, x + width - 1, y);                 // top
					g.drawLine(x + 1, y, x + 1, y + height - 2);            // left
				  g.setColor(Color.gray);
					g.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);    // right inner
					g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);    // right
					g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);   // bottom
					g.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2);   // bottom inner
				}
			};

		treePopupMenu = new JPopupMenu();
		if (CnfgUtils.isWindowsPlatform())
			treePopupMenu.setBorder(popupBorder);
	
		// Forces heavyweight windows for every JPopupMenu created afterwards, since this setting
		// is global, not per menu.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	
		// The popup "New" menu uses a label without a mnemonic and, unlike the main menu, is
		// rebuilt from scratch each time it is selected.
		m_menuEditNew_popup = new CnfgMenu(CnfgResource.getMessage("Menu.edit.new.no.mnemonic"), null, true);
		m_menuEditNew_popup.addItemListener(this);

		tablePopupMenu = new JPopupMenu();

		if (CnfgUtils.isWindowsPlatform())
			tablePopupMenu.setBorder(popupBorder);
	
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	
		// The table popup's single item shares the reset action, so it is enabled and disabled
		// together with the menu and toolbar entries.
		m_tableResetToDefault = CnfgMenu.addMenuItem(tablePopupMenu, null, CnfgResource.getMessage("Menu.edit.resetToDefault.no.mnemonic"), false, m_actionEditResetToDefault);
	}

	/**
	 * Enables Start when at least one enabled, visible service folder is stopped, and Stop and
	 * Restart when at least one is running. When the configuration has no base-service folder, the
	 * service known to ServiceManager is also counted if it has a name. For example, two running
	 * folders plus a named stopped service enable all three actions.
	 */
	public void updateRunningActions()
	{
		if (DataManager.getInstance().isBTSVInstalled() || ServiceManager.hasOtherServicesInstalled())
		{
			List lServices = DataManager.getInstance().getServiceFolders(true);
			int iRunningServices = 0;
			int iStoppedServices = 0;
			for(int i = 0; i < lServices.size(); i++)
			{
		    ServiceFolder serviceFolder = (ServiceFolder)lServices.get(i);
				if (!serviceFolder.getDisabled() && serviceFolder.getVisibility())
				{
					if (serviceFolder.isRunning())
						iRunningServices++;
					else
						iStoppedServices++;
				}
			}
		
			if (DataManager.getInstance().getCBS() == null)
			{
				boolean bIsRunning = ServiceManager.isRunning();
				boolean bIsAvailable = ServiceManager.getName() != null;
				if (bIsAvailable && bIsRunning)
					iRunningServices++;
				else
				if (bIsAvailable && !bIsRunning)
					iStoppedServices++;
			}
		
			m_actionActionsStart.setEnabled(iStoppedServices > 0);
			m_actionActionsStop.setEnabled(iRunningServices > 0);
			m_actionActionsRestart.setEnabled(iRunningServices > 0);
		}
	}

	/**
	 * A null or empty message restores the install-path display; any other text replaces the
	 * status label.
	 */
	public void serviceStatusChecking(String msg)
	{
		if (msg == null || msg.length() == 0)
			updateStatusLabel(m_bIsInstallPathVisible);
		else
			m_xcStatusLabel.setText(msg);
	}

	/**
	 * Shortens a path of five or more parts to its first two and last two parts around "...",
	 * prefixing "\\" for a UNC path or a separator for a rooted one. On Unix
	 * "/opt/app/product/bin/java" has 5 parts and becomes "/opt/app/.../bin/java"; a 4-part path
	 * is kept as is. The text is built once into m_sbInstallPath, and every later call returns it
	 * whatever path it is given.
	 */
	public String formatInstallPath(String sPath)
	{
    if (m_sbInstallPath == null)
    {
      m_sbInstallPath = new StringBuffer();

      char[] seps = {File.separatorChar};
      StringTokenizer parser = new StringTokenizer(sPath, new String(seps));
      int count = parser.countTokens();
      String[] parts = new String[count];

      for (int i = 0; i < count; i++)
        parts[i] = parser.nextToken();

      if (parts.length >= 5)
      {
        // keep the first two and the last two path parts, elide the middle

        String sUNCPrefix = "\\\\";
        if (sPath.startsWith(sUNCPrefix))
          m_sbInstallPath.append(sUNCPrefix);
        else if (sPath.startsWith(File.separator))
          m_sbInstallPath.append(File.separatorChar);
          m_sbInstallPath.append(parts[0]).append(File.separatorChar).
          append(parts[1]).append(File.separatorChar).
          append("...").append(File.separatorChar).
          append(parts[parts.length - 2]).append(File.separatorChar).
          append(parts[parts.length - 1]);
      }
      else
      {
        m_sbInstallPath.append(sPath);
      }
    }

    return m_sbInstallPath.toString();
	}
	
	/**
	 * Shows nothing when the toggle is off or the path is unknown. Otherwise it shows the full
	 * path if its width plus a 10-pixel margin is under the label width, else the shortened form
	 * if that fits. If neither fits, the full path is set anyway and the label clips it.
	 */
	private void updateStatusLabel(boolean bInstallPathIsVisible)
	{
		if (m_xcStatusLabel != null)
		{
			if (bInstallPathIsVisible == false)
			{
				m_xcStatusLabel.setText(null);
			}
			else
			{
				String sPath = DataManager.getPathToInstallDir();  
				if (sPath == null)
				{
					m_xcStatusLabel.setText(null);
					return;
				}

				Rectangle2D rec;
				rec = m_xcStatusLabel.getFont().getStringBounds(sPath,new FontRenderContext(null,false,false) );

				int availableWidth = m_xcStatusLabel.getWidth();
        int fudgeFactor = 10;
        
				if ((rec.getWidth() + fudgeFactor) < availableWidth)
        {
					m_xcStatusLabel.setText(sPath);
        }
				else
				{
					String sFormattedPath = formatInstallPath(sPath);

					rec = m_xcStatusLabel.getFont().getStringBounds(sFormattedPath,new FontRenderContext(null,false,false) );

					availableWidth = m_xcStatusLabel.getWidth();
					if ((rec.getWidth() + fudgeFactor) < availableWidth)
          {
						m_xcStatusLabel.setText(sFormattedPath);
          }
					else
          {
						m_xcStatusLabel.setText(sPath);
          }
				}
			}
		}
	}
	
	/**
	 * Handles selection of either "New" menu. The popup menu is cleared and refilled with one
	 * enabled item per template available at the selected folder. The main menu is built once from
	 * the templates of the whole visible tree, all disabled; on each selection every item is
	 * disabled, and those whose name matches a template of the selected folder are enabled again.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// only update or new menu can be source of item event
		if (CnfgMenu.class.isInstance(e.getSource()))
		{
			CnfgMenu source = (CnfgMenu)e.getSource();
			// The main menu is cleared only when its sole item is the "empty" placeholder, so it
			// is rebuilt from the tree on the next selection after nothing was found.
			if (!m_menuEditNew_main.equals(source))
				// remove all the 'empty' action listeners
				source.removeAll();
			else
			if (source.getMenuComponentCount() == 1 && source.getMenuComponent(0).getName().compareTo(CnfgResource.getMessage("Menu.actions.new.empty")) == 0)
				source.removeAll();
			// find out what the selected item is in the tree if there is one
			DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
			Folder sf = null;
			if (sn != null)
				sf = (Folder)sn.getUserObject();
			// Local action carrying the template in userObject1 and the tree node in userObject2,
			// so choosing the item opens the create dialog for that template under that node.
			class CreateNewAction extends CnfgSwingAction
			{

				public CreateNewAction(String label, Icon toolbarIcon, Object userObject1, Object userObject2)
				{
					super(label, toolbarIcon, userObject1, userObject2);
				}
	
				// create a new action for this menu item
				public void actionPerformed(ActionEvent event)
				{
					TemplatedParameter tp = (TemplatedParameter)userObject1;
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)userObject2;
					displayCreateNewDialog(tp, treeNode);
				}
			}
			if (source != m_menuEditNew_main)
			{
				if (sf != null)
				{
					ArrayList al = sf.getAvailableTemplates();
					// Mnemonics are tracked per rebuild here, so no letters are taken when the
					// popup is filled.
					StringBuffer listOfMnemonics = new StringBuffer();
					for (int i = 0; i < al.size(); i++)
					{
						TemplatedParameter tp = (TemplatedParameter)al.get(i);
						CreateNewAction newAction = new CreateNewAction("XXX", null, tp, sn);
						String tpLabel = tp.getLabel();
						int j = 0;
						// Picks the first character of the label not yet used in this menu,
						// scanning left to right, case-sensitively. If "Database" took 'D' first,
						// a later "Data source" skips 'D' and gets 'a'. If every character is
						// taken, the first one is reused.
						char mnemonicChar = tpLabel.charAt(j);
						// configuration management has duplicate mnemonics so go hunt
						// for the next available we will just add them in the order in which we want
						// them to show
						while (listOfMnemonics.toString().indexOf(mnemonicChar) >= 0)
						{
							j++;
							if (j == tpLabel.length())
							{
								mnemonicChar = tpLabel.charAt(0);
								break;
							}
							mnemonicChar = tpLabel.charAt(j);
						}
						listOfMnemonics.append(mnemonicChar);
						JMenuItem menu = source.addMenuItem(tpLabel + "...", mnemonicChar, null, true, newAction);
						menu.updateUI();
					}
					// Returns once the selected folder's templates are listed; if the folder
					// offers none, the menu is left with no items.
					return;
				}
				
				// With no selected folder, a disabled placeholder with a no-op action is shown.
				// Its component name is set to the same text, which is what the main-menu check
				// compares against.
				CreateNewAction newAction = new CreateNewAction("empty", null, null, null)
				{
					public void actionPerformed(ActionEvent event)
					{
					}
				};
				
				JMenuItem menu = source.addMenuItem(CnfgResource.getMessage("Menu.actions.new.empty"), null, false, newAction);
				menu.setName(CnfgResource.getMessage("Menu.actions.new.empty"));
			}
			else
			{
				// look at all folders in the tree finding out which are presently
				// available
				if (source.getMenuComponentCount() == 0)
				{
					// create all the menu items
					Folder f = cCnfgTree.getRootFolder();
					// An empty main menu is built by walking the whole tree from the root folder;
					// if that finds nothing, the same placeholder is added.
					parseFolders(f, source);
					if (source.getMenuComponentCount() == 0)
					{
						CreateNewAction newAction = new CreateNewAction("empty", null, null, null)
						{
							public void actionPerformed(ActionEvent event)
							{
							}
						};
						
						JMenuItem menu = source.addMenuItem(CnfgResource.getMessage("Menu.actions.new.empty"), null, false, newAction);
						menu.setName(CnfgResource.getMessage("Menu.actions.new.empty"));		
					}
				}
				else // just disable all items made earlier
				{
					// Items built on earlier selections are all disabled first, so only matches
					// for the current folder end up enabled.
					for (int k = 0; k < source.getMenuComponentCount(); k++)
					{
						source.getMenuComponent(k).setEnabled(false);
					}
				}
				if (sf != null)
				{
					// set enabled for items that are selected
					ArrayList als = sf.getAvailableTemplates();

					// Items are matched by component name, which addTemplateToMenu sets to the
					// template label followed by "...".
					for (int k = 0; k < source.getMenuComponentCount(); k++)
					{
						for (int t = 0; t < als.size(); t++)
						{
							TemplatedParameter tps = (TemplatedParameter)als.get(t);
							JMenuItem menu = (JMenuItem)source.getMenuComponent(k);
							if (menu.getName().compareTo(tps.getLabel() + "...") == 0)
							{
								menu.setEnabled(true);
							}
						}
					}
				}
			}
		}
	}
 
	/**
	 * Depth-first walk adding templates from folders that are enabled, visible and not instance
	 * folders; a folder failing these checks is skipped together with all of its subfolders.
	 */
	private void parseFolders(Folder f, CnfgMenu source)
	{
		if (null != f)
		{
			if (!f.getDisabled() && f.getVisibility() && !f.isInstanceFolder()) 
			{
				// add the template for this folder to the menu
				for (int i = 0; i < f.getTParameters().size(); i++)
				{
					TemplatedParameter tp = (TemplatedParameter)f.getTParameters().get(i);
					if (null != tp && !tp.getDisabled() && tp.getVisibility())
						addTemplateToMenu(tp, source);	
				}
				// loop through all child folders
				for (int j = 0; j < f.getFolders().size(); j++)
				{
					Folder cf = (Folder)f.getFolders().get(j);
					parseFolders(cf, source);
				}
			}
		}
	}
	/**
	 * Adds one disabled item per distinct label, detected by component name. It then recurses into
	 * the templates nested under this template's enabled, visible options, whether or not the
	 * template itself was new.
	 */
	private void addTemplateToMenu(TemplatedParameter tp, CnfgMenu source)
	{
		boolean found = false;
		for (int j = 0; j < source.getMenuComponentCount(); j++)
		{
			JMenuItem menu = (JMenuItem)source.getMenuComponent(j);
			if (menu.getName().equals(tp.getLabel() + "..."))
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			// When chosen, the action reads the selected folder's available templates. It opens
			// the create dialog for each one whose name equals the stored name, or whose name
			// contains "database" when the stored name does too, so several dialogs can open in
			// turn.
			class CreateNewActionBar extends CnfgSwingAction
			{
				String name = "";
				public CreateNewActionBar(String label, Icon toolbarIcon, Object userObject1, Object userObject2)
				{
					super(label, toolbarIcon, userObject1, userObject2);
					name = label;
				}
	
				// create a new action for this menu item
				public void actionPerformed(ActionEvent e)
				{
					DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
					Folder sf = null;
					if (sn != null)
					{
						sf = (Folder)sn.getUserObject();
						ArrayList al = sf.getAvailableTemplates();
						for (int i = 0; i < al.size(); i++)
						{
							TemplatedParameter availableTP = (TemplatedParameter)al.get(i);
							if( (availableTP.getName().compareTo(name) == 0) ||
								(availableTP.getName().indexOf("database") >= 0 && name.indexOf("database") >= 0) )
							{
								displayCreateNewDialog(availableTP, sn);
							}
						}
					}
				}
			}
			
			// The action is keyed by the template's name, while the visible text and the component
			// name use its label.
			CreateNewActionBar newAction = new CreateNewActionBar(tp.getName(), null, tp, null);
			String tpLabel = tp.getLabel();
			int j = 0;
			// Same mnemonic search as in the popup, but checked against m_listOfMnemonics, which
			// keeps letters from all earlier calls.
			char mnemonicChar = tpLabel.charAt(j);
			// configuration management has duplicate mnemonics so go hunt
			// for the next available we will just add them in the order in which we want
			// them to show
			while (m_listOfMnemonics.toString().indexOf(mnemonicChar) >= 0)
			{
				j++;
				if (j == tpLabel.length())
				{
					mnemonicChar = tpLabel.charAt(0);
					break;
				}
				mnemonicChar = tpLabel.charAt(j);
			}
			m_listOfMnemonics.append(mnemonicChar);
			
			// Created disabled; itemStateChanged enables it when the selected folder offers this
			// template.
			JMenuItem menu = source.addMenuItem(tpLabel + "...", mnemonicChar, null, false, newAction);
			menu.setName(tp.getLabel() + "...");
		}
		ArrayList aOp = tp.getOptions();
		for (int w = 0; w < aOp.size(); w++)
		{
			Option o = (Option)aOp.get(w);
			if (null != o && !o.getDisabled() && o.getVisibility())
			{
				ArrayList param = o.getTParameters();
				for (int t = 0; t < param.size(); t++)
				{
					TemplatedParameter p = (TemplatedParameter)param.get(t);
					if (null != p && !p.getDisabled() && p.getVisibility())
						addTemplateToMenu(p, source);
				}
			}
		}
	}

	/**
	 * Builds a non-floating toolbar that does not manage focus and has a drawn border on the
	 * bottom and sides. It fills the toolbar with buttons bound to the same actions as the menus,
	 * grouped by separator images.
	 */
	public void createToolbar()
	{
		m_toolBar = new JToolBar()
		{
			public boolean isManagingFocus()
			{
				return false;
			}
		};
		m_toolBar.setFloatable(false);
	
		m_toolBar.setMargin(new Insets(0, 0, 0, 0));
		// Grey lines on the bottom, left and right, plus white lines one pixel below and inside,
		// give an etched edge.
		EmptyBorder lineBorder = new EmptyBorder(new Insets(0, 2, 2, 2)) {

				public void paintBorder(Component c, Graphics g, int x, int y,
						  int width, int height)
				{
					g.setColor(Color.gray);				
					g.drawLine(x, y + height - 2, x + width - 2, y + height - 2);//bottom outer
					g.drawLine(x, y, x, y + height - 2);            //left outer
					g.drawLine(x + width - 2, y, x + width - 2, y + height - 2);    //right outer
					g.setColor(Color.white);
					g.drawLine(x, y + height - 1, x + width - 2, y + height - 1); // bottom
					g.drawLine(x + 1, y, x + 1, y + height - 3);          // left, inner
				} 
		};
		
		m_toolBar.setBorder(lineBorder);
		Icon separatorIcon = CnfgImageLoader.loadIcon("tool_sep.gif");

		// create and add file save button
		addToolbarButton(CnfgResource.getMessage("Tooltip.file.save"), m_actionFileSave);

		addToolbarSeparator(separatorIcon);

		// The service buttons also appear for the "MDMCLIENT" component, a wider condition than
		// the one used for the Actions menu.
		if (DataManager.getInstance().isBTSVInstalled() || DataManager.getInstance().isInstalled("CCD") || DataManager.getInstance().isInstalled("MDMCLIENT"))
		{
			addToolbarButton(CnfgResource.getMessage("Tooltip.actions.start"), m_actionActionsStart);
			addToolbarButton(CnfgResource.getMessage("Tooltip.actions.stop"), m_actionActionsStop);
			addToolbarButton(CnfgResource.getMessage("Tooltip.actions.restart"), m_actionActionsRestart);
			addToolbarSeparator(separatorIcon);
		}
		addToolbarButton(CnfgResource.getMessage("Tooltip.actions.resetToDefault"), m_actionEditResetToDefault);
		addToolbarButton(CnfgResource.getMessage("Tooltip.actions.test"), m_actionActionsTest);
		addToolbarSeparator(separatorIcon);
		// create and add help button
		addToolbarButton(CnfgResource.getMessage("Tooltip.help.contents"), m_actionHelpContents);
	}

	/**
	 * Adds a button for an action and clears its text. It shows the action's toolbar icon, keeps
	 * the button from taking focus when clicked and gives it a flat 4-pixel empty border. The
	 * mouse listener swaps in a raised border on hover and a sunken one while pressed, only for
	 * enabled buttons, and restores the flat border on exit and release.
	 */
	public JButton addToolbarButton(String szToolHelp, CnfgSwingAction action)
	{
		final Insets insets = new Insets(4, 4, 4, 4);
		final JButton b = m_toolBar.add(action);
		b.setText("");
		b.setAction(action);
		b.setRequestFocusEnabled(false);
		b.setIcon(action.toolbarIcon);
		if (szToolHelp != null && szToolHelp.length() != 0)
			b.setToolTipText(szToolHelp);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setVerticalAlignment(SwingConstants.CENTER);
		b.setBorder(new EmptyBorder(insets));
		b.addMouseListener(new MouseAdapter() {
				// goes into effect when mouse over button
	     	EmptyBorder enteredBorder = new EmptyBorder(insets) {

						public void paintBorder(Component c, Graphics g, int x, int y,
								  int width, int height)
						{
							g.setColor(Color.white);
							g.drawLine(x + 1, y + 1, x + width - 2, y + 1);   //top
							g.drawLine(x + 1, y + 1, x + 1, y + height - 2);  //left
							g.setColor(Color.gray);
							g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);//right out
							g.drawLine(x + 1, y + height - 2, x + width - 1, y + height - 2);//bottom out
						} 
	     	};

				// goes into efffect when mouse exits button
        EmptyBorder exitedBorder = new EmptyBorder(insets);

				// goes into effect when button pressed
	     	EmptyBorder pressedBorder = new EmptyBorder(insets) {

						public void paintBorder(Component c, Graphics g, int x, int y,
								  int width, int height)
						{
							g.setColor(Color.gray);
							g.drawLine(x + 1, y + 1, x + width - 2, y + 1);   //top
							g.drawLine(x + 1, y + 1, x + 1, y + height - 2);  //left
							g.setColor(Color.white);
							g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);//right out
							g.drawLine(x + 1, y + height - 2, x + width - 1, y + height - 2);//bottom out
						} 
	     	};

				public void mouseEntered(MouseEvent e)
				{
					if (b.isEnabled())
					{
						b.setBorder(enteredBorder);
						b.repaint();
					}
				}

				public void mouseExited(MouseEvent e)
				{
					b.setBorder(exitedBorder);
					b.repaint();
				}

				public void mousePressed(MouseEvent e)
				{
					if (b.isEnabled())
					{
						b.setBorder(pressedBorder);
						b.repaint();
					}
				}

				public void mouseReleased(MouseEvent e)
				{
					b.setBorder(exitedBorder);
					b.repaint();
				}
		});
		return b;
	}

	/**
	 * Adds a separator as a disabled, non-focusable button showing the given icon. Using the same
	 * image as its disabled icon stops it from being greyed out.
	 */
	public void addToolbarSeparator(Icon icon)
	{
		// create separator
		JButton b = new JButton()
		{
			public boolean isFocusTraversable()
			{
				return false;
			}
		};
		b.setIcon(icon);
		b.setDisabledIcon(icon);
		b.setEnabled(false);
		b.setRequestFocusEnabled(false);
		m_toolBar.add(b);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0))); 
	}
	/**
	 * Builds the right-hand side: the table in a scroll pane under the navigation path bar, split
	 * vertically from the scrollable information panel. It registers the table and the navigation
	 * label with DataManager. It must run before createDualPane, which places cRightContentPanel
	 * and wires m_infoPanel and cCnfgTable as listeners.
	 */
	public void createTable()
	{
		cCnfgTableModel = new CnfgTableModel();
		cCnfgTable = new CnfgTable(this, cCnfgTableModel);
		
		m_tableScrollPane = new JScrollPane(cCnfgTable);

		if (CnfgUtils.isWindowsPlatform())
			m_tableScrollPane.setBorder(new CnfgBorder());

    m_tableScrollPane.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));

    // grab the focus in case you click on any area that is part of the main panel.
    m_tableScrollPane.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mouseClicked(MouseEvent e) {cCnfgTable.grabFocus();}
      public void mouseReleased(MouseEvent e) {}
    });
    
		JViewport cExploreView = m_tableScrollPane.getViewport();
    cCnfgTable.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));

		if (CnfgUtils.isWindowsPlatform())
			// for XP, make the tree display the Explorer window effect
			cExploreView.setBackground(SystemColor.window);
		else
			cExploreView.setBackground(Color.white);
		cExploreView.setOpaque(true);
	
		cRightContentPanel = new JPanel();
		cRightContentPanel.setLayout(new BorderLayout());

		// Navigational Path Panel
		cNavPathPanel = new JPanel() {
        // The navigation panel reports a fixed 200 x 200 minimum size whatever its content.
        Dimension d = new Dimension(200, 200);

        public Dimension getMinimumSize()
        {
          return d;
        }
      };
		cNavPathPanel.setLayout(new BorderLayout());
		cNavPathPanel.setBorder(new LineBorder(UIManager.getDefaults().getColor("Menu.background"), 2, false));
		cNavPathLabel = new NavigationLabel(" ", SwingConstants.LEFT);
		cNavPathLabel.setBorder(new EmptyBorder(new Insets(1, 5, 1, 5)));
		cNavPathLabel.setFont(navPathLabelFont);
		// These colours equal the unfocused pair in ColorOnFocusListener, so the navigation bar
		// starts with the inactive look.
		cNavPathLabel.setForeground(new Color(130, 130, 130));
		cNavPathPanel.setBackground(new Color(204, 204, 255));
		cNavPathPanel.add(cNavPathLabel, BorderLayout.WEST);

    cNavPathPanel.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mouseClicked(MouseEvent e) {cCnfgTable.grabFocus();}
      public void mouseReleased(MouseEvent e) {}
    });

		// Info Panel
		m_infoPanel = new InformationPanel(cCnfgTable, cCnfgTableModel, this);

		m_infoScrollPane = new JScrollPane();
		JViewport cInfoView = m_infoScrollPane.getViewport();
		m_infoScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		m_infoScrollPane.setOpaque(true);
		cInfoView.add(m_infoPanel);
		if (CnfgUtils.isWindowsPlatform())
		{
			// for XP, make the tree display the Explorer window effect
			m_tableScrollPane.setBorder(new CnfgBorder());

			cInfoView.setBackground(SystemColor.window);
			m_infoScrollPane.setBackground(SystemColor.window);
		}
		else
		{
			cInfoView.setBackground(Color.white);
			m_infoScrollPane.setBackground(Color.white);
		}
		cInfoView.setOpaque(true);
		m_infoScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		JPanel cTopContentPanel = new JPanel();
		cTopContentPanel.setLayout(new BorderLayout());
		cTopContentPanel.add(cNavPathPanel, BorderLayout.NORTH);
		cTopContentPanel.add(m_tableScrollPane, BorderLayout.CENTER);

		m_infoTableSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, cTopContentPanel, m_infoScrollPane);
		m_infoTableSplitPane.setBorder(new EmptyBorder(new Insets(2, 2, 2, 2)));
		m_infoTableSplitPane.setDividerSize(5);

		// The saved divider position is reused; without one the table area gets 375 pixels.
		Integer dividerLocation = (Integer)CnfgPreferences.getInstance().getProperty("HorizontalDividerLocation", Integer.class);
		if (dividerLocation != null)
			m_infoTableSplitPane.setDividerLocation(dividerLocation.intValue());
		else
			m_infoTableSplitPane.setDividerLocation(375);

    // Each resize of the information scroll pane re-wraps the panel to the split pane's width
    // through resizeInfoPane on the shared frame instance.
    m_infoScrollPane.addComponentListener(new ComponentAdapter() {

      public void componentMoved(ComponentEvent e) {}

      public void componentResized(ComponentEvent e)
      {
        Object obj = e.getSource();

        if (obj != null && JScrollPane.class.isInstance(obj))
          CRConfigFrame.getInstance().resizeInfoPane(m_infoTableSplitPane, m_infoScrollPane, m_infoPanel);
      }

      public void componentShown(ComponentEvent e)
      {
      }

      public void componentHidden(ComponentEvent e)
      {
      }
    });

    // The minimum heights depend on m_maxCharWidth, which setScrollPaneMinSize fills from the
    // panel's font.
    setScrollPaneMinSize(m_infoPanel, m_infoScrollPane);

		cRightContentPanel.add(m_infoTableSplitPane, BorderLayout.CENTER);

		// set up the listeners for these right pane items
		DataManager.getInstance().addCnfgSelectionListener(cCnfgTable);
		DataManager.getInstance().addCnfgValueChangedListener(cCnfgTable);
		DataManager.getInstance().addCnfgSelectionListener(cNavPathLabel);
		DataManager.getInstance().addCnfgNodeRenamedListener(cNavPathLabel);
	}

  /**
   * Stores the panel font's maximum character height, from getMaxHeight and so including its extra
   * 4, in m_maxCharWidth. It sets a minimum size 200 wide and five rows of that height plus 3
   * tall, so a value of 16 gives 200 x 95.
   */
  protected void setScrollPaneMinSize(InformationPanel infoPanel, JScrollPane scrollPane)
  {
    m_maxCharWidth = getMaxHeight(infoPanel.getFont());
    Dimension d = new Dimension(200, ((m_maxCharWidth + 3) * 5));
    scrollPane.setMinimumSize(d);
    infoPanel.setMinimumSize(d);
  }
  
  /**
   * Sets the information panel width to the split pane width minus a margin of m_maxCharWidth plus
   * the vertical scrollbar width. The margin is dropped when it is not smaller than the split
   * pane. With a 600-pixel split pane, a value of 16 and a 17-pixel scrollbar, the panel gets 600
   * - 33 = 567.
   */
  protected void resizeInfoPane(JSplitPane splitPane, JScrollPane scrollPane, InformationPanel infoPane)
  {
    if (splitPane == null)
      return;

    int marginWidth = 0;
    if ((m_maxCharWidth + scrollPane.getVerticalScrollBar().getSize().width) < splitPane.getSize().width)
      marginWidth = m_maxCharWidth + scrollPane.getVerticalScrollBar().getSize().width;

    infoPane.resizeWidth(splitPane.getSize().width - marginWidth);

    // updateUI makes the scroll pane lay out again after the content width changes.
    scrollPane.updateUI();

    // Keeps the divider one pixel short of its maximum location.
    if (splitPane.getDividerLocation() >= splitPane.getMaximumDividerLocation())
      splitPane.setDividerLocation(splitPane.getMaximumDividerLocation() - 1);
  }
  
	/**
	 * Height of the font's largest character bounds, truncated, plus 4 pixels; used for control
	 * heights and the information pane's minimum size.
	 */
	public int getMaxHeight(Font f)
  {
    FontMetrics fm = getFontMetrics(f);
    Rectangle2D recBounds = fm.getMaxCharBounds(getGraphics());
    
    return (int)recBounds.getHeight() + 4;
  }

  /**
   * Width of the font's largest character bounds, truncated, with no padding added.
   */
  public int getMaxWidth(Font f)
  {
    FontMetrics fm = getFontMetrics(f);
    Rectangle2D recBounds = fm.getMaxCharBounds(getGraphics());
    
    return (int)recBounds.getWidth();
  }

	/**
	 * Builds the left tree pane with its header and joins it with the right-hand panel in a
	 * horizontal split. It hooks the tree, the table and the table's selection model to the shared
	 * menu/toolbar logic, reset-to-default and information-panel listeners. It needs createTable
	 * to have run, since it uses cCnfgTable, m_infoPanel and cRightContentPanel.
	 */
	private void createDualPane()
	{
		cTreeScrollPane = new JScrollPane();
		cCnfgTree = new CnfgTree(this);

		cTreeScrollPane.getViewport().add(cCnfgTree);
		cTreeScrollPane.setPreferredSize(new Dimension(200, 400));
    cTreeScrollPane.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));

		cTreeScrollPane.setBorder(new CnfgBorder(new Insets(2, 5, 2, 2)));
		if (CnfgUtils.isWindowsPlatform())
		{
			// for XP, make the tree display the Explorer window effect
			cTreeScrollPane.getViewport().setBackground(SystemColor.window);
			cTreeScrollPane.setBackground(SystemColor.window);
		}
		else
		{
			cTreeScrollPane.getViewport().setBackground(Color.white);
			cTreeScrollPane.setBackground(Color.white);
		}

		// set up all the listeners for this tree
		DataManager.getInstance().addCnfgDataLoadedListener(cCnfgTree);
		DataManager.getInstance().addCnfgNodeInsertedListener(cCnfgTree);
		DataManager.getInstance().addCnfgNodeDeletedListener(cCnfgTree);
		DataManager.getInstance().addCnfgNodeRenamedListener(cCnfgTree);
		DataManager.getInstance().addServiceFolderListener(this);
		// One menu/toolbar logic listener and one reset-to-default listener are shared by tree
		// selection, table row selection and focus on both components, so every change of view
		// updates the action states.
		m_mtblL = new MenuToolbarLogicListener(this);
	
		m_rtdL = new ResetToDefaultListener(this); 
		cCnfgTree.addTreeSelectionListener(m_mtblL);
		cCnfgTree.addTreeSelectionListener(m_rtdL);
		cCnfgTree.addTreeSelectionListener(m_infoPanel);

		cCnfgTree.addFocusListener(m_mtblL);
		cCnfgTree.addFocusListener(m_rtdL);
		cCnfgTree.addFocusListener(m_infoPanel);
		cCnfgTable.addFocusListener(m_mtblL);
		cCnfgTable.addFocusListener(m_rtdL);
		cCnfgTable.addFocusListener(m_infoPanel);

		DataManager.getInstance().addCnfgNodeDeletedListener(m_mtblL);
		DataManager.getInstance().addCnfgNodeInsertedListener(m_mtblL);


		// create the left hand content panel, which is a panel with a JTree JScrollPane
		// in it to have the effect of a header with the tree below it.

		// set up the left hand panel
		cLeftContentPanel = new JPanel();
		cLeftContentPanel.setLayout(new BorderLayout());

		// create the header panel
		cExplorerPanel = new JPanel();
		cExplorerPanel.setLayout(new BorderLayout());
		cExplorerPanel.setBorder(new LineBorder(UIManager.getDefaults().getColor("Menu.background"), 2, false));
		
		// set background color
		cExplorerPanel.setBackground(new Color(102, 102, 153));
	
		// The header's dark background and white text equal the focused pair in
		// ColorOnFocusListener, so the tree header starts with the active look.
		cExplorerLabel = new JLabel(CnfgResource.getMessage("Label.treeHeader"));
		cExplorerLabel.setFont(explorerLabelFont);
		cExplorerLabel.setForeground(Color.white);
		cExplorerLabel.setBorder(new EmptyBorder(new Insets(1, 5, 1, 5)));
		cExplorerPanel.add(cExplorerLabel, BorderLayout.WEST);
	
		cLeftContentPanel.add(cExplorerPanel, BorderLayout.NORTH);
		cLeftContentPanel.add(cTreeScrollPane, BorderLayout.CENTER);

    // grab the focus in case you click on any area that is part of the main panel
    cLeftContentPanel.addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      public void mouseClicked(MouseEvent e) {cCnfgTree.grabFocus();}
      public void mouseReleased(MouseEvent e) {}
    });

		cSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, cLeftContentPanel, cRightContentPanel);
		cSplitPane.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		cSplitPane.setDividerSize(6);
		// Without a saved divider position the split pane keeps its default layout.
		Integer dividerLocation = (Integer)CnfgPreferences.getInstance().getProperty("VerticalDividerLocation", Integer.class);
		if (dividerLocation != null)
			cSplitPane.setDividerLocation(dividerLocation.intValue());
	
		ListSelectionModel lsm = this.cCnfgTable.getSelectionModel();
		lsm.addListSelectionListener(m_mtblL);
		lsm.addListSelectionListener(m_rtdL);
		lsm.addListSelectionListener(m_infoPanel);

		// add the split pane to the frames main content pane
		getContentPane().add(cSplitPane, BorderLayout.CENTER);

		// One listener on both the tree and the table recolours the two headers whenever either
		// one gains focus.
		ColorOnFocusListener currentPaneFocus = new ColorOnFocusListener();
		cCnfgTree.addFocusListener(currentPaneFocus);
		cCnfgTable.addFocusListener(currentPaneFocus);
	}

	/**
	 * Called when a service folder changes. With a folder of exactly ServiceFolder class selected,
	 * Start is enabled only when it is stopped, and Stop and Restart only when it runs; with
	 * another folder selected, all services are recounted. With no selection the actions stay as
	 * they are and only the tree repaints.
	 */
	public void serviceFolderChanged(CnfgServiceFolderChangedEvent e)
	{
		DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
		if (sn != null)
		{
			Folder f = (Folder)sn.getUserObject();
			if (f.getClass() == ServiceFolder.class)
			{
				boolean bIsRunning = true;
				bIsRunning = ((ServiceFolder)f).isRunning();
				m_actionActionsStart.setEnabled(!bIsRunning);
				m_actionActionsStop.setEnabled(bIsRunning);
				m_actionActionsRestart.setEnabled(bIsRunning);
			}
			else
			{
				updateRunningActions();
			}
		}
		cCnfgTree.repaint();
	}

	/**
	 * Saves with the default encoding; action_SaveUTF8 differs only by clearing that flag before
	 * the same shared save.
	 */
	public boolean action_Save()
	{
		DataManager dm = DataManager.getInstance();

		// encoding should be default
		dm.useDefaultEncoding(true);

		return commonSave();
	}

	/**
	 * Commits any table cell still being edited so its value is part of the save. It then clears
	 * the test-performed flag and runs the save tasks as a cancellable action, returning the
	 * engine's result.
	 */
	private boolean commonSave()
	{
		stopCellEditing();
		DataManager.setTestPerformed(false);

		boolean ret = runAction(new CnfgAction()
			{
				public ICnfgTask[] getTasks()
				{
					return DataManager.getInstance().getSaveTasks();
				}
			}
		);

		return ret;
	}

	public boolean action_SaveUTF8()
	{
		DataManager dm = DataManager.getInstance();

		// encoding should be utf8
		dm.useDefaultEncoding(false);

		return commonSave();
	}

	/**
	 * Exports to an XML file after a warning that defaults to "No". The chooser lists only
	 * directories and files whose extension is "xml", and a name without that extension gets
	 * ".xml" added, so "backup" becomes "backup.xml". An existing file needs a second
	 * confirmation, where "No" ends the export with false.
	 */
	public boolean action_Export()
	{
		FileFilter filter = new FileFilter() {

				public boolean accept(File f)
				{
					if (f != null)
					{
						if (f.isDirectory())
							return true;
						String extension = CnfgUtils.getFileExtension(f);
						if (extension != null && extension.compareTo("xml") == 0)
							return true;
					};
					return false;
				}

				public String getDescription()
				{
					return CnfgResource.getMessage("Label.export.xml");
				}
			};

		stopCellEditing();

		CnfgFileChooser chooser = new CnfgFileChooser("../configuration");

		chooser.setFileFilter(filter);
		chooser.setDialogTitle(CnfgResource.getMessage("Title.DialogExport"));

		Object[] oMessage1 = {
				new StringBuffer(CnfgResource.getMessage("Message.export.notification")).append("\n").toString(),
				CnfgResource.getMessage("Message.export.resolution")
			};

		if (0 == DialogMessage.showDialog(oMessage1,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_WARNING,
				DialogMessage.OPTS_YESNO,
				1))
		{
			int returnVal = chooser.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File selectedFile = chooser.getSelectedFile();
				String sExt = CnfgUtils.getFileExtension(selectedFile);

				if (sExt == null || sExt.compareTo("xml") != 0)
						selectedFile = new File(selectedFile.getAbsolutePath()+".xml");

				if (true == selectedFile.exists())
				{
					Object[] args = { selectedFile.getName() };
					Object[] oMessage2 = {
							new StringBuffer(CnfgResource.getMessage("Message.export.duplicate.notification",
								args)).append("\n").toString(),
										CnfgResource.getMessage("Message.export.duplicate.resolution")
										};

					if (1 == DialogMessage.showDialog(oMessage2,
							DialogMessage.DEFAULT_CAPTION,
							DialogMessage.ICON_WARNING,
							DialogMessage.OPTS_YESNO,
							1))
					return false;
				}

				// The default-encoding flag is set false before the export tasks are built.
				DataManager.getInstance().setDefaultEncoding(false);
				// Copied into a final local because the anonymous action reads it when the engine
				// asks for its tasks.
				final File f = selectedFile;
				return runAction(new CnfgAction()
					{
						public ICnfgTask[] getTasks()
						{
							return DataManager.getInstance().getExportTasks(f);
						}
					}
				);
			}
		}
		return false;
	}

	/**
	 * Hands archive generation to the wizard under the name "genwarwizard".
	 */
	public void action_GenWar()
	{
		CnfgWizard.getInstance().action_Wizard("genwarwizard");
	}

	/**
	 * Returns a new list holding a shallow copy of srcList followed by the entries of newList not
	 * already present. Merging ["CBS", "A"] with ["A", "B"] gives ["CBS", "A", "B"]. The copy lets
	 * the caller remove entries without changing either source list.
	 */
	private ArrayList mergeAndCloneServiceList(ArrayList srcList, ArrayList newList)
	{
		ArrayList resultList = new ArrayList();
		if (srcList != null)
			resultList = (ArrayList)srcList.clone();
		if (newList != null && newList.size() > 0)
		{
			for (int i = 0; i < newList.size(); i++)
			{
				String sService = (String)newList.get(i);
				if (resultList.indexOf(sService) < 0)
					resultList.add(sService);
			}
		}
		return resultList;
	}

	/**
	 * Closes the application. It commits any cell edit and asks to save when data is dirty, where
	 * Cancel stops here. It then works out which services need a start or restart and warns about
	 * them. Depending on the answer it runs save and service tasks together, saves only, or stops.
	 * Finally it writes window and font preferences, disposes the frame, stops status polling,
	 * removes temp files and exits with status 0.
	 */
	public void action_Exit()
	{
		stopCellEditing();

		boolean bSave = false;
		if (DataManager.getInstance().isDirty())
		{ // ask whether to save on exit

			Object[] arrayOfObjects = {
				CnfgResource.getMessage("Message.exit.dirty.notification"),
				CnfgResource.getMessage("Message.exit.dirty.resolution")
			};

			int option = DialogMessage.showDialog(arrayOfObjects,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_WARNING,
				DialogMessage.OPTS_YESNOCANCEL,
				0);
  
			// Option 0 is Yes (save) and option 2 is Cancel; any other answer goes on without
			// saving.
			if (option == 0)
				bSave = true;
			else
			if (option == 2)
				return;
		}

		// check by service
		boolean bIsCBSAvaliable = false;
		ArrayList lRestartServices = new ArrayList();
		// When saving, the base service counts as available if the configuration has its folder,
		// and the pending restarts from ServiceManager and DataManager are merged. Without saving,
		// only a configured service name and ServiceManager's list are used.
		if(bSave)
		{
			bIsCBSAvaliable = (DataManager.getInstance().getCBS() != null);
			lRestartServices = mergeAndCloneServiceList(ServiceManager.getRestartServices(), 
														DataManager.getInstance().getRestartServices());
		}
		else
		{
			String serviceName = DataManager.getInstance().getCRNServiceName();
			bIsCBSAvaliable = (serviceName!= null && serviceName.length() > 0);
			lRestartServices = mergeAndCloneServiceList(ServiceManager.getRestartServices(), null);
		}

		// error messages
		ArrayList lErrors = new ArrayList();
		ArrayList serviceTasks = new ArrayList();
		ArrayList lServiceFolders = (ArrayList)DataManager.getInstance().getServiceFolders(true);

		Folder cbsFolder = DataManager.getInstance().getCBS();
		String sExitActionName = "";
		// Chooses an action for each enabled, visible service folder. A base-service folder that
		// counts as unavailable but is still registered gets a restart or start plus an
		// "unregister" warning. Any other folder is restarted if it runs and is listed for
		// restart, or started if it is stopped. The last action name chosen becomes the name of
		// the whole exit action.
		for (int idx = 0; idx < lServiceFolders.size(); idx++)
		{
			ServiceFolder srvFolder = (ServiceFolder)lServiceFolders.get(idx);
			String sAction = "";
			if (srvFolder != null && !srvFolder.getDisabled() && srvFolder.getVisibility())
			{
				if (srvFolder == cbsFolder&& !bIsCBSAvaliable) // action name is CBS if service is registered and unregistered
				{
					if (ServiceManager.isRegistered())
					{
						if (srvFolder.isRunning())
						{
							sAction = "restart";
						}
						else
						{
							sAction = "start";
						}
						sExitActionName = sAction;
						addExitErrorMessages(lErrors, "unregister", srvFolder.getLabel());
					}
				}
				else
				{
					if (srvFolder.isRunning())
					{
						// The base-service folder is listed in the restart list under the key
						// "CBS"; other folders are listed under their folder name.
						if (lRestartServices.indexOf(srvFolder == cbsFolder?"CBS":srvFolder.getName()) >=0)
						{
							sAction = "restart";
							sExitActionName = sAction;
							addExitErrorMessages(lErrors, sAction, srvFolder.getLabel());
						}
					}
					else
					{
						sAction = "start";
						sExitActionName = sAction;
						addExitErrorMessages(lErrors, sAction, srvFolder.getLabel());
					}
				}

				ICnfgTask[] listTasks = null;
				if (sAction.equals("restart"))
				{
					if (srvFolder == cbsFolder)
					{
						// When saving, a base-service restart is built as an explicit stop
						// followed by a start, placed into serviceTasks; without saving, the list
						// from getServiceTasks(3) is used.
						if (bSave)
						{
							DataManager.getInstance().createStopTask(serviceTasks);
							// not our business to test if the startup action was performed here, right?
							DataManager.getInstance().createStartTask(serviceTasks, true);
						}
						else
						{
							listTasks = DataManager.getInstance().getServiceTasks(3);
						}
					}
					else
					{
						listTasks = srvFolder.createRestartTasks();
					}
				}
				else
				if (sAction.equals("start"))
				{
					if (srvFolder == cbsFolder)
					{
						if (bSave)
							// not our business to test if the startup action was performed here, right?
							DataManager.getInstance().createStartTask(serviceTasks, true);
						else
							listTasks = DataManager.getInstance().getServiceTasks(1);
					}
					else
					{
						listTasks = srvFolder.createStartTasks(srvFolder.findAction("start"));
					}
				}
				
				if (listTasks != null)
				{
					for (int j = 0; j < listTasks.length; j++)
					{
						serviceTasks.add(listTasks[j]);
					}
				}
				
				// Each handled service is removed from the local restart list, so the later check
				// for "CBS" sees only what is left.
				lRestartServices.remove(srvFolder == cbsFolder?"CBS":srvFolder.getName());
			}
		}

		// When the configuration has no base-service folder, the service known to ServiceManager
		// is handled by the same rules, using its registration and running state.
		if (cbsFolder == null)
		{
			String sAction = "";
			if (!bIsCBSAvaliable)
			{
				if (ServiceManager.isRegistered())
				{
					if (ServiceManager.isRunning())
					{
						sAction = "restart";
					}
					else
					{
						sAction = "start";
					}
					sExitActionName = sAction;
					addExitErrorMessages(lErrors, "unregister",ServiceManager.getName());
				}
			}
			else
			{
				if (ServiceManager.isRunning())
				{
					if (lRestartServices.indexOf("CBS") >= 0)
					{
						sAction = "restart";
						addExitErrorMessages(lErrors, sAction, DataManager.getInstance().getCRNServiceName());
						sExitActionName = "restart";
					}
				}
				else
				{
					sAction = "start";
					addExitErrorMessages(lErrors, sAction,DataManager.getInstance().getCRNServiceName());
					sExitActionName = sAction;
				}
			}

			ICnfgTask[] listTasks = null;
			if (sAction.equals("restart"))
			{
				if (bSave)
				{
					DataManager.getInstance().createStopTask(serviceTasks);
					// not our business to test if the startup action was performed here, right?
					DataManager.getInstance().createStartTask(serviceTasks, true);
				}
				else
				{
					listTasks = DataManager.getInstance().getServiceTasks(3);
				}
			}
			else
			if (sAction.equals("start"))
			{
				if (bSave)
					// not our business to test if the startup action was performed here, right?
					DataManager.getInstance().createStartTask(serviceTasks, true);
				else
					listTasks = DataManager.getInstance().getServiceTasks(1);
			}
			if (listTasks != null)
			{
				for (int k = 0; k < listTasks.length; k++)
				{
					serviceTasks.add(listTasks[k]);
				}
			}
		}


		// With no warnings collected, option 1 is taken directly, which saves only if the user
		// asked to.
		int option = -1;	
		if (lErrors != null && lErrors.size() > 0)
		{
			ArrayList lErrorMessages = new ArrayList();
			populateExitErrorMessages(lErrors, lErrorMessages);
			option = DialogMessage.showDialog(lErrorMessages,
						DialogMessage.DEFAULT_CAPTION,
						DialogMessage.ICON_WARNING,
						DialogMessage.OPTS_YESNOCANCEL,
						0);
		}
		else
			option = 1;	

		
		// Option 0 runs one action with the save tasks first and the service tasks after them, so
		// services start or restart after the save. Two save tasks and three service tasks give an
		// array of 5, with the service tasks at indexes 2 to 4.
		if (option == 0)
		{
			ICnfgTask[] tasks = null;
			int iSaveTasksNum = 0;
			if (bSave)
			{
				ICnfgTask[] listSaveTasks = DataManager.getInstance().getSaveTasks();

				if (listSaveTasks != null)
				{
					iSaveTasksNum = listSaveTasks.length;
					tasks = new ICnfgTask[iSaveTasksNum + serviceTasks.size()];
					for (int i = 0; i<iSaveTasksNum; i++)
					{
						tasks[i] = listSaveTasks[i];
					}
				}
			}

			else
			{
				tasks = new ICnfgTask[serviceTasks.size()];
			}
			for (int j = 0; j < serviceTasks.size(); j++)
			{
				tasks[j + iSaveTasksNum] = (ICnfgTask)serviceTasks.get(j);
			}

			final String sActionName = sExitActionName;
			final ICnfgTask[] exitTasks = tasks;
			boolean bDone = runAction(new CnfgAction()
				{
					public ICnfgTask[] getTasks()
					{
						return exitTasks;
					}
	
					public String getName()
					{
						return sActionName;
					}
				}
			);
			// If saving was requested and the combined action did not complete, exit is abandoned
			// and the window stays open.
			if (bSave && !bDone)
				return;
		}
		else if (option == 1)
		{
			// Option 1 saves without touching services; a failed save also keeps the window open.
			if (bSave && !action_Save())
				return;
		}
		else
		if (option == 2)
		{
			return;
		}

		// The preferences written here are read back by init, createTable, createDualPane and
		// setupFonts on the next start.
		Dimension dim = getSize();

		CnfgPreferences.getInstance().setProperty("MainFrameSize.x", dim.getWidth());
		CnfgPreferences.getInstance().setProperty("MainFrameSize.y", dim.getHeight());
		CnfgPreferences.getInstance().setProperty("ToolbarIsVisible", m_bIsToolbarVisible);
		CnfgPreferences.getInstance().setProperty("InstallPathIsVisible", m_bIsInstallPathVisible);
		CnfgPreferences.getInstance().setProperty("FontName", adminFont.getName());
		CnfgPreferences.getInstance().setProperty("FontSize", m_fontChooser.getFontSize());
		CnfgPreferences.getInstance().setProperty("FontStyle", adminFont.getStyle());
		CnfgPreferences.getInstance().setProperty("VerticalDividerLocation", cSplitPane.getDividerLocation());
		CnfgPreferences.getInstance().setProperty("HorizontalDividerLocation", m_infoTableSplitPane.getDividerLocation());
		cCnfgTable.setPreferences();

		CnfgUtils.saveAdditionalInfo();

		CnfgPreferences.getInstance().saveSettings();
		dispose();

		ServiceManager.stopCheckServiceStatus();
		
		cleanTempDir();

		exit(0);
	}

	/**
	 * Records a warning as a pair of action kind and service name; an empty kind is ignored.
	 */
	private void addExitErrorMessages(ArrayList lErrors, String sError, String sServiceName)
	{
		if (sError == null | sError.length()==0)
			return;
		Object[] errObj = new Object[2];
		errObj[0] = sError;
		errObj[1] = sServiceName;
		lErrors.add(errObj);
	}
	
	/**
	 * Turns the warning pairs into dialog lines. A single warning uses the singular notification
	 * with its own resolution and returns at once. Several warnings give one notification line
	 * each, so "restart A" and "start B" produce two lines, followed by the shared apply
	 * resolution line.
	 */
	private void populateExitErrorMessages(ArrayList lErrors, ArrayList lErrorMessages)
	{
		if (lErrors == null || lErrors.size() == 0)
			return;
		String sMessage = "";
		
		for (int i = 0; i < lErrors.size(); i++)
		{
			Object[] errObj = (Object[])lErrors.get(i);
			String sError = (String)errObj[0];	
			String sServiceName = (String)errObj[1];
			
			Object[] arg = {sServiceName};
			if (sError.equalsIgnoreCase("unregister"))
			{
				if (lErrors.size() == 1)
				{
					sMessage = CnfgResource.getMessage("Message.exit.servicedeleted.notification1", arg);
					lErrorMessages.add(sMessage+"\n");
					sMessage = CnfgResource.getMessage("Message.exit.servicedeleted.resolution");
					lErrorMessages.add(sMessage+"\n");

					return;
				}
				sMessage = CnfgResource.getMessage("Message.exit.servicedeleted.notification", arg);
				lErrorMessages.add(sMessage+"\n");
			}
			else if (sError.equalsIgnoreCase("restart"))
			{

				if (lErrors.size() == 1)
				{
					sMessage = CnfgResource.getMessage("Message.exit.servicedirty.notification1", arg);
					lErrorMessages.add(sMessage+"\n");

					sMessage = CnfgResource.getMessage("Message.exit.servicedirty.resolution");	  	
					lErrorMessages.add(sMessage);
					return;
				}

				sMessage = CnfgResource.getMessage("Message.exit.servicedirty.notification", arg);
				lErrorMessages.add(sMessage+"\n");
			}
			else if (sError.equalsIgnoreCase("start"))
			{
				if (lErrors.size() == 1)
				{
					sMessage = CnfgResource.getMessage("Message.exit.servicestopped.notification1", arg);
					lErrorMessages.add(sMessage+"\n");

					sMessage = CnfgResource.getMessage("Message.exit.servicestopped.resolution");
					lErrorMessages.add(sMessage);
					return;
				}

				sMessage = CnfgResource.getMessage("Message.exit.servicestopped.notification", arg);
				lErrorMessages.add(sMessage+"\n");
			}
		}

		if (lErrorMessages != null && lErrorMessages.size() > 0)
		{
			sMessage = CnfgResource.getMessage("Message.exit.serviceaction.apply.resolution");
			lErrorMessages.add(sMessage);
		}	
	}
	
	/**
	 * Toggles toolbar visibility and its check mark; action_Exit saves m_bIsToolbarVisible as a
	 * preference.
	 */
	public void action_ViewToolbar()
	{
		stopCellEditing();
		if (m_bIsToolbarVisible == true)
		{
			m_toolBar.setVisible(false);
			m_menuViewToolbar.setSelected(false);
			m_bIsToolbarVisible = new Boolean(false);   
		}
		else
		{
			m_toolBar.setVisible(true);
			m_menuViewToolbar.setSelected(true);
			m_bIsToolbarVisible = new Boolean(true);
		}
	}

  // this will only be rendered if there is enough real estate to draw
	public void action_ViewInstallPath()
	{
		// The flag set here is saved by action_Exit and is also read by the status panel's resize
		// handler.
		stopCellEditing();
		if (m_bIsInstallPathVisible == true)
		{
			updateStatusLabel(false); 
			m_menuViewInstallPath.setSelected(false);
			m_bIsInstallPathVisible = new Boolean(false);
		}
		else
		{
			updateStatusLabel(true); 
			m_menuViewInstallPath.setSelected(true);
			m_bIsInstallPathVisible = new Boolean(true);
		}
	}

	/**
	 * Renames only instance folders; with any other folder selected nothing happens.
	 */
	public void action_Rename()
	{
    DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
    if (sn != null) // "should" never be null
    {
      Folder f = (Folder)sn.getUserObject();
      if (f.isInstanceFolder())
        displayRenameDialog(f, sn);
    }
	}

	/**
	 * Opens the about splash screen over this frame.
	 */
	public void action_About()
	{
		stopCellEditing();

		new CnfgSplashScreen(this, "configuration_splash.gif", true);
	}

	private void action_Start(Folder folder)
	{
		action_Start(folder, "start");
	}

	/**
	 * Builds and runs a start or restart of the base service after a save prompt. checkSave
	 * returns 0 when the user chose to save, with the save tasks already in the list, 1 when
	 * nothing was dirty or saving was declined, and 2 on Cancel, which stops here. Test tasks are
	 * added either way, followed by a pause task when test providers were initialised. After a
	 * save the service gets a normal start; otherwise createStartUpgradeTask supplies the start.
	 */
	private void action_Start(Folder folder, String sActionName)
	{
		stopCellEditing();
		// get all tasks

		startTaskCollecting();
		
		ArrayList tasklist = new ArrayList();
		int res = checkSave(tasklist);
		if (res == 2)
		{
			endTaskCollecting();	
			return;
		}
		Map initializedClasses = null;
		if (sActionName.equals("start"))
		{

			if (res == 0)
			{
					initializedClasses = DataManager.getTestTasks(this,
																				folder,
																				tasklist, 
																				true,
																				(res != 0?true:false),
																				true, 
					   							new CnfgTestInitializationFeedback());

					if( initializedClasses != null )
						tasklist.add( new DataManager.TestActionPauseTask(getTaskDialog()));
					
					DataManager.getInstance().createStartTask(tasklist, true);
			}
			else
			{
					initializedClasses = DataManager.getTestTasks(this,
																   folder,
																   tasklist, 
																   true,
																   (res != 0?true:false),
																   true,
								  							new CnfgTestInitializationFeedback());

					if( initializedClasses != null )
						tasklist.add( new DataManager.TestActionPauseTask(getTaskDialog()));
					
					DataManager.getInstance().createStartUpgradeTask(tasklist);
			}
		}
		else
		if (sActionName.equals("restart"))
		{
			if (res == 0)
			{
				// For a restart with saving, the list is cleared and rebuilt as stop, then save,
				// so the files are written after the service stops and before it starts again.
				tasklist.clear();
				DataManager.getInstance().createStopTask(tasklist);

				DataManager.getInstance().getSaveTasks(tasklist);
			
				initializedClasses = DataManager.getTestTasks(this,
																			  folder,
																			  tasklist, 
																			  true,
																			  (res != 0?true:false), 
																			  true,
						 									  	 new CnfgTestInitializationFeedback());

				if( initializedClasses != null )
					tasklist.add( new DataManager.TestActionPauseTask(getTaskDialog()) );	

				DataManager.getInstance().createStartTask(tasklist, true);
			}
			else
			{
				DataManager.getInstance().createStopTask(tasklist);
				
				initializedClasses = DataManager.getTestTasks(this,
																			  folder,
																			  tasklist, 
																			  true,
																			  (res != 0?true:false), 
																			  true,
						 										new CnfgTestInitializationFeedback());

				if( initializedClasses != null )
					tasklist.add( new DataManager.TestActionPauseTask(getTaskDialog()));	

				DataManager.getInstance().createStartUpgradeTask(tasklist);
			}
		}

		// An empty list leaves actionTasks null.
		ICnfgTask[] actionTasks = null;
		if (tasklist.size() > 0)
		{
			actionTasks = new ICnfgTask[tasklist.size()];
			for (int i = 0; i < tasklist.size(); i++)
			{
				actionTasks[i] = (ICnfgTask)tasklist.get(i);
			}
		}

		endTaskCollecting();

		runServiceAction(sActionName, actionTasks);

		// Terminate initialized test providers, if present:
		if( initializedClasses != null )
		{
			DataManager.terminateTestProviders(initializedClasses, new CnfgTestInitializationFeedback());
		}
	}

	/**
	 * Asks to save when data is dirty. Yes adds save tasks with the default encoding to the given
	 * list and returns 0, Cancel returns 2, and No or clean data returns 1.
	 */
	private int checkSave(List list)
	{
		if (DataManager.getInstance().isDirty())
		{ // ask whether to save

			Object[] arrayOfObjects = {
				CnfgResource.getMessage("Message.exit.dirty.notification"),
				CnfgResource.getMessage("Message.exit.dirty.resolution")
			};

			int option = DialogMessage.showDialog(
				arrayOfObjects,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_WARNING,
				DialogMessage.OPTS_YESNOCANCEL,
				0);
			if (option == 0)
			{
				DataManager dm = DataManager.getInstance();

				// encoding should be default
				dm.useDefaultEncoding(true);

				dm.getSaveTasks(list);
				return 0;
			}
			if (option == 2)
				return 2;
		}
		return 1;
	}

	
	/**
	 * Splits a base-service restart into separate stop and start lists so the caller can place the
	 * other services' tasks between them. It acts only when the base service is installed: a
	 * running service gets a stop and a start, a stopped one only a start. The start is a normal
	 * start after a save (res 0) and an upgrade start otherwise.
	 */
	private void getCBSServiceRestartActionTasksLists(DataManager dm, String sAction, int res, ArrayList stopTaskList, ArrayList startTaskList)
	{
		if (dm.isBTSVInstalled())
		{
			if (ServiceManager.isRunning() && sAction.equals("restart"))
			{
				dm.createStopTask(stopTaskList);
				
				if (res == 0)
				{
					// not our business to test if the startup action was performed here, right?
					dm.createStartTask(startTaskList, true);
				}
				else
				{
					dm.createStartUpgradeTask(startTaskList);
				}
			}
			else if (!ServiceManager.isRunning() && sAction.equals("restart"))
			{
				if (res == 0)
				{
					// not our business to test if the startup action was performed here, right?
					dm.createStartTask(startTaskList, true);
				}
				else
				{
					dm.createStartUpgradeTask(startTaskList);
				}
			}
		}
	}

	/**
	 * Adds a stop only when the base service is running and the action is "stop", and a start only
	 * when it is stopped and the action is "start"; any other combination adds nothing.
	 */
	private void getCBSServiceActionTasks(DataManager dm, String sAction, int res, ArrayList tasklist)
	{
		if (dm.isBTSVInstalled())
		{
			if (ServiceManager.isRunning() && sAction.equals("stop"))
			{
				dm.createStopTask(tasklist);
			}
			else if (!ServiceManager.isRunning() && sAction.equals("start"))
			{
				if (res == 0)
				{
					// not our business to test if the startup action was performed here, right?
					dm.createStartTask(tasklist, true);
				}
				else
				{
					dm.createStartUpgradeTask(tasklist);
				}
			}
		}

	}

	/**
	 * Starts, stops or restarts all services. Stop skips the save prompt and the tests; start and
	 * restart ask to save and add test tasks for the whole tree. Status polling is paused while
	 * the action runs, then resumed and followed by a check of every service.
	 */
	private void runAllServicesAction(String sAction)
	{
		stopCellEditing();

		startTaskCollecting();

		ArrayList tasklist = new ArrayList();
		ArrayList CBSstopTaskList = new ArrayList();
		ArrayList CBSstartTaskList = new ArrayList();
		ArrayList AllstopTaskList = new ArrayList();
		ArrayList AllstartTaskList = new ArrayList();

		Map initializedClasses = null;

		// 1 is the same value checkSave returns when no save tasks were added.
		int res = 1; // default not modified and saved.

		if (!sAction.equals("stop"))
		{
				res = checkSave(tasklist);
		
  	  	if (res == 2) //Canceled
  	  	{
  	  		endTaskCollecting();
	       	return;
  	  	}

				boolean bStartAction = 
						sAction.equalsIgnoreCase( "start"   ) ||
						sAction.equalsIgnoreCase( "restart" );
	  	  	
				initializedClasses = 
						DataManager.getTestTasks(
								this,
								DataManager.getInstance().getRootFolder(),
								tasklist,
								true,
								(res != 0?true:false),
								bStartAction,
 		       			 new CnfgTestInitializationFeedback());

				if( initializedClasses != null )
				{
					tasklist.add( new DataManager.TestActionPauseTask(getTaskDialog()));	
				}
		}
		DataManager dm = DataManager.getInstance();

		// On stop the base service goes first and on start it goes last. On restart the tasks run
		// as base stop, other stops, other starts, base start, so the base service stays down
		// while the others cycle.
		if (sAction.equals("stop"))
		{
			getCBSServiceActionTasks(dm, sAction, res, tasklist);
			dm.getAllServiceFoldersActions(sAction, tasklist);
		}
		else
		if (sAction.equals("start"))
		{
			dm.getAllServiceFoldersActions(sAction, tasklist);				
			getCBSServiceActionTasks(dm, sAction, res, tasklist);
		}
		else
		{
			getCBSServiceRestartActionTasksLists(dm, sAction, res, CBSstopTaskList, CBSstartTaskList);
			dm.getAllServiceFoldersRestartActionsLists(sAction, AllstopTaskList, AllstartTaskList);
			if (CBSstopTaskList.size() != 0)
				tasklist.addAll(CBSstopTaskList);
			if (AllstopTaskList.size() != 0)
				tasklist.addAll(AllstopTaskList);
			if (AllstartTaskList.size() != 0)
				tasklist.addAll(AllstartTaskList);
			if (CBSstartTaskList.size() != 0)
				tasklist.addAll(CBSstartTaskList);
		}

		// With nothing to run, the cursor is reset and no dialog appears.
		if (tasklist.size() == 0)
		{
				endTaskCollecting();
				return;
		}

		ICnfgTask[] svtasks = new ICnfgTask[tasklist.size()];
		for (int i = 0; i < tasklist.size(); i++)
		{
				svtasks[i] = (ICnfgTask)tasklist.get(i);
		}

		endTaskCollecting();

		ServiceManager.pauseCheckServiceStatus();
		runServiceAction(sAction, svtasks);
		if( initializedClasses != null )
		{
			DataManager.terminateTestProviders( initializedClasses, new CnfgTestInitializationFeedback() );
		}

		ServiceManager.resumeCheckServiceStatus();
		// get status of the above action.
		ServiceManager.checkAllServicesStatus();
	}

	/**
	 * Runs start, stop or restart for one service folder other than the base service. It goes
	 * ahead only if the folder defines the action, except for restart, which always goes ahead.
	 * Save and test tasks from the prompt are merged in front of the folder's own tasks.
	 */
	private void runServiceFolderAction(ServiceFolder innerServiceFolder, String sAction)
	{
		// For restart a null action is accepted because createRestartTasks takes no action.
		CnfgActionOld action = innerServiceFolder.findAction(sAction);
		if (action != null || sAction.equals("restart"))
		{
			startTaskCollecting();

			ICnfgTask[] savetasks = null;
			
			Map initializedClasses = null;
							
			if (!sAction.equals("stop"))
			{
				ArrayList tasklist = new ArrayList();
				int res = checkSave(tasklist);
				if (res == 2)
				{
					endTaskCollecting();
					return;
				}
				
				boolean bStartAction = 
						sAction.equalsIgnoreCase( "start"   ) ||
						sAction.equalsIgnoreCase( "restart" );
				
				initializedClasses = DataManager.getTestTasks(
																			  this, 
																			  innerServiceFolder,
																			  tasklist, 
																			  true,
																			  (res != 0?true:false), 
																			  bStartAction,
					   	  													new CnfgTestInitializationFeedback());

				if( initializedClasses != null )
					tasklist.add( new DataManager.TestActionPauseTask(getTaskDialog()));
			
				if (tasklist.size() > 0)
				{
					savetasks = new ICnfgTask[tasklist.size()];
					for (int i = 0; i < tasklist.size(); i++)
					{
						savetasks[i] = (ICnfgTask)tasklist.get(i);
					}
				}
			}

			ICnfgTask[] actionTasks = null;
			if (sAction.equals("start"))
				actionTasks = DataManager.getInstance().mergeTaskList(savetasks,
																															innerServiceFolder.createStartTasks(action));
			else
			if (sAction.equals("stop"))
				actionTasks = DataManager.getInstance().mergeTaskList(savetasks,
																															innerServiceFolder.createStopTasks(action));
			else
			if (sAction.equals("restart"))
				actionTasks = DataManager.getInstance().mergeTaskList(savetasks,
																															innerServiceFolder.createRestartTasks());

			endTaskCollecting();

			ServiceManager.pauseCheckServiceStatus();
			boolean bSucceed = runServiceAction(sAction, actionTasks);
			
			if( initializedClasses != null )
			{
				DataManager.terminateTestProviders( initializedClasses, new CnfgTestInitializationFeedback() );
			}

			ServiceManager.resumeCheckServiceStatus();
			// A failure while refreshing the status is only logged at debug level and does not
			// change the result.
			try
			{
				innerServiceFolder.checkServiceStatus();
			}
			catch(Exception ex)
			{
				if (CnfgLog.isDebugEnabled())
					CnfgLog.debug("Exception occurred while checking status for service '"+innerServiceFolder.getLabel()+"'."+ ex.getLocalizedMessage());
			}
			// A successful start or restart removes the folder from ServiceManager's
			// pending-restart list, so action_Exit no longer asks about it.
			if (bSucceed && (sAction.equals("start") || sAction.equals("restart")))
				ServiceManager.removeFromRestartServicesList(innerServiceFolder.getName());
		}
	}

	/**
	 * Stops the base service with the list from getServiceTasks(2), without any save prompt.
	 */
	public void action_Stop()
	{
		stopCellEditing();
		ICnfgTask[] listStopTasks = DataManager.getInstance().getServiceTasks(2);
		runServiceAction("stop", listStopTasks);
	}

	private void action_Restart(Folder folder)
	{
		action_Start(folder, "restart");
	}

	/**
	 * Wraps ready-made tasks in an action named after the given action name and runs it as
	 * cancellable.
	 */
	private boolean runServiceAction(String sActionName, final ICnfgTask[] tasks)
	{
		boolean ret = runAction(new CnfgAction() {
				public ICnfgTask[] getTasks()
				{
					return tasks;
				}

				public String getName()
				{
					return sActionName;
				}
		});
		return ret;
	}

	/**
	 * Opens the global configuration editor; if building its model fails, the error is logged and
	 * shown instead.
	 */
	private void action_GlobalConfig()
	{
		stopCellEditing();
		try
		{
			GlobalConfigModel dataModel = new GlobalConfigModel();
			DialogEditGlobalConfig dlg = new DialogEditGlobalConfig(this, dataModel);
			dlg.show();
		}
		catch(DataManagerException e)
		{
			CnfgLog.error(e);
			DialogMessage.showDialog(e.getMessage(),
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_ERROR,
				DialogMessage.OPTS_NOARGS,
				0);
		}
	}

	/**
	 * Tests the object behind the selected tree node; with nothing selected nothing runs.
	 */
	private void action_Test()
	{
		stopCellEditing();
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
		if ( null != node )
			runTestAction(node.getUserObject());
	}

	/**
	 * Collects test tasks for any configuration object and runs them as "test". The test-performed
	 * flag is set only when test providers were initialised, and those providers are then
	 * terminated.
	 */
	public void runTestAction(Object obj)
	{
		startTaskCollecting();

		LinkedList listTasks = new LinkedList();

		Map initializedClasses = DataManager.getTestTasks(this,
								   obj,
								   listTasks,
								   false, 
								   true,
								   false,
								  new CnfgTestInitializationFeedback());
					  							
		if (listTasks.size() > 0)
		{
			ICnfgTask[] tasks = new ICnfgTask[listTasks.size()];
			for (int i = 0; i < listTasks.size(); i++)
			{
				tasks[i] = (ICnfgTask)listTasks.get(i);
			}

			endTaskCollecting();

			runServiceAction("test", tasks);
		}
		else
		{
			endTaskCollecting();
		}
		// Terminate initialized test providers, if present:
		if( initializedClasses != null )
		{
			DataManager.setTestPerformed(true);
			DataManager.terminateTestProviders( initializedClasses, new CnfgTestInitializationFeedback() );
		}
	}

	/**
	 * Builds the help path, then the normalized locale folder, then the file name, adding a
	 * separator only when the help path does not already end in one. With help path "/opt/doc" and
	 * locale "fr" the result is "/opt/doc/fr/" plus the file name. If that file does not exist,
	 * the "en" folder is used instead, without checking that it exists.
	 */
	public String resolveHelpFilePath(String contentsFileName)
	{
		// get the current locale and use that to specify the location
		String sNormalizedLocale = null;
		try
		{
			ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
			sNormalizedLocale = cfg.normalizeLocale(CnfgResource.getLocale().toString());
		}
		catch(CCLConfigurationException e)
		{
			CnfgLog.error(e);
		}
	
		String sFileName = null;
		if (m_sHelpPath.charAt(m_sHelpPath.length()-1) == File.separatorChar)
			sFileName = m_sHelpPath + sNormalizedLocale + File.separatorChar + contentsFileName;
		else
			sFileName = m_sHelpPath + File.separatorChar + sNormalizedLocale + File.separatorChar + contentsFileName;

		File f = new File(sFileName);

		// make sure that we have a valid path to a documentation directory
		// if it is not found, then fall back to en
		if (f.exists() == false)
		{	
			if (CnfgLog.isDebugEnabled())
				CnfgLog.debug("Could not find the localized documentation (" + sFileName + ") falling back to the English.");
			if (m_sHelpPath.charAt(m_sHelpPath.length()-1) == File.separatorChar)
				sFileName = m_sHelpPath + "en" + File.separatorChar + contentsFileName;
			else
				sFileName = m_sHelpPath + File.separatorChar + "en" + File.separatorChar + contentsFileName;
		}
		return sFileName;
	}

	public void action_Help(JComponent component)
	{
		stopCellEditing();
	
		String szURL = null;
	
		if (component == m_menuHelpContents)
		{
			if (m_sHelpPath != null)
			{
				String sFileName = resolveHelpFilePath(m_sContentsFileName);
				szURL = "file://" + sFileName;
			}
		}
		else if (component == m_menuHelpNorbeviaOnTheWeb)
		{
			szURL = "http://www.vendor.example/";
		}
	
		if (szURL != null)
		{
			WebBrowser.displayURL(szURL);
		}
	}

	public String getHelpPath()
	{
		return m_sHelpPath;
	}

	/**
	 * Commits the cell being edited, if any, so the typed value reaches the model before a save,
	 * action or dialog reads it.
	 */
	public void stopCellEditing()
	{
		TableCellEditor ed = cCnfgTable.getCellEditor();
		if (ed != null)
			ed.stopCellEditing();
	}

	/**
	 * Creates the task dialog on first use and reuses it afterwards.
	 */
	private CnfgTaskDialog getTaskDialog()
	{
		if (null == m_taskDialog)
			m_taskDialog = new CnfgTaskDialog(this);
		
		return m_taskDialog;
	}
	
	/**
	 * Binds the shared task dialog to the engine before each run and returns the engine's result;
	 * cancellable controls whether the run can be cancelled from the dialog.
	 */
	public boolean runAction( ICnfgAction action, boolean cancellable)
	{
		CnfgTaskDialog taskDialog = getTaskDialog();
		taskDialog.setEngine( m_actionEngine );
		return m_actionEngine.run( action, taskDialog, cancellable );
	}
	
	public boolean runAction(ICnfgAction action)
	{
		return runAction( action, true );
	}

	ICnfgTask[] getActionTasks(CnfgActionOld action, ArrayList list)
	{
		return action.getTasks(list, new CnfgTestInitializationFeedback() );
	}

	/**
	 * Reads the saved toolbar flag with "true" as default; the current field is returned only if
	 * the preference lookup gives null.
	 */
	private Boolean getToolbarState()
	{
		Boolean bToolbar = (Boolean)CnfgPreferences.getInstance().getProperty("ToolbarIsVisible", "true", Boolean.class);
		if (bToolbar != null)
			return bToolbar;
		return m_bIsToolbarVisible;
	}

	private Boolean getInstallPathState()
	{
		Boolean bInstallPath = (Boolean)CnfgPreferences.getInstance().getProperty("InstallPathIsVisible","false", Boolean.class);
		if (bInstallPath != null)
			return bInstallPath;
		return m_bIsInstallPathVisible;
	}

	public boolean isActionRenameEnabled()
	{
		return m_actionEditRename.isEnabled();
	}

	// actions
	private void initActions()
	{
		// Creates the Swing actions shared by menus, toolbar and popups. Each one only forwards to
		// an action method or an inline handler, so enabling or disabling an action changes every
		// control bound to it.
		m_actionFileSave = new CnfgSwingAction("FileSave", CnfgImageLoader.loadIcon("action_save.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
				action_Save();
			}
		};

		m_actionFileSaveUTF8 = new CnfgSwingAction("FileSaveUTF8")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_SaveUTF8();
			}
		};

		m_actionFileExport = new CnfgSwingAction("FileExport")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_Export();
			}
		};

		m_actionFileExit = new CnfgSwingAction("FileExit")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_Exit();
			}
		};

		m_actionViewToolbar = new CnfgSwingAction("ViewToolbar")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_ViewToolbar();
			}
		};

		m_actionViewInstallPath = new CnfgSwingAction("ViewInstallPath")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_ViewInstallPath();
			}
		};

		// The font chooser's font is applied only when the dialog was confirmed and a font was
		// chosen.
		m_actionViewFont = new CnfgSwingAction("ActionsViewFont")
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_fontChooser.showDialog())
				{
					if (null != m_fontChooser.getSelectedFont())
						updateFonts(m_fontChooser.getSelectedFont());
				}
			}
		};

		m_actionEditRename = new CnfgSwingAction("ActionsRename")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_Rename();
			}
		};

		// Delete works only on instance folders, and only after the confirmation in
		// displayDeleteDialog.
		m_actionEditDelete = new CnfgSwingAction("ActionsDelete")
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
				if (sn != null)
				{
					Folder f = (Folder)sn.getUserObject();
					if (f.isInstanceFolder())
					{
						displayDeleteDialog(f, sn);
					}
				}
			}
		};

		// For a selected folder of exactly ServiceFolder class, the base service goes to
		// action_Start and any other service to runServiceFolderAction. Any other folder runs the
		// action for all services, and with no selection nothing happens. Stop and Restart below
		// dispatch the same way.
		m_actionActionsStart = new CnfgSwingAction("ActionsStart", CnfgImageLoader.loadIcon("action_start.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
				if (sn != null)
				{
					Folder f = (Folder)sn.getUserObject();
					if (f.getClass() == ServiceFolder.class)
					{
						if (f == DataManager.getInstance().getCBS())
							action_Start(f);
						else
							runServiceFolderAction((ServiceFolder)f, "start");
					}	
					else
					{
						runAllServicesAction("start");
					}
				}
			}
		};

		m_actionActionsStop = new CnfgSwingAction("ActionsStop", CnfgImageLoader.loadIcon("action_stop.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
    		DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
				if (sn != null)
				{
					Folder f = (Folder)sn.getUserObject();
					if (f.getClass() == ServiceFolder.class)
					{		
						if (f == DataManager.getInstance().getCBS())
							action_Stop();
						else
							runServiceFolderAction((ServiceFolder)f, "stop");
					}
					else
					{
						runAllServicesAction("stop");
					}
				}
			}
		};

		m_actionActionsRestart = new CnfgSwingAction("ActionsRestart", CnfgImageLoader.loadIcon("action_restart.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultMutableTreeNode sn = (DefaultMutableTreeNode)cCnfgTree.getLastSelectedPathComponent();
				if (sn != null)
				{
					Folder f = (Folder)sn.getUserObject();
					if (f.getClass() == ServiceFolder.class)
					{
						if (f == DataManager.getInstance().getCBS())
							action_Restart(f);
						else
							runServiceFolderAction((ServiceFolder)f, "restart");
					}
					else
					{
						runAllServicesAction("restart");
					}
				}
			}
		};

		m_actionActionsGlobalConfig = new CnfgSwingAction("ActionsGlobalConfig")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_GlobalConfig();
			}
		};

		m_actionActionsTest = new CnfgSwingAction("ActionsTest", CnfgImageLoader.loadIcon("icon_test_connection.gif"))
		{
			public void actionPerformed(ActionEvent event)
			{
				action_Test();
			}
		};

		m_actionActionsGenWar = new CnfgSwingAction("ActionsGenWar")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_GenWar();
			}
		};

		// Resets whatever userObject1 holds to its default when it is a Folder or a Parameter;
		// null or any other object is ignored.
		m_actionEditResetToDefault = new CnfgSwingAction("ActionsResetToDefault", CnfgImageLoader.loadIcon("action_reset_default.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
				if (userObject1 != null)
				{
					if (Folder.class.isInstance(userObject1))
					{
						Folder f = (Folder)userObject1;
						f.setToDefault();
					}
					else if (Parameter.class.isInstance(userObject1))
					{
						Parameter p = (Parameter)userObject1;
						p.setToDefault();
					}
				}
			}
		};

		m_actionHelpContents = new CnfgSwingAction("HelpContents", CnfgImageLoader.loadIcon("action_help.gif"))
		{
			public void actionPerformed(ActionEvent e)
			{
				action_Help(m_menuHelpContents);
			}
		};

		m_actionHelpNorbeviaOnTheWeb = new CnfgSwingAction("HelpNorbeviaOnTheWeb")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_Help(m_menuHelpNorbeviaOnTheWeb);
			}
		};

		m_actionHelpAbout = new CnfgSwingAction("HelpAbout")
		{
			public void actionPerformed(ActionEvent e)
			{
				action_About();
			}
		};
	}

	/**
	 * Opens the create dialog, titled with the template label, for a new instance of the template
	 * under the given tree node.
	 */
	private void displayCreateNewDialog(TemplatedParameter tp, DefaultMutableTreeNode treeNode)
	{
		Object[] args = { tp.getLabel() };
		DialogCreateNew dlg = new DialogCreateNew(this, "", tp, treeNode,
				CnfgResource.getMessage("Title.DialogCreateNew", args));
		dlg.show();
	}

	/**
	 * Asks before deleting a folder, adding a leading warning line when its parent is named "AAA"
	 * or "CRYPTO"; the dialog defaults to "No". On Yes the folder is removed from its parent, and
	 * a node-deleted event updates the tree and the other listeners.
	 */
	private void displayDeleteDialog(Folder deletedFolder, DefaultMutableTreeNode treeNode)
	{
		Folder fp = deletedFolder.getParent();
		Object[] args = { deletedFolder.getName() };
		Object oMessage[] = null;
		if (fp.getName().compareTo("AAA") == 0)
		{
			oMessage = new Object[2];
			oMessage[0] = new StringBuffer(CnfgResource.getMessage(
								"Message.delete.aaa.confirmation", args)).append("\n").toString();

			oMessage[1] = CnfgResource.getMessage("Message.delete.confirmation", args);
		}
		else if (fp.getName().compareTo("CRYPTO") == 0)
		{
			oMessage = new Object[2];
			oMessage[0] = new StringBuffer(CnfgResource.getMessage(
							 "Message.delete.crypto.confirmation", args)).append("\n").toString();
			oMessage[1] = CnfgResource.getMessage("Message.delete.confirmation", args);
		}
		else
		{
			oMessage = new Object[1];
			oMessage[0] = CnfgResource.getMessage("Message.delete.confirmation",args);
		}

		// Any answer but option 0 (Yes) leaves the folder in place.
		if (DialogMessage.showDialog(oMessage,
						 DialogMessage.DEFAULT_CAPTION,
						 DialogMessage.ICON_WARNING,
						 DialogMessage.OPTS_YESNO,
						 1) != 0)
			return;

		deletedFolder.getParent().remove(deletedFolder);
	  CnfgNodeDeletedEvent e = new CnfgNodeDeletedEvent(deletedFolder, treeNode);
		DataManager.getInstance().fireNodeDeleted(e);
	}

	/**
	 * Opens the rename dialog prefilled with the folder's current label.
	 */
	private void displayRenameDialog(Folder renamedFolder, DefaultMutableTreeNode treeNode)
	{
		String sLabel = renamedFolder.getLabel();
		DialogRename dlg = new DialogRename(this, sLabel, renamedFolder, treeNode, 300);
		dlg.show();
	}

	/**
	 * Returns true when the caller may go on: nothing was dirty, the user declined saving, or the
	 * save succeeded. Returns false on Cancel or when the save fails.
	 */
	public boolean saveConfiguration()
	{
		if (DataManager.getInstance().isDirty())
		{ // ask whether to save

			Object[] arrayOfObjects = {
				CnfgResource.getMessage("Message.exit.dirty.notification"),
				CnfgResource.getMessage("Message.exit.dirty.resolution")
			};

			int option = DialogMessage.showDialog(arrayOfObjects,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_WARNING,
				DialogMessage.OPTS_YESNOCANCEL,
				0);
			if (option == 0)
			{
				if (action_Save() == false)
					return false;
			}
			if (option == 2)
				return false;
		}
		return true;
	}

	/**
	 * Hides both popups and paints the root pane at once through its graphics, instead of waiting
	 * for a queued repaint.
	 */
	public void closePopups()
	{
		treePopupMenu.setVisible(false);		// If this happens to be active, close it.
		tablePopupMenu.setVisible(false);		// If this happens to be active, close it.
		getRootPane().update(getRootPane().getGraphics());
	}

	public static Font getAdminFont()
	{
		return adminFont;
	}

	public static Font getAdminBoldFont()
	{
		return adminBoldFont;
	}

  // Members
	private static final CRConfigFrame INSTANCE = new CRConfigFrame();

	/**
	 * Relative logs location that init checks resolves to a folder.
	 */
	private static final String m_sLogsDir = "../logs";

	// top-most component, holds toolbar and status line
	private JPanel m_topPanel;

	// action engine
	public CnfgActionEngine m_actionEngine;

	/**
	 * Created lazily by getTaskDialog; read it through that method rather than the field.
	 */
	private CnfgTaskDialog m_taskDialog;

	/**
	 * Temp folder chosen by setTempDir; null when the resolved path was empty or could not be made
	 * canonical.
	 */
	private File m_tmpDir;
	
	/**
	 * Files that appeared in the temp folder during setupFonts; cleanTempDir deletes them at exit.
	 */
	private ArrayList m_tempFiles;

	// help
	private String m_sHelpPath;
	private String m_sContentsFileName;
	private String m_sCopyrightFileName;

	// left hand content panel, holds:
	//		explorer panel
	//		tree scroll pane
	public static final int DEFAULT_WIDTH = 200;
  /**
   * Minimum width and height for the tree and table scroll panes and the table.
   */
  private static final int MIN_WIDTH = 150;
  private static final int MIN_HEIGHT = 20;
	private JPanel cLeftContentPanel;
	private JScrollPane cTreeScrollPane;
	private JPanel cExplorerPanel;
	private JLabel cExplorerLabel;
	protected CnfgTree cCnfgTree;


	// right hand content panel, holds:
	//		nav path panel
	//		scroll pane (tabular view)
	//		info panel
	private JPanel cRightContentPanel;
	private JScrollPane m_tableScrollPane;
  // hold info panel
	protected JScrollPane m_infoScrollPane;
	private JPanel cNavPathPanel;
	protected InformationPanel m_infoPanel;
	private NavigationLabel cNavPathLabel;

	private JSplitPane cSplitPane;
  // holds top pane, info panel
	protected JSplitPane m_infoTableSplitPane;
  /**
   * Holds the maximum character height stored by setScrollPaneMinSize; resizeInfoPane uses it as
   * part of the margin.
   */
  protected static int m_maxCharWidth = 0;

	// table
	protected CnfgTable cCnfgTable;
	protected CnfgTableModel cCnfgTableModel;

	// status bar
	private JPanel m_xcStatusPanel;
	private JLabel m_xcStatusLabel;

	// The 19 actions
	protected CnfgSwingAction m_actionFileSave;
	protected CnfgSwingAction m_actionFileSaveUTF8;
	protected CnfgSwingAction m_actionFileExport;
	protected CnfgSwingAction m_actionActionsGenWar;
	protected CnfgSwingAction m_actionFileExit;
	protected CnfgSwingAction m_actionViewToolbar;
	protected CnfgSwingAction m_actionViewInstallPath;
	protected CnfgSwingAction m_actionViewFont;
	protected CnfgSwingAction m_actionEditRename;
	protected CnfgSwingAction m_actionEditDelete;
	protected CnfgSwingAction m_actionActionsStart;
	protected CnfgSwingAction m_actionActionsStop;
	protected CnfgSwingAction m_actionActionsRestart;
	protected CnfgSwingAction m_actionActionsGlobalConfig;
	protected CnfgSwingAction m_actionActionsTest;
	protected CnfgSwingAction m_actionEditResetToDefault;
	protected CnfgSwingAction m_actionHelpContents;
	protected CnfgSwingAction m_actionHelpNorbeviaOnTheWeb;
	protected CnfgSwingAction m_actionHelpAbout;

	// The main menu
	private JMenuBar m_menuBar;
	private JMenuItem m_menuFileSave;
	private JMenuItem m_menuFileSaveUTF8;
	private JMenuItem m_menuFileExport;
	private JMenuItem m_menuActionsGenWar;
	private JMenuItem m_menuFileExit;
	private JCheckBoxMenuItem m_menuViewToolbar;
	private JCheckBoxMenuItem m_menuViewInstallPath;
	private JMenuItem m_menuViewFont;
	protected JMenu m_menuEditNew_main;
	protected JMenu m_menuEditNew_popup;
	private JMenuItem m_menuEditRename;
	private JMenuItem m_menuEditDelete;
	private JMenuItem m_menuActionsStart;
	private JMenuItem m_menuActionsStop;
	private JMenuItem m_menuActionsRestart;

	private JMenuItem m_menuActionsTest;
	private JMenuItem m_menuEditResetToDefault;
	private JMenuItem m_menuHelpContents;
	private JMenuItem m_menuHelpNorbeviaOnTheWeb;
	private JMenuItem m_menuHelpAbout;

	// the toolbar
	private JToolBar m_toolBar;
	/**
	 * Boxed view flags, read from preferences at init and written back at exit.
	 */
	private Boolean m_bIsToolbarVisible = new Boolean(true);
	private Boolean m_bIsInstallPathVisible = new Boolean(false);

	// popup-menu
	protected JPopupMenu treePopupMenu;
	protected JPopupMenu tablePopupMenu;

	// items in the table popup menu
	protected JMenuItem m_tableResetToDefault;

	// Menu / Toolbar Logic listener
	protected MenuToolbarLogicListener m_mtblL;

	// Context Listeners for Tree
	private ResetToDefaultListener m_rtdL;

	// fonts shared by the whole GUI
	private static Font adminFont;
	/**
	 * These are static so that the static getters serve every dialog; they stay null until
	 * setupFonts runs.
	 */
	private static Font adminBoldFont;
	private static Font adminButtonFont;
	private static Font explorerLabelFont;
	private static Font navPathLabelFont;

	/**
	 * Control height shared by the status bar and other sizing, never below 20, set by
	 * setControlHeight.
	 */
	protected static int controlHeight;
	
	protected static final Insets ins = new Insets(0, 2, 0, 0);

	private JMenuItem m_menuActionsGlobalConfig;

	private DialogFontChooser m_fontChooser;

	/**
	 * True when IPF logging started, so that exit knows to terminate it.
	 */
	private boolean m_bIPFInitialized;
  /**
   * Cache for formatInstallPath; once filled, it is what every later call returns.
   */
  private StringBuffer m_sbInstallPath;

	public static Font getAdminButtonFont()
	{
		return adminButtonFont;
	}

	public void setAdminButtonFont(Font f)
	{
		adminButtonFont = f;
	}

	/**
	 * Derives a bold font with the same family and size as the given one.
	 */
	public void setAdminBoldFont(Font f)
	{
		adminBoldFont = new Font(f.getName(), Font.BOLD, f.getSize());
	}

	public JMenuBar getCnfgMenuBar()
	{
		return m_menuBar;
	}

	/**
	 * Points java.io.tmpdir at a "cogconfig" folder under the resolved "../temp" path, normalised
	 * to forward slashes, so "/opt/app/temp" becomes "/opt/app/temp/cogconfig". If the path is
	 * empty, cannot be made canonical, or the folder cannot be created, the property is left
	 * unchanged. m_tmpDir is still set when only the folder creation fails.
	 */
	private void setTempDir()
	{
		// get the default temp dir and set java.io.tmpdir under it.
		String sTmpDir = CCLConfigurationFactory.getInstance().resolveEffectivePath("../temp");
		
		if( sTmpDir == null  || sTmpDir.length() == 0 )
		{
			if (CnfgLog.isDebugEnabled())
				CnfgLog.debug("CRConfigFrame::setTempDir() : resolveEffectivePath returned " + sTmpDir + ". Did not set the java.io.tmpdir.");
			return;
		}
		
		try
		{
			sTmpDir = new File(sTmpDir).getCanonicalPath().replace('\\', '/');
			if (! sTmpDir.endsWith("/") )
			{
				sTmpDir += "/";
			}
		}
		catch( IOException e )
		{
			if (CnfgLog.isDebugEnabled())
				CnfgLog.debug("CRConfigFrame::setTempDir() : IOException occured " + e);
			return;
		}
		sTmpDir += "cogconfig";

		m_tmpDir = new File(sTmpDir);

		if (m_tmpDir.exists() == false)
		{	
			if (m_tmpDir.mkdirs() == false)
			{
				if (CnfgLog.isDebugEnabled())
					CnfgLog.debug("CRConfigFrame::setTempDir() : mkdir() failed for " + m_tmpDir + "." + " Did not set the java.io.tmpdir.");
				return;
			}
		}
		
		System.setProperty( "java.io.tmpdir", sTmpDir );
	}

	/**
	 * Deletes, at exit, each recorded temp file that is still listed in the temp folder; files
	 * that were there before setupFonts ran were never recorded, so they are kept.
	 */
	public void cleanTempDir()
	{
		if (m_tmpDir == null || 
			m_tempFiles == null || 
			m_tempFiles.size() == 0 || 
			m_tmpDir.exists() == false)
			return;

		File[] postTempFiles = m_tmpDir.listFiles();
		for (int i = 0; i < m_tempFiles.size(); i++)
		{
			File tmpFile = (File)m_tempFiles.get(i);
			for (int j = 0; j < postTempFiles.length; j++)
			{
				if (tmpFile.compareTo(postTempFiles[j]) == 0)
    			tmpFile.delete();
			}
		}
	}

	/**
	 * Returns the saved font size, or the platform's initial size when none was saved. A size
	 * saved without a "Version" preference is converted with upgradeFontSize, but only on Windows.
	 */
	int getDefaultFontSize()
	{
		boolean isWinPlatform = CnfgUtils.isWindowsPlatform();
		int iFontSize;

		Integer savedFontSize = (Integer)CnfgPreferences.getInstance().getProperty("FontSize", Integer.class);

		if (savedFontSize != null)
		{
			iFontSize = savedFontSize;

			// check if we have a version
			String sVersion = (String)CnfgPreferences.getInstance().getProperty("Version", String.class);
			if (sVersion == null)
			{
				if (isWinPlatform)
				{
					// needs to upgrade font size
					iFontSize = upgradeFontSize(iFontSize);
				}
			}
		}
		else
			iFontSize = getInitialFontSize(isWinPlatform);

		return iFontSize;
	}

	/**
	 * Initial size in points before conversion by getTrueFontSize: 8 on Windows, 11 elsewhere.
	 */
	int getInitialFontSize(boolean isWinPlatform)
	{

    if (isWinPlatform == false)
    {
      return 11;
    }
    else
    {
      return 8;
    }
	}

	/**
	 * A saved style takes precedence over the plain default.
	 */
	int getDefaultFontStyle()
	{
		int iFontStyle = getInitialFontStyle();

		Integer savedFontStyle = (Integer)CnfgPreferences.getInstance().getProperty("FontStyle", Integer.class);

		if (savedFontStyle != null)
			return savedFontStyle;

		return iFontStyle;
	}

	int getInitialFontStyle()
	{
		return Font.PLAIN;
	}

	/**
	 * Chooses the admin font and its variants at startup. The saved font name is used only when
	 * the UI language equals the one recorded last time and the font can still be found; otherwise
	 * setDefaultFont picks a font for the locale. Sizes are converted to pixels with
	 * getTrueFontSize. Files that appear in the temp folder during this method are recorded for
	 * deletion at exit.
	 */
	protected void setupFonts()
	{
		File[] preTempFiles = null;
		if (m_tmpDir != null && m_tmpDir.exists())
			preTempFiles = m_tmpDir.listFiles();

		String sFontDir = DataManager.getPathToBinDir() + "fonts";
		int fontSize = getDefaultFontSize();
		int trueFontSize = getTrueFontSize(fontSize);
		int fStyle = getDefaultFontStyle();

		m_fontChooser = new DialogFontChooser(this, sFontDir, "Dialog", CnfgResource.getMessage("Label.DialogFontChooser.FontPlain"), fontSize);

		String fontName = (String)CnfgPreferences.getInstance().getProperty("FontName", String.class);
		String currentLang = CnfgResource.getLocale().getLanguage();
		String oldLang = (String)CnfgPreferences.getInstance().getProperty("Language", String.class);
		// The current language is stored on every run, so the next run can tell whether it
		// changed.
		CnfgPreferences.getInstance().setProperty("Language", currentLang);

		if (fontName != null && currentLang.equals(oldLang) == true)
		{
			// A 1-point plain font is built only to read the full font name used for the lookup.
			Font savedFont = new Font(fontName, Font.PLAIN, 1);
			String savedFontName = savedFont.getFontName();

			// make sure that the font exists.  if so, get the Font[] associated to that font
			Font font = DialogFontChooser.getFont(savedFontName);
			if (font != null)
				adminFont = font.deriveFont(fStyle, trueFontSize);
			else
				setDefaultFont(false);
		}
		else
			setDefaultFont(false);

		// The bold variant uses the same pixel size, and the label font is two pixels larger.
		adminBoldFont = adminFont.deriveFont(Font.BOLD, trueFontSize);
		adminButtonFont = adminFont;
		explorerLabelFont = adminFont.deriveFont(Font.BOLD, trueFontSize + 2);
		navPathLabelFont = explorerLabelFont;


		String style;
		// Maps the style to the chooser's label: plain, bold, and italic for anything else,
		// including bold italic.
		if (getAdminFont().getStyle() == Font.PLAIN)
			style = CnfgResource.getMessage("Label.DialogFontChooser.FontPlain");
		else if (getAdminFont().getStyle() == Font.BOLD)
			style = CnfgResource.getMessage("Label.DialogFontChooser.FontBold");
		else
			style = CnfgResource.getMessage("Label.DialogFontChooser.FontItalic");

		m_fontChooser.setFontStyle(style);
		m_fontChooser.setFontName(adminFont.getFontName());
		m_fontChooser.setFont(adminFont);

		if (CnfgLog.isDebugEnabled())
			CnfgLog.debug("setupFonts() - using " + adminFont.getName() );

		setControlHeight(adminFont);
	
		// Only files absent from the earlier snapshot are kept. The snapshot is null when the
		// folder did not exist beforehand, and then nothing is recorded.
		if (m_tmpDir != null && preTempFiles != null && m_tmpDir.exists())
		{	
			// setup the temp files to clean up when exiting
			m_tempFiles = new ArrayList(Arrays.asList(m_tmpDir.listFiles()));
			for (int i = 0; i < m_tempFiles.size(); i++)
			{
				File tmpFile = (File)m_tempFiles.get(i);
				for (int j = 0; j < preTempFiles.length; j++)
				{
					if (tmpFile.compareTo(preTempFiles[j]) == 0)
						m_tempFiles.remove(i);
				}
			}
		}
	}

	/**
	 * Parses the chooser's size text when it has one; otherwise falls back to the default size.
	 */
	public int getCurrentFontSize()
	{
		if (m_fontChooser != null && m_fontChooser.getFontSize() != null)
		{
			String str = m_fontChooser.getFontSize();
			return new Integer(str);
		}
		else
			return getDefaultFontSize();
	}

	/**
	 * Sets adminFont to a font suited to the locale. In wizard mode the initial size and style are
	 * used and saved preferences are ignored. Nothing changes if the font chooser has not been
	 * created yet.
	 */
	public void setDefaultFont(boolean isWizardMode)
	{

		int fSize, fStyle;

		if (isWizardMode)
		{
			boolean isWinPlatform = CnfgUtils.isWindowsPlatform();
			fSize = getTrueFontSize(getInitialFontSize(isWinPlatform));
			fStyle = getInitialFontStyle();
		}
		else
		{
			fSize = getTrueFontSize(getDefaultFontSize());
			fStyle = getDefaultFontStyle();
		}

		if (m_fontChooser == null)
			return;

		Font fAndale = DialogFontChooser.getFont("Andale WT");

		// Locales are matched case-insensitively, on the language alone or on the full locale text
		// such as "zh_CN" for the Chinese regions.
		boolean bJa = CnfgResource.getLocale().getLanguage().compareToIgnoreCase("ja") == 0;
		boolean bChina = CnfgResource.getLocale().toString().compareToIgnoreCase("zh_cn") == 0;
		boolean bSingapore = CnfgResource.getLocale().toString().compareToIgnoreCase("zh_sg") == 0;
		boolean bTaiwan = CnfgResource.getLocale().toString().compareToIgnoreCase("zh_tw") == 0;
		boolean bMacao = CnfgResource.getLocale().toString().compareToIgnoreCase("zh_mo") == 0;
		boolean bHongKong = CnfgResource.getLocale().toString().compareToIgnoreCase("zh_hk") == 0;
		boolean bKorean = CnfgResource.getLocale().getLanguage().compareToIgnoreCase("ko") == 0;
		boolean bHindi = CnfgResource.getLocale().getLanguage().compareToIgnoreCase("hi") == 0;

		if (!CnfgUtils.isWindowsPlatform())
		{
			// && binds tighter than ||, so the plain Dialog font is used either when the locale is
			// none of those listed or when the font looked up above is not installed.
			if (!bJa && !bChina && !bSingapore && !bTaiwan && !bMacao && !bHongKong && !bKorean && !bHindi || fAndale == null)
				adminFont = new Font("Dialog", fStyle, fSize);
			else
				adminFont = fAndale.deriveFont(fStyle, fSize);
		}
		else
		{
			// Tahoma is the fallback for languages without a dedicated font below
			Font fTahoma = DialogFontChooser.getFont("Tahoma");
			Font fMSUIGothic = DialogFontChooser.getFont("MS UI Gothic");
			Font fSimSun = null;
			Font fPMingLiU = null;
			Font fGulim = null;
			Font fRaghu8 = null;
			
			// Installed fonts are scanned by family name, and each match is looked up again
			// through the chooser by its full font name.
			Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			for (int idx=0; idx<fonts.length; idx++)
			{
				String name = fonts[idx].getName();
				if (name.equalsIgnoreCase("SimSun"))
					fSimSun = DialogFontChooser.getFont(fonts[idx].getFontName());
				else if (name.equalsIgnoreCase("Raghu8"))
					fRaghu8 = DialogFontChooser.getFont(fonts[idx].getFontName());
				else if (name.equalsIgnoreCase("Gulim"))
					fGulim = DialogFontChooser.getFont(fonts[idx].getFontName());
				else if (name.equalsIgnoreCase("PMingLiU"))
					fPMingLiU = DialogFontChooser.getFont(fonts[idx].getFontName());
			}

			// Priority: the locale's own font if installed, then the general fallback font looked
			// up first above, then the font looked up by name before that, then Dialog.
			if (bJa && fMSUIGothic != null)
				adminFont = fMSUIGothic.deriveFont(fStyle, fSize);
			else if ( (bChina || bSingapore) && fSimSun != null)
				adminFont = fSimSun.deriveFont(fStyle, fSize);
			else if ( (bHongKong || bMacao || bTaiwan) && fPMingLiU != null)
				adminFont = fPMingLiU.deriveFont(fStyle, fSize);
			else if (bKorean && fGulim != null)
				adminFont = fGulim.deriveFont(fStyle, fSize);
			else if (bHindi && fRaghu8 != null)
				adminFont = fRaghu8.deriveFont(fStyle, fSize);
			else if (fTahoma != null)
				adminFont = fTahoma.deriveFont(fStyle, fSize);
			else if (fAndale != null)
				adminFont = fAndale.deriveFont(fStyle, fSize);
			else // answer is just plain Dialog
				adminFont = new Font("Dialog", fStyle, fSize);
		}
	}

	/**
	 * Listener behind Ctrl+F3 that opens the properties dialog for the shared frame.
	 */
	private class DevInfoListener implements ActionListener
	{
		public DevInfoListener()
		{
		}

		public void actionPerformed(ActionEvent e)
		{
			DialogProperties dlg = new DialogProperties(CRConfigFrame.getInstance());
			dlg.show();
		}
	}

	// This listener will change tree and table labels based on which one has focus
	class ColorOnFocusListener implements FocusListener
	{
		/**
		 * Index 0 is the inactive look and index 1 the active look for the two header panels.
		 */
		Color[] m_backColor = { new Color(204, 204, 255), new Color(102, 102, 153) };
		Color[] m_foreColor = { new Color(130, 130, 130), new Color(255, 255, 255) };

		public ColorOnFocusListener()
		{
		}

		/**
		 * Highlights the explorer header when the tree gains focus and the navigation bar when the
		 * table does; any other source sets both inactive. Losing focus changes nothing, so the
		 * last focused view stays highlighted.
		 */
		public void focusGained(FocusEvent e)
		{
			Object obj = e.getSource();
			if (obj != null)
			{
				int explorer, navigation;

				if (CnfgTree.class.isInstance(obj))
				{
					explorer = 1;
					navigation = 0;
				}
				else if (CnfgTable.class.isInstance(obj))
				{
					explorer = 0;
					navigation = 1;
				}
				else
				{
					explorer = navigation = 0;
				}

				cExplorerLabel.setForeground(m_foreColor[explorer]);
				cExplorerPanel.setBackground(m_backColor[explorer]);
				cNavPathLabel.setForeground(m_foreColor[navigation]);
				cNavPathPanel.setBackground(m_backColor[navigation]);
			}
		}

		public void focusLost(FocusEvent e)
		{
		}
	}

	/**
	 * Shows a wait cursor while tasks are being collected; the callers here pair it with
	 * endTaskCollecting before they run the tasks or return.
	 */
	public void startTaskCollecting() {
		setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
	}
		
	public void endTaskCollecting() {
		setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ));
	}
		
	/**
	 * Shows the wrapped cause's message when there is one, otherwise the exception's own message,
	 * in an error dialog.
	 */
	public void error(TaskCollectorException e) {
		
		Throwable t = e.getCause();
		String msg = null;
		
		if (t == null) {
			msg = e.getMessage();
		} else {
			msg = t.getMessage();
		}
		
		DialogMessage.showDialog(msg,
				DialogMessage.DEFAULT_CAPTION,
				DialogMessage.ICON_ERROR,
				DialogMessage.OPTS_OK,
				0);
	}
}
