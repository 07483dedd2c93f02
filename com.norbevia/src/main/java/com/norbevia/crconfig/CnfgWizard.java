package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgDataEvent;
import com.norbevia.crconfig.data.CnfgDataListener;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.WizardComplexPageData;
import com.norbevia.crconfig.data.WizardOption;
import com.norbevia.crconfig.data.WizardPageData;
import com.norbevia.crconfig.data.WizardParameterData;
import com.norbevia.crconfig.data.WizardTemplatedParameterData;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.Icon;

/**
 * Contains the wizard content and related info such as
 * the list of wizard pages, the current page index etc.
 * The wizard content is created and kept into the CnfgWizard class.
 */
public class CnfgWizard implements CnfgDataListener
{
	/**
	 * The single shared instance is created when the class loads, and the constructor runs
	 * initWizard on the still-empty page list.
	 */
	private static final CnfgWizard INSTANCE = new CnfgWizard();
	/**
	 * The list of wizard pages
	 */
	private ArrayList m_lWizardPages = new ArrayList();
	/**
	 * The current wizard page index
	 */
	private int m_iCurrentPageIndex;
	/**
	 * Stack of entry page indices, each paired with its top-level flag
	 */
	private Stack m_lEntryPagesIndex = new Stack();

	/**
	 * The maximum numbers of parameters displayed on a templated or complex page.
	 */
	public static final int MAX_PARAM_PER_PAGE = 5;

	/**
	 * Wizard File Elements
	 */
	public static final String WIZARD_CUSTOM_RADIOBUTTON_USEEDITOR = "cogcnfg_wizard_usseditor";
	public static final String WIZARD_JAVA_PROP = "java_prop";
	public static final String WIZARD_WIZARD_PROP = "wizard_prop";
	public static final String WIZARD_THIS_PROP = "this";
	public static final String WIZARD_GENWAR = "genwarwizard";
	private boolean m_bWizardMenuLoaded = false;
	private String m_sWizardHelpFileName = null;
	private String m_sWizardLabel = null;
	private String m_sWizardName = null;
	
	private boolean m_bWizardMode = false;

	/**
	 * @return CnfgWizard instance
	 */
	public static CnfgWizard getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Constructor.
	 */
    private CnfgWizard()
    {
        // At this point the page list is empty, so only the index and the entry stack are reset.
        initWizard();
    }

	/**
	 * (Re)Initializes the wizard data.
	 */
	public void initWizard()
    {
		// Templated values on entry pages are reset before the list is cleared, because clearing
		// drops the only references through which they can be reached here.
		for (int i=0; i<m_lWizardPages.size(); i++)
		{
			CnfgWizardPage cwp = (CnfgWizardPage)m_lWizardPages.get(i);
			if (cwp.isEntryPage() == true)
			{
				// reset the templated parameter values
				WizardPageData wp = cwp.getWizardTPageData();
				wp.resetParameterValues();	
			}
		}
		m_lWizardPages.clear();	
        m_iCurrentPageIndex = 0;
		m_lEntryPagesIndex.clear();
    }

	public String getWizardModeName()
	{
		return m_sWizardName;
	}

	public String getWizardLabel()
	{
		return m_sWizardLabel;
	}

	public String getWizardHelpFileName()
	{
		// Callers get an empty string rather than null when no help file is set.
		if (m_sWizardHelpFileName != null)
			return m_sWizardHelpFileName;
		else
			return "";
	}

	public boolean isWizardMode()
	{
		return m_bWizardMode;
	}

	/**
	 * Get the list of wizard pages.
	 * @return the wizard page list
	 */
	public ArrayList getWizardPages()
	{
		return m_lWizardPages;
	}

	/**
	 * Get the current wizard page index
	 * @return the current wizard page index
	 */
	public int getCurrentPageIndex()
	{
		return m_iCurrentPageIndex;
	}

	/**
	 * Reload the wizard content object.
	 */
	public void reloadData()
	{
		// Null means no wizard content is loaded, and then nothing is reloaded.
		ArrayList lWizardData = DataManager.getInstance().getWizardContent();
		if (lWizardData == null)
			return;
		
		for (int i=0; i<lWizardData.size(); i++)
		{
			Object oWizardPage = lWizardData.get(i);
			// Both checks are separate ifs, so an object matching both types is reloaded twice.
			if (WizardPageData.class.isInstance(oWizardPage))
			{
				WizardPageData wp = (WizardPageData)oWizardPage;
				wp.reloadData();
			}
			if (WizardComplexPageData.class.isInstance(oWizardPage))
			{
				WizardComplexPageData cwp = (WizardComplexPageData)oWizardPage;
				cwp.reloadData();
			}			
		}
	}

