/*
 * Handles a copy request that duplicates stored objects under a target object. getParams turns
 * each request element into a RequestInfo holding the source search paths, the target path, the
 * optional new names and the options. doCommand then takes each source path in turn: it checks
 * every selected object against the target, copies them in one transaction through
 * CMWhileDeadlockExecutor, and emits each copied object. A final transaction relinks references
 * between the groups copied. getParams must run before doCommand, and the handler's inherited
 * target fields, addBuffer_ and the shared store carry state between these steps.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.multitenancy.MultiTenancyUtils;
import com.norbevia.cm.multitenancy.TenantIdCopyAction;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.AuditContext;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMException.Parm;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandlerWithTarget;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * The protected methods that return the result element name, the target and new-name element
 * lookups and the operation name are hooks a subclass can override to reuse this copy flow under
 * other element names.
 */
public class copy extends RequestHandlerWithTarget
{
    public copy( CMStore aStore )
    {
        super( aStore );
    }

    /** {@inheritDoc} */
    public void prepareRequest(IConfiguration c, Request rq) throws CMException
    {
        // When parseForFirstDataElement returns false there is no data element, so nothing is
        // parsed or checked here.
        if (!parseForFirstDataElement()) {
            return;
        }

        // Parses the first request element now; getParams returns early the next time it is handed
        // this same element and clears the marker, so the element is not parsed twice.
        getParams(didGetParmUsingXMLEl_);

        // Only the first parsed request is checked here, and only its first source context.
        RequestInfo requestInfo = (RequestInfo) requestsInfo_.get(0);

        CMStoreXPath objectContext = null;
        if (requestInfo.objectsContexts_ != null && requestInfo.objectsContexts_.size() > 0)
        {
            objectContext = (CMStoreXPath) requestInfo.objectsContexts_.get(0);
            // A union path selects several separate paths, which a copy source may not be, so it
            // is rejected before any work starts.
            if (objectContext != null && objectContext.isUnion())
            {
                throw new CMException("cmBadCompoundPathOp", new Parm("Path", objectContext.getOriginalPath()));
            }
        }
    }

    /**
     * Parsed state for one request element. action_ holds 1 for replace, 2 for fail and 3 for
     * update. targetTenantId stays null unless the targetTenantID option is present.
     */
    public class RequestInfo
    {
        public XMLElement requestElement_;
        public List<ICMStorePath> objectsContexts_;
        public CMStoreXPath targetContext_;
        public List<String> newNames_;
        /**
         * Handed to copyReferencesInGroup after each group is copied.
         */
        public CMStorePath ownerUser_ = null;
        public int action_;
        public boolean bRecursive_;
        /**
         * True unless the faultIfObjectReferenced option is set.
         */
        public boolean clearInvalidReferences_ = true;
        /**
         * When true, doCommand treats a source path that matches no object as success rather than
         * an error.
         */
        public boolean copyAccount_ = false;
        public Integer targetTenantId;
        public boolean keepTenancy;
    };

    /**
     * Carries every value one copy attempt needs, because the deadlock executor calls the attempt
     * method by reflection with only this object and a retry number. The attempt writes results
     * and groupCount back here for doCommand to read.
     */
    private static class DeadlockContext
    {
        /**
         * sourceIds, targetIds and correctOwnerIds are filled by the copy and then used by
         * copyReferencesInGroup in the same transaction. They are emptied at the start of every
         * attempt.
         */
        public CMIntList sourceIds;
        public CMIntList targetIds;
        public CMIntList correctOwnerIds;
        public CMStoreQueryResults resultsSrc;
        public CMStoreQueryResults resultsSrc2;
        public CMStoreQueryResults results;
        public RequestInfo requestInfo;
        public List<String> permissions;
        public int perm = 0;
        public int groupCount = 0;
        public int objectCount = 0;
        public CMStorePath objectContext;
        public String newName;
    };

