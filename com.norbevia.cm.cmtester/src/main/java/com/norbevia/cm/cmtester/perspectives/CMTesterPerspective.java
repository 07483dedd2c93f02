/*
 * Builds the initial page layout for this tester perspective. Two view folders share the window
 * with the editor area. The template and history views are added to the show-view shortcuts, and
 * three other perspectives are added to the perspective shortcuts.
 */
package com.norbevia.cm.cmtester.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class CMTesterPerspective implements IPerspectiveFactory {
    private IPageLayout factory;

    @Override
	public void createInitialLayout(IPageLayout factory) {
        this.factory = factory;

        factory.setEditorAreaVisible(false);

        addViews();

        factory.addShowViewShortcut("com.norbevia.cm.cmtester.views.TemplateView");
        factory.addShowViewShortcut("com.norbevia.cm.cmtester.views.HistoryView");
        
        factory.addPerspectiveShortcut("com.norbevia.cm.cmdiagnostics.perspectives.CMDiagnosticsPerspective");
        factory.addPerspectiveShortcut("com.norbevia.cm.cmbrowser.perspectives.CMBrowserPerspective");
        factory.addPerspectiveShortcut("CMTools_RCP.perspective");
        
        factory.setEditorAreaVisible(true);
    }

    /**
     * Order matters here. The second folder is positioned relative to the folder id "topLeft", so
     * that folder must exist first. The first folder takes a quarter of the editor area's space on
     * its left; the second takes half of the first folder's space, on its right.
     */
    private void addViews() {

        IFolderLayout topLeft =
            factory.createFolder(
                "topLeft", 
               IPageLayout.LEFT, 
               0.25f, 
               factory.getEditorArea());
        
        topLeft.addView("com.norbevia.cm.cmtester.views.TemplateView");
        
        IFolderLayout bottomLeft =
            factory.createFolder(
                "topRight", 
                IPageLayout.RIGHT, 
                0.5f,
                "topLeft");
        
        bottomLeft.addView("com.norbevia.cm.cmtester.views.HistoryView");

    }
}
