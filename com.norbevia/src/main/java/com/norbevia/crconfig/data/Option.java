/*
 * Reads one option element from configuration XML: its name from the "value" attribute, its
 * allowed occurrence range from minOccurs and maxOccurs, and its child folders and parameters
 * through the inherited loading code. Malformed or inconsistent occurrence bounds fall back to a
 * range of exactly one rather than failing the load. cloneTParms hands out copies of the templated
 * parameters so each caller gets its own objects.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Option extends Container
{
    /**
     * Lower bound on how many times the option may occur; after load it is either MOCCURS_UNB or a
     * non-negative count.
     */
    protected Integer   m_minOccurs;
    protected Integer   m_maxOccurs;

    public Option()
    {
    }

    /**
     * Returns false if the parent load fails, or if no folder, parameter or templated parameter
     * was found inside the element, so an empty option counts as not loaded.
     */
    public boolean load(Folder parentFolder, Element elem)
    {
        boolean bSuccess = super.load(parentFolder, elem);

        if (!bSuccess) {
            return false;
        }

        m_sName = elem.attributeValue("value", "");
        boolean bMinInvalid = false;
        // A missing attribute, a value that is not an integer, or a negative one all count as
        // invalid and become 1. The word "unbounded" maps to MOCCURS_UNB; the same rules apply to
        // maxOccurs below.
        String sMinOccurs = elem.attributeValue("minOccurs", "");
        if (sMinOccurs.length() != 0) {
            if (sMinOccurs.compareTo("unbounded") == 0) {
                m_minOccurs = new Integer(MOCCURS_UNB);
            } else {
                try {
                    m_minOccurs = new Integer(sMinOccurs);
                    if (m_minOccurs.intValue() < 0) {
                        bMinInvalid = true;
                    }
                } catch (NumberFormatException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug(e);
                    }
                    
                    bMinInvalid = true;
                }
            }
        } else {
            bMinInvalid = true;
        }

        if (bMinInvalid) {
            // if we can't set the minOccurs for some reason we will use the default value of 1
            m_minOccurs = new Integer(1);
        }
        
        // load maxoccurs
        boolean bMaxInvalid = false;
        String sMaxOccurs = elem.attributeValue("maxOccurs", "");
        if (sMaxOccurs.length() != 0) {
            if (sMaxOccurs.compareTo("unbounded") == 0) {
                m_maxOccurs = new Integer(MOCCURS_UNB);
            } else {
                try {
                    m_maxOccurs = new Integer(sMaxOccurs);
                    if (m_maxOccurs.intValue() < 0) {
                        bMaxInvalid = true;
                    }
                } catch (NumberFormatException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug(e);
                    }

                    bMaxInvalid = true;
                }
            }
        } else {
            bMaxInvalid = true;
        }

        if (bMaxInvalid) {
            // if we can't set the maxOccurs for some reason we will use the default value of 1
			m_maxOccurs = new Integer(1);
        }

        //verify it
        if (m_minOccurs.intValue() == MOCCURS_UNB &&
            m_maxOccurs.intValue() != MOCCURS_UNB)
        {
            //min unbounded and max !unbounded is invalid
            m_minOccurs = new Integer(1);
            m_maxOccurs = new Integer(1);
        }

        //only check this if both are bounded
        if (m_minOccurs.intValue() != MOCCURS_UNB &&
            m_maxOccurs.intValue() != MOCCURS_UNB)
        {
            // For example, min 3 with max 2, or min 0 with max 0, both become 1 and 1, while min 0
            // with max 5 is kept.
            if (m_minOccurs.intValue() > m_maxOccurs.intValue() ||
                m_minOccurs.intValue() == 0 && m_maxOccurs.intValue() == 0)
            {
                //min > max or min==max==0
                //are invalid
                m_minOccurs = new Integer(1);
                m_maxOccurs = new Integer(1);
            }
        }

        loadCommon(parentFolder, elem);

        // The result depends only on the child lists as they stand after loadCommon.
        return (m_lFolders.size() != 0 ||
                m_lParms.size() != 0 ||
                m_lTParms.size() != 0);
    } // load()

    public void serialize(Element element, boolean encrypt, List errors, boolean bIncludeDoc, boolean excludeDisabledAndInvisibleItems) throws DataManagerException
    {
    }

    public ArrayList cloneTParms()
    {
        //returns clones of the templated parameters so that callers
        //don't share the same parameter objects
        ArrayList al = new ArrayList();
        
        // The copies keep the order of m_lTParms; with no templated parameters the result is an
        // empty list.
        for (int i=0; i<m_lTParms.size(); i++)
        {
            TemplatedParameter tp = (TemplatedParameter) m_lTParms.get(i);
            TemplatedParameter newTp = (TemplatedParameter) tp.clone();
            
            al.add(newTp);
        }

        return al;
    }
    
    public Integer getMaxOccurs()
    {
        return m_maxOccurs;
    } // getMaxOccurs()
    
    public Integer getMinOccurs()
    {
        return m_minOccurs;
    } // getMinOccurs()
}
