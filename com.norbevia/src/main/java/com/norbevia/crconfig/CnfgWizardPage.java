/*
 * Represents one page of a configuration wizard and copies the values of its Swing input
 * components into the page's parameter objects, validating them on the way. A page is built from
 * plain page data or, through the second constructor, from a templated instance page.
 * setWizardValues, resetActionState and isActionsOnly work on the instance data when the page is
 * templated and on the plain data otherwise. Long parameter lists are paged with a begin index
 * that starts at the first non-action parameter and moves forward by the page maximum in
 * setNextDisplayParams, so setWizardValues only reads the window currently shown. Invalid values
 * are reported in a warning dialog and make setWizardValues return false.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.WizardComplexPageData;
import com.norbevia.crconfig.data.WizardOption;
import com.norbevia.crconfig.data.WizardPageData;
import com.norbevia.crconfig.data.WizardParameterData;
import com.norbevia.crconfig.data.WizardTemplatedParameterData;

import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/**
 * Cloneable so a page can be copied; the copy is shallow, see clone.
 */
public class CnfgWizardPage implements Cloneable
{
   private CnfgWizard m_wizard;                    // the wizard this page belongs to
   private WizardPageData m_wizardPageData;        // the wizard page data
   private ArrayList m_lWizardPageData;
   private WizardComplexPageData m_complexWizardPageData;
   private WizardOption m_wizardCase;              // the wizard case this page 
                                                   // belongs to
   private WizardPageData m_wizardTPageData;       // the templated wizard page data  
                                                   // that stored in the templated parameter
   private ArrayList m_lWizardTParam;              // the templated wizard parameter this page 
                                                   // belongs to
   private WizardTemplatedParameterData m_wizardTParam; // the templated wizard parameter
   private boolean m_bIsFirstPage;                 // this page is the first page of the wizard
   private boolean m_bIsLastPage;                  // this page is the last page of the wizard
   private boolean m_bIsTemplated = false;         // this page is a templated page
   private boolean m_bIsTEntryPage = false;        // this page is the entry page for templated wizard
   private boolean m_bIsTActionPage = false;       // this page is the action page for templated wizard
   private boolean m_bIsTSummaryPage = false;      // this page is the summary page for templated wizard
   private int m_paramBeginIndex;                  // parameter begin index. this is used in the case that parameter
                                                   // number is larger than wizard maximum number for displaying 
                                                   // parameters in page
   private int m_maxNumOfParam;                    // maximum number of parameters this page can display                                                  
   
   /**
    * Builds a non-templated page: the templated fields stay null, so isTemplatedPage is false and
    * wPageData drives value storage, paging and the last-page flag.
    */
   public CnfgWizardPage(WizardComplexPageData cwPageData, WizardOption wCase, ArrayList wpList, WizardPageData wPageData, CnfgWizard wizard, boolean isFirstPage)
   { 
      m_wizard = wizard;
      m_wizardPageData = wPageData;
      m_lWizardPageData = wpList;
      m_complexWizardPageData = cwPageData;
      m_wizardCase = wCase;
      m_bIsFirstPage = isFirstPage;  
      m_bIsLastPage = wPageData.getIsLast();
      m_wizardTParam = null;
      m_lWizardTParam = null;
      m_wizardTPageData = null;
      m_paramBeginIndex = initParamBeginIndex(wPageData);
      m_maxNumOfParam = wPageData.getMaxNumOfParam();
   }

