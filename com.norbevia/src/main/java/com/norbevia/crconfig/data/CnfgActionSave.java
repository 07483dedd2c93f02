/*
 * Implements the save action. load keeps the value of the first argument element, and getTasks
 * uses it to pick one of three task sequences from the DataManager singleton: an empty value runs
 * a full save, "export" runs an export, and "regenkeys" regenerates keys. undo copies each
 * backed-up file back over its configuration file and reports failures into the caller's list,
 * with a notification placed in front of them. Label, description and help fall back to fixed
 * resource messages when the loaded text is null or empty.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class CnfgActionSave extends CnfgActionOld
{
    /**
     * The empty default makes getTasks build the full save sequence when the element has no
     * argument.
     */
    private String m_sArgument = "";
    @Override
    public void load(Element e)
    {
        super.loadCommon(e);
        Element argumentsElem = e.element(CnfgActionOld.ELEM_ARGUMENTS);
        if (argumentsElem != null) {
            // Only the first argument element is read; any others are ignored.
            List argumentElems = argumentsElem.elements(CnfgActionOld.ELEM_ARGUMENT);
            if (argumentElems.size() > 0) {
                Element argElem = (Element)argumentElems.get(0);
                m_sArgument = argElem.attributeValue(ATTRIB_VALUE, "");
            }
        }
    }

    @Override
    public void undo(ArrayList errorList)
    {
        // restore each config file from its backup copy
        int beginIdx = errorList.size();
        // The map's keys are configuration file paths and its values are backup file names; an
        // entry with an empty backup name is skipped.
        Hashtable backedFileMap = DataManager.getInstance().getBackedupFilesMap();
        Set backedFiles = backedFileMap.keySet();
        Iterator it = backedFiles.iterator();
        while (it.hasNext()) {
            String configFileName = (String)it.next();
            String fileName = (String)backedFileMap.get(configFileName);
            if (fileName.length() > 0) {
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    File backedupFile = DataManager.getInstance().resolveEffectiveFilePath(fileName);
                    // A backup file that does not exist is skipped without any error.
                    if (backedupFile.exists()) {
                        in = new FileInputStream(backedupFile);
                        // The key path is opened for writing, which replaces its contents with the
                        // backup bytes.
                        out = new FileOutputStream(configFileName.toString());
                        final byte[] buffer = new byte[16384];
                        // Copies in 16 KB chunks until read returns -1 at end of file.
                        for (int len; (len = in.read(buffer)) != -1; out.write(buffer, 0, len)) ;
                        out.flush();
                        out.close();
                        in.close();
                    }
                }
                catch (Exception e) {
                    // A failure is logged and recorded as "[backupName] message", and the loop
                    // then goes on to the next file.
                    CnfgLog.error(e);
                    StringBuffer sMessage = new StringBuffer("[").append(fileName).append("] ").append(e.getLocalizedMessage());
                    errorList.add(sMessage.toString());
                }
            }
        }	

        // indicate to UI that undo failed
        if (errorList.size() > beginIdx) {
            // Example: if errorList held 2 entries and this undo added 1 error, the notification
            // goes in at index 2 and the error moves to index 3.
            errorList.add(beginIdx, new StringBuffer(CnfgResource.getMessage("Message.action.save.undo.failed.notification")).append("\n").toString());
        }
    }

    /**
     * Appends three tasks in order: validation, backup, and export to
     * ../configuration/cogstartup.xml, which is resolved against the process working directory.
     */
    private void createExportTask(ArrayList taskList)
    {
        File exportFile = new File("../configuration/cogstartup.xml");
            DataManager.getInstance().createValidationTask(taskList);
            DataManager.getInstance().createBackupTask(taskList);
            DataManager.getInstance().createExportConfigTask(taskList, exportFile);
    }

    /**
     * Appends tasks in run order: validation, crypto, encrypted-data check, backup, save config
     * and save locale. The last task saves Tomcat settings, using the MDM variant when "MDMCLIENT"
     * is installed.
     */
    private void createSaveTask(ArrayList taskList)
    {
        DataManager.getInstance().createValidationTask(taskList);
        DataManager.getInstance().createCryptoTask(taskList);
        DataManager.getInstance().createCheckEncryptedDataTask(taskList);
        DataManager.getInstance().createBackupTask(taskList);
        DataManager.getInstance().createSaveConfigTask(taskList);
        DataManager.getInstance().createSaveLocaleTask(taskList);
        if(DataManager.getInstance().isInstalled("MDMCLIENT")){
        	DataManager.getInstance().createSaveMdmTomcatTask(taskList);
        }else{
            DataManager.getInstance().createSaveTomcatTask(taskList);
        }
    }

    /**
     * Follows the same order as the full save but stops after saving the config; it has no
     * encrypted-data check, no locale task and no Tomcat task.
     */
    private void createGenCryptoActionTask(ArrayList taskList)
    {
        DataManager.getInstance().createValidationTask(taskList);
        DataManager.getInstance().createCryptoTask(taskList);
        DataManager.getInstance().createBackupTask(taskList);
        DataManager.getInstance().createSaveConfigTask(taskList);

    }
      public ICnfgTask[] getTasks(ArrayList paramList, ICnfgFeedback feedback)
    {
        ArrayList taskList = new ArrayList();
        // The comparisons ignore case, so "EXPORT" also selects the export sequence; any other
        // value, such as "foo", leaves the list empty and returns a zero-length array.
        if (m_sArgument.length() == 0) {
            createSaveTask(taskList);
        }
        else if (m_sArgument.equalsIgnoreCase("export")) {
            createExportTask(taskList);
        }
        else if (m_sArgument.equalsIgnoreCase("regenkeys")) {
            createGenCryptoActionTask(taskList);
        }
        // Copies the list into a typed array element by element, keeping the order in which the
        // tasks were created.
        ICnfgTask[] tasks = new ICnfgTask[taskList.size()];
        for (int i = 0; i < taskList.size(); i++) {
            tasks[i] = (ICnfgTask)taskList.get(i);
        }
        return tasks;
    }

    @Override
    public String getLabel()
    {
        // Uses the fixed resource message only when the label from loadCommon is null or empty;
        // the same rule applies to getDesc and getHelp below.
        String s = super.getLabel();
        if (s == null || s.length() == 0) {
            return CnfgResource.getMessage("Message.actionsave.actionlabel");
        }
        return s;
    }

    @Override
    public String getDesc()
    {
        String s = super.getDesc();
        if (s == null || s.length() == 0) {
            return CnfgResource.getMessage("Message.actionsave.actiondesc");
        }
        return s;
    }

    @Override
    public String getHelp()
    {
        String s = super.getHelp();
        if (s == null || s.length() == 0) {
            return CnfgResource.getMessage("Message.actionsave.actionhelp");
        }
        return s;
    }
}