    public void getParams(XMLElement requestElement) throws CMException
    {
        // Skips an element that prepareRequest already parsed, so it does not get a second
        // RequestInfo.
        if(didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0)
        {
            didGetParmUsingXMLEl_=null;
            return;
        }

        if (lockedPaths_ == null)
            lockedPaths_ = new ArrayList<ICMStorePath>();

        RequestInfo requestInfo = new RequestInfo();
        requestInfo.requestElement_ = requestElement;
        // The RequestInfo is registered first and then filled in place by the parse steps below.
        requestsInfo_.add(requestInfo);

        requestInfo.objectsContexts_ = new ArrayList<ICMStorePath>();
        requestInfo.targetContext_ = null;
        // default update action: fail if the object exists
        requestInfo.action_ = 2;

        // The search element is parsed before the objects element, so its path is always the first
        // entry in objectsContexts_.
        parseSearchPath(requestElement, requestInfo);
        parseTargetSearchPath(requestElement, requestInfo);
        parseOptions(requestElement, requestInfo);
        parseNewNames(requestElement, requestInfo);
        parseObjects(requestElement, requestInfo);
    }

    /**
     * Reads the optional search element. An absent or empty value adds no source context.
     */
    private void parseSearchPath(XMLElement requestElement, RequestInfo requestInfo) throws CMStoreParseException
    {
        String searchPath = requestElement.getOptionalChildValueWithName("search");
        if (searchPath != null && searchPath.length() > 0)
        {
            CMStoreXPath objectContext = (CMStoreXPath) CMStoreXPath.parse(searchPath);
            // Source paths are registered for locking with flag 16, the same flag parseObjects
            // uses for its sources.
            objectContext.setLockManagerUsageFlag(16);
            addObjectContextToLockPaths(objectContext);
            requestInfo.objectsContexts_.add(objectContext);
        }
    }

    private void parseTargetSearchPath(XMLElement requestElement, RequestInfo requestInfo) throws CMException
    {
        String targetSearchPath = getTargetSearchPath(requestElement);
        if (targetSearchPath != null && targetSearchPath.length() > 0)
        {
            requestInfo.targetContext_ = parsePath(targetSearchPath);
            // The target must pass the checks for a non-query command before it is locked with
            // flag 17, which sets it apart from the source paths.
            validatePathForNonQueryCommand(requestInfo.targetContext_, "copy");
            requestInfo.targetContext_.setLockManagerUsageFlag(17);
            addObjectContextToLockPaths(requestInfo.targetContext_);
        }
    }

    private void parseOptions(XMLElement requestElement, RequestInfo requestInfo) throws CMException
    {
        XMLElement optionsXmlElm = requestElement.getOptionalChildWithName("options");
        if (optionsXmlElm != null)
        {
            String updateAction = optionsXmlElm.getOptionalChildValueWithName("updateAction");
            if (updateAction != null && updateAction.length() > 0)
            {
                // Matching ignores case, so "Replace" and "REPLACE" both select action 1. Any
                // other non-empty value fails with cmBadAttrValue.
                if (updateAction.equalsIgnoreCase("replace"))
                    requestInfo.action_ = 1;
                else if (updateAction.equalsIgnoreCase("fail"))
                    requestInfo.action_ = 2;
                else if (updateAction.equalsIgnoreCase("update"))
                    requestInfo.action_ = 3;
                else
                    throw new CMException("cmBadAttrValue", new Parm("Value", updateAction), new Parm("Attribute", "updateAction"));
            }
            requestInfo.bRecursive_ = optionsXmlElm.getOptionalChildBooleanValueWithName("recursive", false);
            // The option is inverted. faultIfObjectReferenced=true gives false, and an absent
            // option gives true.
            requestInfo.clearInvalidReferences_ = !optionsXmlElm.getOptionalChildBooleanValueWithName("faultIfObjectReferenced", false);
            requestInfo.keepTenancy  = optionsXmlElm.getOptionalChildBooleanValueWithName("keepTenancy", false);

            XMLElement xmlEl = optionsXmlElm.getOptionalChildWithName("targetTenantID");
            // An element with a value is converted through the tenant registry. An element with no
            // value gives tenant 0. No element leaves null, and the tenant is then chosen from
            // keepTenancy or by inheritance.
            if(xmlEl != null)
            {
                String targetTenantIdString = xmlEl.value_;
                if(targetTenantIdString != null)
                {
                    requestInfo.targetTenantId = new Integer(tenantRegistry.getTenantIdIntFromString(targetTenantIdString, false));
                }
                else
                {
                    requestInfo.targetTenantId = new Integer(0);
                }
            }
        }
    }

