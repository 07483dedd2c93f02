package com.norbevia.crconfig;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Menu whose border switches between flat, raised on hover and sunken while its popup is open.
 */
class CnfgMenu extends JMenu
{

	// when true, the custom border switching on hover/popup is skipped
	private boolean m_bRetainDefaultBehaviour = false;

	/**
	 * Raised look: white top and left edges, gray right and bottom; the bottom line is drawn one
	 * pixel above the 4-pixel bottom inset.
	 */
	EmptyBorder upBorder = new EmptyBorder( 2, 2, 4, 2 )
	{
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
		{
			g.setColor( Color.white );
			g.drawLine( x, y, x + width - 1, y );
			g.drawLine( x, y, x, y + height - 2 );
			g.setColor( Color.gray );
			g.drawLine( x + width - 1, y + 1, x + width - 1, y + height - 2 );
			g.drawLine( x, y + height - 2, x + width - 1, y + height - 2 );
		}
	};

	/**
	 * Sunken look: the same lines as upBorder with the colours swapped.
	 */
	EmptyBorder downBorder = new EmptyBorder( 2, 2, 4, 2 )
	{
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
		{
			g.setColor( Color.gray );
			g.drawLine( x, y, x + width - 1, y );
			g.drawLine( x, y, x, y + height - 2 );
			g.setColor( Color.white );
			g.drawLine( x + width - 1, y + 1, x + width - 1, y + height - 2 );
			g.drawLine( x, y + height - 2, x + width - 1, y + height - 2 );
		}
	};

	/**
	 * Same insets as the other borders so the menu text does not shift when borders are swapped.
	 */
	EmptyBorder emptyBorder = new EmptyBorder( 2, 2, 4, 2 )
	{
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
		{
		}
	};

	/**
	 * Popup border with a one-pixel highlight and a two-pixel shadow on the right and bottom,
	 * matching the 3-pixel right and bottom insets.
	 */
	EmptyBorder popupBorder = new EmptyBorder( 2, 2, 3, 3 ) {
		public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
		{
			// top highlight
			g.setColor( Color.white );
			g.drawLine( x + 1, y, x + width - 1, y );
			// left highlight
			g.drawLine( x + 1, y, x + 1, y + height - 2 );
			// right shadow
			g.setColor( Color.gray );
			g.drawLine( x + width - 2, y + 2, x + width - 2, y + height - 2 );
			g.drawLine( x + width - 1, y + 1, x + width - 1, y + height - 1 );
			// bottom shadow
			g.drawLine( x + 1, y + height - 1, x + width - 1, y + height - 1 );			
			g.drawLine( x + 2, y + height - 2, x + width - 3, y + height - 2 );
		}
	};

	/**
	 * Construct a menu. Use the given KeyStroke as the accelerator key
	 * @param String szLabel The label to attach to the component.
	 * @param KeyStroke acceleratorKey The accelerator key <b>KeyStroke</b> [optional, accelerator key]
	 */
	public CnfgMenu(String szLabel, KeyStroke acceleratorKey)
	{
		this( szLabel, acceleratorKey, false );
	}

	/**
	 * Construct a menu. Use the given KeyStroke as the accelerator key
	 * @param szLabel The label to attach to the component. <b>String</b>
	 * @param acceleratorKey The accelerator key <b>KeyStroke</b> [optional, accelerator key]
	 */
	public CnfgMenu(String szLabel, KeyStroke acceleratorKey, boolean retainDefaultBehaviour)
	{
		super( szLabel );

		m_bRetainDefaultBehaviour = retainDefaultBehaviour;

		if (acceleratorKey != null) {
			setAccelerator(acceleratorKey);
		}
		// The mnemonic and its index come from the last label looked up in CnfgResource, so
		// szLabel must be fetched from there just before this constructor runs.
		setMnemonic(CnfgResource.getLastAccelerator());
		setDisplayedMnemonicIndex(CnfgResource.getLastAcceleratorIndex());

		initPopupMenuListener();
	}

	/**
	 * Add a menu item to the popup menu
	 * @param szLabel The text label for the JMenuItem. <b>String</b>
	 * @param acceleratorKey The KeyStroke accelerator for the button [may be null for no accelerator]. <b>KeyStroke</b>
	 * @param bEnabled The state of the item [enabled or disabled]. <b>boolean</b>
	 * @param action The snap action for the button. <b>CnfgSwingAction</b>
	 * @return a menu item<b>JMenuItem</b>
	 */
	public JMenuItem addMenuItem( String szLabel, KeyStroke acceleratorKey, boolean bEnabled, CnfgSwingAction action )
	{
		// As in the constructor, the mnemonic is taken from the most recent CnfgResource label
		// lookup.
		JMenuItem mi = addMenuItem( szLabel, CnfgResource.getLastAccelerator(), acceleratorKey, bEnabled, action );
		mi.setDisplayedMnemonicIndex(CnfgResource.getLastAcceleratorIndex());
		return mi;
	}

