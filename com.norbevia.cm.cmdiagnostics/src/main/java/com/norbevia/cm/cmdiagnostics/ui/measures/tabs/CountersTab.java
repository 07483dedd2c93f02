/*
 * Edit tab where the user picks the counters for a measure through a CounterTableHandler. It loads
 * a measure's counters into that handler, checks the picks and writes them back. The handler is
 * built in createContents from the full counter list passed to the constructor. Each change in the
 * handler's selection calls reevaluateValidity on the owning editor, which can then call validate
 * and read getErrorMessage.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures.tabs;

import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.CounterTableHandler;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CountersTab extends AbstractMeasureTab
{
   
    private ArrayList<Counter> allCounters;

    private CounterTableHandler tableHandler;

    public CountersTab(MeasureEditor parentPage, Composite parent, ArrayList<Counter> allCounters)
    {
        super(parentPage, parent);
        // Must be stored before createContents runs, because createContents hands this list to the
        // table handler.
        this.allCounters = allCounters;
        createContents();
    }
   
    /**
     * Replaces rather than merges: counters unticked in the table disappear from the measure.
     */
    public void commitToMeasure(Measure measure)
    {
        measure.clearCounters();
        measure.addCounters(tableHandler.getSelectedCounters());
    }
    
    public void setInput(Measure measure, boolean editable)
    {
        // A null measure loads an empty selection instead of leaving the previous one.
        tableHandler.setSelectedCounters(measure != null ? measure.getCounters() : new ArrayList<Counter>());
        tableHandler.setEditable(editable);
    }


    /**
     * Requires at least one counter, all of the same type as the first. For example, types A, A, B
     * fail on the third counter. On success the message is reset to null so an earlier error does
     * not linger.
     */
    public boolean validate()
    {
        final ArrayList<Counter> selectedCounters = tableHandler.getSelectedCounters();
        if (selectedCounters.isEmpty())
        {
            setErrorMessage("Measure must consist of at least one counter");
            return false;
        }
        
        Iterator<Counter> counterIterator = selectedCounters.iterator();
        String type1 = counterIterator.next().getType();
        while(counterIterator.hasNext())
        {
            Counter counter = counterIterator.next();
            if (!counter.getType().equals(type1))
            {
                setErrorMessage("Measures must only contain one type of counter.");
                return false;
            }    
        }
        
        
        setErrorMessage(null);
        return true;
    }
       
    /**
     * Returns the type of the first selected counter, or null when none are selected. Once
     * validate has passed, this is the type of every selected counter.
     */
    public String getCounterType()
    {
        String type = null;
        ArrayList<Counter> counters = tableHandler.getSelectedCounters();
        if ( counters.size() != 0 )
            type = counters.get(0).getType();
        
        return type;
    }

    private void createContents()
    {
        setLayout(new GridLayout(1, false));
        tableHandler = new CounterTableHandler(this);
        tableHandler.setAllCounters(allCounters);
        tableHandler.setCounterSelectionChangeListener(new CounterTableHandler.CounterSelectionChangeListener(){

            public void counterSelectionChanged()
            {
                reevaluateValidity();
            }
            
        });
        
        GridData gd_tableHandler = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        tableHandler.setLayoutData(gd_tableHandler);
    }

}
