package com.norbevia.cm.cmbrowser.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Creates the initial layout of views in the CMBrowser perspective
 * 
 */
public class CMBrowserPerspective implements IPerspectiveFactory
{
   /**
    * The ID of the perspective as specified in the extension.
    */
   public final static String PERSPECTIVE_ID = "com.norbevia.cm.cmbrowser.perspectives.CMBrowserPerspective";

   private IPageLayout factory;


   public CMBrowserPerspective()
   {
      super();
   }

   public void createInitialLayout( IPageLayout layout )
   {
      // Kept in a field so the helper methods below can reach the layout without passing it along.
      this.factory = layout;
       
      // Hide the editor area; only views are shown in this perspective.
      factory.setEditorAreaVisible(false);
      
      addViews();
      addActionSets();
      addPerspectiveShortcuts();
      addViewShortcuts();
   }

   /**
    * Defines the initial layout of the perspective. The initial factory contains no editors, but it has three folders (for views):
    * topLeft in the left part of the window, topRight in the right part of the window and bottomRight below topRight.
    * <p>
    * Note that the factory uses "folder" as a generic term for a more sophisticated tab stack. In this initial state, each
    * view occupies a folder--a position reserved for a view if and when it is created.
    */
   private void addViews()
   {
      // Create the topLeft folder with the ContentTreeView stacked on it
      IFolderLayout topLeft = factory.createFolder("topLeft", IPageLayout.LEFT, (float)0.35, factory.getEditorArea());
      // The IDs below must match the view IDs declared in the plugin extensions, or the workbench
      // cannot create the views.
      topLeft.addView( "com.norbevia.cm.cmbrowser.views.ContentTreeView" );
      
      // Create the topRight folder at the top right of the perspective and stack the
      // PropertiesTableView on it by default with the PoliciesView stacked behind it
      IFolderLayout topRight = factory.createFolder( "topRight", IPageLayout.RIGHT, (float)0.65, factory.getEditorArea() );
      topRight.addView( "com.norbevia.cm.cmbrowser.views.PropertiesTableView" );
      // A placeholder reserves the slot without opening the view; PoliciesView opens here only
      // when shown later.
      topRight.addPlaceholder( "com.norbevia.cm.cmbrowser.views.PoliciesView" );

      // Create the bottomRight folder below the topRight folder
      IFolderLayout bottomRight = factory.createFolder( "bottomRight", IPageLayout.BOTTOM, (float)0.7, "topRight" );
      bottomRight.addView( "com.norbevia.cm.cmbrowser.views.PropertyXMLView" );
   }
   
   /**
    * Add action sets to the perspective.
    */
   private void addActionSets()
   {
      // add the CMTools action set
      factory.addActionSet( "CMTools Core.actionSet1" );
   }

   /**
    * Add perspective shortcuts.
    */
   private void addPerspectiveShortcuts()
   {
      // make the CMTools perspective accessible from the CMBrowser
      factory.addPerspectiveShortcut( "CMTools_RCP.perspective" );
      // Shortcuts to perspectives that are not installed are expected to be ignored by the
      // workbench.
      factory.addPerspectiveShortcut( "com.norbevia.cm.cmdiagnostics.perspectives.CMDiagnosticsPerspective" );
      factory.addPerspectiveShortcut( "com.norbevia.cm.cmtester.perspectives.CMTesterPerspective" );
   }   
 
   /**
    * Add view shortcuts.
    */
   private void addViewShortcuts()
   {
      // Add the views as options to the Window->Show View menu
      factory.addShowViewShortcut( "com.norbevia.cm.cmbrowser.views.ContentTreeView" );
      factory.addShowViewShortcut( "com.norbevia.cm.cmbrowser.views.PropertiesTableView" );
      factory.addShowViewShortcut( "com.norbevia.cm.cmbrowser.views.PropertyXMLView" );
      factory.addShowViewShortcut( "com.norbevia.cm.cmbrowser.views.PoliciesView" );
   }
}