    private void parseNewNames(XMLElement requestElement, RequestInfo requestInfo) throws CMException
    {
        XMLElement newNameEle = getNewNames(requestElement);
        if (newNameEle != null)
        {
            requestInfo.newNames_ = new ArrayList<String>();
            // In array form each child supplies one name. Otherwise the element's own value is the
            // single name. The names pair with the source contexts in order.
            if ( newNameEle.isArray_ )
            {
                if ( newNameEle.hasChildren() )
                {
                    for ( XMLElement xmlElName :  newNameEle.getChildren())
                    {
                        // Whitespace is collapsed before validation, so the name that passes
                        // validateName is exactly the one stored.
                        String value = CMStringUtils.collapseWhitespace(xmlElName.value_);
                        validateName(value);
                        requestInfo.newNames_.add(value);
                    }
                }
            }
            else
            {
                String value = CMStringUtils.collapseWhitespace(newNameEle.value_);
                validateName(value);
                requestInfo.newNames_.add(value);
            }
        }
    }

    /**
     * Each child of the objects element becomes one more source context. A child for which
     * getClassObjSearchPath returns null is skipped.
     */
    private void parseObjects(XMLElement requestElement, RequestInfo requestInfo) throws CMStoreParseException, CMException
    {
        XMLElement objectsEle = requestElement.getOptionalChildWithName("objects");
        if (objectsEle != null)
        {
            List<XMLElement> aClassList = objectsEle.getChildren();
            if (null != aClassList)
            {
                ListIterator<XMLElement> iterClass = aClassList.listIterator();

                while (iterClass.hasNext())
                {
                    XMLElement xmlElClass = iterClass.next();
                    CMStoreXPath objectContext = getClassObjSearchPath(xmlElClass);
                    if (objectContext != null)
                    {
                        objectContext.setLockManagerUsageFlag(16);
                        addObjectContextToLockPaths(objectContext);
                        requestInfo.objectsContexts_.add(objectContext);
                    }
                }
            }
        }
    }

    /**
     * Passes the response and reply element names to runCommands.
     */
    public boolean handle(IConfiguration c, Request rq) throws CMException
    {
        return runCommands( "copyResponse", "copyReply");
    }

    protected void prepareLocks()
    {
    }

    /**
     * The same name opens the result element in doCommand and closes it at the end, so an override
     * changes both together.
     */
    protected String getCopyResultString()
    {
        return "copyResult";
    }

    protected String getTargetSearchPath(XMLElement requestElement)
    {
        return requestElement.getOptionalChildValueWithName("target");
    }

    protected XMLElement getNewNames(XMLElement requestElement)
    {
        return requestElement.getOptionalChildWithName("newName");
    }

