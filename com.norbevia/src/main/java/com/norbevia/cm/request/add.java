package com.norbevia.cm.request;

import com.norbevia.cm.connectors.SDSConnector.SDSConnector;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AuditContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.ReportOutputFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class add extends ModifyingQuery {
    protected RequestInfo requestInfo_;
    protected int addCount_;

    /**
     * Constructor.
     * 
     * @param store store
     */
    public add(CMStore store) {
        super(store);
    }

    /**
     * The parameters specified as part of the add request.
     */
    public static class RequestInfo extends ModifyingQuery.RequestInfo {
        /**
         * General XPath expression, as text, that is common to all objects to be added.
         */
        public String objectContextString_;
        /**
         * General XPath expression that is common to all objects to be added.
         */
        public CMStoreXPath objectContext_;
        /**
         * Controls the action taken when adding objects which already exist,
         * for example, if the name already exists as a child of the specified
         * search path.
         */
        public int action_ = ACTION_ADD;

        /**
         * Controls whether references that are switched to null should be cleared
         * when a dependent object is replaced.
         */
        public boolean clearInvalidReferences_ = true;
    }

    public static class DeadlockContext {
        public RequestInfo requestInfo;
        public int permWrite = 0;
        public int permWriteForNotUpdate = 0;
        public boolean committed = false;
        public String tabPrefix1;
    }
    /**
     * Handle the retention rule information, which may have already been
     * determined by examining a parent entry.
     */
    private static class RetentionInfo {
        private Object retention;
        private int tenantId;
        private String parentSearchPath;
        private CMObjectClass objectClass;

        private RetentionInfo(Object retention, int tenantId, String parentSearchPath,
                CMObjectClass objectClass) {
            this.retention = retention;
            this.tenantId = tenantId;
            this.parentSearchPath = parentSearchPath;
            this.objectClass = objectClass;
        }
    }

    private ArrayList<Integer> addedOutputs = null;

    /**
     * Hold parent's object info for re-use.
     */
    private static class ParentObjectInfo {
        private int objectId;
        private CMObjectClass objectClass;
        private String searchPath;
        private int tenantId;

        private ParentObjectInfo(CMStoreQueryResults query) {
            objectId = query.getObjectID();
            objectClass = query.getObjectClass();
            searchPath = query.getSearchPath();
            tenantId = query.getTenantID();
        }
    }

    public final static int ACTION_UPDATE = 1;
    public final static int ACTION_REPLACE = 2;
    public final static int ACTION_ADD = 3;

    private static final String REMOVE_INVALID_CROSS_REFS
        = "RemoveInvalidCrossReferencesInAddRequest";

    /**
     * Registers the path of the first object to be added for auditing.
     */
    @Override
    public void prepareRequest(IConfiguration c, Request rq) throws CMException {
        CMObjectClass theClass = null;
        CMStoreXPath objectContext = null;
        String name = null;

        // Auditing registers only the first add definition of the first request, built as
        // context/class[@name='...'].
        if (!parseForFirstDataElement()) {
            return;
        }

        // Currently, this method will only look at the very first parm from the very first
        // <add> .. </add>. This is current design of prepareRequest(). Idea is to register
        // this as an add operation even if the first element on the batch is add/query
        // etc.. Anyway, for now, our interest is this operation is 'add'
        getParams(didGetParmUsingXMLEl_);

        RequestInfo requestInfo = (RequestInfo) requestsInfo_.get(0);

        if (requestInfo.addDefs_ != null && requestInfo.addDefs_.size() > 0) {
            AddDef addDef = requestInfo.addDefs_.get(0);
            objectContext = requestInfo.objectContext_;
            if( objectContext == null && addDef.searchPath != null) {
                objectContext = addDef.searchPath;
            }
            name = addDef.name;
            theClass = addDef.objectClass;
        }

        // A union path cannot serve as a single parent for an add.
        if (objectContext != null && objectContext.isUnion()) {
            throw new CMException("cmBadCompoundPathOp",
                    new CMException.Parm("Path", objectContext.getOriginalPath()));
        }

        if (objectContext != null && theClass != null && name != null) {
            StringBuilder pathBuf = new StringBuilder(objectContext.getOriginalPath());
            pathBuf.append("/");
            pathBuf.append(theClass.getName());
            pathBuf.append("[@name=");
            pathBuf.append(CMStoreXPath.attributeQuoteString(name));
            pathBuf.append("]");
            CMExecutionContext.get().setIPFObjectPath(pathBuf.toString());
        }
    }

    /**
     * Reads all of the parameters specified in the initial add request and
     * represents them as a collection of AddDefs.
     * @param requestElement The "add" XML element to read.
     */
    @Override
    public void getParams(XMLElement requestElement) throws CMException{

        // There is a total redundancy of getParam calling, first from
        // prepareRequest() then invoked from handle() to perform two specifics
        // 1. prepareRequest() - to prepare for Task Auditing
        // 2. handle() - to get parms details and further validate path related stuff
        //
        // To avoid this double job, store  oXMLEl from 1st to compare down in 2nd
        if (didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0) {
            didGetParmUsingXMLEl_ = null;
            return;
        }
        if ( lockedPaths_ == null ) {
        	 lockedPaths_ = new ArrayList<>();
        }
        
        requestInfo_ = new RequestInfo();
        requestInfo_.requestElement_ = requestElement;
        requestsInfo_.add(requestInfo_);
        requestInfo_.objectContext_ = null;
        requestInfo_.action_ = ACTION_ADD;
        
        // get the search path if provided
        parseSearchPath(requestElement, requestInfo_);
        parseOptions(requestElement, requestInfo_);
        parseResponseDelay(requestElement);
        parseObjects(requestElement, requestInfo_);
        updateLockUsage(requestInfo_);
    }

    private void parseSearchPath(XMLElement requestElement,
            RequestInfo requestInfo) throws CMException {
        String searchPath = getSearchPath(requestElement);
        if (searchPath != null && searchPath.length() > 0) {
            requestInfo.objectContextString_ = searchPath;
            requestInfo.objectContext_ = parsePath(requestInfo.objectContextString_);
            validatePathForNonQueryCommand(requestInfo.objectContext_, "add");
        }

    }

    private void updateLockUsage(RequestInfo requestInfo) {
        CMStoreXPath searchPath = requestInfo.objectContext_;
        if (searchPath != null) {
            // The lock flag is narrowed only for a single-object add, whose one definition can
            // tune it.
            int lockUsage = 11;
            if (isAddOfSingleObject(requestInfo)) {
                AddDef addDef = requestInfo.addDefs_.get(0);
                lockUsage = lockMgr_.optimizeLockUsage(lockUsage, addDef);
            }
            searchPath.setLockManagerUsageFlag(lockUsage);
            addObjectContextToLockPaths(searchPath);
        }
    }

    protected boolean isAddOfSingleObject(RequestInfo requestInfo) {
        return ( requestInfo.addDefs_ != null && requestInfo.addDefs_.size() == 1 );
    }

    private void parseOptions(XMLElement requestElement, RequestInfo requestInfo)
            throws CMException {
        XMLElement optionsXmlElm = requestElement.getOptionalChildWithName("options");
        if (optionsXmlElm != null) {
            String updateAction = optionsXmlElm
                    .getOptionalChildValueWithName("updateAction");
            if (updateAction != null && updateAction.length() > 0) {
                if (updateAction.equalsIgnoreCase("replace")) {
                    requestInfo.action_ = ACTION_REPLACE;
                } else if (updateAction.equalsIgnoreCase("update")) {
                    requestInfo.action_ = ACTION_UPDATE;
                } else if (updateAction.equalsIgnoreCase("fail")) {
                    requestInfo.action_ = ACTION_ADD;
                } else {
                    throw new CMException("cmBadAttrValue", new CMException.Parm("Value",
                            updateAction), new CMException.Parm("Attribute", "update"));
                }
            }

            XMLElement returnPropsEle = optionsXmlElm
                    .getOptionalChildWithName("returnProperties");
            if (returnPropsEle != null && returnPropsEle.hasChildren()) {
                CMPropertySet propSet = getPropertySet();
                if (propertiesList_ == null) {
                    propertiesList_ = new ArrayList<>();
                }
                for (XMLElement item : returnPropsEle.getChildren()) {
                    addProperty(item.value_, propertiesList_, propSet);
                }
            }

            // Both options are stored inverted, so the defaults are to fail on invalid references
            // and to clear references.
            requestInfo.failInvalidReferences_ = ! optionsXmlElm
                    .getOptionalChildBooleanValueWithName(
                            "ignoreInvalidObjectReference", false);

            requestInfo.clearInvalidReferences_ = ! optionsXmlElm
                    .getOptionalChildBooleanValueWithName(
                            "faultIfObjectReferenced", false);
        }
    }

    private void parseResponseDelay(XMLElement requestElement)
            throws CMException {
        setResponseDelay(requestElement.getOptionalChildLongValueWithName(
                "responseDelay", 0));
    }

    private void parseObjects(XMLElement requestElement, RequestInfo requestInfo) throws CMException {
        XMLElement objectsEle = requestElement.getChildWithName("objects");
        List<XMLElement> aClassList = objectsEle.getChildren();
        
        requestInfo.addDefs_ = getObjectsIntoAddDefs(aClassList, 11);
        
      	for(AddDef addDef : requestInfo.addDefs_) {
     		validatePathForNonQueryCommand(addDef.searchPath, "add");
      	}
    }

    /**
     * Responsible for routing the commands to be executed in doCommand.
     */
    @Override
    public boolean handle(IConfiguration c, Request rq) throws CMException {
        return runCommands("addResponse", "addReply");
  }

    /**
     * Gets the XML element that is used when returning the result of the
     * add operation.
     * @return The name of the XML element to return.
     */
    protected String getAddResultString() {
        return "addResult";
    }

    /**
     * Gets the search path under which the objects are added.
     * @param requestElement Request object.
     * @return The value of the optional "search" element.
     */
    protected String getSearchPath(XMLElement requestElement) {
        return requestElement.getOptionalChildValueWithName("search");
    }

    /**
     * Prepares all required locks. The locks are held by the CM Store.
     */
    @Override
    protected void prepareLocks() throws CMException {
        // Drops locks held from an earlier attempt before paths are gathered again.
        lockMgr_.releaseLocks();
        // Creating a session storage for saving schedule credential
        if (CMExecutionContext.get().getAuthenticateCreateSession()) {
            store_.createSessionStorage();
        }
        int iR = 0;
        while (iR < requestsInfo_.size()) {
            RequestInfo requestInfo = (RequestInfo) requestsInfo_.get(iR);
            for(AddDef addDef : requestInfo.addDefs_) {
                validateObjectProperties(addDef, requestInfo.failInvalidReferences_);
                CMStoreXPath addPath = null;
                if (addDef.objectClass != null && addDef.name != null) {
                    CMStoreXPath path = addDef.searchPath;
                    if (path == null) {
                        path = requestInfo.objectContext_;
                    }
                    if (path != null) {
                        StringBuilder pathBuf = new StringBuilder();
                        pathBuf.append(path.getOriginalPath());
                        pathBuf.append("/");
                        pathBuf.append(addDef.objectClass.getName());
                        pathBuf.append("[@name=");
                        pathBuf.append(CMStoreXPath.attributeQuoteString(addDef.name));
                        pathBuf.append("]");
                        addPath = (CMStoreXPath) CMStoreXPath.parse(pathBuf.toString());
                        // Only replace locks the target object's own path, because it deletes and
                        // recreates that object.
                        if (requestInfo.action_ == ACTION_REPLACE) {
                            addPath.setLockManagerUsageFlag(12);
                            lockedPaths_.add(addPath);
                        }
                    }
                }
                prepareTriggerDefs(addDef, addPath, requestInfo.objectContext_);
            }
            iR++;
        }
    }

    /**
     * Executes one add request and writes its result element.
     */
    @Override
    public boolean doCommand(Object requestInfoObj, String tabPrefix) throws CMException {
        boolean rc = false;
        RequestInfo requestInfo = (RequestInfo) requestInfoObj;
        objectContext_ = requestInfo.objectContext_;
        out.print(tabPrefix);
        emitArrayElement(getAddResultString(), "cm", "baseClass");
        executeAdd(requestInfo, tabPrefix);
        // The result element opened by emitArrayElement ends with the count, so addCount_ must be
        // final before this point.
        out.print(Integer.toString(addCount_));
        out.print("]\">\r\n");
        // Null after printing, so a later command in the batch cannot print this buffer again.
        if (addBuffer_ != null) {
            out.print(addBuffer_.toString());
            addBuffer_ = null;
        }
        out.print(tabPrefix);
        out.print("</");
        out.print(getAddResultString());
        out.print(">\r\n");
        return rc;
    }

    /**
     * Builds a predicate matching the object name, or any of its localized names.
     */
    private static final String getNamePredicate(Object objectName) {
        // The localized form joins one equality per value with "or", so a match on any locale
        // counts as a duplicate. An array with no values gives an empty predicate.
        StringBuilder buffer = new StringBuilder(1024);
        if (objectName instanceof CMString) {
            buffer.append("@name=");
            buffer.append(CMStoreXPath.attributeQuoteString(objectName.toString()));
        } else {
            CMLocalizedStringArray name = (CMLocalizedStringArray) objectName;
            int nameCnt = name.getSize();
            for (int nameIdx = 0; nameIdx != nameCnt; nameIdx++) {
                CMLocalizedString str = name.get(nameIdx);
                if (nameIdx > 0) {
                    buffer.append(" or ");
                }
                buffer.append("@name=");
                buffer.append(CMStoreXPath.attributeQuoteString(str.getValue()));
            }
        }
        return buffer.toString();
    }

    /**
     * Joins the paths of the current and all remaining results.
     */
    private final String gatherPaths(CMStoreQueryResults results) throws CMException {
        StringBuilder paths = new StringBuilder(1024);
        // The results must already be on a row; this drains the cursor, so the results cannot be
        // read again afterwards.
        do {
            if (paths.length() > 0) {
                paths.append(", ");
            }
            paths.append(results.getPath());
        } while (results.next());
        return paths.toString();
    }

    private final CMException newDuplicateError(CMStoreQueryResults results, String originalInsertionPath,
            String errorCode, CMException.Parm parm1) throws CMException {
        String paths = null;
        try {
            paths = gatherPaths(results);
        } catch (CMStoreNotAvailable ex) {
            throw ex;
        } catch (CMException ex) {
            throw new CMException(ex, "cmAddDupObjectQueryFailed",
                    new CMException.Parm[] { new CMException.Parm("Path",
                            CMQueryUtils.getPath(store_, originalInsertionPath)) });
        }
        CMException exception;
        if (parm1 != null) {
            exception = new CMException(errorCode, parm1, new CMException.Parm("Objects", paths));
        } else {
            exception = new CMException(errorCode, new CMException.Parm("Objects", paths));
        }
        return exception;
    }

    private boolean isReplacingSingleton(RequestInfo requestInfo, int maxOccurs) {
        // Any mode other than plain add on a class limited to one child counts as replacing that
        // singleton.
        return maxOccurs == 1 && requestInfo.action_ != ACTION_ADD;
    }

    /**
     * See if the specified value is already used.
     * 
     * @param requestInfo The request being executed
     * @param addPath The XPath by which this object was selected
     * @param addDef Description of the object being added or replaced
     * @param generatedName The generated name for the object, or <code>null</code>
     *        if a unique name has not been generated.
     * @param maxOccurs The value of the maximum number of occurrences of the object class being
     *        added, for the parent class.
     * @return The path of object to replace/update, or <code>null</code> if no replace/update is necessary.
     */
    protected String probe(RequestInfo requestInfo, CMStorePath addPath,
            AddDef addDef, String generatedName, int maxOccurs)
            throws CMException {
        CMStoreQueryResults probeResults = null;
        String objectToReplaceUpdate;
        boolean isReplacingSingleton = isReplacingSingleton(requestInfo, maxOccurs);
        // A generated name is always new, so a probe is needed only when a singleton may be
        // replaced whatever its name.
        if (generatedName != null && ! isReplacingSingleton) {
            // If a name should be generated and we're not replacing, there's no work to be done here.
            return null;
        }
        objectToReplaceUpdate = null;
        String predicateStr = null;
        String defaultName = null;
        CMBasePropertyValue name = null;
        if(generatedName != null ){
            defaultName = generatedName;
            name = new CMDbStoreString(defaultName);
        }else{
            name = addDef.localizedName;
            if (name == null) {
                name = new CMDbStoreString(addDef.name);
                defaultName = addDef.name;
            }else{
                // The first localized value is used as the name in error messages.
                defaultName = ((CMLocalizedStringArray) name).get(0).getValue();
            }
        }

        // An unnamed singleton is matched by class alone, so any existing child of that class is
        // the replace target.
        if (generatedName != null && isReplacingSingleton) {
            // If we are replacing a singleton that is unnamed, we should simply
            // look for any object of this object class.
            predicateStr = "*[@objectClass='" + addDef.objectClass.getName() + "']";
        } else {
            predicateStr = "*[" + getNamePredicate(name) + "]";
        }

        try {
            CMStorePath existanceQuery = new CMStoreXPath(addPath, predicateStr, false);
            // Probes only direct children of addPath; the name predicate matches the plain name or
            // any localized name.
            probeResults = store_.executeQuery(existanceQuery, null, null, CMStore.OP_QUERY,
                    CMStore.PERM_ADMINQUERY, null);
            if (probeResults.next()) {
                // Plain add with a supplied name fails on any match, of any class, with
                // cmDuplicateName.
                if (requestInfo.action_ == ACTION_ADD && generatedName == null) {
                    throw newDuplicateError(probeResults, CMQueryUtils.getPath(store_, addPath),
                            "cmDuplicateName", new CMException.Parm("Name", defaultName));
                }
                String searchPath = probeResults.getSearchPath();
                CMObjectClass objClass = probeResults.getObjectClass();
                // A single match of the requested class is accepted; a match of another class, or
                // a second match, fails the update or replace and lists every match.
                if ((objClass != addDef.objectClass) || probeResults.next()) {
                    throw newDuplicateError(probeResults,
                            CMQueryUtils.getPath(store_, addPath),
                            requestInfo.action_ == ACTION_UPDATE
                                     ? "cmAddWithUpdateFailed" : "cmAddWithReplaceFailed", null);
                }
                if (requestInfo.action_ != ACTION_ADD) {
                    // This object exactly matches the request, so we will
                    // replace/update it.
                    objectToReplaceUpdate = searchPath;
                }
            }
        } finally {
            if (probeResults != null) {
                probeResults.release();
                probeResults = null;
            }
        }
        return objectToReplaceUpdate;
    }

    /**
     * Execute the add.
     * 
     * @param requestInfo
     * @param tabPrefix1
     * @return The result of the command which is to be returned to the client.
     */
    public boolean executeAdd(RequestInfo requestInfo, String tabPrefix1) throws CMException {
        boolean rc = false;
        if (requestInfo.addDefs_ == null || requestInfo.addDefs_.size() < 1) {
            return true;
        }

        // Permissions required on the parent object. Administrators and static
        // requests use the same set for all objects.
        int permWrite = 0;
        int permWriteForNotUpdate = 0;
        CMExecutionContext currContext = CMExecutionContext.get();
        boolean fullyTrusted = currContext.executingStaticRequest()
                || currContext.getCurrentUserIsAdministrator();
        if (!fullyTrusted) {
            // Entries default to the history mask; the first non-history entry switches the whole
            // batch to the stricter masks and stops the scan.
            permWriteForNotUpdate = 2176;
            permWrite = 2176;
            for (int i = 0; i < requestInfo.addDefs_.size(); i++) {
                AddDef addDef = requestInfo.addDefs_.get(i);
                if (addDef.objectClass != CMObjectClass.HISTORY) {
                    if (requestInfo.action_ == ACTION_UPDATE) {
                        permWrite = 128;
                    } else {
                        permWrite = 130;
                    }
                    permWriteForNotUpdate = 130;
                    break;
                }
            }
        } else {
            // Fully trusted callers leave permWriteForNotUpdate at 0.
            permWrite = 512;
        }
        DeadlockContext context = setupDeadlockContext(requestInfo, permWrite, permWriteForNotUpdate, tabPrefix1);
        try {
            // The method is looked up reflectively by name and parameter types, so renaming
            // executeInDeadlockLoop or changing its signature breaks every add at run time with
            // cmUnexpectedError.
            CMWhileDeadlockExecutor.execute(this, context, Class.forName("com.norbevia.cm.request.add")
                    .getDeclaredMethod("executeInDeadlockLoop", new Class[] {DeadlockContext.class, Integer.class}));
        } catch (CMException e) {
            throw e;
        } catch (Throwable t) {
            throw new CMException(t, "cmUnexpectedError");
        }
        if (context.committed) {
            postSuccessfulOperation();
        }
        return rc;
    }

    protected DeadlockContext setupDeadlockContext(RequestInfo requestInfo,
            int permWrite, int permWriteForNotUpdate, String tabPrefix1) {
        DeadlockContext context = new DeadlockContext();
        context.requestInfo = requestInfo;
        context.permWrite = permWrite;
        context.permWriteForNotUpdate = permWriteForNotUpdate;
        context.committed = false;
        // The result objects are written one tab deeper than the result element.
        context.tabPrefix1 = tabPrefix1 + "\t";
        return context;
    }

    /**
     * OUTPUTLOCATION is on and we are adding some OUTPUT objectClass. Record it so that
     * it can be copied to the file system once the transaction has been committed.
     * 
     * @param outputObjectId
     * @param addDef
     * @param objectContext
     * @throws CMException
     */
    private void addOutputForCopy(int outputObjectId, AddDef addDef, CMStorePath objectContext)
            throws CMException {
        if (addDef.objectClass == CMObjectClass.OUTPUT && !addDef.isImport) {
            if( objectContext != null ) {
                // don't save outputs if we are adding into sessions
                CMStoreQueryResults qresults = null;
                try{
						qresults = store_.executeQuery(objectContext, new CMProperty[] { CMProperty.OBJECTCLASS }, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
						// Outputs added under a session are not copied to the file system.
						if(qresults!=null && qresults.next()  && qresults.getValue(0) == CMObjectClass.SESSION) {
								return;
						}
            } finally {
                    if(qresults != null) {
                        qresults.release();
                    }
                }
            }
            if (addedOutputs == null) {
                addedOutputs = new ArrayList<Integer>();
            }
            addedOutputs.add(Integer.valueOf(outputObjectId));
        }
    }

    /**
     * Copies the added outputs to the file system location OUTPUTLOCATION.
     */
    private void copyOutputsToFileSystem() {
        if (addedOutputs != null && addedOutputs.size() > 0) {
            if (CMIndicationGlobals.bTempDebugLogEnabled)
                CMIndications.CMTempDebugTrace("Copying Report Output to file system location \""
                        + AdvancedSettings.OUTPUTLOCATION + "\"");
            for (Integer outputId : addedOutputs) {
                try {
                    ReportOutputFile output = new ReportOutputFile(outputId, AdvancedSettings.OUTPUTLOCATION
                                    , AdvancedSettings.OUTPUTSCRIPT);
                    output.write();
                } catch (CMException ex) {
                    CMIndications.logException(ex);
                }
            }
        }
    }

    public void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber) throws CMException {
        // large number of calls, so store variable to locals
        IConfiguration config = ConfigurationFactory.getConfig();
        boolean isConfigReportEnabled = config.isReportOutputEnabled();
        CMExecutionContext execCtx = CMExecutionContext.get();
        AuditContext auditContext = execCtx.getAuditContext();

        // Upfront resolution, which can see the objects about to be replaced, is used only for
        // replace; it is on by default when the internal property is unset.
        boolean removeInvalidCrossRefs = context.requestInfo.action_ == ACTION_REPLACE
                        && CMServlet.parseBoolParam(
                                config.getInternalProp(REMOVE_INVALID_CROSS_REFS), true);
        // Counters, the result buffer and the output list are reset on every attempt, because a
        // deadlock retry re-runs the whole loop and would otherwise double-count objects or output
        // copies.
        addCount_ = 0;
        addBuffer_ = new StringBuffer();

        // Outputs to be copied to the file system
        addedOutputs = null;

        try {
            List<RetentionInfo> retentionInfos = new ArrayList<RetentionInfo>(context.requestInfo.addDefs_.size());
            ParentObjectInfo searchExpressionParentInfo = null;
            CMIntList addedObjects = new CMIntList();

            // Maps the IDs of replaced objects to the IDs of their replacements
            HashMap<Integer, Integer> replacedObjects = new HashMap<>();
            boolean addWithReplace = false;
            boolean hasIDBasedReferences = false;
            store_.beginTransaction();

            if (removeInvalidCrossRefs) {
                resolveIDBasedReferences(context.requestInfo);
            }

            for(AddDef addDef : context.requestInfo.addDefs_) {
                addCount_++;
                if( ! hasIDBasedReferences ) {
                    hasIDBasedReferences = addDef.hasIDBasedReferences;
                }

                // Without upfront resolution, each entry resolves its references in turn, just
                // before it is added.
                if ( ! removeInvalidCrossRefs ) {
                    resolveIDBasedReferences(addDef, context.requestInfo.failInvalidReferences_, false, null);
                }

                CMStoreXPath addPath = getAddPath(addDef);
                String searchPath = null;
                // An entry with neither a plain nor a localized name gets a unique name generated
                // under its parent.
                boolean createName = addDef.name == null && addDef.localizedName == null;
                int addedObjectId = -1;

                // If the object being added is a schedule, I have to make
                // sure: that the credentials to be saved in the schedule are good.
                if (addDef.objectClass == CMObjectClass.SCHEDULE) {
                    validateCredentialAccess(addDef);
                }
                // Add Validation for single archive location.  Returns CMError
                // if there is already an ArchiveLocation
                if (addDef.objectClass == CMObjectClass.ARCHIVELOCATION) {
                        validateArchiveLocation(addDef);
                }

                boolean settingRunAsOwner =
                    mustVerifyOwnerCredential(addDef, "~");

                CMStoreQueryResults parentQuery = null;
				CMStoreQueryResults existQuery = null;
                CMStoreQueryResults addResult = null;

                try {
                    // get the parent object and its id after verifying the read
                    // permission, objectclass etc.
                    ParentObjectInfo parentInfo;
                    // Parent info is reused only when the add path is the shared request context
                    // and it was cached for an earlier entry, which saves one permission-checked
                    // query per object in a batch.
                    if (addPath == objectContext_ && searchExpressionParentInfo != null) {
                        // use save parent info if true
                        parentInfo = searchExpressionParentInfo;
                    } else {
                        // The 0x4000 bit is OR-ed into both permission masks and stays set for the
                        // rest of this attempt, including later entries of the batch.
                        if (AbstractQuery.grantSDSTraverse(addPath)) {
                        	context.permWrite |= 0x4000;
                        	context.permWriteForNotUpdate |= 0x4000;
                        }
                        parentQuery = store_.executeQuery(addPath, null, null, CMStore.OP_ADD, context.permWrite, null);
                        if (parentQuery == null || !parentQuery.next()) {
                            throwNoParent(addPath);
                        }
                        parentInfo = new ParentObjectInfo(parentQuery);
                        // Refuse to add to root if not in a static request.
                        if (parentInfo.objectClass == CMObjectClass.ROOT) {
                            if (!execCtx.executingStaticRequest()) {
                                throw new CMException(new CMException(
                                                "cmNoRootAdd"), "cmBadSelection",
                                        new CMException.Parm[] { new CMException.Parm(
                                                "Name", parentQuery.getPath()) });
                            }
                        }
                        // Caches the parent only for batches of more than one entry that share the
                        // request context; entries with their own search path always query their
                        // parent afresh.
                        if (addPath == context.requestInfo.objectContext_ && context.requestInfo.addDefs_.size() > 1) {
                            // only save info if common to all objects in add/requestInfo.addDefs_
                            searchExpressionParentInfo = parentInfo;
                        }
                    }
                    validateAdd(parentInfo.searchPath, addDef);
                    // Task IDs on schedules are removed unless the request came through the SDS
                    // connector.
                    if( addDef.objectClass == CMObjectClass.SCHEDULE  && ! SDSConnector.currentRequestIsFromSDS() ) {
                        // only schedule objects from SDS connector should preserve task ID.
                        addDef.remove(CMProperty.TASKID);
                    }

                    // How many children there are and how many of the desired class are allowed.
                    int icurrent = 0;
                    int maxOccurs = 0;

                    // Determine if adding this class to this parent class will
                    // create an invalid child, then determine how many children
                    // the parent class is allowed and how many it already has.

                    assertIsValidChildClass(parentInfo.searchPath, parentInfo.objectClass,
                            addDef.objectClass);

                    maxOccurs = parentInfo.objectClass.getMaxOccursFor(addDef.objectClass);
                    // Counting existing children is done only for classes with a limit. The last
                    // argument tells the check that this is a plain add.
                    if (maxOccurs != CMObjectClass.MAX_OCCURS_UNLIMITED) {
                        String tenantId = getTargetTenantIdAsString(addDef);
                        icurrent = validateMaxOccurs(parentInfo.searchPath, parentInfo.objectClass,
                                addDef.objectClass, tenantId, context.requestInfo.action_ == ACTION_ADD);
                    }
                    String generatedName = null;
                    if (createName) {
                        generatedName = store_.generateUniqueName(parentInfo.objectId);
                    }                    // Determine if the object already exists
                    String pathToReplaceUpdate = probe(context.requestInfo, addPath,
                            addDef, generatedName, maxOccurs);

                    // Check schedule tasks; a replaced schedule counts as not existing
                    if ( addDef.objectClass == CMObjectClass.SCHEDULE) {
                        // A replaced schedule is validated as new, because the old one is deleted.
                        boolean exists = (pathToReplaceUpdate != null);
                        if (context.requestInfo.action_ == ACTION_REPLACE) {
                            exists = false;
                        }
                        validateScheduleObject(addDef, exists);
                    }

                    // Now that all the tests are done, we can start building the new object.
                    // First, generate a name for the object if necessary.
                    boolean checkNameUniqueness = true;
                    CMBasePropertyValue objectName;
                    if (addDef.localizedName != null) {
                        objectName = addDef.localizedName;
                    } else if (addDef.name != null) {
                        objectName = new CMDbStoreString(addDef.name);
                    } else {
                        objectName = new CMDbStoreString(generatedName);

                        // Skip the uniqueness check because we know the auto generated name
                        // is unique.
                        checkNameUniqueness = false;
                    }

                    boolean updatingExistingObject = (pathToReplaceUpdate != null)
                            && (context.requestInfo.action_ == ACTION_UPDATE);

                    // On update, retention defaults apply only when the request names retention
                    // rules itself.
                    if ((addDef.objectClass.hasProperty(CMProperty.RETENTIONS))
                            // if it's an update, only modify retention rules on the object
                            // if the user is explicitly specifying retention rules.
                            && (!updatingExistingObject || addDef.contains(CMProperty.RETENTIONS))) {
                                setDefaultRetentionRules(addDef);
                    }

                    // The first parent query used the update permission mask; when nothing exists
                    // to update the call becomes a plain add, so the parent is queried again with
                    // the add mask.
                    if (pathToReplaceUpdate == null) {
                        // update requested but nothing to update, so recheck permissions on
                        // the add path with the permissions required for adding
                        if (context.requestInfo.action_ == ACTION_UPDATE) {
                            if (parentQuery != null) {
                                parentQuery.release();
                                parentQuery = null;
                            }
                            parentQuery =
                                    store_.executeQuery(addPath, null, null, CMStore.OP_ADD, context.permWriteForNotUpdate, null);
                            if (!parentQuery.next()) {
                                throwNoParent(addPath);
                            }
                        }
                    }
                    // Apply TenantID virtual inheritance and validate the tenant
                    // containment only when not updating an existing object.
                    if (!updatingExistingObject) {
                        applyTenantIDVirtualInheritanceRule(addDef, parentInfo.tenantId);
                        validateTenantIdContainment(addDef, parentInfo.tenantId, parentInfo.searchPath);
                    }

                    if (addDef.objectClass.isRetainable()) {
                        // this value will be used later on
                        int tenantIdForRetention = getTenantIDForRetentions(addDef);
                        retentionInfos.add(new RetentionInfo(null, tenantIdForRetention,
                                parentInfo.searchPath, addDef.objectClass));
                    }

                    if (pathToReplaceUpdate == null) {
                        // Add the object since it doesn't already exist
                        if ((icurrent >= maxOccurs)
                                && !execCtx.executingStaticRequest())
                            throw new CMException("cmOverMaxChild", new CMException.Parm(
                                    "Path", CMQueryUtils.getPath(store_, parentInfo.searchPath)),
                                    new CMException.Parm("ChildClass", addDef.objectClass
                                            .getLocalizedName()), new CMException.Parm(
                                            "ParentClass",
                                            parentInfo.objectClass.getLocalizedName()));
                        addResult = store_.addObject(parentInfo.objectId, objectName,
                                addDef.objectClass, addDef.names(), addDef.values(), checkNameUniqueness);
                        CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
                        addResult.next();
                        searchPath = addResult.getSearchPath();
                        addedObjectId = addResult.getObjectID();
                        addResult.release();
                        addResult =null;
                        if (addDef.triggerDefs != null) {
                            executeTriggerDefs(addDef.triggerDefs);
                        }
                        if (addDef.objectClass == CMObjectClass.CONTENTMANAGERSERVICE) {
                            notifyContentManagerAdded(addPath, addedObjectId);
                        }
                    } else {
                          // Update or replace
                        CMStorePath updateOrReplaceQuery = null;
                        if ( addDef.version != null ) {
                            StringBuilder pathBuf = new StringBuilder(pathToReplaceUpdate);
                            pathBuf.append("[@version=").append(addDef.version).append("]");
                            updateOrReplaceQuery = CMStoreXPath.parse( pathBuf.toString() );
                        } else {
                            updateOrReplaceQuery = new CMStoreXPath( pathToReplaceUpdate );
                        }
                        int permissions = CMStore.PERM_WRITE;
                        if (context.requestInfo.action_ == ACTION_REPLACE) {
                            permissions |= CMStore.PERM_FORCE;
                        } else {
                            if (addDef.contains(CMProperty.POLICIES)) {
                                permissions |= CMStore.PERM_SETPOLICY;
                            }
                        }
                        CMProperty[] updateprops = null;
                        int iIDProp = -1;
                        int iOwnerProp = -1;
                        int numUpdateProps = 0;
                        boolean membersPropertyIsEmpty = false;

                        // Group Membership Management
                        if (addDef.objectClass == CMObjectClass.ROLE
                                && addDef.contains(CMProperty.MEMBERS)
                                && addDef.get(CMProperty.MEMBERS) == null) {
                            membersPropertyIsEmpty = true;
                        }
                        // Each optional property takes the next free index, so the slot positions
                        // depend on which of the two are requested. For example, with only the
                        // owner requested, iOwnerProp is 0 and updateprops has length 1.
                        if (membersPropertyIsEmpty && context.requestInfo.action_ == ACTION_UPDATE) {
                            iIDProp = numUpdateProps++;
                        }
                        // Request Runs as Owner : adding owner
                        if (settingRunAsOwner && context.requestInfo.action_ == ACTION_UPDATE) {
                            iOwnerProp = numUpdateProps++;
                        }
                        if( numUpdateProps > 0 ) {
                            updateprops = new CMProperty[numUpdateProps];
                            if (iIDProp > -1) {
                                updateprops[iIDProp] = CMProperty.ID;
                            }
                            if(iOwnerProp > -1) {
                                updateprops[iOwnerProp] = CMProperty.OWNER;
                            }
                        }

                        existQuery = store_.executeQuery( updateOrReplaceQuery,
                                updateprops, null, CMStore.OP_QUERY, permissions, null );

                        CMObjectClass objectClass = null;
                        // When the versioned query finds nothing, the path is requeried without
                        // the version so a version mismatch can report its own error before the
                        // generic failure.
                        if(!existQuery.next()){
                            //Update or replace object was not found
                            updateOrReplaceQuery=new CMStoreXPath(pathToReplaceUpdate);
                            assertObjectVersionMatches(updateOrReplaceQuery, permissions, addDef.version);
                            throw new CMException("cmAddDupObjectQueryFailed",
                                    new CMException.Parm("Path",  CMQueryUtils.getPath(store_, addPath)));
                        }else{
                            // With a generated name the new name is discarded, so a replace keeps
                            // the existing object's name.
                            if (generatedName != null) {
                                objectName = new CMDbStoreString(existQuery.getName());
                            }

                            searchPath = existQuery.getSearchPath();
                            objectClass = existQuery.getObjectClass();
                            addedObjectId = existQuery.getObjectID();
                            // Success or failure now depends on whether the pre-existing
                            // object is the same class as what we are trying to add.
                            context.requestInfo.objectContextString_ = searchPath;
                        }

                        // If existQuery found nothing, the code above has already thrown, so
                        // objectClass is non-null here.
                        if (objectClass != addDef.objectClass) {
                            String error =
                                context.requestInfo.action_ == ACTION_UPDATE
                                ? "cmAddWithUpdateFailedBadClass"
                                : "cmAddWithReplaceFailedBadClass";
                            throw new CMException(error,
                                            new CMException.Parm("ClassTarget", objectClass.getName()),
                                            new CMException.Parm("ClassNew", addDef.objectClass.getName()),
                                            new CMException.Parm("Path", searchPath));
                        }

                        if(context.requestInfo.action_ == ACTION_UPDATE){
                            if( objectClass == CMObjectClass.ACCOUNT
                                    && searchPath.equals(execCtx.getCurrentUserSearchPath())) {
                                updateSession(addDef);
                            }

                        // if a run-as-owner is being set, check the credential
                        // access against the existing owner
                            if ( settingRunAsOwner ) {
                                CMBaseClassArray ownerValue = (CMBaseClassArray) existQuery.getValue(iOwnerProp);
                                assertCredentialAccess(ownerValue);
                            }

                            if(membersPropertyIsEmpty) {
                              Object objID = existQuery.getValue(iIDProp);
                              if(objID!= null){
                                  // Only an empty members list on an object whose ID is "::System
                                  // Administrators" (compared ignoring case) is refused; other
                                  // roles may be emptied.
                                  if( objID.toString().equalsIgnoreCase("::System Administrators") ){
                                              throw new CMException("cmEmptySysAdmin");
                                }
                              }
                       }
                    		validateTenancyForAddWithUpdate(addDef, existQuery);
                        }
                        // Advances the cursor to look for a second match, so reset() must follow
                        // before update() uses the same results.
                        assertSingleObjectSelected(existQuery, context);
                        existQuery.reset();

                        if ( context.requestInfo.action_ == ACTION_UPDATE ) {
                            if (addDef.localizedName != null) {
                                  addDef.put(CMProperty.NAME, addDef.localizedName);
                            } else if (addDef.name != null) {
                                  addDef.put(CMProperty.DEFAULTNAME, addDef.name);
                            }
                            // Never change the name with add with update on Mruitem folder
                            if (parentInfo.objectClass == CMObjectClass.MRUFOLDER) {
                              addDef.remove(CMProperty.NAME);
                              addDef.remove(CMProperty.DEFAULTNAME);
                            }

                            store_.update(existQuery, addDef.names(), addDef.values());
                            CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
                        }else{
                            addWithReplace = true;
                            // Keep the ID of the replaced object to map it to its replacement
                            Integer originalObjectId = addedObjectId ;
                            // Replace deletes the existing object's descendants first, then adds a
                            // fresh object under the same parent, so the replacement gets a new
                            // object ID.
                            delete.deleteDescendants(store_, searchPath, permissions,
                                    context.requestInfo.clearInvalidReferences_);

                            // When an earlier entry in this request replaced the parent, the
                            // parent's old ID no longer exists; the map redirects the add to the
                            // replacement's ID. The lookup is one level only, not chained.
                            Integer replacedObjectID = replacedObjects.get(parentInfo.objectId);
                            if(replacedObjectID!= null ) {
                                parentInfo.objectId = replacedObjectID;
                            }

                            // Replace - add the name back in
                            addResult = store_.addObject(parentInfo.objectId, objectName, addDef.objectClass,
                                    addDef.names(), addDef.values());
                            CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
                            addResult.next();
                            searchPath = addResult.getSearchPath();
                            addedObjectId = addResult.getObjectID();
                            // Records old ID to new ID so later entries whose parent was this
                            // replaced object can find the new parent.
                            replacedObjects.put(originalObjectId, addedObjectId);
                            addResult.release();
                            addResult =null;
                            if (addDef.objectClass == CMObjectClass.CONTENTMANAGERSERVICE) {
                                notifyContentManagerAdded(addPath, addedObjectId);
                            }
                        }
                        if (addDef.triggerDefs != null) {
                            executeTriggerDefs(addDef.triggerDefs);
                        }
                    }

                    // Outputs are queued for copying only when report output is enabled; otherwise
                    // a warning is audited for new outputs only.
                    if (AdvancedSettings.OUTPUTLOCATION != null
                            && addDef.objectClass == CMObjectClass.OUTPUT) {
                        if (isConfigReportEnabled) {
                            addOutputForCopy(addedObjectId, addDef, objectContext_);
                        } else {
                            // report outputs disabled, but if add is not an update,
                            // then fire a warning to Audit trail
                            if (pathToReplaceUpdate == null) {
                                CMIndications.Audit_Message_FreeFormText("cmReportOutputDisabled",
                                        null, 30000, "Request", "ContentManagerService", "",
                                        "Warning",  null);
                            }
                        }
                    }

                    configurationModified(searchPath, addDef.objectClass);

                    // AuditService integration
                    auditContext.add(addedObjectId, addDef.objectClass);
                    addedObjects.add(addedObjectId);
                } catch (CMStoreObjectNotFound ex) {
                    throwNoParent(addPath);
                } finally {
                    CMQueryUtils.safeQueryResultsRelease(parentQuery);
                    CMQueryUtils.safeQueryResultsRelease(existQuery);
                    CMQueryUtils.safeQueryResultsRelease(addResult);
                }
            }
            // Skipped when references were already resolved up front against the objects to be
            // replaced; otherwise any reference left dangling by a replace is cleared, and the
            // request fails only if failInvalidReferences_ is set.
            if(addWithReplace && hasIDBasedReferences && ! removeInvalidCrossRefs ) {
                // Remove references to objects that were deleted by the replace
                int numberOfInvalidReferences = removeReferencesToDeletedObjects();

                if ( numberOfInvalidReferences > 0 && context.requestInfo.failInvalidReferences_ ) {
                    // throw the error that will fail the whole add request
                    throw new CMException("cmInvalidReference2");   // Invalid reference to a deleted object
                }
            }

            store_.commitTransaction();
            context.committed = true;
            // A later replace in the same request can delete descendants that an earlier entry had
            // just added, so each reported ID is rechecked after commit and addCount_ is lowered
            // for each one that vanished.
            if( addWithReplace && addedObjects.size() > 0) {
                // Only report added objects that still exist after the replace
                CMIntList verifiedAddedObjects = new CMIntList();
                for( int i = 0; i < addedObjects.size(); i++){
                    if( store_.isObjectIDValid(addedObjects.get(i))) {
                        verifiedAddedObjects.add(addedObjects.get(i));
                    } else {
                        addCount_--;
                    }
                }
                addedObjects = verifiedAddedObjects;
            }
            writeObjects(context.tabPrefix1, addedObjects);
            executeRetentionRules(context, retentionInfos);

            /**
             * Check if configuration is enabled to write out reports to the designated output location.
             */
            if (isConfigReportEnabled
                && AdvancedSettings.OUTPUTLOCATION != null) {
                copyOutputsToFileSystem();
            }
        } finally {
            // Runs after both success and failure; after a commit there is no open transaction, so
            // this only undoes work when an exception left the transaction open. Any rollback
            // error is swallowed so it cannot mask the original exception.
            try {
                // Rollback anything that was added if there was an error
                store_.rollbackOpenTransaction();
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    /**
     * Since we are doing an add with update or replace, assert that only one object
     * was selected.
     *
     * @param existQuery existing object returned from query
     * @param context deadlock context
     * @throws CMException 
     */
    private void assertSingleObjectSelected(CMStoreQueryResults existQuery, DeadlockContext context) throws CMException {
        String searchPath = existQuery.getPath();
        if(existQuery.next()) {
        	StringBuilder objectPaths = new StringBuilder(searchPath);
            do {
                objectPaths.append(", ");
                objectPaths.append(existQuery.getSearchPath());
            } while (existQuery.next());
            String error =
                context.requestInfo.action_ == ACTION_UPDATE
                    ? "cmAddWithUpdateFailed"
                    : "cmAddWithReplaceFailed";
            throw new CMException(error,
                    new CMException.Parm("Objects", 
                    objectPaths.toString()));
        }
    }

    /**
     * Notify dispatchers of capacity when Content Manager is added.
     *
     * @param addPath path to the parent of the added object
     * @param objectId the objectID of the potentially newly added CS
     * @throws CMException if operation fails
     */
    private void notifyContentManagerAdded(CMStoreXPath addPath, int objectId) throws CMException {
        CMProperty[] dispatcherProps = { CMProperty.DISPATCHERPATH, CMProperty.CAPACITY };
        CMStoreQueryResults results = null;

        try {
            results = store_.executeQuery(addPath, dispatcherProps, null, CMStore.OP_ADD,
                    CMStore.PERM_ADMINQUERY, null);
            if (results.next()) {
                Object dispatcherPath = results.getValue(0);
                Object dispatcherCapacity = results.getValue(1);
                store_.addedContentManagerService(objectId, dispatcherPath, dispatcherCapacity);
            }
        } finally {
            if (results != null) {
                results.release();
                results = null;
            }
        }
    }

    private void throwNoParent(CMStoreXPath addPath) throws CMException {
        throw new CMException(new CMException(
                "cmFailNoParent"), "cmBadSelection",
                new CMException.Parm[] { new CMException.Parm("Name",
                        CMQueryUtils.getPath(store_, addPath)) });
    }
    /**
     * Gets the tenant used when applying retention rules.
     * @param addDef
     * @return tenantId
     * @throws CMException
     */
    private int getTenantIDForRetentions(AddDef addDef) throws CMException {
        // An explicit tenant ID in the definition overrides the current user's tenant.
        if (addDef.contains(CMProperty.TENANTID)) {
            String tenantIDStr = (String)addDef.get(CMProperty.TENANTID);
            return tenantRegistry.getTenantIdIntFromString(tenantIDStr, false);
        }
        return CMExecutionContext.get().getCurrentUserTenantId();
    }

    private void applyTenantIDVirtualInheritanceRule(AddDef addDef,
                                                                                      int parentTenantId)
                        throws CMException {
        boolean applyVirtualInheritance = false;
        // Models and model views always take the parent's tenant. Other classes take it only when
        // no tenant is given and the user's tenant may not sit under the parent.
        if (addDef.objectClass == CMObjectClass.MODEL || addDef.objectClass == CMObjectClass.MODELVIEW) {
            applyVirtualInheritance = true;
        } else {
            applyVirtualInheritance = !addDef.contains(CMProperty.TENANTID) &&
                           !MultiTenancyUtils.isValidContainment(
                                            parentTenantId, CMExecutionContext.get().getCurrentUserTenantId());
        }
        if (applyVirtualInheritance) {
            String parentTenantIdStr = tenantRegistry.getTenantIdStringFromInt(parentTenantId);
            addDef.remove(CMProperty.TENANTID);
            addDef.addUnique(CMProperty.TENANTID, parentTenantIdStr);
        }
    }

    /**
     * Runs after commit, one transaction per rule, so a failure here never undoes the added
     * objects. The first failure stops the remaining rules, and the caller's read tenant filter is
     * always restored.
     */
    private void executeRetentionRules(DeadlockContext context, List<RetentionInfo> retentionInfos) {
        // Errors while applying retention rules are logged and do not fail the add.
        ReadTenantFilter originalTenantFilter = null;
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            originalTenantFilter  = ctx.getReadTenantFilter();

            for (int index = 0; index < retentionInfos.size(); index++) {
                RetentionInfo info = retentionInfos.get(index);
                Object retention = info.retention;
                if (info.parentSearchPath != null) {
                    if (retention == null) {
                        CMProperty[] props = new CMProperty[] { CMProperty.RETENTIONS };
                        CMStoreQueryResults parentQuery = null;
                        try {
                            int tenantId = info.tenantId;
                            // A nonzero tenant reads with its own tenant plus 0; tenant 0 reads
                            // with 0 alone.
                            if (tenantId != 0) {
                            	ctx.setReadTenantFilter(new ReadTenantFilter.FixedListTenantFilter(tenantId, 0));
                            } else {
                            	ctx.setReadTenantFilter(new ReadTenantFilter.FixedListTenantFilter(tenantId));
                            }
                            try{
                                CMStoreXPath path = new CMStoreXPath(info.parentSearchPath);
                                parentQuery = store_.executeQuery(path, props, null, CMStore.OP_QUERY, context.permWrite, null);
                            }catch (CMStoreObjectNotFound ex){
                                // Can be thrown if the add requests are passed with search expressions. So continue on
                                // processing the remaining addDefs
                                continue;
                            }

                            if (parentQuery == null || !parentQuery.next()) {
                                // Can be thrown if the add requests are passed with search expressions. So continue on
                                // processing the remaining addDefs
                                continue;
                            }
                            retention = parentQuery.getValue(0);

                            if (retention == null){
                                // If still no retentions (can be empty in updates) then nothing to do
                                continue;
                            }

                            // Save retentions of parent for any subsequent matching
                            for (int j = index; j < retentionInfos.size(); j++) {
                                RetentionInfo otherInfo = retentionInfos.get(j);
                                if (otherInfo.parentSearchPath.equals(info.parentSearchPath)) {
                                    otherInfo.retention = info.retention;
                                }
                            }
                        } finally {
                            if (parentQuery != null) {
                                parentQuery.release();
                                parentQuery = null;
                            }
                        }
                    }
                    // execute the retention rule, if there is one
                    store_.beginTransaction();
                    try {
                       CMRetentionRuleArray rules = (CMRetentionRuleArray)retention;
                       CMRetentionRule rule = rules.getRule(info.objectClass);
                       if (rule != null) {
                           executeRetentionRule(store_, rule, info.parentSearchPath, -1, info.tenantId);
                       }                    } catch (CMException ex) {
                        throw new CMException(ex, "cmRetentionFailed");
                    }
                    store_.commitTransaction();
                }
            }
        } catch (CMException retEx) {
            // Errors for retention rules shouldn't invalidate the entire add operation.
            // Just log it.
            if (AdvancedSettings.LOGRETENTIONRULEERRORS) {
                CMIndications.logException(retEx);
            }
        } finally {
            try{
                store_.rollbackOpenTransaction();
            }catch (Exception e) {}
            CMExecutionContext.get().setReadTenantFilter(originalTenantFilter);
        }
    }

    /**
     * Fails if an add with update tries to change the tenant ID of the
     * existing object.
     * @param addDef
     * @param existQuery
     * @throws CMException
     */
    private void validateTenancyForAddWithUpdate(AddDef addDef, CMStoreQueryResults existQuery) throws CMException {
    	CMExecutionContext ctx = CMExecutionContext.get();
    	// Only callers who can edit tenant IDs may supply one on update, and it must equal the
    	// existing tenant.
    	if(addDef.contains(CMProperty.TENANTID) && ctx.isAbleToEditTenantId()){
    		int currentTenantId = existQuery.getTenantID();
    		int tenantIdFromRequest = tenantRegistry.getTenantIdIntFromString((String)addDef.get(CMProperty.TENANTID), false);
    		if(tenantIdFromRequest !=currentTenantId){
    			CMException toBeWrapped = new CMException("cmOperationWithUpdateInvalidTenant", new CMException.Parm("operation", "add"));
    			throw new CMException(toBeWrapped, "cmDuplicateObject");
    		}
    	}
    }

    private void validateTenantIdContainment(AddDef addDef, int parentTenantId, String parentSearchPath) throws CMException {
        boolean addDefContainsTenantIdProperty = addDef.contains(CMProperty.TENANTID);
        // With neither a requested tenant nor unfiltered admin access, the object gets the user's
        // tenant and no check is made.
        if(!addDefContainsTenantIdProperty && !CMExecutionContext.get().hasUnfilteredAdminAccess()) {
            // No tenant requested and no unfiltered admin access: nothing to validate
            return;
        }
        int tenantId = getTargetTenantId(addDef);
        validateTenantIdContainmentForTenantId(tenantId, parentTenantId, parentSearchPath);
    }

    private int getTargetTenantId(AddDef addDef) throws CMException {
        int tenantId = CMExecutionContext.get().getCurrentUserTenantId();
        if(addDef.contains(CMProperty.TENANTID)) {
            String tenantIdString = (String)addDef.get(CMProperty.TENANTID);
            tenantId = tenantRegistry.getTenantIdIntFromString(tenantIdString, false);
        }
        return tenantId;
    }

    private String getTargetTenantIdAsString(AddDef addDef) throws CMException {
        return tenantRegistry.getTenantIdStringFromInt(getTargetTenantId(addDef));
    }

    private void validateTenantIdContainmentForTenantId(int tenantId, int parentTenantId, String parentSearchPath)
            throws CMException {
        if(!MultiTenancyUtils.isValidContainment(parentTenantId, tenantId)){
            String tenantIdString = tenantRegistry.getTenantIdStringFromInt(tenantId);
            String parentTenantString = tenantRegistry.getTenantIdStringFromInt(parentTenantId);
            throw new CMException("cmInvalidTenantContainment",
                              new CMException.Parm("tenant", tenantIdString),
                              new CMException.Parm("path", CMQueryUtils.getPath(store_, parentSearchPath)),
                              new CMException.Parm("parentTenant", parentTenantString));
        }
    }

    @Override
    protected void validateAdd(String parentPath, AddDef addDef) throws CMException {
        super.validateAdd(parentPath, addDef);
        validateName(addDef);
        // A tenant object resolving to tenant 0 is refused, including one with no tenant given
        // whose user is in tenant 0.
        if(addDef.objectClass == CMObjectClass.TENANT && getTargetTenantId( addDef )== 0) {
        	throw new CMException("cmCantCreatePublicTenantObject");
        }
    }

    /**
     * Resolve any ID-based references within the given add request.
     * @param requestInfo The request that has been received from the client.
     * @throws CMException
     */
    private void resolveIDBasedReferences(RequestInfo requestInfo) throws CMException {
        // The replaceSet is set only if we are replacing
        HashSet<Integer> objectsToBeReplaced = null;
        if ( requestInfo.action_ == ACTION_REPLACE ) {
            objectsToBeReplaced = getObjectsThatWillBeReplaced(requestInfo);
        }

        int j = 0;
        while(j < requestInfo.addDefs_.size()) {
            AddDef addDef = requestInfo.addDefs_.get(j);
            resolveIDBasedReferences(addDef, requestInfo.failInvalidReferences_, false, objectsToBeReplaced);
            j++;
        }
    }

    /**
     * Retrieve all the objects that will be replaced as part of the request.
     * This should only be called if the request is replacing objects.
     * @param requestInfo The original client request.
     * @return A list of object IDs that are going to be replaced.
     * @throws CMException Thrown if there is a problem retrieving the objects.
     */
    private HashSet<Integer> getObjectsThatWillBeReplaced(RequestInfo requestInfo) throws CMException {
        HashSet<Integer> objectIDs = new HashSet<Integer>();
        for(int i = 0; i < requestInfo.addDefs_.size(); i++) {
            // Build an XPath expression that selects the existing object
            // with the same name, and retrieve its ID.
            AddDef addDef = requestInfo.addDefs_.get(i);
            // Unnamed entries always get fresh names, so they never replace anything and are
            // skipped.
            if ( addDef.name != null || addDef.localizedName != null ) {
                CMStoreXPath addPath = new CMStoreXPath(getAddPath(addDef).getOriginalPath());
                addPath = new CMStoreXPath(addPath, getNamePredicatePath(addDef), false);
                CMStoreQueryResults results = store_.executeQuery(addPath, null, null,
                                                                  CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                try {
                    // Only the first match is recorded; extra matches fail later in probe.
                    if ( results.next() ) {
                        objectIDs.add(results.getObjectID());
                    }
                } finally {
                    CMQueryUtils.safeQueryResultsRelease(results);
                }
            }
        }
        return objectIDs;
    }

    protected CMStoreXPath getAddPath(AddDef addDef) throws CMException {
        CMStoreXPath path;
        if (addDef.searchPath != null) {
            path = addDef.searchPath;
        }else {
            path = objectContext_;
        }
        // Each definition needs its own path or the request context; with neither, the add has no
        // parent.
        if (path == null) {
            throw new CMException("cmNoSelection");
        }
        return path;
    }

    protected String getNamePredicatePath(AddDef addDef) {
        CMBasePropertyValue name = addDef.localizedName;
        if (name == null) {
            name = new CMDbStoreString(addDef.name);
        }
        return "*[" + getNamePredicate(name) + "]";
    }

    /**
     * Removes references to objects that no longer exist.
     * @return The number of references cleared because objects were not found.
     * @throws CMException Thrown if an error occurrs.
     */
    private int removeReferencesToDeletedObjects() throws CMException {
        return store_.removeReferencesToNonexistentObjects();
    }
}
