/*
 * Wizard page that embeds a MeasureEditor for one measure and copies the editor's validity reports
 * into the page's error message and completion flag.
 */
package com.norbevia.cm.cmdiagnostics.wizards;

import com.norbevia.cm.cmdiagnostics.data.DiagnosticsData;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class NewMeasureWizardPage extends WizardPage implements MeasureEditor.MeasureEditorListener
{
    private Measure measure;
    private MeasureEditor editor;

    protected NewMeasureWizardPage( DiagnosticsData data, Measure measure, String title, String description )
    {
        super( "wizardPage" ); //$NON-NLS-1$
        this.measure = measure;
        setTitle( title );
        setDescription( description );
    }
    
    public void validityChanged( boolean isValid, String message )
    {
        // A null message clears any error shown on the page.
        setErrorMessage(message);
        setPageComplete( isValid );
    }
    
    public Measure commitToMeasure()
    {
        // Usable only after createControl has built the editor.
        return editor.commitToMeasure( measure );
    }

    public void createControl( Composite parent )
    {
        editor = new MeasureEditor( this, parent );
        editor.setInput( measure, true );
        setControl( editor );
        // Runs after setInput, so validity is first judged against the measure just loaded.
        editor.reevaluateValidity();
    }
}
