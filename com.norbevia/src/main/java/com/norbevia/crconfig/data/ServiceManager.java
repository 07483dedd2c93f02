package com.norbevia.crconfig.data;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.crconfig.CnfgLog;
import com.norbevia.crconfig.CnfgPreferences;
import com.norbevia.crconfig.CnfgResource;
import com.norbevia.crconfig.CnfgUtils;
import com.norbevia.crconfig.ResourceIdentifiers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Manages the starting, stopping, installing and uninstalling of the Norbevia Service.
 * 
 * NOTE: if the service name is set to null, then the service name, needed for all operations, is retrieved from a file on disk.
 */
public class ServiceManager {

    /**
     * Listener interface for when the Service Manager does checks for a service.
     * 
     */
    public interface ServiceManagerListener {
        /**
         * Informs listeners that we are about to check the service.
         * 
         * @param message a message to be displayed about what is being checked.
         * @throws InterruptedException when interrupted by the polling thread.
         */
        public void serviceStatusChecking(String message) throws InterruptedException;
    }

    /**
     * A thread that runs and checks the status of whatever service is registered with the ServiceManager. All operations that directly
     * interact with services should call pauseCheckServiceStatus()/resumeCheckServiceStatus() before and after execution.
     * 
     */
    static class CheckStatusThread extends Thread {
        /**
         * Polling thread paused flag.
         */
        volatile boolean m_bPaused = true;

        /**
         * Flag set to kill the polling thread.
         */
        volatile boolean m_bKeepRunning = true;

        /**
         * On every iteration, checks to see if the polling thread has been signaled to quit, or if there is a serviceName to check.
         */
        public void run() {
            // Sequence per cycle: announce the check, wait 5 s, clear the message, then wait 10 s.
            // An interrupt during any sleep ends the thread.
            while (true) {
                yield();
                if (this.isInterrupted() || !m_bKeepRunning) {
                    return;
                }

                try {
                    // hasOtherServicesInstalled is checked before m_name, so the generic message
                    // takes priority over the named one.
                    if (!m_bPaused && (null != ServiceManager.m_name || hasOtherServicesInstalled())) {
                        if (hasOtherServicesInstalled()) {
                            fireServiceStatusChecking(CnfgResource.getMessage("Message.silent.isrunning2"));
                        } else if (null != m_name) {
                            Object[] args = { m_name };
                            fireServiceStatusChecking(CnfgResource.getMessage("Message.silent.isrunning", args));
                        }
                        sleep(5000);
                        fireServiceStatusChecking("");
                    }
                    sleep(10000); // poll service every 10 seconds
                } 
                catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Signals the thread to pause itself. The thread is kept alive as long as m_bKeepRunning is true. 
         */
        public void pausePolling() {
            m_bPaused = true;
            try {
                // Pausing clears any check message that is showing. Because the flag is only read
                // between sleeps, a cycle already past the check may still fire once more.
                fireServiceStatusChecking(""); //initializes with empty string
            } catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            }
        }

        /**
         * Signals the thread to resume checking for the status of the service.
         */
        public void resumePolling() {
            m_bPaused = false;
        }

        /**
         * Signals the thread to end.
         */
        public void stopPolling() {
            m_bKeepRunning = false;
        }
    }

    /** Data file for the service manager. */
    private static final String REPORTNET_REG_FILE = "../configuration/cogconfig_reg.txt";

    /**
     * Store the stdout from service.
     */
    private static StringBuffer m_inputMsg = new StringBuffer();

    /**
     * Store the stderr from service.
     */
    private static StringBuffer m_errorMsg = new StringBuffer();

    /**
     * Hash table of default arguments.
     */
    private static final Hashtable m_DefaultArgumentsTable = new Hashtable();

    /**
     *  Array of services that need to be restarted.
     */
    private static ArrayList m_lRestartServices = new ArrayList();

    /**
     * Result values.
     */
    private static final int CBS_FAILED = -1;

    private static final int CBS_SUCCESS = 0;

    private static final int CBS_AUTOMATIC = 2;

    private static final int CBS_MANUAL = 3;

    private static final int CBS_DISABLED = 4;

    /**
     * Operation names.
     */
    private static final String OP_START = "start";

    private static final String OP_STOP = "stop";

    private static final String OP_ISRUNNING = "isrunning";

    private static final String OP_INSTALL = "install";

    private static final String OP_UNINSTALL = "uninstall";

    private static final String OP_ISREGISTERED = "isregistered";

    private static final String OP_CBS_CNFGTEST = "cbs_cnfgtest";

    /**
     * Wait interval in milliseconds.
     */
    private static Integer m_waitInterval;

    /**
     * Max number of tries.
     */
    private static Integer m_maxTries;

    private static Integer m_testCBSMaxTries;
    
    /**
     * m_maxTries expressed in seconds
     */
    private static int m_lTimeOut;

    /**
     * The service name used for start and stop operations.
     */
    private static String m_name;

    /**
     * The path of the service executable.
     */
    private static String m_processName;

    /**
     * The bootstrap service/daemon java executable
     */
    private static String m_serviceJavaHome;
    
    /**
     * The bin directory, substituted for the install root.
     */
    private static String m_sBinDir;

    /**
     * Boolean value which tells us if we have are on a Windows platform.
     */
    private static boolean m_windows;

    /**
     * Suffix to append to args to distinguish them.
     */
    private static String m_sOpSuffix;

    /**
     * Default wait interval.
     */
    private static final String DEFAULT_WAIT_INTERVAL = "120";

    /**
     * Placeholder substituted with the service name.
     */
    private static final String SERVICE_NAME = "%SERVICE_NAME%";

    /**
     * Placeholder substituted with the localized service description.
     */
    private static final String SERVICE_DESCRIPTION = "%SERVICE_DESCRIPTION%";

    /**
     * The name used in message formatting for substitution. Will either be 'a' or 'm'.
     */
    private static final String SERVICE_TYPE = "%SERVICE_TYPE%";

    /**
     * Placeholder substituted with the bin directory.
     */
    private static final String INSTALL_ROOT = "%INSTALL_ROOT%";