   /**
    * Builds a templated page: instanceWp is the page whose parameters are shown and stored, so the
    * begin index and maximum come from it, while the last-page flag still comes from wPageData.
    * Only this constructor can mark the page as the entry page.
    */
   public CnfgWizardPage(WizardPageData instanceWp, WizardTemplatedParameterData tParamData, ArrayList tList, WizardComplexPageData cwPageData, WizardOption wCase, ArrayList wpList, WizardPageData wPageData, CnfgWizard wizard, boolean isFirstPage, boolean isEntryPage)
   {
      m_wizard = wizard;
      m_wizardTPageData = instanceWp;      
      m_wizardTParam = tParamData;
      m_lWizardTParam = tList;
      m_bIsTemplated = true;
      m_bIsFirstPage = isFirstPage;
      m_bIsTEntryPage = isEntryPage;
      m_wizardPageData = wPageData;
      m_lWizardPageData = wpList;
      m_complexWizardPageData = cwPageData;
      m_wizardCase = wCase;
      m_bIsLastPage = wPageData.getIsLast();
      m_paramBeginIndex = initParamBeginIndex(instanceWp);
      m_maxNumOfParam = instanceWp.getMaxNumOfParam();
   }

   /**
     * Clone the page data
     */
    public Object clone() 
    {
        try
        {
            // Object.clone copies fields shallowly, so a clone shares the wizard, page data and
            // lists with this page; only the int and boolean state, such as the begin index, is
            // independent.
            return super.clone();
        } 
        catch (CloneNotSupportedException e) 
        {
            // Cannot happen while the class implements Cloneable; the exception is logged and
            // rethrown as an Error so callers need not catch it.
            CnfgLog.error(e); // No one should see this.
            throw new InternalError(e.toString());
        }
    }

   public CnfgWizard getWizard()
   {
      return m_wizard;
   }
   
   public WizardPageData getWizardPageData()
   {
      return m_wizardPageData;
   }
   
   public ArrayList getWizardPageDataList()
   {
      return m_lWizardPageData;
   }
   
   public WizardComplexPageData getComplexWizardPageData()
   {
      return m_complexWizardPageData;
   }
   
   
   public WizardOption getWizardCase()
   {
      return m_wizardCase;
   }
   
   public WizardTemplatedParameterData getWizardTParam()
   {
      return m_wizardTParam;
   }
   
   public ArrayList getWizardTParamList()
   {
      return m_lWizardTParam;
   }
   
   public WizardPageData getWizardTPageData()
   {
      return m_wizardTPageData;
   }   

   public boolean isLastPage()
   {
      return m_bIsLastPage;
   }
   
   public boolean isFirstPage()
   {
      return m_bIsFirstPage;
   }
   
   public boolean isEntryPage()
   {
      return m_bIsTEntryPage;
   }
   
   public boolean isTemplatedPage()
   {
      return m_bIsTemplated;
   }  

   public boolean isActionPage()
   {
      return m_bIsTActionPage;
   }
   
   /**
    * Resetting the begin index to 0 makes setWizardValues start at the first parameter, so leading
    * action parameters are read too instead of being skipped.
    */
   public void setActionPage()
   {
      m_bIsTActionPage = true;
      // For action page, all parameters are displayed in one page.
      m_paramBeginIndex = 0;
   }
   
   public boolean isSummaryPage()
   {
      return m_bIsTSummaryPage;
   }
   
   public void setSummaryPage()
   {
      m_bIsTSummaryPage = true;
   }

   
   public int getMaxNumOfParam()
   {
      return m_maxNumOfParam;
   }
   
   /**
    * Changes only the paging step used by setNextDisplayParams; setWizardValues takes its capacity
    * from the page data instead of this field.
    */
   public void setMaxNumOfParam(int maxParam)
   {
      m_maxNumOfParam = maxParam;
   }

   public int getParamBeginIndex()
   {
      return m_paramBeginIndex;
   }
   
   /**
    * Returns the index of the first parameter that is not an action parameter. For example,
    * [action, action, normal] gives 2; if every parameter is an action parameter, or the list is
    * empty, it returns the list size, leaving nothing in the window.
    */
   public int initParamBeginIndex(WizardPageData wp)
   {
      ArrayList paramList = wp.getWizardParamList();
      
      // Find the first non-action parameter
      for(int i = 0; i < paramList.size(); i++)
      {
         WizardParameterData wparam = (WizardParameterData) paramList.get(i);
         if (!wparam.isActionParam())
         {
            return i;
         }
      }
      
      return paramList.size();
   }
   
