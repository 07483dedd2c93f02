/*
 * Holds a set of editable tables, each backed by one child element of the locale maps XML element,
 * and a dirty flag they share. A subclass's loadModel, run from the constructor, must set the tab
 * counts and fill m_tmPageModels and m_tmParamPageModels. loadData then has each table read its
 * rows from the element DataManager returns, and save writes the rows back as fresh XML entries.
 * Each emTableModel keeps per-row lists of selection flag, optional key, value, and an error code
 * with message. Edits and removals rescan duplicates so that one remaining copy of a formerly
 * duplicated value can be marked valid again.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class MappingBaseModel
{

    protected int m_tabCount;
    protected int m_paramTabCount;
    protected emTableModel[] m_tmPageModels;
    protected CnfgTableModel[] m_tmParamPageModels;

    /**
     * Set by the tables when an edit stores data or a loaded row fails validation; read through
     * isDirty.
     */
    private boolean m_bDirty = false;

    //XML identifier
    protected final static String XML_ROOT = "localeConfiguration";
    protected final static String XML_PRODUCT_LOCALE_MAP = "productLocaleMap";
    protected final static String XML_CONTENT_LOCALE_MAP = "contentLocaleMap";
    protected final static String XML_SUPPORTED_PRODUCT_LOCALES = "supportedProductLocales";
    protected final static String XML_SUPPORTED_CONTENT_LOCALES = "supportedContentLocales";
    protected final static String XML_SUPPORTED_CURRENCIES = "supportedCurrencies";
    
    protected final static String XML_SUPPORTED_FONTS = "supportedFonts";
    protected final static String XML_FONTS_MAP = "fontsMap";
    protected final static String XML_LOCALE = "locale";
    protected final static String XML_LOCALE_MAP = "localeMap";
    protected final static String XML_CURRENCY = "currency";
    protected final static String XML_FONT = "font";
    protected final static String XML_FONT_MAP = "fontMap";

    
    
    
    /**
     * loadModel runs inside this constructor, so a subclass's override executes before that
     * subclass's own field initializers and constructor body. Any DataManagerException it throws
     * propagates, and no instance is created.
     */
    public MappingBaseModel() throws DataManagerException{
        super();
        try{
            loadModel();
        }catch(DataManagerException e){
            throw e;
        }
        
    }
    
    protected void setDirtyFlag(boolean bDirty)
    {
        m_bDirty = bDirty;
    }
    
    protected boolean isDirty()
    {
        return m_bDirty;
    }
    
    protected abstract void loadModel() throws DataManagerException;
    
    /**
     * Loads all page tables, then all parameter tables, from the same root element; the arrays
     * must hold at least m_tabCount and m_paramTabCount models, otherwise indexing them throws.
     */
    protected void loadData() throws DataManagerException
    {
        try{
            Element rootElement = DataManager.getInstance().getLocaleMapsElement();
            for (int i=0; i < m_tabCount; i++){
                m_tmPageModels[i].load(rootElement);
            }
            for (int i=0; i < m_paramTabCount; i++){
                m_tmParamPageModels[i].load(rootElement);
            }
        } catch(DataManagerException e){
            throw e;
        }
    }
    
    protected void cancelParamChanges()
    {
    }
    
    protected int getTabCount(){
        return m_tabCount;
    }
    
    protected int getParamTabCount(){
        return m_paramTabCount;
    }
    
    /**
     * Table over lists indexed by row: m_select holds Boolean checkbox flags, m_key holds keys
     * (null for a single-column table, where only m_value is used), and m_valid holds one Object[]
     * per row of Integer error code (0 valid, above 0 an error) and message. m_count is the row
     * count.
     */
    protected abstract class emTableModel extends AbstractTableModel{
        protected int m_count;
        protected ArrayList m_select = new ArrayList();
        protected ArrayList m_key = null;
        protected ArrayList m_value = new ArrayList();
        protected ArrayList m_valid = new ArrayList();
        protected int m_lastErrorRow;

        private String m_tagName;
        private String m_tagEntry;

        /**
         * Column indexes, where -1 means the column is absent; subclasses can give KEY or DESC a
         * real index.
         */
        protected int COL_SELECT;
        protected int COL_CUSTOM;
        protected int COL_KEY;
        protected int COL_VALUE;
        protected int COL_DESC;
        
        protected Class m_browser;      
        
        
        /**
         * @return the index of the value column
         */
        public int getColValue() {
            return COL_VALUE;
        }
        
        /**
         * The defaults put the checkbox in column 0, validity in column 1 and the value in column
         * 2, with no key or description column.
         */
        public emTableModel(String tagName, String tagEntry) {
            m_tagName = tagName;
            m_tagEntry = tagEntry;

            COL_SELECT = 0;
            COL_CUSTOM = 1;
            COL_VALUE = 2;
            COL_KEY = -1;
            COL_DESC = -1;
        }

        /**
         * The 2 counts the select and value columns, which are always present; the defaults give 2
         * + 0 + 0 + 1 = 3.
         */
        public int getColumnCount() {
            return 2 + (COL_KEY != -1 ? 1 : 0) + (COL_DESC != -1 ? 1 : 0) + (COL_CUSTOM != -1 ? 1 : 0);
        }

        public int getRowCount() {
            return m_count;
        }

        private boolean isBrowseEnabled() {
            return m_browser != null;
        }

        /**
         * The validity column is derived from the row's error code and is true only for code 0; a
         * column that matches nothing gives null.
         */
        public Object getValueAt(int row, int col) {
            if (col == COL_SELECT) {
                return m_select.get(row);
            } else if (col == COL_KEY)
                return m_key.get(row);
            else if (col == COL_VALUE)
                return m_value.get(row);
            else if (col == COL_CUSTOM) {
                boolean isValid=((Integer)(((Object[])m_valid.get(row))[0])).intValue() == 0;
                return new Boolean(isValid);
            }
            return null;
        }

        /**
         * After a row stops holding sValue, this looks at rows that still hold it with code 0 or
         * code 4; if none has code 0, the first of them gets code 0, so one copy counts as valid,
         * and its message is left as it was. Example: values en, en, en with codes 0, 4, 4; row 0
         * changes to fr, rows 1 and 2 match with code 4, so row 1 becomes 0.
         */
        protected void scanDuplicates(String sValue, ArrayList list) {
            boolean validentry=false;
            ArrayList dupList=new ArrayList();
            for (int i=0; i < list.size(); i++) {
                String curValue=list.get(i).toString();
                int errCode=((Integer)((Object[])m_valid.get(i))[0]).intValue();
                if (curValue.equals(sValue) && (errCode == 4 || errCode == 0)) {
                    if (errCode == 0)
                        validentry=true;
                    dupList.add(new Integer(i));
                }
            }
            if (dupList.size() > 0 && !validentry) {
                Object[] obj=(Object[])m_valid.get(((Integer)dupList.get(0)).intValue());
                obj[0]=new Integer(0);
            }
        }

        /**
         * A new value is stored when it differs from the old one, or when both are empty so an
         * empty cell is revalidated; null is ignored. Each stored change revalidates the row, sets
         * the dirty flag and rescans the old non-empty value: keys in key mode, values only when
         * there is no key column. The final cell-updated event fires even when nothing was stored.
         */
        public void setValueAt(Object aValue, int row, int col) {
            if (col == COL_SELECT) {
                m_select.set(row, aValue);
            } else if (col == COL_KEY) {
                String sNewVal = (String)aValue;
                String sOldVal = (String)m_key.get(row);
                if (sNewVal != null)
                {
                    if (!sNewVal.equals(sOldVal) || (sNewVal.length() == 0 && sOldVal.length() == 0)) {
                        m_key.set(row, aValue);
                        isRowValid(row);
                        setDirtyFlag(true);
                        if (sOldVal.length() > 0)
                            scanDuplicates(sOldVal, m_key);
                    }
                }
            } else if (col == COL_VALUE) {
                String sNewVal = (String)aValue;
                String sOldVal = (String)m_value.get(row);
                if (sNewVal != null)
                {
                    if (!sNewVal.equals(sOldVal) || (sNewVal.length() == 0 && sOldVal.length() == 0)) {
                        m_value.set(row, aValue);
                        isRowValid(row);
                        fireTableCellUpdated(row, COL_DESC);
                        setDirtyFlag(true);
                        if (sOldVal.length() > 0 && COL_KEY == -1)
                            scanDuplicates(sOldVal, m_value);
                    }
                }
            }
            fireTableCellUpdated(row, col);
        }

        public String getColumnName(int col) {
            if (col == COL_KEY)
                return CnfgResource.getMessage("Label.DialogGlobalConfig.hdrKey");
            else if (col == COL_DESC)
                return CnfgResource.getMessage("Label.DialogGlobalConfig.hdrDescription");
            else return  " ";
        }

        public Class getColumnClass(int col) {
            if (col == COL_SELECT) {
                return Boolean.class;
            }
            return String.class;
        }

        /**
         * Checkbox, key and value cells are editable; the description and validity cells are
         * display-only.
         */
        public boolean isCellEditable(int row, int col) {
            return col != COL_DESC && col != COL_CUSTOM;
        }

        /**
         * Pairs m_tagName with a resource key from the captions table through
         * ResourceIdentifiers.findID and returns the localized text for that key.
         */
        public String getCaption() {
            final String XML_SUPPORTED_PRODUCT_LOCALES = "supportedProductLocales";
            final String XML_SUPPORTED_CONTENT_LOCALES = "supportedContentLocales";
            final String XML_PRODUCT_LOCALE_MAP = "productLocaleMap";
            final String XML_CONTENT_LOCALE_MAP = "contentLocaleMap";
            final String XML_SUPPORTED_CURRENCIES = "supportedCurrencies";
            final String XML_SUPPORTED_FONTS = "supportedFonts";
            final String XML_FONTS_MAP = "fontsMap";
            String[][] captions =
                {
                    { XML_SUPPORTED_PRODUCT_LOCALES, "Label.DialogGlobalConfig.tabSupportedProductLocales"},
                    { XML_SUPPORTED_CONTENT_LOCALES, "Label.DialogGlobalConfig.tabSupportedContentLocales"},
                    { XML_PRODUCT_LOCALE_MAP, "Label.DialogGlobalConfig.tabProductLocaleMap"},
                    { XML_CONTENT_LOCALE_MAP, "Label.DialogGlobalConfig.tabContentLocaleMap"},
                    { XML_SUPPORTED_CURRENCIES, "Label.DialogGlobalConfig.tabSupportedCurrencies"},
                    { XML_SUPPORTED_FONTS, "Label.DialogGlobalConfig.tabSupportedFonts"},
                    { XML_FONTS_MAP, "Label.DialogFontsMapping.tabFontsMap"},
                };
            return CnfgResource.getMessage(ResourceIdentifiers.findID(captions, m_tagName));
        }

        public abstract int isRowValid(int row);

        /**
         * Stops at the first row whose code is above 0 and records it for getLastErrorRow;
         * m_lastErrorRow is -1 when every row passes.
         */
        public boolean isValid() {
            m_lastErrorRow=-1;
            for (int i=0; i < m_count; i++) {
                Object[] obj=(Object[])m_valid.get(i);
                if (((Integer)obj[0]).intValue() > 0) {
                    m_lastErrorRow=i;
                    return false;
                }
            }
            return true;
        }

        public String getErrorMessage(int row) {
            Object[] obj=(Object[])m_valid.get(row);
            return (String)obj[1];
        }
        
        /**
         * Appends the message of every row whose code is above 0, in row order; lErrors is not
         * cleared first.
         */
        public void getErrorMessages(ArrayList lErrors) {
            for (int i=0; i < m_count; i++) {
                Object[] obj=(Object[])m_valid.get(i);
                if (((Integer)obj[0]).intValue() > 0)
                    lErrors.add((String)obj[1]);
            }
        }
        
        public Integer getErrorCode(int row) {
            Object[] obj=(Object[])m_valid.get(row);
            return (Integer)obj[0];
        }

        //* add a new empty row to the table and return the inserted row index
        public int addEmpty() {
            // A new row starts unselected, with empty strings and code 0 with no message, so it
            // counts as valid until edited; the returned index is the row count before the insert.
            m_select.add(new Boolean(false));
            if (m_key != null)
                m_key.add(new String());
            m_value.add(new String());
            Object[] obj = { new Integer(0), null };
            m_valid.add(obj);
            int index=m_count++;
            fireTableRowsInserted(index, index);
            return index;
        }

        //* if table has one or more selected rows
        public boolean isSelected() {
            for (int i=0; i < m_count; i++)
                if (((Boolean)m_select.get(i)).booleanValue())
                    return true;
            return false;
        }

        //* remove selected rows from table
        public boolean removeSelected() {
            // Walks backwards so that removing row i does not shift rows still to be visited.
            // After each removal the removed key, or the value when there is no key column, is
            // rescanned so a remaining duplicate can become valid, and a delete event fires for
            // that row. Always returns true.
            for (int i=m_count - 1; i >= 0; i--) {
                if (((Boolean)m_select.get(i)).booleanValue()) {
                    //* remove item
                    m_select.remove(i);
                      String sOldVal = null;
                    if (m_key != null) {
                        sOldVal = m_key.get(i).toString();
                        m_key.remove(i);
                    } else {
                        sOldVal = m_value.get(i).toString();
                    }
                    m_value.remove(i);
                    m_valid.remove(i);
                    m_count--;
                    
                    if (sOldVal != null && sOldVal.length() > 0) {
                        scanDuplicates(sOldVal, ((m_key != null) ? m_key : m_value));
                    }
                    fireTableRowsDeleted(i, i);
                }
            }
            return true;
        }

        public int getLastErrorRow() {
            return m_lastErrorRow;
        }

        /**
         * Called only by load in key mode, where m_key is not null. Because the key was just
         * appended, lastIndexOf finds this new row. A row that fails validation sets the dirty
         * flag, so loaded data with errors counts as changed. Returns the new row's index.
         */
        private int add(String key, String value) {
            m_select.add(new Boolean(false));
            if (m_key != null)
                m_key.add(key);
            m_value.add(value);
            int iRes = isRowValid(m_key.lastIndexOf(key));
            if (iRes > 0) {
                setDirtyFlag(true);
            }
            fireTableRowsInserted(m_count, m_count);
            return m_count++;
        }

        /**
         * Single-column variant: lastIndexOf finds the value just appended at the end, even when
         * earlier rows hold the same value.
         */
        private int add(String value) {
            m_select.add(new Boolean(false));
            m_value.add(value);
            int iRes = isRowValid(m_value.lastIndexOf(value));
            if (iRes > 0)
                setDirtyFlag(true);
            fireTableRowsInserted(m_count, m_count);
            return m_count++;
        }

        /**
         * Appends one row per m_tagEntry child of the m_tagName element, after any rows already
         * present. In key mode the row takes the key and value attributes, otherwise the id
         * attribute; a missing attribute gives null from dom4j, and a missing tag element loads
         * nothing.
         */
        protected void load(Element parentElement) {
            Element tagElement = parentElement.element(m_tagName);
            if (null != tagElement) {
                List elements = tagElement.elements(m_tagEntry);
                for (Iterator it = elements.iterator(); it.hasNext();) {
                    Element entry = (Element)it.next();
                    if (m_key != null) {
                        String value = entry.attributeValue("value");
                        String key = entry.attributeValue("key");
                        add(key, value);
                    } else {
                        String id = entry.attributeValue("id");
                        add(id);
                    }
                }
            }
        }

        /**
         * Rebuilds the m_tagName element from scratch: any existing one is removed and a new one
         * appended, so it ends up as the parent's last child. Each row becomes one m_tagEntry
         * element with key and value attributes, or with an id attribute holding the value when
         * there is no key column.
         */
        protected void save(Element parentElement) {
            Element tagElement = parentElement.element(m_tagName);
            if (null != tagElement) {
                parentElement.remove(tagElement);
            }
            tagElement = DocumentHelper.createElement(m_tagName);
            parentElement.add(tagElement);
            for (int i=0; i < m_count; i++) {
                Element newEntry = DocumentHelper.createElement(m_tagEntry);
                if (m_key != null) {
                    newEntry.addAttribute("key", m_key.get(i).toString());
                    newEntry.addAttribute("value", m_value.get(i).toString());
                } else {
                    newEntry.addAttribute("id", m_value.get(i).toString());
                }
                tagElement.add(newEntry);
            }
        }

    }


}