	/**
	 * Returns whether the last page was displayed or not.
	 * @return true if the last page was displayed, false otherwise
	 */
	public boolean isCurrentPageLast()
	{
		if ((CnfgWizardPage)m_lWizardPages.get(m_iCurrentPageIndex) != null)
			return  ((CnfgWizardPage)m_lWizardPages.get(m_iCurrentPageIndex)).isLastPage();
		return false;
	}

	public void cleanWizardPages(CnfgWizardPage fromPage)
	{
		// The page list is truncated from fromPage onward, and the current index moves to the new
		// last page, or to 0 when the list is empty. For example, with 6 pages and fromPage at
		// index 3, pages 3 to 5 are removed and the index becomes 2.
		int startIdx = m_lWizardPages.indexOf(fromPage);
		if (startIdx >= 0)
		{  	
			while (m_lWizardPages.size() > startIdx)
				m_lWizardPages.remove(startIdx);
			m_iCurrentPageIndex = m_lWizardPages.size() > 0 ? m_lWizardPages.size()-1 : 0;
		}

		// Adjust entry page stack.
		while (!m_lEntryPagesIndex.empty())
		{
			Object[] entryObj = (Object[])m_lEntryPagesIndex.peek();
			int entryIdx = ((Integer)entryObj[0]).intValue();
			if (entryIdx < startIdx)
				break;
			m_lEntryPagesIndex.pop();
		}
	}

	/**
	 * Get the current wizard page. If no page exists yet, the first one
	 * is generated from the wizard content, which is the entry point.
	 * @return the current wizard page
	 */
	public CnfgWizardPage getCurrentWizardPage()
	{
		// Once pages exist, the current index is used as is. The first page is only built lazily
		// from element 0 of the wizard content.
		if (m_lWizardPages.size() > 0)         
		{
			return (((CnfgWizardPage)m_lWizardPages.get(m_iCurrentPageIndex)));
		}
		else if ((DataManager.getInstance().getWizardContent() != null) &&
				 (DataManager.getInstance().getWizardContent().size() > 0))
		{
			m_iCurrentPageIndex = 0;

			Object page = DataManager.getInstance().getWizardContent().get(m_iCurrentPageIndex);
			if (WizardPageData.class.isInstance(page))
			{
				WizardPageData wPageData = (WizardPageData)page;
				// The first page is built with no complex page or case, and its final flag is
				// true, unlike every page generated later.
				CnfgWizardPage wPage = new CnfgWizardPage(null, 
													    null,
													    DataManager.getInstance().getWizardContent(),
													    wPageData,
														this,
													    true);
				m_lWizardPages.add(wPage);
				return wPage;
			}
			else
				return null;
		}
		else
			return null;
    }

	/**
	 * Return to the previous wizard page
	 * @return the previous wizard page
	 */
	public CnfgWizardPage getPreviousWizardPage()
	{
		boolean bFound = false;

		// On the first page (index 0) there is nothing to go back to, and null is returned.
		if (m_iCurrentPageIndex > 0)
		{    
			// Remove all pages from the current one			
			while (m_lWizardPages.size() > m_iCurrentPageIndex)
				m_lWizardPages.remove(m_iCurrentPageIndex);
			
			// Move the current index to the previous page
			m_iCurrentPageIndex--;
			CnfgWizardPage cwp = (CnfgWizardPage)m_lWizardPages.get(m_iCurrentPageIndex);
			// The page being returned to has its action state reset, so the choice made on it can
			// be made again.
			cwp.resetActionState();
			if (cwp.isEntryPage() == true)
			{
				WizardTemplatedParameterData wtp = cwp.getWizardTParam();
				if (wtp != null)
					wtp.revalidateInstancesList();
			}

			// Adjust the entry page stack
			while (!m_lEntryPagesIndex.empty())
			{
				Object[] entryObj = (Object[])m_lEntryPagesIndex.peek();
				int entryIdx = ((Integer)entryObj[0]).intValue();
				if (m_iCurrentPageIndex < entryIdx) //remove entry page
				{
					m_lEntryPagesIndex.pop();
					continue;
				}
				else if (m_iCurrentPageIndex == entryIdx)
				{
					bFound = true;
				}
				break;
			}

			// An entry page reached by going back that is not on the stack is pushed again, so a
			// later "exit" or loop can find it. Its top-level flag comes from its templated
			// parameter, or false if it has none.
			if ((cwp.isEntryPage() == true) && (bFound == false))
			{
				Object[] entryIdx = new Object[2];
				entryIdx[0] = new Integer(m_iCurrentPageIndex);

				WizardTemplatedParameterData wtp = cwp.getWizardTParam();
				if (wtp != null)
					entryIdx[1] = new Boolean(wtp.isTopLevel());
				else
					entryIdx[1] = new Boolean(false);

				m_lEntryPagesIndex.push(entryIdx);
			}

			// Return the previous page
			return cwp;
		}
		
		return null;
	}

