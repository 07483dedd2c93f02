/*
 * Runs configuration work from the console with no user interface, writing progress lines to a
 * response file and ending the JVM with a numeric exit code. begin loads the configuration and
 * upgrades it when needed, checks the Java runtime, then runs test tasks, export tasks or the full
 * console start task list. stopService instead builds stop tasks for running services. Both
 * methods share one writer (m_sw) and one exit code (m_errCode), open the writer and IPF logging
 * first, and finish through silentExit. The class is also the task collector passed to
 * DataManager, so error() can report collection failures into the same file and exit.
 */
package com.norbevia.crconfig;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.data.CnfgAction;
import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.crconfig.data.CnfgActionOld;
import com.norbevia.crconfig.data.ConfigFileNotFoundException;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;
import com.norbevia.crconfig.data.ServiceFolder;
import com.norbevia.crconfig.data.ServiceManager;
import com.norbevia.crconfig.data.StartupFileException;
import com.norbevia.i18n.ToolkitResources;
import com.norbevia.indications.LogIPFControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the DataManager task collector for console runs; each public entry point is meant to run
 * once per process, because it ends by calling System.exit.
 */
public class CRConfigConsole implements DataManager.ITaskCollector
{
    /**
     * Relative location of the response file; DataManager.resolveEffectiveFilePath turns it into
     * the real file before it is opened.
     */
    protected final static String RESPONSE_FILEPATH = "../logs/cogconfig_response.csv";
    /**
     * Shared response writer. begin and stopService open it, and the task client and error() write
     * through it; it is closed before the process exits.
     */
    private OutputStreamWriter m_sw;
    /**
     * Exit code passed to System.exit; 0 means success. begin and stopService set 1 for
     * DataManagerException, 2 when the engine reports failure, 3 for configuration load errors, 4
     * for IOException, 5 for SecurityException and 6 for any other Exception. begin also sets 7
     * for a failed lock, 8 for a failed Java check and 9 for failed test tasks; error() takes the
     * code from the exception.
     */
    private int m_errCode;
    /**
     * Records whether IPF logging started, so that silentExit terminates it only in that case.
     */
    private boolean m_bIPFInitialized;
    /**
     * Pieces of each response line, which reads as LEVEL, "[main]", "message" plus a newline. For
     * example, INFO with the message Done gives INFO, "[main]", "Done". The message is inserted as
     * it is.
     */
    private static final String sMain = "\"[main]\"";
    private static final String sSep1 = ", \"";
    private static final String sSep2 = "\"\n";

