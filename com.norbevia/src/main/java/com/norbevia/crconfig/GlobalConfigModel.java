package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;
import com.norbevia.crconfig.data.Folder;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.i18n.ToolkitResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * The primary model for setting up the global configuration editor. It is a subclass of MappingBaseModel and
 * provides concrete implementations of :
 * - the loadModel() and validate() methods
 * - models for editing the key-value tables, lists and global parameters
 *
 * It also overrides the cancelParamChanges() method.
 * 
 */

public class GlobalConfigModel extends MappingBaseModel
{
	// **************************************************************************************************
	// Inner classes
	// **************************************************************************************************
	private class emTableModelLocaleMap extends emTableModel
	{
		private boolean m_languageOnly;

		public emTableModelLocaleMap(String tagName, boolean languageOnly)
		{
			super(tagName, "localeMap");
			m_languageOnly = languageOnly;			// if language-only is required
			m_key = new ArrayList();
			COL_CUSTOM = 1;
			COL_KEY = 2;
			COL_VALUE = 3;
			COL_DESC = 4;
		}

		/**
		 * Gets a value to display in a cell.
		 * @param row the index of the row (model)
		 * @param col the index of the column (model)
		 * @return the data to display
		 */
		public Object getValueAt(int row, int col)
		{
			// The description is looked up in the current UI locale. On a configuration error it
			// falls back to the base class cell value instead of failing.
			if (col == COL_DESC)
			{
				Object o = m_value.get(row);
				if (null != o)
				{
					try 
					{
						ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
						String sLocale = cfg.normalizeLocale(CnfgResource.getLocale().toString());
						return ToolkitResources.getLocaleDescription(o.toString(), sLocale);						
					}
					catch (CCLConfigurationException e)
					{
						CnfgLog.debug(e);
					}
				}
			}
			return super.getValueAt(row, col);
		}

		/**
		 * Sets a value (edited in the table).
		 * @param aValue the edited object
		 * @param row the index of the row (model)
		 * @param col the index of the column (model)
		 */
		public void setValueAt(Object aValue, int row, int col)
		{
			// The value is normalized before it is stored, so the duplicate check compares
			// normalized forms. If normalization fails the edit is dropped and the previous value
			// stays in place.
			if (col == COL_VALUE)
			{
				// normalize the locale value
				ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
				try 
				{
					aValue = cfg.normalizeLocale(aValue.toString());
				}
				catch (CCLConfigurationException e)
				{
					CnfgLog.error(e);
					return;
				}
			}
			super.setValueAt(aValue, row, col);
		}

		/**
		 * 
		 * Gets the display name of a column.
		 * @param col the index of the column (model)
		 * @return the column name from a resource bundle
		 */
		public String getColumnName(int col)
		{
			if (col == COL_VALUE)
				return CnfgResource.getMessage("Label.DialogGlobalConfig.hdrLocaleMapping");
			return super.getColumnName(col);
		}
		
		/**
		 * Validate a row in the table model.
		 * 
		 * @param row row index
		 * @return int value is 0 for success, otherwise an error code
		 */
		public int isRowValid(int row)
		{
			int errorCode = 0;
			String errorMessage = null;
			String value = m_value.get(row).toString();

			// Checks run in a fixed order and only the first failure is recorded: empty key (1),
			// empty value (1), region part when language-only (3), invalid locale id (2). The
			// duplicate check (4) runs only when all of these pass.
			if (m_key.get(row).toString().length() == 0)
			{
				errorCode = 1;
				Object args[] = { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrKey") };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.empty.entry", args);
			}
			else if (value.length() == 0)
			{
				errorCode = 1;
				Object args[] = { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrLocaleMapping") };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.empty.entry", args);
			}
			else if ((value.indexOf('-') != -1) && (m_languageOnly)) 
			{
				errorCode = 3;
				Object args[] = { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrLocaleMapping") };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.language.only", args);
			}
			else if (!ToolkitResources.validateLocaleId(value)) 
			{
				errorCode = 2;
				Object[] args = { value };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.invalid.locale", args);
			}
			
			// Duplicates are detected on the key column only, and the comparison is
			// case-sensitive; two rows with the same key both report error 4, each naming that
			// key.
			if (errorCode == 0)
			{
				String sKey = m_key.get(row).toString();
				for (int j = 0; j < m_key.size(); j++)
				{
					if (j != row)
					{
						String sName = m_key.get(j).toString();
						if (sKey.compareTo(sName) == 0)
						{
							errorCode = 4;
							Object args[] = { sKey };
							errorMessage = CnfgResource.getMessage("Message.globalConfiguration.existing.entry", args); 
							break;
						}
					}
				}
			}
			
			// set the current error, setting the row if necessary
			Object obj[] = { new Integer(errorCode), errorMessage }; 
			if (m_valid.size() > row) 
				m_valid.set(row, obj); 
			else
				m_valid.add(obj);			

			return errorCode;
		}
	}