	/**
	 * Generate the next wizard page.
	 * @return the new wizard page
	 */
	public CnfgWizardPage generateNextWizardPage (CnfgWizardPanel dw)
	{
		// Get the current wizard page
		CnfgWizardPage curPage = getCurrentWizardPage();
		
		// The order matters. More parameters of the same page come first, then templated instance
		// pages, and only then the next page in the data list.
		CnfgWizardPage continuePage = null;

		// Check if the current page has more parameters to display
		continuePage = generateContinueWizardPage(curPage);
		if (continuePage != null)
			return continuePage;

    	// Check if the current page is a templated data page
    	CnfgWizardPage tPage = generateNextTemplatedPage(curPage, dw);
		if (tPage != null)
			return tPage;

		if (curPage != null)
		{
			// Get the current page associated wizard page data
			ArrayList wpList = curPage.getWizardPageDataList();
			int index = wpList.indexOf(curPage.getWizardPageData());
			if (index >= 0)
			{
				// Generate page (similar to the other cases below)
				if (index < wpList.size() - 1)
					return generatePage(curPage.getComplexWizardPageData(), curPage.getWizardCase(), wpList, index + 1);
				// Check if the related complex page is a cases one with other remaining cases
				else if (curPage.getComplexWizardPageData() != null)
				{
					// Generate content for one of the remaining cases matching the dependency page
					if (curPage.getWizardCase() != null)
					{
						ArrayList caseList = curPage.getComplexWizardPageData().getCasesList();
						int caseIdx = caseList.indexOf(curPage.getWizardCase());
						WizardPageData dependPage = getDependencyPage(curPage.getComplexWizardPageData());
						if (dependPage != null)
						{
							// Cases are searched only after the current one (caseIdx + 1), so a
							// case already shown is not produced again.
							WizardOption wc = curPage.getComplexWizardPageData().getValidWizardCase(dependPage, caseIdx+1);
							if (wc != null) // New page found
								return generatePage(curPage.getComplexWizardPageData(), wc, wc.getWizardPageList(), 0);
						}						
					}

					// Check if there were other complex pages in this group
					wpList = DataManager.getInstance().getWizardContent();
					index = wpList.indexOf(curPage.getComplexWizardPageData());
					if ((index >= 0) && (index < wpList.size() - 1))
						return generatePage(null, null, wpList, index + 1);							
					else // No more pages, return null (end of wizard)
						return null;
				}
				// No more pages (end of wizard)
				return null;
			}
		}
		
		if (CnfgLog.isDebugEnabled())
		{
			CnfgLog.debug("CnfgWizard::generateNextWizardPage() - Could not generate the next wizard page. ");
		}
		return null;
	}

	/**
	 * Sets Configuration File values.
	 **/
	public void setConfigValues ()
	{
		// Templated pages write their values only through their entry page. Other templated pages
		// such as instance, action and summary pages are skipped here.
		for (int i=0; i < m_lWizardPages.size(); ++i)
		{
			CnfgWizardPage cwp = (CnfgWizardPage)m_lWizardPages.get(i);
			if (cwp.isTemplatedPage() == false)
				cwp.getWizardPageData().setConfigValues();
			else if ((cwp.isTemplatedPage() == true) && (cwp.isEntryPage() == true))
				cwp.getWizardPageData().setConfigValues();
		}
	}

	/**
	 * Returns the dependency page 
	 * @param cwPageData the wizard page
	 * @return the depedency page
	 */
	private WizardPageData getDependencyPage(WizardComplexPageData cwPageData)
	{
		// The search runs from the newest page backward, so the most recently shown matching page
		// wins.
		for (int i=m_lWizardPages.size()-1; i >=0; i--)
		{
			CnfgWizardPage dwPage = (CnfgWizardPage)m_lWizardPages.get(i);
			if ((dwPage.getWizardPageData() != null) &&
				(dwPage.getWizardPageData().checkWizardPage(cwPageData.getDependencyComplexPage(), 
															cwPageData.getDependencyGroup(), cwPageData.getDependencyPage())))
				return dwPage.getWizardPageData();
		}
		return null;
	}

