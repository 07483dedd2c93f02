/*
 * Provides a single-page import wizard that lists templates in a checkbox table next to a
 * directory field, leaving subclasses to decide what the list holds and what finishing does. The
 * page lays out its widgets in a three-column grid and puts the directory row above or below the
 * list, as the constructor flag says. It then calls finishedCreatingUI so a subclass can fill the
 * list. Leaving the directory field with text in it, or choosing a folder with Browse, stores the
 * path in currentDirectory and calls directoryChanged, while Refresh calls refreshPressed. Check
 * changes rerun evaluateValidity, which sets page completion from isValid, and canFinish reads
 * that flag, so addPages must run before anything reaches the page.
 */
package com.norbevia.cm.cmdiagnostics.wizards;

import com.norbevia.cm.cmdiagnostics.model.Template;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public abstract class AbstractTemplatesWizard extends Wizard implements IImportWizard
{
    /**
     * Set once by the subclass constructor; true puts the directory row first in the grid, false
     * puts it after the list and its buttons.
     */
    private final boolean directoryTextAppearsOnTop;
    /**
     * Last directory accepted from the text field or the Browse dialog; null until one is given,
     * and read by subclasses in directoryChanged, isValid and performFinish.
     */
    protected String currentDirectory;
    
    class CheckListContentProvider implements IStructuredContentProvider
    {

        public Object[] getElements( Object inputElement )
        {
            // Only a List input yields rows; any other input, including the null a subclass sets
            // to clear the table, gives an empty array.
            if (inputElement instanceof List<?>) 
            {
                return ((List<?>)inputElement).toArray();
            }
            return new Object[0];
        }

        public void dispose()
        {
        }

        public void inputChanged( Viewer viewer, Object oldInput, Object newInput )
        {
        }        
    }
    
    class CheckListLabelProvider extends LabelProvider implements ITableLabelProvider
    {

        public Image getColumnImage( Object element, int columnIndex )
        {
            return null;
        }

        public String getColumnText( Object element, int columnIndex )
        {
            // Every row is treated as a Template and the single column shows its name; any other
            // element type would throw ClassCastException.
            return ((Template) element).getName();
        }        
    }
    
    class TemplatesWizardPage extends WizardPage
    {
        private Text selectDirText;
        private CheckboxTableViewer checkList;
        
        protected TemplatesWizardPage()
        {
            super( "page1" );
            setTitle( getPageTitle() );
            setDescription( getPageDescription() );
            // Starts incomplete so Finish stays disabled until evaluateValidity first reports a
            // valid state.
            setPageComplete( false );
        }
        
        public void createControl( Composite parent )
        {
           Composite area = new Composite( parent, SWT.NONE );
           // Three columns: the directory row fills them with label, text and Browse button, and
           // the list takes two columns beside a column of three buttons.
           area.setLayout( new GridLayout( 3, false ) );
           if (directoryTextAppearsOnTop)
           {
               createDirectoryText( area );
           }
           createCheckList( area );
           if (directoryTextAppearsOnTop == false)
           {
               createDirectoryText( area );
           }
           setControl( area );
           // Runs after setControl, so the check list already exists when a subclass fills it.
           finishedCreatingUI();
        }
        
        private void createCheckList( Composite area )
        {
            Label templatesLabel = new Label( area, SWT.NONE );
            templatesLabel.setText( "Templates:" );
            GridData data = new GridData();
            // Spans the full width so the label sits on its own row above the table.
            data.horizontalSpan = 3;
            data.verticalIndent = 10;
            templatesLabel.setLayoutData( data );
            
            checkList = CheckboxTableViewer.newCheckList( area, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER );
            data = new GridData( GridData.FILL_BOTH );
            data.horizontalSpan = 2;
            // Two columns by three rows, leaving the third column for Select All, Deselect All and
            // Refresh stacked beside the table.
            data.verticalSpan = 3;
            checkList.getTable().setLayoutData( data );
            checkList.setContentProvider( new CheckListContentProvider() );
            checkList.setLabelProvider( new CheckListLabelProvider() );
            checkList.addCheckStateListener( new ICheckStateListener() {
                
                public void checkStateChanged( CheckStateChangedEvent event )
                {
                    // Keeps page completion in step with the checked count after each single
                    // click.
                    evaluateValidity();
                }
            } ); 
            
            Button selectAllButton = new Button( area, SWT.PUSH );
            selectAllButton.setText( "Select All" );
            selectAllButton.addSelectionListener( new SelectionAdapter() {
                
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                   // Programmatic check changes do not fire the check-state listener, so validity
                   // is rerun by hand on the next line.
                   checkList.setAllChecked( true );
                   evaluateValidity();
                }
            } );
            data = new GridData( SWT.FILL, SWT.CENTER, false, false );
            selectAllButton.setLayoutData( data );

            Button deselectAllButton = new Button( area, SWT.PUSH );
            deselectAllButton.setText( "Deselect All" );
            data = new GridData( SWT.FILL, SWT.CENTER, false, false );
            deselectAllButton.setLayoutData( data );
            deselectAllButton.addSelectionListener( new SelectionAdapter() {
                
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                   checkList.setAllChecked( false );
                   evaluateValidity();
                }
            } );
            
            Button refreshButton = new Button( area, SWT.PUSH );
            refreshButton.setText( "Refresh" );
            refreshButton.addSelectionListener( new SelectionAdapter() {
                
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                   // Left wholly to the subclass; the base does not re-evaluate validity
                   // afterwards.
                   refreshPressed();
                }
            } );
            data = new GridData( SWT.FILL, SWT.CENTER, false, false );
            data.verticalAlignment = SWT.TOP;
            refreshButton.setLayoutData( data );
        }
        
        private void createDirectoryText( Composite area )
        {
            Label selectDirLabel = new Label( area, SWT.NONE );
            selectDirLabel.setText( "Select directory:" );
            
            selectDirText = new Text( area, SWT.BORDER );
            GridData data = new GridData( GridData.FILL_HORIZONTAL );
            selectDirText.setLayoutData( data );
            
            selectDirText.addFocusListener( new FocusAdapter() {
                
                @Override
                public void focusLost( FocusEvent e )
                {
                    // Blank or whitespace-only text is ignored and the previous currentDirectory
                    // kept; non-blank text is stored untrimmed, with any surrounding spaces.
                    if (selectDirText.getText().trim().equals( "" ) == false)
                    {
                        currentDirectory = selectDirText.getText();
                        // Fires on every focus loss with non-blank text, even when the text is
                        // unchanged, so directoryChanged must tolerate repeated calls.
                        directoryChanged( currentDirectory );
                    }
                }
            });
                        
            Button browseButton = new Button( area, SWT.PUSH );
            browseButton.setText( "Browse..." );
            data = new GridData( SWT.FILL, SWT.CENTER, false, false );
            browseButton.setLayoutData( data );
            
            browseButton.addSelectionListener( new SelectionAdapter() {
                @Override
                public void widgetSelected( SelectionEvent e )
                {
                    DirectoryDialog dialog = new DirectoryDialog( getShell(), SWT.OPEN );
                    String directory = dialog.open();
                    // Null means the dialog was cancelled; the field and currentDirectory then
                    // stay as they were.
                    if (directory != null)
                    {
                        selectDirText.setText( directory );
                        currentDirectory = directory;
                        directoryChanged( currentDirectory );
                    }
                }
            });
        }
    }
    
    /**
     * Created by addPages and null before then; canFinish, evaluateValidity, getCheckedTemplates
     * and getCheckList all dereference it.
     */
    protected TemplatesWizardPage page;
    
    public AbstractTemplatesWizard( boolean directoryTextAppearsOnTop )
    {
        this.directoryTextAppearsOnTop = directoryTextAppearsOnTop;
    }

    public void init( IWorkbench workbench, IStructuredSelection selection )
    {
    }

    /**
     * Hook called at the end of createControl, after the controls exist; it does nothing by
     * default.
     */
    public void finishedCreatingUI()
    {
    }
    
    public boolean canFinish()
    {
       // Reads the flag last set by evaluateValidity rather than recomputing isValid.
       return page.isPageComplete();
    }

    protected void evaluateValidity()
    {
       page.setPageComplete( isValid() );
    }
    
    protected boolean isValid()
    {
        // Base rule is at least one checked row; subclasses add conditions and combine them with
        // this through super.
        if (getCheckList().getCheckedElements().length == 0)
        {
           return false;
        }
        return true;
    }

    public ArrayList<Template> getCheckedTemplates()
    {
       // Copies the checked rows into a new list sized to match, casting each one to Template.
       Object[] checked = page.checkList.getCheckedElements();
       ArrayList<Template> templates = new ArrayList<Template>( checked.length );
       for (Object element : checked)
       {
           templates.add( (Template) element );
       }
       return templates;
    }
    
    public abstract boolean performFinish();

    public void addPages()
    {
        page = new TemplatesWizardPage();
        addPage( page );
    }
    
    protected CheckboxTableViewer getCheckList()
    {
        return page.checkList;
    }
    
    protected abstract String getPageTitle();
    
    protected abstract String getPageDescription();
    
    protected abstract void directoryChanged(String directory);
    
    protected abstract void refreshPressed();
}
