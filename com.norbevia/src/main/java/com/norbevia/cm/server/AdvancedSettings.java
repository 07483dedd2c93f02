/*
 * Holds the server's tunable settings as public static fields and rebuilds them in layers. Most
 * public fields X have an X_init partner that carries the compiled-in or servlet-configured
 * starting value. resetValues copies each X_init into X by reflection and then applies defaults_,
 * a map filled from the cm.advancedSettings system property or through updateDefaults. update then
 * parses a repository XML document and applies its CM.-prefixed entries on top, so the order of
 * precedence is init, then defaults, then repository. Setting names are matched to field names
 * with Class.getField, and after each update every registered AdvancedSettingsObserver is told to
 * re-read the fields.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.AdvancedSettingsDbLoader;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.util.CMInt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class AdvancedSettings
{
    // CM.HeaderContent (default null)
    private final static String HEADERCONTENT_init = null;
    /**
     * resetValues pairs every field ending in _init with the public field whose name is the same
     * minus that suffix, found through getField. A new _init field without a public partner makes
     * getField throw, and resetValues turns that into a RuntimeException. Because resetValues also
     * runs from the static block, that would stop the class from initializing.
     */
    public static String HEADERCONTENT = HEADERCONTENT_init;

    // CM.MaxRequests (default 0)
    private static int MAXREQUESTS_init = 0;
    /**
     * MAXREQUESTS_init is not final because initialize() overwrites it from the CMMaxRequests
     * configuration key, so later resets copy that configured value, not 0, into MAXREQUESTS.
     */
    public static int MAXREQUESTS = MAXREQUESTS_init;

    // CM.DataCacheMaxK (default 1000000)
    private static CMInt DATACACHEMAXK_init = new CMInt(1000000);
    /**
     * initialize() sets this from the CMTempFileCacheSize configuration key, not from a key
     * spelled like this field.
     */
    public static CMInt DATACACHEMAXK = DATACACHEMAXK_init;

    // CM.DataFileMin (default 512K)
    private final static CMInt DATAFILEMIN_init = new CMInt(512 * 1024);
    /**
     * 512 * 1024 evaluates to 524288.
     */
    public static CMInt DATAFILEMIN = DATAFILEMIN_init;

    // CM.TempFileTimeout (default 15);
    private final static CMInt TEMPFILETIMEOUT_init = new CMInt(15);
    public static CMInt TEMPFILETIMEOUT = TEMPFILETIMEOUT_init;

    // CM.PolicyCacheSize (default 1000)
    private static CMInt POLICYCACHESIZE_init = new CMInt(1000);
    public static CMInt POLICYCACHESIZE = POLICYCACHESIZE_init;

    // CM.PolicyCacheMaxBytes (default 0)
    private static CMInt POLICYCACHEMAXBYTES_init = new CMInt(0);
    public static CMInt POLICYCACHEMAXBYTES = POLICYCACHEMAXBYTES_init;

    // CM.UserCapabilityPoliciesCacheSize (default 1000)
    private static CMInt USERCAPABILITYPOLICIESCACHESIZE_init = new CMInt(1000);
    public static CMInt USERCAPABILITYPOLICIESCACHESIZE = USERCAPABILITYPOLICIESCACHESIZE_init;

    // CM.UserCapabilityPoliciesCacheMaxBytes (default 5 MB)
    private static CMInt USERCAPABILITYPOLICIESCACHEMAXBYTES_init = new CMInt(5, "MB");
    public static CMInt USERCAPABILITYPOLICIESCACHEMAXBYTES = USERCAPABILITYPOLICIESCACHEMAXBYTES_init;

    // CM.UserCapabilityPoliciesEnabled (default true)
    private static boolean USERCAPABILITYPOLICIESENABLED_init = true;
    public static boolean USERCAPABILITYPOLICIESENABLED = USERCAPABILITYPOLICIESENABLED_init;

    // CM.EnableNotExistSQLOptimization (default false)
    private static boolean ENABLE_NOT_EXIST_SQL_OPTIMIZATION_init = false;
    public static boolean ENABLE_NOT_EXIST_SQL_OPTIMIZATION = ENABLE_NOT_EXIST_SQL_OPTIMIZATION_init;

    // CM.MaxServerErrors (default 0)
    private static int MAXSERVERERRORS_init = 0;
    public static int MAXSERVERERRORS = MAXSERVERERRORS_init;

    // CM.ValidatorCacheSize (default 0) - turn off validator cache
    private static int VALIDATORCACHESIZE_init = 0;
    public static int VALIDATORCACHESIZE = VALIDATORCACHESIZE_init;

    // CM.ValidatorCacheKeysSize (default 2024)
    private static CMInt VALIDATORCACHEKEYSSIZE_init = new CMInt(2048 - 24);
    /**
     * 2048 - 24 evaluates to 2024, the default named in the comment above.
     */
    public static CMInt VALIDATORCACHEKEYSSIZE = VALIDATORCACHEKEYSSIZE_init;

    // CM.EnableLockWait
    private static boolean ENABLELOCKWAIT_init = true;
    public static boolean ENABLELOCKWAIT = ENABLELOCKWAIT_init;

    // CM.EnableSystemStateReq (default true)
    private static boolean ENABLESYSTEMSTATEREQ_init = true;
    public static boolean ENABLESYSTEMSTATEREQ = ENABLESYSTEMSTATEREQ_init;

    // CM.SystemStateReqAuth (default true)
    private static boolean SYSTEMSTATEREQAUTH_init = true;
    public static boolean SYSTEMSTATEREQAUTH = SYSTEMSTATEREQAUTH_init;

    // CM.EnableCMPerfReq (default true)
    private static boolean ENABLECMPERFREQ_init = true;
    public static boolean ENABLECMPERFREQ = ENABLECMPERFREQ_init;

    // CM.CMPerfReqAuth (default true)
    private static boolean CMPERFREQAUTH_init = true;
    public static boolean CMPERFREQAUTH = CMPERFREQAUTH_init;
    
    //CM.MaxCAMResponse (default 40)
    private final static int MAXCAMRESPONSE_init = 40;
    public static int MAXCAMRESPONSE = MAXCAMRESPONSE_init;
    
    //CM.EnableGlobalUserCapabilities (default true)
    private static boolean ENABLEGLOABALUSERCAPABILITIES_init = true;
    public static boolean ENABLEGLOABALUSERCAPABILITIES = ENABLEGLOABALUSERCAPABILITIES_init;

    // CM.MaxNumObjsInTransaction (default 500)
    private final static int MAXNUMOBJSINTRANSACTION_init = 500;
    public static int MAXNUMOBJSINTRANSACTION = MAXNUMOBJSINTRANSACTION_init;

    // CM.MIMEDiagnosticsEnabled (default false)
    private static final boolean MIME_DIAGNOSTICS_ENABLED_init = false;
    public static boolean MIME_DIAGNOSTICS_ENABLED = MIME_DIAGNOSTICS_ENABLED_init;

    // CM.UseLegacyCacheInit (default false)
    private final static boolean USE_LEGACY_CACHE_INIT_init = false;
    public static boolean USE_LEGACY_CACHE_INIT = USE_LEGACY_CACHE_INIT_init;
    
    // CM.LazyDefaultOutputFormat
    private static boolean LAZYDEFAULTOUTPUTFORMAT_init = true;
    public static boolean LAZYDEFAULTOUTPUTFORMAT = LAZYDEFAULTOUTPUTFORMAT_init;

    // CM.LazyOutputFormatHTMLFix
    private static boolean LAZYOUTPUTFORMATHTMLFIX_init = false;
    public static boolean LAZYOUTPUTFORMATHTMLFIX = LAZYOUTPUTFORMATHTMLFIX_init;

    // CM.StrictBurstRecipientsFilter
    private static boolean STRICTBURSTRECIPIENTSFILTER_init = false;
    public static boolean STRICTBURSTRECIPIENTSFILTER = STRICTBURSTRECIPIENTSFILTER_init;

    // CM.SecurityQueryRequiresRead = false;
    private static boolean SECURITYQUERYREQUIRESREAD_init = false;
    public static boolean SECURITYQUERYREQUIRESREAD = SECURITYQUERYREQUIRESREAD_init;

    // CM.MaxLockWait (default 600)
    private static final int MAXLOCKWAIT_init = 600;
    public static int MAXLOCKWAIT = MAXLOCKWAIT_init;

    // CM.MaxExecutionTimeout (default 360000000)
    // Units used to calibrate a request timeout is in milliseconds
    private static final int MAXEXECUTIONTIMEOUT_init = 360000000;
    /**
     * 360000000 ms is 100 hours. A value applied through setField that is below
     * MINEXECUTIONTIMEOUT is raised to it, so 5000 becomes 10000. The compiled default copied by
     * resetValues is not checked against that floor.
     */
    public static int MAXEXECUTIONTIMEOUT = MAXEXECUTIONTIMEOUT_init;
    
    // Used to start/stop and reset Max Execution timeout functionality. When set to false the timeout is turned off 
    private static final boolean ENABLEMAXEXECUTIONTIMEOUT_init = false;
    public static boolean ENABLEMAXEXECUTIONTIMEOUT = ENABLEMAXEXECUTIONTIMEOUT_init;

    // CM.ExecutionTimeoutPattern
    private static final String EXECUTIONTIMEOUTPATTERN_init = "";
    /**
     * When this setting is applied, setField hands the text to parseResourceConstrainPattern
     * instead of storing it. This String field therefore keeps its init value, and the parsed
     * tokens live in EXECUTIONTIMEOUTPATTERN_patterns.
     */
    public static String EXECUTIONTIMEOUTPATTERN = EXECUTIONTIMEOUTPATTERN_init;
    // Tokens of the pattern setting, separated by '|'
    public static final String[] EXECUTIONTIMEOUTPATTERN_patterns = new String[100];
    /**
     * This flag and the pattern arrays have no _init partner, so resetValues leaves them as they
     * are. Only the two parse methods change them, and each one clears the other's flag, so the
     * pattern form parsed last is the active one. Their mixed-case names can't be matched by the
     * upper-cased names that parseSettings and loadDefaults produce.
     */
    public static boolean EXECUTIONTIMEOUTPATTERN_patterns_Enabled=false;
    
    // CM.ExecutionTimeoutPatternREGEX
    private static final String EXECUTIONTIMEOUTPATTERNREGEX_init = "";
    /**
     * Like EXECUTIONTIMEOUTPATTERN, this field keeps its init value when the setting is applied,
     * because setField sends the text to parseResourceConstrainPatternREGEX instead.
     */
    public static String EXECUTIONTIMEOUTPATTERNREGEX = EXECUTIONTIMEOUTPATTERNREGEX_init; // RegEx
    // Alternating operation and regex tokens of the regex setting, separated by '|'
    public static final String[] EXECUTIONTIMEOUTPATTERN_operation_RegEx = new String[50];
    /**
     * Slot k holds the regex compiled from the token that follows operation k in
     * EXECUTIONTIMEOUTPATTERN_operation_RegEx, for up to 50 pairs.
     */
    public static final Pattern[] EXECUTIONTIMEOUTPATTERN_patterns_RegEx = new Pattern[50];
    public static boolean EXECUTIONTIMEOUTPATTERN_patterns_RegEx_Enabled=false;
    /**
     * This field is final and has no _init partner, so resetValues skips it. A setting that names
     * it is found by getField, but setInt fails on a final field, so applySettings only logs the
     * exception. setField uses it as the floor for MAXEXECUTIONTIMEOUT; 10 * 1000 is 10000 ms.
     */
    public static final int MINEXECUTIONTIMEOUT = 10 * 1000;
    /**
     * 5 * 1000 is 5000 ms. Like MINEXECUTIONTIMEOUT, it is final and has no _init partner, so
     * settings can't change it.
     */
    public static final int EXECUTIONTIMEOUTINTERVAL = 5 * 1000;

    // CM.LockRetryInterval (default 200 milliSeconds)
    private static final int LOCKRETRYINTERVAL_init = 200;
    public static int LOCKRETRYINTERVAL = LOCKRETRYINTERVAL_init;

    // CM.MaxPathLockTable (default = -1 => Dynamic sizing)
    // -1 = dynamic sizing of the SD Path Lock Table
    // >0 = fixed static size of the SD Path Lock Table
    private static final int MAXPATHLOCK_init = -1;
    public static int MAXPATHLOCK = MAXPATHLOCK_init;

    //CM.CAMSearchDeferredLocking (default = true)
    private static final boolean CAMSEARCHDEFERREDLOCKING_init = true;
    public static boolean CAMSEARCHDEFERREDLOCKING = CAMSEARCHDEFERREDLOCKING_init;
    
    //ENABLE_CONCURRENT_ADD
    private static final boolean ENABLE_CONCURRENT_ADD_init = true;
    public static boolean ENABLE_CONCURRENT_ADD = ENABLE_CONCURRENT_ADD_init;
    
    // AsyncDataRead.Enabled
    private static final boolean ASYNCDATAREAD_ENABLED_init = false;
    public static boolean ASYNCDATAREAD_ENABLED= ASYNCDATAREAD_ENABLED_init;

    // AsyncDataRead.MaxThreads
    private static final int ASYNCDATAREAD_MAXTHREADS_init = 5;
    public static int ASYNCDATAREAD_MAXTHREADS = ASYNCDATAREAD_MAXTHREADS_init;

    // AsyncDataRead.MaxIdleThreads
    private static final int ASYNCDATAREAD_MAXIDLETHREADS_init = 2;
    public static int ASYNCDATAREAD_MAXIDLETHREADS = ASYNCDATAREAD_MAXIDLETHREADS_init;

    // AsyncDataRead.ContentTypes
    private final static String ASYNCDATAREAD_CONTENTTYPES_init = new String("application/pdf");
    public static String ASYNCDATAREAD_CONTENTTYPES = ASYNCDATAREAD_CONTENTTYPES_init;

    // AsyncDataRead.CharBits
    private final static int ASYNCDATAREAD_CHARCHUNKSIZE_init = 32 * 1024;
    public static int ASYNCDATAREAD_CHARCHUNKSIZE = ASYNCDATAREAD_CHARCHUNKSIZE_init;

    // AsyncDataRead.ByteBits
    private final static int ASYNCDATAREAD_BYTECHUNKSIZE_init = 32 * 1024;
    public static int ASYNCDATAREAD_BYTECHUNKSIZE = ASYNCDATAREAD_BYTECHUNKSIZE_init;

    // AsyncDataRead.BufferSize
    private final static int ASYNCDATAREAD_BUFFERSIZE_init = 128 * 1024;
    public static int ASYNCDATAREAD_BUFFERSIZE = ASYNCDATAREAD_BUFFERSIZE_init;

    // CM.DBConnectPoolMax
    private static final int DBCONNECTPOOLMAX_init = -1;
    public static int DBCONNECTPOOLMAX = DBCONNECTPOOLMAX_init;

    // CM.DBConnectPoolTimeout
    private static final int DBCONNECTPOOLTIMEOUT_init = -1;
    public static int DBCONNECTPOOLTIMEOUT = DBCONNECTPOOLTIMEOUT_init;

    // CM.DBConnectPoolIdleTime (default 5 minutes)
    private static final int DBCONNECTPOOLIDLETIME_init = (60 * 1000 * 5);
    /**
     * 60 * 1000 * 5 evaluates to 300000 ms.
     */
    public static int DBCONNECTPOOLIDLETIME = DBCONNECTPOOLIDLETIME_init;

    // CM.DBConnectPoolCleanupPeriod (default 5 minutes)
    private static final int DBCONNECTPOOLCLEANUPPERIOD_init = (60 * 1000 * 5);
    public static int DBCONNECTPOOLCLEANUPPERIOD = DBCONNECTPOOLCLEANUPPERIOD_init;


    // CM.DatabaseVendorHintsEnabled (default ON)
    private static final boolean DBVENDORHINTSENABLED_init = true;
    public static boolean DBVENDORHINTSENABLED = DBVENDORHINTSENABLED_init;

    // CM.OutputLocation (default null)
    private static final String OUTPUTLOCATION_init = null;
    public static String OUTPUTLOCATION = OUTPUTLOCATION_init;

    // CM.OutputScript (default null)
    private static final String OUTPUTSCRIPT_init = null;
    public static String OUTPUTSCRIPT = OUTPUTSCRIPT_init;

    // CM.BurstOutputKeyEnabled (default false)
    private static final boolean OUTPUTBYBURSTKEY_init = false;
    public static boolean OUTPUTBYBURSTKEY = OUTPUTBYBURSTKEY_init;

    // CM.ECMIntegrationEnabled (default false)
    private static final boolean ECMINTEGRATIONENABLED_init = false;
    public static boolean ECMINTEGRATIONENABLED = ECMINTEGRATIONENABLED_init;

    // CM.RepositoryConnectionCacheSize (default 100)
    private static CMInt REPOSITORYCONNECTIONCACHESIZE_init = new CMInt(100);
    public static CMInt REPOSITORYCONNECTIONCACHESIZE = REPOSITORYCONNECTIONCACHESIZE_init;

    // CM.TenantsDeploymentUpdateTarget (default false)
    private static final boolean TENANTS_DEPLOYMENT_UPDATE_TARGET_init = false;
    @Deprecated
    public static boolean TENANTS_DEPLOYMENT_UPDATE_TARGET = TENANTS_DEPLOYMENT_UPDATE_TARGET_init;

    // CM.TenantsDeploymentExcludePublicUserAccounts (default false)
    private static final boolean TENANTS_DEPLOYMENT_EXCLUDE_PUBLIC_USER_ACCOUNTS_init = false;
    public static boolean TENANTS_DEPLOYMENT_EXCLUDE_PUBLIC_USER_ACCOUNTS = TENANTS_DEPLOYMENT_EXCLUDE_PUBLIC_USER_ACCOUNTS_init;

    // CM.DeploymentSkipUserReportOutput (default false)
    // Export / import of user report output will be skipped if set to true
    private static final boolean DEPLOYMENTSKIPUSERREPORTOUTPUT_init = false;
    public static boolean DEPLOYMENTSKIPUSERREPORTOUTPUT = DEPLOYMENTSKIPUSERREPORTOUTPUT_init;

    // CM.DeploymentSkipAllReportOutput (default false)
    // Export / import of all report output will be skipped if set to true
    private static final boolean DEPLOYMENTSKIPALLREPORTOUTPUT_init = false;
    public static boolean DEPLOYMENTSKIPALLREPORTOUTPUT = DEPLOYMENTSKIPALLREPORTOUTPUT_init;

    // CM.DeploymentDetailEntireContent (default false)
    private static final boolean DEPLOYMENTDETAILENTIRECONTENT_init = false;
    public static boolean DEPLOYMENTDETAILENTIRECONTENT = DEPLOYMENTDETAILENTIRECONTENT_init;

    // CM.DeploymentIncludeConfiguration (default false)
    private static final boolean DEPLOYMENTINCLUDECONFIGURATION_init = false;
    public static boolean DEPLOYMENTINCLUDECONFIGURATION = DEPLOYMENTINCLUDECONFIGURATION_init;

    // CM.DeploymentUserAccountsOnly (default false)
    private static final boolean DEPLOYMENTUSERACCOUNTSONLY_init = false;
    public static boolean DEPLOYMENTUSERACCOUNTSONLY = DEPLOYMENTUSERACCOUNTSONLY_init;

    // CM.DeploymentVolumeSize (default 2047 MB )
    // Export package volume size limit in megabytes.
    private static final int DEPLOYMENTVOLUMESIZE_init = 2047;
    public static int DEPLOYMENTVOLUMESIZE = DEPLOYMENTVOLUMESIZE_init;

    // CM.DeploymentUpdateScheduleCredential (default false)
    private static final boolean DEPLOYMENTUPDATESCHEDULECREDENTIAL_init = false;
    public static boolean DEPLOYMENTUPDATESCHEDULECREDENTIAL = DEPLOYMENTUPDATESCHEDULECREDENTIAL_init;

    // CM.DeploymentReportModelUpgrade (default false)
    private static final boolean DEPLOYMENTREPORTMODELUPGRADE_init = false;
    public static boolean DEPLOYMENTREPORTMODELUPGRADE = DEPLOYMENTREPORTMODELUPGRADE_init;

    // CM.DeploymentSkipUnauthenticatedNamespaces (default true)
    private static final boolean DEPLOYMENTSKIPUNAUTHENTICATEDNAMESPACES_init = true;
    public static boolean DEPLOYMENTSKIPUNAUTHENTICATEDNAMESPACES = DEPLOYMENTSKIPUNAUTHENTICATEDNAMESPACES_init;
    
    //CM.TreeExport.BatchSize (default 0)
    private static final int TREEEXPORT_BATCHSIZE_init = 0;
    public static int TREEEXPORT_BATCHSIZE = TREEEXPORT_BATCHSIZE_init;
    
    //CM.TreeExport.BatchSizePerClass  (default null)
    private static final String TREEEXPORT_BATCHSIZE_PERCLASS_init = null;
    public static String TREEEXPORT_BATCHSIZE_PERCLASS = TREEEXPORT_BATCHSIZE_PERCLASS_init;
    
    // CM.Logging.ProgressFrequency (default 5 minutes in milliseconds)
    private static final int PROGRESS_LOG_FREQUENCY_init = 5 * 60 * 1000;
    /**
     * 5 * 60 * 1000 evaluates to 300000 ms.
     */
    public static int PROGRESS_LOG_FREQUENCY = PROGRESS_LOG_FREQUENCY_init;

    // CM.UpdateInitialContentNamesAfterImport (default null)
    public static String UPDATEINITIALCONTENTNAMESAFTERIMPORT_init = null;
    /**
     * Unlike most, this _init partner is public, but resetValues pairs it the same way because it
     * matches by name alone.
     */
    public static String UPDATEINITIALCONTENTNAMESAFTERIMPORT = UPDATEINITIALCONTENTNAMESAFTERIMPORT_init;
    
    //CM.ScheduleReplication.Enabled (default true)
    private final static boolean SCHEDULEREPLICATIONENABLED_init  = true;    
    public static boolean SCHEDULEREPLICATIONENABLED = SCHEDULEREPLICATIONENABLED_init;

    // CM.ScheduleReplication.Delay
    private static final int SCHEDULEREPLICATIONDELAY_init = 1;
    public static int SCHEDULEREPLICATIONDELAY = SCHEDULEREPLICATIONDELAY_init;

    // CM.ScheduleReplication.MaxSchedules
    private static final int SCHEDULEREPLICATIONMAXSCHEDULES_init = 25;
    public static int SCHEDULEREPLICATIONMAXSCHEDULES = SCHEDULEREPLICATIONMAXSCHEDULES_init;

    // CM.ScheduleReplication.NotificationTimeout (default 60 seconds -
    // milliseconds)
    private static final int SCHEDULEREPLICATIONNOTIFICATIONTIMEOUT_init = 60 * 1000;
    public static int SCHEDULEREPLICATIONNOTIFICATIONTIMEOUT = SCHEDULEREPLICATIONNOTIFICATIONTIMEOUT_init;

    // CM.ScheduleReplication.MinRetryPeriod
    private static final int SCHEDULEREPLICATIONMINRETRYPERIOD_init = 60 * 1000;
    public static int SCHEDULEREPLICATIONMINRETRYPERIOD = SCHEDULEREPLICATIONMINRETRYPERIOD_init;

    // CM.ScheduleReplication.MaxRetryPeriod (default 1 hour)
    private static final int SCHEDULEREPLICATIONMAXRETRYPERIOD_init = 60 * 60 * 1000;
    /**
     * 60 * 60 * 1000 evaluates to 3600000 ms.
     */
    public static int SCHEDULEREPLICATIONMAXRETRYPERIOD = SCHEDULEREPLICATIONMAXRETRYPERIOD_init;

    // CM.AsyncServiceNotificationTimeout (default 60 seconds)
    private static final int ASYNCSERVICENOTIFICATIONTIMEOUT_init = 60 * 1000;
    public static int ASYNCSERVICENOTIFICATIONTIMEOUT = ASYNCSERVICENOTIFICATIONTIMEOUT_init;

    // CM.AsyncServiceMinThreads (default 1)
    private static final int ASYNCSERVICEMINTHREADS_init = 1;
    public static int ASYNCSERVICEMINTHREADS = ASYNCSERVICEMINTHREADS_init;

    // CM.AsyncServiceMaxThreads
    private static final int ASYNCSERVICEMAXTHREADS_init = 1;
    public static int ASYNCSERVICEMAXTHREADS = ASYNCSERVICEMAXTHREADS_init;

    // CM.AsyncServiceMasterThreadPoolCapacity
    private static final int ASYNCSERVICEBLOCKINGQUEUECAPACITY_init = 100;
    public static int ASYNCSERVICEBLOCKINGQUEUECAPACITY = ASYNCSERVICEBLOCKINGQUEUECAPACITY_init;

    // CM.Indexing.AsyncServiceMinThreads (default 1)
    private static final int INDEX_ASYNCSERVICEMINTHREADS_init = 1;
    public static int INDEX_ASYNCSERVICEMINTHREADS = INDEX_ASYNCSERVICEMINTHREADS_init;

    // CM.Indexing.AsyncServiceMaxThreads (default 10)
    private static final int INDEX_ASYNCSERVICEMAXTHREADS_init = 10;
    public static int INDEX_ASYNCSERVICEMAXTHREADS = INDEX_ASYNCSERVICEMAXTHREADS_init;

    // CM.Indexing.AsyncServiceBlockingQueueCapacity
    private static final int INDEX_ASYNCSERVICEBLOCKINGQUEUECAPACITY_init = 100;
    public static int INDEX_ASYNCSERVICEBLOCKINGQUEUECAPACITY = INDEX_ASYNCSERVICEBLOCKINGQUEUECAPACITY_init;

    // CM.Indexing.MaxNotificationQueueCapacity (default 100000)
    private static final int INDEX_MAXNOTIFICATIONQUEUECAPACITY_init = 100000;
    public static int INDEX_MAXNOTIFICATIONQUEUECAPACITY = INDEX_MAXNOTIFICATIONQUEUECAPACITY_init;

    // CM.Indexing.LowPriorityQueueCapacityPercent
    private static final int INDEX_LOWPRIORITYQUEUECAPACITYPERCENT_init = 10;
    public static int INDEX_LOWPRIORITYQUEUECAPACITYPERCENT = INDEX_LOWPRIORITYQUEUECAPACITYPERCENT_init;

    // CM.Indexing.MaxRetries (default Integer.MAX_VALUE)
    private static final int INDEX_MAXRETRIES_init = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE is 2147483647.
     */
    public static int INDEX_MAXRETRIES = INDEX_MAXRETRIES_init;

    // CM.Indexing.DelayBetweenRetries (default 30000 milliseconds = 30 seconds)
    private static final int INDEX_DELAYBETWEENRETRIES_init = 30 * 1000;
    public static int INDEX_DELAYBETWEENRETRIES = INDEX_DELAYBETWEENRETRIES_init;
    
    //CM.DisableReportSpecIndexing (default true)
    private static final boolean DISABLE_REPORTSPEC_INDEXING_init = true;
    public static boolean DISABLE_REPORTSPEC_INDEXING = DISABLE_REPORTSPEC_INDEXING_init;
   
    //CM.Indexing.synchro.MaxNotificationQueueCapacity (default 10000)
    private static final int SYNCHROMESH_MAXNOTIFICATIONQUEUECAPACITY_init = 10000;
    public static int SYNCHROMESH_MAXNOTIFICATIONQUEUECAPACITY = SYNCHROMESH_MAXNOTIFICATIONQUEUECAPACITY_init;
    
    // CM.CMSync.HeartbeatTime for active/standby IF locking.
    private static final long CMSYNC_HEARTBEATTIME_init = 500;
    public static long CMSYNC_HEARTBEATTIME = CMSYNC_HEARTBEATTIME_init;

    // CM.CMSync.NegotiationTime for active/standby IF locking.
    private static final long CMSYNC_NEGOTIATIONTIME_init = 2000;
    public static long CMSYNC_NEGOTIATIONTIME = CMSYNC_NEGOTIATIONTIME_init;

    // CM.CMSync.NegotiationTimeForStartup for active/standby IF locking.
    private static final long CMSYNC_NEGOTIATIONTIMEFORSTARTUP_init = 60000;
    public static long CMSYNC_NEGOTIATIONTIMEFORSTARTUP = CMSYNC_NEGOTIATIONTIMEFORSTARTUP_init;

    // CM.CMSync.FailoverDelayMS for active/standby IF locking.
    // Delay in milliseconds
    private static final long CMSYNC_FAILOVER_DELAY_MS_init = 0;
    public static long CMSYNC_FAILOVER_DELAY_MS = CMSYNC_FAILOVER_DELAY_MS_init;

    // CM.CMSync.PingTimeout for active/standby IF locking.
    // Host ping timeout in milliseconds (default 2 minutes = 120000 milliseconds)
    private static final long CMSYNC_PINGTIMEOUT_init = 2 * 60 * 1000;
    public static long CMSYNC_PINGTIMEOUT = CMSYNC_PINGTIMEOUT_init;

    // CM.CMSync.ShortNetworkInterruptionTime for active/standby IF locking.
    private static final long CMSYNC_SHORTNETWORKINTERRUPTIONTIME_init = 3000;
    public static long CMSYNC_SHORTNETWORKINTERRUPTIONTIME = CMSYNC_SHORTNETWORKINTERRUPTIONTIME_init;

    // CM.CMSync.CheckActiveTime for active/standby IF locking.
    private static final long CMSYNC_CHECKACTIVETIME_init = 10000;
    public static long CMSYNC_CHECKACTIVETIME = CMSYNC_CHECKACTIVETIME_init;

    // CM.CMSync.StandbyWaitTimeForActive for active/standby IF locking.
    private static final long CMSYNC_STANDBYWAITTIMEFORACTIVE_init = 15000;
    public static long CMSYNC_STANDBYWAITTIMEFORACTIVE = CMSYNC_STANDBYWAITTIMEFORACTIVE_init;

    // CM.Prototype.EnableStandbyReaders
    private static boolean PROTOTYPE_ENABLESTANDBYREADERS_init = false;
    public static boolean PROTOTYPE_ENABLESTANDBYREADERS = PROTOTYPE_ENABLESTANDBYREADERS_init;

    // CM.DefaultLocale
    private final static String DEFAULTLOCALE_init = "en";
    public static String DEFAULTLOCALE = DEFAULTLOCALE_init;

    // CM.InitRetryTime (30 seconds)
    private final static long INITRETRYTIME_init = (30 * 1000L);
    /**
     * The L suffix makes 30 * 1000 a long product, 30000.
     */
    public static long INITRETRYTIME = INITRETRYTIME_init;

    // CM.SendRequestTime (500 ms)
    private final static long SENDREQUESTTIME_init = 500L;
    public static long SENDREQUESTTIME = SENDREQUESTTIME_init;

    // CM.SortCollation
    private final static String SORTCOLLATION_init = "";
    public static String SORTCOLLATION = SORTCOLLATION_init;

    // NorbeviaCM.Database.ObjDefsEx.InLine.MaxInlineCMIDs
    private final static int DBMAXINLINECMIDS_init = 400;
    public static int DBMAXINLINECMIDS = DBMAXINLINECMIDS_init;

    // NorbeviaCM.Database.ObjDefsEx.InLine.DB2.MaxInlineCMIDs
    private final static int DBMAXINLINECMIDS_DB2_init = 500;
    public static int DBMAXINLINECMIDS_DB2 = DBMAXINLINECMIDS_DB2_init;

    // NorbeviaCM.Database.ObjDefsEx.InLine.Sybase.MaxInlineCMIDs
    private final static int DBMAXINLINECMIDS_SYBASE_init = 300;
    public static int DBMAXINLINECMIDS_SYBASE = DBMAXINLINECMIDS_SYBASE_init;

    // NorbeviaCM.Database.RefObjectsEx.MaxInlineCMIDs
    private final static int DBMAX_REFERENCED_OBJECTS_INLINECMIDS_init = 400;
    public static int DBMAX_REFERENCED_OBJECTS_INLINECMIDS = DBMAX_REFERENCED_OBJECTS_INLINECMIDS_init;

    // NorbeviaCM.Database.RefObjectsEx.DB2.MaxInlineCMIDs
    private final static int DBMAX_REFERENCED_OBJECTS_INLINECMIDS_DB2_init = 500;
    public static int DBMAX_REFERENCED_OBJECTS_INLINECMIDS_DB2 = DBMAX_REFERENCED_OBJECTS_INLINECMIDS_DB2_init;

    // NorbeviaCM.Database.RefObjectsEx.Sybase.MaxInlineCMIDs
    private final static int DBMAX_REFERENCED_OBJECTS_INLINECMIDS_SYBASE_init = 300;
    public static int DBMAX_REFERENCED_OBJECTS_INLINECMIDS_SYBASE = DBMAX_REFERENCED_OBJECTS_INLINECMIDS_SYBASE_init;

    // NorbeviaCM.Database.MaxUpdateCMIDs
    private final static int DBMAXUPDATECMIDS_init = 500;
    public static int DBMAXUPDATECMIDS = DBMAXUPDATECMIDS_init;

    // NorbeviaCM.Database.DB2.MaxUpdateCMIDs
    private final static int DBMAXUPDATECMIDS_DB2_init = 500;
    public static int DBMAXUPDATECMIDS_DB2 = DBMAXUPDATECMIDS_DB2_init;

    // NorbeviaCM.Database.Sybase.MaxUpdateCMIDs
    private final static int DBMAXUPDATECMIDS_SYBASE_init = 300;
    public static int DBMAXUPDATECMIDS_SYBASE = DBMAXUPDATECMIDS_SYBASE_init;

    // NorbeviaCM.Database.Informix.LockWaitTimeout
    private final static int DBLOCKWAITTIMEOUT_INFORMIX_init = 240;
    public static int DBLOCKWAITTIMEOUT_INFORMIX = DBLOCKWAITTIMEOUT_INFORMIX_init;

    // NorbeviaCM.Database.MSSQLServer.LockWaitTimeout
    private final static int DBLOCKWAITTIMEOUT_MSSQLSERVER_init = -1;
    public static int DBLOCKWAITTIMEOUT_MSSQLSERVER = DBLOCKWAITTIMEOUT_MSSQLSERVER_init;

    // Time to wait for the CMMaintenance thread to finish
    private final static long CMMAINTENANCEWAITTIME_init = 60;
    public static long CMMAINTENANCEWAITTIME = CMMAINTENANCEWAITTIME_init;

    // CM.MultiPartRequestMaxLength (default: 500000000)
    private final static long MULTIPARTREQUESTMAXLENGTH_init = 500000000;
    public static long MULTIPARTREQUESTMAXLENGTH = MULTIPARTREQUESTMAXLENGTH_init;

    // Cache.HitEvictionAlarmRatio (default 1.5)
    // Used to set the default threshold to 1.5 evictions per query hit to trigger
    // an alarm.
    private final static double HIT_EVICTION_ALARM_RATIO_init = 1.5;
    public static double HIT_EVICTION_ALARM_RATIO = HIT_EVICTION_ALARM_RATIO_init;

    // Cache.CacheRatioAlarmOneTime (default true)
    // Used to turn on and off logging trigged by eviction and hit ratios
    private final static boolean CACHE_RATIO_ALARM_ONE_TIME_init = true;
    public static boolean CACHE_RATIO_ALARM_ONE_TIME = CACHE_RATIO_ALARM_ONE_TIME_init;

    // MonitorPerf.CMCacheThreshold (default 0)
    private final static int CMCACHE_PERFALARM_THRESHOLD_init = 0;
    public static int CMCACHE_PERFALARM_THRESHOLD = CMCACHE_PERFALARM_THRESHOLD_init;

    // MonitorPerf.CMLockHandlerThreshold (default 0)
    private final static int CMLOCKHANDLER_PERFALARM_THRESHOLD_init = 0;
    public static int CMLOCKHANDLER_PERFALARM_THRESHOLD = CMLOCKHANDLER_PERFALARM_THRESHOLD_init;
      
    // MonitorPerf.CMLockManagerThreshold (default 0)
    private final static int CMLOCKMANAGER_PERFALARM_THRESHOLD_init = 0;
    public static int CMLOCKMANAGER_PERFALARM_THRESHOLD = CMLOCKMANAGER_PERFALARM_THRESHOLD_init;
    
    // MonitorPerf.CMSQLThreshold (default 0)
    private final static int CMSQL_PERFALARM_THRESHOLD_init = 0;
    public static int CMSQL_PERFALARM_THRESHOLD = CMSQL_PERFALARM_THRESHOLD_init;
    
    // MonitorPerf.CMAAAThreshold (default 0)
    private final static int CMAAA_PERFALARM_THRESHOLD_init = 0;
    public static int CMAAA_PERFALARM_THRESHOLD = CMAAA_PERFALARM_THRESHOLD_init;
    
    // MonitorPerf.CMRequestThreshold (default 300000)
    private final static int CMREQUEST_PERFALARM_THRESHOLD_init = 300000;
    public static int CMREQUEST_PERFALARM_THRESHOLD = CMREQUEST_PERFALARM_THRESHOLD_init;
    
    // MonitorPerf.CMRequestEnableAllRequestThreshold (default false)
    private final static boolean CMREQUEST_PERFALARM_ENABLE_ALL_REQUESTS_init = false;
    public static boolean CMREQUEST_PERFALARM_ENABLE_ALL_REQUESTS = CMREQUEST_PERFALARM_ENABLE_ALL_REQUESTS_init;

    // CM.CMServerBenchmarking (default false)
    private final static boolean CMSERVERBENCHMARKING_init = false;
    public static boolean CMSERVERBENCHMARKING = CMSERVERBENCHMARKING_init;

    // CM.CMServerBenchmarkingDetailed (default false)
    private final static boolean CMSERVERBENCHMARKINGDETAILED_init = false;
    public static boolean CMSERVERBENCHMARKINGDETAILED = CMSERVERBENCHMARKINGDETAILED_init;
    
    // CM.AsyncRequestMgmt.MaxThreads (default 4)
    // Number of threads in pool for async request mgmt
    private static final int ASYNCREQUESTMGMT_MAXTHREADS_init = 4;
    public static int ASYNCREQUESTMGMT_MAXTHREADS = ASYNCREQUESTMGMT_MAXTHREADS_init;

    // CM.DBDeadlockRetryMax (default 5)
    private final static int DBDEADLOCKRETRYMAX_init = 5;
    public static int DBDEADLOCKRETRYMAX = DBDEADLOCKRETRYMAX_init;

    // CM.DBDeadlockRetryTime (default 200 millisecond)
    private final static long DBDEADLOCKRETRYTIME_init = 200;
    public static long DBDEADLOCKRETRYTIME = DBDEADLOCKRETRYTIME_init;

    // CM.DBDeadlockThrow
    // 0 -- cmDBDeadlock
    // 1 -- CM_DBDEADLOCK
    // 2 -- original sql exception error
    private final static int DBDEADLOCKTHROW_init = 0;
    public static int DBDEADLOCKTHROW = DBDEADLOCKTHROW_init;

    // CM.LogRetentionRuleErrors (default false)
    private final static boolean LOGRETENTIONRULEERRORS_init = false;
    public static boolean LOGRETENTIONRULEERRORS = LOGRETENTIONRULEERRORS_init;

    // CM.EnableDB2Patch2Fix (default false)
    private final static boolean ENABLEDB2PATCH2FIX_init = false;
    public static boolean ENABLEDB2PATCH2FIX = ENABLEDB2PATCH2FIX_init;

    // PreeLockObjects Enable - default disabled
    private final static boolean ENABLEPRELOCKOBJECTS_init = false;
    public static boolean ENABLEPRELOCKOBJECTS = ENABLEPRELOCKOBJECTS_init;

    // CleanObsoleteNamespaces (default true)
    private static boolean CLEANOBSOLETENAMESPACES_init = true;
    public static boolean CLEANOBSOLETENAMESPACES = CLEANOBSOLETENAMESPACES_init;

    // CacheValidatorStaticPrefixEnabled (default true)
    // Causes CM validation to cache the first portion of the response
    // If false, content validator attempts to build entire response each time
    private static boolean CACHEVALIDATORSTATICPREFIXENABLED_init = true;
    public static boolean CACHEVALIDATORSTATICPREFIXENABLED = CACHEVALIDATORSTATICPREFIXENABLED_init;

    // CM.PerformAxisValidation
    // fault -- perform axis validation and fault if there is a error
    // Log -- log the Axis Validation errors as severe but continue processing
    // disable -- no Axis validation done
    private static final String PERFORMAXISVALIDATION_init = "disable";
    /**
     * update() emits a cmAxisValidationON audit warning when the applied repository settings
     * contain this name and the resulting value is fault or log, compared case-insensitively. A
     * value that comes only from defaults_ does not trigger the warning.
     */
    public static String PERFORMAXISVALIDATION = PERFORMAXISVALIDATION_init;

    // AccessControlManager.SystemGCAttachmentSizeBytes
    // bytes of attachment data the CSSGlobalCounterParticipantImpl accumulates
    // before
    // reclaiming it.
    // Specify a number < 0 to use whatever the Access Mgr uses for it's default
    private final static int SYSTEMGCATTACHMENTSIZEBYTES_init = -1;
    public static int SYSTEMGCATTACHMENTSIZEBYTES = SYSTEMGCATTACHMENTSIZEBYTES_init;

    // CM.DiscardCMIDOnError
    private final static boolean DISCARDCMIDONERROR_init = true;
    public static boolean DISCARDCMIDONERROR = DISCARDCMIDONERROR_init;

    // CM.RememberDiscardedCMIDs
    private final static boolean REMEMBERDISCARDEDCMIDS_init = false;
    public static boolean REMEMBERDISCARDEDCMIDS = REMEMBERDISCARDEDCMIDS_init;

    // CMCache.EnableIDRecycling (default true)
    // Recycles CMIDs in the CC Cache and Content Mgr DB to conserve CMID space
    private final static boolean CMCACHE_ENABLEIDRECYCLING_init = true;
    public static boolean CMCACHE_ENABLEIDRECYCLING = CMCACHE_ENABLEIDRECYCLING_init;

    // CMCache.QuickLookupEnabled (default true)
    private final static boolean QUICK_LOOKUP_ENABLED_init = true;
    public static boolean QUICK_LOOKUP_ENABLED = QUICK_LOOKUP_ENABLED_init;

    // Max lock handles for cmLockManager
    private final static int MAX_LOCK_HANDLES_init = 5000;
    public static int MAX_LOCK_HANDLES = MAX_LOCK_HANDLES_init;

    // CMCACHE.QueryCacheFreeListSize (Default 10000)
    // This sets the number of pooled nodes used by the cmQueryCache
    private final static int CMCACHE_QUERYCACHE_FREELIST_SIZE_init = 10000;
    public static int CMCACHE_QUERYCACHE_FREELIST_SIZE = CMCACHE_QUERYCACHE_FREELIST_SIZE_init;

    // CMCache.MaxObjects (default 10000000)
    private final static int CMCACHE_MAX_OBJECTS_init = 10000000;
    public static int CMCACHE_MAX_OBJECTS = CMCACHE_MAX_OBJECTS_init;

    // CM.EnableSeparateTransactionsForRetentionRuleUpdate 
    private final static boolean ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE_init = true;
    public static boolean ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE 
            = ENABLE_SEPARATETRANSACTIONS_ONUPDATE_RETENTIONRULE_init;

    // CM.TaskDataCacheMaxK (default 1000000)
    private static CMInt TASKDATACACHEMAXK_init = new CMInt(1000000);
    public static CMInt TASKDATACACHEMAXK = TASKDATACACHEMAXK_init;
    
    // CM.CleanupTaskTestVariable
    private static String CLEANUPTASKTESTVARIABLE_init = "";
    public static String CLEANUPTASKTESTVARIABLE = CLEANUPTASKTESTVARIABLE_init;
    
    // CM.SystemNotification.BGTFailureNotificationTaskTime (default 30 mins)
    private static int AUDIT_BACKGROUND_TASK_FAILURE_MINUTES_init = 30;
    public static int AUDIT_BACKGROUND_TASK_FAILURE_MINUTES = AUDIT_BACKGROUND_TASK_FAILURE_MINUTES_init;

    //CM.IPFAuditSecurityObjects
    private final static String IPF_AUDIT_SECURITY_OBJECTS_init = "namesOnlyPath";
    public static String IPF_AUDIT_SECURITY_OBJECTS = IPF_AUDIT_SECURITY_OBJECTS_init;

    //CM.UseCAMFastValidate (default true)
    private final static boolean USE_CAM_FAST_VALIDATE_init = true;
    public static boolean USE_CAM_FAST_VALIDATE = USE_CAM_FAST_VALIDATE_init;


    //CM.DocumentBuilderPoolSize (default 50)
    private final static int DOCUMENT_BUILDER_POOL_SIZE_init = 50;
    public static int DOCUMENT_BUILDER_POOL_SIZE = DOCUMENT_BUILDER_POOL_SIZE_init;

    //CM.HttpServletRequestBuffer (default 16KB)
    private final static int HTTP_SERVLET_REQUEST_BUFFER_init = 0x4000;
    /**
     * 0x4000 is 16384 bytes, the 16KB in the comment above.
     */
    public static int HTTP_SERVLET_REQUEST_BUFFER = HTTP_SERVLET_REQUEST_BUFFER_init;


     //CM.ValidatorResponseCompareCacheSize (default 512)
    private final static int VALIDATOR_RESPONSE_COMPARE_CACHE_SIZE_init = 512;
    public static int VALIDATOR_RESPONSE_COMPARE_CACHE_SIZE = VALIDATOR_RESPONSE_COMPARE_CACHE_SIZE_init;

    //CM.EnableUserAccountMutex (default false)
    private final static boolean ENABLE_USER_ACCOUNT_MUTEX_init = false;
    public static boolean ENABLE_USER_ACCOUNT_MUTEX = ENABLE_USER_ACCOUNT_MUTEX_init;

    //CM.MaxInlineDataSize (default: 0)
    private final static double MAXINLINEDATASIZE_init = 0;
    /**
     * setField parses this with Double.parseDouble, so fractional values such as 1.5 are accepted.
     */
    public static double MAXINLINEDATASIZE = MAXINLINEDATASIZE_init;

    //CM.NoExpirationTimeUpdateClass (default: "")
    private final static String NO_EXPIRATION_TIME_UPDATE_CLASS_init = "";
    public static String NO_EXPIRATION_TIME_UPDATE_CLASS = NO_EXPIRATION_TIME_UPDATE_CLASS_init;

    //CM.LimitAccountTemplateNames (default: true)
    private final static boolean LIMIT_ACCOUNT_TEMPLATE_NAMES_init = true;
    public static boolean LIMIT_ACCOUNT_TEMPLATE_NAMES = LIMIT_ACCOUNT_TEMPLATE_NAMES_init;

    //CM.MaxAuditEntriesPerQuery (default: 1)
    private final static int MAX_AUDIT_ENTRIES_PER_QUERY_init = 1;
    public static int MAX_AUDIT_ENTRIES_PER_QUERY = MAX_AUDIT_ENTRIES_PER_QUERY_init;

    /**
     * Copies servlet configuration into the non-final _init fields of a subset of settings, then
     * calls resetValues. These configured values become the baseline that every later reset starts
     * from. Repository settings from an earlier update are not reapplied here; they come back only
     * on the next update call.
     */
    public static void initialize()
    {
        IConfiguration config = ConfigurationFactory.getConfig();
        String initParam;
        int size;
        boolean bool;

        // CM.MaxRequests
        initParam = config.getString("CMMaxRequests");
        // The same read, parse and store steps repeat for each key below. The config text and the
        // current _init value go to a CMServlet parse helper, and its result becomes the new _init
        // value.
        MAXREQUESTS_init = CMServlet.parseIntParam(initParam, MAXREQUESTS_init);

        // CM.MaxServerErrors
        initParam = config.getString("CMMaxServerErrors");
        MAXSERVERERRORS_init = CMServlet.parseIntParam(initParam, MAXSERVERERRORS_init);

        // CM.DataCacheMaxK
        initParam = config.getString("CMTempFileCacheSize");
        // For CMInt settings, the parsed int is stored into the existing _init object with
        // setValue; the reference itself is not replaced.
        size = CMServlet.parseIntParam(initParam, DATACACHEMAXK_init.intValue());
        DATACACHEMAXK_init.setValue(size);

        // CM.PolicyCacheSize
        initParam = config.getString("CMPolicyCacheSize");
        size = CMServlet.parseIntParam(initParam, POLICYCACHESIZE_init.intValue());
        POLICYCACHESIZE_init.setValue(size);

        // CM.PolicyCacheMaxBytes
        initParam = config.getString("CMPolicyCacheMaxBytes");
        size = CMServlet.parseIntParam(initParam, POLICYCACHEMAXBYTES_init.intValue());
        POLICYCACHEMAXBYTES_init.setValue(size);

        // CM.UserCapabilityPoliciesCacheSize
        initParam = config.getString("CMUserCapabilityPoliciesCacheSize");
        size = CMServlet.parseIntParam(initParam, USERCAPABILITYPOLICIESCACHESIZE_init.intValue());
        USERCAPABILITYPOLICIESCACHESIZE_init.setValue(size);

        // CM.UserCapabilityPoliciesCacheMaxBytes
        initParam = config.getString("CMUserCapabilityPoliciesCacheMaxBytes");
        size = CMServlet.parseIntParam(initParam, USERCAPABILITYPOLICIESCACHEMAXBYTES_init.intValue());
        USERCAPABILITYPOLICIESCACHEMAXBYTES_init.setValue(size);

        // CM.EnableLockWait
        initParam = config.getString("CMEnableLockWait");
        // Boolean keys follow the same shape through parseBoolParam, with the current _init value
        // passed as the second argument.
        bool = CMServlet.parseBoolParam(initParam, ENABLELOCKWAIT_init);
        ENABLELOCKWAIT_init = bool;

        // CM.EnableSystemStateReq
        initParam = config.getString("CMEnableSystemStateReq");
        bool = CMServlet.parseBoolParam(initParam, ENABLESYSTEMSTATEREQ_init);
        ENABLESYSTEMSTATEREQ_init = bool;

        // CM.SystemStateReqAuth
        initParam = config.getString("CMSystemStateReqAuth");
        bool = CMServlet.parseBoolParam(initParam, SYSTEMSTATEREQAUTH_init);
        SYSTEMSTATEREQAUTH_init = bool;

        // CM.EnableCMPerfReq
        initParam = config.getString("CMEnableCMPerfReq");
        bool = CMServlet.parseBoolParam(initParam, ENABLECMPERFREQ_init);
        ENABLECMPERFREQ_init = bool;

        // CM.CMPerfReqAuth
        initParam = config.getString("CMPerfReqAuth");
        bool = CMServlet.parseBoolParam(initParam, CMPERFREQAUTH_init);
        CMPERFREQAUTH_init = bool;
        
        // CM.EnableGlobalUserCapabilities
        initParam = config.getString("CMEnableGlobalUserCapabilities");
        bool = CMServlet.parseBoolParam(initParam, ENABLEGLOABALUSERCAPABILITIES_init);
        ENABLEGLOABALUSERCAPABILITIES_init = bool;
                
        //CleanObsoleteNamespaces
        initParam = config.getString("CleanObsoleteNamespaces");
        // Unlike the other keys read here, CleanObsoleteNamespaces carries no CM prefix.
        bool = CMServlet.parseBoolParam(initParam, CLEANOBSOLETENAMESPACES_init);
        CLEANOBSOLETENAMESPACES_init = bool;

        // This call must come last so the updated _init values reach the public fields; it also
        // reapplies defaults_ on top of them.
        resetValues();
    }

    // stores default advanced setting values
    private static HashMap<String, String> defaults_
                = new HashMap<String, String>();

    static {
        // defaults_ is declared above this block because static initializers run in textual order;
        // declared below it, the map would still be null when loadDefaults writes to it.
        // observers_, declared further down, does not exist yet at this point. That is harmless
        // only because nothing in this block notifies observers.
        loadDefaults();
        // The public fields already hold their _init values from their own initializers, so the
        // effect of this call at class load is to layer the system-property defaults on top.
        resetValues();
    }
    /**
     * Loads default advanced setting values from cm.advancedSettings system property
     */
    protected static void loadDefaults() {
        // The property is a ;-separated list of key:value pairs. For example " MaxRequests :
        // 50;EnableLockWait:false" gives MAXREQUESTS=50 and ENABLELOCKWAIT=false. When the
        // property is absent, defaults_ stays empty.
        String v = System.getProperty("cm.advancedSettings");
        if (v != null) {
            String[] settings = v.split(";");
            for (int i = 0; i < settings.length; i++) {
                // Only the first colon splits the pair, so a value may itself contain colons; a
                // pair with no colon is skipped.
                int colon = settings[i].indexOf(':');
                if (colon != -1) {
                    // Keys are trimmed and upper-cased but keep any CM. prefix, so they must be
                    // bare field names to match in applySettings. A later duplicate key overwrites
                    // an earlier one.
                    String key = settings[i].substring(0, colon).trim().toUpperCase();
                    String value = settings[i].substring(colon + 1).trim();
                    // A pair such as "MaxRequests:" or ":5" is ignored rather than stored with an
                    // empty name or value.
                    if (key.length() == 0 || value.length() == 0) {
                        continue;
                    }
                    defaults_.put(key, value);
                }
            }
        }
    }

    /**
     * Updates default advanced settings with provided values
     * @param settings
     * @throws CMException
     */
    public static void updateDefaults(HashMap<String, String> settings)
            throws CMException
    {
        // Keys are stored exactly as given, without the trimming and upper-casing that
        // loadDefaults applies, so callers must pass the exact public field name for applySettings
        // to find it.
        Iterator<Map.Entry<String, String>> it = settings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String name = entry.getKey();
            String value = entry.getValue();

            // A null value removes the key, so that setting falls back to its _init value on the
            // next reset.
            if (value == null) {
                defaults_.remove(name);
            } else {
                defaults_.put(name, value);
            }
        }
        // update(null) re-reads the repository, rebuilds every field as init, then the new
        // defaults, then repository overrides, and notifies observers. A repository load or parse
        // failure is thrown after defaults_ has already been changed.
        update(null);
    }
    /**
     * Update the advanced settings. The settings are defined in the XML document passed in as 'settings'.
     * The initial values and defaults are used and overridden by the values passed in as 'settings'.
     * 
     * @param sSettings    String variable containing the settings in XML format
     * 
     * @throws CMException   Thrown if there is an error parsing the settings
     */
    public static void update(String sSettings)
    throws CMException
    {
        // load setting overrides from repository
        if (sSettings == null) {
            // A null argument means the settings come from the database through
            // AdvancedSettingsDbLoader. Any non-null string, even an empty one, is used as given
            // and skips the database.
            sSettings = getAdvancedSettings();
        }
        // reset values and assign init values from defaults and repository
        HashMap<String, String> settings = parseSettings(sSettings);
        // Parsing happens before the reset, so malformed XML throws CMException while every field
        // still holds its previous value. The reset restores _init values and defaults_, and only
        // then are repository values applied, so they win over both.
        resetValues();
        applySettings(settings);
        
        // Only a repository entry named PERFORMAXISVALIDATION triggers the audit. The check reads
        // the public field after applySettings, so it sees the value that finally took effect.
        if (settings.containsKey("PERFORMAXISVALIDATION")
                && (PERFORMAXISVALIDATION.equalsIgnoreCase("fault")
                || PERFORMAXISVALIDATION.equalsIgnoreCase("log"))) {
            CMIndications.Audit_Message_FreeFormText("cmAxisValidationON",
                    null, 50000,
                    "Update", "ContentManagerService", "", "Warning", null);

        }

        // Observers are called only after all fields are updated, in registration order. An
        // exception from one observer stops the rest and propagates out of update.
        notifyObservers();
    }

    /**
     * Turns the settings XML into a map from upper-cased field name to trimmed text. Each child of
     * the root element is read for a name attribute and element text, and only names beginning
     * with CM. are kept, minus that prefix. For example, a child named " cm.MaxRequests " with
     * text " 50 " yields MAXREQUESTS=50, while a name such as CMCache.QuickLookupEnabled is
     * dropped. A later child with the same name replaces an earlier one.
     */
    private static HashMap<String, String> parseSettings(String sSettings)
            throws CMException
    {
        HashMap<String, String> settings = new HashMap<String, String>();
        // Null or empty input yields an empty map, so update still resets every field to its init
        // and default values.
        if (sSettings == null || sSettings.length() == 0) {
            return settings;
        }
        XMLDocParser parser = new XMLDocParser();
        XMLDoc doc = null;
        try {
            doc = parser.readXML(sSettings);
        } catch (Exception e) {
            // Any parser failure is wrapped in a cmErrParse CMException, which update lets
            // propagate before it touches any field.
            throw(new CMException(e, "cmErrParse"));
        }

        XMLElement rootElem = doc.getRootXMLElement();
        // A root element with no children also yields an empty map.
        if (!rootElem.hasChildren())
        {
            return settings;
        }

        List<XMLElement> list = rootElem.getChildren();

        for (int i = 0; i < list.size(); i++)
        {
            XMLElement settingEL = list.get(i);

            String attr = settingEL.attributes_.getValue("name");
            // Children missing the name attribute or element text are skipped rather than
            // rejected.
            if (attr == null || settingEL.value_ == null)
            {
                continue;
            }

            // Upper-casing makes the prefix test and the field match case-insensitive on input. It
            // also means only all-upper-case field names can be addressed from the XML.
            String name = attr.trim().toUpperCase();
            // internal settings may be specified by CM.<name> so minimize the field name
            if (name.startsWith("CM.")) {
                name = name.substring(3);
            }
            else {
                continue;
            }
            String value = settingEL.value_.trim();
            settings.put(name, value);
        }
        return settings;
    }

    /**
     * Applies each name/value pair to the public field of the same name. A failure on one entry is
     * logged and the loop goes on, so the other settings still apply, and the failing field keeps
     * the value it already held. Entries are applied in HashMap order, not document order.
     */
    private static void applySettings(HashMap<String, String> settings) {
        // each setting name is the name of a public field of this class
        Iterator<Map.Entry<String, String>> it = settings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String name = entry.getKey();
            String value = entry.getValue();

            try {
                // getField finds only public fields and matches names exactly, so private _init
                // fields can't be set this way.
                Field f = AdvancedSettings.class.getField(name);
                setField(f, value);
            } catch (NoSuchFieldException nnfe) {
                // An unknown name is logged as cmInvalidAdvancedSetting, with the CM.-prefixed
                // name and error level 40000.
                CMException e1 = new CMException(nnfe, "cmInvalidAdvancedSetting",
                    new CMException.Parm[]{new CMException.Parm("value", "CM." + name)});
                e1.ErrorLevel = 40000;
                CMIndications.logException(e1);
            } catch (Exception e) {
                // Other failures, such as a NumberFormatException from setField or an
                // IllegalAccessException on a final field, are logged unchanged.
                CMIndications.logException(e);
            }
        }
    }

    /**
     * Converts the text according to the field's declared type and writes it to the static field,
     * which is why the target object is null. Types not listed here, such as arrays, fall through
     * every branch and leave the field unchanged without error.
     */
    private static void setField(Field field, String value) throws Exception {
        Class<?> fieldType = field.getType();

        if (fieldType == String.class)
        {
            String name = field.getName();
            // These two String settings are parsed into the pattern arrays and flags instead of
            // being stored, and their names are compared ignoring case.
            if (name.equalsIgnoreCase("EXECUTIONTIMEOUTPATTERN"))
            {
            	parseResourceConstrainPattern( value );
            }
            else if (name.equalsIgnoreCase("EXECUTIONTIMEOUTPATTERNREGEX"))
            {
            	parseResourceConstrainPatternREGEX(value);
            }
            else
            {
            	field.set( null, value );
            }
        }
        else if( fieldType == int.class )
        {
            // Integer.parseInt rejects text such as "10s" with NumberFormatException, which
            // applySettings logs.
            int iValue = Integer.parseInt( value );
            //ensures minimum value
            String name = field.getName();
            // The prefix test applies the floor to any int field whose name starts with
            // MAXEXECUTIONTIMEOUT. For example, "2000" is raised to MINEXECUTIONTIMEOUT, 10000,
            // while "60000" is stored unchanged.
            if ( name.startsWith( "MAXEXECUTIONTIMEOUT" ) )
            {
            	if ( iValue < MINEXECUTIONTIMEOUT )
            	{
            		iValue = MINEXECUTIONTIMEOUT;
            	}
            }
            field.setInt( null, iValue );
        }
        else if( fieldType == long.class )
        {
            long lValue = Long.parseLong( value );
            field.setLong( null, lValue );
        }
        else if( fieldType == double.class )
        {
            double dValue = Double.parseDouble( value );
            field.setDouble( null, dValue );
        }
        else if (fieldType == CMInt.class) {
            // A CMInt field is updated in place: the text is parsed into the object the field
            // already references, so any code holding that reference sees the new value.
            CMInt val = (CMInt) field.get(null);
            val.setValue(value);
        }
        else if( fieldType == boolean.class )
        {
            // Boolean.valueOf yields true only for "true" in any letter case. Anything else, such
            // as "yes" or "1", yields false rather than failing.
            boolean bValue = Boolean.valueOf( value );
            field.setBoolean( null, bValue );
        }
        else if (fieldType == Bool.class) {
            // Like CMInt, a Bool field is changed in place through the object it already holds.
            boolean bValue = Boolean.valueOf(value);
            Bool val = (Bool) field.get(null);
            val.setValue(bValue);
        }
    }
    /**
     * Splits the setting into alternating operation and regular expression tokens
     * @param s
     */
    private static void parseResourceConstrainPatternREGEX ( String s )
    {
    	// StringTokenizer drops empty tokens, so "a||b" yields two tokens and the alternation
    	// counts only non-empty ones. For "read|^/x.*|write|.*y$", i runs from 0 to 3. The
    	// operations go to slots 0 and 1, and each regex goes to the slot of the operation just
    	// before it, pairing read with ^/x.* and write with .*y$.
    	StringTokenizer token = new StringTokenizer(s, "|");
    	int i = 0, j=0;
    	while (token.hasMoreTokens()) 
    	{	
    		// Even token positions are operations. j counts the operations stored so far, which is
    		// why the regex below is stored at j-1.
    		if ( (i % 2) == 0 )// operation
    		{
    			EXECUTIONTIMEOUTPATTERN_operation_RegEx[j] = token.nextToken();
    			j++;
    		}
    		else // pattern, regex 
    		{
    		 try
    		 {
    			// With an odd token count, the last operation gets no regex from this call.
    			EXECUTIONTIMEOUTPATTERN_patterns_RegEx[j-1]= Pattern.compile( token.nextToken() );
    		 } 
    		 catch(PatternSyntaxException ex)
    		 {
    			 // On an invalid regex, the regex form is switched off and the error is logged at
    			 // level 50000. The method then returns without touching the plain-pattern flag,
    			 // and entries stored before the bad token remain in the arrays.
    			 EXECUTIONTIMEOUTPATTERN_patterns_RegEx_Enabled = false;
    			//invalid pattern was specified in advanced setting
    			CMException e1 = new CMException(ex, "cmInvalidAdvancedSetting",
        	            new CMException.Parm[] {new CMException.Parm("value", "CM.EXECUTIONTIMEOUTPATTERNREGEX")});
            	e1.ErrorLevel = 50000;
            	CMIndications.logException(e1);
            	return;
    		 }		
    		}
    		i++; 
    	}
    	// This point is reached only when every regex compiled. Enabling the regex form disables
    	// the plain form, so these two methods never leave both forms on.
    	EXECUTIONTIMEOUTPATTERN_patterns_Enabled = false;
    	EXECUTIONTIMEOUTPATTERN_patterns_RegEx_Enabled = true;
    }
    /**
     * Splits the setting into the '|' separated pattern list
     * @param s
     */
    private static void parseResourceConstrainPattern ( String s )
    {
    	// Each non-empty '|'-separated token is stored in order, up to the array's 100 slots; for
    	// example, "a|b" fills slots 0 and 1.
    	StringTokenizer token = new StringTokenizer(s, "|");
    	int i = 0;
    	while (token.hasMoreTokens()) 
    	{
    		EXECUTIONTIMEOUTPATTERN_patterns[i] = token.nextToken();
            i++; 
    	}
    	// Enabling the plain form turns off the regex form.
    	EXECUTIONTIMEOUTPATTERN_patterns_Enabled = true;
    	EXECUTIONTIMEOUTPATTERN_patterns_RegEx_Enabled = false;
    }
    

    /**
     * Fetches the repository settings XML through a new AdvancedSettingsDbLoader on each call; any
     * CMException propagates to update.
     */
    private static String getAdvancedSettings()
        throws CMException
    {
        String advancedSettings;
        AdvancedSettingsDbLoader loader = new AdvancedSettingsDbLoader();
        advancedSettings = loader.load();
        return advancedSettings;
    }

    //Reset all the AdvancedSettings to their initial values, then apply the defaults
    public static void resetValues() {
        // Walks every declared field, private ones included. For each name ending in _init, it
        // copies that field's value into the public field named without the suffix; for example,
        // MAXLOCKWAIT_init's 600 goes into MAXLOCKWAIT. Only String, int, long, double, CMInt and
        // boolean pairs are copied, and a pair of any other type is skipped without error. Fields
        // without an _init partner, such as the pattern arrays and flags, are not touched.
        try {
            Field[] fields = AdvancedSettings.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field initField = fields[i];
                String name = initField.getName();
                if (name.endsWith("_init")) {
                    // name.length() - 5 strips the five characters of "_init".
                    Field field = AdvancedSettings.class.getField(
                            name.substring(0, name.length() - 5));
                    Class<?> fieldType = field.getType();

                    if (fieldType == String.class) {
                        field.set(null, initField.get(null));
                    }
                    else if (fieldType == int.class) {
                        field.setInt(null, initField.getInt(null));
                    }
                    else if (fieldType == long.class) {
                        field.setLong(null, initField.getLong(null));
                    }
                    else if (fieldType == double.class) {
                        field.setDouble(null, initField.getDouble(null));
                    }
                    else if (fieldType == CMInt.class) {
                        // A CMInt field is refreshed by copying the int out of its _init object; a
                        // new CMInt is created only when the public field is null.
                        int initVal = ((CMInt) initField.get(null)).intValue();
                        CMInt val = (CMInt) field.get(null);
                        if (val == null) {
                            field.set(null, new CMInt(initVal));
                        }
                        else {
                            val.setValue(initVal);
                        }
                    }
                    else if (fieldType == boolean.class)
                    {
                        field.setBoolean(null, initField.getBoolean(null));
                    }

                }
            }
        }
        catch (Exception e) {
            // Reflection errors are rethrown unchecked, because this method is also called from
            // the static block, where only unchecked exceptions can escape.
            throw(new RuntimeException(e));
        }
        // Defaults are applied after the reset so they override the compiled or configured _init
        // values. update applies repository values after this method returns.
        applySettings(defaults_);
    }

    /**
     * A mutable boolean holder. setField changes it in place, so every holder of the same instance
     * sees the update.
     */
    public static class Bool {
        public Bool(boolean b) {
            theBool = b;
        }

        public Bool(String bStr) {
            // Boolean.parseBoolean gives true only for "true", ignoring case; null or any other
            // text gives false.
            theBool = Boolean.parseBoolean(bStr);
        }

        public boolean boolValue() {
            return theBool;
        }

        public void setValue(boolean b) {
            theBool = b;
        }

        private boolean theBool = false;
    }

    // **************** Observer *****************

    private static ArrayList<AdvancedSettingsObserver> observers_ =
        new ArrayList<AdvancedSettingsObserver>();

    /**
     * No method here removes an observer. A null is ignored, and an observer added twice is
     * notified twice per update.
     */
    public static void addObserver(AdvancedSettingsObserver observer)
    {
        if (observer != null) {
            observers_.add(observer);
        }
    }
    
    /**
     * Only update calls this method; resetValues and initialize do not. Changes made through those
     * paths reach observers only at the next update.
     */
    private static void notifyObservers()
    {
        for (int i = 0; i < observers_.size(); i++)
        {
            AdvancedSettingsObserver observer = observers_.get(i);
            // No values are passed, so each observer must re-read the public fields it needs.
            observer.updateSettings();
        }
    }
    
}