	/**
	 * Generate a wizard page based on the current page data or the condition cases.
	 * @param cwpData the complex wizard page data
	 * @param wCase the condition case
	 * @param wpList the wizard page data list
	 * @param index the index of the page to generate
	 * @return the generated wizard page
	 */
	private CnfgWizardPage generatePage(WizardComplexPageData cwpData, WizardOption wCase, ArrayList wpList, int index)
	{
		Object pageData = wpList.get(index);
		WizardPageData curWP = null;
		WizardComplexPageData curCWP = null;
		ArrayList curWPList = null;
		WizardOption curCase = null;

		// Simple wizard page
		if (WizardPageData.class.isInstance(pageData)) 
		{
			curWP = (WizardPageData)pageData;
			curCWP = cwpData;
			curWPList = wpList;
			curCase = wCase;
		}
		else if (WizardComplexPageData.class.isInstance(pageData))
		{
			// Get the complex page 
			WizardComplexPageData cwPageData = (WizardComplexPageData)pageData;
			// Check if the complex page has a dependency page and if it already exists
			WizardPageData dependPage = getDependencyPage(cwPageData);
			
			// A complex page whose dependency page has not been shown is skipped. The recursion
			// moves on to the next element, and null marks the end of the wizard.
			if (dependPage == null)
			{
				// Depend page does not exist; continue with the next page in wpList
				if (index < wpList.size() - 1)
					return generatePage(null, null, wpList, index + 1);
				else
					return null; // No more pages, return null (end of wizard)
			}
			else // Depend page found
			{
				// Get the list of the related wizard pages
				ArrayList lWizardPages = null;				
				if (cwPageData.hasCases())
				{
					// Only the first valid case is tried here (start index 0). Later cases are
					// reached through generateNextWizardPage.
					curCase = cwPageData.getValidWizardCase(dependPage, 0);
					if (curCase != null)
						lWizardPages = curCase.getWizardPageList();
				}
				else
					lWizardPages = cwPageData.getValidWizardPages(dependPage);
				
				if (lWizardPages == null)
				{
					// No matching pages; continue with the next page in wpList					
					if (index < wpList.size() - 1)
						return generatePage(null, null, wpList, index + 1);
					else
						return null; // No more pages, return null (end of wizard)
				}
				else
				{
					// Get the first page description
					curWP = (WizardPageData)lWizardPages.get(0);
					curCWP = cwPageData;
					curWPList = lWizardPages;
				}
			}
		}
		else
		{
			if (CnfgLog.isDebugEnabled())
			{
				CnfgLog.debug("CnfgWizard::generatePage() - The current page data object is invalid.");
			}
			return null;
		}

		// Create the new page
		CnfgWizardPage curPage = new CnfgWizardPage(curCWP, curCase, curWPList, curWP, this, false);

		// If the page (including cases) does not contain any configuration
		// data parameters and only templated parameters, by default display
		// the first configuration templated parameter
		if ((curWP.getNumOfParamsToDisplay() == 0) && (curWP.getWizardTParamList().size() != 0))
		{
			ArrayList tparamlist = curWP.getWizardTParamList();
			for (int i=0; i<tparamlist.size(); i++)
			{
				WizardTemplatedParameterData wtp = (WizardTemplatedParameterData)tparamlist.get(i);
				if (wtp.isTopLevel() == true) 
					return generateEntryPage(curPage, tparamlist, i, true);
			}
		}
				
		// Add the new page to the list
		m_lWizardPages.add(curPage);	
		// Increase the current page index
		m_iCurrentPageIndex++;

		// Return the new page
		return curPage;
	}

