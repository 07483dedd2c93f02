/*
 * Serves as the abstract base for panels placed inside a CMTesterView: the constructor keeps the
 * view, then calls configure and constructGUI in that order. The helper methods forward clipboard
 * and error requests to that view. Because both hooks run inside this constructor, a subclass's
 * own field initializers have not run yet when they are called, though m_parentView is already
 * set.
 */
package com.norbevia.cm.cmtester.ui.panels;

import com.norbevia.cm.cmtester.views.CMTesterView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractCMTesterPanel extends Composite
{
	protected CMTesterView m_parentView;

	
	
	/**
	 * @param parent
	 * @param parentView
	 */
	public AbstractCMTesterPanel(Composite parent, CMTesterView parentView) 
	{
		super(parent, SWT.NONE);
		
		m_parentView = parentView;
		
		configure();
		constructGUI();
	}
       
       
        
        protected void postToClipBoard(String text)
        {
        	m_parentView.postToSystemClipBoard(text);
        }
        
  
        
        protected void showErrorMessage(String text)
        {
        	m_parentView.showErrorMessage(text);
        }
        
        

	protected abstract void configure();

	protected abstract void constructGUI();
	
	public abstract void saveRequest();
	public abstract void loadRequest();
	public abstract void saveResponse();

	/**
	 * Enables the view's load request, save request and save response actions for this panel.
	 */
	public void configureActions()
	{
		m_parentView.getLoadRequestAction().setEnabled(true);
		m_parentView.getSaveRequestAction().setEnabled(true);
		m_parentView.getSaveResponseAction().setEnabled(true);
	}

}
