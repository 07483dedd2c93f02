/*
 * Bootstraps and maintains the relational content store through static methods and shared static
 * state. Start-up runs in three run-once phases. initContentIndependentBeforeLock opens the first
 * JDBC connection, builds the connection pool and prepares an empty database.
 * initContentIndependentAfterLock loads the system properties through a pooled admin connection.
 * initContentDependent creates or upgrades the schema, loads class and locale metadata and sets up
 * the caches. Schema creation and upgrades run SQL script files split into batches by blank lines,
 * and each batch's progress is recorded in CMSYSPROPS so an interrupted run can resume. The
 * remaining methods hand out pooled connections, cache the schema's table and column metadata, and
 * build store instances from the loaded metadata.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.dbstore.plugins.PluginFactory;
import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AdvancedSettingsObserver;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMFactory;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreConnectionProblemReporter;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.ObjectClassMapping;
import com.norbevia.cm.store.PropertyMapping;
import com.norbevia.cm.util.CMDeferredInitActionUtils;
import com.norbevia.cm.util.CMMethodInvoker;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMTempFileLRUCache;
import com.norbevia.cm.util.CMThreadPool;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.DOMUtils;
import com.norbevia.cm.util.DOMWriter;
import com.norbevia.cm.util.UrlUtils;
import com.norbevia.cm.util.caching.CMCacheEntryScale;
import com.norbevia.cm.util.caching.CMCacheFactory;
import com.norbevia.cm.util.caching.CMObjectCache;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;
import com.norbevia.cmutils.tempcache.CMTempFileFactory;
import com.norbevia.cm.util.CMInt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/****************************************************
 * This class has static methods to do initialization, etc.
 * To access persistent storage, you should create an
 * instance of the store object using getStore().
 * @see com.norbevia.cm.dbstore.CMDbStore
 **************************************************/
public class CMDbStoreFactory {
    /**
     * Created lazily by getScriptManager from the configured schemas directory and kept for the
     * rest of the process.
     */
    private static CMDbStoreScriptManager scriptManager_ = null;
    /**
     * Built and initialized in getInitialConnection. executeScript substitutes its parameters into
     * every kept script line, so it must be set before any script runs.
     */
    private static CMDbStoreScriptParameters scriptParameters_ = null;
    /**
     * When set through setStaticStore, getStore returns this one instance instead of building a
     * new CMDbStore on each call.
     */
    private static CMStore staticStore = null;

    /**
     * Assigned a fresh instance each time loadMetadata runs.
     */
    public static CMDbPropertySets propertySets_;

    /**
     * Assigned and loaded from the class table in loadMetadata. The metadata built by
     * afterMetadataIsLoaded reads this field at each call, so setObjectClasses also changes what
     * that metadata reports.
     */
    public static CMDbObjectClasses objectClasses_;

    public static final String baseTable_ = "CMOBJECTS";
    /**
     * Each flag makes its start-up phase run once. The phases are synchronized on the class, and
     * the flags are volatile so unsynchronized readers see the final value.
     */
    public static volatile boolean initedContentIndependentBeforeLock_ = false;
    public static volatile boolean initedContentIndependentAfterLock_ = false;
    public static volatile boolean initedContentDependent_ = false;
    /**
     * Set to 0 at the start of the later phases. It becomes 1 once initDatabaseContentDependent
     * has created the tables of an empty database, and 2 after upgradeDatabase finishes on a
     * database that was not created in this start-up. loadMetadata and initContentDependent branch
     * on it.
     */
    public static int dbInitializationState_ = 0;

    /**
     * Set by databaseRequiresUpgrade from the stored CMStoreVersion. 0.0 means it has not run yet,
     * and dbMajorUpgradeRequired treats that as a missing version.
     */
    public static double versionBeforeUpgrade_ = 0.0;

    /**
     * Taken from the CMStoreInitDir internal property when the first connection is made. It is
     * cleared before the system properties are reloaded in the later phases.
     */
    public static String storeDir_;
    /**
     * Its item and byte limits come from advanced settings and follow later changes through an
     * observer. Entries are weighed by their byte-array length.
     */
    public static CMObjectCache<Integer, byte[]> policyCache_;
    public static CMObjectCache<Integer, byte[]>  userCapabilityPoliciesCache_;
    /**
     * Created in initContentDependent from the data-cache size and temp-file timeout settings.
     */
    public static CMTempFileLRUCache tempfileCache_;
    //To asynchronously read Blob Data
    public static CMThreadPool asyncDataReadThreadPool_;
    
    /** True if and only if the database is empty (not upgrade) */
    public static boolean bDatabaseEmpty_ = false;

    /**
     * Built by afterMetadataIsLoaded. getStore passes it to every new CMDbStore, so it must be set
     * before the first store is created.
     */
    private static CMStoreMetadata metadata_;

    public static PluginFactory pluginFactory_;

    /**
     * Passing null restores the default behaviour, in which getStore creates a new store on each
     * call.
     */
    public static void setStaticStore(CMStore store) {
        staticStore = store;
    }

    /**
     * Returns the store set through setStaticStore if there is one. Otherwise it builds a new
     * CMDbStore on every call from metadata_, pluginFactory_ and tenantRegistry, which
     * afterMetadataIsLoaded and createTenantRegistry must already have set.
     */
    public static CMStore getStore() {
        CMStore store;
        if (staticStore != null) {
            store = staticStore;
        } else {
            store = new CMDbStore(metadata_, pluginFactory_, tenantRegistry);
        }
        return store;
    }

    /**
     * Only the first dot becomes an underscore, so 7.7003 becomes 7_7003, the form used inside
     * upgrade script names. A version without a dot gives null.
     */
    public static String versionToFileNameVersion(String version) {
        int dotIndex = version.indexOf('.');
        if (dotIndex == -1)
            return null;
        return version.substring(0, dotIndex) + "_" + version.substring(dotIndex + 1);
    }

    /**
     * The inverse of versionToFileNameVersion: the first underscore becomes a dot, so 7_7003
     * becomes 7.7003. A string without an underscore gives null.
     */
    public static String versionFromFileNameVersion(String version) {
        int dotIndex = version.indexOf('_');
        if (dotIndex == -1)
            return null;
        return version.substring(0, dotIndex) + "." + version.substring(dotIndex + 1);
    }

    /**
     * Called in initContentDependent after the metadata is loaded. It replaces any earlier
     * registry, and getStore hands the registry to each new store.
     */
    public static void createTenantRegistry() throws CMException {
        tenantRegistry = new CMDbStoreTenantRegistry();
    }

    /**
     * The target schema version. Upgrades chain scripts until the stored version equals this value
     * as a double, and its integer part is the major version used by compareMajorDBVersions.
     */
    public static final String DB_VERSION = "7.7003";

    // Database upgrades for versions older than this value
    // are not supported.
    public static final double DB_UPGRADE_CUTOFF_VERSION = 0.9983000159263611;

    // Databases older than this version are not read for stored locales
    // right after an upgrade
    public static final double DB_NEWLOCALE_VERSION = 0.8899999856948853;

    // Databases in this version range get their history tables made
    // consistent before upgrading further
    public static final double DB_INCONSISTENTHISTORY_START_VERSION = 2.001300096511841;
    public static final double DB_INCONSISTENTHISTORY_END_VERSION = 2.0037999153137207;

    // Versions in this range are renumbered to the BSE major version
    public static final double DB_OLD_BSE_START_VERSION = 3.0000998973846436;
    public static final double DB_OLD_BSE_END_VERSION = 3.003700017929077;

    // The major version number of BSE databases
    public static final String DB_BSE_MAJOR_VERSION = "4";

    // Version of the Derby functions expected on the server
    private static final String CM_DERBY_FUNCTIONS_VERSION = "1.0001";

    // Database-related internal property names
    public static final String PARM_STOREDIR = "CMStoreDir";
    /**
     * Name of the system property that holds the schema version as a decimal string. The version
     * checks read it, and correctCurrentDBVersion may rewrite it.
     */
    public static final String PARM_VERSION = "CMStoreVersion";
    public static final String PARM_SERVER = "CMStoreServer";
    public static final String PARM_JDBCLOGFILE = "CMJDBCLogFile";
    public static final String PARM_DATAUPGRADEINPROGRESS = "CMDataUpgradeInProgress";
    public static final String PARM_INTERNALCONSISTENCY = "CMInternalConsistency";
    public static final String PARM_CONSISTENCYCHECKATUPG = "CMInternalConsistencyAtUpgrade";

    // System property name used for storing DB schema steps.
    public static final String PARM_SCRIPTSTEPS = "CMScriptSteps";
    /**
     * Upgrade script names start with this prefix. The from-version and the to-version follow, in
     * underscore form and joined by -to-, and the DBMS suffix ends the name, as getVersionFromTo
     * parses it.
     */
    public static final String UPGRADEFILENAMEPREFIX = "dbupgrade";

    // System property name used for store upgrade history.
    public static final String PARM_STOREUPGRADEHISTORY = "CMDbUpgradeHistory";

    /**
     * The values are ordered so that loadConfiguredLocales can keep the strongest change with
     * Math.max: a mapping change outranks added locales, which outrank no change.
     */
    public static final int LOCALEMAPPINGCHANGED = 2;
    public static final int LOCALESADDED = 1;
    public static final int LOCALESUNCHANGED = 0;

    /************************************************
     * these fields are used during startup/initialization
     ***********************************************/
    private static CMDbConnectionPool connectionPool_;

    /*
     * True iff caching is to be used.
     */
    private static boolean useCache_;

    /**
     * Maps each table name to its column names, and each column name to its DATA_TYPE, TYPE_NAME,
     * COLUMN_SIZE, DECIMAL_DIGITS and NULLABLE. It is null until first loaded, and also when the
     * schema has no columns, which makes every lookup reload it.
     */
    private static HashMap<String, HashMap<String, HashMap<String, Object>>> schemaTablesAndColumns_;
    // schemaMayHaveChanged_ = true if there was a script execution since
    // the last time "schemaTablesAndColumns_" was loaded from the database)
    private static boolean schemaMayHaveChanged_;

    // used by Oracle only
    private static boolean includeSynonymsWithOracleConnection_;

    // created from the stored upgrade history system properties;
    // it is used to determine whether a particular script step should be
    // skipped in this upgrade
    private static List<Double> upgradeHistory_;

    // Commands and keywords for script execution
    static final String CMSCRIPT_SKIP_COMMAND = "CMSCRIPT_SKIP_COMMAND";
    /**
     * A line with this marker makes executeScript skip its batch only in upgrades whose recorded
     * history falls inside a version range given in parentheses. The marker line itself is never
     * sent to the database.
     */
    static final String CMSCRIPT_UPGRADE_SKIP_COMMAND = "CMSCRIPT_UPGRADE_SKIP_COMMAND";
    /**
     * Any line that contains these two characters anywhere is dropped from the batch, not only
     * lines that start with them.
     */
    static final String CMSCRIPT_SQL_COMMENT = "--";

    // Definitions of the CMPROPERTIES and CMCLASSES table columns
    private static final String PROPIDDEF = "<property name='_propid' table='CMPROPERTIES' column='PROPID' type='xs:int'/>";
    /**
     * XML property definitions. addEnumerationDefs and addClassDefs build CMDbProperty instances
     * from them, mapping internal property names to columns of the CMPROPERTIES and CMCLASSES
     * tables.
     */
    private static final String PROPNAMEDEF = "<property name='_propname' table='CMPROPERTIES' column='NAME' type='xs:string'/>";
    private static final String PROPDEFDEF = "<property name='_propdef' table='CMPROPERTIES' column='DEF' type='xs:base64Binary'/>";
    private static final String CLASSIDDEF = "<property name='_classid' table='CMCLASSES' column='CLASSID' type='xs:int'/>";
    private static final String CLASSNAMEDEF = "<property name='_classname' table='CMCLASSES' column='NAME' type='xs:string'/>";
    private static final String CLASSUSAGEDEF = "<property name='_classusage' table='CMCLASSES' column='USAGE' type='xs:int'/>";
    private static final String CLASSDEFDEF = "<property name='_classdef' table='CMCLASSES' column='DEF' type='xs:base64Binary'/>";
    
    /**
     * Assigned by createTenantRegistry and null until then.
     */
    public static TenantRegistry tenantRegistry;

    /**
     * A recorded, unfinished script step. It is read from a CMSYSPROPS name of the form file+N and
     * holds the from-version and to-version parsed from the file name.
     */
    private static class CMScriptStep {
        public CMScriptStep(String name, Object value) throws CMConfigurationException {
            name_ = name;
            value_ = value;

            // extract the script file name and the step number
            int index = name_.lastIndexOf("+");
            // Everything before the last plus sign is the file name and what follows it is the
            // step. For example, with a DBMS suffix of _x.sql, dbupgrade7_7002-to-7_7003_x.sql+5
            // gives step 5. A trailing plus sign, or no plus sign at all, gives step 0, and a
            // non-numeric step throws NumberFormatException.
            if (index > -1) {
                scriptFileName_ = name_.substring(0, index);
                if (index + 1 < name_.length()) {
                    String stepStr = name_.substring(index + 1);
                    stepNumber_ = (new Integer(stepStr)).intValue();
                } else {
                    stepNumber_ = 0;
                }
            } else {
                scriptFileName_ = name_;
                stepNumber_ = 0;
            }

            // extract the from and to version numbers
            double versionNumbers[] = CMUpgradeFile.getVersionFromTo(scriptFileName_);
            // getVersionFromTo throws cmNoVersion for any file name that is not an upgrade script
            // name, so only upgrade steps can be built.
            fromVersionNumber_ = versionNumbers[0];
            toVersionNumber_ = versionNumbers[1];
        }

        public String name_;
        public Object value_;
        public String scriptFileName_;
        public int stepNumber_;
        public double fromVersionNumber_;
        public double toVersionNumber_;
    }

    /**
     * An upgrade script file in the current DBMS's script folder, with the versions it upgrades
     * from and to.
     */
    private static class CMUpgradeFile {
        public CMUpgradeFile(String fileName, double versionFrom, double versionTo) {
            File scriptFolder = CMDbStoreFactory.getScriptManager().getScriptFolder(CMDbConnection.getDbmsInfo());
            file_ = new File(scriptFolder, fileName);
            fromVersionNumber_ = versionFrom;
            toVersionNumber_ = versionTo;
        }

        // extract the from and to version numbers from the upgrade file name
        public static double[] getVersionFromTo(String fileName) throws CMConfigurationException {
            // Parses the name case-insensitively. With a DBMS suffix of _x.sql,
            // dbupgrade7_7002-to-7_7003_x.sql gives {7.7002, 7.7003}. A missing prefix, connector
            // or suffix, or an unparsable version, throws cmNoVersion.
            double versions[] = new double[2];
            String connector = "-to-";
            String suffix = CMDbStoreFactory.getDbScriptSuffix();
            int versionIndex = -1;
            String name = fileName.toLowerCase();
            if (name.startsWith(CMDbStoreFactory.UPGRADEFILENAMEPREFIX)) {
                versionIndex = CMDbStoreFactory.UPGRADEFILENAMEPREFIX.length();
                int connectorIndex = name.indexOf(connector);
                if (connectorIndex >= 0 && connectorIndex > versionIndex) {
                    String fromVersion = CMDbStoreFactory.versionFromFileNameVersion(name.substring(versionIndex, connectorIndex));
                    try {
                        versions[0] = Double.parseDouble(fromVersion);
                    } catch (NumberFormatException ex) {
                        throw new CMConfigurationException("cmNoVersion");
                    }
                    versionIndex = connectorIndex + connector.length();
                    // lastIndexOf finds the suffix at the end of the name, so the to-version is
                    // the text between the connector and the suffix.
                    int suffixIndex = name.lastIndexOf(suffix);
                    if (suffixIndex >= 0 && suffixIndex > versionIndex) {
                        String toVersion = CMDbStoreFactory.versionFromFileNameVersion(name.substring(versionIndex, suffixIndex));
                        try {
                            versions[1] = Double.parseDouble(toVersion);
                        } catch (NumberFormatException ex) {
                            throw new CMConfigurationException("cmNoVersion");
                        }
                    } else
                        throw new CMConfigurationException("cmNoVersion");
                } else
                    throw new CMConfigurationException("cmNoVersion");
            } else
                throw new CMConfigurationException("cmNoVersion");
            return versions;
        }

        public File file_;
        public double fromVersionNumber_ = 0.0;
        public double toVersionNumber_ = 0.0;
    }

    /**
     * Synchronized so that concurrent callers share one lazily created manager.
     */
    public static synchronized CMDbStoreScriptManager getScriptManager() {
        if (scriptManager_ == null)
            scriptManager_ = new CMDbStoreScriptManager(getConfig().getSchemasDirectory());
        return scriptManager_;
    }