	private class emTableModelLocaleList extends emTableModel
	{
		private boolean m_languageOnly;
		
		public emTableModelLocaleList(String tagName, boolean languageOnly)
		{
			super(tagName, "locale");
			m_languageOnly = languageOnly;			// if language-only is required
			COL_CUSTOM = 1;
			COL_VALUE = 2;
			COL_DESC = 3;
			COL_KEY = -1;
		}

		public Object getValueAt(int row, int col)
		{
			if (col == COL_DESC)
			{
				Object o = m_value.get(row);
				if (null != o)
				{
					try 
					{						
						ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
						String sLocale = cfg.normalizeLocale(CnfgResource.getLocale().toString());
						return ToolkitResources.getLocaleDescription(o.toString(), sLocale);						
					}
					catch (CCLConfigurationException e)
					{
						CnfgLog.debug(e);
					}
				}
			}
			return super.getValueAt(row, col);
		}

		public void setValueAt(Object aValue, int row, int col)
		{
			// Same normalization as the locale map: a value that cannot be normalized is logged
			// and the edit is discarded.
			if (col == COL_VALUE)
			{    
				// normalize the locale value
				ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
				try 
				{
					aValue = cfg.normalizeLocale(aValue.toString());
				}
				catch (CCLConfigurationException e)
				{
					CnfgLog.error(e);
					return;
				}
			}
			super.setValueAt(aValue, row, col);
		}

		public String getColumnName(int col)
		{
			if (col == COL_VALUE)
				return CnfgResource.getMessage("Label.DialogGlobalConfig.hdrSupportedLocale");
			return super.getColumnName(col);
		}

		/**
		 * Validate a row in the table model.
		 * 
		 * @param row row index
		 * @return int value is 0 for success, otherwise an error code
		 */
		public int isRowValid(int row)
		{
			int errorCode = 0;
			String errorMessage = null;
			String value = m_value.get(row).toString();
			
			if (value.length() == 0)
			{
				errorCode = 1;
				Object args[] = { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrSupportedLocale") };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.empty.entry", args);
			}
			else if ((value.indexOf('-') != -1)
					&& (m_languageOnly))     
			{
				errorCode = 3;
				Object args[] = { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrSupportedLocale") };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.language.only", args);
			}
			else if (!ToolkitResources.validateLocaleId(value)) 
			{
				errorCode = 2;
				Object[] args = { value };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.invalid.locale", args);
			}
			
			// For a locale list the value itself is the identity, so duplicates are found by
			// comparing values, case-sensitively.
			if (errorCode == 0)
			{
				for (int j = 0; j < m_value.size(); j++)
				{
					if (j != row)
					{
						String sName = m_value.get(j).toString();
						if (value.compareTo(sName) == 0)
						{
							errorCode = 4;
							Object args[] = { value };
							errorMessage = CnfgResource.getMessage("Message.globalConfiguration.existing.entry", args); 
							break;
						}
					}
				}
			}
			
			// set the current error, setting the row if necessary
			Object obj[] = { new Integer(errorCode), errorMessage }; 
			if (m_valid.size() > row) 
				m_valid.set(row, obj); 
			else
				m_valid.add(obj);			

			return errorCode;
		}

