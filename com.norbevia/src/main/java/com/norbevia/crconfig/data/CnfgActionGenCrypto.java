/*
 * Builds the ordered task list that replaces the crypto files and re-encrypts the configuration.
 * The first tasks stop services: one stop task only when the service is installed, registered and
 * running, then the per-folder stop actions. Next comes an external-process task that runs the
 * CRConfig exporter, described as XML and fed eight named string parameters through the shared
 * paramList. After it comes an inline task that renames the crypto files to ".bkup" copies, and
 * last a save action loaded with the "regenkeys" argument. Setup failures either cut the list
 * short or return an empty array.
 */
package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgPreferences;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;

import java.io.File;
import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This action is for generation of crypto files and encrypting them. It generates the following tasks:
 * 1. Stops the running services.
 * 2. Executes a Java program (cogconfig) that exports the decrypted configuration.
 * 3. Backs up the existing Crypto files.
 * 4. Generates new files and encrypts the configuration.
 */
public class CnfgActionGenCrypto extends CnfgActionOld
{
   /**
    * Generates Stop, Java, Execute Backup and Save tasks.
    * @param  paramList The list of parameters.
    * @param  feedback The feedback object.
    * @return An array of ICnfgTask objects.
    */
   public ICnfgTask[] getTasks(ArrayList paramList, ICnfgFeedback feedback)
   {
      // Tasks are appended here in the order the list returns them, and convertToArray turns the
      // list into the result.
      ArrayList tasklist = new ArrayList();
      
      // The single stop task needs all four conditions, but the folder stop actions on the next
      // line are added in every case.
      if (DataManager.getInstance().isBTSVInstalled() && 
      		ServiceManager.getName() != null && ServiceManager.isRegistered() && ServiceManager.isRunning())
      	DataManager.getInstance().createStopTask(tasklist);      	
      DataManager.getInstance().getAllServiceFoldersActions("stop", tasklist);
      
      // Resource key; resolved by the external process action.
      String sLabel = "Message.actiondecryptconfig.taskname";

      // Without JavaHome the method returns the stop tasks plus one mandatory task whose run shows
      // an error and returns false, so the export, backup and save tasks are never added.
      String sCurrentBaseJH = (String)CnfgPreferences.getInstance().getProperty("JavaHome", String.class);
      if (sCurrentBaseJH == null)
      {
         CnfgLog.error("CnfgActionGetCrypto::getTasks()::Decrypt the config. Unable to find a JavaHome property in the prefs file.");         
         tasklist.add(new CnfgTask()
         {
            public String getLabel()
            {
               return CnfgResource.getMessage("Message.actiondecryptconfig.taskname");
            }

            public String getDescription()
            {
               return CnfgResource.getMessage("Message.actiondecryptconfig.taskname");
            }

            public boolean isMandatory()
            {
               return true;
            }

            public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception
            {
               String sMsg = CnfgResource.getMessage("Message.actiondecryptconfig.jhnotdefined");
               feedback.showError(sMsg);
               return false;
            }
         });
         // This early return keeps the stop tasks gathered so far.
         return this.convertToArray(tasklist);
      }
      
      // findJavaExecPath fills both buffers, one per platform. If it returns false, the method
      // returns an empty array, which drops even the stop tasks already in tasklist.
      StringBuffer sExecPathWin = new StringBuffer();
      StringBuffer sExecPathUNIX = new StringBuffer();
      if (!findJavaExecPath(sCurrentBaseJH, sExecPathWin, sExecPathUNIX))
      {
         CnfgLog.error("CnfgActionGetCrypto::getTasks()::Unable to find the Java executable path. sExecPathWin is '" + sExecPathWin + "'. sExecPathUNIX is '" + sExecPathUNIX + "'. ");
         return new ICnfgTask[0];
      }
      
      StringBuffer sb = new StringBuffer();

      // CnfgActionExternalProcess.load takes this hand-built XML. The label is the resource key
      // itself, so that action resolves the text.
      sb.append("<action mandatory=\"true\" label=\"");
      sb.append(sLabel);
      sb.append("\" msgBase=\"cogconfig");
      
      // ------------------------------- 
      // Task #2. Java task for exporting the decrypted configuration 
      // ------------------------------- 
      sb.append("\"><path platform=\"win\" value=\"");
      sb.append(sExecPathWin.toString());
      sb.append("\"/>");
      sb.append("<path platform=\"unix\" value=\"");
      sb.append(sExecPathUNIX.toString());
      sb.append("\"/>");
      sb.append("<arguments>");
      // Each reference names a StringParameter added to paramList below, and the index fixes the
      // command-line order: java -Dcm.home=<install root> -Djava.library.path=<path> -cp <classpath>
      // CRConfig -e ../configuration/cogstartup.xml -nolockcheck. The names must match exactly.
      sb.append("<argument index=\"0\" reference=\"INSTALL_ROOT_FLAG\" />");
      sb.append("<argument index=\"1\" reference=\"LIBRARY_PATH_FLAG\" />");
      sb.append("<argument index=\"2\" reference=\"CLASSPATH_FLAG\" />");
      sb.append("<argument index=\"3\" reference=\"CLASSPATH_VALUE\" />");
      sb.append("<argument index=\"4\" reference=\"CLASSNAME\" />");
      sb.append("<argument index=\"5\" reference=\"EXPORT_FLAG\" />");
      sb.append("<argument index=\"6\" reference=\"EXPORT_VALUE\" />");
      sb.append("<argument index=\"7\" reference=\"NOLOCK_FLAG\" />");
      sb.append("</arguments>");
      // A relative path, so where the response file lands depends on the working directory.
      sb.append("<output value=\"../logs/cogconfig_response.csv\"/>");

      sb.append("</action>");
      
      // Each parameter's name must equal a reference attribute above. The value is one whole
      // command-line token, so "-Dcm.home=" and the path stay together.
      StringParameter installRootFlag = new StringParameter("xsd", "string");
      installRootFlag.setName("INSTALL_ROOT_FLAG");
      // With an install dir of /opt/app, the token becomes "-Dcm.home=/opt/app".
      installRootFlag.setValue("-Dcm.home=" + DataManager.getPathToInstallDir());
      paramList.add(installRootFlag);

      StringParameter libraryPathFlag = new StringParameter("xsd", "string");
      libraryPathFlag.setName("LIBRARY_PATH_FLAG");
      // Copies this JVM's own java.library.path into the child process.
      libraryPathFlag.setValue("-Djava.library.path=" + System.getProperty("java.library.path"));
      paramList.add(libraryPathFlag);

      StringParameter cpFlag = new StringParameter("xsd", "string");
      cpFlag.setName("CLASSPATH_FLAG");
      cpFlag.setValue("-cp");
      paramList.add(cpFlag);

      StringParameter cpValue = new StringParameter("xsd", "string");
      cpValue.setName("CLASSPATH_VALUE");
      // The exporter runs from the classes this tool runs from, on the same install root and with
      // the same native libraries.
      cpValue.setValue(System.getProperty("java.class.path"));
      paramList.add(cpValue);

      StringParameter className = new StringParameter("xsd", "string");
      className.setName("CLASSNAME");
      className.setValue("CRConfig");
      paramList.add(className);

      StringParameter exportFlag = new StringParameter("xsd", "string");
      exportFlag.setName("EXPORT_FLAG");
      exportFlag.setValue("-e");
      paramList.add(exportFlag);

      StringParameter exportValue = new StringParameter("xsd", "string");
      exportValue.setName("EXPORT_VALUE");
      // Relative to the working directory, like the output file.
      exportValue.setValue("../configuration/cogstartup.xml");
      paramList.add(exportValue);

      StringParameter noLockFlag = new StringParameter("xsd", "string");
      noLockFlag.setName("NOLOCK_FLAG");
      noLockFlag.setValue("-nolockcheck");
      paramList.add(noLockFlag);
      
      // Loading and getting tasks.
      CnfgActionExternalProcess ep = new CnfgActionExternalProcess();
      // A parse failure returns an empty array and discards every task built so far, the stop
      // tasks included.
      try
      {
		Document doc = DocumentHelper.parseText(sb.toString());
		ep.load(doc.getRootElement());
      }
      catch (DocumentException e)
      {
    	CnfgLog.error("CnfgActionGetCrypto::getTasks()::Decrypt the config - e is " + e.getLocalizedMessage());
		return new ICnfgTask[0];
      }
      // The same paramList, now holding the eight argument parameters, is passed on. The
      // exporter's tasks land right after the stop tasks.
      ICnfgTask[] epTasks = ep.getTasks(paramList, feedback);
      for (int i = 0; i < epTasks.length; i++)
    	  tasklist.add(epTasks[i]);
      
      // ------------------------------- 
      // Task #3. Task for backing up crypto. 
      // ------------------------------- 
      tasklist.add(new CnfgTask()
      {
         public String getLabel()
         {
            return CnfgResource.getMessage("Message.actionbackupcrypto.taskname");
         }

         public String getDescription()
         {
             return CnfgResource.getMessage("Message.actionbackupcrypto.taskname");
         }

         public boolean isMandatory()
         {
             return true;
         }

         public boolean run(Object[] args, ICnfgFeedback feedback) throws Exception 
         {
        	// Configured values are resolved to effective filesystem paths before they are checked
        	// or renamed.
        	ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();

        	// Fixed at three key-file parameters. A parameter that is missing (null) or disabled
        	// is skipped, not treated as an error.
        	Parameter[] params = new Parameter[3];

            // Find out the paths to all crypto files.
    		params[0] =  DataManager.getInstance().findParm("CSKPath");
    		params[1] =  DataManager.getInstance().findParm("signKeyFile");
    		params[2] =  DataManager.getInstance().findParm("encryptKeyFile");
    		for (int i=0; i<params.length; i++)
            {
             	if (params[i] != null && !params[i].getDisabled())
            	{
                    // The parameter value is assumed to be a String path.
                    File oldfile = new File(cfg.resolveEffectivePath((String)params[i].getValue()));
                    if (oldfile.exists())
                    {
                    	boolean bSuccess = true;
                        String sMsgDetail = null;
                 		// The backup name is the canonical path plus ".bkup", so /cfg/a.key
                 		// becomes /cfg/a.key.bkup. Any earlier backup is deleted first so the
                 		// rename has a free target.
                 		File newfile = new File(oldfile.getCanonicalPath() + ".bkup");
                 		// CnfgUtils.delete returns null on success. Any other result is an error
                 		// text and is used as the failure detail.
                 		String s = CnfgUtils.delete(newfile);
                 		if (s == null)
                 		{
                 			if (!oldfile.renameTo(newfile))
                 			{
                 				Object[] messageArgs = { newfile };
                 				sMsgDetail = CnfgResource.getMessage("Message.actionbackupcrypto.renameerrordetail", messageArgs);
                 				bSuccess = false;
                 			}
                 		}
                 		else
                 		{
                 			sMsgDetail = s;
                 			bSuccess = false;
                 		}

                        // The first failure ends the task. Files already renamed stay renamed, and
                        // the later files and caSerial are left untouched.
                        if (!bSuccess)
                        {
                    		Object[] messageArgs = { oldfile };
                    		String sMsg = CnfgResource.getMessage("Message.actionbackupcrypto.renameerror", messageArgs);
                    		feedback.showError(sMsg + sMsgDetail);
                            return false;
                        }
                    }
            	}
            }
    		
    		// Now backup caSerial.
            File oldfile = new File(cfg.resolveEffectivePath("../configuration/caSerial"));
            if (oldfile.exists())
            {
            	boolean bSuccess = true;
                String sMsgDetail = null;
         		File newfile = new File(oldfile.getCanonicalPath() + ".bkup");
         		String s = CnfgUtils.delete(newfile);
         		if (s == null)
         		{
         			if (!oldfile.renameTo(newfile))
         			{
         				Object[] messageArgs = { newfile };
         				sMsgDetail = CnfgResource.getMessage("Message.actionbackupcrypto.renameerrordetail", messageArgs);
         				bSuccess = false;
         			}
         		}
         		else
         		{
         			sMsgDetail = s;
         			bSuccess = false;
         		}

                if (!bSuccess)
                {
            		Object[] messageArgs = { oldfile };
            		String sMsg = CnfgResource.getMessage("Message.actionbackupcrypto.renameerror", messageArgs);
            		feedback.showError(sMsg + sMsgDetail);
                    return false;
                }
            }
            
            // Reset the crypto handles under the data manager and reload the configuration.
            DataManager.getInstance().resetCryptoHandles();
            DataManager.getInstance().reloadConfig();
         	return true;
         }
      });
      
      // ------------------------------- 
      // Task #4. Save task that regenerates the keys and encrypts the configuration.         
      // ------------------------------- 
      String sSave = "<action mandatory=\"true\"><arguments><argument value=\"regenkeys\"/></arguments></action>";

      // Mark all services as dirty.
      DataManager.getInstance().setConfigDirtyFlag(true, DataManager.getInstance().getAllServices());
      
      // A parse failure here also returns an empty array, dropping every task built above.
      CnfgActionSave as = new CnfgActionSave();      
      try
      {
    	Document doc4 = DocumentHelper.parseText(sSave);
    	as.load(doc4.getRootElement());
      }
      catch (DocumentException e)
      {
    	  CnfgLog.error("CnfgActionGetCrypto::getTasks()::Generate new crypto and encrypt the config - e is " + e.getLocalizedMessage());
    	  return new ICnfgTask[0];
      }
      // The save action gets the same paramList, which includes the exporter's eight parameters.
      ICnfgTask[] asTasks = as.getTasks(paramList, feedback);
      for (int i = 0; i < asTasks.length; i++)
          tasklist.add(asTasks[i]);
     
      return this.convertToArray(tasklist);
   }
   
   /**
    * Copies the tasks in list order. The cast assumes every element is an ICnfgTask, which holds
    * for every add in getTasks.
    */
   ICnfgTask[] convertToArray(ArrayList list)
   {
	  ICnfgTask[] tasks = new ICnfgTask[list.size()];
      for (int i = 0; i < list.size(); i++)
          tasks[i] = (ICnfgTask)list.get(i);
      return tasks;
   }

   /**
    * Does nothing for this action.
    */
   public void load(Element elem)
   {
   }

   /**
    * Does nothing for this action.
    */
   public void undo(ArrayList errorList)
   {
   }
}
