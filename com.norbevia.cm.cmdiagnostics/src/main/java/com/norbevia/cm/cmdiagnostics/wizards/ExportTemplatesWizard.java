/*
 * Exports checked templates held in DiagnosticsData to XML files in a chosen directory. The list
 * is filled from data.getTemplates() once the page is built and again on Refresh, with the
 * directory row below it. Finish is enabled only while at least one template is checked and
 * currentDirectory names an existing directory, and each directory change reruns that check.
 * performFinish writes each checked template to its own file, asking before it replaces one that
 * exists.
 */
package com.norbevia.cm.cmdiagnostics.wizards;

import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.io.MeasureWriter;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;

public class ExportTemplatesWizard extends AbstractTemplatesWizard
{
    private DiagnosticsData data = DiagnosticsData.get();
    
    public ExportTemplatesWizard()
    {
        // False places the directory row below the template list.
        super( false );
        setWindowTitle( "Export templates" );
    }

    @Override
    public void finishedCreatingUI()
    {
       getCheckList().setInput( data.getTemplates() ); 
    }

    @Override
    protected void directoryChanged( String directory )
    {
        evaluateValidity();
    }

    @Override
    protected boolean isValid()
    {
        if (super.isValid() && isDirectoryValid())
        {
            return true;
        }
        return false;
    }
    
    private boolean isDirectoryValid()
    {
        // Null covers the state before any directory has been entered.
        if (currentDirectory == null || currentDirectory.trim().equals( "" ))
        {
            return false;
        }
        File dir = new File(currentDirectory);
        if (dir.exists() && dir.isDirectory())
        {
            return true;
        }
        return false;
    }

    @Override
    protected String getPageDescription()
    {
        return "Select a directory to export templates to";
    }

    @Override
    protected String getPageTitle()
    {
        return "Export templates";
    }

    @Override
    public boolean performFinish()
    {
        ArrayList<Template> templates = getCheckedTemplates();
        File currentDir = new File(currentDirectory);
        for (Template template : templates)
        {
            // The file name comes straight from the template name; a template named Disk becomes
            // Disk.xml in the chosen directory.
            File toSave = new File(currentDir,template.getName() + ".xml");
            // Declining the overwrite prompt skips only this template, and the rest are still
            // written.
            if (toSave.exists() && MessageDialog.openConfirm( getShell(), "Overwrite?", "The directory already contains a file named '" + toSave.getName() + "', do you want to overwrite it?" ) == false)
            {
                continue;
            }
            try
            {
                MeasureWriter.writeMeasureToFile( toSave, template );
            }
            catch (IOException e) 
            {
                // A write error is reported and the loop moves on to the next template; the wizard
                // still closes by returning true.
                StatusFactory.showBlockingErrorStatus( "com.norbevia.cm.cmdiagnostics", "Unable to save template: " + template.getName(), e.getMessage() );
            }
        }
        return true;
    }

    @Override
    protected void refreshPressed()
    {
        getCheckList().setInput( data.getTemplates() ); 
    }
}