	/**
	 * Generate the next templated page based on the current one.
	 * @param curPage the current page
	 * @return the next templated page
	 */
	private CnfgWizardPage generateNextTemplatedPage(CnfgWizardPage curPage, CnfgWizardPanel dw)
	{
		// Check if the current page corresponds to a templated parameter
    	if (curPage.isTemplatedPage())
    	{
    		if (curPage.isEntryPage())
    		{
    			// check the operation action page
    			WizardPageData wPageData = curPage.getWizardTPageData();
    			ArrayList paramList = wPageData.getWizardParamList();

    			String opValue = null;
    			String sOpLabel = "";
    			for (int i=0; i<paramList.size(); i++)
    			{
    				WizardParameterData wParam = (WizardParameterData)paramList.get(i);
    				Parameter curParam = wParam.getParam();
    				// The operation is read from the parameter named "operation" on the entry
    				// page. Its label is looked up through the parameter's value map under the
    				// "config_wizard" resource.
    				if ((curParam != null) && (curParam.getName().equals("operation")))
    				{
						Object paramValue = curParam.getValue();
						if (paramValue != null)
						{
							opValue = paramValue.toString();
							sOpLabel = CnfgUIDocResource.getMessage(curParam.getValues().get(opValue).toString(), "config_wizard");
						}
    					break;
    				}
    			}

    			if ((opValue != null) && (dw != null))
    			{
    				WizardPageData wp = null;
    				WizardTemplatedParameterData tParam = curPage.getWizardTParam(); 
    				tParam.setPropertyPageTitle(sOpLabel);

    				if (opValue.equals("create"))
    				{	
    					// Add a new instance (page)
    					wp = tParam.addNewInstance(dw.getNewName(), dw.getNewType());
    				}
    				else if (opValue.equals("edit"))
    				{
    					// Edit/work on an existing instance
    					wp = dw.getEditPage();
    				}
    				else if (opValue.equals("delete"))
    				{
    					// Delete an existing instance
    					tParam.deleteInstance(dw.getDeletedPage(), false);
    					// A delete keeps the user on the entry page, and no page is added.
    					return curPage;  // Return the current page (no changes to the sequence)
    				}
    				else if (opValue.equals("switch"))
    				{
    					// A switch creates the new instance before deleting the old one, and the
    					// old one is deleted only when the panel supplies it.
    					wp = tParam.addNewInstance(dw.getNewName(), dw.getNewType());
    					WizardPageData sp = dw.getSwitchFromPage();
    					if (sp != null)
    						tParam.deleteInstance(sp, true);
    				}
					else if (opValue.equals("exit"))
					{
						// User has finished.
						
						// Update the entry page stack 
						while (!m_lEntryPagesIndex.empty()) 
						{
							Object[] entryObj = (Object[])m_lEntryPagesIndex.pop();
							int entryIdx = ((Integer)entryObj[0]).intValue();							
							if (m_iCurrentPageIndex == entryIdx)
								break;
						}							

						int idx = curPage.getWizardTParamList().indexOf(curPage.getWizardTParam());
						// The entry page of the next templated parameter in the same list is added
						// as a non-top-level entry page.
						if (idx < curPage.getWizardTParamList().size()-1)
							return generateEntryPage(curPage, curPage.getWizardTParamList(), idx+1, false);
						else if (!m_lEntryPagesIndex.empty()) 
						{
							Object[] entryObj = (Object[])m_lEntryPagesIndex.peek();
							int entryPageIdx = ((Integer)entryObj[0]).intValue();
							// Remove used pages
							while (m_lWizardPages.size() > entryPageIdx+1)
								m_lWizardPages.remove(entryPageIdx+1);
							m_iCurrentPageIndex = entryPageIdx;
							return (CnfgWizardPage)m_lWizardPages.get(entryPageIdx);								
						}
						else // no more pages
						{
							return null;
						}
					}

					if (wp != null)
					{
						CnfgWizardPage wPage = new CnfgWizardPage(wp,
							curPage.getWizardTParam(),
							curPage.getWizardTParamList(),
							curPage.getComplexWizardPageData(),
							curPage.getWizardCase(),
							curPage.getWizardPageDataList(),
							curPage.getWizardPageData(), 
							this,
							false,
							false);

						// Add the new page to the list
						m_lWizardPages.add(wPage);	

						// Increase the current page index
						m_iCurrentPageIndex++;

						// Return the new page
						return wPage;
	    		    }
    				else
    				// Move to the previous state of wizard
    					return null;    					    			
    					}
    				}
    				else
	    		{	
	    			if (curPage.isActionPage()) // Case of the action page
	    			{
	    				// Create a summary page
	    				return generateSummaryPage(curPage);
	    			}
	    			else if (curPage.isSummaryPage() == false)
	    			{
	    				// Create an action page
	    				CnfgWizardPage actionPage = generateActionPage(curPage);
	    				if (actionPage == null) // Case of no action params
	    					return generateSummaryPage(curPage); // Create a summary page
	    				else
	    					return actionPage;
	    			}
	    			else // The current page is a summary page
	    			{
				    	WizardPageData wPageData = curPage.getWizardTPageData(); 
				    	WizardPageData propPage = getInstancePropertyPageData(curPage);

				    	if ((propPage != null) && (wPageData != null))
				    	{
				    		// The action chosen on the summary page is copied back to the
				    		// instance's property page.
				    		propPage.setActionState(wPageData.getActionState());
				    	}
				    	
						String wizStyle = DataManager.getInstance().getWizardStyle(m_sWizardName);
						// Only the "loop" style returns to the most recent entry page after a
						// summary. Any other style, including an unset one, ends the templated
						// sequence with null. A loop with an empty stack falls through to the
						// top-level check below.
						if (wizStyle != null && wizStyle.equals("loop"))
						{
				    		if (!m_lEntryPagesIndex.empty ()) 
							{
								Object[] entryObj = (Object[]) m_lEntryPagesIndex.peek();
								int entryPageIdx = ((Integer)entryObj[0]).intValue();
								// Remove used pages
								while (m_lWizardPages.size() > entryPageIdx+1)
									m_lWizardPages.remove(entryPageIdx+1);
								m_iCurrentPageIndex = entryPageIdx;
								return (CnfgWizardPage)m_lWizardPages.get(entryPageIdx);
							}
						}
						else
							return null;
	    			}
	    		}
    		}

    	if (curPage.getWizardPageData() != null)
    	{
	    	// Check if the current page has a templated param
	    	ArrayList tparamlist = curPage.getWizardPageData().getWizardTParamList();
			// Only top-level templated parameters start an entry sequence from a regular page, and
			// the first one found is used.
			for (int i=0; i<tparamlist.size(); i++)
			{
				WizardTemplatedParameterData wtp = (WizardTemplatedParameterData)tparamlist.get(i);
				if (wtp.isTopLevel() == true) 
					return generateEntryPage(curPage, tparamlist, i, true);
			}
    	}

	    // Done with all templated pages, move to the next part of the wizard
		return null;  //returning back to generateNextWizardPage
	}