    public static CMDbStoreScriptParameters getScriptParameters() {
        return scriptParameters_;
    }

    /**
     * Skips spaces and tabs from startPos, reads one argument into arg and returns the index where
     * the next argument starts. An argument in single or double quotes ends at the matching quote
     * and may contain blanks, and an unclosed quote throws. For example, for 'a b' c read from
     * position 0, arg becomes a b and 5 is returned, the index just after the closing quote. If
     * only blanks remain, the string length is returned and arg is left unchanged.
     */
    private static int parseArg(String commandLine, int startPos, StringBuffer arg) throws CMException {
        int index = startPos;
        int maxPos = commandLine.length();
        char curChar = 0;
        char quotChar = 0; // when quotChar is 0, there is no quotes
        for (; index < maxPos; index++) {
            curChar = commandLine.charAt(index);
            if (curChar != ' ' && curChar != '\t')
                break;
        }
        if (index < maxPos) {
            if (curChar == '"' || curChar == '\'') {
                quotChar = curChar;
                index++;
                startPos = index;
                arg.setLength(0);
                for (; index < maxPos; index++) {
                    curChar = commandLine.charAt(index);
                    if (curChar == quotChar && quotChar != 0) {
                        arg.append(commandLine.substring(startPos, index));
                        startPos = index + 1;
                        if (startPos == maxPos || commandLine.charAt(startPos) != quotChar)
                            break;
                    }
                }
                if (index == maxPos)
                    throw new CMConfigurationException("Mismatch quote in executor command line");
                // The next argument starts right after the closing quote.
                maxPos = index + 1;
            } else {
                startPos = index;
                index++;
                for (; index < maxPos; index++) {
                    curChar = commandLine.charAt(index);
                    if (curChar == ' ' || curChar == '\t')
                        break;
                }
                maxPos = index;
                arg.replace(0, arg.length(), commandLine.substring(startPos, maxPos));
            }
        }
        return maxPos;
    }

