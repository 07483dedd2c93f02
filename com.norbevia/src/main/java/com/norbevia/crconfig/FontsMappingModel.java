/*
 * Table model for font mappings, each pairing a key with a font name, on a single tab with no
 * parameter tabs. loadModel creates the one emTableModelFontsMap page, reads the fontPaths
 * parameter for use in error text, then calls loadData. isRowValid checks rows one at a time and
 * records each result in m_valid. validate adds a single message for the whole table when the page
 * is invalid.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;
import com.norbevia.crconfig.data.Parameter;

import java.util.ArrayList;
import java.util.List;

public class FontsMappingModel extends MappingBaseModel
{
    /**
     * Holds the value of the "fontPaths" parameter, or "" when that parameter is absent. It is
     * only used as an argument in the invalid-font message.
     */
    private String  m_fontPath;

    public FontsMappingModel() throws DataManagerException
    {
    }

    /**
     * Column layout: custom at 1, key at 2, value at 3, and no description column (-1). m_browser
     * names EditorFontBrowser as the browser class.
     */
    private class emTableModelFontsMap extends emTableModel
    {
        public emTableModelFontsMap(String tagName)
        {
            super(tagName, "fontMap");
            m_key = new ArrayList();
            COL_CUSTOM = 1;
            COL_KEY = 2;
            COL_VALUE = 3;
            COL_DESC = -1;
            m_browser = EditorFontBrowser.class;
        }

        public String getColumnName(int col)
        {
            if (col == COL_KEY)
                return CnfgResource
                        .getMessage("Label.DialogFontsMapping.hdrKey");
            if (col == COL_VALUE)
                return CnfgResource
                        .getMessage("Label.DialogFontsMapping.hdrValue");
            return super.getColumnName(col);
        }

        /**
         * Checks run in this order: empty key (code 1), empty value (1), value not a valid font
         * (2). Only if all pass is the key compared with every other row (4). The comparison is
         * case-sensitive: two "Arial" keys both fail with code 4, while "arial" and "Arial" both
         * pass.
         */
        public int isRowValid(int row)
        {
            String errorMessage = null;
            int errorCode = 0;
            String value = m_value.get(row).toString();
            if (m_key.get(row).toString().length() == 0)
            {
                errorCode = 1;
                Object[] args = new Object[] { CnfgResource
                        .getMessage("Label.DialogFontsMapping.hdrKey") };
                errorMessage = CnfgResource.getMessage(
                        "Message.globalConfiguration.empty.entry", args);
            }
            else if (value.length() == 0)
            {
                errorCode = 1;
                Object[] args = new Object[] { CnfgResource
                        .getMessage("Label.DialogFontsMapping.hdrValue") };
                errorMessage = CnfgResource.getMessage(
                        "Message.globalConfiguration.empty.entry", args);
            }
            else if (!EditorFontBrowser.FontMapperListModel
                    .isValidFont(value.toString()))
            {
                errorCode = 2;
                Object[] args = new Object[] { value.toString(), m_fontPath };
                errorMessage = CnfgResource.getMessage(
                        "Message.FontName.invalid", args);

            }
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
                            Object[] args = new Object[] { sKey };
                            errorMessage = CnfgResource
                                    .getMessage(
                                            "Message.globalConfiguration.existing.entry",
                                            args);
                            break;
                        }
                    }
                }
            }
            // Each entry pairs the Integer code with its message, which is null when the code is
            // 0.
            Object[] validEntry = { new Integer(errorCode), errorMessage };
            // The entry replaces an existing one at row. Otherwise it is appended, and it lands at
            // index row only when m_valid.size() equals row.
            if (m_valid.size() > row)
                m_valid.set(row, validEntry);
            else
                m_valid.add(validEntry);
            return errorCode;
        }
    }

    protected void loadModel() throws DataManagerException
    {
        // The page model array and m_fontPath are both set up before loadData, which runs last.
        m_tmPageModels = new emTableModel[1];
        m_tmPageModels[0] = new emTableModelFontsMap("fontsMap");
        m_tabCount = 1;
        m_paramTabCount = 0;
        Parameter fontPaths = DataManager.getInstance().findParm("fontPaths");
        m_fontPath = (fontPaths != null) ? (String) fontPaths.getValue() : "";
        loadData();
    }

    /**
     * Adds one generic message naming the fontsMap parameter's label and its parent's label, or
     * empty strings if they are missing. Row-level details are not included, and nothing is added
     * while the page is valid.
     */
    public void validate(List lErrors)
    {
        if (!m_tmPageModels[0].isValid())
        {
            String sMessage, sLabel = "", sParentLabel = "";
            Parameter fontsMap = DataManager.getInstance().findParm("fontsMap");
            if (fontsMap != null)
            {
                sLabel = fontsMap.getLabel();
                if (fontsMap.getParent() != null)
                    sParentLabel = fontsMap.getParent().getLabel();
            }
            Object[] args = new Object[] { sLabel, sParentLabel };
            sMessage = CnfgResource.getMessage(
                    "Message.errorOnSave.badvalue.resolution", args);
            lErrors.add(sMessage);
        }
    }
}