	/**
	 * Generate a templated page based on the current page.
	 * @param curPage the current page
	 * @param tParamIndex the templated parameter index
	 * @param bIsTopLevel flag for showing if the page is to be tracked
	 * @return the templated page
	 */
	private CnfgWizardPage generateEntryPage(CnfgWizardPage curPage, ArrayList tParamList, int tParamIndex, boolean bIsTopLevel)
	{
		// Get the entry page
		if (tParamIndex < 0)
		{
			if (CnfgLog.isDebugEnabled())
			{
				CnfgLog.debug("CnfgWizard::generateEntryPage() - The page index is invalid.");
			}
			return null;
		}

		WizardTemplatedParameterData wtp = (WizardTemplatedParameterData)tParamList.get(tParamIndex);
    	// The instance list is revalidated before the entry page is built from it.
    	wtp.revalidateInstancesList();

		CnfgWizardPage wPage = new CnfgWizardPage(wtp.getEntryPage(), 
												  wtp, 
												  tParamList, 
												  curPage.getComplexWizardPageData(),
												  curPage.getWizardCase(),
												  curPage.getWizardPageDataList(),
												  curPage.getWizardPageData(),
												  this, 
												  false, 
												  true);

		// Add the new page to the list
		m_lWizardPages.add(wPage);
		m_iCurrentPageIndex++;
				
		Object[] entryIdx = new Object[2];
		// The recorded index is taken after the increment, so it is the new entry page's position
		// in the list.
		entryIdx[0] = new Integer(m_iCurrentPageIndex);
		entryIdx[1] = new Boolean(bIsTopLevel);	
		m_lEntryPagesIndex.push(entryIdx);

		// Return the new page
		return wPage;
	}

	/**
	 * Generate an entry page based on the templated parameter object.
	 * Public access.
	 * @param wtp the templated parameter object
	 */
	public CnfgWizardPage generateEntryPage(WizardTemplatedParameterData wtp)
	{
    	// Get the current page
    	CnfgWizardPage curPage = getCurrentWizardPage();
		if (curPage == null)
		{
			if (CnfgLog.isDebugEnabled())
			{
				CnfgLog.debug("CnfgWizard::generateEntryPage() - The current page is null.");
			}
			return null;
		}

    	// Get the templated param list to which the current page belongs to
    	ArrayList tParamList = new ArrayList();
    	if (curPage.isTemplatedPage())
    	{
			if (curPage.getWizardTPageData() != null)
				tParamList = curPage.getWizardTPageData().getWizardTParamList();			
    	}
    	else
		{
			if (curPage.getWizardPageData() != null)
        		tParamList = curPage.getWizardPageData().getWizardTParamList();
		}

		// Generate the entry page
		return generateEntryPage(curPage, tParamList, tParamList.indexOf(wtp), false);		
	}

	/**
	 * Generate the action page who contains the instance management parameters. 
	 * @param curPage the current page
	 * @return the action page
	 */
	private CnfgWizardPage generateActionPage(CnfgWizardPage curPage)
	{
		WizardTemplatedParameterData wtp = curPage.getWizardTParam();
		WizardPageData wp = curPage.getWizardTPageData();

		// No action page is built when the instance page has no action parameters, and the caller
		// then goes on to the summary page.
		if (wp.hasActionParam())
		{
			// The action page is a new WizardPageData built from wp. Overview and parameter-count
			// settings come from the templated parameter's action page when it has one.
			WizardPageData actionPage = new WizardPageData(wp);
		    if (wtp.getActionPage() != null)
		    {
				actionPage.setOverViewList(wtp.getActionPage().getOverViewList());
				actionPage.setMaxNumOfParam(wtp.getActionPage().getMaxNumOfParam());
			}
			actionPage.setActionParams(wp);

			CnfgWizardPage wPage = new CnfgWizardPage(actionPage, 
												  wtp,
												  curPage.getWizardTParamList(),
												  curPage.getComplexWizardPageData(),
												  curPage.getWizardCase(),
												  curPage.getWizardPageDataList(),
												  curPage.getWizardPageData(), 
												  this,
												  false,
												  false);
			wPage.setActionPage();

			// Add the new page to the list
			m_lWizardPages.add(wPage);	
				 
			// Increase the current page index
			m_iCurrentPageIndex++;

			// Return the new page
			return wPage;
		}
		return null;
	}