	/**
	 * Add a menu item to the popup menu
	 * @param szLabel The text label for the JMenuItem. <b>String</b>
	 * @param mnemonic The mnemonic for the button.<b>char</b>
	 * @param acceleratorKey The accelerator for the button [may be null for no accelerator].<b>KeyStroke</b>
	 * @param bEnabled The state of the item [enabled or disabled].<b>boolean</b>
	 * @param action The snap action for the button.<b>CnfgSwingAction</b>
	 * @return a menu item.<b>JMenuItem</b>
	 */
	public JMenuItem addMenuItem(String szLabel, char mnemonic, KeyStroke acceleratorKey, boolean bEnabled, CnfgSwingAction action )
	{
		JMenuItem mi = add( action );
		mi.setText( szLabel );
		// Enabling the action, not the item, also affects every other component sharing this
		// action.
		action.setEnabled( bEnabled );
		mi.setMnemonic( mnemonic );
		if (acceleratorKey != null)
		{
			mi.setAccelerator( acceleratorKey );
		}
		return mi;
	}

	/**
	 * Add a check box menu item to the popup menu
	 * @param szLabel The text label for the JCheckBoxMenuItem. <b>String</b>
	 * @param acceleratorKey The KeyStroke accelerator for the button [may be null for no accelerator]. <b>KeyStroke</b>
	 * @param bEnabled The state of the item [enabled or disabled]. <b>boolean</b>
	 * @param action The snap action for the button. <b>CnfgSwingAction</b>
	 * @return a checked menu item. <b>JCheckBoxMenuItem</b>
	 */
	public JCheckBoxMenuItem addCheckBoxMenuItem(String szLabel, KeyStroke acceleratorKey, boolean bEnabled, CnfgSwingAction action )
	{
		action.setEnabled( bEnabled );
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem( action );
		mi.setText( szLabel );
		mi.setMnemonic(CnfgResource.getLastAccelerator());
		mi.setDisplayedMnemonicIndex(CnfgResource.getLastAcceleratorIndex());
		if (acceleratorKey != null)
		{
			mi.setAccelerator( acceleratorKey );
		}
		add( mi );
		return mi;
	}

	/**
	 * Add a menu item to a popup menu
	 * @param popup The popup menu to add the item to. <b>JPopupMenu</b>
	 * @param acceleratorKey The KeyStroke accelerator for the button. <b>KeyStroke</b>
	 * @param szLabel The text label for the JCheckBoxMenuItem. <b>String</b>
	 * @param bEnabled The state of the item [enabled or disabled]. <b>boolean</b>
	 * @param action The snap action for the button. <b>CnfgSwingAction</b>
	 * @return a popup menu item. <b>JCheckBoxMenuItem</b>
	 */
	public static JMenuItem addMenuItem(JPopupMenu popup, KeyStroke acceleratorKey, String szLabel, boolean bEnabled, CnfgSwingAction action)
	{
		// Both branches set the same text; the icon is cleared so any icon the action carries is
		// not shown.
		JMenuItem mi = popup.add(action) ;
		String s = szLabel;
		if ( s == null || s.length() == 0 )
		{
			mi.setText( szLabel );
		}
		else
		{
			mi.setText( s );
		}
		mi.setIcon( null );
		if (acceleratorKey != null)
		{
			mi.setAccelerator( acceleratorKey );
		}
		action.setEnabled( bEnabled );
		return mi;
	}

	/**
	 * Install the menu borders and, unless the default behaviour is retained,
	 * the listeners that switch borders on hover and popup visibility.
	 */
	public void initPopupMenuListener()
	{
		setBorder(emptyBorder);
		getPopupMenu().setBorder(popupBorder);

		if (m_bRetainDefaultBehaviour)
		{
			return;
		}
		getPopupMenu().addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e)
			{
				CnfgMenu.this.setBorder(emptyBorder);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
				CnfgMenu.this.setBorder(emptyBorder);
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				CnfgMenu.this.setBorder(downBorder);
			}

		}
				);	
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e)
			{
				// Only a flat menu is raised on hover, so a sunken menu with its popup open keeps
				// its look.
				if (getBorder() == emptyBorder)
				{
					setBorder(upBorder);
				}
			}

			public void mouseExited(MouseEvent e)
			{
				// Leaving the menu while its popup is showing keeps the sunken border; the popup
				// listener restores it later.
				if (!getPopupMenu().isShowing())
				{
					setBorder(emptyBorder);
				}
			}
		}
				);
	}

}
