package com.norbevia.cm.cmdiagnostics.ui.measures.tabs;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * Tab for choosing which groups a measure should be compared along.
 */
public class GroupingTab extends AbstractMeasureTab
{
	// Possible groupings
	public static final String[] POSSIBILITIES = new String[] { "User", "Component", "Request", "Command" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
	private boolean editable;
	
	/** List of possible groups to use. */
	private org.eclipse.swt.widgets.List fromList;
	
	/** List of groups the measure will be grouped along. */
	private org.eclipse.swt.widgets.List toList;
	
	/** Remove, move and "remove all" buttons. */
	private Button remove, moveRight, removeAll;
	
	public GroupingTab( MeasureEditor parentPage, Composite parent )
	{
		super( parentPage, parent );
		
		// Widgets must exist before initialize fills fromList.
		createContents();
		initialize();
	}
	
	public boolean validate()
	{
		// This page is always valid
		return true;
	}

	public void commitToMeasure( Measure measure )
	{
		String[] items = toList.getItems();
		// All flags are cleared first and then set to true for each group in toList, so a group
		// absent from toList ends up cleared on the measure.
		measure.setGroupyByUser( false );
		measure.setGroupByComponent( false );
		measure.setGroupByRequest( false );
		measure.setGroupByCommand( false );
		for( String group : items )
		{
			// Set the value based on what group it is
			if( group.equals( POSSIBILITIES[0] ) )
				measure.setGroupyByUser( true );
			else if( group.equals( POSSIBILITIES[1] ) )
				measure.setGroupByComponent( true );
			else if( group.equals( POSSIBILITIES[2] ) )
				measure.setGroupByRequest( true );
			else if( group.equals( POSSIBILITIES[3] ) )
				measure.setGroupByCommand( true );
		}
	}

	public void setInput( Measure measure, boolean editable )
	{
		// Cleared first so a null measure shows an empty group list rather than the previous
		// measure's groups.
		toList.removeAll();
		if( measure != null )
		{
			if( measure.getGroupyByUser() )
				toList.add( POSSIBILITIES[0] );
			if( measure.getGroupByComponent() )
				toList.add( POSSIBILITIES[1] );
			if( measure.getGroupByRequest() )
				toList.add( POSSIBILITIES[2] );
			if( measure.getGroupByCommand() )
				toList.add( POSSIBILITIES[3] );
		}
		
		setEditable( editable );
	}
	
	private void setEditable( boolean editable )
	{
		this.editable = editable;
		
		// Remove needs both edit rights and a selected row; the other buttons need only edit
		// rights.
		remove.setEnabled( editable && toList.getSelectionIndex() != -1 );
		removeAll.setEnabled( editable );
		moveRight.setEnabled( editable );
	}

	private void initialize()
	{
		fromList.setItems( POSSIBILITIES );
	}
	
	/**
	 * Create and design the widgets on the tab.
	 */
	private void createContents()
	{
		this.setLayout( new GridLayout( 3, false ) );
		
		// Labels for lists
		Label fromLabel = new Label( this, SWT.NONE );
		fromLabel.setText( "Possible Groups:" ); //$NON-NLS-1$
		// Empty cell so the labels line up above the two lists in the three-column grid, skipping
		// the mover column.
		new Label( this, SWT.NONE ); // empty
		Label toLabel = new Label( this, SWT.NONE );
		toLabel.setText( "Groups for this measure:" ); //$NON-NLS-1$
		
		fromList = new org.eclipse.swt.widgets.List( this, SWT.BORDER | SWT.V_SCROLL );
		fromList.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		
		Composite mover = createMover();
		mover.setLayoutData( new GridData( SWT.NONE, SWT.CENTER, false, true ) );
		
		toList = new org.eclipse.swt.widgets.List( this, SWT.BORDER | SWT.V_SCROLL );
		toList.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		toList.addSelectionListener( new SelectionAdapter()
		{			
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				// The listener reads the editable field, so a later setInput call changes what
				// selecting a row allows.
				if( toList.getSelectionIndex() == -1 )
					remove.setEnabled( false );
				else
					remove.setEnabled( editable );
			}
		});
		
		createRemoveButtons();
	}
	
	/**
	 * Creates the "remove" and "remove all" buttons.
	 */
	private void createRemoveButtons()
	{
		// Two empty cells push the remove buttons into the third column, under toList.
		new Label( this, SWT.NONE ); // empty
		new Label( this, SWT.NONE ); // empty
		
		Composite removeComp = new Composite( this, SWT.NONE );
		removeComp.setLayoutData( new GridData( SWT.END, SWT.CENTER, false, false ) );
		removeComp.setLayout( new GridLayout( 2, false ) );
		
		remove = new Button( removeComp, SWT.PUSH );
		remove.setText( "Remove" ); //$NON-NLS-1$
		remove.setEnabled( false );
		remove.addSelectionListener( new SelectionAdapter()
		{		
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				int selection = toList.getSelectionIndex();
				if( selection != -1 )
					toList.remove( selection );
				
				// Whatever row was removed, nothing is selected afterwards, so the button goes
				// back to disabled.
				remove.setEnabled( false );
			}
		});
		
		removeAll = new Button( removeComp, SWT.PUSH );
		removeAll.setText( "Remove All" ); //$NON-NLS-1$
		removeAll.addSelectionListener( new SelectionAdapter()
		{			
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				toList.removeAll();
				
				// List will be empty, nothing to delete.
				remove.setEnabled( false );
			}
		});
	}
	
	/**
	 * Create the mover for moving groups between the two lists.
	 * 
	 * @return	Composite that has mover buttons.
	 */
	private Composite createMover()
	{
		Composite mover = new Composite( this, SWT.NONE );
		mover.setLayout( new GridLayout( 1, false ) );
		
		moveRight = new Button( mover, SWT.PUSH );
		moveRight.setText( "->" ); //$NON-NLS-1$
		moveRight.addSelectionListener( new SelectionAdapter()
		{			
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				int selectionIndex = fromList.getSelectionIndex();
				if( selectionIndex != -1 )
				{
					// Only move if the item isn't already in the toList
					String value = fromList.getItem( selectionIndex );
					// Keeps toList free of duplicates, so each grouping appears at most once
					// however often the button is pressed.
					if( toList.indexOf( value ) == -1 )
						toList.add( value );
				}
			}
		});
		
		return mover;
	}
}
