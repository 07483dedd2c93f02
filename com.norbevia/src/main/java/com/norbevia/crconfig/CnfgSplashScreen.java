package com.norbevia.crconfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Display a splash screen image centered on the screen.
 * 
 */
public class CnfgSplashScreen extends Window
{

	/**
	 * Read once when loading; if the image fails, these are -1 and the window gets a negative
	 * size.
	 */
	private int m_imgWidth, m_imgHeight;
	private Image m_splashImage;

	private String m_imgName;

	// set BORDERSIZE to 0 to remove border from splash screen
	private static final int BORDERSIZE = 0;
	private static final Color BORDERCOLOR = Color.white;

	private Toolkit m_tk;

	/**
	 * CnfgSplashScreen Constructor
	 * @param frame The Frame for which this splash screen will be displayed. <b>Frame</b>
	 * @param imgName the image to be shown on this splash screen. <b>String</b>
	 * @param closeOnKeyOrMouse flag specifying whether a key or mouse press will cause
	 * the close of this splash screen. <b>boolean</b>
	 */
	public CnfgSplashScreen(Frame frame, String imgName, boolean closeOnKeyOrMouse)
	{
		super(frame);
		m_imgName = imgName;

		m_tk = Toolkit.getDefaultToolkit();
		setBackground(BORDERCOLOR);
		loadSplashImage();
		setFocusable(true);
		// The constructor shows the window before any close listeners are added.
		requestFocus();
		toFront();
		showSplashScreen();

		if (closeOnKeyOrMouse)
		{
			addWindowListener(new WindowAdapter()
			{
				public void windowClosed(WindowEvent e)
				{
					// Re-enables the owner disabled below; it only runs when the window is
					// disposed by a key or mouse press.
					getOwner().setEnabled(true);
				}
			}
			);
			frame.setEnabled(false);
			addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					setVisible(false);
					dispose();
				}

			}
			);
			addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					setVisible(false);
					dispose();
				}
			}
			);
			addFocusListener(new FocusAdapter()
			{
				public void focusLost(FocusEvent e)
				{
					// Focus is pulled back so key presses keep reaching this window while the
					// owner is disabled.
					requestFocus();
				}
			}
			);
		}
	}

	/**
	 * Load the splash image from the class path and wait until it is available.
	 */
	public void loadSplashImage()
	{
		MediaTracker tracker = new MediaTracker(this);
		ClassLoader cl = this.getClass().getClassLoader();
		// The image is loaded from the images folder on the class path; waitForAll blocks until it
		// has finished loading or failed.
		m_splashImage = m_tk.getImage(cl.getResource("images/" + m_imgName));
		tracker.addImage(m_splashImage, 0);
		try
		{
			tracker.waitForAll();
		}
		catch (Exception e)
		{
			CnfgLog.error( e );
		}

		m_imgWidth = m_splashImage.getWidth(this);
		m_imgHeight = m_splashImage.getHeight(this);
	}

	/**
	 * Center the splash screen on the screen and show it.
	 */
	public void showSplashScreen()
	{
		Dimension screenSize = m_tk.getScreenSize();

		int w = m_imgWidth + BORDERSIZE;
		int h = m_imgHeight + BORDERSIZE;
		// Centred on the screen, e.g. a 400x300 image on 1280x1024 is placed at 440,362.
		int x = (screenSize.width - w) / 2;
		int y = (screenSize.height - h) / 2;

		setBounds(x, y, w, h);
		setVisible(true);
	}

	/**
	 * Draw the splash image.
	 * @param g The graphics object. <b>Graphics</b>
	 */
	public void paint(Graphics g)
	{
		// Draws inside the border, offset by half its size on each side.
		g.drawImage(m_splashImage, BORDERSIZE / 2, BORDERSIZE / 2, m_imgWidth, m_imgHeight, this);
	}

	/**
	 * Repaint without clearing the background.
	 * @param g The graphics object. <b>Graphics</b>
	 */
	public void update(Graphics g)
	{
		// Skipping the background clear avoids a flash when repainting.
		paint(g);
	}

	public void toFront()
	{
		// Outside Windows, bringing the window to the front is skipped.
		if (CnfgUtils.isWindowsPlatform()) super.toFront();
	}
}