    /**
     * Do the copy command
     */
    public boolean doCommand( Object requestInfoObj, String tabPrefix ) throws CMException
    {
        RequestInfo requestInfo = (RequestInfo) requestInfoObj;

        // A copy needs at least one source path and a target path before any output is written.
        if ( requestInfo.objectsContexts_.size() < 1 )
        {
            throw new CMException("cmNoSelectPath");
        }

        if (requestInfo.targetContext_ == null)
            throw new CMException("cmNoTargetPath");

        out.print(tabPrefix);
        // The element opened here is finished at the end of doCommand, once the total is known, by
        // printing the count followed by ]">.
        emitArrayElement(getCopyResultString(), "cm", "baseClass");

        // Holds the per-object output until the count has been printed; it is printed and set back
        // to null at the end.
        addBuffer_ = new StringBuffer();

        // don't prepareForModification because this command runs one or more transactions itself

        CMStore store = CMExecutionContext.get().getStore();

        int objectTotalCount = 0;  // number of objects copied by this request object
        int objectCount = 0;

        ListIterator<ICMStorePath> iter = requestInfo.objectsContexts_.listIterator();
        ListIterator<String> iterNames = null;
        if (requestInfo.newNames_ != null)
        {
            // One name is taken for each source context as it is processed, so the first name goes
            // with the first path.
            iterNames = requestInfo.newNames_.listIterator();
        }

        int perm = 0;
        List<String> permissions = null;
        // Administrators query with permission mode PERM_ADMINQUERY and no list. Other users need
        // "read" on every source under mode PERM_THROWREAD.
        if ( CMExecutionContext.get().getCurrentUserIsAdministrator() )
        {
            perm = CMStore.PERM_ADMINQUERY;
        }
        else
        {
            perm = CMStore.PERM_THROWREAD;
            permissions = new ArrayList<String>();
            permissions.add ( "read" );
        }

        // first pass through all the top level objects
        int groupCount = 0;
        // Each source context is validated, copied in its own transaction as one reference group,
        // and then emitted, before the next one starts.
        while ( iter.hasNext() )
        {
            CMStorePath objectContext = (CMStorePath) iter.next();
            String newName = null;

            if (iterNames != null )
            {
                newName = iterNames.next();
            }
            // A path with no steps selects the store root, which cannot be copied.
            if (objectContext.size() == 0)
            {
                throw new CMException("cmBadCopySelectionRoot",new Parm("Path",CMQueryUtils.getPath(store,objectContext)));
            }
            CMStoreQueryResults resultsSrc = null;
            try
            {
                // The target is handled again for each source context before any source object is
                // checked against it.
                handleTarget(requestInfo.targetContext_);

                // get cursor for the source objects
                CMStoreQueryResults results = null;
                try
                {
                    // Queries the sources in copy-source mode with the permission mode chosen
                    // above. A source that is not found is reported as cmBadTargetNotFound.
                    resultsSrc = store.executeQuery ( objectContext, null, null, CMStore.OP_COPY_SRC  , perm, permissions  );
                    objectCount = 0;
                }
                catch ( CMStoreObjectNotFound e )
                {
                    throw new CMException("cmBadTargetNotFound",new Parm("Path",CMQueryUtils.getPath(store,objectContext)));
                }
                try
                {
                    // iterate over source objects to do security and other checks
                    while ( resultsSrc.next() )
                    {
                        CMObjectClass objectClass = resultsSrc.getObjectClass();
                        String objectSearchPath = resultsSrc.getSearchPath();
                        CMStoreXPath objectPath = new CMStoreXPath(objectSearchPath);

                        // does the search path search the root object?
                        if ( objectPath.size() == 1)
                        {
                            // A one-step path that names a special CAMID selects one of the
                            // built-in root objects, which may not be copied.
                            CMStoreXPathStep firstStep = ((CMStoreXPathStep)objectPath.stepAt(0));
                            String camid = firstStep.getCAMIDLiteral();
                            if (camid != null)
                            {
                                if (CMCAMIDHelper.isSpecialCAMID(camid))
                                    throw new CMException("cmBadCopySelectionSpecial", new Parm("Path",resultsSrc.getPath()));
                            }
                        }

                        // Gives the tenant the copy will carry, which validateMaxOccurs needs in
                        // order to count existing children for that tenant.
                        String tenantIdString = getAndValidateTenantString(requestInfo, resultsSrc.getTenantID());

                        // validate that the element class for the source is allowed in the target
                        assertIsValidChildClass(sTargetSearchPath_,targetClass_, objectClass);
                        // Fails when adding this class under the target would go over the number
                        // of children of that class the target may hold.
                        validateMaxOccurs(sTargetSearchPath_,targetClass_, objectClass, tenantIdString );

                        // a top level object of a non-external class must be selected by its CAMID
                        if ( objectPath.size() == 1 && !objectClass.isExternal())
                        {
                            CMStoreXPathStep firstStep = ((CMStoreXPathStep)objectPath.stepAt(0));
                            String camid = firstStep.getCAMIDLiteral();
                            if (camid == null)
                            {
                                throw new CMException("cmBadCopySelectionRoot",new Parm("Path",CMQueryUtils.getPath(store,objectPath)));
                            }
                        }

                        // Copying into the source itself or into one of its descendants would nest
                        // the copy inside what is being copied, so such a target is rejected.
                        if ( store.isDescendantOrSelf( requestInfo.targetContext_, objectPath ) )
                        {
                            throw new CMException("cmBadTargetDescendantOfSearch",new Parm("Target",CMQueryUtils.getPath(store,requestInfo.targetContext_)),new Parm("Search",CMQueryUtils.getPath(store,objectPath)));
                        }

                        // Handled for each object, with the new name when there is one, before the
                        // object is counted.
                        handleTargetOverwrite(store, resultsSrc, objectPath, newName);
                        // Objects of the HISTORY class are rejected, even after the overwrite
                        // step.
                        if (objectClass == CMObjectClass.HISTORY)
                            throw new CMException("cmInvalidCopyRunhistory", new Parm("Class",objectClass.getName()));

                        objectCount++;
                    }

                    // A source path that matched nothing is an error, unless copyAccount_ is set.
                    if ( objectCount == 0)
                    {
                        if (requestInfo.copyAccount_)
                            return true;  // a missing account is not an error

                        throw new CMException("cmBadTargetNotFound",new Parm("Path",CMQueryUtils.getPath(store,objectContext)));
                    }

                    // A new name can rename only one object. For example, a path matching three
                    // objects together with a newName fails with cmBadNewName.
                    if ( objectCount > 1 && newName != null )
                    {
                        throw new CMException("cmBadNewName");
                    }

                    // setup & execute the copy
                    resultsSrc.reset();
                    final DeadlockContext context = new DeadlockContext();
                    context.sourceIds   = new CMIntList();
                    context.targetIds   = new CMIntList();
                    context.correctOwnerIds    = new CMIntList();
                    context.requestInfo = requestInfo;
                    context.resultsSrc = resultsSrc;
                    context.results = results;
                    context.permissions = permissions;
                    context.perm = perm;
                    context.groupCount = groupCount;
                    context.objectCount = objectCount;
                    context.objectContext = objectContext;
                    context.newName = newName;
                    try
                    {
                        // Looks up executeInDeadlockLoop by reflection because the executor takes
                        // a Method. It invokes that method with the context and a retry number.
                        final Method method = Class.forName("com.norbevia.cm.request.copy").getDeclaredMethod("executeInDeadlockLoop",DeadlockContext.class,Integer.class);
                        CMWhileDeadlockExecutor.execute(this,context,method);
                    }
                    catch (CMException ex)
                    {
                        // CMExceptions keep their own message. Any other throwable from the
                        // executor or from the reflective lookup becomes cmUnexpectedError.
                        throw ex;
                    }
                    catch (java.lang.Throwable t)
                    {
                        throw new CMException(t, "cmUnexpectedError");
                    }
                    // Reads back what the attempt changed: groupCount goes up once for each
                    // committed group, and results is the cursor over the new copies.
                    groupCount = context.groupCount;
                    objectCount = context.objectCount;
                    results = context.results;

                    // The count is restarted so that it now counts the copied objects that are
                    // emitted.
                    objectCount = 0;
                    CMExecutionContext ctx = CMExecutionContext.get();
                    AuditContext auditContext = ctx.getAuditContext();
                    // Each copied object is added to the audit context, reported through
                    // configurationModified and emitted with its store ID.
                    while ( results.next() )
                    {
                        CMObjectClass objectClass = results.getObjectClass();

                        String searchPath = results.getSearchPath();
                        int objectID = results.getObjectID();
                        String storeID = store.getObjectStoreID( objectID );
                        String defaultName = results.getName();
                        auditContext.add(objectID, objectClass);

                        configurationModified(searchPath, objectClass );

                        objectCount++;
                        /* emit the data */
                        emitObject(tabPrefix, objectClass,defaultName, searchPath, storeID );
                    }

                    objectTotalCount += objectCount;
                    // Runs after the objects of this source context have been emitted.
                    postSuccessfulOperation();
                }
                finally
                {
                    // Both cursors are released on every path out of this group. results may still
                    // be null if the copy failed.
                    if ( results != null)
                    {
                        results.release();
                    }

                    if ( resultsSrc != null )
                    {
                        resultsSrc.release();
                    }
                }
            }
            catch (CMStoreDuplicateObject e)
            {
                String errorName = objectContext.getName();
                StringBuffer listofNames = new StringBuffer();
                String parentPath = null;
                try
                {
                    parentPath = getPath(requestInfo.targetContext_.toString());
                    // Without a new name, every value of the source's NAME property is listed,
                    // comma-separated. Names "Sales" and "Ventes" give "Sales,Ventes".
                    if (newName == null)
                    {
                        CMLocalizedStringArray names  = (CMLocalizedStringArray)CMQueryUtils.getProp(store, objectContext, CMProperty.NAME);

                        for (int x=0; x<names.getSize(); x++)
                        {
                            if (x>0) listofNames.append(",");
                            listofNames.append(names.get(x).getValue());
                        }
                    }
                    else
                    {
                        listofNames.append(newName);
                    }
                }
                catch (CMException ex)
                {
                    // If the names or the target path cannot be read, the error carries the source
                    // path's own name instead.
                    throw new CMException(ex, "cmDuplicateNameFail", new Parm [] {new Parm ("Name",errorName)});
                }
                throw new CMException("cmNameConflict",new Parm("Names",listofNames),new Parm("Root",parentPath));
            }
            catch (Exception ex)
            {
                // Other exceptions are rethrown as cmCopyFailed, with the original as the cause.
                throw new CMException(ex, "cmCopyFailed");
            }
        }

        // Runs only when at least one group committed, as a separate transaction after all the
        // source contexts.
        if (groupCount > 0)
        {
            final DeadlockContext context = new DeadlockContext();
            context.groupCount = groupCount;
            try
            {
                // The second pass is found by reflection and run through the same executor as each
                // group copy.
                final Method method = Class.forName("com.norbevia.cm.request.copy").getDeclaredMethod("executeInDeadlockLoop2",DeadlockContext.class,Integer.class);
                CMWhileDeadlockExecutor.execute(this,context,method);
            }
            catch (CMException ex)
            {
                throw ex;
            }
            catch (java.lang.Throwable t)
            {
                throw new CMException(t, "cmUnexpectedError");
            }
        }

        // Completes the element opened at the start: the total count, the attribute and tag close,
        // the buffered objects, then the closing tag.
        out.print( Integer.toString( objectTotalCount ) );
        out.print("]\">\r\n");
        out.print( addBuffer_.toString() );
        addBuffer_ = null;
        out.print(tabPrefix);
        out.print("</");
        out.print(getCopyResultString());
        out.print(">\r\n");

        return true;
    }