		/**
		 * Remove the selected rows from the table.
		 */
		public boolean removeSelected()
		{
			int count = 0;
			for (int j = 0; j < m_count; j++)
				if (((Boolean) m_select.get(j)).booleanValue())
					count++;
			
			// not all the locales may be removed
			if (count == m_count)
			{
				if (m_count == 1)
				{
					Object[] messages = { 
						new StringBuffer(CnfgResource.getMessage("Message.globalConfiguration.warning.deleting.one.locale")).append("\n").toString(),
						CnfgResource.getMessage("Message.globalConfiguration.warning.deleting.one.locale.fix")
						};
					DialogMessage.showDialog(messages, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);				
				}
				else if (m_count > 1)
				{
					Object[] messages = { 
						new StringBuffer(CnfgResource.getMessage("Message.globalConfiguration.warning.deleting.locales")).append("\n").toString(),
						CnfgResource.getMessage("Message.globalConfiguration.warning.deleting.locales.fix")
						};
					DialogMessage.showDialog(messages, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);									
				}
				
				return false;
			}

			// Rows are removed from the highest index down so that earlier removals do not shift
			// the indexes still to be visited; m_select, m_key, m_value and m_valid must all lose
			// the same index to stay aligned.
			for (int i = m_count - 1; i >= 0; i--)
			{
				if (((Boolean) m_select.get(i)).booleanValue())
				{
					m_select.remove(i);
					String sOldVal = null;
					// This model sets COL_KEY to -1 and never assigns m_key itself, so the removed
					// value, not a key, is normally the one rechecked for duplicates.
					if (m_key != null)								
					{
						sOldVal = m_key.get(i).toString();
						m_key.remove(i);
					}
					else
						sOldVal = m_value.get(i).toString();
					m_value.remove(i);
					m_valid.remove(i);
					m_count--;
						
					// An empty removed value is skipped, since it could not have been reported as
					// a duplicate of another row.
					if (sOldVal != null && sOldVal.length() > 0)
					{
						scanDuplicates(sOldVal, (m_key != null) ? m_key : m_value);	// just remove the error, and potentially rescan to find other occurrences of the same error
					}					
					// The deletion event is fired after all parallel lists are shortened, so
					// listeners see a consistent row count.
					fireTableRowsDeleted(i, i);							
				}
			}
			
			return true;
		}
	}

	private class emTableModelCurrency extends emTableModel
	{
		public emTableModelCurrency()
		{
			super("supportedCurrencies", "currency");
			COL_CUSTOM = 1;
			COL_VALUE = 2;
			COL_DESC = 3;
			COL_KEY = -1;
		}

		public Object getValueAt(int row, int col)
		{
			if (col == COL_DESC)
			{
				Object o = m_value.get(row);
				if (null != o)
				{
					try 
					{
						
						ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
						String sLocale = cfg.normalizeLocale(CnfgResource.getLocale().toString());
						return ToolkitResources.getCurrencyDescription(o.toString(), sLocale);
					}
					catch (CCLConfigurationException e)
					{
						CnfgLog.debug(e);
					}
				}
			
			}
			return super.getValueAt(row, col);
		}

		public void setValueAt(Object aValue, int row, int col)
		{
			// Currency codes are upper-cased before they are stored, so "usd" and "USD" become the
			// same value and are caught by the duplicate check.
			if (col == COL_VALUE)
				aValue = aValue.toString().toUpperCase();
			super.setValueAt(aValue, row, col);
		}

		public String getColumnName(int col)
		{
			if (col == COL_VALUE)
				return CnfgResource.getMessage("Label.DialogGlobalConfig.hdrCurrency");
			return super.getColumnName(col);
		}