    /**
     * exportFile selects export mode when not null, and bRunTest selects test mode ahead of it;
     * otherwise the full start task list runs. bSkipLockCheck is passed to the lock calls, and
     * defaultEncoding is passed to DataManager before export or start tasks are built.
     */
    public void begin( final String exportFile, final boolean defaultEncoding, boolean bSkipLockCheck, boolean bRunTest )
    {
    	try
    	{
            DataManager dm = DataManager.getInstance();
            File resp_dir = dm.resolveEffectiveFilePath(RESPONSE_FILEPATH);
            String encoding = ToolkitResources.getDefaultEncoding();
            // FileOutputStream replaces any earlier response file, so the file only holds this
            // run. If opening fails, the IOException catch sets code 4.
            m_sw = new OutputStreamWriter (new FileOutputStream(resp_dir), encoding);

    		//Initialize IPF
    		String sIPFConfigFileName = (String) CnfgPreferences.getInstance().getProperty("IPFConfigFileName", "../configuration/cogconfigipf.xml", String.class);
    		// The boolean result is stored so that silentExit terminates IPF only when
    		// initialization succeeded.
    		m_bIPFInitialized = LogIPFControl.initialize(CCLConfigurationFactory.getInstance().resolveEffectivePath(sIPFConfigFileName));
    		
            m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.begin") + sSep2);
            m_sw.write("EXEC, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.load") + sSep2);

            try
            {
            	// Without the lock nothing is loaded: code 7 is set and control falls through to
            	// closing the writer and exiting.
            	boolean bGotIt = CnfgLock.getLock(bSkipLockCheck);
                if (!bGotIt)
                {
                    m_sw.write("ERROR, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.getlock.failed.notification") + sSep2);
                    m_errCode = 7;
                }
                else
                {
                    // Registers removal of the lock for JVM exit, which matters because silentExit
                    // ends the process with System.exit.
                    CnfgLock.deleteOnExit(bSkipLockCheck);

                    //get default configuration
                    //Issue the default configuration msg before loading the configuration
                    if (DataManager.getInstance().checkConfigurationFiles())
                    {	
                    	// checkConfigurationFiles returning true leads to a default configuration
                    	// being created. The notice joins three resource messages with newlines
                    	// and is written before getConfig loads anything.
                    	StringBuffer dMessage = new StringBuffer(CnfgResource.getMessage("Message.loadConfig.failed.notification"));
                    	dMessage.append("\n");
                    	dMessage.append(CnfgResource.getMessage("Message.loadConfig.failed.explanation"));
                    	dMessage.append("\n");
                    	dMessage.append(CnfgResource.getMessage("Message.defaultConfig.create.notification"));
                        m_sw.write("INFO, " + sMain + sSep1 + dMessage + sSep2);
                        if (CnfgLog.isDebugEnabled())
                            CnfgLog.debug(dMessage.toString());
                    }

	                boolean bIsUpgraded = false;
                    // A failed upgrade is rethrown as a DataManagerException whose text starts
                    // with the upgrade failure notice. The outer catch writes that text and sets
                    // code 1, skipping the load and all tasks.
                    if (dm.checkUpgrade())
                    {
                    	try
                    	{
                            bIsUpgraded = dm.upgradeConfigFile();
                            if (bIsUpgraded)	{
                 	    	  String sMessage = new StringBuffer(CnfgResource.getMessage("Message.upgradeConfig.notification")).append("\n").append(CnfgResource.getMessage("Message.upgradeConfig.success.notification")).toString();
                    	      m_sw.write("INFO, " + sMain + sSep1 + sMessage + sSep2);	
                    	      if (CnfgLog.isDebugEnabled())
	                            CnfgLog.debug(sMessage);
                            	}
                   		}
                    	catch(DataManagerException e)
                    	{
                    		String sMessage = new StringBuffer(CnfgResource.getMessage("Message.upgradeConfig.notification")).append("\n").append(CnfgResource.getMessage("Message.upgradeConfig.failed.notification")).append("\n").toString();
                    		DataManagerException upgradeException = new DataManagerException(sMessage+e.getMessage());
                    		throw upgradeException;
                    	}
                    }

	                // Loads the configuration; StartupFileException and
	                // ConfigFileNotFoundException are caught below and give code 3. After a
	                // successful upgrade, the upgraded service list is then merged into the loaded
	                // one.
	                dm.getConfig();
                    //merge tmp services list with real services list for upgrade 
                    if (bIsUpgraded)
                    	dm.mergeServicesList(dm.getAllServices());

                    m_sw.write("SUCCESS, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.status.success") + sSep2);

                    // checkJava returns null when the runtime passes or is not checked. Otherwise
                    // its text is written and code 8 is set. The writer is closed here and again
                    // later; closing an OutputStreamWriter that is already closed has no effect.
                    String sError = checkJava();
                    if (sError != null)
                    {
                        m_sw.write("ERROR, " + sMain + sSep1 + sError + sSep2);
                        m_sw.close();
                        m_errCode = 8;
                    }
                    else
                    {
                    	// The console client writes task feedback into the same response file, so
                    	// task output and status lines interleave in order.
                    	CnfgConsoleClient actionClient = new CnfgConsoleClient(m_sw);
                        CnfgActionEngine engine = new CnfgActionEngine();
                        if (bRunTest)
                        {
                        	// getTestTasks fills tasklist and returns the providers it
                        	// initialized. The anonymous action copies the list into an array only
                        	// when the engine asks for tasks.
                        	final ArrayList tasklist = new ArrayList();
                            Map initializedClasses = DataManager.getTestTasks( this, dm.getRootFolder(), tasklist, false, true, false, actionClient.getFeedback() );

                            if (!engine.run(new CnfgAction() {
                                                    public ICnfgTask[] getTasks(){
                                                    	ICnfgTask[] tasks = new ICnfgTask[tasklist.size()];
                                                    	return (ICnfgTask[]) tasklist.toArray(tasks);
                                                                    }
                                                    public String getName() { return "test"; }
                                            }, actionClient))
                            {
                                // Test failure gets its own code 9, separate from code 2 for
                                // export or start failures.
                                m_errCode = 9;
                            }
                            // Providers are terminated only when getTestTasks returned a map,
                            // after the engine has finished with them.
                            if (initializedClasses != null)
                        		DataManager.terminateTestProviders( initializedClasses, actionClient.getFeedback() );
                        }
                        else
                        {
                        	// The encoding choice must be set before export or save tasks are
                        	// created, because those tasks are built next.
                        	dm.useDefaultEncoding(defaultEncoding);
                            if (exportFile != null)
                            {
                                File file = new File(exportFile);
                                // Export tasks are built up front for the given file; if the
                                // engine reports failure, code 2 is set.
                                final ICnfgTask[] tasks = dm.getExportTasks(file);
                                if (!engine.run(new CnfgAction() {
                                                    public ICnfgTask[] getTasks(){
                                                        return tasks;
                                                                    }
                                            }, actionClient))
                                    m_errCode = 2;
                            }
                            else
                            {
                                // In this class startTaskCollecting and endTaskCollecting do
                                // nothing. getConsoleStartTasks also calls them on this collector,
                                // so each runs twice per start.
                                startTaskCollecting();
                            	final ArrayList tasklist = new ArrayList();
                            	// Fills tasklist with the full start sequence. The returned map of
                            	// initialized test providers is terminated after the engine run.
                            	Map initializedClasses = getConsoleStartTasks(this, tasklist, actionClient);
                	            endTaskCollecting();

                                if (!engine.run(new CnfgAction() {
                                                    public ICnfgTask[] getTasks(){
                                                    	ICnfgTask[] tasks = new ICnfgTask[tasklist.size()];
                                                    	return (ICnfgTask[]) tasklist.toArray(tasks);
                                                                    }
                                            }, actionClient))
                                    m_errCode = 2;
                                if (initializedClasses != null)
                            		DataManager.terminateTestProviders( initializedClasses, actionClient.getFeedback() );
                            }
                        }

                        // The end message is written even when the engine failed, so the file ends
                        // with it in both cases.
                        m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.end") + sSep2);

                        // Java and machine information is saved only when no step set an error
                        // code.
                        if (m_errCode == 0)
                            CnfgUtils.saveJavaAndMachineInfo();
                    	}
                }
            }
            catch (StartupFileException e)
            {
                CnfgLog.error(e);
                m_sw.write("ERROR, " + sMain + sSep1 + CnfgResource.getMessage("Message.loadConfig.failed.notification") + sSep2);
                m_sw.write("ERROR, " + sMain + sSep1 + e.getMessage() + sSep2);

                m_errCode = 3;
            }
            catch (ConfigFileNotFoundException e)
            {
                CnfgLog.error(e);
                m_sw.write("ERROR, " + sMain + sSep1 + CnfgResource.getMessage("Message.loadConfig.failed.notification") + sSep2);
                m_sw.write("ERROR, " + sMain + sSep1 + e.getMessage() + sSep2);

                m_errCode = 3;
            }

            // Closes the writer after the lock, load and task path. Exceptions that escape this
            // block skip this line; the DataManagerException catch closes the writer itself.
            m_sw.close();
        }
        catch (DataManagerException e)
        {
        	// Writes the message and closes the file. An IOException here is only logged, so code
        	// 1 is still set below.
        	try
            {
            	m_sw.write("ERROR, " + sMain + sSep1 + e.getMessage() + sSep2);
            	m_sw.close();
            }
            catch (IOException ioe)
            {
            	CnfgLog.error(ioe);
            }
            CnfgLog.error(e);
            m_errCode = 1;
        }
        catch (IOException e)
        {
            // Writer failures land here, including a failure to open the response file, and give
            // code 4.
            CnfgLog.error(e);
            m_errCode = 4;
        }
        catch (SecurityException e)
        {
            CnfgLog.error(e);
            m_errCode = 5;
        }
        catch (Exception e)
        {
            CnfgLog.error(e);
            m_errCode = 6;
        }

        // The JVM ends here with the collected code, so nothing after a call to begin runs.
        silentExit(m_errCode);
    }

    /**
     * Same setup, load, Java check and error codes as begin, but with no lock and no upgrade; only
     * stop tasks are run.
     */
    public void stopService()
    {
    	try
        {
            DataManager dm = DataManager.getInstance();
            File resp_dir = dm.resolveEffectiveFilePath(RESPONSE_FILEPATH);
            String encoding = ToolkitResources.getDefaultEncoding();
            m_sw = new OutputStreamWriter (new FileOutputStream(resp_dir), encoding);

            //Initialize IPF
            String sIPFConfigFileName = (String) CnfgPreferences.getInstance().getProperty("IPFConfigFileName", "../configuration/cogconfigipf.xml", String.class);
            m_bIPFInitialized = LogIPFControl.initialize(CCLConfigurationFactory.getInstance().resolveEffectivePath(sIPFConfigFileName));
            
            m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.begin") + sSep2);
            m_sw.write("EXEC, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.load") + sSep2);

            try
            {
                // Only StartupFileException is caught locally (code 3); other load exceptions
                // reach the outer catches.
                dm.getConfig();

                m_sw.write("SUCCESS, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.status.success") + sSep2);

                String sError = checkJava();
                if (sError != null)
                {
                    m_sw.write("ERROR, " + sMain + sSep1 + sError + sSep2);
                    m_sw.close();
                    m_errCode = 8;
                }
                else
                {
                	CnfgConsoleClient actionClient = new CnfgConsoleClient(m_sw);
                    CnfgActionEngine engine = new CnfgActionEngine();

                    final ArrayList list = new ArrayList();
                    // Create the Stop tasks for BTSV and any other registered service folders

                    boolean bBTSVIsInstalled = dm.isBTSVInstalled();

                    // BTSV is stopped only when installed, named and running. Installed and named
                    // but stopped writes a not-running notice; installed without a name, or not
                    // installed, writes not-available.
                    if (bBTSVIsInstalled)
                    {
                        boolean bIsAvailable = (ServiceManager.getName() != null);
                        boolean bIsRunning = ServiceManager.isRunning();
                        if (bIsAvailable && bIsRunning)
                        {
                            dm.createStopTask(list);
                        }
                        else
                        {
                            if (bIsAvailable && bBTSVIsInstalled)
                            {
                                if (!bIsRunning)
                                    m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.service.status.notrunning", new Object[]{ServiceManager.getName()}) + sSep2);
                            }
                            else
                                m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.service.status.notavailable") + sSep2);
                        }
                    }
                    else
                        m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.service.status.notavailable") + sSep2);

                    // Skips null folders, the CBS folder, disabled folders and hidden ones. A
                    // running folder with a stop action adds its stop tasks; a stopped folder
                    // writes a notice; a running folder without a stop action adds nothing.
                    List lServices = dm.getServiceFolders(true);
                    for (int i=0; i<lServices.size(); i++)
                    {
                    	ServiceFolder fSFolder = (ServiceFolder)lServices.get(i);
                        if (fSFolder ==null || fSFolder == dm.getCBS() || fSFolder.getDisabled() || fSFolder.getVisibility() == false)
                            continue;

                        CnfgActionOld actionStop = fSFolder.findAction("stop");

                        // only a running service gets stop tasks
                        if (fSFolder.isRunning())
                        {
                            if (actionStop != null)
                            {
                                ICnfgTask[] lStop = fSFolder.createStopTasks(actionStop);
                                if (lStop != null)
                                {
                                    for (int j = 0; j < lStop.length; j++)
                                    {
                                        list.add(lStop[j]);
                                    }
                                }
                            }
                        }
                        else
                        {
                            m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.service.status.notrunning", new Object[]{fSFolder.getLabel()}) + sSep2);
                        }
                    }

                    // Copies the collected tasks into an array. When nothing is running the array
                    // is empty and the engine still runs with it.
                    ICnfgTask[] tasks = new ICnfgTask[list.size()];

                    for (int i=0; i<list.size(); i++)
                    {
                        tasks[i] = (ICnfgTask)list.get(i);
                    }

                    final ICnfgTask[] taskList = tasks;

                    // An engine failure sets code 2; the end message is still written afterwards.
                    if (!engine.run(new CnfgAction() {
                                        public ICnfgTask[] getTasks(){
                                            return taskList;
                                                        }
                                }, actionClient))
                        m_errCode = 2;

                    m_sw.write("INFO, " + sMain + sSep1 + CnfgResource.getMessage("Message.silent.end") + sSep2);


                }
            }
            catch (StartupFileException e)
            {
                CnfgLog.error(e);
                m_sw.write("ERROR, " + sMain + sSep1 + CnfgResource.getMessage("Message.loadConfig.failed.notification") + sSep2);
                m_sw.write("ERROR, " + sMain + sSep1 + e.getMessage() + sSep2);
                m_errCode = 3;
            }

            m_sw.close();
        }
        catch (DataManagerException e)
        {
        	try
            {
            	m_sw.write("ERROR, " + sMain + sSep1 + e.getMessage() + sSep2);
            	m_sw.close();
            }
            catch (IOException ioe)
            {
            	CnfgLog.error(ioe);
            }
            CnfgLog.error(e);
            m_errCode = 1;
        }
        catch (IOException e)
        {
            CnfgLog.error(e);
            m_errCode = 4;
        }
        catch (SecurityException e)
        {
            CnfgLog.error(e);
            m_errCode = 5;
        }
        catch (Exception e)
        {
            CnfgLog.error(e);
            m_errCode = 6;
        }

        silentExit(m_errCode);
    }

    /**
     * Terminates IPF, saves additional information and preferences, then exits. The saves must
     * come first because System.exit does not return.
     */
    private void silentExit(int exitCode)
    {
    	// Stop IPF
    	if (m_bIPFInitialized)
    		LogIPFControl.terminate();

    	CnfgUtils.saveAdditionalInfo();
        CnfgPreferences.getInstance().saveSettings(); // Save final preferences on exit.
        System.exit(exitCode);
    }