    /**
     * Chooses the tenant in the same order executeInDeadlockLoop uses for its copy action: an
     * explicit target tenant first, then the source's own tenant if keepTenancy is set, otherwise
     * the tenant inherited from the target. Only the first two are checked for containment.
     */
    private String getAndValidateTenantString(RequestInfo requestInfo, int sourceTenantId) throws CMException
    {
        String tenantIdString;
        if(requestInfo.targetTenantId != null)
        {
            tenantIdString = tenantRegistry.getTenantIdStringFromInt(requestInfo.targetTenantId);
            validateTenantContainment(requestInfo.targetTenantId.intValue());
        }
        else
        {
            if(requestInfo.keepTenancy)
            {
                tenantIdString = tenantRegistry.getTenantIdStringFromInt(sourceTenantId);
                validateTenantContainment(sourceTenantId);
            }
            else
            {
                int tenantIdInt = MultiTenancyUtils.determineTenantIdWithVirtualInheritance(targetTenantId_);
                tenantIdString = tenantRegistry.getTenantIdStringFromInt(tenantIdInt);
            }
        }
        return tenantIdString;
    }

    /**
     * Fails when the target's tenant may not contain an object of the chosen tenant. The error
     * names both tenants and the target path.
     */
    private void validateTenantContainment(int tenantIdToBeUsed) throws CMException
    {
        if (!MultiTenancyUtils.isValidContainment(targetTenantId_, tenantIdToBeUsed))
        {
            throw new CMException("cmInvalidTenantContainment", new Parm("tenant", tenantRegistry.getTenantIdStringFromInt(tenantIdToBeUsed)), new Parm("path", sTargetSearchPath_), new Parm("parentTenant", tenantRegistry.getTenantIdStringFromInt(targetTenantId_)));
        }
    }