		/**
		 * Validate a row in the table model.
		 * 
		 * @param row row index
		 * @return int value is 0 for success, otherwise an error code
		 */
		public int isRowValid(int row)
		{
			// For currencies only emptiness (1) and exact duplicates (4) are checked; the code
			// itself is not validated.
			int errorCode = 0;
			String errorMessage = null;
			Object[] args;
			String value;
			
			if (m_value.get(row).toString().length() == 0)
			{
				errorCode = 1;
				args = new Object[] { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrCurrency") };
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.empty.entry", args);
			}
			else
			{
				value = m_value.get(row).toString();
				for (int j = 0; j < m_value.size(); j++)
				{
					if (j != row)
					{
						String sName = m_value.get(j).toString();
						if (value.compareTo(sName) == 0)
						{
							// value is duplicated
							errorCode = 4;
							args = new Object[] { value };
							errorMessage = CnfgResource.getMessage("Message.globalConfiguration.existing.entry", args); //$NON-NLS-1$
							break;
						}
					}
				}
			}
			// set the current error, setting the row if necessary
			Object obj[] = { new Integer(errorCode), errorMessage }; 
			if (m_valid.size() > row) 
				m_valid.set(row, obj); 
			else
				m_valid.add(obj);			
			
			return errorCode;
		}
	}

	/**
	 * Model for the font tab, for editing just a list of font names (not the key-value pair).
	 *
	 */
	private class emTableModelFont extends emTableModel
	{
		public emTableModelFont()
		{
			super("supportedFonts", "font");
			COL_CUSTOM = 1;
			COL_VALUE = 2;
			COL_DESC = -1;
			COL_KEY = -1;
		}

		/**
		 * 
		 * Gets a value to display in a cell.
		 * @param row the index of the row (model)
		 * @param col the index of the column (model)
		 * @return the desired column data can be null if the desired column is "description"
		 */
		public Object getValueAt(int row, int col)
		{
			// Fonts have no description column (COL_DESC is -1), so this branch returns null only
			// if a caller asks for column -1.
			if (col == COL_DESC)
				return null;
			return super.getValueAt(row, col);
		}

		/**
		 * Gets the display name of a column.
		 * @param col the index of the column (model)
		 * @return the column name from a resource bundle
		 */
		public String getColumnName(int col)
		{
			if (col == COL_VALUE)
				return CnfgResource.getMessage("Label.DialogGlobalConfig.hdrFont");	
			return super.getColumnName(col);
		}

		/**
		 * Validate a row in the table model.
		 * 
		 * @param row row index
		 * @return int value is 0 for success, otherwise an error code
		 */
		public int isRowValid(int row)
		{
			int errorCode = 0;
			String errorMessage = null;
			
			if (m_value.get(row).toString().length() == 0)
			{
				// value cannot be empty
				errorCode = 1;

				Object args[] = { CnfgResource.getMessage("Label.DialogGlobalConfig.hdrFont") }; 
				errorMessage = CnfgResource.getMessage("Message.globalConfiguration.empty.entry", args); 
				
			}
			else
			{
				String value = m_value.get(row).toString();
				for (int j = 0; j < m_value.size(); j++)
				{
					if (j != row)
					{
						String sName = m_value.get(j).toString();
						if (sName.compareTo(value) == 0)
						{
							// value is duplicated						
							errorCode = 4;
							Object args[] = { value }; 
							errorMessage = CnfgResource.getMessage("Message.globalConfiguration.existing.entry", args); 
							break;
						}
					}
				}
			}
			
			// set the current error, setting the row if necessary
			Object obj[] = { new Integer(errorCode), errorMessage }; 
			if (m_valid.size() > row) 
				m_valid.set(row, obj); 
			else
				m_valid.add(obj);			

			return errorCode;

		}
	}
	
	private class emTableModelGlobalParams extends CnfgTableModel
	{
		private Folder m_globalParamFolder;
			
		protected int m_lastErrorRow;	// bad parameter row
		protected int m_lastErrorCol;
		protected ArrayList m_lastErrorMessage;
		
		protected ArrayList m_lOriginalParamValues = new ArrayList(); // for rollback for each model
		
		public emTableModelGlobalParams(Folder f)
		{

			m_globalParamFolder = f;
			buildDisplayData(f);						
		}
		