	/**
	 * Gets the parameter page that corresponds to the wizard page.
	 * @param curPage the current page
	 * @return the parameter page 
	 */
	private WizardPageData getInstancePropertyPageData(CnfgWizardPage curPage)
	{
		// For instance pages the property data is the page's own. For action and summary pages the
		// search walks back to the nearest templated page that is not an action page, and stops
		// with null at an entry page or a non-templated page.
		if ((curPage.isActionPage() == false) && (curPage.isSummaryPage() == false))
			return curPage.getWizardTPageData();

		int idx = m_lWizardPages.indexOf(curPage);
		for (int i=(idx-1); i >=0; i--)
		{
			CnfgWizardPage cwp = (CnfgWizardPage)m_lWizardPages.get(i);
			if (cwp.isTemplatedPage() == false)
				return null;
			if (cwp.isEntryPage() == true)
				return null;
			if (cwp.isActionPage() == false)
				return cwp.getWizardTPageData();
		}
		return null;
	}

	/**
	 * Generate the page with the instance summary by combining the relevant
     * information from all pages displayed for the current instance.
	 * @param curPage the current page
	 * @return the summary page
	 */
	private CnfgWizardPage generateSummaryPage(CnfgWizardPage curPage)
	{
	    WizardTemplatedParameterData wtp = curPage.getWizardTParam();
		WizardPageData wp = getInstancePropertyPageData(curPage);
		WizardPageData summaryPage = new WizardPageData(wp);
	    if (wtp.getSummaryPage() != null)
	    	summaryPage.setOverViewList(wtp.getSummaryPage().getOverViewList());
	    // The summary reuses the property page's parameter list, label and type, so it shows the
	    // values entered for the instance.
	    summaryPage.setWizardParamList(wp.getWizardParamList());
	    summaryPage.setInstLabel(wp.getInstLabel());
	    summaryPage.setInstType(wp.getInstType());

		CnfgWizardPage wPage = new CnfgWizardPage(summaryPage, 
												  wtp,
												  curPage.getWizardTParamList(),
												  curPage.getComplexWizardPageData(),
												  curPage.getWizardCase(),
												  curPage.getWizardPageDataList(),
												  curPage.getWizardPageData(), 
												  this,
												  false,
												  false);
		wPage.setSummaryPage();

        // Add the new page to the list
        m_lWizardPages.add(wPage);   
         
        // Increase the current page index
        m_iCurrentPageIndex++;
		
        // Return the new page
        return wPage;
	}

	/**
	 * Generate continue wizard page
	 * @param curPage the current page
	 * @return the continue wizard page
	 */
	private CnfgWizardPage generateContinueWizardPage(CnfgWizardPage curPage)
	{
		// Entry and summary pages never split into continuation pages.
		if ((curPage.isEntryPage() == true) || (curPage.isSummaryPage() == true))
		    return null;

		WizardPageData wp = null;
		if (curPage.isTemplatedPage())
			wp = curPage.getWizardTPageData();
		else
			wp = curPage.getWizardPageData();

		if (wp.hasMoreParams(curPage.getParamBeginIndex()) == true)
		{
			// create a new wizard page; it will point to the next set of parameters
			CnfgWizardPage newPage = (CnfgWizardPage) curPage.clone();

			newPage.setNextDisplayParams();

			// Add the new page to the list
			m_lWizardPages.add(newPage);

			// Adjust the current page index
			m_iCurrentPageIndex++;

			return newPage;
		}
		else
			return null;
	}

	/**
	 * Fills paramList with the updated params.
	 * @param paramList
	 */
	public void getUpdatedParamList(ArrayList paramList)
	{
		for (int i=0; i<m_lWizardPages.size(); i++)
		{
			CnfgWizardPage cwp = (CnfgWizardPage)m_lWizardPages.get(i);
			// Only non-templated pages contribute their config parameters. Pages are visited in
			// list order, and paramList is appended to, not cleared.
			if ((cwp != null) && (cwp.isTemplatedPage() == false))
			{
				ArrayList pl = cwp.getWizardPageData().getConfigParamList();
				if (pl != null)
					paramList.addAll(pl);
			}
		}
	}

