package com.norbevia.cm.cmdiagnostics.ui.measures.tabs;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.ui.measures.MeasureEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Base for one page of the measure editor; each page checks, loads and writes back its own part of
 * a measure.
 */
public abstract class AbstractMeasureTab extends Composite
{
 
	protected MeasureEditor parent;
	protected String errorMessage;
	

	  public AbstractMeasureTab(MeasureEditor parent, Composite parentComposite)
	  {
	      super(parentComposite, SWT.NONE);
		  this.parent = parent;
	  }
	 
	  /**
	   * Subclasses should set or clear errorMessage here so that getErrorMessage matches the last
	   * result.
	   */
	  public abstract boolean validate();

	  /**
	   * Modifies the measure according to the gathered information in this tab.
	   * @param measure
	  */
	  public abstract void commitToMeasure(Measure measure);
	  
	  /**
	   * Sets the input of this tab (the original measure). Loads all
	   * information to the appropriate widgets.
	   * @param measure
	   */
	  public abstract void setInput(Measure measure, boolean editable);
	  
	  /**
	   * Asks the owning editor to check all pages again, usually after input in this page changed.
	   */
	  protected void reevaluateValidity()
	  {
	      parent.reevaluateValidity();
	  }

	  
	  protected void setErrorMessage(String msg)
	  {
	      errorMessage = msg;
	  }
	  
	  public String getErrorMessage()
	  {
	      return errorMessage;
	  }
}
