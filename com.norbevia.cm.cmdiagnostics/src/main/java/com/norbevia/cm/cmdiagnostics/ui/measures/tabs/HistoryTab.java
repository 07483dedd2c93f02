/*
 * Lets the user edit a measure's interval length and number of intervals. setInput turns the
 * stored millisecond length into the largest unit that fits, fills the two text fields and the
 * unit combo, then sets whether they can be edited. Each text edit calls reevaluateValidity
 * through one shared listener. validate checks that both fields are positive numbers.
 * commitToMeasure converts the text back to milliseconds using the selected unit. The constructor
 * builds the widgets in createContents, so they exist before setInput or validate touch them.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures.tabs;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class HistoryTab extends AbstractMeasureTab
{
	/** Possible units for the time */
	private static final String[] UNITS = new String[] { "seconds", "minutes", "hours" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
	/** Indices into the unit array */
	private static final int INDEX_SEC = 0;
	/**
	 * These indices must match the order of UNITS, because the combo's selection index is used
	 * directly in the switch below.
	 */
	private static final int INDEX_MIN = 1;
	private static final int INDEX_HOUR = 2;
	
	/** Number of millisecond in each unit */
	private static final long SECOND = 1000L;
	/**
	 * MINUTE is 60000 ms and HOUR is 3600000 ms.
	 */
	private static final long MINUTE = SECOND * 60L;
	private static final long HOUR = MINUTE * 60L;
	
	private Text intervalLengthText, numberOfIntervalsText;
	private Combo intervalUnits;
	
	public HistoryTab( MeasureEditor page, Composite parent )
	{
		super( page, parent );
		createContents();
	}
	
	@Override
	public void setInput( Measure measure, boolean editable )
	{
		// Set the default values, then overwrite if we have info
		String intervalLengthString = ""; //$NON-NLS-1$
		String numberOfIntervalsString = ""; //$NON-NLS-1$
		
		// With a null measure both fields are blanked, and the combo keeps whatever unit it had
		// before.
		if( measure != null )
		{
			// Get the longest unit possible so we can display as clean a time
			// as possible (e.g., 90 seconds = 1.5 minutes)
			long intervalLength = measure.getIntervalLength();
			// For example, 5400000 ms reaches HOUR and shows as 1.5 hours, and 90000 ms shows as
			// 1.5 minutes. Anything under 1000 ms falls to seconds as a fraction, so 500 ms shows
			// as 0.5 seconds.
			if( intervalLength >= HOUR )
			{
				intervalLengthString = Double.toString( intervalLength / ( ( double )HOUR ) );
				intervalUnits.select( INDEX_HOUR );
			}
			else if( intervalLength >= MINUTE )
			{
				intervalLengthString = Double.toString( intervalLength / ( ( double )MINUTE ) );
				intervalUnits.select( INDEX_MIN );
			}
			else
			{
				intervalLengthString = Double.toString( intervalLength / ( ( double )SECOND ) );
				intervalUnits.select( INDEX_SEC );
			}
			
			numberOfIntervalsString = String.valueOf( measure.getNumberOfIntervals() );
		}
		
		// Set the fields
		intervalLengthText.setText( intervalLengthString );
		numberOfIntervalsText.setText( numberOfIntervalsString );
		
		setEditable( editable );
	}
	
	/**
	 * Set whether the fields are editable.
	 * 
	 * @param editable	<code>true</code> to make it editable, <code>false</code> to make
	 * 					if read-only.
	 */
	private void setEditable( boolean editable )
	{
		intervalLengthText.setEditable( editable );
		numberOfIntervalsText.setEditable( editable );
		intervalUnits.setEnabled( editable );
	}
	
	@Override
	public void commitToMeasure( Measure measure )
	{
		// Parse the values, because they've already been validated
		double intervalLength = Double.parseDouble( intervalLengthText.getText() );
		// If no unit is selected, the index is -1, so no case applies and the number is kept as
		// milliseconds.
		switch( intervalUnits.getSelectionIndex() )
		{
			case INDEX_SEC:
				intervalLength *= SECOND;
				break;
				
			case INDEX_MIN:
				intervalLength *= MINUTE;
				break;
				
			case INDEX_HOUR:
				intervalLength *= HOUR;
				break;
		}
		
		int numberOfIntervals = Integer.parseInt( numberOfIntervalsText.getText() );
		
		// Set in measure
		measure.setIntervalLength( ( long )intervalLength );
		measure.setNumberOfIntervals( numberOfIntervals );
	}
	
	@Override
	public boolean validate()
	{
		// Both must be a number greater than 0
		boolean intervalLengthIsValid = true;
		try
		{
			double intervalLength = Double.parseDouble( intervalLengthText.getText() );
			// The checks stop at the first failure, so only one error message is shown, and the
			// interval length is checked before the interval count.
			if( intervalLength <= 0.0 )
				intervalLengthIsValid = false;
		}
		catch( NumberFormatException e )
		{
			intervalLengthIsValid = false;
		}
		
		if( !intervalLengthIsValid )
		{
			this.setErrorMessage( "Interval length must be a positive non-zero number" ); //$NON-NLS-1$
			return false;
		}
		
		boolean numberOfIntervalsIsValid = true;
		try
		{
			int numberOfIntervals = Integer.parseInt( numberOfIntervalsText.getText() );
			if( numberOfIntervals <= 0 )
				numberOfIntervalsIsValid = false;
		}
		catch( NumberFormatException e )
		{
			numberOfIntervalsIsValid = false;
		}
		
		if( !numberOfIntervalsIsValid )
		{
			this.setErrorMessage( "Number of intervals must be a positive non-zero number" ); //$NON-NLS-1$
			return false;
		}
		
		// Clearing the message here removes an error left over from an earlier failed check.
		this.setErrorMessage( null );
		return true;
	}

	/**
	 * Creates the GUI widgets on this tab.
	 */
	private void createContents()
	{
		this.setLayout( new GridLayout( 3, false ) );
		
		// Only the two text fields get this listener, so changing the unit in the combo does not
		// trigger revalidation.
		ModifyListener modifyListener = new ModifyListener(){

			public void modifyText( ModifyEvent e )
			{
				reevaluateValidity();
			}
			
		};
		
		Label intervalLengthLabel = new Label( this, SWT.NONE );
		intervalLengthLabel.setText( "Interval length:" ); //$NON-NLS-1$
		intervalLengthText = new Text( this, SWT.BORDER );
		intervalLengthText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		intervalLengthText.addModifyListener( modifyListener );
		
		// READ_ONLY limits the combo to the three UNITS entries, which keeps getSelectionIndex
		// within the switch's cases.
		intervalUnits = new Combo( this, SWT.DROP_DOWN | SWT.READ_ONLY );
		intervalUnits.setItems( UNITS );
		
		Label numberOfIntervalsLabel = new Label( this, SWT.NONE );
		numberOfIntervalsLabel.setText( "Number of intervals:" ); //$NON-NLS-1$
		numberOfIntervalsText = new Text( this, SWT.BORDER );
		numberOfIntervalsText.addModifyListener( modifyListener );
		
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		// Spanning two columns lets the count field reach across both the length and unit columns
		// of the three-column grid.
		data.horizontalSpan = 2;
		numberOfIntervalsText.setLayoutData( data );
	}
	
}
