/*
 * Reuses the new-measure wizard flow to create templates. The titles are changed, and init builds
 * a Template with a unique template name, copying the first selected Measure when cloning is asked
 * for. performFinish then saves the result as a template.
 */
package com.norbevia.cm.cmdiagnostics.wizards;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.io.IOException;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public class NewTemplateWizard extends NewMeasureWizard
{
    public NewTemplateWizard()
    {
        super();
    }
    
    public NewTemplateWizard(boolean cloneSelection)
    {
        super( cloneSelection );
    }
    
    @Override
    public String getWindowTitle()
    {
        return "New Template";
    }
    
    @Override
    public String getPageTitle()
    {
        return "New Template";
    }
    
    @Override
    public String getPageDescription()
    {
        return "This wizard creates a new diagnostic measure template.";
    }
    
    @Override
    public void init( IWorkbench workbench, IStructuredSelection selection )
    {
        if (cloneSelection && selection != null && selection.isEmpty() == false)
        {
            // The clone source can be any selected Measure, not only a Template.
            measure = new Template( data.generateUniqueTemplateName(), (Measure) selection.getFirstElement() );
        }
        else
        {
            measure = new Template(data.generateUniqueTemplateName());
        }
    }
    
    @Override
    public boolean performFinish()
    {
        measure = page.commitToMeasure();
        try
        {
            // The cast relies on the committed object still being the Template built in init.
            data.saveTemplate( (Template) measure );
        }
        catch (IOException e)
        {
            StatusFactory.showBlockingErrorStatus( "com.norbevia.cm.cmdiagnostics", "Unable to save template: " + measure.getName(), e.getMessage() );
            // Returning false keeps the wizard open after a save error, whereas the base flow
            // always closes.
            return false;
        }        
        return true;
    }
}