    /**
     * The number substituted with the configuration parameter for time out.
     */
    private static final String TIME_OUT = "%TIME_OUT%";

    /**
     * The number substituted with the configuration parameter for polling number.
     */
    private static final String POLLING_NUMBER = "%POLLING_NUMBER%";

    /**
     * The number substituted with the configuration parameter for polling interval (secs).
     */
    private static final String POLLING_INTERVAL = "%POLLING_INTERVAL%";

    /**
     * Placeholder substituted with the test configuration file.
     */
    private static final String TEST_CONFIG_FILE = "%TEST_CONFIG_FILE%";

    /**
     * Placeholder substituted with the test log configuration file.
     */
    private static final String TEST_LOGCONFIG_FILE = "%TEST_LOGCONFIG_FILE%";

    /**
     * An array of operations and their corresponding error messages to use when those operations fail. Used with ResourceIdentifiers.findID to get a message object.
     */
    static final String[][] m_errCmd = {
            { OP_START, "CFG_ERR_START_FAILED" }, 
            { OP_STOP, "CFG_ERR_STOP_FAILED" },
            { OP_INSTALL, "CFG_ERR_INSTALL_FAILED" }, 
            { OP_UNINSTALL, "CFG_ERR_UNINSTALL_FAILED" }, 
            { OP_ISRUNNING, "CFG_ERR_ISRUNNING_FAILED" }, 
            };

    /**
     * Default port number.
     */
    public static final int DEFAULT_PORT = 9300;

    /**
     * List to store the service manager listeners.
     */
    private static ArrayList m_smListeners = new ArrayList();

    /**
     * Thread handle for checking service status
     */
    private static CheckStatusThread m_runThread;

    /**
     * Running state of monitored service to avoid extra status checks.
     */
    private static Boolean m_isRunning;

    /**
     * Stores whether or not other services are installed.
     */
    private static Boolean m_hasOtherServicesInstalled = null;

    static {
        if (CnfgUtils.isWindowsPlatform()) {
            m_windows = true;
            m_sOpSuffix = "_win";
        } else {
            m_windows = false;
            m_sOpSuffix = "_unix";
        }

        // Initialize m_DefaultArgumentsTable
        m_DefaultArgumentsTable.put("Service_start_win", new String[] { "-start",
                "-name=" + SERVICE_NAME, "-timeLimitSec=" + TIME_OUT });

        m_DefaultArgumentsTable.put("Service_stop_win", new String[] { "-stop",
                "-name=" + SERVICE_NAME, "-timeLimitSec=" + TIME_OUT });
        m_DefaultArgumentsTable.put("Service_install_win", new String[] {
                "-i" + SERVICE_TYPE, "-name=" + SERVICE_NAME,
                "-description=" + SERVICE_DESCRIPTION });

        m_DefaultArgumentsTable.put("Service_uninstall_win", new String[] { "-u",
                "-name=" + SERVICE_NAME });

        m_DefaultArgumentsTable.put("Service_isrunning_win", new String[] {
                "-isrunning", "-name=" + SERVICE_NAME });

        m_DefaultArgumentsTable.put("Service_isregistered_win", new String[] {
                "-isregistered", "-name=" + SERVICE_NAME });
                
        m_DefaultArgumentsTable.put("Service_" + OP_CBS_CNFGTEST + "_win", new String[] {
                "-d", "-config=" + TEST_CONFIG_FILE, "-logconfig=" + TEST_LOGCONFIG_FILE, "-name=" + OP_CBS_CNFGTEST, "-timeLimitSec=" + TIME_OUT });

        m_DefaultArgumentsTable.put("Service_start_unix", new String[] { "-start",
                "-install_root=" + INSTALL_ROOT, "-testReadyTries=" + POLLING_NUMBER, "-testReadyInterval=" + POLLING_INTERVAL });

        m_DefaultArgumentsTable.put("Service_stop_unix", new String[] { "-stop",
                "-install_root=" + INSTALL_ROOT, "-testDeadTries=" + POLLING_NUMBER, "-testDeadInterval=" + POLLING_INTERVAL });

        m_DefaultArgumentsTable.put("Service_isrunning_unix", new String[] {
                "-isrunning", "-install_root=" + INSTALL_ROOT });

        m_DefaultArgumentsTable.put("Service_" + OP_CBS_CNFGTEST + "_unix", new String[] {
                "-d", "-config=" + TEST_CONFIG_FILE, "-logconfig=" + TEST_LOGCONFIG_FILE, "-install_root=" + INSTALL_ROOT, "-testReadyTries=" + POLLING_NUMBER, "-testReadyInterval=" + POLLING_INTERVAL });
        
        // Initialize all static fields.
        m_waitInterval = (Integer) CnfgPreferences.getInstance().getProperty("ServiceWaitInterval", "500", Integer.class);
        m_maxTries = (Integer) CnfgPreferences.getInstance().getProperty("ServiceMaxTries", "600", Integer.class);
        // This is the total wait in seconds (interval in milliseconds times tries, divided by
        // 1000). With the defaults it is 300. Integer division truncates, so a product below 1000
        // gives 0, which resolveArguments treats as "use 120".
        m_lTimeOut = m_waitInterval * m_maxTries / 1000;
        m_processName = CCLConfigurationFactory.getInstance().resolveEffectivePath((String) CnfgPreferences.getInstance().getProperty("ServiceName", "./cogbootstrapservice", String.class));
        m_testCBSMaxTries = (Integer) CnfgPreferences.getInstance().getProperty("TestCBSMaxTries", "50", Integer.class);
    }

    /**
     * Get the service name.
     * 
     * @return the service name.
     */
    public static String getName() {
        return m_name;
    }

