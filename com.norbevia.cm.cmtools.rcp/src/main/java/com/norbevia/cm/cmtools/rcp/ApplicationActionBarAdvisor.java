package com.norbevia.cm.cmtools.rcp;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */

/**
 * Menu Bar
 * 
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor
{
	// Actions - important to allocate these only in makeActions, and then use
	// them in the fill methods. This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.
	private IWorkbenchAction exitAction;

	private IWorkbenchAction preferencesAction;

	private IWorkbenchAction helpContentsAction;

	private IContributionItem showViewItem;

	private IContributionItem openPerspectiveItem;

	private IContributionItem newItem;

	private IWorkbenchAction importAction;

	private IWorkbenchAction exportAction;

	private IWorkbenchAction saveAsAction;

	/**
	 * Creates Menu Bar Item Consturctor
	 * 
	 * @param configurer
	 */

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer)
	{
		// The configurer gives access to the window's menu, cool bar and status line managers.
		super(configurer);
	}

	/**
	 * Creates Menu Bar Items
	 * 
	 * @param window -
	 *            IWorkbenchWindow represents a workbench window in the
	 *            application.
	 */

	protected void makeActions(final IWorkbenchWindow window)
	{

		// Creates File->Exit Action
		exitAction = ActionFactory.QUIT.create(window);

		// Creates Preference Action
		preferencesAction = ActionFactory.PREFERENCES.create(window);

		// Creates Helping Action
		helpContentsAction = ActionFactory.HELP_CONTENTS.create(window);

		// Creates File->Import Action
		importAction = ActionFactory.IMPORT.create(window);

		// Creates File->Export Action
		exportAction = ActionFactory.EXPORT.create(window);

		// Save As is created here with the other actions so fillMenuBar never builds a second copy
		// when the bar is refilled.
		saveAsAction = ActionFactory.SAVE_AS.create(window);

		// Creates Menu Items for New, Show Perspective, and Show View
		showViewItem = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
		// Shortlist items list only the perspectives, views and wizards marked as shortcuts by the
		// active perspective, so their contents change when the perspective changes.
		openPerspectiveItem = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
		newItem = ContributionItemFactory.NEW_WIZARD_SHORTLIST.create(window);

		// Regesters Actions
		register(saveAsAction);
		// Registering hands these actions to the advisor, which disposes them with the window and
		// binds their key commands; import, export and the shortlist items are not registered.
		register(exitAction);
		register(preferencesAction);
		register(helpContentsAction);


	}

	/**
	 * Creates Menu Bar File, Window, and Help Menu Adds menu items to these top
	 * level menus
	 * 
	 * @param IMenuManager -
	 *            A menu manager is a contribution manager which realizes itself
	 *            and its items in a menu control.
	 */

	protected void fillMenuBar(IMenuManager menuBar)
	{
		// File Menu
		createFileMenu(menuBar);

		// Window Menu
		createWindowMenu(menuBar);

		// Help Menu
		createHelpMenu(menuBar);
	}

	/**
	 * Creats Help Menu Menu Items - Help, Help Contents
	 * 
	 * @param IMenuManager -
	 *            A menu manager is a contribution manager which realizes itself
	 *            and its items in a menu control.
	 */
	private void createHelpMenu(IMenuManager menuBar)
	{
		// Help Menu
		MenuManager helpMenu = new MenuManager("&Help");
		// The Help menu is added to the bar before it is filled; the item shows up either way
		// because the manager renders on demand.
		menuBar.add(helpMenu);

		// Help->Conetnt Sub Menu
		helpMenu.add(helpContentsAction);

	}

	/**
	 * Creats Window Menu Menu Items - Window, Open Perspective, Show View,
	 * Preferences
	 * 
	 * @param IMenuManager -
	 *            A menu manager is a contribution manager which realizes itself
	 *            and its items in a menu control.
	 */
	private void createWindowMenu(IMenuManager menuBar)
	{
		// Window Menu
		MenuManager windowMenu = new MenuManager("&Window");
		menuBar.add(windowMenu);

			// This separator comes before any item, so the Window menu opens with a divider above
			// Show View.
			windowMenu.add(new Separator());

		// Show View Sub Menu
		MenuManager showViewMenu = new MenuManager("Show View");
		windowMenu.add(showViewMenu);
		// The single shortlist item expands into one menu entry per view shortcut.
		showViewMenu.add(showViewItem);

		// Open Perspective Sub Menu
		MenuManager openPerspectiveMenu = new MenuManager("Open Perspective");
		windowMenu.add(openPerspectiveMenu);
		openPerspectiveMenu.add(openPerspectiveItem);

		// Adds Seperator
			windowMenu.add(new Separator());


		// Adds Preferneces Item
		windowMenu.add(preferencesAction);
	}

	/**
	 * Creats File Menu Menu Items - New, Save As, Import, Export, Exit
	 * 
	 * @param IMenuManager -
	 *            A menu manager is a contribution manager which realizes itself
	 *            and its items in a menu control.
	 */
	private void createFileMenu(IMenuManager menuBar)
	{
		// File Menu
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		// Passing M_FILE as the id lets other plug-ins contribute into this menu by path.
		menuBar.add(fileMenu);

		// File->New
		MenuManager newMenu = new MenuManager("&New");
		newMenu.add(newItem);
		fileMenu.add(newMenu);

		// Each separator needs its own instance; a contribution item may belong to only one
		// manager slot.
		Separator sep = new Separator();
		sep.setVisible(true);
		fileMenu.add(sep);

		// File->Save As Action
		fileMenu.add(saveAsAction);

		// File->Import Action
		fileMenu.add(importAction);

		// File->Export Action
		fileMenu.add(exportAction);

		// A fresh separator is created because the first one is already in the menu.
		sep = new Separator();
		sep.setVisible(true);
		fileMenu.add(sep);

		// File->Exit Action
		fileMenu.add(exitAction);
	}
}
