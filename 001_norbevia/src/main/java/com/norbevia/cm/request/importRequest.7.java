package com.norbevia.cm.request;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.HomeFolderIndex;
import com.norbevia.cm.diagnostics.BroadcastCounter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.notification.ArchivalNotificationParameters;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.Lexer;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class importRequest extends Deployment
{
    public static final Timer upgradeTimer= new Timer(new BroadcastCounter(inUpgradePlugins, inUpgradePluginsTrace));

    /**
     * Holds AddDef's for deferred update.
     */
    private ArrayList<AddDef> importUpdateList_ = null;

    private CMTempOutputStream createTempObjectStream() throws IOException
    {
        CMTempOutputStream outputStream = new CMTempOutputStream();
        String outputString = "<?xml version='1.0' encoding='UTF-8'?>\r\n"
                +"< archive xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
                + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" "
                + "xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">\r\n"
                + "<objects>\r\n";
        outputStream.write(outputString.getBytes("UTF-8"));
        return outputStream;
    }
    private void closeTempObjectStream( CMTempOutputStream os) throws IOException
    {
        String outputString ="</objects>\r\n"
                + "< /archive>";
        os.write(outputString.getBytes("UTF-8"));
        os.close();
    }

    private RequestHandler.ValidateOptions validateOpts_ = null;
    private CMTempOutputStream updateAddDefStream_ = null;

    // The version (CM version) of the archive
    private CMBuildVersion archiveBuildVersion_ = new CMBuildVersion( 0, 0, 0, 0 );
	private HomeFolderIndex homeFolderIndex;
	private HashMap<Long, String> parentMapIgnored_;

    private void validateMaxOccurence( AddDef addDef, CMStoreQueryResults parentQuery, boolean deleteIt )
    	throws CMException
    {
    	CMObjectClass         objectClass = addDef.objectClass;
        CMObjectClass         parentClass = parentQuery.getObjectClass();
        int                   maxOccurs   = parentClass.getMaxOccursFor( objectClass );

        // A limit below one means the parent may not hold this class at all; when deleteIt is set,
        // the already stored object and its descendants are removed before the error is raised.
        if ( maxOccurs < 1 )
        {
            if ( deleteIt )
                delete.deleteDescendants( store_, addDef.searchPath, 10, true );

            throw new CMException( "cmInvalidChildClass",
				new CMException.Parm( "Path", parentQuery.getPath()),
				new CMException.Parm( "ChildClass", objectClass.getLocalizedName()),
				new CMException.Parm( "ParentClass", parentClass.getLocalizedName())
					);
        }
        else if ( maxOccurs == CMObjectClass.MAX_OCCURS_UNLIMITED )
            return;

        String              parPath = parentQuery.getSearchPath();
        int                 childCount;

        // Some limits apply per tenant, so only the children carrying the same tenant ID as the
        // new object are counted against maxOccurs.
        if ( parentClass.isMaxOccursPerTenant(objectClass) )
        {
            childCount = CMQueryUtils.getChildCountForTenantId( store_,
             													parPath,
             													objectClass,
             													addDef.tenantIDStr );
        }
        else
            childCount = CMQueryUtils.getChildCount( store_, parPath, objectClass );

        // The object being imported was already stored under this parent, so it is excluded from
        // the count; otherwise replacing the only allowed child would always fail.
        if ( deleteIt ) --childCount;

        // Example: with maxOccurs 1, one existing child and deleteIt set, childCount drops to 0
        // and the import passes; without deleteIt it stays 1 and fails.
        if ( childCount >= maxOccurs )
        {
            if ( deleteIt )
                delete.deleteDescendants( store_, addDef.searchPath, 10, true );

            throw new CMException( "cmOverMaxChild", 
                new CMException.Parm( "Path", parentQuery.getPath()),
                new CMException.Parm( "ChildClass", objectClass.getLocalizedName()),
                new CMException.Parm( "ParentClass", parentClass.getLocalizedName())
                    );
        }
    }

	/**
	 * Process account references needed for home folder deployment.
	 *
	 * <account>
	 *   <references>/objectID1/,/objectID2/,/objectID3/</references>
	 * </account>
	 */
	private void processAccountGenericDocumentReferences(XMLElement xmlElm)
	{
		final String references= xmlElm.getOptionalChildValueWithName("references");
		if (references == null) {
			return;
		}
		final ArrayList<String> ids = CMStringUtils.split(references, ',', true);
		homeFolderIndex.addReferences(new CMDbStoreStringArray(ids));
	}


    /**
     * Rebuilds a search path token by token, re-quoting attribute values and dropping bracketed
     * parts that open before any slash token has been seen. On any lexer failure the input is
     * returned unchanged.
     */
    private String reconstructSearchPath(String src)
    {
		try
		{
			boolean hadSlash=false;
			boolean skip=false;
			Lexer lex=new Lexer(src);
			// Whitespace must be kept, because every token's text is copied back into the output
			// verbatim.
			lex.ignoreWhitespace(false);
			StringBuffer out=new StringBuffer(256);
			int token=1;
			// token 0 marks the end of the input
			while (token!=0)
			{
				token=lex.yylex();
				String text=lex.getText();
				switch (token)
				{
					// Attribute text is re-quoted so that quotes inside a value stay valid in the
					// rebuilt path.
					case 2:
						text=CMStoreXPath.attributeQuoteString(text);
						break;
					case 13:
					case 14:
						hadSlash=true;
						break;
					// A token 17 seen before any slash starts a skipped section; the matching
					// token 18 ends it and is itself dropped.
					case 17:
						if (!hadSlash)
							skip=true;
						break;
					case 18:
						if (skip)
						{
							skip=false;
							text="";
						}
						break;

				}
				if (!skip)
					out.append(text);
			}
			return out.toString();
		}
		catch (Exception e)
		{
			return src;
		}
    }

    /**
     * Simple update of the specified object. The object is expected
     * to exist already.
     *
     * @param xmlElm XMLElement containing the object description
     */
    public void updateObject(XMLElement xmlElm)
        throws CMException
    {
        String strPath = null;
        int detailId = -1;
        CMStoreQueryResults existQuery = null;
        CMException errors = null;
        try
        {
            strPath = xmlElm.getOptionalChildValueWithName("path");

            detailId  = xmlElm.getChildIntValueWithName("detailID");

            String className = xmlElm.getChildValueWithName("class");
            XMLElement elProps = xmlElm.getChildWithName("props");
            elProps.xsiType_ = className;
            AddDef addDef = getObjectIntoAddDef( elProps, 13, true, archiveBuildVersion_ );

            String storeID = xmlElm.getChildValueWithName("storeID");

            // Acquire lock for the object to be updated.
            resetLockedPaths();
            CMStoreXPath objPath = CMStoreXPath.fromStoreID(storeID);
            objPath.setLockManagerUsageFlag(13);
            lockedPaths_.add(objPath);


            //Ensure that the credential property is set for schedules.
            if (addDef.objectClass == CMObjectClass.SCHEDULE)
            {
                updateScheduleCredentials( addDef );
            }

            validateObjectProperties(addDef, validateOpts_);
            LockPaths();
            String strFailedRefs = resolveIDBasedReferences(addDef, false, true, null);

            store_.beginTransaction();
            existQuery = store_.executeQuery(objPath,
                null, null, 9, 2, null);
            // The first next() both checks that the object exists and positions the results;
            // reset() below rewinds them before the update.
            if (!existQuery.next()) // Import element missing...
            {
                throw new CMException("cmImportObjMissing");
            }

            // Any further rows are drained so that the query is fully consumed before it is reset
            // and updated.
            while (existQuery.next())
            {
                //Leave this empty; we shouldn't find any more rows
            }
			existQuery.reset();
            store_.update(existQuery, addDef.names(), addDef.values(),createNotificationParameters());
            existQuery.release();
            store_.commitTransaction();

            if (strFailedRefs != null)
            {
                errors = new CMException("cmUnresolvedReferences1", new CMException.Parm("refs", strFailedRefs));
                errors.ErrorLevel = 30000;
            }
        }
        catch (CMException ex)
        {
            // A store outage is thrown on rather than recorded, since the history entry itself
            // could not be written.
            if (ex instanceof CMStoreNotAvailable)
                throw new CMException(ex, "cmFailedToUpdateImportedObj",
                      new CMException.Parm[] { new CMException.Parm("path", strPath) });
            errors = new CMException(ex, "cmFailedToUpdateImportedObj",
                      new CMException.Parm[] { new CMException.Parm("path", strPath) });
            // Other failures are only recorded in the history detail in the finally block; the
            // import continues with the next object.
            return;
        }
        finally
        {
            CMQueryUtils.safeQueryResultsRelease(existQuery);
            // The query is released and any transaction still open is rolled back before locks are
            // freed, so a failure never leaves a half-applied update holding object locks.
            rollbackOpenTransaction();

            // release locks, then request the SP_RUN_HISTORY lock after updating
            lockMgr_.releaseLocks();

            // The object lock is released first and the run history lock taken only afterwards, so
            // the two are never held together.
            if (errors != null)
            {
                // store errors in history entry for this Run
                spRunHistoryStorePath_.clearLocksHaveBeenObtained();
                lockMgr_.requestLocks(spRunHistoryStorePath_);
                deploymentHistory.updateDetail(strPath, detailId, -1, errors);
                lockMgr_.releaseLocks(); // Release SP_RUN_HISTORY lock
            }
        }
    }

    public HashMap<String,Object> createNotificationParameters()
    {
        HashMap<String,Object> parameterMap = new HashMap<String,Object>();
        parameterMap.put("ArchivalNotificationParameters",
            new ArchivalNotificationParameters(true));
        return parameterMap;
    }

    /**
     * Stores the AddDef into an temp. file.
     * @param addDef AddDef
     * @throws CMException
     */
    private void serializeAddDef(AddDef addDef)
        throws CMException
    {
        if (addDef == null)
        {
            return;
        }
        if (addDef.updateAddDef == null)
        {
            return;
        }
        if (addDef.updateAddDef.storeID == null)
        {
            //Nothing to write if the postponed object has no storeID
            return;
        }
        AddDef updateAddDef = addDef.updateAddDef;

        try
        {
            if (updateAddDefStream_ == null)
                updateAddDefStream_ = createTempObjectStream();

            StringBuffer xmlElem = new StringBuffer(512);

            String name = "object";
            xmlElem.append("<").append(name).append(">");
            name = "class";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(updateAddDef.objectClass.getName());
            xmlElem.append("</").append(name).append(">");

            name = "storeID";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(XMLUtils.escape(updateAddDef.storeID));
            xmlElem.append("</").append(name).append(">");
            name = "path";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(XMLUtils.escape(updateAddDef.searchPath.getOriginalPath()));
            xmlElem.append("</").append(name).append(">");
            name = "detailID";
            xmlElem.append("<").append(name).append(">");
            xmlElem.append(updateAddDef.detailId);
            xmlElem.append("</").append(name).append(">");
            name = "props";
            xmlElem.append("<").append(name).append(">");

            //Check if the MODIFICATIONTIME property is set in the original addDef
            //and add it to the new addDef.
            String origModificationTime =
                (String)addDef.get(CMProperty.MODIFICATIONTIME);
            if(origModificationTime != null)
            {
                xmlElem.append("<").append(CMProperty.MODIFICATIONTIME.getName()).append(">");
                xmlElem.append("<").append("value").append(">");
                xmlElem.append(origModificationTime);
                xmlElem.append("</").append("value").append(">");
                xmlElem.append("</").append(CMProperty.MODIFICATIONTIME.getName()).append(">");

            }

            for (AddDef.Entry entry = updateAddDef.firstEntry(); entry != null; entry = entry.next())
            {
                Object value = entry.getValue();
                if (value != null)
                {
                    if (value instanceof XMLElement)
                    {
                        XMLElement el = (XMLElement)value;
                        String propName = entry.getProperty().getName();
                        xmlElem.append("<").append(propName).append(">");
                        xmlElem.append(el.makeXML("", true, false, false));
                        xmlElem.append("</").append(propName).append(">");
                    }
                    else
                    {
                        // Postponed values are expected to still be raw XML; an already parsed
                        // value here means the AddDef was processed twice.
                        throw new IllegalStateException("postponed property is already parsed");
                    }
                }
            }

            xmlElem.append("</").append(name).append(">");

            xmlElem.append("</").append("object").append(">");

            updateAddDefStream_.write(xmlElem.toString().getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            throw new CMException(e, "cmErrorWritingTempFile");
        }
    }

	/** process ignore or non create entries
		if the thisId is less than 1 then it is
		assumed to be there has not been a object
		created in the server so there is no
		uniqueId and hence nothing to check
		against
	*/
	private int checkIgnoredObject(String objectName, int classProcessing, long thisId, long parentId,DeploymentContext context)
	{
		//Only import the home folder if it is still referenced ...
		if(context==DeploymentContext.HomeFolders && !homeFolderIndex.isReferenced((int) thisId)) {
			return 0;
		}

		//A hash table of Parent Id's and ignored parent objects
		//if the root of the namespace the id is not greater than
		//1 so it doesn't match anthing in the table and the process
		//is not ignored
		if (classProcessing != 0)
			if (parentMapIgnored_.size() != 0)
				if (parentMapIgnored_.containsKey(parentId)) classProcessing = 0;

		//if the object is to be ignored add the id to
		//the hash table so children of this object
		//will get ignored
		if (classProcessing == 0 && thisId > 0)
			parentMapIgnored_.put(thisId, objectName);

		return classProcessing;
	}



    /**
     * Deletes the children of parent, optionally only the descendants of
     * children of the given classes.
     */
    private int deleteChildren( CMStorePath parent, CMObjectClass objClass ,ArrayList<CMObjectClass> classesToRemove)
            throws CMException
    {
		String pathSuffix="*";
		if (classesToRemove!=null)
		{
			pathSuffix=pathSuffix.concat("[@objectClass='");

			for (int i=0;i<classesToRemove.size();i++)
			{
				CMObjectClass className=classesToRemove.get(i);
				pathSuffix=pathSuffix.concat(className.toString());
				if (i+1<classesToRemove.size())
				{
					pathSuffix=pathSuffix.concat("' or @objectClass='");
				}
				else
				{
					pathSuffix=pathSuffix.concat("']//*");
				}
			}

		}

        CMStorePath dp = new CMStoreXPath(parent, pathSuffix, false);
        CMStoreQueryResults dpQr = null;
        int children = 0;
        try
        {
            int qualifier = 0;
            dpQr = store_.executeQuery(dp, null, null, qualifier, 10, null);
            while (dpQr.next())
            {
                String sp = dpQr.getSearchPath();
                // For namespaces the Anonymous account and System Administrators entries are kept,
                // and only paths selected for deployment are deleted.
                if (objClass == CMObjectClass.NAMESPACE)
                {
                    if (!sp.equals("CAMID(\"::Anonymous\")") &&
                        sp.lastIndexOf("::System Administrators") <= 0 &&
                        deployObjectWithPath(sp))
                    {
                        delete.deleteDescendants( store_, sp, 10, true );
                    }
                }
                else
                {
                    // Objects recorded in the current run history are kept so that the running
                    // deployment's own history is not deleted.
                    if(!RunHistoryIDs_.contains(dpQr.getObjectID()))
                    {
                        delete.deleteDescendants( store_, sp, 10, true );
                    }
                }
            }
        }
        finally
        {
            if(dpQr!=null)
            {
                dpQr.release();
            }
        }

        // The count is never incremented in this method, so callers always receive 0.
        return children;
    }

    /**
     * Update objects with postponed properties.
     */
    private void updateSecurityReferences() throws CMException
    {
        // The flag is cleared first so that the validation below resolves the security references
        // that were postponed during the first pass.
        validateOpts_.postponeSecurityReferences = false;

        if (importUpdateList_.size() == 0)
            return;

        spRunHistoryStorePath_.clearLocksHaveBeenObtained();
        spRunHistoryStorePath_.setLockManagerUsageFlag(11);
		try
        {
            for (AddDef addDef : importUpdateList_)
            {
                CMException errors = null;
                CMStoreQueryResults existQuery = null;

                try
                {
                    // Acquire lock for the object to be updated.
                    resetLockedPaths();
                    CMStoreXPath objPath = CMStoreXPath.fromStoreID(addDef.storeID);
                    objPath.setLockManagerUsageFlag(13);
                    lockedPaths_.add(objPath);

                    validateObjectProperties(addDef, validateOpts_);
                    LockPaths();
                    String strFailedRefs = resolveIDBasedReferences(addDef, false, true, null);

                    store_.beginTransaction();

                    // The policies permission is requested only when policies are being written.
                    int permissions = 18;
					if (addDef.contains(CMProperty.POLICIES))
						permissions |= 4;
                    existQuery = store_.executeQuery(objPath,
                            null, null, 9, permissions, null);
                    if (!existQuery.next()) // Import element missing...
                    {
                        throw new CMException("cmImportObjMissing");
                    }

                    if (addDef.objectClass == CMObjectClass.ROLE)
                    {
                        // For System Administrators the existing members are merged in, so
                        // importing cannot drop the current administrators.
                        if (existQuery.getSearchPath().equals("CAMID(\"::System Administrators\")"))
                        {
                            CMProperty[] props = { CMProperty.MEMBERS };
                            CMStoreQueryResults membersQuery = null;
                            try
                            {
                                membersQuery = store_.executeQuery(objPath,
                                        props, null, 9, permissions, null);
                                membersQuery.next();
                                mergeMembersProperty( addDef, (CMBaseClassArray)membersQuery.getValue(0) );
                            }
                            finally
                            {
                                CMQueryUtils.safeQueryResultsRelease( membersQuery );
                            }
                        }
                    }

                    while (existQuery.next())
                    {
                        //Should not get here - return to top
                    }
                    existQuery.reset();

                    store_.update(existQuery, addDef.names(), addDef.values());
                    existQuery.release();

                    store_.commitTransaction();

                    // update the postponed AddDef - so this gets stored to temp
                    if (addDef.updateAddDef != null)
                    {
                        addDef.updateAddDef.detailId = addDef.detailId;
                        addDef.updateAddDef.storeID = addDef.storeID;
                    }

                    if (strFailedRefs != null)
                    {
                        errors = new CMException("cmUnresolvedReferences1", new CMException.Parm("refs", strFailedRefs));
                        errors.ErrorLevel = 30000;
                    }
                }
                catch (CMException ex)
                {
                    // A store outage stops the whole loop; other errors are recorded and the next
                    // object is still processed.
                    if (ex instanceof CMStoreNotAvailable)
                        throw ex; // this must not be caught, we're in trouble anyway ...
                    errors = new CMException(ex, "cmFailedToUpdateImportedObj");
                }
                finally
                {
                    CMQueryUtils.safeQueryResultsRelease(existQuery);
                    rollbackOpenTransaction();

                    // release locks, then request the SP_RUN_HISTORY lock after updating
                    lockMgr_.releaseLocks();

                    if (errors != null)
                    {
                        // store errors in history entry for this Run
                        spRunHistoryStorePath_.clearLocksHaveBeenObtained();
                        lockMgr_.requestLocks(spRunHistoryStorePath_);
                        String strPath = addDef.searchPath.getOriginalPath();
                        deploymentHistory.updateDetail(strPath, addDef.detailId, -1, errors);
                        lockMgr_.releaseLocks(); // Release SP_RUN_HISTORY lock
                    }
                    // Serialize the AddDef even if the update was not successful.
                    serializeAddDef(addDef);
                }
            }
        }
        finally
        {
            lockMgr_.releaseLocks();
            // The list is cleared even on failure so that it is not processed a second time.
            importUpdateList_ = null;
        }
    }

    /**
     * Special handling for "System Administrators" group:
     * imported and existing members are merged.
     */
    private void mergeMembersProperty( AddDef addDef, CMBaseClassArray existingMembers )
    {
        CMBaseClassArray newMembers = (CMBaseClassArray)addDef.get( CMProperty.MEMBERS );
        // With no imported members the property is removed, so the existing members stay
        // unchanged.
        if (newMembers == null)
        {
            addDef.remove( CMProperty.MEMBERS );
        }
        else
        if (existingMembers != null)
        {
            int originalSize = existingMembers.getSize();
            // The original size is taken before the loop; the loop works on the existing list,
            // while new references are added to newMembers.
            for (int i = 0; i < originalSize; ++i)
            {
                CMObjectReference ref = existingMembers.getReference( i );
                if (ref == null)
                    continue;

                boolean found = false;
                for (int j = 0; j < newMembers.getSize(); ++j)
                {
                    CMObjectReference refNew = newMembers.getReference( j );
                    if (refNew == null)
                        continue;

                    // Members are matched by object ID; existing references missing from the
                    // imported list are appended.
                    if (ref.getObjectID() == refNew.getObjectID())
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    newMembers.add( ref );
                }
            }
            addDef.put( CMProperty.MEMBERS, newMembers );
        }
    }

    /**
     * Sets the storeID property of the object to the source storeID.
     * Failures are not reported.
     * @param objectId Object ID
     * @param srcStoreId Source object StoreID
     */
    private void updateObjectStoreId(int objectId, String srcStoreId)
    {
        CMStoreQueryResults results = null;
        ArrayList<CMProperty> updateProps = new ArrayList<CMProperty>();
        ArrayList<Object> updateValues = new ArrayList<Object>();
        updateProps.add(CMProperty.STOREID);
        // The storeID is saved in lower case with the English locale so that the result does not
        // depend on the server locale.
        updateValues.add(srcStoreId.toLowerCase(Locale.ENGLISH));
        try
        {
            store_.beginTransaction();
            CMStorePath path = new CMStoreXPath(store_.getObjectSearchPath(objectId));
            results = store_.executeQuery(path, null, null, 7,
                512,null);
            if (results.next())
            {
                store_.update(results, updateProps, updateValues);
            }
            store_.commitTransaction();
        }
        catch (CMException ex)
        {
            // If this call fails, no problem. The users can find objects by their ID as before
            return;
        }
        finally
        {
            if (results != null)
            {
                results.release();
            }
            rollbackOpenTransaction();
        }
    }

    /**
     * Builds a warning that the source storeID could not be kept. If another object already holds
     * that ID, its search path is attached as the cause.
     */
    private CMException generateStoreIdNotPreservedWarning(int objectId, String srcStoreId, String dstStoreId)
            throws CMException
    {
        CMException firstEx = null;
        CMStoreQueryResults objQuery = null;
        try
        {
            CMStoreXPath path = CMStoreXPath.fromStoreID(srcStoreId);
            CMProperty[] props = new CMProperty[]{CMProperty.SEARCHPATH};
            lockMgr_.requestLocks(path);
            objQuery = store_.executeQuery(path, props, null, 9, 128,null);
            if (objQuery.next())
            {
                String searchPath = objQuery.getValue(0).toString();
                firstEx = new CMException("cmImportStoreIdConflict",
                    new CMException.Parm("SearchPath", searchPath));
            }
        }
        catch (CMException ex)
        {
            // ignore
        }
        finally
        {
            if (objQuery != null)
            {
                objQuery.release();
            }
            lockMgr_.releaseLocks();
        }
        CMException secondEx = new CMException(firstEx, "cmImportStoreIdNotPreserved",
            new CMException.Parm[]{new CMException.Parm("StoreId1", srcStoreId),
                           new CMException.Parm("SearchPath", store_.getObjectSearchPath(objectId)),
                           new CMException.Parm("StoreId2", dstStoreId)});
        // Level 30000 marks this as a warning rather than a failure, the same level used for
        // unresolved references.
        secondEx.ErrorLevel = 30000;
        return secondEx;
    }

    /**
     * Call the upgrade plugin, timing the call.
     */
    static CMUpgradeResult callUpgradePlugin(CMUpgradePlugin plugin, CMUpgradeData upgradeData) throws Exception
    {
        // The timer is stopped in finally, so the time is recorded under the plugin class name
        // even when the upgrade throws.
        try
        {
            upgradeTimer.start();
            return plugin.upgrade( upgradeData );
        }
        finally
        {
            upgradeTimer.stop(plugin.getClass().getName());
        }
    }
}
