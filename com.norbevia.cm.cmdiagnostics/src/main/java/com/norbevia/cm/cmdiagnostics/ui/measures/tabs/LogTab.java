package com.norbevia.cm.cmdiagnostics.ui.measures.tabs;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Tab for adding logging settings to a measure.
 */
public class LogTab extends AbstractMeasureTab
{
	/** Widgets to change whether the objects are editable */
	private Button enableLoggingButton;
	private Button rotateLogFilesButton;
	private Button limitNumberOfLogFilesButton;
	private Text fileText;
	private Text maxFilesText;
	private Text daysPerFileText;
	private Combo formatsCombo;
	
	private ReevaluateListener reevaluateListener = new ReevaluateListener();
	
	/** Labels to change whether the objects are "enabled" */
	private Label fileLabel;
	private Label formatsLabel;
	private Label rotateSectionLabel;
	private Label rotateButtonLabel;
	private Label daysPerFileLabel;
	private Label limitNumberOfLogFilesLabel;
	private Label maxFilesLabel;
	
	/**
	 * Class to perform an action whenever a change is made to
	 * the widgets.
	 */
	private class ReevaluateListener implements SelectionListener, ModifyListener
	{		
		public void widgetDefaultSelected( SelectionEvent e )
		{
			// Default selection is treated the same as a normal selection.
			widgetSelected( e );
		}

		public void widgetSelected( SelectionEvent e )
		{
			reevaluateValidity();
		}

		public void modifyText( ModifyEvent e )
		{
			reevaluateValidity();
		}
	}
	
	
	/** Possible formats for logging */
	private static final String[] FORMATS = new String[]{ "CSV", "readyToGraph", "XML" };  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
	
	public LogTab( MeasureEditor parentPage, Composite parent )
	{
		super( parentPage, parent );
		
		createContents();
	}

	public void setInput( Measure measure, boolean editable )
	{
		// On null only the values are cleared; enabled states from the previous input stay as they
		// were.
		if( measure == null )
		{	
			clearFields();
		}
		else
		{
			boolean loggingEnabled = measure.getEnableLogging();
			
			// Enable/disable
			enableLoggingButton.setEnabled( true );
			enableLoggingButton.setSelection( loggingEnabled );
			
			// File
			String logFile = measure.getLogFile();
			fileText.setText( logFile != null ? logFile : "" ); //$NON-NLS-1$
			
			// Log format
			int index = indexOfIgnoreCase( measure.getLogFormat(), FORMATS );
			// An unknown or null format falls back to the first entry rather than leaving the
			// combo empty.
			formatsCombo.select( index != -1 ? index : 0 );
			
			// Rotation
			rotateLogFilesButton.setSelection( loggingEnabled && measure.getRotateLogFiles() );
			
			// Number of days per file
			String daysPerFileCaption = ""; //$NON-NLS-1$
			// Zero or negative stored values show as an empty field rather than a number.
			if( measure.getDaysPerLogFile() > 0 )
				daysPerFileCaption = String.valueOf( measure.getDaysPerLogFile() );
			daysPerFileText.setText( daysPerFileCaption );
			
			// Number of log files
			limitNumberOfLogFilesButton.setSelection( loggingEnabled
													&& measure.getRotateLogFiles()
													&& measure.getLimitLogFiles() );
			
			// Max number of log files
			String maxFilesCaption = ""; //$NON-NLS-1$
			if( measure.getMaxLogFiles() > 0 )
				maxFilesCaption = String.valueOf( measure.getMaxLogFiles() );
			maxFilesText.setText( maxFilesCaption );
			
			setLogPartEnabled( loggingEnabled );
		}
		
		// Set editable after field are set, in case we make them non-editable.
		if( !editable )
			makeUneditable();
	}
	
