/*
 * Defines the base for actions read from a dom4j action element. CnfgActionSave.load calls
 * loadCommon first to fill the shared name, type, flag and localized text fields, then reads its
 * own child elements. Callers then read those fields through the getters, call getTasks to build
 * an ordered task array, and call undo to revert, with errors collected as strings in the list
 * they pass. findJavaExecPath is a static helper that writes a Java launcher path under a given
 * Java home into one of two buffers and reports whether that file exists.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Element;

/**
 * CnfgActionOld defines the common
 * operations that all Crconfig actions must support.
 * A Crconfig Action is the representation of the markup
 * within the <action> tags of the configuration file.
 */
public abstract class CnfgActionOld 
{
    /**
     * Subclasses parse the action element into their own fields here; CnfgActionSave calls
     * loadCommon before reading its arguments.
     */
    public abstract void load(Element e);
    protected String m_sName;
    protected String m_sType;
    /**
     * The three flags start false and loadCommon only ever sets them to true, so loading a second
     * element into the same object cannot clear a flag set by the first.
     */
    protected boolean m_bMandatory;
    protected boolean m_bNoRegAction;
    protected boolean m_bSilent;
    /**
     * Name of the resource bundle that loadCommon selects and passes along when it resolves label,
     * description, help and error message.
     */
    protected String m_sMsgBase;
    protected String m_sLabel;
    protected String m_sDesc;
    protected String m_sHelp;
    protected String m_sErrorMessage;
    private static final String ELEM_ACTION = "action";
    protected static final String ELEM_PATH = "path";
    protected static final String ELEM_ARGUMENTS = "arguments";
    protected static final String ELEM_ARGUMENT = "argument";
    protected static final String ELEM_OUTPUT = "output";
    protected static final String ELEM_PROVIDER = "provider";
    protected static final String ELEM_JAVACLASS = "javaclass";
    protected static final String ELEM_LOCATION = "location";
    public static final String ATTRIB_NAME = "name";
    public static final String ATTRIB_NOREGACTION = "noRegAction";
    private static final String ATTRIB_TYPE = "type";
    private static final String ATTRIB_MANDATORY = "mandatory";
    private static final String ATTRIB_SILENT = "silent";
    private static final String ATTRIB_LABEL = "label";
    private static final String ATTRIB_DESC = "description";
    private static final String ATTRIB_HELP = "help";
    private static final String ATTRIB_ERRMSG = "errorMsg";
    private static final String ATTRIB_MSGBASE = "msgBase";
    protected static final String ATTRIB_PLATFORM = "platform";
    protected static final String ATTRIB_INDEX = "index";
    protected static final String ATTRIB_REFERENCE = "reference";
    protected static final String ATTRIB_VALUE = "value";
    public static final String ATTRIB_NAME_SAVE        = "save";
    public static final String ATTRIB_NAME_CHECKSERVICE = "checkservice";
    public static final String ATTRIB_NAME_DELETECRN = "deletecrn";
    public static final String ATTRIB_NAME_GENWAR = "genwar";
    public static final String ATTRIB_NAME_TEST = "test";
    public static final String ATTRIB_TYPE_CNFG = "cnfg";
    public static final String ATTRIB_TYPE_EXTPROCESS = "externalprocess";
    public static final String ATTRIB_PLATFORM_WIN = "win";
    public static final String ATTRIB_PLATFORM_UNIX = "unix";
    /**
     * Missing string attributes become the empty string. Each boolean attribute is set only for a
     * case-insensitive "true", so mandatory="TRUE" sets the flag while "yes" or "1" leave it
     * false.
     */
    protected void loadCommon(Element e)
    {
        m_sName = e.attributeValue(ATTRIB_NAME, "");
        m_sType = e.attributeValue(ATTRIB_TYPE, "");
        String sMandatory = e.attributeValue(ATTRIB_MANDATORY, "false");
        if (sMandatory.equalsIgnoreCase("true")) {
            m_bMandatory = true;
        }
        String sNoRegAction = e.attributeValue(ATTRIB_NOREGACTION, "false");
        if (sNoRegAction.equalsIgnoreCase("true")) {
            m_bNoRegAction = true;
        }
        String sSilent = e.attributeValue(ATTRIB_SILENT, "false");
        if (sSilent.equalsIgnoreCase("true")) {
            m_bSilent = true;
        }
        m_sMsgBase = e.attributeValue(ATTRIB_MSGBASE, "");
        // The bundle is selected from msgBase before any of the four text lookups below runs; the
        // attribute value is passed as it stands, even when it is absent.
        com.norbevia.crconfig.CnfgUIDocResource.setResourceBundle(m_sMsgBase);
        // Each text attribute is used as a message key and resolved with m_sMsgBase; an absent
        // attribute gives an empty key.
        m_sLabel = com.norbevia.crconfig.CnfgUIDocResource.getMessage(e.attributeValue(ATTRIB_LABEL, ""), m_sMsgBase);
        m_sDesc  = com.norbevia.crconfig.CnfgUIDocResource.getMessage(e.attributeValue(ATTRIB_DESC, ""), m_sMsgBase);
        m_sHelp  = com.norbevia.crconfig.CnfgUIDocResource.getMessage(e.attributeValue(ATTRIB_HELP, ""), m_sMsgBase);
        m_sErrorMessage = com.norbevia.crconfig.CnfgUIDocResource.getMessage(e.attributeValue(ATTRIB_ERRMSG, ""), m_sMsgBase);
    }
    public String getLabel() { return m_sLabel; }
    public String getDesc()  { return m_sDesc;  }
    public String getHelp()  { return m_sHelp;  }
    public String getName()        { return m_sName; }
    public String getMsgBase()     { return m_sMsgBase; }
    public String getErrorMessage(){ return m_sErrorMessage; }
    public boolean isMandatory()   { return m_bMandatory; }
    public boolean requiresNoRegistration() { return m_bNoRegAction; }
    public boolean isSilent()      { return m_bSilent; }
    public String getType()        { return m_sType; }
    /**
     * Returns the tasks that carry out this action, in run order; errorList is the caller's list
     * for error strings.
     */
    public abstract ICnfgTask[] getTasks(ArrayList errorList, ICnfgFeedback feedback);
    /**
     * Reverts the action and appends a string to errorList for each failure.
     */
    public abstract void undo(ArrayList errorList);
    /**
     * Both buffers are output parameters that receive appended text, so callers should pass them
     * empty. On Windows only sExecPathWin is written; on other platforms only sExecPathUNIX is
     * written. The result tells whether the final path exists, and the buffer keeps the path even
     * when the result is false. For example, sJavaHome "C:/jre" gives "C:/jre/bin/javaw.exe", or
     * "C:/jre/bin/java.exe" if javaw.exe is missing.
     */
    protected static boolean findJavaExecPath(String sJavaHome, StringBuffer sExecPathWin, StringBuffer sExecPathUNIX)
    {
        
        if (CnfgUtils.isWindowsPlatform()) {
            // construct the case-sensitive path names for javaw.exe and java.exe
            sExecPathWin.append(sJavaHome).append("/").append("bin/javaw.exe");
            File fileJavaw = new File(sExecPathWin.toString());
            if (!fileJavaw.exists()) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug("CnfgActionOld::findJavaExecPath()::" +
                                  "Couldn't find '" + sExecPathWin.toString() + "'.  Now falling back to java.exe.");
                }
                // Clears the buffer so that the java.exe path replaces the javaw.exe path instead
                // of being appended after it.
                sExecPathWin.delete(0, sExecPathWin.length());
                sExecPathWin.append(sJavaHome).append("/").append("bin/java.exe");
                fileJavaw = new File(sExecPathWin.toString());
                return fileJavaw.exists();
            }
            return true;
        }
        else {
            // For example, "/opt/jre" gives "/opt/jre/bin/java".
            sExecPathUNIX.append(sJavaHome).append("/").append("bin/java");
            File fileJava = new File(sExecPathUNIX.toString());
            return fileJava.exists();
        }
    }
}
