/*
 * Imports templates from XML files in a chosen directory into DiagnosticsData. Whenever the
 * directory changes or Refresh is pressed, each .xml file in it is parsed into a Measure, wrapped
 * as a Template and listed below the directory row. On finish, each checked template is tested for
 * a name clash. On a clash the user is asked for a new name until one is accepted or the prompt is
 * cancelled, and every template not skipped is saved.
 */
package com.norbevia.cm.cmdiagnostics.wizards;

import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.parsing.MeasureParser;
import com.norbevia.cm.cmtools.core.dialogs.CMToolsTextPromptDialog;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class ImportTemplatesWizard extends AbstractTemplatesWizard
{
    private DiagnosticsData data = DiagnosticsData.get();
    
    public ImportTemplatesWizard()
    {
        // True places the directory row above the template list.
        super( true );
        setWindowTitle( "Import Templates" );
    }

    @Override
    protected void directoryChanged( String directory )
    {
        loadTemplatesFromDir();
    }

    @Override
    protected String getPageDescription()
    {
        return "Select a directory to search for template files.";
    }

    @Override
    protected String getPageTitle()
    {
        return "Import templates";
    }

    @Override
    public boolean performFinish()
    {
        ArrayList<Template> templates = getCheckedTemplates();
        for (Template template : templates)
        {
            boolean skipped = false;
            // Loops because a newly typed name can clash as well; renaming A to B while B exists
            // prompts again.
            while (data.isNameValidForMeasure( template, template.getName() ) == false && skipped == false)
            {
                CMToolsTextPromptDialog dialog = new CMToolsTextPromptDialog( getShell(), "Name conflict", "The name for template '" + template.getName() + "' is already in use, please provide another", template.getName() );
                // Any return other than 0 is treated as cancel and skips this template without
                // saving it.
                if (dialog.open() != 0)
                {
                    skipped = true;
                    break;
                }
                String newName = dialog.getText();
                // Renames the parsed object in place before the loop tests the name again.
                template.setName( newName );
            }
            if (skipped == false)
            {
                try
                {
                    data.saveTemplate( template );
                }
                catch (IOException e)
                {
                    // Save errors are reported one template at a time; the loop continues and the
                    // wizard still closes.
                    StatusFactory.showBlockingErrorStatus( "com.norbevia.cm.cmdiagnostics", "Unable to import template: " + template.getName(), e.getMessage() );
                }
            }            
        }
        return true;
    }

    @Override
    protected void refreshPressed()
    {
        loadTemplatesFromDir();
    }
    
    private void loadTemplatesFromDir()
    {
        // A null, missing or non-directory path falls through to the null input below, which
        // empties the table.
        File dir = currentDirectory == null ? null : new File(currentDirectory);
        if (dir != null && dir.exists() && dir.isDirectory())
        {
            String[] possibleTemplates = dir.list( new FilenameFilter() {
                
                public boolean accept( File dir, String name )
                {
                    // The match is case-sensitive, so a file ending in .XML is not listed.
                    return name.endsWith( ".xml" );
                }
            } );

            ArrayList<Template> templates = new ArrayList<Template>();
            // One parser, built from the current counters, serves every file in this pass.
            MeasureParser parser = new MeasureParser( data.getCounters() );
            for (String fileName : possibleTemplates)
            {
                SAXReader reader = new SAXReader();
                try (FileInputStream in = new FileInputStream( new File( dir, fileName ) ))
                {
                    // template files must not pull in external entities
                    reader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                    reader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                    Document doc = reader.read( in );
                    Measure measure = parser.parseMeasure( doc.getRootElement() );
                    Template template = new Template( measure );
                    templates.add( template );
                }
                catch (Exception e)
                {
                    // A file that fails to open or parse is left out of the list once its stack
                    // trace is printed, so the others still load.
                    e.printStackTrace();
                }                
            }
            // Replaces the whole input, so any earlier check marks are dropped.
            getCheckList().setInput( templates );
            return;
        }
        getCheckList().setInput( null );
    }
}