    /**
     * Performs one attempt at copying a group. The id lists are emptied and any cursors left from
     * an earlier attempt are released first, so a retry starts clean.
     */
    public void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber)
        throws CMException
    {
        context.sourceIds.setSize(0);
        context.targetIds.setSize(0);
        context.correctOwnerIds.setSize(0);
        if (context.results != null)
        {
            context.results.release();
            context.results = null;
        }
        if (context.resultsSrc2 != null)
        {
            context.resultsSrc2.release();
            context.resultsSrc2 = null;
        }

        // When the retry number equals DBDEADLOCKRETRYMAX, the cursor prepared by doCommand is
        // used as it is. Any other value releases it and queries the sources again.
        if (deadlockRetryNumber != AdvancedSettings.DBDEADLOCKRETRYMAX)
        {
            CMStore store = CMExecutionContext.get().getStore();
            context.resultsSrc.release();
            context.resultsSrc = null;
            try
            {
                context.resultsSrc = store.executeQuery ( context.objectContext, null, null, CMStore.OP_COPY_SRC  , context.perm, context.permissions  );
            }
            catch ( CMStoreObjectNotFound e )
            {
                throw new CMException("cmBadTargetNotFound",new Parm("Path",CMQueryUtils.getPath(store,context.objectContext)));
            }
        }

        CMStore store = CMExecutionContext.get().getStore();
        try
        {
            // The copy, any deletion of conflicting objects and the reference update all commit or
            // roll back together.
            store.beginTransaction();

            TenantIdCopyAction copyAction;
            // Same tenant order as getAndValidateTenantString: an explicit tenant, then keep the
            // source's tenant, then inheritance.
            if(context.requestInfo.targetTenantId != null)
                copyAction = TenantIdCopyAction.setTargetTenantId(context.requestInfo.targetTenantId);
            else if(context.requestInfo.keepTenancy)
                copyAction = TenantIdCopyAction.keep();
            else
                copyAction = TenantIdCopyAction.sessionFallbackVirtualInheritance();

            try
            {
                // The update action goes through the handler's own copy method, which also
                // receives the action and permissions. Replace and fail call store.copy directly.
                if ( context.requestInfo.action_ == 3 )
                {
                    context.results = copy ( context.resultsSrc, targetObjectID_, context.newName, context.requestInfo.bRecursive_, context.requestInfo.clearInvalidReferences_, context.requestInfo.action_, context.perm, context.permissions, context.sourceIds, context.targetIds, context.correctOwnerIds, copyAction );
                    CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
                }
                else
                {
                    context.results = store.copy ( context.resultsSrc, context.objectCount, targetObjectID_, context.newName, context.requestInfo.bRecursive_, context.sourceIds, context.targetIds, context.correctOwnerIds, copyAction );
                    CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
                }
            }
            catch ( CMStoreDuplicateObject e )
            {
                // Only the replace action with a target search path recovers from a duplicate.
                // Fail and update rethrow it.
                if ( context.requestInfo.action_ != 1 || sTargetSearchPath_ == null )
                {
                    throw e;
                }

                // delete the items from the target that would be overwritten by the copy
                try
                {
                    // A fresh cursor is used so that the conflicting objects can be found and then
                    // the sources copied again.
                    context.resultsSrc2 = store.executeQuery ( context.objectContext, null, null, CMStore.OP_COPY_SRC  , context.perm, context.permissions  );
                }
                catch ( CMStoreObjectNotFound ex )
                {
                    throw new CMException("cmBadTargetNotFound",new Parm("Path",CMQueryUtils.getPath(store,context.objectContext)));
                }

                // For each source, the target objects that clash with its name are deleted: the
                // new name if one was given, otherwise the source's own name.
                while ( context.resultsSrc2.next() )
                {
                    if ( context.newName != null )
                    {
                        deleteConflictingObjects( store, context.newName, context.resultsSrc2.getSearchPath(), context.requestInfo.clearInvalidReferences_ );
                    }
                    else
                    {
                        deleteConflictingObjects( store, context.resultsSrc2.getName(), context.resultsSrc2.getSearchPath(), context.requestInfo.clearInvalidReferences_ );
                    }
                }
                // The cursor is rewound after the deletion scan so that the retried copy reads
                // every source again.
                context.resultsSrc2.reset();


                context.results = store.copy ( context.resultsSrc2, context.objectCount, targetObjectID_, context.newName, context.requestInfo.bRecursive_, context.sourceIds, context.targetIds, context.correctOwnerIds, copyAction );
                CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
                // If the retried copy returns no results, the original duplicate error is
                // rethrown.
                if ( context.results == null )
                {
                    throw e;
                }
            }

            //now update the references within the group
            store.copyReferencesInGroup(this, context.groupCount, context.sourceIds, context.targetIds, context.correctOwnerIds,context.requestInfo.ownerUser_);
            // groupCount goes up only after the commit, so an attempt that fails and is retried is
            // never counted.
            store.commitTransaction();
            context.groupCount++;
        }
        finally
        {
            // Still being in a transaction here means the commit was not reached. Errors from the
            // rollback are dropped so that the original exception propagates.
            if ( store.inTransaction() )
            {
                try
                {
                    store.rollbackTransaction();
                }
                catch(Exception ex)
                {
                }
            }
            if (context.resultsSrc2 != null)
            {
                context.resultsSrc2.release();
            }
        }
    }


    /**
     * Finishes the request in its own transaction. References between groups are relinked only
     * when more than one group was copied, while cleanReferenceGroups always runs. For example,
     * three source paths give groupCount 3 and both steps run; one path runs only the cleanup.
     */
    public void executeInDeadlockLoop2(DeadlockContext context, Integer deadlockRetryNumber)
        throws CMException
    {
        CMStore store = CMExecutionContext.get().getStore();
        try
        {
            store.beginTransaction();
            if (context.groupCount > 1)
            {
                //many objects were copied - do the post processing
                store.updateReferencesBetweenGroups(this);
            }
            store.cleanReferenceGroups();
            store.commitTransaction();
        }
        catch (Exception ex)
        {
            // Every failure here, CMExceptions included, is rethrown as cmCopyFailed with the
            // original as the cause.
            throw new CMException(ex, "cmCopyFailed");
        }
        finally
        {
            if ( store.inTransaction() )
            {
                try
                {
                    store.rollbackTransaction();
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    /**
     * Gives the name this handler reports as its operation.
     */
    protected String getOperationName()
    {
        return "copy";
    }
}
