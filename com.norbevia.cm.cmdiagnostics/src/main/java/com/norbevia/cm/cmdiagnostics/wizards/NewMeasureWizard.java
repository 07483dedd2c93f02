/*
 * Creates a new measure through one page hosting a measure editor, then saves it to
 * DiagnosticsData. init builds the starting Measure with a generated unique name, copying the
 * first selected element when cloneSelection is set. addPages passes that measure to the page, and
 * performFinish takes the edited result from the page and saves it. The title and description
 * getters can be overridden, so subclasses can reuse this flow.
 */
package com.norbevia.cm.cmdiagnostics.wizards;

import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.model.Measure;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewMeasureWizard extends Wizard implements INewWizard
{
    protected Measure measure;
    protected NewMeasureWizardPage page;
    protected DiagnosticsData data;
    /**
     * When true, init copies the first selected element instead of starting from a blank measure.
     */
    protected boolean cloneSelection;
    
    public NewMeasureWizard()
    {
        this(false);
    }
    
    public NewMeasureWizard( boolean cloneSelection )
    {
        this.cloneSelection = cloneSelection;
        data = DiagnosticsData.get();
    }
    
    public String getPageTitle()
    {
        return "New Measure";
    }
    
    public String getPageDescription()
    {
        return "This wizard creates a new diagnostic measure on the Content Manager server.";
    }
    
    public String getWindowTitle()
    {
        return "New Measure";
    }
    
    public void init( IWorkbench workbench, IStructuredSelection selection )
    {
        if (cloneSelection && selection != null && selection.isEmpty() == false)
        {
            // Only the first selected element is used, and it must be a Measure or the cast
            // throws.
            Measure toClone = (Measure) selection.getFirstElement();
            measure = new Measure(data.generateUniqueMeasureName(),toClone);
        }
        else
        {
            measure = new Measure(data.generateUniqueMeasureName());
        }
    }
    
    @Override
    public void addPages()
    {
        // Relies on init having run first, so that measure is set.
        page = new NewMeasureWizardPage( data, measure, getPageTitle(), getPageDescription() );
        addPage( page );
    }
    
    @Override
    public boolean performFinish()
    {
        // The page returns the committed measure, which replaces the field before it is saved.
        measure = page.commitToMeasure();
        data.saveMeasure( measure );
        return true;
    }
    
    public boolean canFinish()
    {
       return page.isPageComplete();
    }
}