   public void setParamBeginIndex(int index)
   {
      m_paramBeginIndex = index;
   }
   
   /**
     * Set next display parameters
     */
    public void setNextDisplayParams()
    {
       // Moves the window forward one page: with begin index 2 and a maximum of 5 the next window
       // starts at 7. The index is not clamped; past the list size the loop in setWizardValues
       // runs zero times.
       setParamBeginIndex(getParamBeginIndex() + getMaxNumOfParam());
    }
   
   /**
     * Store the values of all wizard parameters in page
     * 
     * @return true value if the page parameters are valid.
     */
    public boolean setWizardValues()
    {
       WizardPageData wp = null;
       // Templated pages read the instance page data, not the template page they were built from.
       if(isTemplatedPage())
          wp = getWizardTPageData();
       else
          wp = getWizardPageData();

       // On the entry page a failure does not stop the loop: the failing parameter's messages are
       // kept and shown once after all parameters are stored, unless the operation parameter turns
       // validation off.
       boolean bEntryIgnoreValidation = false; // for validating the entry page
       boolean bEntryIsValid = true; // for validating the entry page
       ArrayList lEntryErrorMsg = new ArrayList(); // for validating the entry page
       
       if(wp != null)
       {
          ArrayList paramList = wp.getWizardParamList();
          // A maximum of 0 or less falls back to the wizard-wide default. With a maximum of 5 and
          // begin index 2, indices 2 to 6 are read and the loop breaks at 7.
          int capacity = (wp.getMaxNumOfParam() > 0) ? wp.getMaxNumOfParam() : CnfgWizard.MAX_PARAM_PER_PAGE;
          
          // For the entry page, all parameters are displayed on the page.
          // Otherwise, the page can support the maximum number of parameters.
          int beginIdx = isEntryPage() ? 0 : getParamBeginIndex();
          boolean bRetVal = true;
          for(int i = beginIdx; i < paramList.size(); i++)
          {
             WizardParameterData wParam = (WizardParameterData) paramList.get(i);
             
             // For the entry page, it is possible that there are more parameters 
             // than capacity, do not consider the capacity limitation.
             if(!isEntryPage())
             {
                // Every parameter in the window uses up a slot, including one with no component,
                // which is then skipped without being stored or validated.
                if(capacity == 0)
                   break;
                
                capacity--;
             }
             
             // Reset for each parameter so a component that stores nothing, such as a combo box
             // with no selection, counts as valid.
             bRetVal = true;
    
             Object compObj = wParam.getComponent();
             if(compObj != null)
             {
                if(CnfgField.class.isInstance(compObj))
                {
                   CnfgField textField = ((CnfgField)compObj);
                   String sValue = textField.getText();
                   // setValue returns false for an invalid value; focus moves to the field so the
                   // user lands on the entry to correct.
                   bRetVal = wParam.getParam().setValue(sValue);
                   if(!bRetVal)
                      textField.requestFocus(); 
                }
                else if(JCheckBox.class.isInstance(compObj))
                {
                   // getSelectedObjects returns null when the box is unchecked, so the stored
                   // value is the string false or true.
                   if( ((JCheckBox)compObj).getSelectedObjects() == null)
                   {
                      bRetVal = wParam.getParam().setValue("false");
                      
                   }
                   else
                   {
                      bRetVal = wParam.getParam().setValue("true");
                   }
                   
                }
                else if(ButtonGroup.class.isInstance(compObj))
                {
                   //Store the key of the selected item as the parameter value 
                   ButtonGroup group = (ButtonGroup) compObj;
                   // Each radio button's action command is its item key, and that key is what gets
                   // stored.
                   String sKey = group.getSelection().getActionCommand();                                            
                   //handle the select used editor button group
                   if (sKey.equals("cogcnfg_wizard_usseditor"))
                   {
                      // Reached when the editor-selection key is chosen: the chosen editor's value
                      // replaces the key, a path editor supplying its cell value and any other
                      // editor being read as a CnfgField. A null value keeps the key itself.
                      Object obj = wParam.getSelectedEditor();
                      String sVal = null;
                      if (EditorPathParameter.class.isInstance(obj))
                      {
                         EditorPathParameter editor = (EditorPathParameter) obj;
                         Object oVal = editor.getCellEditorValue();
                         sVal = oVal != null ? oVal.toString() : null;                                        
                      }
                      else
                      {
                         CnfgField editor = (CnfgField) obj;
                         sVal = editor.getText();
                      }                                     
                      
                      if (sVal != null)
                         sKey = sVal;                                     
                   }
                   bRetVal = wParam.getParam().setValue(sKey);
                }
                else if(CnfgComboBox.class.isInstance(compObj))
                {
                   
                    CnfgComboBox cComboBox = (CnfgComboBox) compObj;
                   int index = cComboBox.getSelectedIndex();
                   // Index -1 means nothing is selected; then, and when the index maps to no
                   // value, the parameter is left as it is and counts as valid.
                   if(index != -1)
                   {
                 	  String sValue = wParam.getSelectedValue(index);
                 	  if (sValue != null)
                            bRetVal = wParam.getParam().setValue(sValue);
                }
                }
                else if(EditorCredential.class.isInstance(compObj))
                {
                   EditorCredential editor = (EditorCredential)compObj;
                   Object value = editor.getCellEditorValue();
                   if (value != null)
                   {
                      bRetVal = wParam.getParam().setValue(value);
                   }
                   else
                   {
                      // if value is null, indicating that credential param value is not changed.
                      bRetVal = !wParam.getParam().isBadValue();

                   }
                }
                else if(EditorSystemPassword.class.isInstance(compObj))
                {
                   EditorSystemPassword editor = (EditorSystemPassword)compObj;
                   Object value = editor.getCellEditorValue();
                   if (value != null)
                   {
                      bRetVal = wParam.getParam().setValue(value);
                   }
                   else
                   {
                      // if value is null, indicating that credential param value is not changed.
                      bRetVal = !wParam.getParam().isBadValue();
                   }
                }                        
                else if(EditorArrayParameter.class.isInstance(compObj))
                {
                  EditorArrayParameter editor = (EditorArrayParameter)compObj;
                  Object value = editor.getCellEditorValue();
                  // A null editor value leaves the parameter untouched and valid. An equal value
                  // is not set again; its validity comes from the bad-value flag of the current
                  // value.
                  if (value != null)
                  { 
                	 // only call setValue if the value differs from the current parameter value
                  	 Parameter parm = wParam.getParam();
            	  	 if (parm.isEqual(value))
            	  	 {
            	  		bRetVal = !parm.isBadValue();
            	  	 }	
            	  	 else
            	  	 {
            	  		bRetVal = parm.setValue(value);
            	  	 }
                  }
                }
                else if(EditorPathParameter.class.isInstance(compObj))
                {
                  EditorPathParameter editor = (EditorPathParameter)compObj;
                  Object value = editor.getCellEditorValue();
                  // Same rule as the array editor: the value is set only when it differs,
                  // otherwise validity comes from the existing value.
                  if (value != null)
                  { 
                      Parameter parm = wParam.getParam();
                  	  if (parm.isEqual(value))
                  	  {
                  		 bRetVal = !parm.isBadValue();
                  	  }	
                  	  else
                  	  {
                  		 bRetVal = parm.setValue(value);
                  	  }
                     
                  }
               }
            
             
                // If it is the entry page and operation value is not "create" or "switch", 
                // skip the input validation.
                if(isEntryPage() && wParam.getParam().getName().equals("operation"))
                {
                   // Reads the parameter's value after the store above. Because the flag is
                   // applied only after the loop, a non-create, non-switch operation suppresses
                   // entry errors from parameters both before and after it.
                   Object paramValue = wParam.getParam().getValue();
                   if (paramValue != null)
                   {
                     String opValue = paramValue.toString();
               
                     if ( (opValue != null) && 
                          !opValue.equals("create") && 
                          !opValue.equals("switch"))
                     {
                        bEntryIgnoreValidation = true;   
                     }
                  }
                }
               
                if (!bRetVal)
                {
                   if (!isEntryPage())
                   {
                      String msgBase = wParam.getParam().getMsgBase();
                      String sLabel = CnfgUIDocResource.getMessage(wParam.getParam().getLabel(), msgBase);
                    
                      Object[] args = {sLabel};           

                      // The message list is cloned so that putting the resolution line first does
                      // not change the list held by the parameter.
                      ArrayList lMsg = (ArrayList) wParam.getParam().getErrorMsg().clone();
                      lMsg.add(0,  CnfgResource.getMessage("Message.errorOnWizard.badvalue.resolution", args));
                      DialogMessage.showDialog(lMsg, getWizard().getWizardLabel(),
                                               DialogMessage.ICON_WARNING, DialogMessage.OPTS_NOARGS, 0);
                      // Returning here leaves the rest of the window unstored, so parameters after
                      // the failing one keep their old values.
                      return false;
                      
                   }
                   else
                   {
                      bEntryIsValid = bRetVal;
                      // Each later failure replaces the list, so only the last failing parameter's
                      // messages reach the dialog.
                      lEntryErrorMsg = (ArrayList) wParam.getParam().getErrorMsg().clone();                      
                   }
                   
                }
             }
          }
       }
       
       // Reached when wp is null, when a non-entry page stored its window without failure, or
       // after the entry page loop; only an entry failure without the ignore flag yields false
       // here.
       if ((bEntryIsValid == false) && !bEntryIgnoreValidation)
       {
          lEntryErrorMsg.add(0, CnfgResource.getMessage("Message.errorOnValidation.info"));
          DialogMessage.showDialog(lEntryErrorMsg, getWizard().getWizardLabel(),
                                    DialogMessage.ICON_WARNING, DialogMessage.OPTS_NOARGS, 0);
          
          return false;
       }
       else
       {
          return true;
       }
    }
    