		protected String getCaption()
		{
			return m_globalParamFolder != null ? m_globalParamFolder.getLabel() : "???";
		}
		
		protected void load(Element parentElement)
		{	    	    
			Iterator elementIterator = parentElement.elements("parameter").iterator();
			Element paramElem;

			while (elementIterator.hasNext())
			{
				paramElem = (Element) elementIterator.next();
				String sPName = paramElem.attributeValue("name", "");
				// Parameter elements whose name is not in this folder are ignored, as are those
				// without a value child.
				Parameter param = m_globalParamFolder.findParm(sPName);
				if (param != null)
				{
					Element valueElem = paramElem.element("value");
					if (valueElem != null)
					{							
						// Value-change notification is turned off so that loading a global value
						// does not spread across the rest of the configuration.
						param.setFireValueChanged(false); // for global parameters, we don't need the value changed to reflect across the whole configuration
						param.setValue(valueElem);								
					}
				}						
			}
			
			// stores original params value for rollback when cancel
			ArrayList paramList = m_globalParamFolder.getParameters();
			for (int i=0; i < paramList.size(); i++)						
			{
				fireTableRowsInserted(i, i);							
				Parameter p = (Parameter) paramList.get(i);
				m_lOriginalParamValues.add(p.getValue());
				
			}			

		}
		
		/**
		 * Restores each parameter from m_lOriginalParamValues by position; this requires load to
		 * have run first and the folder's parameter list to keep the same order and size.
		 */
		protected void cancelParamChanges()
		{    														
			ArrayList lp = m_globalParamFolder.getParameters();														
			for (int i = 0; i < lp.size(); i++)
			{
				Parameter p = (Parameter)lp.get(i);
				Object oValue = m_lOriginalParamValues.get(i);
								
				// set back original values
				p.setValue(oValue);				
			}																			
		}
		
		/**
		 * 
		 * Dump the data into the configuration file (use as a copy target).
		 * @param parentElement the dom element into which the data is dumped
		 */
		protected void save(Element parentElement)
		{
			// first, clean up the content of the parentElement node: all the parameter with the same name of the global parameter should be deleted
			Iterator elementIterator = parentElement.elements("parameter").iterator();
			Element paramElem;
			
			while (elementIterator.hasNext())
			{
				paramElem = (Element) elementIterator.next();
				String sPName = paramElem.attributeValue("name", "");
				Parameter param = m_globalParamFolder.findParm(sPName);
				if (param != null)
				{
					// delete the parameter from the revised tree that have the same name of the global parameter
					parentElement.remove(paramElem);
				}
			}												
			// serialize all the non-local parameters of the global folder
			ArrayList paramList = m_globalParamFolder.getParameters();			
			for (int i=0; i < paramList.size(); i++)
			{
				Parameter param = (Parameter) paramList.get(i);
				ArrayList errors = new ArrayList();
				
				// Local parameters are not written to the global section.
				if (param.isLocal()) continue;
				try 
				{
					// A serialization failure on one parameter is swallowed so the remaining
					// parameters are still written; the errors list is discarded.
					param.serialize(parentElement, false, errors, false, false);
				}
				catch (Exception e)
				{
				}
			}								
		}
								
		protected boolean isValid()
		{
			// Only the first bad parameter is recorded. Row and column are reset to -1 when every
			// parameter is valid, but m_lastErrorMessage keeps its previous value.
			m_lastErrorRow = -1;		// assume no error on bad param
			m_lastErrorCol = -1;

			ArrayList paramList = m_globalParamFolder.getParameters();			
			for (int i=0; i < paramList.size(); i++)						
			{
				Parameter param = (Parameter) paramList.get(i);
				if (param != null && param.isBadValue())
				{
					// get first bad param + initialize error parameters if bad parameter			
					m_lastErrorRow = i;
					// Column 3 is where the failing value is reported for the error position.
					m_lastErrorCol = 3;
					m_lastErrorMessage = param.getErrorMsg();

					return false;
				}
			}
			
			return true;
		}

