/*
 * Records the outcome of a deployment (import or export) in the content store as a run-history
 * object with a tree of deployment-detail objects under it. The addRoot* methods and
 * addErrorDetail look up the deployed object. addDetail then builds a detail path that mirrors the
 * object's location under the run history, ensureDetailParentExists creates any missing
 * intermediate details recursively, and createDetailObject writes one detail with its status,
 * fault-detail XML, severity and time. saveDetail queues details for addSavedDetails to write in
 * batches, updateDetail appends messages to an existing detail, and updateRunHistory writes the
 * final status and highest severity. Store-writing methods lock the run history, work in a
 * transaction, and in finally roll back what is still open and release the locks, logging failures
 * instead of throwing them.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreFaultDetailArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.request.Deployment;
import com.norbevia.cm.server.CMDataUpgradeException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFactory;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;

public class DeploymentHistory
{
    /**
     * Queued detail entry: the deployed object's id, the status index and an optional exception.
     * saveDetail fills it and addSavedDetails consumes it.
     */
    private static class SaveDeploymentDetail
    {
        int id;
        int statusDeploy;
        CMException errors;
    }

    /**
     * The prefixes come from the SOAP namespace constants, so the generated fault-detail XML uses
     * the same prefixes as the rest of the SOAP output. XSI_TYPE opens a type attribute whose type
     * name and closing quote each fragment below supplies.
     */
    private static final String XSI_TYPE = CMSOAPConstants.NS_XMLSCHEMAINSTANCE.getPrefix() + ":type=\"";
    private static final String XSD = CMSOAPConstants.NS_XMLSCHEMA.getPrefix();
    private static final String SOAP_ENC = CMSOAPConstants.NS_SOAP_ENC.getPrefix();
    private static final String CM_PREFIX = "cm";

    /** Constant string for error message type. */
    private static final String DEPLOYMESSAGETYPE_ERROR = "error";
    /** Constant string for warning message type. */
    private static final String DEPLOYMESSAGETYPE_WARNING = "warning";
    /** Constant string for information message type. */
    private static final String DEPLOYMESSAGETYPE_INFORMATION = "information";
    /** Constant string for output serialization */
    private static final String DeployMessageItem1 = "<item " + XSI_TYPE + CM_PREFIX + ":faultDetail\">\r\n";
    /**
     * formatErrors concatenates these fragments in a fixed order: outer item, errorCode,
     * message-array header with a count, one inner item per chained message, severity, then the
     * closing tags. Each value sits between a fragment and its matching Post fragment.
     */
    private static final String DeployMessageErrorCode = "\t<errorCode " + XSI_TYPE + XSD + ":string\">";
    private static final String DeployMessageErrorCodePost = "</errorCode>\r\n";
    /**
     * The header ends inside the arrayType attribute. formatErrors appends the message count and
     * DeployMessageMessageArrayPost closes it, giving for example faultDetailMessage[3]">.
     */
    private static final String DeployMessageMessageArray = "\t<message " + XSI_TYPE +
            SOAP_ENC + ":Array\" " + SOAP_ENC + ":arrayType=\"" + CM_PREFIX + ":faultDetailMessage[";
    private static final String DeployMessageMessageArrayPost = "]\">\r\n";
    private static final String DeployMessageMessage = "\t\t\t<message " + XSI_TYPE + XSD + ":string\">";
    private static final String DeployMessageMessagePost = "</message>\r\n";
    private static final String DeployMessageNesting = "\t\t\t<nestingLevel " + XSI_TYPE + XSD + ":int\">";
    private static final String DeployMessageNestingPost = "</nestingLevel>\r\n";
    private static final String DeployMessageItem2 = "\t\t<item " + XSI_TYPE + CM_PREFIX + ":faultDetailMessage\">\r\n";
    private static final String DeployMessageItem2End = "\t\t</item>\r\n";
    private static final String DeployMessageSeverity = "\t<severity " + XSI_TYPE + XSD + ":string\">";
    private static final String DeployMessageSeverityPost = "</severity>\r\n";
    private static final String DeployMessageMessageArrayEnd = "\t</message>\r\n";
    private static final String DeployMessageItem1End = "</item>\r\n";

    /**
     * Appended after a run-history path to address the detail object that stands for the store
     * root: a root-class step whose name attribute is "/".
     */
    private static final String rootObjSearchPathSuffix_ =
        CMObjectClass.ROOT.getName()
        + "[@name='" + "/" + "']";

    /**
     * Id of the root detail once addErrorDetail has created it, and -1 before that. Once it is
     * set, further root messages are appended to that detail through updateDetail instead of
     * creating a new one.
     */
    private int rootDetailId_ = -1;

    // database connect
    private ICMLockManager lockMgr_;
    private CMStore store_;
    /**
     * Supplies the store and the cancellation flag. Every adding or updating method returns early
     * once the request is cancelled.
     */
    private Deployment requestHandler;
    /**
     * Chooses between the export and import message codes and the default status of the root
     * detail.
     */
    private boolean isExport_;
    /**
     * Path of the object most recently passed to addDetail. It is kept only so it can be reported
     * as realPath when a parent detail cannot be created.
     */
    private String addDetailPath_ = null;
    /**
     * Highest ErrorLevel among the exceptions written by createDetailObject and updateDetail, or
     * -1 while none has been written. updateRunHistory stores it only when it is above 0.
     */
    private int maxDetailSeverity_ = -1;

    //run history object
    private String spRunHistory_;
    /**
     * Parsed once in the constructor and reused for locking and for the queries that check or
     * update the run history itself.
     */
    private CMStorePath spRunHistoryStorePath_ = null;

    //saved details
    private ArrayList<SaveDeploymentDetail> saveDetailList_ = null;

    // Constructor
    public DeploymentHistory(Deployment requestHandler, String runHistoryPath, boolean isExport)
            throws CMException
    {
        // Delegates with a default path factory. The protected constructor accepts any factory,
        // which then parses the run-history path.
        this(requestHandler, runHistoryPath, isExport, new CMStorePathFactory());
    }

    protected DeploymentHistory(Deployment requestHandler, String runHistoryPath, boolean isExport,
            CMStorePathFactory pathFactory)
            throws CMException
    {
        this.requestHandler = requestHandler;

        this.spRunHistory_ = runHistoryPath;
        this.spRunHistoryStorePath_ = pathFactory.parse(this.spRunHistory_);

        // The store and its lock manager are fixed for the lifetime of this object. Every
        // transaction and lock below goes through them.
        this.store_ = requestHandler.getStore();
        this.lockMgr_ = this.store_.getLockManager();
        this.isExport_ = isExport;
    }

    /**
     * Returns the highest ErrorLevel recorded so far, or -1 when no detail carried an exception.
     */
    public int getMaxDetailSeverity()
    {
        return maxDetailSeverity_;
    }

    /**
     * The names and values lists are parallel. Each helper of this kind adds exactly one entry to
     * each list, so index i of both lists describes the same property.
     */
    protected void setHistoryStatus(ArrayList<CMProperty> propNames, ArrayList<Object> propValues, boolean success)
    {
        propNames.add(CMProperty.STATUS);
        propValues.add(success ? "succeeded" : "failed");
    }

    /**
     * Stamps the run history with the current time in ISO form as its actual completion time.
     */
    protected void setActualCompletionTime(ArrayList<CMProperty> propNames, ArrayList<Object> propValues)
    {
        String now = CMDateUtils.getIsoDate();
        propNames.add(CMProperty.ACTUALCOMPLETIONTIME);
        propValues.add(now);
    }

    /**
     * Clears the path's lock bookkeeping before setting the usage flag, so locks from an earlier
     * call are not taken as already held. Callers pass 13 when updating the run history and 11
     * when adding details. Every caller pairs this with releaseLocks in a finally block.
     */
    private void lockHistory(int usage)
            throws CMException
    {
        spRunHistoryStorePath_.clearLocksHaveBeenObtained();
        spRunHistoryStorePath_.setLockManagerUsageFlag(usage);
        lockMgr_.requestLocks(spRunHistoryStorePath_);
    }

    /**
     * Rolls back the open transaction, if any.
     */
    private void rollbackOpenTransaction()
    {
        // Rolls back only when a transaction is still open, so it does nothing after a successful
        // commit. A rollback failure is logged so the cleanup in finally blocks does not replace
        // the original outcome.
        if (store_.inTransaction())
        {
            try
            {
                store_.rollbackTransaction();
            } catch (CMException ex)
            {
                CMIndications.logException(ex);
            }
        }
    }

    /**
     * Catches any Exception and logs it, so it can run last in a finally block.
     */
    private void releaseLocks()
    {
        try
        {
            lockMgr_.releaseLocks();
        } catch (Exception e)
        {
            CMIndications.logException(e);
        }
    }

    // Serializes the exception chain as a faultDetail XML item
    private static String formatErrors(CMException exception)
    {
        // The severity label comes from the top exception's level: exactly warn gives "warning",
        // any lower level gives "information", and any higher level stays "error".
        String messageType = DEPLOYMESSAGETYPE_ERROR;
        if (exception.ErrorLevel == CMIndications.IPF_LEVEL_WARN)
        {
            messageType = DEPLOYMESSAGETYPE_WARNING;
        } else
            if (exception.ErrorLevel < CMIndications.IPF_LEVEL_WARN)
            {
                messageType = DEPLOYMESSAGETYPE_INFORMATION;
            }
        String errorXML;

        Exception ex;
        int count = 0;

        // The first pass only counts the chain. Each CMException leads to its cause through
        // getException, and the walk stops after the first link that is not a CMException. For
        // example, a CMException wrapping a CMException wrapping an IOException gives a count of
        // 3.
        for (ex = exception; ex != null;)
        {
            if (ex instanceof CMException)
            {
                CMException cmex = (CMException)ex;
                ex = cmex.getException();
            } else
            {
                ex = null;
            }
            count++;
        }
        StringBuffer errorBuf = new StringBuffer(512);
        errorBuf.append(DeployMessageItem1);
        errorBuf.append(DeployMessageErrorCode).append(exception.getCode()).append(DeployMessageErrorCodePost);
        // The count goes into the SOAP arrayType, so it must equal the number of inner items
        // written by the second loop, which walks the same chain.
        errorBuf.append(DeployMessageMessageArray).append(String.valueOf(count)).append(DeployMessageMessageArrayPost);
        int nesting = 0;

        // The second pass writes one faultDetailMessage item per link. Each message is localized
        // through the top exception and XML-escaped, with nestingLevel 0 for the outermost link
        // and one more for each link after it.
        for (ex = exception; ex != null;)
        {
            // Message text may hold markup characters, which escaping keeps from breaking the XML
            // stored as the detail's message.
            String message = exception.getLocalizedMessage(ex);
            errorBuf.append(DeployMessageItem2).append(DeployMessageMessage).append(XMLUtils.escape(message))
                    .append(DeployMessageMessagePost).append(DeployMessageNesting).append(String.valueOf(nesting))
                    .append(DeployMessageNestingPost).append(DeployMessageItem2End);
            if (ex instanceof CMException)
            {

                CMException cmex = (CMException)ex;
                ex = cmex.getException();
            } else
            {
                ex = null;
            }
            nesting++;
        }
        errorBuf.append(DeployMessageMessageArrayEnd);
        errorBuf.append(DeployMessageSeverity).append(messageType).append(DeployMessageSeverityPost);
        errorBuf.append(DeployMessageItem1End);
        errorXML = errorBuf.toString();
        return errorXML;
    }

    /**
     * Wraps any failure under the export-failed or import-failed code and records it on the root
     * detail with status 7. The null check comes after the cancellation check, so a cancelled
     * request returns quietly even for a null error.
     */
    public void addRootDetail(Throwable error)
    {
        if (requestHandler.isRequestCancelled())
            return;

        if (error == null)
        {
            throw new IllegalArgumentException();
        }

        String code = isExport_ ? "cmExportFailed" : "cmImportFailed";

        CMException ex;

        // A CMException goes through the CMException-taking constructor, so formatErrors can still
        // walk into the original chain. Any other throwable goes through the generic constructor.
        if (error instanceof CMException)
        {
            ex = new CMException((CMException)error, code);
        } else
        {
            ex = new CMException(error, code);
        }
        addErrorDetail("/", 7, ex);
    }

    /**
     * Records the given exception on the root detail with status 7, leaving its level as it is.
     */
    public void addRootError(CMException ex)
    {
        if (ex == null)
        {
            throw new IllegalArgumentException();
        }

        addErrorDetail("/", 7, ex);
    }

    /**
     * Forces the level to warn before recording, so formatErrors labels the message "warning" and
     * the detail severity follows the warn level.
     */
    public void addRootWarning(CMException ex)
    {
        ex.ErrorLevel = CMIndications.IPF_LEVEL_WARN;

        addErrorDetail("/", 7, ex);
    }

    /**
     * Writes an information message with the deployed and failed counts as parameters number1 and
     * number2. Status -1 lets addErrorDetail choose the default root status for a new root detail.
     * If the root detail already exists, its status is kept, because updateDetail skips statuses
     * below 0.
     */
    public void addRootDetail(int numDeployed, int numFailed)
    {
        if (requestHandler.isRequestCancelled())
            return;

        CMException.Parm[] parms = new CMException.Parm[2];
        parms[0] = new CMException.Parm("number1", Integer.toString(numDeployed));
        parms[1] = new CMException.Parm("number2", Integer.toString(numFailed));

        String code = isExport_ ? "cmInfoDeploymentHistoryExport" : "cmInfoDeploymentHistoryImport";

        CMException infoEx = new CMException(code, parms);
        infoEx.ErrorLevel = CMIndications.IPF_LEVEL_INFO;

        // Information level is below warn, so formatErrors labels this message "information".
        addErrorDetail("/", -1, infoEx);
    }

    /**
     * Information message naming the old and the new setting. It uses the same status -1 handling
     * as the counts message.
     */
    public void addRootDetailObsoleteSetting()
    {
        if (requestHandler.isRequestCancelled())
            return;

        CMException.Parm[] parms = new CMException.Parm[2];
        parms[0] = new CMException.Parm("OldSetting", "CM.TENANTS_DEPLOYMENT_UPDATE_TARGET");
        parms[1] = new CMException.Parm("NewSetting", "tenantsContentConflictResolution");

        CMException infoEx = new CMException("cmInfoDeploymentObsoleteSetting", parms);
        infoEx.ErrorLevel = CMIndications.IPF_LEVEL_INFO;

        addErrorDetail("/", -1, infoEx);
    }

    /**
     * Updates a deployment history object
     * 
     * @param propNames names of the properties to be updated
     * @param propValues values of the properties to be updated
     */
    public void updateHistory(ArrayList<CMProperty> propNames, ArrayList<Object> propValues)
    {
        // Locks the run history with usage 13, then updates it in a transaction through a query
        // opened for update with write permission. Any failure, including a missing run history,
        // is logged under cmFailedUpdateDeployStatus and not passed on to the caller.
        CMStoreQueryResults results = null;

        try
        {
            this.lockHistory(13);
            this.store_.beginTransaction();

            // Find and update
            results =
                this.store_.executeQuery(this.spRunHistoryStorePath_, null, null, CMStore.OP_UPDATE, CMStore.PERM_WRITE, null);

            // An empty result means the run-history object is gone. The error reports the path
            // resolved through CMQueryUtils and is logged by the catch below.
            if (!results.next())
            {
                throw new CMException("cmMissingDeployRunHistory", new CMException.Parm("Path",
                        CMQueryUtils.getPath(store_, spRunHistory_)));
            }

            // Reset the results to the top.
            results.reset();
            // The existence check moved the cursor, which the reset above returns to its start
            // before update uses the results.
            this.store_.update(results, propNames, propValues);

            this.store_.commitTransaction();

        } catch (Exception ex)
        {
            CMIndications.logException(new CMException(ex, "cmFailedUpdateDeployStatus"));
        } finally
        {
            // Results are released before the rollback and lock release. After a successful commit
            // the rollback does nothing.
            if (results != null)
            {
                results.release();
            }
            this.rollbackOpenTransaction();
            this.releaseLocks();
        }

    }

    /**
     * Stamps the completion time and the status, plus the maximum detail severity converted to the
     * severity enumeration when it is above 0. The maximum covers only the details written before
     * this call, so it belongs after the last detail is added.
     */
    public void updateRunHistory(boolean success)
    {
        if (CMIndicationGlobals.bDEP_Info_isEnabled)
        {
            CMIndications.CMTrace("cmDeployUpdateHistory", new CMException.Parm("file", spRunHistory_));
        }
        ArrayList<CMProperty> propNames = new ArrayList<CMProperty>();
        ArrayList<Object> propValues = new ArrayList<Object>();

        setActualCompletionTime(propNames, propValues);
        setHistoryStatus(propNames, propValues, success);

        if (maxDetailSeverity_ > 0)
        {
            propNames.add(CMProperty.MAXIMUMDETAILSEVERITY);
            propValues.add(CMDataUpgradeUtils.convertIPFLevelToSeverityEnum(maxDetailSeverity_));
        }
        if (!propNames.isEmpty())
        {
            this.updateHistory(propNames, propValues);
        }
    }

    /**
     * Adds a detail for the object at searchPath with the given status and exception. For the root
     * path, the first successful call creates the root detail and caches its id, and later calls
     * append to that detail through updateDetail. Failures are logged rather than thrown.
     */
    public void addErrorDetail(String searchPath, int statusDeploy, CMException errors)
    {
        if (requestHandler.isRequestCancelled())
            return;

        // check if it is the root
        if (searchPath == "/")
        {
            // if this is error for the root, then need to check to see if root has been created already
            if (rootDetailId_ != -1)
            {
                // root already exists, then we want to update that folder
                updateDetail(searchPath, rootDetailId_, statusDeploy, errors);
                return;
            }
            // if a root object is being added, then use a default status if nothing was passed in
            if (statusDeploy == -1)
            {
                // Status -1 asks for the default root status: 6 for an export and 3 for an import.
                // Both are indexes into CMSOAPConstants.DEPLOYMENTSTATUS.
                statusDeploy = this.isExport_ ? 6 : 3;
            }
        }

        int objId;

        try
        {
            // Usage 11 is the lock usage passed for every detail-adding path.
            this.lockHistory(11);
            this.store_.beginTransaction();

            String strPath = null;
            CMObjectClass objClass = null;
            String strName = null;
            CMBasePropertyValue objectName = null;
            CMAncestors ancestors = null;

            CMStoreQueryResults results = null;

            CMStorePath queryPath = new CMStoreXPath(searchPath);

            try
            {
                // The properties are read back by position, so index 0 is the ancestors, 1 the
                // default name and 2 the name.
                CMProperty[] props =
                    new CMProperty[] {CMProperty.ANCESTORS, CMProperty.DEFAULTNAME, CMProperty.NAME};

                results =
                    this.store_.executeQuery(queryPath, props, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_ADMINQUERY, null);

                // No match is reported under cmDeployQueryDetailMatchFailed. The outer catch logs
                // it together with the caller's exception.
                if (!results.next())
                {
                    throw new CMException("cmDeployQueryDetailMatchFailed", new CMException.Parm("path", searchPath));
                }
                // addDetail builds a path from ancestors only when this search path does not start
                // with a slash.
                strPath = results.getSearchPath();
                objClass = results.getObjectClass();
                ancestors = (CMAncestors)results.getValue(0);
                strName = results.getValue(1).toString();
                objectName = (CMBasePropertyValue)results.getValue(2);
            } finally
            {
                if (results != null)
                {
                    CMQueryUtils.safeQueryResultsRelease(results);
                }
            }

            // Parent id 0 makes addDetail find or create the parent chain itself. returnParent is
            // false, so objId is the new detail's own id.
            objId = this.addDetail(strPath, 0, objClass, strName, objectName, ancestors, statusDeploy, errors, false);

            this.store_.commitTransaction();

            if (searchPath == "/")
            {
                // The id is cached only when a detail was created. A -1 result (duplicate,
                // cancelled or unusable path) leaves the next root message to try creating the
                // root again.
                if (objId != -1)
                {
                    // save the root folder id
                    rootDetailId_ = objId;
                }
            }
        } catch (Exception e)
        {
            // The caller's exception is logged here because its detail was not written, and it
            // would otherwise be lost.
            if (errors != null)
            {
                CMIndications.logException(errors);
            }
            CMIndications.logException(new CMException(e, "cmErrorDeploymentDetail2",
                    new CMException.Parm[] {new CMException.Parm("path", searchPath)}));
        } finally
        {
            this.rollbackOpenTransaction();
            this.releaseLocks();
        }

    }

    /**
     * Queues a detail without touching the store. The list is created on first use, keeps
     * insertion order, and is cleared by addSavedDetails whether writing succeeds or not.
     */
    public void saveDetail(int id, int statusDeploy, CMException errors)
    {
        if (saveDetailList_ == null)
        {
            saveDetailList_ = new ArrayList<SaveDeploymentDetail>();
        }
        SaveDeploymentDetail detail = new SaveDeploymentDetail();
        detail.id = id;
        detail.statusDeploy = statusDeploy;
        detail.errors = errors;
        saveDetailList_.add(detail);
    }

    /**
     * Writes the queued details in queue order under one lock. The first entry goes through
     * addDetail with returnParent set, and the parent detail id it returns is reused for every
     * later entry. All later entries are therefore created as siblings under that parent without
     * further path lookups.
     */
    public void addSavedDetails()
    {
        if (requestHandler.isRequestCancelled())
            return;

        if (saveDetailList_ == null)
        {
            return;
        }

        SaveDeploymentDetail detail;

        int i = -1;
        int size;
        // Index of the last entry in a committed batch. After a failure, only entries after it
        // have been rolled back and have their exceptions logged.
        int lastCommited = -1;

        try
        {
            this.lockHistory(11);

            int transactionCounter = 0;
            this.store_.beginTransaction();

            size = saveDetailList_.size();
            int parentDetailId = -1;
            for (i = 0; i < size; i++)
            {
                detail = saveDetailList_.get(i);

                // Each entry is looked up by object id rather than by path.
                int[] object_ids = new int[] {detail.id};
                String strPath = null;
                CMObjectClass objClass = null;
                String strName = null;
                CMBasePropertyValue objectName = null;
                CMAncestors ancestors = null;

                transactionCounter++;
                CMStoreQueryResults results = null;
                try
                {
                    CMProperty[] props =
                        new CMProperty[] {CMProperty.ANCESTORS, CMProperty.DEFAULTNAME, CMProperty.NAME};

                    results =
                        this.store_.executeQuery(object_ids, props, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_ADMINQUERY, null);

                    if (!results.next())
                    {
                        throw new CMException("cmDeployQueryDetailMatchFailed", new CMException.Parm("path",
                                CMQueryUtils.getPath(store_, "id=" + String.valueOf(detail.id))));
                    }
                    strPath = results.getSearchPath();
                    objClass = results.getObjectClass();
                    ancestors = (CMAncestors)results.getValue(0);
                    strName = results.getValue(1).toString();
                    objectName = (CMBasePropertyValue)results.getValue(2);
                } catch (CMException ex)
                {
                    // Query failures are rewrapped with a path resolved from the id, so the log
                    // names the object and not just a number.
                    throw new CMException(ex, "cmDeployQueryDetailMatchFailed",
                            new CMException.Parm[] {new CMException.Parm("path",
                            CMQueryUtils.getPath(this.store_, "id=" + String.valueOf(detail.id)))});
                } finally
                {
                    if (results != null)
                    {
                        CMQueryUtils.safeQueryResultsRelease(results);
                    }
                }

                // If the first addDetail returned -1, parentDetailId stays negative and the next
                // entry tries addDetail again.
                if (parentDetailId < 0)
                {
                    parentDetailId =
                        this.addDetail(strPath, 0, objClass, strName, objectName, ancestors, detail.statusDeploy,
                                detail.errors, true);
                } else
                {
                    this.createDetailObject(parentDetailId, strPath, objClass, strName, objectName, ancestors,
                            detail.statusDeploy, detail.errors);
                }
                // The counter counts entries since the last commit, so a commit happens after
                // every 51 entries. For 120 entries, commits follow indexes 50 and 101, and the
                // final commit covers indexes 102 to 119.
                if (transactionCounter > 50)
                {
                    this.store_.commitTransaction();
                    transactionCounter = 0;
                    lastCommited = i;
                    this.store_.beginTransaction();
                }
            }
            this.store_.commitTransaction();
        } catch (Exception e)
        {
            // Exceptions of entries from committed batches are already stored in their details.
            // Only the later, rolled-back entries are logged.
            for (int j = lastCommited + 1; j < saveDetailList_.size(); j++)
            {
                detail = saveDetailList_.get(j);
                if (detail.errors != null)
                {
                    CMIndications.logException(detail.errors);
                }
            }
            CMIndications.logException(new CMException(e, "cmErrorDeploymentDetail"));
        } finally
        {
            // Clearing the queue in finally means each queued detail is written at most once, even
            // after a failure.
            saveDetailList_ = null;
            this.rollbackOpenTransaction();
            this.releaseLocks();
        }
    }

    /**
     * Checks that the run history can still be read, then adds the detail. It opens no transaction
     * of its own, so createDetailObject opens and commits one for each detail it writes. It
     * returns the new id, or the parent id when returnParent is set, and -1 after a failure, which
     * is logged together with the caller's exception.
     */
    public int safeAddDetail(String strPath, int parentDetailId, CMObjectClass objClass, String strName,
            CMBasePropertyValue objectName, CMAncestors ancestors, int statusDeploy, CMException errors,
            boolean returnParent)
    {
        int result = -1;

        CMStoreQueryResults qresults = null;

        try
        {
            this.lockHistory(11);

            // test if the run history is still there
            // when failed test, return immediately
            qresults =
                this.store_.executeQuery(this.spRunHistoryStorePath_, null, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_READ, null);
            // A null or empty result raises cmMissingRunHistory. The catch below logs it and the
            // method returns -1.
            if (qresults == null || !qresults.next())
            {
                throw new CMException("cmMissingRunHistory");
            }
            result = this.addDetail(strPath, parentDetailId, objClass, strName, objectName, ancestors, statusDeploy,
                    errors, returnParent);
        } catch (Exception e)
        {
            if (errors != null)
            {
                CMIndications.logException(errors);
            }
            CMIndications.logException(new CMException(e, "cmErrorDeploymentDetail2",
                    new CMException.Parm[] {new CMException.Parm("path", strPath)}));
        } finally
        {
            if (qresults != null)
            {
                qresults.release();
            }
            this.releaseLocks();
        }
        return result;
    }

    /**
     * Adds a new detail object under the run history for the object at strPath.
     * Missing parent detail objects are created first.
     * 
     * @return the id of the new detail object, the parent detail id when returnParent is set, or -1
     */
    private int addDetail(String strPath, int parentDetailId, CMObjectClass objClass, String strName,
            CMBasePropertyValue objectName, CMAncestors ancestors, int statusDeploy, CMException errors,
            boolean returnParent)
            throws CMException
    {
        if (requestHandler.isRequestCancelled())
            return -1;

        // With no search path, a data upgrade exception still gets a detail: it is filed under the
        // root, named after the object the exception reports when it has one.
        if (strPath == null)
        {
            // it can happen when a data upgrade error is detected on the AS
            if ((strPath == null) && (errors != null) && (errors instanceof CMDataUpgradeException))
            {
                strPath = "/";
                String objName = ((CMDataUpgradeException)errors).getObjectName();
                if (objName != null)
                {
                    strName = objName;
                }
            }
        }

        // Any other case without a path produces no detail, and -1 is returned.
        if (strPath == null)
        {
            return -1;
        }

        addDetailPath_ = strPath;

        StringBuffer buf = new StringBuffer();

        // path to model
        String slashPath = strPath;
        // A path not starting with a slash is replaced by an absolute path built from the
        // ancestors: one class[@name=quoted name] step per ancestor, followed by the object's own
        // step.
        if (slashPath.charAt(0) != '/')
        {

            // Without a class or a name no step can be built. Without ancestors a path is allowed
            // only for status 7, where it is just the object's own step.
            if (((ancestors == null) && (statusDeploy != 7)) || (objClass == null)
                    || (strName == null))
            {
                return -1;
            }

            StringBuffer madePath = new StringBuffer();
            if (ancestors != null)
            {
                for (int i = 0; i < ancestors.getSize(); i++)
                {
                    madePath.append('/');
                    madePath.append(ancestors.getObjectClass(i));
                    madePath.append("[@");
                    madePath.append(CMProperty.NAME.getName());
                    madePath.append("=");
                    madePath.append(CMStoreXPath.attributeQuoteString(ancestors.getName(i)));
                    madePath.append("]");
                }
            }
            madePath.append('/');
            madePath.append(objClass.getName());
            madePath.append("[@");
            madePath.append(CMProperty.NAME.getName());
            madePath.append("=");
            madePath.append(CMStoreXPath.attributeQuoteString(strName));
            madePath.append("]");

            slashPath = madePath.toString();

        }

        // full path to deployment detail
        buf.append(spRunHistory_);
        // The detail path is the run-history path followed by the object path, so the detail tree
        // mirrors where the object lives. For "/" the root step is appended, so the store root
        // gets a detail of its own.
        buf.append(slashPath);
        if (slashPath.equals("/"))
        {
            buf.append(rootObjSearchPathSuffix_);
        }
        String detailPathStr = buf.toString();

        CMStorePath historyPath = CMStoreXPath.parse(this.spRunHistory_);
        CMStorePath detailPath = CMStoreXPath.parse(detailPathStr);
        CMStorePath detailPathParent = detailPath.getParent();
        // Steps below the run history in the parent path are retyped as deployment details,
        // because the details that mirror the ancestors have that class and not the deployed
        // objects' classes. With a two-step history and a four-step parent, steps 2 and 3 are
        // retyped.
        for (int i = historyPath.size(); i < detailPathParent.size(); i++)
        {
            detailPathParent.stepAt(i).setClass(CMObjectClass.DEPLOYMENTDETAIL);
        }

        CMStorePath objectContext = CMStoreXPath.parse(strPath);
        CMStorePath objectContextParent = null;

        try
        {
            // When the object's parent path cannot be resolved, the detail is filed directly under
            // the root detail, with the root as its object context.
            objectContextParent = CMQueryUtils.getParentSearchPath(store_, objectContext);
        } catch (RuntimeException ex)
        {
            // the parent in Deployment Detail list is the root level
            detailPath = CMStoreXPath.parse(this.spRunHistory_ + "/" + rootObjSearchPathSuffix_);
            detailPathParent = detailPath.getParent();
            objectContext = CMStoreXPath.parse("/");
            objectContextParent = CMQueryUtils.getParentSearchPath(store_, objectContext);
        }

        int objId = -1;
        try
        {
            // A parent id below 1 means the caller does not know the parent, so the chain of
            // parent details is looked up and created as needed. addSavedDetails passes a known
            // id, which skips this step.
            if (parentDetailId < 1)
            {
                parentDetailId = this.ensureDetailParentExists(detailPathParent, objectContextParent);
            }

            objId =
                this.createDetailObject(parentDetailId, strPath, objClass, strName, objectName, ancestors,
                        statusDeploy, errors);

        } catch (CMException e)
        {
            // Only a missing parent is recovered from. The detail is then retried under the root
            // detail with the same object data, and every other error code is rethrown.
            if (!e.getCode().equals("cmDeployDetailParentMissing"))
            {
                throw e;
            }
            // the parent in Deployment Detail list is the root level
            buf = new StringBuffer();
            buf.append(spRunHistory_);
            buf.append("/");
            buf.append(rootObjSearchPathSuffix_);
            detailPathStr = buf.toString();

            detailPath = CMStoreXPath.parse(detailPathStr);
            detailPathParent = detailPath.getParent();

            objectContext = CMStoreXPath.parse("/");
            objectContextParent = null;
            parentDetailId = -1;

            try
            {
                objectContextParent = CMQueryUtils.getParentSearchPath(store_, objectContext);
                if (parentDetailId < 1)
                {
                    parentDetailId = this.ensureDetailParentExists(detailPathParent, objectContextParent);
                }
            } catch (CMException ex)
            {
                // The caller's exception is logged before rethrowing, because no detail will hold
                // it.
                if (errors != null)
                {
                    CMIndications.logException(errors);
                }
                throw ex;
            }

            objId =
                this.createDetailObject(parentDetailId, strPath, objClass, strName, objectName, ancestors,
                        statusDeploy, errors);
        }
        // Returning the parent id lets addSavedDetails create the following entries as siblings
        // without repeating the lookup.
        if (returnParent)
        {
            return parentDetailId;
        }
        return objId;
    }

    /**
     * Stamps each detail with the time it was written.
     */
    protected void setDetailTime(ArrayList<CMProperty> propNames, ArrayList<Object> propValues)
    {
        String now = CMDateUtils.getIsoDate();
        propNames.add(CMProperty.DETAILTIME);
        propValues.add(now);
    }

    /**
     * A null exception adds no severity. A level that does not convert to a severity value adds
     * none either.
     */
    protected void setDetailSeverity(ArrayList<CMProperty> propNames, ArrayList<Object> propValues, CMException exception)
    {
        if (exception == null)
            return;

        String severity = CMDataUpgradeUtils.convertIPFLevelToSeverityEnum(exception.ErrorLevel);
        if (severity != null)
        {
            propNames.add(CMProperty.SEVERITY);
            propValues.add(severity);
        }
    }

    /**
     * Builds the property list for one detail and adds it under obj_id. It returns the new id, or
     * -1 when the detail already exists or the add returns no row. A missing parent becomes
     * cmDeployDetailParentMissing, which addDetail uses to retry under the root detail. It also
     * raises maxDetailSeverity_ when the exception's level is higher.
     */
    protected int createDetailObject(int obj_id, String path, CMObjectClass objClass, String strName,
            CMBasePropertyValue objectName, CMAncestors ancestors, int statusDeploy, CMException errors)
            throws CMException
    {
        ArrayList<CMProperty> propNames = new ArrayList<CMProperty>();
        ArrayList<Object> propValues = new ArrayList<Object>();

        // make sure default name is not too long
        if (strName.length() > 255)
        {
            strName = strName.substring(0, 254);
        }
        if (objectName == null)
        {
            objectName = new CMDbStoreString(strName);
        }
        // object class and usage
        if (objClass != null)
        {
            propNames.add(CMProperty.DEPLOYEDOBJECTCLASS);
            propValues.add(objClass.getName());
            propNames.add(CMProperty.DEPLOYEDOBJECTUSAGE);
            propValues.add(objClass.getUsage());
        }

        // determine tenant id for detail object from its parent
        int parentTenantId = store_.getCache().CMCacheGetTenantID(obj_id);
        int tenantIdToUse = MultiTenancyUtils.determineTenantIdWithVirtualInheritance(parentTenantId);
        propNames.add(CMProperty.TENANTID);
        propValues.add(store_.getTenantRegistry().getTenantIdStringFromInt(tenantIdToUse));

        propNames.add(CMProperty.DEPLOYEDOBJECTDEFAULTNAME);
        propValues.add(strName);

        // ancestor names
        if (ancestors != null)
        {
            CMDbStoreStringArray dbAncestors = this.getAnscestorsNames(ancestors);
            propNames.add(CMProperty.DEPLOYEDOBJECTANCESTORDEFAULTNAMES);
            propValues.add(dbAncestors);
        }

        // add status deployment string
        propNames.add(CMProperty.DEPLOYEDOBJECTSTATUS);
        // statusDeploy is an index into CMSOAPConstants.DEPLOYMENTSTATUS, so it must lie within
        // that array.
        propValues.add(CMSOAPConstants.DEPLOYMENTSTATUS[statusDeploy]);

        // add the pointer to real object
        if (path != null)
        {
            // The link to the deployed object is stored as a one-element array holding a reference
            // built from its path.
            propNames.add(CMProperty.DEPLOYEDOBJECT);
            CMDbStoreBaseClassArray baseClassArray = new CMDbStoreBaseClassArray();
            baseClassArray.add(new CMDbStoreObjectReference(path));
            propValues.add(baseClassArray);
        }

        if (errors != null)
        {
            propNames.add(CMProperty.MESSAGE);
            // The exception becomes a fault-detail array with one XML item. updateDetail later
            // appends to it by adding to both the count and the content.
            CMDbStoreFaultDetailArray faultDetailArray = new CMDbStoreFaultDetailArray(1, formatErrors(errors));
            propValues.add(faultDetailArray);

            setDetailSeverity(propNames, propValues, errors);
            if (errors.ErrorLevel > maxDetailSeverity_)
            {
                maxDetailSeverity_ = errors.ErrorLevel;
            }
        }

        // add the detail time
        setDetailTime(propNames, propValues);

        // make sure a transaction is open
        boolean closeTransaction = false;

        // closeTransaction records whether this method owns the transaction. It commits and rolls
        // back only its own, and leaves a caller's open transaction for the caller to finish.
        if (!this.store_.inTransaction())
        {
            this.store_.beginTransaction();
            closeTransaction = true;
        }

        CMStoreQueryResults addResult = null;
        int newObj_id = -1;

        try
        {
            // write out data
            addResult =
                this.store_.addObject(obj_id, objectName, CMObjectClass.DEPLOYMENTDETAIL, propNames, propValues);

            if (addResult.next())
            {
                newObj_id = addResult.getObjectID();
            }

            if (closeTransaction)
            {
                this.store_.commitTransaction();
            }
        } catch (CMStoreDuplicateObject e)
        {
            // object already exist in Deployment History
            return -1;
        } catch (CMStoreObjectNotFound e)
        {
            // special case, this error is thrown when the detail parent not present
            throw new CMException("cmDeployDetailParentMissing", new CMException.Parm("path", path),
                    new CMException.Parm("realPath", addDetailPath_));
        } finally
        {
            if (addResult != null)
            {
                addResult.release();
            }

            if (closeTransaction)
            {
                this.rollbackOpenTransaction();
            }
        }
        return newObj_id;
    }

    /**
     * Ensures that a parent detail object exists for a detail object that is about to be created,
     * creating missing ancestor detail objects recursively.
     * 
     * @param detailPathParent path of the parent detail object
     * @param pathRealObject path of the deployed object matching that parent
     * @return the id of the parent detail object
     * @throws CMException
     */
    private int ensureDetailParentExists(CMStorePath detailPathParent, CMStorePath pathRealObject)
            throws CMException
    {
        // Looks up the parent detail. An object found there must be the run history or a
        // deployment detail, otherwise cmMissingRunHistory is raised. When nothing is found, it
        // first secures the next level up by recursion, then creates this level with status 0 and
        // no message. For an object /f1/f2/obj with neither f1 nor f2 recorded, the chain of calls
        // reaches the run history, then creates the detail for f1, then the one for f2, and
        // returns f2's id.
        int obj_id = -1;
        CMStoreQueryResults results = null;
        try
        {
            results = store_.executeQuery(detailPathParent, null, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_READ, null);
            if (results.next())
            {
                obj_id = results.getObjectID();
                CMObjectClass cls = results.getObjectClass();
                if ((cls != CMObjectClass.HISTORY) && (cls != CMObjectClass.DEPLOYMENTDETAIL))
                    throw new CMException("cmMissingRunHistory");
            }
        } finally
        {
            CMQueryUtils.safeQueryResultsRelease(results);
            results = null;
        }

        if (obj_id < 0)
        {
            CMStorePath detailPathParentParent = detailPathParent.getParent();
            CMStorePath pathRealObjectParent = CMQueryUtils.getParentSearchPath(store_, pathRealObject);
            obj_id = ensureDetailParentExists(detailPathParentParent, pathRealObjectParent);
            String path = null;
            CMObjectClass objClass = null;
            String strName = null;
            CMAncestors ancestors = null;
            CMBasePropertyValue objectName = null;
            try
            {
                boolean notFound = false;

                CMProperty[] props =
                    new CMProperty[] {CMProperty.ANCESTORS, CMProperty.DEFAULTNAME, CMProperty.NAME};

                // The real object is looked up with the plain query operation first. The retry
                // below uses the deployment query operation when that finds nothing.
                results = store_.executeQuery(pathRealObject, props, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (!results.next())
                {
                    // retry the query with different options
                    results.release();
                    results = store_.executeQuery(pathRealObject, props, null, CMStore.OP_DEPLOYMENTQUERY, CMStore.PERM_ADMINQUERY, null);
                    if (!results.next())
                    {
                        notFound = true;
                    }
                }
                if (notFound)
                {
                    throw new CMException("cmDeployDetailParentMissing", new CMException.Parm("path", pathRealObject));
                }
                path = results.getSearchPath();
                objClass = results.getObjectClass();
                ancestors = (CMAncestors)results.getValue(0);
                strName = results.getValue(1).toString();
                objectName = (CMBasePropertyValue)results.getValue(2);

                // The object path stands in for a missing default name. Without either, the detail
                // cannot be named.
                if (strName == null)
                {
                    if (path == null)
                    {
                        throw new CMException("cmDeployQueryDetailMatchFailed",
                                new CMException.Parm("path", pathRealObject));
                    }
                    strName = path;
                }
            } catch (CMException ex)
            {
                // The error codes are normalized and carry the real object's path.
                // cmDeployDetailParentMissing must keep its code, because addDetail falls back to
                // the root detail only for that code. Any other error is wrapped as a match
                // failure and keeps its cause.
                if (ex.getCode().equals("cmDeployQueryDetailMatchFailed"))
                {
                    throw new CMException("cmDeployQueryDetailMatchFailed",
                            new CMException.Parm("path", pathRealObject));
                } else if (ex.getCode().equals("cmDeployDetailParentMissing"))
                {
                    throw new CMException("cmDeployDetailParentMissing", new CMException.Parm("path", pathRealObject));
                } else
                {
                    throw new CMException(ex, "cmDeployQueryDetailMatchFailed",
                            new CMException.Parm[] {new CMException.Parm("path", pathRealObject)});
                }
            } finally
            {
                if (results != null)
                {
                    CMQueryUtils.safeQueryResultsRelease(results);
                }
            }

            obj_id =
                this.createDetailObject(obj_id, path, objClass, strName, objectName, ancestors, 0, null);

            // -1 means the detail already exists or the add returned no row, so there is no id to
            // return and the failure is reported with both the object path and the path being
            // added.
            if (obj_id == -1)
            {
                String pathReal = CMQueryUtils.getPath(store_, pathRealObject);
                throw new CMException("cmDeployDetailParentFailed", new CMException.Parm("path", pathReal),
                        new CMException.Parm("realPath", addDetailPath_));
            }
        }
        return obj_id;
    }

    /**
     * Appends an exception to an existing detail. A detail id below 1 sends the message to the
     * root detail instead, wrapped with the object's path. Otherwise the existing messages are
     * kept and the new one is added after them, the severity is only ever raised, and a status
     * below 0 leaves the stored status unchanged.
     */
    public void updateDetail(String path, int detailId, int status, CMException errors)
    {
        if (requestHandler.isRequestCancelled())
            return;

        if (errors == null)
        {
            throw new IllegalArgumentException("errors == null");
        }

        try
        {
            if (detailId < 1)
            {
                // write error as a root detail error
                int errLevel = errors.ErrorLevel;
                errors =
                    new CMException(errors, "cmProblemImportingObject1",
                            new CMException.Parm[] {new CMException.Parm("path", path)});
                errors.ErrorLevel = errLevel;
                addErrorDetail("/", status, errors);
                return;
            }
            ArrayList<CMProperty> propNames = new ArrayList<CMProperty>();
            ArrayList<Object> propValues = new ArrayList<Object>();
            CMProperty[] props = null;

            if (status >= 0)
            {
                propNames.add(CMProperty.DEPLOYEDOBJECTSTATUS);
                propValues.add(CMSOAPConstants.DEPLOYMENTSTATUS[status]);
            }

            props = new CMProperty[] {CMProperty.MESSAGE, CMProperty.SEVERITY};
            CMStoreQueryResults results = null;
            CMStorePath detailQuery = null;
            try
            {
                // An ID(n) path addresses the detail directly by object id, for example ID(42).
                detailQuery = CMStoreXPath.parse("ID(" + String.valueOf(detailId) + ")");
                this.store_.beginTransaction();
                results =
                    this.store_.executeQuery(detailQuery, props, null, CMStore.OP_QUERY, CMStore.PERM_READ, null);

                if (results.next())
                {
                    // The new message array keeps the old items: its count is the old size plus
                    // one, and its XML is the old content followed by the new item. A detail
                    // holding 2 messages ends up with 3.
                    int msgCount = 1;
                    String msg = formatErrors(errors);
                    // if have a message already, then add this message to that list
                    CMFaultDetailArray details = (CMFaultDetailArray)results.getValue(0);
                    if (details != null)
                    {
                        msgCount += details.getSize();
                        msg = details.getXMLContent(CMProperty.MESSAGE) + msg;
                    }

                    details = new CMDbStoreFaultDetailArray(msgCount, msg);
                    propNames.add(CMProperty.MESSAGE);
                    propValues.add(details);

                    String severity = null;
                    CMString severityObj = (CMString)results.getValue(1);
                    if (severityObj != null)
                    {
                        severity = severityObj.getValue();
                    }
                    int currentSeverity = -1;

                    if (severity != null)
                    {
                        currentSeverity = CMDataUpgradeUtils.convertSeverityEnumToIPFLevel(severity);
                    }
                    // Severity is only raised. A stored warning is replaced by a new error, but a
                    // stored error stays when a warning arrives. A missing stored severity always
                    // takes the new one.
                    if (severity == null || currentSeverity < errors.ErrorLevel)
                    {
                        setDetailSeverity(propNames, propValues, errors);
                        if (errors.ErrorLevel > maxDetailSeverity_)
                        {
                            maxDetailSeverity_ = errors.ErrorLevel;
                        }
                    }
                }
                // Reset the results to the top.
                results.reset();

                // The cursor was moved by next above and is reset before update uses the results.
                this.store_.update(results, propNames, propValues);

                this.store_.commitTransaction();
            } finally
            {
                CMQueryUtils.safeQueryResultsRelease(results);
                rollbackOpenTransaction();
            }
        } catch (Exception e)
        {
            // After a failure the caller's exception is logged at fatal level, which changes its
            // level in place. The update failure itself is then logged at error level with the
            // path.
            errors.ErrorLevel = CMIndications.IPF_LEVEL_FATAL;
            CMIndications.logException(errors);
            CMException e1 =
                new CMException(e, "cmFailedToUpdateDeployDetail",
                        new CMException.Parm[] {new CMException.Parm("path", path)});
            e1.ErrorLevel = CMIndications.IPF_LEVEL_ERROR;
            CMIndications.logException(e1);
        }
    }

    /**
     * Collects only the ancestor names, in the same order as the ancestors, and returns null for
     * null ancestors.
     */
    private CMDbStoreStringArray getAnscestorsNames(CMAncestors ancestors)
    {
        CMDbStoreStringArray anscestorNames = null;

        if (ancestors != null)
        {
            anscestorNames = new CMDbStoreStringArray();
            for (int i = 0; i < ancestors.getSize(); i++)
            {        
                anscestorNames.add(ancestors.getName(i));
            }
        }
        return anscestorNames;
    }
}