    /**
     * Reports whether a page named sName is among the existing or the new instances of this page's
     * templated parameter. Null entries are skipped, and a page without a templated parameter
     * always answers false.
     */
    public boolean findWizardPage(String sName)
    {
       if(m_wizardTParam != null)
       {
          ArrayList al = m_wizardTParam.getInstancesList();
    
          WizardPageData wPage;
          for (int i = 0; i < al.size(); i++)
          {
             wPage = (WizardPageData) al.get(i);
             if(wPage != null && wPage.getName().equals(sName))
             {
                return true;
             }
          }
          
          al = getWizardTParam().getNewInstancesList();
          for (int i = 0; i < al.size(); i++)
          {
             wPage = (WizardPageData) al.get(i);
             if(wPage != null && wPage.getName().equals(sName))
             {
                return true;
             }
          }
       }
       
       return false;
    }
    
    /**
     * Puts the action state of the page data in use, the instance data for templated pages, back
     * to 0.
     */
    public void resetActionState()
    {
       WizardPageData curPage;       
       if(isTemplatedPage())
          curPage = getWizardTPageData();
       else
          curPage = getWizardPageData();
       
       if(curPage != null)          
          curPage.setActionState(0);
    }
    
    /**
     * Delegates to the page data in use and answers false when there is none.
     */
    public boolean isActionsOnly()
    {
       WizardPageData curPage = null;
       if(isTemplatedPage())
          curPage = getWizardTPageData();
       else
          curPage = getWizardPageData();
              
       if(curPage != null)          
          return curPage.isActionsOnly();
       else
          return false;
    }

}