/******************************************** JAVA VALIDATION ***************************************************/
    public String checkJava()
    {
        if (DataManager.getInstance().useJCAM())
        {
            int status = 0;
            if ((status = DataManager.getInstance().lightCurrentJavaValidation()) == 0) //light validation on current JRE
                return null;
            else //heavy validation on JRE objects, JRE/JDK objects
            {
                ArrayList lErrors = new ArrayList();
                int ret = DataManager.getInstance().heavyCurrentJavaValidation(status, lErrors);
                if (ret == 0) //heavy validation succeeds
                {
                    DataManager.getInstance().updateJavaPropFile(); //update java.properties in tomcat
                    return null;
                }
                else //heavy validation fails
                {
                    String str = DataManager.getJavaErrorMessage(ret);
                    StringBuffer buf = new StringBuffer(str);
                    buf.append("\n");

                    for(int i = 0; i < lErrors.size(); i ++)
                        buf.append("[" + CnfgResource.getMessage("Message.task.validate") + "] " + ((String)lErrors.get(i)).concat("\n"));
                    return buf.toString();
                }
            }
        }
        return null;
    }
    
    /******************************************** Console Start Tasks ***************************************************/
    /**
     *	Creates the list of tasks for the console start action
     */    
    public Map getConsoleStartTasks(DataManager.ITaskCollector taskCollector, ArrayList list, CnfgActionClient actionClient)
    {
      taskCollector.startTaskCollecting();
      
      DataManager dm = DataManager.getInstance();
      dm.createValidationTask(list);
      dm.createCryptoTask(list);
      dm.createCheckEncryptedDataTask(list);
      dm.createBackupTask(list);
      boolean bIsAvailable = (ServiceManager.getName() != null);
      boolean bIsRegistered = ServiceManager.isRegistered();
      if (dm.isBTSVInstalled() && bIsAvailable && bIsRegistered)
      {
    	  boolean bIsRunning = ServiceManager.isRunning();
          if (bIsRunning)
          {
              dm.createStopTask(list);
          }
      }
      dm.createSaveConfigTask(list);
      dm.createSaveLocaleTask(list);
      if ( dm.isInstalled("MDMCLIENT") ) 
      {
    	  dm.createSaveMdmTomcatTask(list);
      }
      else
      {
    	  dm.createSaveTomcatTask(list);
      }
      if ( dm.isInstalled("CM") )
      {
    	  dm.createCMUpgradeTask(list, "save");
      }
      // Adds the test tasks to the list. The returned map lists initialized test providers, and
      // the caller must terminate them after the engine run.
      Map initializedClasses = DataManager.getTestTasks( taskCollector, dm.getRootFolder(), list, false, true, true, actionClient.getFeedback() );

	  if (initializedClasses != null)
	  {
		  // The pause task is added only when test providers were initialized.
		  list.add(new DataManager.TestActionPauseTask(actionClient));
	  }
      
      List lServices = dm.getRootFolder().getServiceFolders(true);

      for (int i=0; i<lServices.size(); i++)
      {
      	ServiceFolder fSFolder = (ServiceFolder)lServices.get(i);
         // Uses the same skip rules as stopService: null, CBS, disabled and hidden folders get no
         // tasks.
         if (fSFolder == null || fSFolder == dm.getCBS() || fSFolder.getDisabled() || fSFolder.getVisibility() == false)
             continue;

         CnfgActionOld actionStart = fSFolder.findAction("start");
         CnfgActionOld actionStop = fSFolder.findAction("stop");

         // A running folder with a stop action gets stop tasks ahead of its start tasks, which
         // gives a restart. Start tasks are added whether or not the folder was running.
         if (fSFolder.isRunning() && (actionStop != null))
         {
             ICnfgTask[] lStop = fSFolder.createStopTasks(actionStop);
             if (lStop != null)
             {
                 for (int j = 0; j < lStop.length; j++)
                 {
                     list.add(lStop[j]);
                 }
             }
         }

         if (actionStart != null)
         {
             ICnfgTask[] lStart = fSFolder.createStartTasks(actionStart);
             if (lStart != null)
             {
                 for (int j = 0; j < lStart.length; j++)
                 {
                     list.add(lStart[j]);
                 }
             }
          }

      }

      if ( dm.isBTSVInstalled() )
      {
    	  // The BTSV start is appended last, after every service folder's tasks.
    	  dm.createStartTask(list, true);
      }
      
      taskCollector.endTaskCollecting();
      
      return initializedClasses;
    }

    /**
     * Starts collecting of tasks.
     */
    public void startTaskCollecting()
    {
    	// no parameters are used in the console
    }

    /**
     * Ends collecting of tasks.
     */
    public void endTaskCollecting()
    {
    	// no parameters are used in the console
    }
    
    /**
     * Indicates that an error has occurred while collecting tasks.
     */
    public void error(TaskCollectorException e)
    {
        // Reports the cause's message when there is one, otherwise the exception's own message. It
        // then closes the response file, logs the failure, takes the exit code from the exception
        // and ends the process, so no later writes happen.
        Throwable cause = e.getCause();
        try
        {
	        if ( cause != null )
	        {
	            m_sw.write("ERROR, " + sMain + sSep1 + cause.getMessage() + sSep2);
	            m_sw.close();
	        }
	        else
	        {
	            m_sw.write("ERROR, " + sMain + sSep1 + e.getMessage() + sSep2);
	            m_sw.close();
	        }
        }
        catch (IOException ioe)
        {
        	CnfgLog.error(ioe);
        }
        if (cause != null)
        	CnfgLog.error(e.getCause());
        else
	        CnfgLog.error(e.getMessage());
        m_errCode = e.getErrorCode();
        silentExit(m_errCode);
    }

}
