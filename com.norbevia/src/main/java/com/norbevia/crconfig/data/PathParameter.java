/*
 * Describes a configuration value that is a file or folder path, chosen by the "filePath" data
 * type, with optional file-extension filters and an optional rule that the path already exists.
 * validate checks the characters first, then the parent string rules. Only when pathExists was set
 * in the XML does it then resolve the value through the configuration factory and look for a file
 * or a directory. setValue clears old errors and stores the value only if validate accepts it.
 */
package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUtils;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Element;

public class PathParameter extends StringParameter
{
    /**
     * True for the "filePath" data type; any other data type makes this a folder path.
     */
    private boolean m_bIsFilePath;
    private boolean m_bFileExists;

    /**
     * Holds extensions without the "*." prefix, which getFileFilterDesc adds.
     */
    private ArrayList m_lFileFilterExt = new ArrayList();
    private String m_sFileFilterDesc = null;

    public PathParameter(String namespace, String dataType)
    {
        super(namespace,dataType);
        m_bIsFilePath = dataType.equals("filePath");
    }

    /**
     * Returns the fileFilter
     * @return ArrayList
     */
    public ArrayList getFileFilterExtList()
    {
        return m_lFileFilterExt;
    }

    /**
     * Returns the file filter description.
     * if m_sFileFilterDesc is set then return it other wise build the
     * list ourself.
     * @return the file filter description
     */
    public String getFileFilterDesc()
    {
        // A non-empty description set through setFileFilterExt wins over the built one.
        if (m_sFileFilterDesc != null &&
            m_sFileFilterDesc.length() != 0)
        {
            return m_sFileFilterDesc;
        }

        StringBuffer desc = new StringBuffer();
        String sExt = null;

        // Extensions ["txt", "xml"] give "*.txt;*.xml"; an empty list gives an empty string.
        for (int i=0; i<m_lFileFilterExt.size(); i++)
        {
            sExt = (String) m_lFileFilterExt.get(i);
            if (i == 0)
            {
                desc.append("*.").append(sExt);
            }
            else
            {
                desc.append(";*.").append(sExt);
            }
        }

        return desc.toString();
    }
    
    /**
     * Sets the file filterExt
     * @param lExts The filterExt to set
     * @param desc The file filter description
     */
    public void setFileFilterExt(ArrayList lExts, String desc)
    {
        // The list is kept as given, so later changes by the caller change the filter too.
        m_lFileFilterExt = lExts;
        m_sFileFilterDesc = desc;
    }

    /**
     * Returns true if the filter was set false otherwise
     * @return true if the filter was set
     */
    public boolean hasFilter()
    {
        return (m_lFileFilterExt != null &&
                m_lFileFilterExt.size() > 0);
    }
    
    public boolean load(Folder parentFolder, Element elem)
    {
        boolean bSuccess= super.load(parentFolder,elem);
        
        if(!bSuccess)
        {
            return false;
        }

        // Only a case-insensitive "true" turns the existence check on; a missing or other value
        // leaves it off.
        String sFileExists = elem.attributeValue("pathExists", "false");
        if (sFileExists.equalsIgnoreCase("true"))
        {
            m_bFileExists = true;
        }
        return true;
    }

    public boolean validate(String sValue)
    {
        if (!CnfgUtils.isValidPath(sValue))
        {
            Object[] args = { CnfgUtils.getInvalidChars() };
            addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.invalidChars", args));
            return false;
        }

        if (!super.validate(sValue))
        {
            return false;
        }

        if (m_bFileExists)
        {
            // The check runs on the resolved effective path, and the error message shows that
            // resolved path rather than the typed text.
            String sResolvedPath = CCLConfigurationFactory.getInstance().resolveEffectivePath(sValue);
            File curFile = new File(sResolvedPath);
            if (isFilePath() && !curFile.isFile())
            {
                Object[] args = { sResolvedPath };
                addErrorMsg(CnfgResource.getMessage("Message.errorOnEditPath.filenotexist.notification",args));
                return false;
            }
            else if (isFolderPath() && !curFile.isDirectory())
            {
                Object[] args = { sResolvedPath };
                addErrorMsg(CnfgResource.getMessage("Message.errorOnEditPath.pathnotexist.notification",args));
                return false;
            }
        }

        return true;
    }

    public boolean setValue(Object value)
    {
        // Cleared first so the error list holds only messages from this attempt.
        clearErrorMsg();

        String sValue = value.toString();
        if (validate(sValue))
        {
            return super.setValue(sValue);
        }

        // The rejected text is kept in m_sBadValue, and the stored value is left unchanged.
        m_sBadValue = sValue;
        return false;
    }

    public boolean isFilePath()
    {
        return m_bIsFilePath;
    }
    
    /**
     * Always the opposite of isFilePath, so exactly one of the two is true.
     */
    public boolean isFolderPath()
    {
        return !m_bIsFilePath;
    }
    
    public void setFilePath(boolean isFilePath){
    	// Overrides the choice made from the data type in the constructor.
    	m_bIsFilePath = isFilePath;
    }
}