    /**
     * Sets the service name used for this instance of the ServiceManager. Caution should be taken to keep this inline with the planning in DataManager
     * for installing and selecting repositories as well as services.
     *  
     * @param name the name of the new service to be registered. <i>null</i> is allowed to reload the name from the registration file.
     */
    public static void setName(String name) {
        // With null, the name is reloaded from the registration file. It stays null if the file is
        // absent or unreadable.
        if (null == name) {
            m_name = null;

            //retrieve the stored name for service registration
            BufferedReader reader;
            try {
                File serviceName = DataManager.getInstance().resolveEffectiveFilePath(REPORTNET_REG_FILE);
                if (serviceName.exists()) {
                    // The reader is not closed if readLine throws.
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(serviceName), "UTF-8"));
                    // Only the first line of the file is used. An empty file gives a null name.
                    m_name = reader.readLine(); //there's only one line
                    reader.close();
                }
            } 
            catch (DataManagerException e) {
                CnfgLog.error(e);
            } 
            catch (FileNotFoundException e) {
                CnfgLog.error(e);
            } 
            catch (IOException e) {
                CnfgLog.error(e);
            }
        } 
        else {
            m_name = name;
        }
    }

    /**
     * Whether a bootstrap service restart is necessary due to changed properties or dispatchers having been modified.
     * 
     * @return whether or not a service restart is necessary;
     */
    public static boolean isDirty() {
        return (m_lRestartServices != null && m_lRestartServices.size() > 0) ? true : false;
    }

    /**
     * Tags the bootstrap service as having been modified and needing to be restarted.
     * 
     * @param lRestartServices a list of the all services that are dirty.
     */
    public static void setDirty(ArrayList lRestartServices) {
        m_lRestartServices = lRestartServices;
    }

    /**
     * Returns list of all services that need restarting.
     * 
     * @return a list of all services that need restarting.
     */
    public static ArrayList getRestartServices() {
        return m_lRestartServices;
    }

    /**
     * Removes a service from the list of services that need restarting.
     * 
     * @param sName the name of the service.
     */
    public static void removeFromRestartServicesList(String sName) {
        if (m_lRestartServices != null && m_lRestartServices.size() > 0) {
            m_lRestartServices.remove(sName);
        }
    }

    /**
     * Reset the running status (for refresh).
     */
    public static void resetIsRunning() {
        m_isRunning = null;

        ServiceFolder cbsFolder = DataManager.getInstance().getCBS();
        if (cbsFolder != null) {
            cbsFolder.resetIsRunning();
        }
    }
    
    /**
     * Returns an array of arguments to be used when performing a service operation.
     * 
     * @param sOperation the operation that determines which array of arguments to use.
     * @param sServiceName the service name to use in order to resolve the SERVICE_NAME token.
     * @param bIsAutoStart whether or not the service is set to automatically start or manual start.
     * @return an array of arguments to be used when performing the service operation.
     * @throws ServiceManagerException if the argument template could not be found.
     */
    private static String[] resolveArguments(final String sOperation, final String sServiceName, boolean bIsAutoStart, Integer iTimeOut) throws ServiceManagerException {    

    	return resolveArguments(sOperation, sServiceName, bIsAutoStart, iTimeOut, null);
    }
    
    private static String[] resolveArguments(final String sOperation, final String sServiceName, boolean bIsAutoStart, Integer iTimeOut, ArrayList additionArgList) throws ServiceManagerException {    
        String[] args = null;
        // Every argument array reserves slot 0 for the executable, filled in by
        // executeExternalProcess, and the last slot for "-java_home=", so it is two longer than
        // the template or override. For example, a 3-entry template gives a 5-entry array.
        String sArgsPropertyName = "Service_" + sOperation + m_sOpSuffix;
        String overrideArgs = (String) CnfgPreferences.getInstance().getProperty(sArgsPropertyName, String.class);
        if (null == overrideArgs) {
            // A template missing for this operation and platform gives null here, and the length
            // access below throws NullPointerException rather than the ServiceManagerException
            // further down. For example, "isregistered" has no "_unix" entry.
            String[] argsTemps = (String[]) m_DefaultArgumentsTable.get(sArgsPropertyName);
            
            if(additionArgList == null){            
                args = new String[argsTemps.length + 2];
                System.arraycopy(argsTemps, 0, args, 1, argsTemps.length);
            }
            else{
                args = new String[argsTemps.length + additionArgList.size() + 2];
                System.arraycopy(argsTemps, 0, args, 1, argsTemps.length);
                // Extra arguments go after the template entries and before the reserved last slot.
                System.arraycopy(additionArgList.toArray(), 0, args, argsTemps.length + 1, additionArgList.size());
            }
 
        } 
        else {
            // An override is split on whitespace only, so a value containing spaces, such as a
            // path, is broken into several tokens.
            StringTokenizer tokens = new StringTokenizer(overrideArgs);
            int numTokens = tokens.countTokens();
            args = new String[numTokens + 2];
            for (int iTokens = 1; iTokens <= numTokens; iTokens++) {
                args[iTokens] = tokens.nextToken();
            }
        }

        // Check to see if the args s are non-null and there are at least some. Then substitute Service Name.
        if (null != args && 0 != args.length) {
            // Only the middle slots are substituted. Slot 0 is still null here and the last slot
            // is written after the loop.
            for (int i = 1; i < args.length - 1; i++) {
            	StringBuffer sbArgBuffer = new StringBuffer(args[i]);
                // Each index is taken from the unmodified args[i] but applied to sbArgBuffer. This
                // is only correct while an argument holds at most one placeholder, because an
                // earlier replacement shifts the offsets of later ones.
                int index = args[i].indexOf(SERVICE_NAME);
                if (-1 != index) {
                	sbArgBuffer.replace(index, index + SERVICE_NAME.length(), sServiceName);
                }
                
                index = args[i].indexOf(SERVICE_DESCRIPTION);
                if (-1 != index) {
                    sbArgBuffer.replace(index, index + SERVICE_DESCRIPTION.length(), CnfgResource.getMessage("Message.service.description", CnfgResource.getJVMInitialLocale()));
                }
                
                index = args[i].indexOf(SERVICE_TYPE);
                if (-1 != index) {
                    sbArgBuffer.replace(index, index + SERVICE_TYPE.length(), bIsAutoStart ? "a" : "m");
                }
                
                index = args[i].indexOf(INSTALL_ROOT);
                if (-1 != index) {
                	sbArgBuffer.replace(index, index + INSTALL_ROOT.length(), getBinDirectory());
                }
                
                index = args[i].indexOf(TIME_OUT);
                if (-1 != index) {
                	int timeOut = iTimeOut != null ? iTimeOut.intValue() : m_lTimeOut;
                	// A computed timeout of 0 is replaced with 120. With defaults, m_lTimeOut is
                	// 500 * 600 / 1000 = 300 seconds.
                	sbArgBuffer.replace(index, index + TIME_OUT.length(), 0 == timeOut ? "120" : String.valueOf(timeOut)); //default to 2 min timeout if something goes wrong
                }
                
                index = args[i].indexOf(POLLING_NUMBER);
                if (-1 != index) {
                    // The polling count reuses the timeout value, so with 1-second intervals the
                    // wait in seconds matches the timeout.
                    int iTries = iTimeOut != null ? iTimeOut.intValue() : m_lTimeOut;
                    sbArgBuffer.replace(index, index + POLLING_NUMBER.length(), 0 == iTries ? "120" : String.valueOf(iTries)); //default to 120 tries if something goes wrong
                }
                
                index = args[i].indexOf(POLLING_INTERVAL);
                if (-1 != index) {
                    sbArgBuffer.replace(index, index + POLLING_INTERVAL.length(), "1");
                }
                
                index = args[i].indexOf(TEST_CONFIG_FILE);
                if (-1 != index) {
                	sbArgBuffer.replace(index, index + TEST_CONFIG_FILE.length(), getTestConfigFile());
                }
                
                index = args[i].indexOf(TEST_LOGCONFIG_FILE);
                if (-1 != index) {
                	sbArgBuffer.replace(index, index + TEST_LOGCONFIG_FILE.length(), getTestLogConfigFile());
                }
                
                args[i] = sbArgBuffer.toString();
                
            }
            args[args.length - 1] = "-java_home=" + getServiceJavaHome();
        } 
        else {
            throw new ServiceManagerException("Couldn't find argument template for service operation: " + sOperation);
        }

        return args;
    }

    /**
     * Get current JDK(JRE) folder
     * @return JDK folder
     */
    
    private static String getServiceJavaHome() {
        
        // The value is computed once and then cached. If the parent of java.home looks like a JDK
        // (it has jre and lib folders and a java executable under bin), that canonical parent is
        // used; otherwise java.home itself is used.
        if (null == m_serviceJavaHome) {
            // get system java home
            String curJavaHome = System.getProperty("java.home");
            
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug("ServiceManager::getServiceJavaHome() - System.getProperty('java.home') = " + curJavaHome);
            }
            
            String adjustedJavaHome = curJavaHome + File.separator + "..";
            File jreDir = new File(adjustedJavaHome + File.separator + "jre");
            File jdkexeFile;
            if (CnfgUtils.isWindowsPlatform()) {
                jdkexeFile = new File(adjustedJavaHome + File.separator + "bin" + File.separator + "java.exe");
            }
            else {
                jdkexeFile = new File(adjustedJavaHome + File.separator + "bin" + File.separator + "java");
            }
            
            //Assume if JRE exists this is the JDK folder
            File libDir = new File(adjustedJavaHome + File.separator + "lib");
            if (jreDir.exists() && jreDir.isDirectory() && jdkexeFile.exists() && libDir.exists() && libDir.isDirectory()) {
                // get absolute path for java
                File file = new File(adjustedJavaHome);
                try {
                    // If canonicalisation fails, the path with ".." is kept as is.
                    adjustedJavaHome = file.getCanonicalPath();
                }
                catch (IOException e) {
                }
                m_serviceJavaHome = adjustedJavaHome;
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug("ServiceManager::getServiceJavaHome() - JDK folder was found, java home = " + adjustedJavaHome);
                }
            }
            else {
                m_serviceJavaHome = curJavaHome;
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug("ServiceManager::getServiceJavaHome() - JDK folder was not found , java home = " + curJavaHome);
                }
            }
        }
        return m_serviceJavaHome;
    }
    
    /**
     * Get the bin directory.
     * @return The absolute path to the bin directory.
     */
    private static String getBinDirectory() {
        // The double-checked initialisation has no volatile, so another thread may see a stale
        // null and resolve the path again. The result is the same.
        if (null == m_sBinDir) {
            synchronized (ServiceManager.class) {
                if (null == m_sBinDir) {
                	m_sBinDir = CCLConfigurationFactory.getInstance().resolveEffectivePath(".");
                }
            }
        }
        return m_sBinDir;
    }

    /**
     * Get the test configuration file.
     * @return The absolute path to the test configuration file.
     */
    private static String getTestConfigFile() {
        return CCLConfigurationFactory.getInstance().resolveEffectivePath("./cbs_cnfgtest_${platform}.xml");
    }

    /**
     * Get the test log configuration file.
     * @return The absolute path to the test log configuration file.
     */
    private static String getTestLogConfigFile() {
        return CCLConfigurationFactory.getInstance().resolveEffectivePath("./cbs_cnfgtest_logconfig.xml");
    }

    /**
     * Starts the configured service.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void start() throws ServiceManagerException {
    	try {
    		// The start is bounded by m_maxTries polls of output silence.
    		start(m_name, m_maxTries);
    		
			ServiceFolder cbsFolder = DataManager.getInstance().getCBS();
			if (cbsFolder != null) {
			    cbsFolder.checkServiceStatus();	
			}
    	}
		catch (InterruptedException e) {
			if (CnfgLog.isDebugEnabled()) {
			    CnfgLog.debug(e);
			}
		}
		catch (ServiceManagerException e) {
			throw e;
		}

		// This line is reached only when no ServiceManagerException occurred.
		removeFromRestartServicesList("CBS");
    }
    
    /**
     * Starts the configured service.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void start(Integer iTimeOut) throws ServiceManagerException {
    	try {
    		start(m_name, iTimeOut);
    		
			ServiceFolder cbsFolder = DataManager.getInstance().getCBS();
			if (cbsFolder != null) {
			    cbsFolder.checkServiceStatus();	
			}
    	}
		catch (InterruptedException e) {
			if (CnfgLog.isDebugEnabled()) {
			    CnfgLog.debug(e);
			}
		}
		catch (ServiceManagerException e) {
			throw e;
		}

		removeFromRestartServicesList("CBS");
    }

    /**
     * Starts the configured service.
     * @param sServiceName  the name of service to start.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void start(String sServiceName, Integer iTimeOut) throws ServiceManagerException {
        int retVal;

        // Polling is paused around the external call, and is resumed on both the normal path and
        // the exception path.
        pauseCheckServiceStatus();
        try {
            retVal = executeExternalProcess(OP_START, resolveArguments(OP_START, sServiceName, false, iTimeOut), iTimeOut);
            if (retVal != CBS_SUCCESS) {
                throw createError(OP_START, retVal);
            }
        }
        catch (InterruptedException e) {
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug(e);
            }
        }
        catch (ServiceManagerException e) {
            resumeCheckServiceStatus();
            throw e;
        }
        resumeCheckServiceStatus();
    }
    
    /**
     * testCBS
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void testCBS(ArrayList additionArgList) throws ServiceManagerException {
        int retValTest;

        pauseCheckServiceStatus();
        try {
            // The test arguments use m_maxTries as the timeout value, while polling uses
            // m_testCBSMaxTries and kills the process afterwards.
            retValTest = executeExternalProcess(OP_CBS_CNFGTEST, resolveArguments(OP_CBS_CNFGTEST, m_name, false, m_maxTries, additionArgList), m_testCBSMaxTries, true);
            if (retValTest != 0) {
                throw createError(OP_CBS_CNFGTEST, retValTest);
            }
            
            // Any output at all, even with exit code 0, is treated as a failed test. stderr is
            // preferred over stdout in the message.
            if (m_errorMsg.length() > 0 || m_inputMsg.length() > 0) {
                Object[] details = { (m_errorMsg.length() > 0 ? m_errorMsg.toString() : m_inputMsg.toString()) }; 
                String sMsg = CnfgResource.getMessage("Message.testcbs.fail", details);
                CnfgLog.error(sMsg);
                throw new ServiceManagerException(sMsg);
            }
        }
        catch (InterruptedException e) {
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug(e);
            }
        }
        catch (ServiceManagerException e) {
            resumeCheckServiceStatus();
            throw e;
        }
        resumeCheckServiceStatus();
    }
    

    /**
     * Stops the service that has the given service name.
     * @param sServiceName the name of service to stop.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void stop(String sServiceName) throws ServiceManagerException {
        int retVal;

        pauseCheckServiceStatus();
        try {
            retVal = executeExternalProcess(OP_STOP, resolveArguments(OP_STOP, sServiceName, false, null), m_maxTries);
            if (retVal != CBS_SUCCESS) {
                throw createError(OP_STOP, retVal);
            }
        } 
        catch (InterruptedException e) {
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug(e);
            }
        } 
        catch (ServiceManagerException e) {
            resumeCheckServiceStatus();
            throw e;
        }

        resumeCheckServiceStatus();
    }

    /**
     * Stops the configured service.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void stop() throws ServiceManagerException {
    	try {
    		stop(m_name);
			ServiceFolder cbsFolder = DataManager.getInstance().getCBS();
			if (cbsFolder != null) {
			    cbsFolder.checkServiceStatus();
			}
    	}
		catch (InterruptedException e) {
			if (CnfgLog.isDebugEnabled()) {
			    CnfgLog.debug(e);
			}
		}
		catch (ServiceManagerException e) {
			throw e;
		}
    }

    /**
     * Returns whether the configured service is running.
     * @return a boolean - true is the service is running, false otherwise.
     */
    public static boolean isRunning() {
        // The cached state is filled from the CBS folder only when unset. resetIsRunning clears it
        // to force a new query.
        if (null == m_isRunning) {
            ServiceFolder cbsFolder = DataManager.getInstance().getCBS();
            if (cbsFolder != null) {
                m_isRunning = new Boolean(cbsFolder.isRunning());
            }
        }
        
        if (null != m_isRunning) {
            // The lock is on the current Boolean object, which updateRunningStatus replaces, so it
            // does not serialise reads and writes.
            synchronized (m_isRunning) {
                return m_isRunning.booleanValue();
            }
        } 
        else {
            return false;
        }
    }

    /**
     * Alternative function to set the running flag to avoid the need to check from the service.
     * Used as a call-back from polling or folder status checks.
     * 
     * @param bIsRunning boolean - true is the service is running, false otherwise.
     */
    public static void updateRunningStatus(boolean bIsRunning) {
        if (null == m_isRunning) {
            m_isRunning = new Boolean(bIsRunning);
        } else {
            synchronized (m_isRunning) {
                // Using the canonical Boolean constants means the lock object is one of two shared
                // instances.
                m_isRunning = bIsRunning ? Boolean.TRUE : Boolean.FALSE;
            }
        }
    }

    /**
     * Returns whether or not the service is set to start automatically with the host machine.
     * @return a boolean - if not on Windows or no service name is set, always returns true.
     */
    public static boolean isAutoStart() {
        // If Unix, the service is always automatic.
        if (m_windows && m_name != null) {
            int retVal = CBS_FAILED;
            pauseCheckServiceStatus();
            try {
                retVal = executeExternalProcess(OP_ISREGISTERED, resolveArguments(OP_ISREGISTERED, m_name, false, null), m_maxTries);
            } 
            catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            } 
            catch (ServiceManagerException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            }
            
            resumeCheckServiceStatus();

            // Only the CBS_AUTOMATIC exit code means automatic start. A failure or exception
            // reports manual.
            return retVal == CBS_AUTOMATIC;
        }
        
        return true;
    }

    /**
     * Installs the service from a given path.
     * @param autostart boolean - install the service with automatic start or manual start type.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void install(boolean autostart) throws ServiceManagerException {
        if (m_windows) {
            int retVal;
            pauseCheckServiceStatus();
            try {
                retVal = executeExternalProcess(OP_INSTALL, resolveArguments(OP_INSTALL, m_name, autostart, null), m_maxTries);
                if (retVal != CBS_SUCCESS) {
                    throw createError(OP_INSTALL, retVal);
                }
            } 
            catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            }
            catch (ServiceManagerException e) {
                resumeCheckServiceStatus();
                throw e;
            }
            resumeCheckServiceStatus();
        }
        
        //save installed service name for next time startup
        try {
            // The file is overwritten with the current name so that setName(null) can recover it
            // later. A null m_name makes write throw.
            File serviceName = DataManager.getInstance().resolveEffectiveFilePath(REPORTNET_REG_FILE);
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(serviceName.getAbsolutePath(), false), "UTF-8");
            osw.write(m_name);
            osw.close();
        } 
        catch (IOException e) {
            throw new ServiceManagerException(e.getLocalizedMessage());
        } 
        catch (DataManagerException e) {
            CnfgLog.error(e);
            throw new ServiceManagerException(e.getMessage());
        }
    }

    /**
     * Uninstalls the service.
     * @throws ServiceManagerException if the service exits with an unknown error.
     */
    public static void uninstall() throws ServiceManagerException {
        // On Windows, a successful uninstall returns here without resuming polling.
        if (m_windows) {
            int retVal;
            pauseCheckServiceStatus();
            try {
                retVal = executeExternalProcess(OP_UNINSTALL, resolveArguments(OP_UNINSTALL, m_name, false, null), m_maxTries);
                if (retVal != CBS_SUCCESS) {
                    throw createError(OP_UNINSTALL, retVal);
                }
            }
            catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            } 
            catch (ServiceManagerException e) {
                resumeCheckServiceStatus();
                throw e;
            }
        }
        
        //remove the service record from cogconfig_reg.txt
        try {
            File serviceName = DataManager.getInstance().resolveEffectiveFilePath(REPORTNET_REG_FILE);
            // A failed delete is ignored. The recorded name is removed even when a non-Windows
            // platform skips the uninstall call.
            serviceName.delete();          
        }
        catch (DataManagerException e) {
            CnfgLog.error(e);
            throw new ServiceManagerException(e.getMessage());
        }

    }

    /**
     * Check whether service name is avaible to register.
     * @param newServName service name to be checked
     * @throws ServiceManagerException if service name exists or system error occurs.
     */
    public static void isDuplicateService(String newServName) throws ServiceManagerException {
        if (m_windows && newServName != null && isRegistered(newServName)) {
            Object[] args = {newServName};
            StringBuffer sMessage = new StringBuffer(CnfgResource.getMessage("Message.errorExistingServiceName.notification", args));
            sMessage.append("\n").append(CnfgResource.getMessage("Message.errorExistingServiceName.resolution"));
            if(m_errorMsg.length() != 0){
             sMessage.append("\n").append(m_errorMsg);   
            }
            throw new ServiceManagerException(sMessage.toString());
        }
    }
    
    /**
     * Check if the service manager has a registered service entry.
     * @return registered or not.
     */
    public static boolean isRegistered() {
        return isRegistered(m_name);
    }

    /**
     * Check if a service is registered.
     * @param name the name of the service to check.
     * @return registered or not.
     */
    public static boolean isRegistered(String name) {
        if (m_windows && null != name) {
            int retVal = CBS_FAILED;
            pauseCheckServiceStatus();
            try {
                retVal = executeExternalProcess(OP_ISREGISTERED, resolveArguments(OP_ISREGISTERED, name, false, null), m_maxTries);
                
            } 
            catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            } 
            catch (ServiceManagerException e) {
            	if (CnfgLog.isDebugEnabled()) {
            	    CnfgLog.debug(e);
            	}
            }
            resumeCheckServiceStatus();
            // Exit code 0 means "not registered", so any other value, including CBS_FAILED after
            // an exception, counts as registered.
            return retVal != CBS_SUCCESS; //0 is returned to indicate that the service is not registered.
        }
        
        // On non-Windows platforms, or with a null name, a name counts as registered only if it
        // equals the current m_name. With a null name and a non-null m_name, compareTo throws
        // NullPointerException.
        if (m_name != null) {
            return (name.compareTo(m_name) == 0) ? true : false;
        }
        
        return false;
    }

    /**
     * Whether or not there is other serviced installed besides BTSSV.
     * 
     * @return the recorded flag about other services
     */
    public static boolean hasOtherServicesInstalled() {
        // The result is computed once and cached for the rest of the process. It is not recomputed
        // when folders change.
        if (m_hasOtherServicesInstalled == null) {
            //give default value
            m_hasOtherServicesInstalled = Boolean.FALSE;
            
            //iterate over services and see if any enabled, visible one lies outside the CBS folder
            ArrayList lServiceFolders = (ArrayList) DataManager.getInstance().getServiceFolders(true);
            for (int i = 0; i < lServiceFolders.size(); i++) {
                ServiceFolder f = (ServiceFolder) lServiceFolders.get(i);
                // A folder counts when it is top-level or its parent is not named "CBS", and it is
                // enabled and visible.
                if ((f.getParent() == null || !f.getParent().getName().equals("CBS")) && !f.getDisabled() && f.getVisibility()) {
                    m_hasOtherServicesInstalled = Boolean.TRUE;
                    break;
                }
            }
        }
        return m_hasOtherServicesInstalled.booleanValue();
    }

    /**
     * Starts a CheckStatusThread if one is not already started. Can be paused or resumed with the pauseCheckServiceStatus()/resumeCheckServiceStatus() methods.
     */
    public static void startCheckServiceStatus() {
        // Only one polling thread is created. It starts paused and resumes only if there is
        // something to poll.
        if (null == m_runThread && (DataManager.getInstance().isBTSVInstalled() || hasOtherServicesInstalled())) {
            m_runThread = new CheckStatusThread();
            m_runThread.start();
            if (null != m_name || hasOtherServicesInstalled()) {
                m_runThread.resumePolling();
            }
        }
    }

    /**
     * Kills the CheckStatusThread (if any) if one has been created.
     */
    public static void stopCheckServiceStatus() {
        if (null != m_runThread) {
            m_runThread.stopPolling();
            // Interrupting wakes the thread from sleep so join does not wait up to 15 s.
            m_runThread.interrupt();
            
            try {
                m_runThread.join();
            } catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug(e);
                }
            }
            // After this, pause and resume calls are ignored until startCheckServiceStatus runs
            // again.
            m_runThread = null;
        }
    }

    /**
     * Pauses the CheckStatusThreads polling if one has been created.
     */
    public static void pauseCheckServiceStatus() {
        if (null != m_runThread) {
            m_runThread.pausePolling();
        }
    }

    /**
     * Resumes the CheckStatusThreads polling if one has been created.
     */
    public static void resumeCheckServiceStatus() {
        if (null != m_runThread) {
            m_runThread.resumePolling();
        }
    }
    
    /**
     * Adds a listener to the ServiceManager. This listener will be informed of events the ServiceManager fires.
     * 
     * @param sml the listener to add.
     */
    public static void addListener(ServiceManagerListener sml) {
        m_smListeners.add(sml);
    }

    /**
     * Remove all ServiceFolder listeners from this instance of the ServiceManager.
     */
    public static void removeListeners() {
        ServiceManagerListener curSml;
        for (int i = 0; i < m_smListeners.size(); i++) {
            curSml = (ServiceManagerListener) m_smListeners.get(i);
            // The exact class is compared, so only ServiceFolder instances are removed, not
            // subclasses. The i-- makes the loop revisit the index that shifted down.
            if (curSml.getClass() == ServiceFolder.class) {
                m_smListeners.remove(curSml);
                i--;
            }
        }
    }

    /**
     * Removes this listener from this instance of the ServiceManager.
     * 
     * @param sml the listener to remove.
     */
    public static void removeListener(Object sml) {
        // Only a listener whose exact class is ServiceFolder can be removed this way. The first
        // identical instance is removed.
        if (sml == null || sml.getClass() != ServiceFolder.class) {
            return;
        }

        ServiceManagerListener curSml;
        for (int i = 0; i < m_smListeners.size(); i++) {
            curSml = (ServiceManagerListener) m_smListeners.get(i);
            if (curSml == sml) {
                m_smListeners.remove(curSml);
                break;
            }
        }
    }

    /**
     * Executes an external command. The increment interval is determined by m_waitInterval. Note: operations that modify 
     * or refer to a specific service instance must first pause the CheckStatusThread if one is running and then resume 
     * it after the operation completes.
     * @param sOperation the operation being performed.
     * @param sArgs an array of exec arguments.
     * @param iMaxTries the number of times to retry.
     * @returns the exit value of the process.
     * @throws ServiceManagerException if the process timed out.
     */
    private static int executeExternalProcess(final String sOperation, final String[] sArgs, Integer iMaxTries) throws ServiceManagerException, InterruptedException {
        return executeExternalProcess(sOperation, sArgs, iMaxTries, false);
    }

    /**
     * Executes an external command. The increment interval is determined by m_waitInterval. Note: operations that modify 
     * or refer to a specific service instance must first pause the CheckStatusThread if one is running and then resume 
     * it after the operation completes.
     * @param sOperation the operation being performed.
     * @param sArgs an array of exec arguments.
     * @param iMaxTries the number of times to retry.
     * @param bKillAfterTimeout determines if the process should be killed if it times out.
     * @returns the exit value of the process.
     * @throws ServiceManagerException if the process timed out.
     */
    private static int executeExternalProcess(final String sOperation, final String[] sArgs, Integer iMaxTries, boolean bKillAfterTimeout) throws ServiceManagerException, InterruptedException {
        Process process = null;
        int retVal = 0;

        try {
            // Slot 0 was left empty by resolveArguments for the executable path.
            sArgs[0] = m_processName; //the service executable

            if (CnfgLog.isDebugEnabled()) {
                StringBuffer debugCmdLine = new StringBuffer(1024);
                for (int j = 0; j < sArgs.length; j++) {
                    if (-1 != sArgs[j].indexOf(' ')) {
                        debugCmdLine.append('\"').append(sArgs[j]).append('\"');
                    } else {
                        debugCmdLine.append(sArgs[j]);
                    }
                    if (j < sArgs.length - 1) {
                        debugCmdLine.append(" ");
                    }
                }
                CnfgLog.debug("Command line: " + debugCmdLine.toString());
            }

            process = Runtime.getRuntime().exec(sArgs);
            InputStream input = process.getInputStream(); //stdout
            // The buffers are cleared per call and are shared statics. Callers such as createError
            // and testCBS read them after the call returns, so concurrent calls would mix their
            // output.
            m_inputMsg.setLength(0);
            InputStream error = process.getErrorStream(); //stderr
            m_errorMsg.setLength(0);

            boolean alive = true;
            int tries = 0;

            // The loop ends when the process exits or after iMaxTries polls with no output, one
            // poll per m_waitInterval ms. With defaults that is 600 x 500 ms = 300 s of silence.
            while (alive && tries < iMaxTries.intValue()) {
                try {
                    retVal = process.exitValue();
                    alive = false;
                } 
                catch (IllegalThreadStateException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug("No response from the process (" + process.toString() + ") , so keep polling. This is attempt # " + tries + " out of " + iMaxTries);
                    }
                }

                // assume service manager is still working if the stdout, stderr still return messages
                tries = captureOutput(input, error) ? 0 : tries + 1;

                if (alive) {
                    Thread.sleep(m_waitInterval.longValue());
                } 
                else if (CnfgLog.isDebugEnabled()) {
                    CnfgLog.debug("Process (" + process.toString() + ") is done, retval = " + retVal + ", number of tries = " + tries);
                }
            }

            // When bKillAfterTimeout is true, a timeout is not an error: the process is destroyed
            // and retVal stays 0 unless an exit value was read.
            if (tries >= iMaxTries.intValue() && !bKillAfterTimeout) {
                StringBuffer sMessage = new StringBuffer(CnfgResource.getMessage("CFG_ERR_TIMEOUT"));
                sMessage.append("\n").append(CnfgResource.getMessage("Message.service.failed.resolution"));
                CnfgLog.error(sMessage.toString());
                throw new ServiceManagerException(sMessage.toString());
            }
            
            // testCBS is the only caller that kills the process after a timeout; all other
            // operations time out with an error.
            if (bKillAfterTimeout && process != null) {
                captureOutput(input, error);
                process.destroy();
            }

            return retVal;
        }
        catch (InterruptedException ie) {
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug(ie);
            }
            // Capture the remaining output and kill the process
            if (process != null) {
                try {
                    captureOutput(process.getInputStream(), process.getErrorStream());
                } catch (IOException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug("Tried to capture remaining stdout/stderr and an exception occurred, e is " + e.getMessage());
                    }
                }
                
                process.destroy();
            }
            throw ie;            
        }
        catch (IOException e) {
            CnfgLog.error(e);
            StringBuffer sMessage = new StringBuffer(CnfgResource.getMessage(ResourceIdentifiers.findID(m_errCmd, sOperation)));
            sMessage.append("\n").append(e.getLocalizedMessage()).append("\n").append(CnfgResource.getMessage("Message.service.failed.resolution"));
            throw new ServiceManagerException(sMessage.toString(), e);
        }
        finally {
            // All three process streams are closed on every path to release their handles.
            if (null != process) {
                try {
                    process.getOutputStream().close();
                } catch (IOException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug("Exception occurred while closing input stream for Process (" + process.toString() + ").");
                    }
                }
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug("Exception occurred while closing output stream for Process (" + process.toString() + ").");
                    }
                }
                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    if (CnfgLog.isDebugEnabled()) {
                        CnfgLog.debug("Exception occurred while closing error stream for Process (" + process.toString() + ").");
                    }
                }
            }
        }
    }
    
    /**
     * Retrieve the stdout and stderr from the processes and record them into buffers 
     * @param input stdout stream
     * @param error stderr stream
     * @return indicator for messages from stdout/stderr
     * @throws IOException
     */
    private static boolean captureOutput(InputStream input, InputStream error) throws IOException {
        boolean bHasOutput = false;

        // Each call reads at most 512 bytes per stream, using only what available() reports, so
        // reads never block. Leftover output is picked up on later polls.
        byte[] b = new byte[512];
        //capture stdout
        if (input.available() > 0) {
            final int r = input.read(b);
            if (r > 0) {
                // The bytes are decoded with the platform default charset, and a multi-byte
                // character split at the 512-byte boundary can be garbled.
                final String str = new String(b, 0, r);
                m_inputMsg.append(str);
                bHasOutput = true;
            }
        }
        //capture stderr
        if (error.available() > 0) {
            final int r = error.read(b);
            if (r > 0) {
                final String str = new String(b, 0, r);
                m_errorMsg.append(str);
                bHasOutput = true;
            }
        }

        return bHasOutput;
    }

    /**
     * Creates a ServiceManagerException from a given operation and return code.
     * @param operation a String - the operation that was being carried out.
     * @param retval an integer - the return value of the operation.
     * @return ServiceManagerException - containing the exception message.
     */
    private static ServiceManagerException createError(String operation, int retval) {
        Object[] args = { new Integer(retval) };
        StringBuffer sMessage = new StringBuffer(CnfgResource.getMessage(ResourceIdentifiers.findID(m_errCmd, operation)));
        sMessage.append("\n").append(CnfgResource.getMessage("Message.service.failed.explanation", args));
        if (m_errorMsg.length() != 0) {
            sMessage.append("\n").append(m_errorMsg);
        }
        
        return new ServiceManagerException(sMessage.toString());
    }

    /**
     * Checks the service status.
     * 
     * @return whether the service is running
     * @throws InterruptedException 
     */
    public static boolean checkServiceStatus() throws InterruptedException {
        int retVal;
        try {
            if (m_name != null) {
                // Exit code 0 means running. A missing name or any ServiceManagerException counts
                // as not running, but an interrupt propagates.
                retVal = executeExternalProcess(OP_ISRUNNING, resolveArguments(OP_ISRUNNING, m_name, false, null), m_maxTries);
            }
            else {
                retVal = CBS_FAILED;
            }
        }
        catch (ServiceManagerException e) {
            retVal = CBS_FAILED;
        }
        
        boolean bRunning = retVal == CBS_SUCCESS;
        
        return bRunning;
    }
    
    /**
     * Fires to the ServiceFolder an event saying the folders status has changed. ServiceFolder will in turn inform the ProductTreeNode.
     */
    public static void fireServiceStatusChanged() {
        Folder cbsFolder = (Folder) DataManager.getInstance().getCBS();
        if (cbsFolder != null) {
            ((ServiceFolder)cbsFolder).serviceFolderStatusChanged();
        }
    }

    /**
     * Informs all listeners that a service status check is in progress.
     * 
     * @param msg a message about what is being checked.
     * @throws InterruptedException when interrupted by the polling thread.
     */
    protected static void fireServiceStatusChecking(String msg) throws InterruptedException {
        ServiceManagerListener sml;
        // Listeners are called in the order they were added. An InterruptedException from one
        // listener stops the rest.
        for (int i = 0; i < m_smListeners.size(); i++) {
            sml = (ServiceManagerListener) m_smListeners.get(i);
            sml.serviceStatusChecking(msg);
        }
    }
    
    public static void checkAllServicesStatus() {
        try {
            if (hasOtherServicesInstalled()) {
                fireServiceStatusChecking(CnfgResource.getMessage("Message.silent.isrunning2"));
            } else if (null != getName()) {
                Object[] args = { getName() };
                fireServiceStatusChecking(CnfgResource.getMessage("Message.silent.isrunning", args));
            }
    
            // The message is always reset to empty, even when no check message was sent.
            fireServiceStatusChecking(""); //re-initialize with empty string
        } 
        catch (InterruptedException e) {
            if (CnfgLog.isDebugEnabled()) {
                CnfgLog.debug("checking all services status is interrupted.");
            }
        }
    }
}