	public void action_Wizard(String wizardName) 
	{
		CRConfigFrame.getInstance ().stopCellEditing ();
		// The wizard name must be set before setWizardContent, which reads m_sWizardName for the
		// label and help file.
		setCurrentWizard(false, wizardName);
		setWizardContent(wizardName);
		
		// A null content after loading means the wizard could not be loaded. An error is shown and
		// no dialog opens.
		if (DataManager.getInstance().getWizardContent() == null)
		{
			Object[] oMsg = new Object[2];
	 		oMsg[0] = CnfgResource.getMessage("Message.wizard.load.failed.notification");
	 		oMsg[1] = CnfgResource.getMessage("Message.loadConfig.failed.resolution");
	 		DialogMessage.showDialog(oMsg,
	 								 DialogMessage.DEFAULT_CAPTION, 
	 								 DialogMessage.ICON_ERROR, 
	 								 DialogMessage.OPTS_NOARGS,
	 								 0);
			return;
		}
		
		// Initialize wizard
		CnfgWizard.getInstance().initWizard();
		// Reload default values of parameters to wizard content
		CnfgWizard.getInstance().reloadData();
		
		// Create wizard dialog and get the current wizard page
		CnfgWizardDialog dlg = new CnfgWizardDialog (CRConfigFrame.getInstance (), CnfgWizard.getInstance(), false);
		CnfgWizardPage cwp = CnfgWizard.getInstance ().getCurrentWizardPage ();
		if (cwp != null && dlg != null)
		{
			dlg.refresh (cwp);
			dlg.show ();
		}
		else
		{
			Object[] oMsg = new Object[2];
	 		oMsg[0] = CnfgResource.getMessage("Message.wizard.load.failed.notification");
	 		oMsg[1] = CnfgResource.getMessage("Message.loadConfig.failed.resolution");
	 		DialogMessage.showDialog(oMsg,
	 								 DialogMessage.DEFAULT_CAPTION, 
	 								 DialogMessage.ICON_ERROR, 
	 								 DialogMessage.OPTS_NOARGS,
	 								 0);			
		}
	}

	/**
	 * Create a wizard menu option.
	 */
	public void dataLoaded(CnfgDataEvent e)
	{
		// Load only once
		if (m_bWizardMenuLoaded)
			return;
			
		if (!DataManager.getInstance ().wizardsAvailable ())
			return;
		
		CnfgMenu menuWizard = new CnfgMenu(CnfgResource.getMessage("Menu.wizard"), null);
		Hashtable wizardMap = DataManager.getInstance ().getWizardMap ();
		Enumeration enumeration = wizardMap.keys();
		while (enumeration.hasMoreElements())
		{
			String sKey = (String)enumeration.nextElement();
			// The WIZARD_GENWAR wizard gets no menu entry.
			if(sKey.equalsIgnoreCase(CnfgWizard.WIZARD_GENWAR))
				continue;
			
			String sLabel = DataManager.getInstance().getWizardLabel(sKey);			
			String sMenuItemTitle = CnfgUIDocResource.getMessage(sLabel, "config_wizard");
							 
			char lastAccelerator = CnfgUIDocResource.getLastAccelerator();
					
			class WizardMenuAction extends CnfgSwingAction
			{
				public WizardMenuAction (String wizName, Icon toolbarIcon)
				{
					super (wizName, toolbarIcon);
				}
				public WizardMenuAction (String wizName)
				{
					super (wizName);
				}
				public void actionPerformed (ActionEvent e)
				{
					// The action's name is the wizard key, and it is passed back to action_Wizard
					// to pick the wizard.
					CnfgWizard.this.action_Wizard(getValue("Name").toString());
				}
			}
			CnfgSwingAction actionActionsWizard = new WizardMenuAction(sKey);

    		menuWizard.addMenuItem(sMenuItemTitle,
				lastAccelerator,
				null,
				true,
				actionActionsWizard); 							
		}	
		
		// The menu is added only if at least one item was created.
		if (menuWizard.getComponentCount() > 0)
		{
			CRConfigFrame.getInstance().getCnfgMenuBar().add(menuWizard);	
			CRConfigFrame.getInstance().validate();
		}	
		
		// To load only once
		m_bWizardMenuLoaded = true;
	}

	/**
	 * Set wizard content and label.
	 */
	public void setWizardContent(String wizardName) 
	{
		// -Get content
		DataManager.getInstance().setWizardContent(wizardName);
		// -Get label and help file name
	    m_sWizardLabel = CnfgUIDocResource.getMessage(DataManager.getInstance().getWizardLabel(m_sWizardName),
												      "config_wizard");
		m_sWizardHelpFileName = DataManager.getInstance().getWizardHelpFileName(m_sWizardName);			
	}
	
	public void setCurrentWizard(boolean isWizardMode, String wizardName)
	{
		m_bWizardMode = isWizardMode;	
		m_sWizardName = wizardName;
	}
}