		protected void getErrorMessages(List lErrors)
		{
			ArrayList paramList = m_globalParamFolder.getParameters();			
			for (int i=0; i < paramList.size(); i++)						
			{
				Parameter param = (Parameter) paramList.get(i);
				if (null != param && param.isBadValue())
				{
					// The parameter label is collected here; validate wraps it in the
					// global-parameter message.
					lErrors.add(param.getLabel()); // Add the name of the parameter
				}
			}
		}


		public int getLastErrorRow()
		{
			return m_lastErrorRow;
		}

		public int getLastErrorCol()
		{
			return m_lastErrorCol;
		}

		public ArrayList getLastErrorMessage()
		{
			return m_lastErrorMessage;
		}
	}

	public GlobalConfigModel() throws DataManagerException
	{
		super();
	}
	
	protected void loadModel() throws DataManagerException
	{
		DataManager mgr  = DataManager.getInstance();
		ArrayList lGlobalFolders = mgr.getGlobalConfigFolders();
		
		
		// first the mapping tab and table models
		m_tmPageModels = new emTableModel[6];
		m_tmPageModels[0] = new emTableModelLocaleList("supportedProductLocales", false);
		m_tmPageModels[1] = new emTableModelLocaleList("supportedContentLocales", false);
		m_tmPageModels[2] = new emTableModelLocaleMap("productLocaleMap", false);
		m_tmPageModels[3] = new emTableModelLocaleMap("contentLocaleMap", false);
		m_tmPageModels[4] = new emTableModelCurrency();
		m_tmPageModels[5] = new emTableModelFont();	
		
		// then the tab and table models for the global parameter
		m_tmParamPageModels = new CnfgTableModel[lGlobalFolders.size()];
			
		for (int i = 0; i < lGlobalFolders.size(); i++)
		{
			Folder globalFolder = (Folder)lGlobalFolders.get(i);
			m_tmParamPageModels[i] = new emTableModelGlobalParams(globalFolder);
		}
		
		m_tabCount = 6;
		m_paramTabCount = lGlobalFolders.size();
		
		// loadData runs only after both arrays and both counts are set, since it works through
		// them.
		loadData();
	}
	
	public void validate(List lErrors)
	{
		// first validate the locales-related data
		for (int i=0; i < m_tabCount; i++)
		{
			String sLabel = m_tmPageModels[i].getCaption();
			Object[] args = new Object[] { CnfgResource.getMessage("Title.DialogGlobalConfig"), sLabel };
			String sMessage = CnfgResource.getMessage("Message.errorOnValidation.locale.badvalue.resolution", args);		
			ArrayList errors = new ArrayList();
			m_tmPageModels[i].getErrorMessages(errors);
			for (int ierr = 0; ierr < errors.size(); ierr++)
			{
				String sErr = (String)errors.get(ierr);
				lErrors.add(sMessage + " " + sErr);
			}			
		}
		
		// now, validate the params
		for (int j = 0; j < m_paramTabCount; j++)
		{
			String sLabel = m_tmParamPageModels[j].getCaption();
			Object[] args = new Object[] { CnfgResource.getMessage("Title.DialogGlobalConfig"), sLabel };
			String sMessage = CnfgResource.getMessage("Message.errorOnValidation.locale.badvalue.resolution", args);		
			ArrayList errors = new ArrayList();
			((emTableModelGlobalParams)m_tmParamPageModels[j]).getErrorMessages(errors);
			for (int ierr = 0; ierr < errors.size(); ierr++)
			{
				String sParamLabel = (String)errors.get(ierr);
				Object[] args2 = new Object[] { sParamLabel };
				String sMessage2 = CnfgResource.getMessage("Message.errorOnValidation.globalparam.badvalue.resolution", args2);
				lErrors.add(sMessage + " " + sMessage2);
			}
		}
	}

	// rollback method, called when 'cancel' is performed on changes
	protected void cancelParamChanges()
	{									
		for (int i=0; i < m_paramTabCount; i++)
		{									
			m_tmParamPageModels[i].cancelParamChanges();												
		}							
	}
	


}