	/**
	 * Search the given array for the index of the given value, ignoring case.
	 * 
	 * @param value	Value to search for.
	 * @param array	Array to search in.
	 * 
	 * @return	Index of the value if found, <code>-1</code> otherwise.
	 */
	private int indexOfIgnoreCase( String value, String[] array )
	{
		for( int i = 0; i < array.length; i++ )
		{
			// Called on the array entry, so a null value just fails to match and gives -1.
			if( array[ i ].equalsIgnoreCase( value ) )
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Makes the widgets on this tab not editable.
	 */
	private void makeUneditable()
	{
		enableLoggingButton.setEnabled( false );
		fileText.setEditable( false );
		formatsCombo.setEnabled( false );
		rotateLogFilesButton.setEnabled( false );
		daysPerFileText.setEditable( false );
		limitNumberOfLogFilesButton.setEnabled( false );
		maxFilesText.setEditable( false );
	}
	
	/**
	 * Clears all the fields in this tab.
	 */
	private void clearFields()
	{
		enableLoggingButton.setSelection( false );
		fileText.setText( "" ); //$NON-NLS-1$
		rotateLogFilesButton.setSelection( false );
		daysPerFileText.setText( "" ); //$NON-NLS-1$
		limitNumberOfLogFilesButton.setSelection( false );
		maxFilesText.setText( "" ); //$NON-NLS-1$
	}

	public void commitToMeasure( Measure measure )
	{
		// By default, logging is disabled
		measure.setEnableLogging( false );
		measure.setLimitLogFiles( false );
		measure.setRotateLogFiles( false );
		
		// If it's enabled, try to set the other properties
		if( enableLoggingButton.getSelection() )
		{
			measure.setEnableLogging( true );
			measure.setLogFile( fileText.getText() );
			measure.setLogFormat( getSelectedFormat() );
			
			// If rotation is enabled, try to set the days per file
			if( rotateLogFilesButton.getSelection() )
			{
				measure.setRotateLogFiles( true );
				// Relies on validate having passed; a non-numeric days field throws here.
				measure.setDaysPerLogFile( Integer.parseInt( daysPerFileText.getText() ) );
				
				// If the file limit is enabled, try to set the max files
				if( limitNumberOfLogFilesButton.getSelection() )
				{
					measure.setLimitLogFiles( true );
					// validate checked this with Long.parseLong, so a positive value above the int
					// range passes validation but fails here.
					measure.setMaxLogFiles( Integer.parseInt( maxFilesText.getText() ) );
				}
			}
		}
	}

	public boolean validate()
	{
		// Only need to validate if the check box is set
		if( enableLoggingButton.getSelection() )
		{
			// Must have at least something for the log file name
			// so we know where to log to.
			if( fileText.getText().equals( "" ) ) //$NON-NLS-1$
			{
				setErrorMessage( "If you enable logging you must provide a log file name." ); //$NON-NLS-1$
				return false;
			}
			
			// Try to set the days per file
			if( rotateLogFilesButton.getSelection() )
			{
				// Must be a positive, whole number
				if( !this.isValidWholeNumber( daysPerFileText.getText() ) )
				{
					setErrorMessage( "Number of days per log file must be a positive non-zero number" ); //$NON-NLS-1$
					return false;
				}
				
				// If the file limit is enabled, try to set the max files
				if( limitNumberOfLogFilesButton.getSelection() )
				{
					// Must be a positive, whole number
					if( !isValidWholeNumber( maxFilesText.getText() ) )
					{
						setErrorMessage( "Maximum number of log files must be a positive non-zero number" ); //$NON-NLS-1$
						return false;
					}
				}
			}
		}
		
		this.setErrorMessage( null );
		return true;
	}
	
	/**
	 * Test a string to see if it's a possible whole number value.
	 * 
	 * @param num	Number to test.
	 * 
	 * @return	<code>true</code> if it is a valid whole number, <code>false</code>.
	 */
	private boolean isValidWholeNumber( String num )
	{
		// Needs to be a positive, whole number
		try
		{
			// Decimals, signs with no digits and empty text all throw and count as invalid; 0 and
			// negatives are refused too.
			long number = Long.parseLong( num );
			if( number > 0 )
				return true;
			else
				return false;
		}
		catch( NumberFormatException e )
		{
			return false;
		}
	}

	public boolean isLoggingEnabled()
	{
		return enableLoggingButton.getSelection();
	}
	
	/**
	 * Get the selected logging format.
	 * 
	 * @return	String representation of the format.
	 */
	public String getSelectedFormat()
	{
		int selectionIndex = formatsCombo.getSelectionIndex();
		// With no selection the first format is reported, matching the default set at creation.
		if( selectionIndex == -1 )
			selectionIndex = 0;
		return formatsCombo.getItem( selectionIndex );
	}
	
	private void createContents()
	{
		this.setLayout( new GridLayout( 3, false ) );
		
		enableLoggingButton = new Button( this, SWT.CHECK );
		// Two listeners: this one updates which widgets are enabled, the shared one rechecks
		// validity.
		enableLoggingButton.addSelectionListener( new SelectionListener(){

			public void widgetDefaultSelected( SelectionEvent e )
			{
				widgetSelected( e );
			}

			public void widgetSelected( SelectionEvent e )
			{
				boolean enableLogging = enableLoggingButton.getSelection();
				setLogPartEnabled( enableLogging );
			}
			
		});
		// Added after the enable listener, so validity is checked once the dependent widgets are
		// updated.
		enableLoggingButton.addSelectionListener( reevaluateListener );
		
		Label enableLoggingLabel = new Label( this, SWT.NONE );
		enableLoggingLabel.setText( "Enable logging" ); //$NON-NLS-1$
		GridData data = new GridData();
		data.horizontalSpan = 2;
		enableLoggingLabel.setLayoutData( data );
		
		createGeneralLogPart();
		createLogFileRotationPart( this );
	}
	
	/**
	 * Creates the GUI widgets on this tab that apply to loggin in general.
	 * For example, the widgets for letting the user set the log file and
	 * the log format.
	 */
	private void createGeneralLogPart()
	{
		Composite generalLogPart = new Composite( this, SWT.NONE );
		GridData data = new GridData( GridData.FILL_HORIZONTAL );
		data.horizontalSpan = 3;
		data.verticalIndent = 10;
		data.horizontalIndent = 0;
		generalLogPart.setLayoutData( data );
		generalLogPart.setLayout( new GridLayout( 2, false ) );
		
		fileLabel = new Label( generalLogPart, SWT.NONE );
		fileLabel.setText( "File:" ); //$NON-NLS-1$
		fileText = new Text( generalLogPart, SWT.BORDER );
		fileText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		fileText.addModifyListener( reevaluateListener );
		
		formatsLabel = new Label( generalLogPart, SWT.NONE );
		formatsLabel.setText( "Format:" ); //$NON-NLS-1$
		
		formatsCombo = new Combo( generalLogPart, SWT.BORDER | SWT.READ_ONLY );
		formatsCombo.setItems( FORMATS );
		formatsCombo.select( 0 );
		formatsCombo.addSelectionListener( reevaluateListener );
	}
	
	/**
	 * Creates the GUI widgets that relate to log file retation.
	 */
	private void createLogFileRotationPart( Composite logGroup )
	{
		// "Log file rotation" label
		rotateSectionLabel = new Label( logGroup, SWT.NONE );
		rotateSectionLabel.setText( "Log file rotation:" ); //$NON-NLS-1$
		GridData data = new GridData();
		data.horizontalSpan = 3;
		data.verticalIndent = 15;
		rotateSectionLabel.setLayoutData( data );
		
		// "Rotation Settings" group
		Composite rotateGroup = new Composite( logGroup, SWT.NONE );
		data = new GridData();
		data.horizontalSpan = 3;
		rotateGroup.setLayoutData( data );
		GridLayout layout = new GridLayout( 2, false );
		layout.horizontalSpacing = 15;
		rotateGroup.setLayout( layout );
		
		Composite rotateLogFilesComp = new Composite( rotateGroup, SWT.NONE );
		rotateLogFilesComp.setLayout( new GridLayout( 3, false ) );		
		rotateLogFilesButton = new Button( rotateLogFilesComp, SWT.CHECK );
		rotateLogFilesButton.addSelectionListener( new SelectionListener(){
			
			public void widgetDefaultSelected( SelectionEvent e )
			{
				widgetSelected( e );
			}

			public void widgetSelected( SelectionEvent e )
			{
				boolean rotate = rotateLogFilesButton.getSelection();
				setRotateSectionEnabled( rotate );
			}
			
		});
		rotateLogFilesButton.addSelectionListener( reevaluateListener );
		
		rotateButtonLabel = new Label( rotateLogFilesComp, SWT.NONE );
		rotateButtonLabel.setText( "Rotate log files" ); //$NON-NLS-1$
		data = new GridData();
		data.horizontalSpan = 2;
		rotateButtonLabel.setLayoutData( data );
		
		daysPerFileLabel = new Label( rotateLogFilesComp, SWT.NONE );
		daysPerFileLabel.setText( "Number of days per log file:" ); //$NON-NLS-1$
		data = new GridData();
		data.horizontalSpan = 2;
		daysPerFileLabel.setLayoutData( data );
		
		daysPerFileText = new Text( rotateLogFilesComp, SWT.BORDER );
		daysPerFileText.addModifyListener( reevaluateListener );
		
		Composite limitLogFilesComp = new Composite( rotateGroup, SWT.NONE );
		limitLogFilesComp.setLayout( new GridLayout( 3, false ) );
		limitNumberOfLogFilesButton = new Button( limitLogFilesComp, SWT.CHECK );
		limitNumberOfLogFilesButton.addSelectionListener( new SelectionListener(){
			
			public void widgetDefaultSelected( SelectionEvent e )
			{
				widgetSelected( e );
			}

			public void widgetSelected( SelectionEvent e )
			{
				boolean limit = limitNumberOfLogFilesButton.getSelection();
				setLimitLogFilesSectionEnabled( limit );
			}
		
		});
		limitNumberOfLogFilesButton.addSelectionListener( reevaluateListener );
		
		limitNumberOfLogFilesLabel = new Label( limitLogFilesComp, SWT.NONE );
		limitNumberOfLogFilesLabel.setText( "Limit number of log files" ); //$NON-NLS-1$
		data = new GridData();
		data.horizontalSpan = 2;
		limitNumberOfLogFilesLabel.setLayoutData( data );
		
		maxFilesLabel = new Label( limitLogFilesComp, SWT.NONE );
		maxFilesLabel.setText( "Maximum number of log files:" ); //$NON-NLS-1$
		data = new GridData();
		data.horizontalSpan = 2;
		maxFilesLabel.setLayoutData( data );
		
		maxFilesText = new Text( limitLogFilesComp, SWT.BORDER );
		maxFilesText.addModifyListener( reevaluateListener );
	}
	
	/**
	 * Set the group for general logging enabled/disabled.  If generate
	 * logging is disabled, all widgets in the group will also be disabled,
	 * even if they are checked.
	 * 
	 * @param enabled	Whether the group should be enabled.
	 */
	private void setLogPartEnabled( boolean enabled )
	{
		fileLabel.setEnabled( enabled );
		// Text fields are made read-only rather than disabled, so their text stays visible and
		// selectable.
		fileText.setEditable( enabled );
		
		formatsLabel.setEnabled( enabled );
		formatsCombo.setEnabled( enabled );
		
		rotateSectionLabel.setEnabled( enabled );
		rotateButtonLabel.setEnabled( enabled );
		rotateLogFilesButton.setEnabled( enabled );		
		// Nested sections follow both their own box and the parent, so turning logging back on
		// restores rotation only if its box is still checked.
		boolean rotate = rotateLogFilesButton.getSelection();
		setRotateSectionEnabled( enabled && rotate );
	}
	
	/**
	 * Set the group for log file rotation enabled/disabled.  If the entire
	 * group is disabled, all widgets in the group will also be disabled.
	 * 
	 * @param enabled	Whether the group should be enabled.
	 */
	private void setRotateSectionEnabled( boolean enabled )
	{
		daysPerFileLabel.setEnabled( enabled );
		daysPerFileText.setEditable( enabled );
		
		limitNumberOfLogFilesButton.setEnabled( enabled );
		limitNumberOfLogFilesLabel.setEnabled( enabled );
		boolean limit = limitNumberOfLogFilesButton.getSelection();
		
		// Make sure we shouldn't still be disabled
		setLimitLogFilesSectionEnabled( enabled && limit );
	}
	
	/**
	 * Set the group for limiting the number of log files enabled/disabled.
	 * If the entire  group is disabled, all widgets in the group will also
	 * be disabled.
	 * 
	 * @param enabled	Whether the group should be enabled.
	 */
	private void setLimitLogFilesSectionEnabled( boolean enabled )
	{
		maxFilesLabel.setEnabled( enabled );
		maxFilesText.setEditable( enabled );
	}
}