    /**
     * Runs a batch that starts with an exclamation mark. The first word names a nested executor
     * class of codeBase, loaded as codeBase$Name and created with its no-argument constructor. The
     * remaining words, split by parseArg, are its arguments. For example, Foo a 'b c' calls
     * codeBase$Foo with the arguments a and b c. The executor's boolean result tells executeScript
     * whether the step completed.
     */
    private static boolean executeScriptCommand(Connection con, String codeBase, String commandLine, String actionName)
            throws CMException, SQLException {
        String executorClassName = null;
        // Trimming also drops the newline that executeScript appends after every batch line.
        commandLine = commandLine.trim();
        ArrayList<String> args = new ArrayList<String>();
        int index;
        for (index = 0; index < commandLine.length(); index++) {
            char curChar = commandLine.charAt(index);
            if (curChar == ' ' || curChar == '\t' || curChar == '"')
                break;
        }
        executorClassName = commandLine.substring(0, index);
        int nextArgPos = index;
        while (nextArgPos < commandLine.length()) {
            StringBuffer arg = new StringBuffer();
            // Once only blanks remain, parseArg returns the string length, which ends the loop,
            // and the empty result is not added.
            nextArgPos = parseArg(commandLine, nextArgPos, arg);
            if (arg.length() > 0)
                args.add(arg.toString());
        }
        CMDbStoreExecutor exec;
        try {
            // Any loading or creation failure, including a class that is not a CMDbStoreExecutor,
            // becomes a configuration exception.
            Class<CMDbStoreExecutor> executorClass = (Class<CMDbStoreExecutor>) Class.forName(codeBase + "$" + executorClassName);
            exec = executorClass.newInstance();
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "Unable to load executor class");
        }
        return exec.execute(con, args.toArray(new String[args.size()]), actionName);
    }

    /**
     * Runs the whole script, starting from its first step.
     */
    public static void executeScript(Connection con, File scriptFile, String codeBase, boolean ignoreErrors,
            boolean registerSteps, String newDbversion) throws CMConfigurationException {
        executeScript(con, scriptFile, codeBase, ignoreErrors, registerSteps, newDbversion, 1, true);
    }

    /**
     * Executes a script batch by batch. Non-empty lines are trimmed, filtered, given their
     * parameter values and collected until a blank line or the end of the file, and each batch is
     * one numbered step. Steps before stepNumberToExecute are skipped, and when executeTheRest is
     * false the run stops after that step. With registerSteps, each step's name file+N is stored
     * in CMSYSPROPS before it runs and removed or replaced once it completes, so an interrupted
     * run leaves the unfinished step behind for upgradeDatabase to resume. newDbversion, when
     * given, is written at the end.
     */
    public static void executeScript(Connection con, File scriptFile, String codeBase, boolean ignoreErrors,
            boolean registerSteps, String newDbversion, int stepNumberToExecute, boolean executeTheRest)
            throws CMConfigurationException {
        if (!scriptFile.exists())
            throw new CMConfigurationException("cmNoCMScriptFile", new CMException.Parm("FileName", scriptFile.getAbsolutePath()));
        CMIndications.CMTrace("cmRunScript", new CMException.Parm("Script", scriptFile.getAbsolutePath()));

        boolean skipCommand = false;
        BufferedReader script = null;
        Statement stmt = null;
        CallableStatement callstmt = null;
        CMDbConnection dbcon = null;

        try {
            // Statements, and the step records written through CMDbStoreUtil, go through this
            // wrapper around the caller's connection.
            dbcon = new CMDbConnection(con, true);
        }
        catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmStoreUnexpected");
        }
        try {
            // The reader uses the platform's default character set, since none is given.
            script = new BufferedReader(new InputStreamReader(new FileInputStream(scriptFile)));
            StringBuffer currentBatch = new StringBuffer();
            stmt = dbcon.createStatement();

            // Counts every non-empty batch, skipped ones included, so a step number always refers
            // to the same batch of the file.
            int stepNumber = 0;
            String lastScriptStepName = null;
            // Whether the most recently executed step reported completion. It decides whether the
            // stored step name is replaced, and how the run is recorded at the end.
            boolean lastStepCompleted = false;
            // Execution of each line of the script
            boolean eof = false;
            while (!eof) {
                String currentLine = script.readLine();
                if (currentLine == null) {
                    eof = true;
                    // At the end of the file an empty line is substituted, so the last batch is
                    // flushed by the same path as a blank line.
                    currentLine = "";
                } else
                    currentLine = currentLine.trim();
                if (currentLine.length() > 0) {    // if it is not empty line
                    boolean appendLine = true;
                    // A plain skip marker keeps its line in the batch, but the whole batch is
                    // discarded when it ends.
                    if (currentLine.indexOf(CMSCRIPT_SKIP_COMMAND) >= 0) {
                        skipCommand = true;
                    } else if (currentLine.indexOf(CMSCRIPT_UPGRADE_SKIP_COMMAND) >= 0) {
                        // This reads upgradeHistory_, so it needs the history that
                        // initializeUpgradeHistory loads at the start of upgradeDatabase.
                        skipCommand = skipCommandForThisUpgrade(currentLine);
                        appendLine = false;
                    } else if (currentLine.indexOf(CMSCRIPT_SQL_COMMENT) >= 0) {
                        appendLine = false;
                    }
                    // Parameter placeholders are replaced before the line is appended, so the
                    // database receives concrete values.
                    currentLine = scriptParameters_.replaceAllParameters(currentLine);
                    if (appendLine) {
                        currentBatch.append(currentLine);
                        currentBatch.append("\n");
                    }
                    continue;
                } else if (currentBatch.length() > 0) {
                    // executing the command
                    String scriptStepName = null;
                    // The increment runs even for skipped batches. A batch is dropped when it
                    // comes before the requested starting step or was marked by a skip line. For
                    // example, with stepNumberToExecute 3 the first two batches are read and
                    // discarded.
                    if ((++stepNumber < stepNumberToExecute) || skipCommand) {
                        currentBatch.setLength(0);
                        skipCommand = false;
                        continue;
                    }
                    if (registerSteps) {
                        scriptStepName = scriptFile.getName() + "+" + String.valueOf(stepNumber);
                        // When the previous step completed, its record is swapped for the new one
                        // in a single call. Otherwise, and always for step 1, the new name is
                        // added, so the record of an incomplete step stays.
                        if (stepNumber != 1 && lastStepCompleted) {
                            CMDbStoreUtil.storeScriptStepNameReplacePrevious(dbcon, scriptStepName, lastScriptStepName);
                        } else {
                            CMDbStoreUtil.storeScriptStepName(dbcon, scriptStepName);
                        }
                        lastScriptStepName = scriptStepName;
                    }
                    boolean stepCompleted = false;
                    try {
                        // A leading exclamation mark turns the batch into an executor call, and
                        // the executor's result, not merely the absence of an error, marks the
                        // step as completed.
                        if (currentBatch.charAt(0) == '!') {
                            stepCompleted = executeScriptCommand(con, codeBase, currentBatch.substring(1), scriptStepName);
                        } else {
                            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
                                // strip a trailing '/' or ';'
                                int len = currentBatch.length();
                                // The trailing slash or semicolon and the newline after it are
                                // removed before the batch is sent, so a batch ending with a
                                // semicolon and a newline loses those two characters.
                                if (len >= 2 &&
                                        currentBatch.charAt(len-1) == '\n' &&
                                        (currentBatch.charAt(len-2) == '/' ||
                                         currentBatch.charAt(len-2) == ';' ))
                                currentBatch.setLength(len-2);
                            }
                            else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE ||
                                     CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) {
                                // strip a trailing "GO" batch separator
                                int len = currentBatch.length();
                                // A batch ending in a GO line, such as select 1, newline, GO,
                                // newline, loses the three characters G, O and the final newline.
                                // The newline before GO stays.
                                if (len >= 3 && 
                                    (currentBatch.substring(len - 3).equalsIgnoreCase("GO\n"))) {
                                    currentBatch.setLength(len - 3);
                                }
                            }
                            else if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY ||
                                     CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 && CMDbConnection.getDbmsInfo().getDbmsSubtype() == CMDbConnection.DBMSSUBTYPE_DB2ZOS) {
                                // strip a trailing ';'
                                int len = currentBatch.length();
                                // Derby, and DB2 on z/OS, have a trailing semicolon and its
                                // newline removed in the same way.
                                if (len >= 2 && 
                                    (currentBatch.charAt(len-1) == '\n' &&
                                    (currentBatch.charAt(len-2) == ';'))) {
                                    currentBatch.setLength(len-2);
                                }
                            }
                            
                            // An Oracle batch that starts with exec, in any letter case, is
                            // rewritten to the JDBC escape form {call ...}. It runs as a callable
                            // statement, which is closed right after.
                            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE &&
                                currentBatch.substring(0, 4).equalsIgnoreCase("exec")) {
                                currentBatch.replace(0, 4, "{call");
                                currentBatch.append("}");
                                callstmt = con.prepareCall(currentBatch.toString());
                                try {
                                    callstmt.execute();
                                } finally {
                                    CMDbStoreUtil.safeCloseStatement(callstmt);
                                }
                            } else
                                stmt.execute(currentBatch.toString());
                            // Reached only when the statement did not throw.
                            stepCompleted = true;
                        }
                    } catch (Exception e) {
                        // With ignoreErrors the failure is swallowed and the step counts as not
                        // completed. Otherwise it propagates and is wrapped as cmBadCMScript
                        // below.
                        if (!ignoreErrors)
                            throw e;
                    }
                    lastStepCompleted = stepCompleted;
                    currentBatch.setLength(0);
                    skipCommand = false;
                    // In single-step mode the loop ends after the requested step.
                    if (stepNumberToExecute == stepNumber && !executeTheRest) {
                        eof = true;
                    }
                } else {
                    // do not execute the command
                    currentBatch.setLength(0);
                    skipCommand = false;
                }
            }
            // Closes the step records. The last completed step's name is deleted, together with
            // the version update when newDbversion is given. An unfinished last step keeps its
            // name while the version is still written.
            if (registerSteps) {
                if (!lastStepCompleted && newDbversion != null) {
                    // the last step was not completed: only update the db version
                    CMDbStoreUtil.updateDbversion(dbcon, newDbversion);
                } else if (lastStepCompleted && newDbversion != null) {
                    // delete the scriptStepName, and update the final db version
                    CMDbStoreUtil.deleteScriptStepNameUpdateDbversion(dbcon, newDbversion, lastScriptStepName);
                } else if (lastStepCompleted) {
                    // delete the scriptStepName
                    CMDbStoreUtil.deleteScriptStepName(dbcon, lastScriptStepName);
                }

            }
        } catch (CMConfigurationException ex) {
            // Configuration errors, such as those from executors, pass through unwrapped.
            throw ex;
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "cmBadCMScript", new CMException.Parm("FileName", scriptFile.getAbsolutePath()));
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
            try {
                if (script != null)
                    script.close();
            } catch (Exception ex) {
            }
        }
        // Reached only on success. It makes the next column-metadata lookup reread the schema.
        schemaMayHaveChanged_ = true;
    }

    /**
     * Builds the lower-case suffix of script names: an underscore, the script manager's name for
     * the DBMS, and .sql.
     */
    private static String getDbScriptSuffix() {
    StringBuilder buf = new StringBuilder();
    String dbname = getScriptManager().getDefaultDbScriptSuffix(CMDbConnection.getDbmsInfo());
    return buf.append('_').append(dbname.toLowerCase()).append(".sql").toString();
    }

    /**
     * Collects the upgrade scripts whose range lies between the stored version and DB_VERSION,
     * then chains them. From the current version it takes the script that reaches the highest
     * to-version, and it continues from there until the target is reached. For example, from
     * 7.7001 with the scripts 7.7001-to-7.7002, 7.7001-to-7.7003 and 7.7002-to-7.7003, only
     * 7.7001-to-7.7003 is picked. A gap in the chain throws cmNoUpgradeScript, naming the script
     * that would close it.
     */
    private static List<CMUpgradeFile> getUpgradeFiles() throws CMConfigurationException {
        String suffix = getDbScriptSuffix();
        String startingVersion = getConfig().getInternalProp(PARM_VERSION);
        double currentVersion = Double.parseDouble(startingVersion);
        double endVersion = Double.parseDouble(DB_VERSION);

        File scriptFolder = getScriptManager().getScriptFolder(CMDbConnection.getDbmsInfo());
        List<CMUpgradeFile> upgradeFiles = new ArrayList<CMUpgradeFile>();
        // File names that fail to parse are left out silently rather than stopping the search.
        for (String name : scriptFolder.list()) {
            String lcname = name.toLowerCase();
            if (lcname.startsWith(UPGRADEFILENAMEPREFIX) && lcname.endsWith(suffix)) {
                try {
                    double[] versions = CMUpgradeFile.getVersionFromTo(name);
                    if (versions[0] >= currentVersion && versions[1] <= endVersion)
                        upgradeFiles.add(new CMUpgradeFile(name, versions[0], versions[1]));
                }
                catch (CMConfigurationException ignore) {
                }
            }
        }

        List<CMUpgradeFile> result = new ArrayList<CMUpgradeFile>();
        do {
            CMUpgradeFile next = null;
            for (CMUpgradeFile file : upgradeFiles) {
                // Versions are compared with exact double equality, so a script's from-version
                // must parse to the same double as the previous script's to-version.
                if (file.fromVersionNumber_ == currentVersion &&
                    (next == null || next.toVersionNumber_ < file.toVersionNumber_))
                    next = file;
            }
            if (next == null) {
                StringBuilder buf = new StringBuilder();
                buf.append(UPGRADEFILENAMEPREFIX).append(currentVersion).append("-to-").append(endVersion).append(suffix);
                CMException.Parm parms[] = new CMException.Parm[] {
                        new CMException.Parm("OldSchemaVersion", startingVersion),
                        new CMException.Parm("NewSchemaVersion", DB_VERSION),
                        new CMException.Parm("FileName", buf.toString()) };
                throw new CMConfigurationException("cmNoUpgradeScript", parms);
            }
            result.add(next);
            currentVersion = next.toVersionNumber_;
        } while (currentVersion != endVersion);
        return result;
    }

    /**
     * Checks, ignoring case, that fileName has both the prefix and the suffix with at least one
     * character between them. For example, with prefix dbupgrade and suffix _x.sql,
     * dbupgrade_x.sql is rejected and dbupgradeA_x.sql is accepted.
     */
    public static boolean isNameValid(String prefix, String suffix, String fileName)
    {
        return (fileName.length() > (prefix.length() + suffix.length()) &&
            fileName.toLowerCase().startsWith(prefix.toLowerCase()) &&
            fileName.toLowerCase().endsWith(suffix.toLowerCase()));
    }

    // the verification is performed in the following sequence:
    //  - create the test table if it does not exist
    //  - insert text in a native language
    //  - query the db for the above inserted text
    //  - if the db text is not equal to the original text then throw an exception
    //  - on case-insensitive databases, insert text with one uppercase letter
    //  - query the db for the above inserted text in lower case
    //  - if unable to find the inserted text then throw an exception
    //  - on Derby, check the version of the CM Derby functions
    //  - finally drop the test table
    private static void verifyDBConfigurationIsSupported(Connection con) throws CMConfigurationException, CMException {
        // The test data is written inside a transaction that the finally block always rolls back,
        // so it never persists. Once the test table is known to exist, the outer finally drops it,
        // even when a check failed.
        Statement stmt = null;
        Statement tranStmt = null;
        PreparedStatement stmtPrep = null;
        ICMDbStoreSqlGenerator sqlGenerator = null;
        ResultSet rs = null;
        String sql = "";
        boolean bTestTableExists = false;
        try {
            CMDbConnection dbConnection = new CMDbConnection(con, true);
            sqlGenerator = dbConnection.getSqlGenerator();
            // The dbInitTest script creates the test table only when no leftover table is present,
            // and it records no steps.
            if (!isCMDBTESTCreated(con)) {
                executeScript(con, getScriptManager().getScriptFile("dbInitTest",
                    CMDbConnection.getDbmsInfo()), "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, false, null);
            }
            bTestTableExists = true;
            try {
                // Sybase starts an explicit transaction with a statement. Other databases switch
                // off auto-commit, which is switched back on after the rollback.
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
                    tranStmt = con.createStatement();
                    tranStmt.execute("begin transaction");
                } else {
                    con.setAutoCommit(false);
                }
                try {
                    try {
                        // Tests for a unicode string in Japanese with UTF8 encoding
                        byte[] japaneseUTF8bytes = new byte[] { (byte)0xE5, (byte)0x85, (byte)0xB1, (byte)0xE6, (byte)0x9C, (byte)0x89, (byte)0xE3, (byte)0x83, (byte)0x95, (byte)0xE3, (byte)0x82, (byte)0xA9, (byte)0xE3, (byte)0x83, (byte)0xAB, (byte)0xE3, (byte)0x83, (byte)0x80 };
                        // A fixed UTF-8 byte sequence is written to the database and read back.
                        // Any difference means the database character set cannot hold it, and the
                        // character set name is attached to the error.
                        String japaneseString = new String(japaneseUTF8bytes, "utf-8");

                        stmtPrep = con.prepareStatement(sqlGenerator.createCMDBTESTInsertWithBindParameterSql());
                        stmtPrep.setString(1, japaneseString);
                        CMDbConnection.executeUpdate(stmtPrep);

                        stmt = con.createStatement();
                        sql = sqlGenerator.createCMDBTESTSelectWhereCMIDIs1Sql();
                        rs = stmt.executeQuery(sql);
                        if (rs.next()) {
                            String dbString = rs.getString(1);
                            if (japaneseString.compareTo(dbString) != 0) {
                                CMException eCS = logDBCharacterSetNames(con, 40000);
                                throw new CMConfigurationException(eCS, "cmUnsupportedCharacterSet");
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 should always be supported
                    } catch (SQLException ex) {
                        // On Informix this vendor code also counts as an unsupported character
                        // set. Any other SQL error is rethrown with only its text, and the outer
                        // handler reports it as cmStoreUnexpected.
                        if (ex.getErrorCode() == -23103 && CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX) {
                            CMException eCS = logDBCharacterSetNames(con, 40000);
                            throw new CMConfigurationException(eCS, "cmUnsupportedCharacterSet");
                        } else {
                            throw new SQLException(ex.toString());
                        }
                    }

                    // If the database is case insensitive, store a text with one upper-case letter
                    // and search for it in lower case.  Error if not found.
                    if (!(CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive())) {
                        // On case-insensitive databases, a value with one upper-case letter must
                        // be found by a lower-case search. Otherwise the collation name goes into
                        // cmUnsupportedCaseSensitivity.
                        CMDbConnection.executeUpdate(stmt, sqlGenerator.createCMDBTESTInsertWithUpperCaseLetterSql());
                        sql = sqlGenerator.createCMDBTESTSelectWithLowerCaseLetterSql();
                        rs = stmt.executeQuery(sql);
                        if (!rs.next()) {
                            CMException eCollation = logDBCollationName(con,
                                    40000);
                            throw new CMConfigurationException(eCollation, "cmUnsupportedCaseSensitivity");
                        }
                    }
                } finally {
                    // roll back the test data
                    try {
                        con.rollback();
                        if (CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE) {
                            con.setAutoCommit(true);
                        }
                    } catch (SQLException ex) {
                        // A failed rollback is only logged and does not replace the outcome of the
                        // checks.
                        CMIndications.logException(new CMConfigurationException(ex, "cmStoreUnexpected"));
                    }
                }
            } catch (SQLException ex) {
                throw new CMConfigurationException(ex, "cmStoreUnexpected");
            } finally {
                CMDbStoreUtil.safeCloseStatement(stmt);
                CMDbStoreUtil.safeCloseStatement(tranStmt);
            }
            // Derby function version check
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY && !CMDbConnection.getDbmsInfo().getIsEmdeddedDerbyCS()) {
                // Client-server Derby must have the CM functions installed at exactly the expected
                // version. SQL state 42X51 is reported as cmDerbyFuncNotInstalled, and any other
                // SQL error as cmErrVerifyDBConfiguration.
                try {
                    stmt = con.createStatement();
                    sql = "values CM_GETDERBYFUNCTIONSVERSION()";
                    rs = stmt.executeQuery("values CM_GETDERBYFUNCTIONSVERSION()");
                    if (rs.next() == false) {
                        throw new CMConfigurationException("cmDerbyFuncVersionMissing");
                    } else {
                        String serverFunctionVers = rs.getString(1);
                        if (serverFunctionVers.equalsIgnoreCase(CM_DERBY_FUNCTIONS_VERSION) == false) {
                            throw new CMConfigurationException("cmWrongDerbyFuncVer", 
                                 new CMException.Parm[] { new CMException.Parm("Version", CM_DERBY_FUNCTIONS_VERSION) });
                        }
                    }
                } catch(SQLException ex) {
                    if (ex.getSQLState().equalsIgnoreCase("42X51")) {
                        throw new CMConfigurationException(ex,"cmDerbyFuncNotInstalled");
                    } else {
                        throw new CMConfigurationException(ex,"cmErrVerifyDBConfiguration");
                    }
                } finally {
                    CMDbStoreUtil.safeCloseStatement(stmt);
                }
            }
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmStoreUnexpected");
        }
        // Do the cleanup work
        finally {
            // Runs only after the test table was created or found. Oracle also purges the dropped
            // table, and Derby also drops the version function. Failures here are ignored so they
            // cannot hide the checks' own exception.
            if (bTestTableExists && null != sqlGenerator) {
                Statement dropStmt = null;
                try {
                    String dropSQL = sqlGenerator.createDropTableSql("CMDBTEST");
                    dropStmt = con.createStatement();
                    dropStmt.execute(dropSQL);
                    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
                        dropStmt.execute(sqlGenerator.createPurgeTableSql("CMDBTEST"));
                    }
                    CMDbStoreUtil.safeCloseStatement(dropStmt);
                    dropStmt = null;
                    if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY) {
                        dropSQL = "drop function CM_GETDERBYFUNCTIONSVERSION";
                        dropStmt = con.createStatement();
                        dropStmt.execute(dropSQL);
                    }
                }
                catch (SQLException ex1) {
                    // a failed cleanup does no harm;
                    // any original exception is thrown instead.
                }
                finally {
                    CMDbStoreUtil.safeCloseStatement(dropStmt);
                }
            }
        }
    }

    /**
     * Brings the schema from the stored version up to DB_VERSION. It loads the upgrade history,
     * resumes the steps recorded by an interrupted run, runs the chained upgrade scripts and
     * finally reloads the class metadata into the database. Each script writes its to-version when
     * it finishes, so a restart picks up after the last finished script.
     */
    private static void upgradeDatabase(CMDbConnection con) throws CMConfigurationException {
        // get database version
        String currentVersion = getConfig().getInternalProp(PARM_VERSION);
        double currentVersionNumber = 0.0;
        double endVersionNumber = 0.0;
        try {
            currentVersionNumber = Double.parseDouble(currentVersion);
            endVersionNumber = Double.parseDouble(DB_VERSION);
        } catch (NumberFormatException ex) {
            throw new CMConfigurationException("cmNoVersion");
        }

        // The history must be loaded before any script runs, because upgrade-skip markers in the
        // scripts consult it.
        initializeUpgradeHistory(con, currentVersionNumber);

        // The recorded step from which the script that starts at the current version resumes, or
        // -1 when no step was recorded.
        int startFirstUpgradeScriptWithStepNumber = -1;
        List<CMScriptStep> scriptSteps = (List<CMScriptStep>)getConfig().getList(PARM_SCRIPTSTEPS);
        if (scriptSteps != null) {
            // Sorted by from-version and then by step, so older scripts' steps run first and, for
            // the current version, the last recorded step is the one kept.
            sortScriptSteps(scriptSteps);
            for (int i = 0; i < scriptSteps.size(); i++) {
                CMScriptStep scriptStep = scriptSteps.get(i);
                if (scriptStep.scriptFileName_ != null && scriptStep.scriptFileName_.toLowerCase().startsWith(UPGRADEFILENAMEPREFIX)) {
                    // A recorded upgrade step without a positive step number cannot be resumed.
                    if (scriptStep.stepNumber_ <= 0) {
                        throw new CMConfigurationException("cmNoVersion");
                    }
                    CMUpgradeFile upgradeFile = new CMUpgradeFile(scriptStep.scriptFileName_, scriptStep.fromVersionNumber_, scriptStep.toVersionNumber_);
                    // The step belongs to a script older than the current version. The version
                    // already moved past that script, so only the recorded step is rerun and no
                    // version is written.
                    if (upgradeFile.fromVersionNumber_ < currentVersionNumber) {
                        // execute only the interrupted step of an older script
                        executeScript(con.getConnection(), upgradeFile.file_, "com.norbevia.cm.dbstore.CMDbStoreUpgrade",
                                            false, true, null, scriptStep.stepNumber_, false);
                    } else if (upgradeFile.fromVersionNumber_ == currentVersionNumber) {
                        // Another recorded step of the current version's script: the previously
                        // recorded step runs alone before this one takes its place. When the
                        // database is already at DB_VERSION and this is the first such step, -1 is
                        // passed, which skips nothing and never meets the stop condition, so the
                        // whole script runs without any version being written.
                        if (startFirstUpgradeScriptWithStepNumber > 0 || currentVersionNumber == endVersionNumber) {
                            //execute this script from the startFirstUpgradeScriptWithStepNumber but don't touch this db version
                            executeScript(con.getConnection(), upgradeFile.file_, "com.norbevia.cm.dbstore.CMDbStoreUpgrade",
                                            false, true, null, startFirstUpgradeScriptWithStepNumber, false);
                        }
                        startFirstUpgradeScriptWithStepNumber = scriptStep.stepNumber_;
                    }
                }
            }
        }
        // Skipped as well when only interrupted steps had to be finished and the version already
        // equals DB_VERSION.
        if (currentVersionNumber < endVersionNumber) {
            // get a list of the necessary script file(s) to upgrade the db
            List<CMUpgradeFile> upgradeFiles = getUpgradeFiles();
    
            // execute the necessary script files
            for (int i = 0; i < upgradeFiles.size(); i++) {
                CMUpgradeFile upgradeFile = upgradeFiles.get(i);
                // if we were interrupted during executing the steps of
                // the scripts and the first of them is the same, then we
                // start running it with the startFirstUpgradeScriptWithStepNumber on
                if (upgradeFile.fromVersionNumber_ == currentVersionNumber  && startFirstUpgradeScriptWithStepNumber > 0) {
                    executeScript(con.getConnection(), upgradeFile.file_, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, true,
                                         String.valueOf(upgradeFile.toVersionNumber_), startFirstUpgradeScriptWithStepNumber, true);
                } else {
                    executeScript(con.getConnection(), upgradeFile.file_, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, true,
                                         String.valueOf(upgradeFile.toVersionNumber_));
                }

                // Recorded in memory so that skip markers in later scripts of this run see the
                // versions already passed.
                updateUpgradeHistory(upgradeFile.toVersionNumber_);
            }
        }

        // Clears the in-memory history. updateUpgradeHistory cannot be used again until
        // initializeUpgradeHistory runs.
        clearUpgradeHistory();

        loadCMMetadataIntoDb(con);
        // State 1 marks a database created in this start-up. It is kept so that the root object is
        // still created afterwards.
        if (dbInitializationState_ != 1) {
            dbInitializationState_ = 2;
        }
    }

    // throws an exception if the database format is not supported
    // in this version
    //
    // return true if the version numbers don't match or previous
    // upgrade steps remain, in order to notify the caller that an
    // upgrade is required
    public static boolean databaseRequiresUpgrade() throws CMConfigurationException {
        // Stores the stored version in versionBeforeUpgrade_ as a side effect. With DB_VERSION
        // 7.7003, a stored 7.7002 returns true, 7.7003 returns true only while script steps are
        // recorded, and 7.7004, or anything below the cutoff, throws cmBadVersion.
        String dbVersion = getConfig().getInternalProp(PARM_VERSION);
        if (dbVersion == null)
            throw new CMConfigurationException("cmVersionMissing", new CMException.Parm("Version", PARM_VERSION));
        try {
            versionBeforeUpgrade_ = Double.parseDouble(dbVersion);
            double requiredVersion = Double.parseDouble(DB_VERSION);
            if (versionBeforeUpgrade_ < DB_UPGRADE_CUTOFF_VERSION)
                throw new CMConfigurationException("cmBadVersion", new CMException.Parm[] { 
                    new CMException.Parm("CurrentVersion", Double.toString(versionBeforeUpgrade_)), 
                    new CMException.Parm("Version", DB_VERSION) });
            if (versionBeforeUpgrade_ > requiredVersion)
                throw new CMConfigurationException("cmBadVersion", new CMException.Parm[] { 
                    new CMException.Parm("CurrentVersion", Double.toString(versionBeforeUpgrade_)), 
                    new CMException.Parm("Version", DB_VERSION) });
            else if (versionBeforeUpgrade_ < requiredVersion) return true;
            return hasPreviousUpgradeSteps();
        } catch (NumberFormatException ex) {
            throw new CMConfigurationException("cmNoVersion");
        }
    }

    //*****************************************************
    // NOTE: Do not cache the configuration information here;
    // fetch the configuration as it is needed.
    //*****************************************************
    private static IConfiguration getConfig() {
        return ConfigurationFactory.getConfig();
    }

    /**
     * True when loadSysProps found at least one recorded script step. loadSysProps always stores a
     * list, which may be empty.
     */
    private static boolean hasPreviousUpgradeSteps() {
        List<?> scriptSteps = getConfig().getList(PARM_SCRIPTSTEPS);
        return (scriptSteps != null && scriptSteps.size() > 0);
    }

    /**
     * Relies on databaseRequiresUpgrade having set versionBeforeUpgrade_. The major version is the
     * integer part, so 4.0063 gives 4.
     */
    public static boolean dbMajorUpgradeRequired() throws CMConfigurationException {
        if (versionBeforeUpgrade_ == 0.0) {
            throw new CMConfigurationException("cmVersionMissing", new CMException.Parm("Version", PARM_VERSION));
        }
        return compareMajorDBVersions(new Double(versionBeforeUpgrade_).intValue());
    }

    /**
     * Reads the stored version directly, so it does not depend on databaseRequiresUpgrade.
     * configDbUpgradeRequired calls it right after loadSysProps.
     */
    private static boolean databaseRequiresMajorUpgrade() throws CMConfigurationException {
        String dbVersion = getConfig().getInternalProp(PARM_VERSION);
        if (dbVersion == null)
            throw new CMConfigurationException("cmVersionMissing", new CMException.Parm("Version", PARM_VERSION));
        return compareMajorDBVersions(Double.valueOf(dbVersion).intValue());
    }

    /**
     * Compares integer parts. With DB_VERSION 7.7003 the required major version is 7, so a stored
     * major version of 4 returns true, 7 returns false and 8 throws cmBadVersion.
     */
    private static boolean compareMajorDBVersions(int majorVersBeforeUpgrade) throws CMConfigurationException {
        try {
            int requiredMajorVersion = Double.valueOf(DB_VERSION).intValue();
            if (majorVersBeforeUpgrade > requiredMajorVersion)
                throw new CMConfigurationException("cmBadVersion", new CMException.Parm[] { 
                    new CMException.Parm("CurrentVersion", Double.toString(majorVersBeforeUpgrade)),
                    new CMException.Parm("Version", DB_VERSION) });
            else if (majorVersBeforeUpgrade < requiredMajorVersion)
                return true;
            return false;
        } catch (NumberFormatException ex) {
            throw new CMConfigurationException("cmNoVersion");
        }
    }

    // returns true if the database is empty or false otherwise
    private static boolean isDatabaseEmpty(Connection con) throws CMConfigurationException {
        // Empty means that CMOBJECTS does not exist or that it holds no rows. The table is looked
        // up in lower case where the DBMS stores names that way.
        Statement stmt = null;
        ResultSet rs = null;
        DatabaseMetaData dbInfo = null;
        ICMDbStoreSqlGenerator sqlGenerator = null;
        try {
            CMDbConnection dbConnection = new CMDbConnection(con, true);
            sqlGenerator = dbConnection.getSqlGenerator();
            // table names may be stored in lower case
            dbInfo = con.getMetaData();
            if (CMDbConnection.getDbmsInfo().getNamesAreInLowerCase()) {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "cmobjects", null);
            } else {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "CMOBJECTS", null);
            }
            if (!rs.next())
                return true;
            rs.close();
    
            // On every DBMS except Oracle the count runs with uncommitted reads, and the previous
            // isolation level is restored after a successful count.
            int defaultIsolationLevel = con.getTransactionIsolation();
            if ( CMDbConnection.getDbmsInfo().getDbms() != CMDbConnection.DBMS_ORACLE ) {
                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            stmt = con.createStatement();
            rs = stmt.executeQuery(sqlGenerator.createSelectCountFromTableSql("CMOBJECTS"));
            if (!rs.next())
                return true;
            int count = rs.getInt(1);
            rs.close();
            if ( CMDbConnection.getDbmsInfo().getDbms() != CMDbConnection.DBMS_ORACLE ) {
                con.setTransactionIsolation(defaultIsolationLevel);
            }            
            if (count != 0)
                return false;
            return true;
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmErrInitialized");
        } finally {
            CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
    }

    // Returns true iff there is a system parameter like dbInit..
    // An indication of the failure of previous creation of the database
    private static boolean hasDatabaseCreationFailedPreviously(Connection con) throws CMConfigurationException {
        // Three cases. No CMSYSPROPS table means creation never began, and the result is false.
        // CMSYSPROPS without CMOBJECTS means creation stopped midway, and the result is true.
        // Otherwise, any property name that contains dbInit marks an earlier failure.
        Statement stmt = null;
        ResultSet rs = null;
        DatabaseMetaData dbInfo = null;
        ICMDbStoreSqlGenerator sqlGenerator = null;
        try {
            CMDbConnection dbConnection = new CMDbConnection(con, true);
            sqlGenerator = dbConnection.getSqlGenerator();
            // table names may be stored in lower case
            dbInfo = con.getMetaData();
            if (CMDbConnection.getDbmsInfo().getNamesAreInLowerCase()) {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "cmsysprops", null);
            } else {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "CMSYSPROPS", null);
            }
            if (!rs.next()) {
                //table CMSYSPROPS does not exist - database creation did not even start
                return false;
            }
            rs.close();

            if (CMDbConnection.getDbmsInfo().getNamesAreInLowerCase()) {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "cmobjects", null);
            } else {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "CMOBJECTS", null);
            }
            if (!rs.next()) {
                //table CMOBJECTS does not exist - database creation started but did not complete
                return true;
            }
            rs.close();

            stmt = con.createStatement();
            // The property names are matched case-sensitively against the substring.
            rs = stmt.executeQuery(sqlGenerator.createSelectColumnNamesFromTableSql(new String[] {"PROPNAME"}, "CMSYSPROPS"));
            while (rs.next()) {
                String parmName = rs.getString(1);
                if (parmName.indexOf("dbInit") > -1)
                    return true;
            }
            return false;
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmErrInitialized");
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
    }

    // Returns true if the CMDBTEST table exists
    private static boolean isCMDBTESTCreated(Connection con) throws CMConfigurationException {
        // Looks the table up through JDBC metadata, using the name case of the DBMS.
        DatabaseMetaData dbInfo = null;
        ResultSet rs = null;
        try {
            // table names may be stored in lower case
            dbInfo = con.getMetaData();
            if (CMDbConnection.getDbmsInfo().getNamesAreInLowerCase()) {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "cmdbtest", null);
            } else {
                rs = dbInfo.getTables(null, CMDbConnection.getDbmsInfo().getDbSchema(), "CMDBTEST", null);
            }
            if (rs.next())
                return true;
            return false;
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "cmErrVerifyDBConfiguration");
        } finally {
            CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
        }
    }

    /**
     * Inserts the root entry for object id 0 in one transaction. The name / in the server locale
     * and a newly generated store id are added to whichever Root add definitions write those
     * properties' tables, and then all the definitions run. A store-unavailable error is rethrown
     * as it is, other SQL errors become cmErrAddRoot, and a transaction still open in finally is
     * rolled back. initContentDependent schedules this as a deferred action after creating a new
     * database.
     */
    public static void createRootObject() throws CMException {
        // all the add definitions from the property sets must be
        // executed in a transaction since they require multiple queries
        CMDbConnection con = ((CMDbStore)  CMExecutionContext.get().getStore()).getConnection();
        try {
            con.beginTransaction();
            
            CMDbStoreAddDef addDefs[] = ((CMDbObjectClass)CMObjectClass.ROOT).getAddDefs(0);
            // to add the Root entry name we need the locale
            // which is configured as serverLocale
            CMDbProperty nameProp = ((CMDbProperty)CMProperty.NAME);
            CMDbProperty storeIdProp = ((CMDbProperty)CMProperty.STOREID);
            String namePropTable = nameProp.getColumn(0).getTable();
            String storeIdPropTable = storeIdProp.getColumn(0).getTable();

            boolean nameAdded = false;
            boolean storeIdAdded = false;
            // Each of the two values is added once, and the loop stops as soon as both are placed.
            for (int i = 0; i != addDefs.length; ++i) {
                if (!nameAdded && addDefs[i].getTableName().equals(namePropTable)) {
                    CMDbStoreLocalizedStringArray rootNames = new CMDbStoreLocalizedStringArray();
                    CMDbStoreLocalizedString rootName = new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(getConfig().getServerLocale().toString()), "/");
                    rootNames.add(rootName);
                    addDefs[i].addColumn(nameProp, rootNames);
                    if (storeIdAdded)
                        break;
                    nameAdded = true;
                } else if (addDefs[i].getTableName().equals(storeIdPropTable)) {
                    addDefs[i].addColumn(storeIdProp, CMDbStore.generateStoreId());
                    if (nameAdded)
                        break;
                    storeIdAdded = true;
                }
            }
            for (int i = 0; i != addDefs.length; ++i) {
                addDefs[i].execute(con, 0);
            }
            con.commitTransaction();
        } 
        catch (SQLException ex) {
            CMException e = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, "cmErrAddRoot");
            if (e instanceof CMStoreNotAvailable) {
                throw (e);
            }

            throw new CMConfigurationException(ex, "cmErrAddRoot");
        }
        finally {
            if (con.inTransaction()) {
                try {
                    con.rollbackTransaction();
                }
                catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    // Repairs databases with a missing "root" object, as left by
    // upgrading from version 0.27 (or an older one)
    private static void upgradeRootObject(CMDbConnection con) throws CMStoreNotAvailable, CMConfigurationException {
        
        // Acts only when CMOBJPROPS1 has no row for CMID 0. It then runs the Root add definitions
        // from the second one on, in one transaction, and any failure becomes cmErrAddRoot unless
        // the store is unavailable.
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select count(*) from CMOBJPROPS1 where CMID=0");
            int count = 0;
            if (rs.next())
                count = rs.getInt(1);
            if (count == 0) {
                con.beginTransaction();
                CMDbStoreAddDef addDefs[] = ((CMDbObjectClass)CMObjectClass.ROOT).getAddDefs(0);
                // adding non-mandatory Root properties to root entry
                for (int i = 1; i < addDefs.length; ++i) {
                    addDefs[i].execute(con, 0);
                }
                con.commitTransaction();
            }
        }
        catch (SQLException ex) {
            CMException e = CMDbStoreExceptionUtil.analyzeSQLException(con, ex, "cmErrAddRoot");
            if (e instanceof CMStoreNotAvailable) {
                throw (CMStoreNotAvailable)e;
            }

            throw new CMConfigurationException(ex, "cmErrAddRoot");
        }
        catch (CMException ex) {
            throw new CMConfigurationException(ex, "cmErrAddRoot");
        }
        finally {
            if (con.inTransaction()) {
                try {
                    con.rollbackTransaction();
                }
                catch (Exception ex) {
                    // ignore
                }
            }
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
    }

    // When the mapped locale column changes, the default string of
    // every multilingual property is recalculated
    static  void recalculateMappedLocaleDefaults(CMDbConnection con) throws CMConfigurationException 
    {
        // SQL Server, Oracle and DB2 run the generator's statements for every multilingual table
        // in one transaction. Derby, Sybase and Informix also need a CMTMPLOCALEREMAP work table,
        // created before the transaction, emptied after each table and dropped after the commit.
        // Any other DBMS does nothing. On failure the open transaction is rolled back and a
        // configuration exception is thrown.
        Statement stmt = null;
                
        List<String> multilingualPropTables = CMDbProperty.getMultilingualPropTables();
        int dbType = con.getDbms();
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
    
        try {
            stmt = con.createStatement();
            // Different blocks for different kind of DBs
            if (dbType == CMDbConnection.DBMS_MSSQLSERVER) {
                con.beginTransaction();
                
                for (int i=0; i<multilingualPropTables.size(); i++) {
                    String tableName = multilingualPropTables.get(i).toString();
                    String[] SQLs = sqlGenerator.createRecalculateMappedLocaleDefaultsSqls(tableName,dbType);
                    
                    for (int sqlIndex = 0; sqlIndex<SQLs.length; sqlIndex++) {
                        stmt.executeUpdate(SQLs[sqlIndex]);
                    }                    
                }
                con.commitTransaction();                                    
            }
            else if (dbType == CMDbConnection.DBMS_ORACLE) {
                con.beginTransaction();
    
                for (int i=0; i<multilingualPropTables.size(); i++) {
                    String tableName = multilingualPropTables.get(i).toString();
                    String[] SQLs = sqlGenerator.createRecalculateMappedLocaleDefaultsSqls(tableName,dbType);
                    
                    for (int sqlIndex = 0; sqlIndex<SQLs.length; sqlIndex++) {
                        stmt.executeUpdate(SQLs[sqlIndex]);
                    }     
                }
                con.commitTransaction();                 
            }
            else if (dbType == CMDbConnection.DBMS_DB2) {
                con.beginTransaction();
    
                for (int i=0; i<multilingualPropTables.size(); i++) {
                    String tableName = multilingualPropTables.get(i).toString();
                    String[] SQLs = sqlGenerator.createRecalculateMappedLocaleDefaultsSqls(tableName,dbType);
                    
                    for (int sqlIndex = 0; sqlIndex<SQLs.length; sqlIndex++) {
                        stmt.executeUpdate(SQLs[sqlIndex]);
                    }     
                }
                con.commitTransaction();                     
            }
            // these databases need the CMTMPLOCALEREMAP temporary table
            else if (dbType == CMDbConnection.DBMS_DERBY || 
                    dbType == CMDbConnection.DBMS_SYBASE ||
                    dbType == CMDbConnection.DBMS_INFORMIX) {
                stmt.execute(sqlGenerator.createCreateCMTMPLOCALEREMAPSql(dbType));
                
                // The generator supplies the DBMS's temporary-table prefix, which the work table's
                // name needs in the later statements.
                String tempTablePrefix = sqlGenerator.createTemporaryTablePrefix(con.getDbms());
                con.beginTransaction();
                
                for (int i=0; i<multilingualPropTables.size(); i++) {
                    String tableName = multilingualPropTables.get(i).toString();
                    String[] SQLs = sqlGenerator.createRecalculateMappedLocaleDefaultsSqls(tableName,dbType);
                    
                    for (int sqlIndex = 0; sqlIndex<SQLs.length; sqlIndex++) {
                        stmt.executeUpdate(SQLs[sqlIndex]);
                    }             
                    stmt.execute(sqlGenerator.createDeleteFromTableSql(tempTablePrefix+"CMTMPLOCALEREMAP"));
                }
                con.commitTransaction();
                stmt.execute(sqlGenerator.createDropTableSql(tempTablePrefix+"CMTMPLOCALEREMAP"));
            }
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "Failed to recalculate the default Strings for mapped locales");
        } finally {
            if (con.inTransaction()) {
                try {
                    con.rollbackTransaction();
                }
                catch (Exception ex) {
                    // ignore
                }
            }
            CMDbStoreUtil.safeCloseStatement(stmt);            
        }
    }

    /**
     * Replaces the rows of CMPROPERTIES and CMCLASSES with the definitions in the packaged
     * cmMetadata.xml. Deleting and reinserting happen in one transaction, so after a failure the
     * rollback restores the old rows.
     */
    private static void loadCMMetadataIntoDb(CMDbConnection con) throws CMConfigurationException {
        // load the classes XML into memory
        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        // A missing resource gives cmNoConfigFile before any row is touched.
        InputStream metadataFileInputStream = resourceLoader.getResourceInputStream("/WEB-INF/cm/cmMetadata.xml");
        if (metadataFileInputStream == null) {
            throw new CMConfigurationException("cmNoConfigFile", new CMException.Parm("Resource", "/WEB-INF/cm/cmMetadata.xml"));
        }
        
        Statement stmt = null;
        try {
            con.beginTransaction();
            stmt = con.createStatement();

            // purge the classes and properties tables before loading them
            CMDbConnection.executeUpdate(stmt, con.getSqlGenerator().createDeleteFromTableSql("CMPROPERTIES"));
            CMDbConnection.executeUpdate(stmt, con.getSqlGenerator().createDeleteFromTableSql("CMCLASSES"));

            // parse the classes XML
            Document metadataDoc = CMXMLUtils.parse(new InputSource(metadataFileInputStream));
            // Get the categories
            NodeList groups = metadataDoc.getDocumentElement().getChildNodes();
            Element classes = null, enumerations = null;
            for (int i = 0; i < groups.getLength(); ++i) {
                Node curNode = groups.item(i);
                if (curNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (curNode.getNodeName().equals("classes"))
                        classes = (Element)curNode;
                    else if (curNode.getNodeName().equals("enumerations"))
                        enumerations = (Element)curNode;
                }
            }
            // Both the classes element and the enumerations element must be direct children of the
            // root. Otherwise nothing is inserted, and the rollback restores the deleted rows.
            if (classes == null || enumerations == null) {
                throw new CMConfigurationException(null, "cmUnexpectedErrLoadingClassDefs");
            }

            // add the class defs to the classes table
            // and the enumeration defs to the properties table
            addClassDefs(con.getConnection(), classes);
            addEnumerationDefs(con.getConnection(), enumerations);
            con.commitTransaction();
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "cmUnexpectedErrLoadingClassDefs");
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);            
            if (con != null && con.inTransaction()) {
                try {
                    con.rollbackTransaction();
                }
                catch (Exception ex) {
                    // do nothing
                }
            }
        }
    }    

    /**
     * Stores each child element of enumerations as one CMPROPERTIES row: its name attribute, its
     * XML serialized to bytes, and, as its id, its position in document order counted from 0.
     */
    private static void addEnumerationDefs(Connection con, Element enumDefs) throws CMConfigurationException {
        try {
            CMDbConnection dbCon = new CMDbConnection(con, true);
            // set up the CMPROPERTIES table properties we need
            CMDbProperty PROPID = new CMDbProperty(con, PROPIDDEF);
            CMDbProperty PROPNAME = new CMDbProperty(con, PROPNAMEDEF);
            CMDbProperty PROPDEF = new CMDbProperty(con, PROPDEFDEF);
            
            // loop through the enumerations
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DOMWriter writer = new DOMWriter(false, data);
            Iterator<Node> it = DOMUtils.elementIterator(enumDefs);
            for (int i = 0; it.hasNext(); ++i)
            {
                // pull this enum XMLDef out of the XML in the file
                data.reset();
                Element enumElem = (Element)it.next();
                String enumName = enumElem.getAttribute("name");
                writer.print(enumElem);
                // insert this enum into the CMPROPERTIES table
                CMDbStoreNonObjectAddDef addDef = new CMDbStoreNonObjectAddDef("CMPROPERTIES", PROPID);
                addDef.addColumn(PROPNAME, enumName);
                addDef.addColumn(PROPDEF, data.toByteArray());
                addDef.execute(dbCon, new Integer(i));
            }
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "cmUnexpectedErrLoadingClassDefs");
        }
    }

    /**
     * Stores each class element as one CMCLASSES row keyed by its id attribute, with its name, its
     * usage attribute converted by getUsageID, and its serialized XML. A non-numeric id aborts the
     * whole load as cmUnexpectedErrLoadingClassDefs.
     */
    private static void addClassDefs(Connection con, Element classDefs) throws CMConfigurationException {
        try {
            // set up the CMCLASSES table properties we need
            CMDbProperty CLASSID = new CMDbProperty(con, CLASSIDDEF);
            CMDbProperty CLASSNAME = new CMDbProperty(con, CLASSNAMEDEF);
            CMDbProperty CLASSUSAGE = new CMDbProperty(con, CLASSUSAGEDEF);
            CMDbProperty CLASSDEF = new CMDbProperty(con, CLASSDEFDEF);

            // loop through the classes
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DOMWriter writer = new DOMWriter(false, data);
            CMDbConnection dbCon = new CMDbConnection(con, true);
            Iterator<Node> it = DOMUtils.elementIterator(classDefs);
            while (it.hasNext()) {
                // pull this class XMLDef out of the XML in the file
                data.reset();
                Element classElem = (Element)it.next();
                String className = classElem.getAttribute("name");
                String classID = classElem.getAttribute("id");
                String usageStr = classElem.getAttribute("usage");
                writer.print(classElem);
                // insert this class into the CMCLASSES table
                CMDbStoreNonObjectAddDef addDef = new CMDbStoreNonObjectAddDef("CMCLASSES", CLASSID);
                addDef.addColumn(CLASSNAME, className);
                addDef.addColumn(CLASSUSAGE, new Integer(CMDbObjectClass.getUsageID(usageStr)));
                addDef.addColumn(CLASSDEF, data.toByteArray());
                addDef.execute(dbCon, new Integer(classID));
            }
        } catch (Exception ex) {
            throw new CMConfigurationException(ex, "cmUnexpectedErrLoadingClassDefs");
        }
    }

    /***********************************************************
    *
    * Loads the configured supported content locales and their
    * mappings; locales that are not known yet are created.
    * 
    * @return integer
    *  0 -- all the locales are already recognized and have unchanged mapping
    *  1 -- some new locales were added 
    *  2 -- changed mapping for locales
    ***********************************************************/
    static int loadConfiguredLocales() throws CMConfigurationException {
        // Resolves each configured locale together with its mapped locale. An unknown mapped
        // locale is created mapped to itself, an unknown locale is created under its mapped
        // locale, and a known locale gets the new mapping when it differs. The strongest change is
        // returned.
        int status = LOCALESUNCHANGED;
        
        IConfiguration config = getConfig();
        XMLElement el = ((CMDbStoreArrayXMLValue)config.getObject("supportedContentLocales")).getElement();
        List<XMLElement> entries = el.getChildren();
        if (entries != null) {
            int elCount = entries.size();
            for (int elIdx = 0; elIdx != elCount; ++elIdx) {
                XMLElement childEl = entries.get(elIdx);
                String localeStr = childEl.value_;
                // For example, if the configuration maps x-a to x and neither is known yet, x is
                // created mapped to itself, x-a is created under x, and the status becomes
                // LOCALESADDED. A later remapping of x-a would raise it to LOCALEMAPPINGCHANGED.
                String mappedLocaleStr = config.mapContentLocale(localeStr, false);
                CMDbStoreStringLocale locale =  (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(localeStr);
                CMDbStoreStringLocale mappedLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(mappedLocaleStr);
                if (mappedLocale == null) {
                    // create the missing mapped locale, mapped to itself
                    mappedLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.getLocale(mappedLocaleStr, null);
                    mappedLocale.setMappedID(mappedLocale.getInternalID());
                    status = Math.max(status, LOCALESADDED);
                }
                if (locale == null) {
                    // create the missing locale under its mapped locale
                    CMDbStoreStringLocales.getLocale(localeStr, mappedLocale);
                    status = Math.max(status, LOCALESADDED);
                } else {
                    // if the new mapping differs - save it
                    int mappedID = locale.getMappedID();
                    if (mappedID !=  mappedLocale.getInternalID()) {
                        locale.setMappedID(mappedLocale.getInternalID());
                        status = Math.max(status, LOCALEMAPPINGCHANGED);
                    }
                }
            }
 
        }
        return status;
    }
    
    // rewrites the locales table from the known locales
    static void saveLocaleInformation(CMDbConnection con) throws CMConfigurationException {
        // Deletes every CMLOCALES row, then has CMDbStoreStringLocales insert the in-memory
        // locales through a prepared statement whose columns are LOCALEID, MAPDLOCALEID and
        // LOCALE.
        PreparedStatement insertStmt = null;
        Statement deleteStmt = null;
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();        
        try {
            // removing the table and filling it up again
            deleteStmt = con.createStatement();
            CMDbConnection.executeUpdate(deleteStmt, sqlGenerator.createDeleteFromTableSql("CMLOCALES"));
            insertStmt = con.prepareStatement(sqlGenerator.createInsertIntoTableValuesBindPatrametersSql(
            		new String[] {"LOCALEID", "MAPDLOCALEID", "LOCALE"}, "CMLOCALES"));
            CMDbStoreStringLocales.saveLocales(insertStmt);    
        } catch (SQLException ex) {
            throw new CMConfigurationException(ex, "Failed to save localeInformation");
        } finally {
            CMDbStoreUtil.safeCloseStatement(insertStmt);       
            CMDbStoreUtil.safeCloseStatement(deleteStmt);            
        }
    }

    /**
     * Creates the schema of an empty database with dbInitScript, recording its steps, then writes
     * the class metadata and the locales unless readOnly is set. State 1 tells
     * initContentDependent that the tables are new.
     */
    private static void initDatabaseContentDependent(CMDbConnection con, boolean readOnly) throws CMConfigurationException {
        File scriptFile;

        scriptFile = getScriptManager().getScriptFile("dbInitScript", CMDbConnection.getDbmsInfo());
        executeScript(con.getConnection(), scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, true, null);
        
        if (!readOnly) {
            // Load the classes 
            loadCMMetadataIntoDb(con);
        }
        
        // Locales are resolved even in read-only mode, so the in-memory locale table is complete
        // although nothing is saved.
        loadConfiguredLocales();
        if (!readOnly) {
            // Save the locale info
            saveLocaleInformation(con);
        }
        
        // the root object is created later by a deferred action
        dbInitializationState_ = 1;
    }

    /**
     * initMetaData must run first, because the traces and every later getDbmsInfo call read the
     * DBMS information it fills in. The character set is traced at level 20000, and any SQL
     * failure becomes cmMissCSInfo.
     */
    private static void initAndReportDbMetadata(Connection con, String connectString) throws CMException {
        try {
            CMDbConnection.initMetaData(con, connectString);
            CMIndications.CMTrace("cmDatabaseVendor", new CMException.Parm("Value", CMDbConnection.getDbmsInfo().getDbmsName()));
            CMIndications.CMTrace("cmDatabaseVersion", new CMException.Parm("Value", CMDbConnection.getDbmsInfo().getDbmsVersion()));
            CMIndications.CMTrace("cmDriverVendor", new CMException.Parm("Value", CMDbConnection.getDbmsInfo().getDbmsDriverName()));
            CMIndications.CMTrace("cmDriverVersion", new CMException.Parm("Value", CMDbConnection.getDbmsInfo().getDbmsDriverVersion()));
            if (CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE ||
                CMDbConnection.dbms_ != CMDbConnection.DBMS_DB2 )
                CMIndications.CMTrace("cmConnectedToDB", new CMException.Parm("Value", CMDbConnection.getDbmsInfo().getDbName()));
            CMIndications.CMTrace("cmConnectedAs", new CMException.Parm("Value", CMDbConnection.getDbmsInfo().getDbUserName()));
            logDBCharacterSetNames(con, 20000);
        } catch (SQLException e) {
            CMConfigurationException configE = new CMConfigurationException(e, "cmMissCSInfo");
            if (CMIndicationGlobals.bDebugLogEnabled)
            CMIndications.CMDebugTrace(configE);
                throw configE;
        }
    }

    // nLevel 20000 traces the character set, 40000 returns it as a fatal exception
    private static CMException logDBCharacterSetNames(Connection con, int nLevel) {
        // Returns null when the DBMS defines no character-set query, when the query fails or
        // returns no row, and when nLevel is neither 20000 nor 40000.
        CMException eCM = null;
    String sql = CMDbConnection.getDbmsInfo().getCharacterCodeStmt();
        if (sql == null)
            return eCM;
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                if (nLevel == 20000) {
                    CMIndications.CMTrace("cmDatabaseDbCS", new CMException.Parm("Value", rs.getString(1)));
                } else if (nLevel == 40000) {
                    eCM = new CMException("cmDatabaseDbCSFatal", new CMException.Parm("Value", rs.getString(1)));
                }
            }
        } catch (Exception e) {
            // Value not reported.
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
        return eCM;
    }

    // Reports the database collation; only done for dbms 1
    private static CMException logDBCollationName(Connection con, int nLevel) {
        // Queries only SQL Server, with the configured database name placed inside the statement
        // text. Level 20000 traces the collation and 40000 returns it inside an exception. Any
        // failure gives null.
        CMException eCM = null;
        if (CMDbConnection.dbms_ != CMDbConnection.DBMS_MSSQLSERVER) {
            return eCM;
        }
        Statement stmt = null;
        try {
            String sql = "select cast(DATABASEPROPERTYEX('" + CMDbConnection.getDbmsInfo().getDbName() +
                    "', 'Collation') as nvarchar)";
            stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                if (nLevel == 20000) {
                    CMIndications.CMTrace("cmDatabaseClientCS", new CMException.Parm("Value", rs.getString(1)));
                } else if (nLevel == 40000) {
                    eCM = new CMException("cmDatabaseCollationFatal", new CMException.Parm("Value", rs.getString(1)));
                }
            }
        } catch (Exception e) {
            // Value not reported.
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
        return eCM;
    }

    /**
     * Reads every CMSYSPROPS row and sorts it three ways. Names containing .sql+ become recorded
     * script steps, names containing CMDbUpgradeHistory become upgrade history values, and all
     * others become internal configuration properties. The steps list is always stored, while the
     * history list is stored only when non-empty, so getList returns null when no history exists.
     * The stored version is then corrected for the old numbering.
     */
    private static void loadSysProps(Connection con) throws CMConfigurationException {
        Statement stmt = null;
        String value = null;
        IConfiguration config = getConfig();
        ICMDbStoreSqlGenerator sqlGenerator = null;
        try {
            // Load the sys prop parms from the hidden DB
            CMDbConnection dbConnection = new CMDbConnection(con, true);
            sqlGenerator = dbConnection.getSqlGenerator();
            stmt = con.createStatement();
            // On DB2 the read runs with auto-commit off and is committed at the end. Auto-commit
            // is switched back on in finally.
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
                con.setAutoCommit(false);
            }
            ResultSet rs = stmt.executeQuery(sqlGenerator.createSelectColumnNamesFromTableSql( new String[] {"PROPNAME", "PROPVALUE"}, "CMSYSPROPS"));
            List<CMScriptStep> scriptSteps = new ArrayList<CMScriptStep>();
            List<String> upgradeHistorySteps = new ArrayList<String>();
            while (rs.next()) {
                value = null;
                String parmName = rs.getString(1);
                // Except on SQL Server and Sybase, the JDBC type of the value column decides how
                // it is read: VARCHAR and LONGVARCHAR as strings, anything else as a CLOB. A null
                // CLOB leaves the value null.
                if (CMDbConnection.dbms_ != CMDbConnection.DBMS_MSSQLSERVER && 
                        CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE) {
                    ResultSetMetaData metaData = rs.getMetaData(); 
                    if (metaData.getColumnType(2) == Types.VARCHAR) {
                        value = rs.getString(2);
                    } else if (metaData.getColumnType(2) == Types.LONGVARCHAR) {
                        value = rs.getString(2);
                    } else {
                        Clob data = rs.getClob(2);
                        if (data != null) value = data.getSubString(1, (int)data.length());
                    }
                } else {
                    value = rs.getString(2);
                }
                if (parmName.indexOf(".sql+") > -1) { // is script step
                    // A step name that is not an upgrade script name makes CMScriptStep throw
                    // cmNoVersion, which stops the whole load.
                    scriptSteps.add(new CMScriptStep(parmName, value));
                } else if (parmName.indexOf(PARM_STOREUPGRADEHISTORY) > -1) {
                    upgradeHistorySteps.add(value);
                } else {
                    config.setInternalProp(parmName, value);
                }
            }
            // raw internal properties initialization
            Properties props = getConfig().getProperties();
            props.put(PARM_SCRIPTSTEPS, scriptSteps);
            if (upgradeHistorySteps.size()>0) {
                props.put(PARM_STOREUPGRADEHISTORY, upgradeHistorySteps);
            }
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
                con.commit();
            }
        } catch (SQLException e) {
            CMConfigurationException configE = new CMConfigurationException(e, "cmErrReadCSParm");
            if (CMIndicationGlobals.bDebugLogEnabled)
            CMIndications.CMDebugTrace(configE);
                throw configE;
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException e) {
                    // silently ignore autocommit exception
                } 
            }
        }
        correctCurrentDBVersion(config);
    }

    private static void correctCurrentDBVersion(IConfiguration config)
            throws CMConfigurationException {
        // Versions in the old BSE range keep their fraction and take the BSE major version, so
        // 3.0012 becomes 4.0012. Other versions stay unchanged, and an unparsable one throws
        // cmNoVersion.
        String dbVersion = config.getInternalProp(PARM_VERSION);
        if (dbVersion != null) {
            try {
                double currentDBVersion = Double.parseDouble(dbVersion);
                // old BSE versions are renumbered to the BSE major version
                if (currentDBVersion >= DB_OLD_BSE_START_VERSION && currentDBVersion <= DB_OLD_BSE_END_VERSION ) {
                    String bseDbVersion = DB_BSE_MAJOR_VERSION + dbVersion.substring(dbVersion.indexOf("."));
                    config.setInternalProp(PARM_VERSION, bseDbVersion);
                }
            } catch (NumberFormatException ex) {
                throw new CMConfigurationException("cmNoVersion");
            }
        }
    }
    
    private static void loadMetadata(CMDbConnection con) throws CMConfigurationException {
        // Creates fresh property sets and loads the object classes from the class table, and any
        // failure there becomes cmNoClassDefs. In the locale condition below, state 1 means the
        // tables were just created and state 2 means they were upgraded in this start-up, so a
        // plain restart, with state 0, always reads the locales.
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        // Load the classes table into memory
        propertySets_ = new CMDbPropertySets();
        try {
            objectClasses_ = new CMDbObjectClasses((CMDbPropertySet)CMPropertySet.CM); 
            objectClasses_.load(con);
        }
        catch (Exception e) {
            throw new CMConfigurationException(e, "cmNoClassDefs");
        }
        // Read the locales table unless the database was just created
        // or was upgraded from a version older than DB_NEWLOCALE_VERSION
        if ( (dbInitializationState_ != 1) && 
            ( (dbInitializationState_ != 2 )
              ||
              (versionBeforeUpgrade_ >= DB_NEWLOCALE_VERSION))
                ) {    
                    
            Statement localeStmt = null;
            try {
                localeStmt = con.createStatement();
                // Loads the stored id, mapped id and name of every locale into
                // CMDbStoreStringLocales before the configured locales are merged in.
                CMDbStoreStringLocales.loadLocales(localeStmt.executeQuery(sqlGenerator.createSelectColumnNamesFromTableSql(
                		new String[] {"LOCALEID","MAPDLOCALEID", "LOCALE"},
                		"CMLOCALES")));
    
            } catch (SQLException ex) {
                throw new CMConfigurationException(ex, "Failed to load locale information");
            } finally {
                CMDbStoreUtil.safeCloseStatement(localeStmt);    
            }
        
            // obtain and map supported locales config
            int localeState = loadConfiguredLocales();
            
            // Saved before the recalculation, because a changed mapping also counts as a change
            // that must be saved.
            if (localeState != LOCALESUNCHANGED ) {
                // save new configuration of supported locales
                saveLocaleInformation(con);
            }
            
            if (localeState == LOCALEMAPPINGCHANGED) {
                // the default strings of mapped translations must change
                recalculateMappedLocaleDefaults(con);
            }
        }
    }
    
    /**
     * Opens the first JDBC connection and prepares shared state from it: DBMS metadata, script
     * parameters, the Oracle synonym flag and the connection pool. Connection failures become
     * CMStoreNotAvailable, or cmNoCSConnect with the URL and advanced parameters attached. After
     * connecting it checks the Sybase database name and rejects SQL Server sessions that have
     * NOCOUNT set.
     */
    private static Connection getInitialConnection() throws CMConfigurationException, CMStoreNotAvailable {
        String thisCMURI = null;
        
        IConfiguration config = getConfig();
        thisCMURI = config.getNorbeviaProp("localCMURL");

        // A local URL that cannot be converted is dropped, and the pool is then created without
        // one.
        if (null != thisCMURI) {
        try {
                thisCMURI = UrlUtils.convertURItoDispatcherPath(thisCMURI, true);
            } catch (CMException ex) {    // ignore
                thisCMURI = null;
            }
        }
        
        storeDir_ = config.getInternalProp("CMStoreInitDir");

        String dbType = config.getDatabaseType();
        // Runs before the driver manager and the connection parameters are set up from the same
        // configuration. On DB2 it may replace the connect string property.
        setupConnectionString(config);

        // Create JDBC connection factory
        CMDriverManager.init(config);
        // load the connection parameters into a CMDbConnectionParameters instance
        ICMDbConnectionParameters connectParms = new CMDbConnectionParameters(config);

        // Get connection
        Connection con = null;
        try {
            // Allowing more than one attempt switches to the retrying connect.
            if (connectParms.getMaxConnectionAttempts() > 1) {
                con = getInitialConnectionWithRetry(connectParms);
            }
            else
                con = getJDBCConnection(connectParms);

    
            initAndReportDbMetadata(con, connectParms.getConnectionURL());
    
            // initialize the script parameters object
            scriptParameters_ = new CMDbStoreScriptParameters(getConfig());
            scriptParameters_.initialize();
    
            // in case of Oracle, check whether the CMObjects name is a synonym
            // or an actual table name
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
                ResultSet rs = null;
                try {
                    // If CMOBJECTS.CMID is not found as a table column, the lookup is repeated
                    // with synonyms included. Success sets includeSynonymsWithOracleConnection_
                    // for later schema reads, and synonym lookup is then switched off again.
                    DatabaseMetaData dbInfo = con.getMetaData();
                    rs = dbInfo.getColumns(null, CMDbConnection.getDbmsInfo().getDbSchema(), "CMOBJECTS", "CMID");
                    if (!rs.next()) {
                        CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
                        ((OracleConnection)con).setIncludeSynonyms(true);
                        dbInfo = con.getMetaData();
                        rs = dbInfo.getColumns(null, CMDbConnection.getDbmsInfo().getDbSchema(), "CMOBJECTS", "CMID");
                        if (rs.next()) {
                            includeSynonymsWithOracleConnection_ = true;
                        }
                        ((OracleConnection)con).setIncludeSynonyms(false);
                    }
                } catch (SQLException ignore) { // ignore the exceptions;
                } finally {
                    CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
                }
            }
    
            int maxConnections = con.getMetaData().getMaxConnections();
            // JDBC reports 0 when there is no limit or the limit is unknown, and the pool receives
            // that value unchanged, together with the possibly null local URL.
            connectionPool_ = new CMDbConnectionPool(connectParms, maxConnections, thisCMURI);
        } catch (SQLException e) {
            // SQL states starting with 08 are reported as CMStoreNotAvailable, which tells the
            // caller the store is unreachable rather than misconfigured.
            String sSQLState = e.getSQLState();
            if (null != sSQLState && sSQLState.length() >= 2
                && sSQLState.substring(0, 2).compareTo("08") == 0) {
                throw new CMStoreNotAvailable(e);
            }
            if (dbType.equalsIgnoreCase("Microsoft"))
            {
                int vendorCode = e.getErrorCode();
                // This vendor code gets cmSqlServerWinAuthError as the cause inside cmNoCSConnect.
                if(vendorCode == 18452)
                {
                    CMConfigurationException newExc = new CMConfigurationException(e,"cmSqlServerWinAuthError");
                    throw new CMConfigurationException(newExc,"cmNoCSConnect",
                        new CMException.Parm[] {new CMException.Parm("Connect",connectParms.getConnectionURL()),
                                                new CMException.Parm("AdvProp",connectParms.getConnectionAdvancedParameters()),
                                                new CMException.Parm("ConnectError",e.getMessage())});
                }
            }
            if (dbType.equalsIgnoreCase("Derby")) {
                // A Derby URL pointing at localhost:1527 gets the Derby-specific connect message.
                if (connectParms.getConnectionURL().contains("localhost:1527")) {
                    throw new CMConfigurationException(e, "cmNoCSConnectDerby", 
                        new CMException.Parm[] {
                            new CMException.Parm("Connect", connectParms.getConnectionURL()),
                            new CMException.Parm("ConnectError", e.getMessage())});
                }
            }
            throw new CMConfigurationException(e, "cmNoCSConnect", new CMException.Parm[] {
                new CMException.Parm("Connect", connectParms.getConnectionURL()), 
                new CMException.Parm("AdvProp", connectParms.getConnectionAdvancedParameters()),
                new CMException.Parm("ConnectError", e.getMessage()) });
        } catch (Exception ex) {
            // Any other failure, such as one from the metadata or pool setup, closes the
            // connection before it is reported.
            if (con != null) {
                try {
                    con.close();
                } catch (Exception exc) {
                }
            }
            throw new CMConfigurationException(ex, "cmNoCSConnect", new CMException.Parm[] {
                new CMException.Parm("Connect", connectParms.getConnectionURL()), 
                new CMException.Parm("AdvProp", connectParms.getConnectionAdvancedParameters()),
                new CMException.Parm("ConnectError", ex.getMessage()) });
        }
        // Runs after the connection is established, so a wrong Sybase database is reported as
        // cmNoCSConnect.
        if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
            throwIfSybaseDbDoesNotMatchConfig(config, connectParms);
        }
        Statement stmt = null;
        try {
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) {
                // Check NOCOUNT
                String sql = "select @@OPTIONS";
                stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("select @@OPTIONS");
                if (rs.next()) {
                    int optionValue = rs.getInt(1);
                    if ((optionValue & 0x200) != 0) {    // 0x200 - bit index for NOCOUNT in @@OPTIONS
                        throw new CMConfigurationException("cmUnsupportedDBOption", new CMException.Parm("Option", "NOCOUNT"));
                    }
                }
            }
        } catch (SQLException ex1) {
            // A failure of the option query itself is ignored, and the connection is returned.
            return con;
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
        return con;
    }

    /**
     * Checks if the Sybase database logged in to is the same as the configured
     * database name; if not, throws a CMConfigurationException.
     * The check is skipped when the databaseType system property is set.
     * @param config
     * @param connectParms 
     * @throws CMConfigurationException
     */
    private static void throwIfSybaseDbDoesNotMatchConfig(IConfiguration config,
            ICMDbConnectionParameters connectParms)
            throws CMConfigurationException {
        // The error message is localized to the server locale and passed on as the connect error.
        if (System.getProperty("com.norbevia.cm.server.configuration.databaseType") != null) {
            return;
        }
        String desiredDB = config.getDatabaseProp("databaseName");
        if (!desiredDB.equals(CMDbConnection.getDbmsInfo().getDbName())) {
            Locale locale = getConfig().getServerLocale().toLocale();
            String sybaseConfigError = CMError.getMessage("cmSybaseIncorrectDB", null, locale);
            throw new CMConfigurationException("cmNoCSConnect",
                new CMException.Parm[] {
                    new CMException.Parm("Connect", connectParms.getConnectionURL()),
                    new CMException.Parm("AdvProp", connectParms.getConnectionAdvancedParameters()),
                    new CMException.Parm("ConnectError", sybaseConfigError)});
        }
    }
 
    public static Connection getInitialConnectionWithRetry(ICMDbConnectionParameters cp)
        throws SQLException, CAMCryptoException {
    // Tries up to getMaxConnectionAttempts times. A connection problem, as judged by
    // isConnectionProblem, is logged and followed by a pause, while any other SQL error and the
    // final failure are thrown. For example, with 3 attempts and 5 seconds, two failed attempts
    // cost about 10 seconds before the third failure is thrown. An interrupt during the pause
    // restores the interrupt flag and moves on to the next attempt.
    int maxNumberOfAttempts = cp.getMaxConnectionAttempts();
    int secondsBetweenRetries =  cp.getSecondsBetweenConnectionAttempts();

        Connection con = null;
        boolean connectionEstablished = false;
        int numberOfConnectionAttempts = 0;

    while ((connectionEstablished == false) &&
               (numberOfConnectionAttempts < maxNumberOfAttempts)) {
            numberOfConnectionAttempts++;
            try {
                con = getJDBCConnection(cp);
            if (con != null) connectionEstablished = true;
            } catch (SQLException ex) {
            if (numberOfConnectionAttempts >= maxNumberOfAttempts) throw ex;
                if (isConnectionProblem(ex)) {
                CMIndications.logException(new CMStoreNotAvailable(ex));
                    try {
                        Thread.sleep(secondsBetweenRetries * 1000);    // set sleep time in seconds between each retry
                    } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // re-interrupt the thread
                }
            } else {
                throw ex;
            }
            }
        }
        return con;
    }

    /**
     * SQL states that start with 08, or equal JZ006 ignoring case, count as connection problems.
     * Only when no SQL state is set does the vendor code -4499 count.
     */
    private static boolean isConnectionProblem(SQLException ex) {
        boolean connectProblem = false;
        String sqlState = ex.getSQLState();
        int sqlCode = ex.getErrorCode();
        if (sqlState != null) {
        if (sqlState.startsWith("08")
            || sqlState.equalsIgnoreCase("JZ006")) {
                connectProblem = true;
            }    
        } else if (sqlCode == -4499) {
            connectProblem = true;
        }
        return connectProblem;
    }

    private static Connection getJDBCConnection(ICMDbConnectionParameters cp)
        throws CAMCryptoException, SQLException {
        return CMDriverManager.getConnection(cp);
    }

    /**
     * A null connection is ignored, and close failures are swallowed.
     */
    public static synchronized void closeInitialConnection(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (Exception exc) {
        }
    }
    }

    /**
     * The first start-up phase. It returns null when it already ran, so a second call yields no
     * connection. Otherwise it connects, optionally runs a clean script, refuses to continue over
     * a half-created database, and verifies and locks an empty database or upgrades the lock
     * tables of an existing one. It then registers the advanced-settings observer and returns the
     * connection to the caller.
     */
    public static synchronized Connection initContentIndependentBeforeLock()
            throws CMConfigurationException, CMStoreNotAvailable, CMException {

        Connection con = null;

        if (initedContentIndependentBeforeLock_) {
            return con;
        }

        con = getInitialConnection();

        // If specified, force the clean script to be run at this point.
        // Errors in it are ignored.
        String cleanScript = System.getProperty("com.norbevia.cm.dbClean");
        // An empty property value selects the default dbClean script. Its errors are ignored, and
        // no steps are recorded.
        if (cleanScript != null) {
            if (cleanScript.length() == 0)
                cleanScript = "dbClean";
            File scriptFile = getScriptManager().getScriptFile(cleanScript, CMDbConnection.getDbmsInfo());
            executeScript(con, scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", true, false, null);
        }

        // check if database creation had failed before
        if (hasDatabaseCreationFailedPreviously(con)) {
            // The configuration is verified first, so an unsupported database is reported before
            // the incomplete-initialization error.
            verifyDBConfigurationIsSupported(con);
            throw new CMConfigurationException(new CMException("cmErrIncompleteDbInit"), "cmErrInitContentStore");
        }
        // Kept for the later phases, which create the schema only when this is true.
        bDatabaseEmpty_ = isDatabaseEmpty(con);

        if (bDatabaseEmpty_) {
            verifyDBConfigurationIsSupported(con);
            // Insert the CMLock record
            File scriptFile = getScriptManager().getScriptFile("dbInitLock", CMDbConnection.getDbmsInfo());
            executeScript(con, scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, false, null);
        } else {
            checkCMLOCK(con);
        }
        try {
            // Runs a lock consistency check through a wrapped connection, ignoring its SQL errors.
            CMDbStoreMultipleCMsUtil.getInstance().checkCMLockConsistency(new CMDbConnection(con, true));
        } catch (SQLException e) {
            // ignore
        }
        // register the observer before any execution of advanced settings happen
        AdvancedSettings.addObserver(new CMDbStoreFactoryObserver());
        initedContentIndependentBeforeLock_ = true;
        // Reset so the later phases start from state 0.
        dbInitializationState_ = 0;

        return con;
    }

    /**
     * Verifies the database configuration on a fresh connection, then closes the connection and
     * the pool. Verification failures propagate after this cleanup.
     */
    public static synchronized boolean configTestDBConnection() throws CMConfigurationException, CMStoreNotAvailable, CMException {
        Connection con = getInitialConnection();
        if (con == null) {
            return false;
        }
        try {
            verifyDBConfigurationIsSupported(con);
        }
        finally {
            closeInitialConnection(con);
            releaseForService();
        }
        return true;
    }

    /**
     * The configuration tool's checks run in a process of their own: they release an embedded
     * database, which admits one process, so the service the tool starts next can open it.
     */
    private static void releaseForService() {
        if (connectionPool_ != null)
            terminate();
    }

    /**
     * The connection is returned open, and closeInitialConnection closes it.
     */
    public static synchronized Connection configTestGetConnection() throws CMConfigurationException, CMStoreNotAvailable, CMException {
        return getInitialConnection();
    }

    /**
     * Returns false for an empty database. Otherwise it loads the stored version and compares
     * major versions. The connection and the pool are released in finally, whatever the outcome.
     */
    public static synchronized boolean configDbUpgradeRequired() throws CMConfigurationException, CMStoreNotAvailable, CMException {
        Connection con = null;
        try {
            con = getInitialConnection();
            if (con == null) {
                throw new CMConfigurationException("cmErrInitContentStore");
            }
            if (isDatabaseEmpty(con)) {
                return false;
            }
            // need to call this explicitly to get the version number
            loadSysProps(con);
            return databaseRequiresMajorUpgrade();
        }
        finally {
            closeInitialConnection(con);
            releaseForService();
        }
    }

    /**
     * The second start-up phase. It needs the pool that getInitialConnection created. On an empty
     * database it runs dbInitMeta with step records, then loads the system properties and sets up
     * JDBC logging. The admin connection returns to the pool even on failure, and the phase is
     * marked done only on success.
     */
    public static synchronized void initContentIndependentAfterLock(CMStoreConnectionProblemReporter connectionProblemReporter)
            throws CMConfigurationException, CMStoreNotAvailable {
        if (initedContentIndependentAfterLock_)
            return;

        // The reporter is attached before the first pooled connection is taken.
        connectionPool_.setProblemReporter(connectionProblemReporter);

        CMDbConnection con = null;
        try {
            con = getAdminConnection();

            dbInitializationState_ = 0;

            if (bDatabaseEmpty_) {
                File scriptFile = getScriptManager().getScriptFile("dbInitMeta", CMDbConnection.getDbmsInfo());
                executeScript(con.getConnection(), scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, true, null);
            }

            // Load the sys prop parms from the hidden DB
            storeDir_ = null;
            loadSysProps(con.getConnection());
            setupJDBCLogging();
            
        } finally {
            if (con != null) {
                try {
                    releaseConnection(con);
                } catch (Exception ignore) {
                }
            }
        }
        initedContentIndependentAfterLock_ = true;
    }

    // When readOnly is true (standby mode) an upgrade is refused and
    // metadata is not written to the content store.
    public static synchronized void initContentDependent(boolean readOnly)
            throws CMConfigurationException, CMStoreNotAvailable, CMException {
        // The third start-up phase: it creates or upgrades the schema, loads metadata into the
        // database and into memory, and sets up the caches. A read-only instance refuses any
        // needed upgrade and writes no metadata. The phase is marked done only when everything
        // succeeded, and the admin connection always returns to the pool.
        if (initedContentDependent_)
            return;
        // get a connection from the connection pool to do the
        // metadata lookups
        CMDbConnection con = null;
        try {
            con = getAdminConnection();
            CMException.Parm dbSchemaVersionParm = new CMException.Parm("SchemaVersion", DB_VERSION);

            dbInitializationState_ = 0;

            if (bDatabaseEmpty_) {
                CMException.Parm[] parms = {dbSchemaVersionParm};
                CMIndications.Audit_Message_FreeFormText( "cmCreateCSTables", parms,
                     50000, "StartService", "ContentManagerService", "", "Info", null );         
                // Runs the creation script and, unless read-only, writes metadata and locales. It
                // sets state 1.
                initDatabaseContentDependent(con, readOnly);
            }
    
            // load system properties
            storeDir_ = null;
            // The properties are reloaded so that the version and steps written by any creation
            // script are seen before the upgrade check.
            loadSysProps(con.getConnection());
    
            // Also sets versionBeforeUpgrade_, which the history repair and the root handling
            // below read.
            if (databaseRequiresUpgrade()) {
                if (readOnly) {
                    String cmURI = null;
                    try {
                        // The running store name is used only in the message. Failing to get it is
                        // logged, and the URL parameter is then null.
                        cmURI = getStore().getRunningContentStoreName();
                    }
                    catch (CMException ex) {
                        CMIndications.logException(new CMException(ex, "cmErrInitContentStore"));
                    }
                    
                    // an upgrade in standby mode must not have any effect on the database
                    throw new CMConfigurationException( "cmCannotUpgradeInStandByMode", new CMException.Parm( "URL", cmURI));
                    
                }
                // unsupported database configurations must not be upgraded
                verifyDBConfigurationIsSupported(con.getConnection());

                // The consistency pass runs only for a fresh upgrade, not when resuming recorded
                // steps. makeConsistentHistory runs only for stored versions inside the
                // DB_INCONSISTENTHISTORY range. Everything here is best effort: any throwable is
                // ignored, and the upgrade proceeds even if the check found problems.
                if (!hasPreviousUpgradeSteps()) {
                    try {
                    if (versionBeforeUpgrade_ >= DB_INCONSISTENTHISTORY_START_VERSION && versionBeforeUpgrade_ <= DB_INCONSISTENTHISTORY_END_VERSION) {
                            makeConsistentHistory(con);
                    }
                    CMIndications.CMTrace("cmCheckingCSConsistency");
                    checkConsistencyBeforeUpgrade(con);
                    } catch (Throwable ex) {
                        // ignore
                    }
                }

                CMIndications.CMTrace("cmUpgradeCSTables", dbSchemaVersionParm);
            
                // A major upgrade is audited under the operation Upgrade, a minor one under
                // UpgradeDetails.
                boolean requireMajorUpgrade = databaseRequiresMajorUpgrade();
                String ipfOp = "UpgradeDetails";
                if (requireMajorUpgrade) {
                    ipfOp = "Upgrade";
                }
                CMIndications.Audit_Message_FreeFormText( "cmDBSchemaUpgradeStart", null,
                     50000, ipfOp, "ContentManagerService", "", "Info", null );
                // upgradeDatabase also reloads the class metadata and sets state 2, unless the
                // database was created in this start-up.
                upgradeDatabase(con);
                CMIndications.Audit_Message_FreeFormText( "cmDBSchemaUpgradeEnd", null,
                     50000, ipfOp, "ContentManagerService", "", "Info", null );
            }
    
            // The metadata is rewritten on every writable start, not only after creation or
            // upgrade.
            if (!readOnly) {
                // load the CM metadata into the database
                loadCMMetadataIntoDb(con);
                // apply the per-tenant name uniqueness setting
                initNameUniquenessScope(con);
            }    
            // Load the classes table into memory
            loadMetadata(con);
            // Replaces any earlier registry, and getStore passes the new one to new stores.
            createTenantRegistry();

            // Must load metadata before initializing cache.
            CMDbStorePrepStmtCache.init(con);

            // mandatory objects (like ROOT entry)
            if (dbInitializationState_ == 1) {
                // the root object is created by a deferred action
                try {
                // On a newly created database the root is added by createRootObject through a
                // deferred action in the PRECACHEINITACTIONS group. A failed method lookup
                // surfaces as CMRuntimeException.
                CMDeferredInitActionUtils.addDeferredAction(new CMMethodInvoker(null,CMDbStoreFactory.class.getDeclaredMethod("createRootObject"), null), "PRECACHEINITACTIONS", null);
                } catch (NoSuchMethodException ex) {
                    throw new CMRuntimeException(ex);
                }
            } else if (versionBeforeUpgrade_ <= 0.27000001072883606) {
                upgradeRootObject(con);
            }

            // setup jdbc logging
            setupJDBCLogging();

            // Both caches take their limits from advanced settings and follow later changes
            // through observers.
            policyCache_ = setupCMObjectCache("policyCache", AdvancedSettings.POLICYCACHESIZE, 
                    AdvancedSettings.POLICYCACHEMAXBYTES);
            userCapabilityPoliciesCache_ = setupCMObjectCache("userCapabilityPoliciesCache", 
                    AdvancedSettings.USERCAPABILITYPOLICIESCACHESIZE, AdvancedSettings.USERCAPABILITYPOLICIESCACHEMAXBYTES);
            //Create cache for temporary file manager
            setupTempFileCache();
            
        } finally {
            if (con != null) {
                try {
                    releaseConnection(con);
                } catch (Exception ignore) {
                }
            }
        }
        initedContentDependent_ = true;

    }


    /**
     * The value true stores 1 as a system property and falls through to enable the setting. The
     * value 1 only enables it. Any other value, or no value, changes nothing.
     */
    private static void initNameUniquenessScope(CMDbConnection con) throws CMException {
        String propValue = getConfig().getConfigAdvancedProp("CM_PER_TENANT_NAME_UNIQUENESS");
        if (propValue == null) return; //Nothing to do
        switch (propValue) {
        case "true":
            // persist the setting, then enable it
            CMDbStoreSysProperties.setProperty(con, "CM_PER_TENANT_NAME_UNIQUENESS", "1");
        case "1":
            getConfig().enablePerTenantNameUniqueness();
            break;
        }
    }

    /**
     * A non-empty CMJDBCLogFile property routes the driver manager's log to that file with
     * auto-flush. FileOutputStream truncates the file on each call, and failures are only printed
     * to standard output.
     */
    private static void setupJDBCLogging() {
        String jdbcLogFile = getConfig().getInternalProp(PARM_JDBCLOGFILE);
        if (jdbcLogFile != null && jdbcLogFile.length() > 0) {
            try {
                DriverManager.setLogWriter(new PrintWriter(new PrintStream(new FileOutputStream(jdbcLogFile)), true));
            } catch (Exception ex) {
                // log failed on startup to configure JDBC logging so put this message out directly
                System.out.println("Failed to configure a jdbc log writer, no logging will be done: " + ex.getMessage());
            }
        }
    }

    /**
     * Both caches exist only after initContentDependent.
     */
    public static void clearCache() {
        policyCache_.clear();
        userCapabilityPoliciesCache_.clear();
    }

    /**
     * Builds a named cache sized by the two settings, weighing a byte array by its length and
     * anything else as 0, and registers an observer so that later setting changes resize it. A
     * null name gives no cache. For example, a cached policy of 2048 bytes counts 2048 toward the
     * byte limit.
     */
    private static <K,V> CMObjectCache<K,V> setupCMObjectCache(String name, CMInt advSize, CMInt advMaxBytes) {
        if (name == null)
            return null;
        
        int size = advSize.intValue();
        int maxBytes = advMaxBytes.intValue();
        
        CMObjectCache<K,V> cache = CMCacheFactory.createCache(name, 0, size, maxBytes, 
                new CMCacheEntryScale() {
                    @Override
                    public long weigh(Object obj) {
                        if (obj instanceof byte[])
                            return ((byte[]) obj).length;
                        else
                            return 0;
                    }
        });
        registerAsObserver(cache, advSize, advMaxBytes);
        return cache;
    }
    
    /**
     * The local observer class captures the cache and the two setting holders. On each settings
     * update it rereads their values and changes only the limits that differ from the cache's
     * current ones.
     */
    private static <K,V> void registerAsObserver(final CMObjectCache<K,V> objCache, final CMInt advMaxSize, final CMInt advMaxBytes) {
        class MyObserver implements AdvancedSettingsObserver {
            public MyObserver(CMObjectCache<K,V> objCache, CMInt advMaxSize, CMInt advMaxBytes) {
                this.objCache = objCache; 
                this.advMaxSize = advMaxSize;
                this.advMaxBytes = advMaxBytes;
            }

            @Override
            public void updateSettings() {
                // The item limit is compared as an int, and the byte limit against the cache's
                // long value.
                int curMax = objCache.getMaxSize();
                long curMaxBytes = objCache.getMaxBytes();
                
                // if current max # of items != max # of items in advanced settings, change max # dynamically.
                if (advMaxSize.intValue() != curMax)
                    objCache.setMaxSize(advMaxSize.intValue());
                
                // if current max # of bytes != max # of bytes in advanced settings, change max # dynamically.
                if (advMaxBytes.intValue() != curMaxBytes)
                    objCache.setMaxBytes(advMaxBytes.intValue());
            }
            
            private final CMObjectCache<K,V> objCache;
            private final CMInt advMaxSize;
            private final CMInt advMaxBytes;
        }
        
        AdvancedSettings.addObserver(new MyObserver(objCache, advMaxSize, advMaxBytes));
    }

    /**
     * Replaces any earlier temp-file cache. The size setting is passed as its holder, and the
     * timeout as its current int value.
     */
    private static void setupTempFileCache() {
        tempfileCache_ = new CMTempFileLRUCache(CMTempFileFactory.getInstance(), AdvancedSettings.DATACACHEMAXK, AdvancedSettings.TEMPFILETIMEOUT.intValue());
    }
    
    /**
     * Hands out a pooled connection, which the caller must return with releaseConnection.
     */
    public static CMDbConnection getConnection() throws CMStoreNotAvailable {
        if (connectionPool_ == null) {
            // This should never happen
            throw new IllegalStateException("no pool");
        }
        return connectionPool_.get();
    }

    /**
     * Uses the pool's administration path, as the start-up phases do. The connection is returned
     * with releaseConnection as well.
     */
    public static CMDbConnection getAdminConnection() throws CMStoreNotAvailable {
        if (connectionPool_ == null) {
            // This should never happen
            throw new IllegalStateException("no pool");
        }
        return connectionPool_.getForAdministration();
    }

    public static void releaseConnection(CMDbConnection x) {
        if (connectionPool_ == null) {
            // This should never happen
            throw new IllegalStateException("no pool");
        }

        connectionPool_.release(x);
    }

    /**
     * Changed only through SetUseCache, and false until then.
     */
    public static boolean useCache() {
        return useCache_;
    }

    public static void SetUseCache(boolean use) {
        useCache_ = use;
    }

    // Runs the lock table upgrade scripts needed by older database versions
    private static void checkCMLOCK(Connection con) {
        // Reads the stored version directly, then runs the lock and capacity upgrade scripts whose
        // version ranges contain it. Any read failure leaves the version at 0.0, so no script
        // runs, and script failures are ignored. The ranges overlap, so one database can run
        // several: a stored 0.9975 gets dbUpgradeCapacity1 and dbUpgradeCapacity8_3, while
        // anything below about 0.9965 gets dbUpgradeLock and dbUpgradeCapacity.
        double versionInDB = 0.0;
        Statement stmtUpgrade = null;
        ResultSet rs = null;
        try {
            if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 ) {
                con.setAutoCommit(false);
            }
            stmtUpgrade = con.createStatement();
            // case-sensitive databases compare against the upper-case CI_ column
            if ( CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive() ) {
                rs = stmtUpgrade.executeQuery("select PROPVALUE from CMSYSPROPS where CI_PROPNAME=upper('CMStoreVersion')");    
            } else {
                rs = stmtUpgrade.executeQuery("select PROPVALUE from CMSYSPROPS where PROPNAME='CMStoreVersion'");    
            }
            if (rs.next()) {
                Reader dbVersionReader = rs.getCharacterStream(1);
                // The value is read as a character stream and parsed. A non-numeric value is
                // caught below and leaves the version at 0.0.
                String dbVersion = CMStreamUtils.readReaderIntoString(dbVersionReader);
                versionInDB = Double.parseDouble(dbVersion);
            }    
        }catch(SQLException e){
        }catch(Exception e){
        }
        finally{
            if(rs!=null){
                try {
                    rs.close();
                    rs = null;
            }catch(SQLException e){
                }
            }
            if(stmtUpgrade != null){
                try {
                    stmtUpgrade.close();
                    stmtUpgrade = null;
            }catch(SQLException e){
                }
            }
            // On DB2 the read ran with auto-commit off. It is committed, and auto-commit switched
            // back on, whether or not the read worked.
            if ( con != null && CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2 ) {
                try {
                    con.commit();
                    con.setAutoCommit(true);
                }
                catch(SQLException e) {

                }
                
            }
        }
        if ( versionInDB > 0.0 && versionInDB < 0.9965000152587891 ) {
            try {
                File scriptFile = getScriptManager().getScriptFile("dbUpgradeLock", CMDbConnection.getDbmsInfo());
                executeScript(con, scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, false, null);
            } catch (Exception ex) {
               // ignore
            }
        }
        
        if ( versionInDB > 0.0 &&  versionInDB < 0.9969000220298767 ) {
            try {
       
                File scriptFile = getScriptManager().getScriptFile("dbUpgradeCapacity", CMDbConnection.getDbmsInfo());
                    executeScript(con, scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, false, null);
            } catch (Exception ex) {
               // ignore
            }
        }

        if ( versionInDB >= 0.9969000220298767 && versionInDB < 0.9981 ) {
            try {
                File scriptFile = getScriptManager().getScriptFile("dbUpgradeCapacity1", CMDbConnection.getDbmsInfo());
                    executeScript(con, scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, false, null);
            } catch (Exception ex) {
               // ignore
            }
        }

        if ( versionInDB >= 0.9969000220298767 && versionInDB < 4.0063 ) {
            try {
                   File scriptFile = getScriptManager().getScriptFile("dbUpgradeCapacity8_3", CMDbConnection.getDbmsInfo());
                    executeScript(con, scriptFile, "com.norbevia.cm.dbstore.CMDbStoreUpgrade", false, false, null);
            } catch (Exception ex) {
           // ignore
                }
        }

    }

    // Closes the pool and shuts down an embedded Derby database
    public static synchronized void terminate() {
        // Closes the pool and, for embedded Derby, requests a shutdown through a connection URL
        // ending in shutdown=true. The SQLException that comes back is expected and ignored.
        // connectionPool_ must be set.
        connectionPool_.close();
         // shutdown derby db
         if (CMDbConnection.getDbmsInfo().getIsEmdeddedDerbyCS()) {
            try {
                String dbShutdownStr = "jdbc:derby:" + CMDbConnection.getDbmsInfo().getDbName() + ";shutdown=true";
                CMDriverManager.getConnection(dbShutdownStr);
            } catch (SQLException ex) {
                // already shutdown OK
        }
    }
    }

    @Override
    protected void finalize() throws Throwable {
        terminate();
    }

    /**
     * Loads the table and column metadata of the database schema
     * @param con
     * @throws SQLException
     */
    private static void loadSchemaTablesAndColumnsFromDB(Connection con)  
        throws SQLException{
        // Rebuilds the whole table and column map from one JDBC getColumns call over the
        // configured schema. Names are upper-cased where the DBMS stores them in lower case, so
        // lookups use upper case. On Oracle, synonyms are included only while the column list is
        // fetched, and Sybase commits first. schemaMayHaveChanged_ is reset only after a complete
        // read.
        ResultSet columnRS = null;
        // columns = {[columnName, {[{propertyName,propertyValue}]}]}
        // columnProps = [{propertyName,propertyValue}]
        HashMap<String, HashMap<String, Object>> columns = null;
        HashMap<String, Object> columnProps = null;
        boolean toUpperCase = CMDbConnection.getDbmsInfo().getNamesAreInLowerCase();

        // clean up the schema information
        schemaTablesAndColumns_ = null;
        try {
            // Oracle: temporarily include synonyms in this session
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && includeSynonymsWithOracleConnection_) {
                ((OracleConnection)con).setIncludeSynonyms(true);
            }
            // commit any uncommitted transaction first
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
                con.commit();
            }
            DatabaseMetaData dbInfo = con.getMetaData();
            // All tables and columns of the schema are fetched in one call, with % as the wildcard
            // for both.
            columnRS = dbInfo.getColumns(null, CMDbConnection.getDbmsInfo().getDbSchema(), "%", "%");
            
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && includeSynonymsWithOracleConnection_) {
                ((OracleConnection)con).setIncludeSynonyms(false);
            }
            while (columnRS.next()) {
                /*
                 * Getting information about the column
                 *  3. TABLE_NAME String => table name
                 *  4. COLUMN_NAME String => column name
                 *  5. DATA_TYPE int => SQL type from java.sql.Types
                 *  6. TYPE_NAME String => Data source dependent type name
                 *  7. COLUMN_SIZE int => column size
                 *  9. DECIMAL_DIGITS int => the number of fractional digits
                 * 11. NULLABLE int => is NULL allowed
                 */
                String dbTableName = columnRS.getString(3);
                if (dbTableName != null && dbTableName.length() > 0) {
                    if (toUpperCase) {
                       dbTableName = dbTableName.toUpperCase(Locale.ENGLISH);
                    }

                    // The map is created at the first column row, so a schema without columns
                    // leaves it null, and every later lookup reloads it.
                    if (schemaTablesAndColumns_ == null) {
                        schemaTablesAndColumns_ = new HashMap<String, HashMap<String, HashMap<String, Object>>>();
                    }

                    columns = null;
                    columns = schemaTablesAndColumns_.get(dbTableName);
                    if (columns == null) {
                        columns = new HashMap<String, HashMap<String, Object>>();
                        schemaTablesAndColumns_.put(dbTableName, columns);
                    }
                    String dbColumnName = columnRS.getString(4);
                    if (dbColumnName != null && dbColumnName.length() > 0) {
                        
                        if (toUpperCase) {
                           dbColumnName = dbColumnName.toUpperCase(Locale.ENGLISH);
                        }

                        columnProps = null;
                        columnProps = columns.get(dbColumnName);
                        if (columnProps == null) {
                            columnProps = new HashMap<String, Object>();
                            columns.put(dbColumnName, columnProps);
                        }
                        // Numeric attributes are stored as BigDecimal, except NULLABLE, which is
                        // stored as an Integer.
                        columnProps.put("DATA_TYPE", new BigDecimal(columnRS.getInt(5)));
                        columnProps.put("TYPE_NAME", columnRS.getString(6));
                        columnProps.put("COLUMN_SIZE", new BigDecimal(columnRS.getInt(7)));
                        columnProps.put("DECIMAL_DIGITS", new BigDecimal(columnRS.getInt(9)));
                        columnProps.put("NULLABLE", columnRS.getInt(11));
                    } 
                } 
            }
        } finally {
            CMDbStoreUtil.safeCloseStatementViaResultSet(columnRS);
        }
        schemaMayHaveChanged_ = false;
    }

    /**
     * Returns the array of column names of the given table name  
     * @param table
     * @param con
     * @return colNames
     * @throws SQLException
     */
    public static String[] getColumnNamesOfTable(String table, Connection con)
            throws SQLException {
        // Returns null for an unknown table or for one without columns. The table name must match
        // the stored case, and the names come in the map's iteration order, not the table's column
        // order.
        HashMap<String, HashMap<String, Object>> columns = null;
        String[] colNames = null;

        checkAndLoadSchemaIfChanged(con);
        if (schemaTablesAndColumns_ != null) {
            columns = schemaTablesAndColumns_.get(table);
            if (columns != null && !columns.isEmpty()) {
                colNames = new String[columns.size()];
                columns.keySet().toArray(colNames);
            }
        }
        return colNames;
    }

    /**
     * Returns the properties of the given column name. It is used to check the data
     * type, etc of the column.
     * @param table
     * @param column
     * @param con
     * @return colProps
     * @throws SQLException
     */
    public static HashMap<String, Object> getColumnProperties(String table, String column, Connection con)
            throws SQLException {
        // Returns the attribute map filled by loadSchemaTablesAndColumnsFromDB, or null when the
        // table or the column is unknown. The map held in the cache is returned, not a copy.
        HashMap<String, HashMap<String, Object>> columns = null;
        HashMap<String, Object> colProps = null;
        
        checkAndLoadSchemaIfChanged(con);
        if (schemaTablesAndColumns_ != null) {
            columns = schemaTablesAndColumns_.get(table);
            if (columns != null && !columns.isEmpty()) {
                colProps = columns.get(column);
            }
        }
        return colProps;
    }

    /**
     * Synchronized so that concurrent lookups reload the schema only once after a script run.
     */
    private static synchronized void checkAndLoadSchemaIfChanged(Connection con)
    throws SQLException {
        if (schemaMayHaveChanged_ || schemaTablesAndColumns_ == null) {
            loadSchemaTablesAndColumnsFromDB(con);
        }
    }

    public static HashMap<String, HashMap<String, Object>> getTableColumnProperties(String table,Connection con)
    throws SQLException {
        
        // Returns the cached column map of the table, or null.
        HashMap<String, HashMap<String, Object>> columns = null;
        checkAndLoadSchemaIfChanged(con);
        
        if (schemaTablesAndColumns_ != null) {
            columns = schemaTablesAndColumns_.get(table);
        }
        return columns;
    }

    // checks that the SORTCOLLATION advanced setting is supported by the database
    public static void verifyDBAdvancedSettingsSupported() {
        // Checks only Oracle and SQL Server, and only when SORTCOLLATION is set. A probe query
        // sorts CMSYSPROPS with the setting. The rejection codes of each DBMS log
        // cmInvalidValueForAdvancedSetting and clear the setting, while an unavailable store, or
        // any other SQL error, leaves it unchanged.
        if (AdvancedSettings.SORTCOLLATION.trim().length() > 0 
             && (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE
             || CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER)) {
            String NLSParameter = AdvancedSettings.SORTCOLLATION.trim();
            String selectStmt = "select PROPNAME from CMSYSPROPS order by ";
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE) {
                // For example, a setting X gives order by NLSSORT(PROPNAME,'NLS_SORT=X') on Oracle
                // and order by PROPNAME COLLATE X on SQL Server.
                selectStmt += "NLSSORT(PROPNAME,'NLS_SORT=" + NLSParameter + "')";
            } else {
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER) {
                    selectStmt += "PROPNAME COLLATE " + NLSParameter;
                }
            }
            CMDbConnection dbCon = null;
            Statement stmt = null;
            try {
                dbCon = getConnection();
                if (dbCon != null){
                    stmt = dbCon.createStatement();
                    if (stmt != null) {
                        stmt.executeQuery(selectStmt);
                    }
                }
            } catch (CMStoreNotAvailable exSTore) {
                // if connection not ready
            } catch (SQLException ex) {
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE && ex.getErrorCode() == 12702 || 
                    CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER && ex.getErrorCode() == 448) {
                    // reset, the setting is invalid.
                    CMIndications.logException(new CMException("cmInvalidValueForAdvancedSetting", 
                        new CMException.Parm("name", "CM.SORTCOLLATION"), 
                            new CMException.Parm("value", AdvancedSettings.SORTCOLLATION)));    
                    AdvancedSettings.SORTCOLLATION = "";
                }
            } finally {
                try {
                    if (dbCon != null) {
                        releaseConnection(dbCon);
                    }
                }
                catch (Exception ignore) { 
                 // ignore exception
                }
            }
        }
    }
       
    /**
     * An in-place bubble sort by from-version, then by step number. For example, the steps
     * (7.7002, 3), (7.7001, 5) and (7.7002, 1) end up as (7.7001, 5), (7.7002, 1) and (7.7002, 3).
     * Steps with equal keys keep their order.
     */
    private static void sortScriptSteps(List<CMScriptStep> scriptSteps) {
        int count = scriptSteps.size();
        for (int i = 1; i < count; i++) {
            for (int j = 0; j < count - i; j++) {
                CMScriptStep scriptStep1 = scriptSteps.get(j); 
                CMScriptStep scriptStep2 = scriptSteps.get(j+1); 
                if (scriptStep1.fromVersionNumber_ > scriptStep2.fromVersionNumber_ || 
                    (scriptStep1.fromVersionNumber_ == scriptStep2.fromVersionNumber_ &&
                            scriptStep1.stepNumber_ > scriptStep2.stepNumber_)) {
                    scriptSteps.set(j, scriptStep2);
                    scriptSteps.set(j+1, scriptStep1);
                }
            }
        }
    }
    
    /**
     * Audits the start and the end of a consistency check. An inconsistency is audited with its
     * details and the path of the dbMakeConsistent script, or an empty path when that script
     * cannot be located, and false is returned. An inconsistency changes nothing and throws
     * nothing.
     */
    private static boolean checkConsistencyBeforeUpgrade(CMDbConnection con) throws CMConfigurationException {
        boolean bConsistent = true;
        CMDbStoreConsistency consistencyChecker = new CMDbStoreConsistency(con);
        //Audit
        CMIndications.Audit_Message_FreeFormText("cmConsistencyCheckStart", 
            null, 
            50000, 
            "Upgrade", 
            "ContentManagerService", 
            "", 
            "Info",  
            null);

        CMException inconsistency = consistencyChecker.checkConsistency();
        if (inconsistency != null) {
            bConsistent = false;
            // report the script that can fix the inconsistency, if there is one
            File makeConsistent = null;
            try {
                makeConsistent =getScriptManager().getScriptFile("dbMakeConsistent", CMDbConnection.getDbmsInfo());
            } catch (Exception ex) {
            }
            String makeConsistentScriptName = makeConsistent != null? makeConsistent.getAbsolutePath() : "";
            
            //Audit
            CMIndications.Audit_Message_FreeFormText("cmCannotUpgradeInconsistentCS", 
                new CMException.Parm[] {
                    new CMException.Parm("details", inconsistency.getFullMessage()),
                    new CMException.Parm("makeConsistentScript", makeConsistentScriptName)},
                50000, 
                "Upgrade", 
                "ContentManagerService", 
                "", 
                "Info",  
                null);            
        } 

        CMIndications.Audit_Message_FreeFormText("cmConsistencyCheckEnd", 
            null, 
            50000, 
            "Upgrade", 
            "ContentManagerService", 
            "", 
            "Info",  
            null);        
        
        return bConsistent;
    }

    /**
     * Asks the consistency checker to make the three listed tables consistent. Returns true when
     * it reported an inconsistency.
     */
    private static boolean makeConsistentHistory(CMDbConnection con) throws CMConfigurationException {
        boolean bNeedFix = false;
        Set<String> tables = new HashSet<String>(3);
        tables.add("CMOBJPROPS14");
        tables.add("CMOBJPROPS18");
        tables.add("CMREFORD1");    
        CMDbStoreConsistency consistencyChecker = new CMDbStoreConsistency(con);
        CMException inconsistency = consistencyChecker.makeTablesConsistent(tables);
        if (inconsistency != null) {
            bNeedFix = true;
        }
    return bNeedFix;        
    }

    /**
     * Starts the in-memory history. On a first upgrade, with no stored history, the current
     * version becomes the first entry and is also stored, in its own transaction, as a system
     * property named after it, for example CMDbUpgradeHistory_7.7002 with the value 7.7002.
     * Otherwise the stored values are parsed, and an unparsable one throws IllegalStateException.
     */
    private static void initializeUpgradeHistory(CMDbConnection dbcon, double currentVersion) throws CMConfigurationException {
        upgradeHistory_ = new ArrayList<Double>();
        List<?> previousUpgrades = getConfig().getList(PARM_STOREUPGRADEHISTORY);
        if (previousUpgrades == null) {
            // Insert persistent history
            try {
                upgradeHistory_.add(new Double(currentVersion));
                dbcon.beginTransaction();
                CMDbStoreSysProperties.addSysProp(dbcon, PARM_STOREUPGRADEHISTORY + "_" + Double.toString(currentVersion), Double.toString(currentVersion));
                dbcon.commitTransaction();
            } catch (SQLException ex) {
                throw new CMConfigurationException(ex, "cmStoreUnexpected");
            } catch (CMException ex) {
				throw new CMConfigurationException(ex, "cmStoreUnexpected");
			} finally {
                if (dbcon != null && dbcon.inTransaction()) {
                    try {
                        dbcon.rollbackTransaction();
                    }
                    catch (Exception ex) {
                        // ignore
                    }
                    
                }
            }
        } else {
            // retrieving upgrade history from persistent storage
            try {
                for (int i = 0; i < previousUpgrades.size(); ++i) {
                    upgradeHistory_.add(new Double(((String)previousUpgrades.get(i))));
                }
            } catch (NumberFormatException ex) {
                throw new IllegalStateException("Invalid value for " + PARM_STOREUPGRADEHISTORY);
            }
        }
    }
    
    /**
     * Adds the version to the in-memory list only; nothing is stored here.
     */
    private static void updateUpgradeHistory(double dbVersion) {
        if (upgradeHistory_ == null) {
            throw new IllegalStateException("initializeUpgradeHistory method must be called before updateUpgradeHistory");
        }
        upgradeHistory_.add(new Double(dbVersion));
    }
    
    private static void clearUpgradeHistory() {
        if (upgradeHistory_ != null) {
             upgradeHistory_.clear();
             upgradeHistory_ = null;
        }
    }
    
    /**
     * Reads version ranges from the parentheses of the marker line, separated by a vertical bar,
     * with a comma between start and end. It returns true when any version in the upgrade history
     * lies in a range, start included and end excluded. For example, (7.1,7.2|7.5,7.6) with the
     * history [7.0, 7.15] skips, because 7.15 lies in the first range. An empty list, an empty
     * bound or an unparsable number throws IllegalStateException.
     */
    private static boolean skipCommandForThisUpgrade(String skipDefinition) throws CMConfigurationException {
        boolean skip = false;
        double version;
        ArrayList<String> parms = new ArrayList<String>();
        String skipArgs = skipDefinition.substring(skipDefinition.indexOf("(") + 1, skipDefinition.indexOf(")")).trim();
        StringTokenizer st = new StringTokenizer(skipArgs, "|");
        
        while (st.hasMoreTokens()) {
            String rangeStr = st.nextToken();    
            String start = rangeStr.substring(0, rangeStr.indexOf(",")).trim();
            String end = rangeStr.substring(rangeStr.indexOf(",") + 1).trim();
            parms.add(start);
            parms.add(end);
        }
        if (parms.isEmpty() || parms.contains("")) {
            throw new IllegalStateException("Invalid skip definition: " + skipDefinition);
        }
        try {
            for (int i = 0; i < parms.size() && !skip; i = i + 2) {
                double startVersion = Double.valueOf(parms.get(i)).doubleValue(); 
                double endVersion = Double.valueOf(parms.get(i+1)).doubleValue(); 
                
                for (int y = 0; y < upgradeHistory_.size() && !skip; y++) {
                    version = upgradeHistory_.get(y).doubleValue();
                    if (version >= startVersion && version < endVersion) {
                        skip = true;
                    }
                }
            }
        } catch (NumberFormatException ex1) {
            throw new IllegalStateException("Invalid skip definition: " + skipDefinition);
        }
        return skip;  
    }
    
    /**
     * Exposes the pool created by getInitialConnection.
     */
    public static CMDbConnectionPool getConnectionPool() {
        return connectionPool_;
    }

    /**
     * Replaces the current pool without closing it.
     */
    public static void setConnectionPool(CMDbConnectionPool pool) {
        connectionPool_ = pool;
    }
       
    /**
     * Builds the shared store metadata. The class mapping, the property mapping and the factory
     * are created once along with it, while getObjectClasses reads objectClasses_ at each call.
     * The plugin factory is rebuilt from this metadata, and getStore passes both to each new
     * CMDbStore.
     */
    public static void afterMetadataIsLoaded() {
        metadata_ = new CMStoreMetadata() {

            @Override
            public ObjectClassMapping getClassMap() {
                return classMap;
            }
            private final CMObjectClassMapping classMap = new CMObjectClassMapping();

            @Override
            public PropertyMapping getPropertyMap() {
                return propMap;
            }
            private final PropertyMapping propMap = new CMPropertyMapping();

            @Override
            public CMObjectClasses getObjectClasses() {
                return objectClasses_;
            }

            @Override
            public CMFactory getFactory() {
                return factory;
            }
            // The factory is built from the configuration as it is when the metadata is created.
            private final CMFactory factory = new CMFactory(getConfig());
        };
        pluginFactory_ = new PluginFactory(metadata_);
    }

    public static CMStoreMetadata getMetadata() {
        return metadata_;
    }
    
    /**
     * Requires a database type, or else throws cmMissingCSParm. Only for DB2 with a configured
     * server does a non-empty CMDatabaseDB2Type4 internal property replace the CMDatabaseDB2
     * property. Every other case leaves the configuration unchanged.
     */
    protected static void setupConnectionString(IConfiguration config) throws CMConfigurationException
    {
        // The jdbc urls are processed before the datastore configuration is created.
        String dbType = config.getDatabaseType();
        if (dbType == null || dbType.length() == 0)
            throw new CMConfigurationException("cmMissingCSParm", 
                new CMException.Parm("ParmName", "databaseType"));            
        
        if(dbType.equals("DB2"))
        {
            String server = config.getDatabaseProp("server");    
            if(server == null || server.length() <= 0) return;
    
            // If a Type4 connect string is configured, it is used as the connect string.
            String type4ConnectString = config.getInternalProp("CMDatabase" + dbType + "Type4");
        
            if(type4ConnectString != null && type4ConnectString.length() > 0) {
                config.setInternalProp("CMDatabase" + dbType, type4ConnectString);
            }
        }
    }

    public static CMDbObjectClasses getObjectClasses() {
        return objectClasses_;
    }
    
    public static void setObjectClasses(CMDbObjectClasses classes) {
        objectClasses_ = classes;
    }
}
