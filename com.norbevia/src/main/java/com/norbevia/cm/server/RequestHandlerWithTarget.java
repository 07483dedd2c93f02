package com.norbevia.cm.server;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreAddResults;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.multitenancy.TenantIdCopyAction;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.request.delete;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class that handles requests that locate objects (the source objects) and 
 * relocate them (to the target).
 */
public abstract class RequestHandlerWithTarget extends RequestHandler 
{
	public final static int ACTION_REPLACE	= 1;
	public final static int ACTION_FAIL 	= 2;
	// The update action means that the properties on the target object will be modified to match those on the source object.
	public final static int ACTION_UPDATE	= 3;
	
	protected CMObjectClass targetClass_;
	protected int targetTenantId_;
	protected String sTargetPath_;
	protected String sTargetSearchPath_;
	protected boolean targetInNorbeviaNamespace_;
	protected int targetObjectID_;
	protected CMIntList copiedObjectIDs_;
	protected CMIntList returnObjectIDs_;
	
	// constructor
	public RequestHandlerWithTarget(CMStore store) 
	{
		super(store);
	}

	/**
	 * Finds the single target object selected by the given path.
	 */
	protected void handleTarget(CMStorePath targetContext)
	throws CMException, CMStoreObjectNotFound
	{
		targetObjectID_ = -1;

		CMStoreQueryResults resultsTarget = null;
		CMStore store = CMExecutionContext.get().getStore();

		// A target that matches nothing fails with cmBadTargetNotFound. A target that matches more
		// than one object fails with cmBadTargetSelectionMany. On either failure targetObjectID_
		// stays -1 and the other target fields keep their old values.
		resultsTarget = store.executeQuery(targetContext, null, null, CMStore.OP_COPY_TARGET, 130, null);
		try
		{
			if (resultsTarget.next())
			{
				targetObjectID_ = resultsTarget.getObjectID();
				this.targetTenantId_ = resultsTarget.getTenantID();
				targetClass_ = resultsTarget.getObjectClass();
				sTargetPath_ = resultsTarget.getPath();
				sTargetSearchPath_ = resultsTarget.getSearchPath();
				targetInNorbeviaNamespace_ = store.objectInNorbeviaNamespace(targetObjectID_);
				// The second next() exists only to detect an ambiguous selection. The target
				// fields are already set from the first row when it throws.
				if (resultsTarget.next())
				{
					throw new CMException("cmBadTargetSelectionMany", new CMException.Parm("Path",CMQueryUtils.getPath(store_, targetContext)));
				}
			}
			else
			{
				throw new CMException("cmBadTargetNotFound", new CMException.Parm("Path",CMQueryUtils.getPath(store_, targetContext)));
			}
		}
		finally
		{
			// The results are released on every path, including both throws, so the query never
			// stays open.
			if (resultsTarget != null)
				resultsTarget.release();
		}
	}

	
	/**
	 * Checks for the case where the new object would overwrite the parent of the object referenced by 'resultsSrc'.
	 */
	protected void handleTargetOverwrite(
		CMStore store,
		CMStoreQueryResults resultsSrc,
		CMStorePath srcPath,
		String newName)
	throws CMException
	{
		// This applies only when the source sits directly under the target. Classes that
		// isMaxOccursPerTenant reports for the source class are exempt from the overwrite check.
		if (resultsSrc.getParentObjectID() == targetObjectID_ && ! targetClass_.isMaxOccursPerTenant(resultsSrc.getObjectClass()))
		{
			// the object's parent is being overwritten - fail it unless we have a new name
			if (newName == null)
			{
				throw new CMException("cmBadCopyTargetOverwrite", 
						new CMException.Parm("Path",CMQueryUtils.getPath(store, srcPath)));
			}
				
			// if the user specified a name and the name is the same as the object's, then we have an overwrite situation, so reject
			String targetObjectSearchPath = sTargetSearchPath_ + "/*[@name=" + CMStoreXPath.attributeQuoteString(newName) + "]";

			CMStoreQueryResults resultsTargetObject = null;

			try
			{
				resultsTargetObject = store.executeQuery(new CMStoreXPath(targetObjectSearchPath), null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

				if (resultsTargetObject.next())
				{
					if (resultsTargetObject.getObjectID() == resultsSrc.getObjectID())
					{
						throw new CMException("cmBadCopyTargetOverwrite",							
								new CMException.Parm("Path",CMQueryUtils.getPath(store, srcPath)));
					}
				}
			}
			finally
			{
				if (resultsTargetObject != null)
					resultsTargetObject.release();
			}
		}
	}
	
	/**
	 * This removes every descendant of the copy root that the current copy did not create or
	 * update, so that after a recursive update the target mirrors the source. Schedules are never
	 * deleted this way.
	 */
	private void deleteUnmodifiedDescendants(CMStore store, int rootTargetObjectID, int perm, boolean clearInvalidReferences)
			throws CMException {
		String storeID = store.getObjectStoreID(rootTargetObjectID);
		String rootTargetXPathStr = CMStoreXPath.encodeStoreIdToPathString(storeID) + "//*";
		CMStorePath rootTargetPath = new CMStoreXPath(rootTargetXPathStr);
		// select all descendants of the root target object of the copy/replace
		CMStoreQueryResults targetDescendantResults = null;
		CMIntList deletionObjectIDs = new CMIntList();
		CMIntList parentObjectIDs = new CMIntList();
		try {
			targetDescendantResults = store.executeQuery(rootTargetPath, null, null, 0, 130, null);
			if (targetDescendantResults != null) {
				while (targetDescendantResults.next()) {
					if (targetDescendantResults.getObjectClass() == CMObjectClass.SCHEDULE) {
						continue;
					}
					int targetObjectID = targetDescendantResults.getObjectID();
					// check if we have not modified the object during this copy
					if (!copiedObjectIDs_.contains(targetObjectID)) {
						deletionObjectIDs.add(targetObjectID);
						parentObjectIDs.add(targetDescendantResults.getParentObjectID());
					}
				}
			}
		} finally {
			if (targetDescendantResults != null) {
				targetDescendantResults.release();
			}
		}
		// Deleting only the top-most unmodified objects avoids deleting a subtree and then one of
		// its members again. For example, with A (parent P, kept) and its child B both unmodified,
		// only A is passed to deleteDescendants.
		if (deletionObjectIDs.size() > 0) {
			// keep only the top-most objects to be deleted, i.e. those whose parent
			// is not itself scheduled for deletion
			CMIntList rootDeletionObjectIDs = new CMIntList();
			for (int i = 0; i < deletionObjectIDs.size(); i++) {
				// finding out the objects which are not descendants of any to-be-deleted objects
				if (!deletionObjectIDs.contains(parentObjectIDs.get(i))) {
					rootDeletionObjectIDs.add(deletionObjectIDs.get(i));
				}
			}
			for (int i = 0; i < rootDeletionObjectIDs.size(); i++) {
				int objectID = rootDeletionObjectIDs.get(i);
				// The search path is looked up per object just before deleting. A parent is always
				// deleted together with its unmodified children.
				delete.deleteDescendants(store, store.getObjectSearchPath(objectID), perm, clearInvalidReferences);
			}
		}
	}


	/**
	 * Does the copy at the store level, handling the new and conflicting cases.
	 */
	protected CMStoreQueryResults copy(
		CMStoreQueryResults srcObjects,
		int  targetObjectID,
		String newName,
		boolean recursive,
		boolean clearInvalidReferences,
		int action,
		int perm,
		List<String> permissions, 
		CMIntList sourceIds,
		CMIntList targetIds, 
		CMIntList correctOwnerIds, 
		TenantIdCopyAction copyAction)
	throws CMException
	{
		// bReturnResults is true only in the outermost call, the one that creates
		// returnObjectIDs_. Nested recursive calls share the list and return null.
		boolean bReturnResults = false;
		// Only ACTION_UPDATE is accepted. ACTION_REPLACE, ACTION_FAIL and any other value throw
		// IllegalArgumentException before anything is read or released.
		switch (action)
		{
			case ACTION_UPDATE:
				break;
			default:
				throw new IllegalArgumentException("Unsupported action: " + action);
		}

		if (returnObjectIDs_ == null)
		{
			returnObjectIDs_ = new CMIntList();
			bReturnResults = true;
		}

		CMStore store = CMExecutionContext.get().getStore();
		CMIntList rootReturnIDs = null;

		try
		{
			// no need to do anything if there are no objects to copy
			if (srcObjects != null)
			{
				while (srcObjects.next())
				{
					// The list is recreated for each new root because the outermost call sets it
					// to null after finishing a root.
					if (copiedObjectIDs_ == null)
					{
						copiedObjectIDs_ = new CMIntList();
					}

					boolean copyDescendants = copyOrUpdateObject(
							store,
							srcObjects,
							targetObjectID,
							newName,
							recursive,
							perm, permissions, 
							sourceIds, 
							targetIds, 
							correctOwnerIds,
							copyAction);

					// An empty list means the source was skipped, for example a schedule, history
					// or external object. In that case there is nothing to recurse into and
					// nothing to return.
					if (copiedObjectIDs_.size() > 0)
					{
						if (recursive && copyDescendants)
						{
							String childSrcPath = srcObjects.getSearchPath() + "/*";
							// The last recorded ID is the object just updated. Its children are
							// copied under it. Only an updated object reports copyDescendants; a
							// fresh copy already brought its subtree with it.
							int childTargetObjectID = copiedObjectIDs_.get(copiedObjectIDs_.size() - 1);
							CMStoreQueryResults childResults = null;
							CMStoreQueryResults copyResults = null;
							try {
								CMStoreQueryResults children = store.executeQuery(new CMStoreXPath(childSrcPath), null, null, CMStore.OP_COPY_SRC, perm, permissions);
								// The recursion passes a null newName so that children keep their
								// own names. Only the top object can be renamed.
								copyResults = copy(children, childTargetObjectID, null, true, clearInvalidReferences, action, perm, permissions, sourceIds, targetIds, correctOwnerIds, copyAction);
							} finally {
								CMQueryUtils.safeQueryResultsRelease(copyResults);
								CMQueryUtils.safeQueryResultsRelease(childResults);
							}
						}

						if (bReturnResults)
						{
							// add the root object being returned to our list
							// of ids to return
							int rootTargetObjectID = copiedObjectIDs_.get(0);
							returnObjectIDs_.add(rootTargetObjectID);
							if (recursive) {
								// The clean-up runs only after the whole subtree has been copied
								// or updated. Running it earlier would delete children that have
								// not been visited yet.
								deleteUnmodifiedDescendants(store, rootTargetObjectID, perm, clearInvalidReferences);
							}
							
							// unset this as we will be beginning a new root object
							copiedObjectIDs_ = null;
						}
					}
				}
			}
		}
		finally
		{
			if (bReturnResults) {
				rootReturnIDs = returnObjectIDs_;
				returnObjectIDs_ = null;
				copiedObjectIDs_ = null;
			}
			// The results passed in are released here, so callers must not release them again.
			if (srcObjects != null)
				srcObjects.release();
		}


		if (bReturnResults )
		{
			if (rootReturnIDs.size() > 0) {
				int[] returnids = rootReturnIDs.toArray();
			
				// need to unset this now, in case we reuse this handler for the next request
				returnObjectIDs_ = null;

				// On Informix the results are built directly from the IDs instead of being
				// queried again.
				if (CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX)
					return new CMDbStoreAddResults((CMDbStore)store, returnids);
				else
					return store.executeQuery(returnids, new CMProperty[]{CMProperty.DEFAULTNAME, CMProperty.OBJECTCLASS}, null, 0, perm, permissions);
			} else {
				return null;
			}
		}
		else
			return null;
	}
	
	
	/**
	 * Returns whether to copy descendants.
	 */
	private boolean copyOrUpdateObject(
		CMStore store,
		CMStoreQueryResults srcObject,
		int targetObjectID,
		String newName,
		boolean recursive,
		int perm,
		List<String> permissions, 
		CMIntList sourceIds, 
		CMIntList targetIds,
		CMIntList correctOwnerIds,
		TenantIdCopyAction copyAction) throws CMException
	{
		// The return value means "the caller should recurse". A new copy returns false because
		// store.copy already handled recursion.
		boolean copyDescendants = recursive;
		
		CMObjectClass srcObjectClass = srcObject.getObjectClass();
		if (srcObjectClass.isExternal() && !store.objectInNorbeviaNamespace(srcObject.getObjectID()))
			return false;
		
		if (srcObjectClass == CMObjectClass.SCHEDULE || srcObjectClass == CMObjectClass.HISTORY) {
			return false;
		}

		String name = newName;
		if (name == null)
			name = srcObject.getName();

		// see if an object with the same name already exists under the target
		String targetSearchPathStr = store.getObjectSearchPath(targetObjectID) + "/*[@name=" + CMStoreXPath.attributeQuoteString(name) + "]";
		CMStoreXPath targetSearchPath = new CMStoreXPath(targetSearchPathStr, 17);
		// The query is built as if locks are already held for the target path, so the name lookup
		// runs without taking them again.
		targetSearchPath.setLocksHaveBeenObtained();
		CMStoreQueryResults updateQuery = null;
		try {
			updateQuery = store.executeQuery(targetSearchPath, null, null, CMStore.OP_UPDATE, 6, null);
			if (updateQuery != null && updateQuery.next()) {
				int tenantIdToBeUsed;
				// For an update, the tenant of the existing target must equal the tenant the copy
				// would assign. That is the explicit target tenant when one is set, otherwise the
				// source's tenant. A mismatch fails the whole operation.
				if (copyAction instanceof TenantIdCopyAction.SetTargetTenantId) {
					tenantIdToBeUsed = ((TenantIdCopyAction.SetTargetTenantId)copyAction).getTargetTenantId();
				} else {
					tenantIdToBeUsed = srcObject.getTenantID();
				}
				if (tenantIdToBeUsed != updateQuery.getTenantID()) {
					throw new CMException("cmOperationWithUpdateInvalidTenant",
							new CMException.Parm("operation", getOperationName()));
				}
				updateObject(store, srcObject, updateQuery, newName, permissions, sourceIds, targetIds);
			} else {
				copyObject(store, srcObject, targetObjectID, newName, recursive, perm,
						permissions, sourceIds, targetIds, correctOwnerIds,
						copyAction);
				copyDescendants = false;
			}
		} finally {
			if (updateQuery != null) {
				updateQuery.release();
			}
		}
		return copyDescendants;
	}
	
	private void copyObject(
			CMStore store, 
			CMStoreQueryResults srcObject, 
			int targetObjectID, String newName, 
			boolean recursive, 
			int perm, List<String> permissions, 
			CMIntList sourceIds, CMIntList targetIds,
			CMIntList correctOwnerIds,
			TenantIdCopyAction copyAction) throws CMException {
		// copy the object
		CMStoreQueryResults srcQuery = null;
		CMStoreQueryResults copyResults = null;
		try {
			srcQuery = store.executeQuery(new CMStoreXPath(srcObject.getSearchPath()), null, null, CMStore.OP_COPY_SRC, perm, permissions);
			if (srcQuery != null) {
				copyResults = store.copy(srcQuery, 1, targetObjectID, newName, recursive, sourceIds, targetIds, correctOwnerIds, copyAction);
				if (copyResults != null) {
					// record the IDs of the copied objects
					while (copyResults.next()) {
						// Every object that store.copy produced is recorded, root first, so that
						// deleteUnmodifiedDescendants will keep them.
						copiedObjectIDs_.add(copyResults.getObjectID());
					}
				}
			}
		} finally {
			if (copyResults != null) {
				copyResults.release();
			}
		}
	}	
	
	private void updateObject(
			CMStore store, 
			CMStoreQueryResults srcObject, 
			CMStoreQueryResults targetObject,
			String newName, 
			List<String> permissions, CMIntList sourceIds, CMIntList targetIds) throws CMException
	{
		CMObjectClass srcObjectClass = srcObject.getObjectClass();
		// An update is allowed only between objects of the same class. Otherwise the copy
		// properties would not match the target's.
		if (srcObjectClass != targetObject.getObjectClass())
			throw new CMException("cmCopyWithUpdateFailedBadClass",
					new CMException.Parm("ClassTarget",targetObject.getObjectClass().getName()),
					new CMException.Parm("ClassNew",srcObjectClass.getName()),
					new CMException.Parm("Path",targetObject.getSearchPath()));
		// copy the object
		CMStoreQueryResults srcQuery = null;
		CMTempOutputStream tempOutStream = null;
		List<InputStream> tempInStreams = null;
		List<OutputStream> tempOutStreams = null;
		
		// Get the properties we're interested in.
		CMProperty[] properties = srcObjectClass.getPropertiesForCopy();
		
		if (properties != null) {
			try {
				srcQuery = store.executeQuery(new CMStoreXPath(srcObject.getSearchPath()), properties, null, CMStore.OP_QUERY, CMStore.PERM_READ, permissions);
				if (srcQuery != null && srcQuery.next()) {
					// Save the srcID.
					int sourceId = srcQuery.getObjectID();
					// Now we need to create the Lists of prop and values to use in the update.
					List<CMProperty> updateProps = new ArrayList<>();
					List<Object> updateValues = new ArrayList<>();
					for (int i = 0; i < properties.length; i++) {
						CMProperty property = properties[i];
						// These properties are not copied as part of an Update since they set while
						// an object is being created on the store side.
						if (property != CMProperty.STOREID &&
								(! property.isStoreIDBased() || property == CMProperty.OWNER) &&
								(newName == null || property != CMProperty.NAME)) {
							// getValue(i) relies on the query selecting exactly the properties
							// array, in the same order.
							Object value = srcQuery.getValue(i);

							// So long as acquired is false
							if (! srcQuery.wasAcquired()) {
								// This is data that is hanging around between connections so we must
								// get it all. This mean we need to handle any values coming back as
								// streams or other objects which are tied to the source database.
								//
								// First check for null values which are saved as null objects.
								if (value == null) {
									// Null value so just add them to the update.
								} else if (value instanceof CMDbStoreString) {
									// Convert store-specific string values to plain strings.
									value = value.toString();
								} else if (value instanceof Reader) {
									Reader reader = (Reader)value;
									try {
										value = CMStreamUtils.readReaderIntoString(reader);
									} catch (IOException e) {
										throw new CMException(e, "cmCopyWithUpdateFailedUnexpected");
									} finally {
										try {
											if (reader != null) {
												reader.close();
											}
										} catch (IOException e) {
											// We are nicely trying to close the streams, don't worry if they don't close.
										}
									}
								} else if (value instanceof InputStream) {
									// Buffer the stream so it can be read back for the update
									try {
										try {
											tempOutStream = new CMTempOutputStream();
											CMStreamUtils.copyStream((InputStream)value, tempOutStream);
										}
										finally {
											if (tempOutStream != null) {
												try {
													tempOutStream.close();
												} catch (IOException e) {
													// We are nicely trying to close the streams, don't worry if they don't close.
												}
											}
										}

										// Now read the stream data as input streams for the update
										value = tempOutStream.getInputStream();

										// But if the value was a stream, we need to wait until the finally block
										// to clean up the stream. So create a couple of temporary lists to hold
										// the two sides of the stream conversion.
										// If we never need a stream, we don't need these temporary lists.
										if (tempInStreams == null) {
											tempInStreams = new ArrayList<>();
											tempOutStreams = new ArrayList<>();
										}
										tempInStreams.add((InputStream)value);
										tempOutStreams.add(tempOutStream);
									}
									catch (IOException e) {
										if (tempOutStream != null) {
											try {
												tempOutStream.delete();
											} catch (IOException e1) {
												// We are nicely trying to delete the temporary files, don't worry if they don't go.
											}
										}
										throw new CMException(e, "cmCopyWithUpdateFailedUnexpected");
									}
								}
								// And either convert the existing value or add it in place.
								updateProps.add(property);
								updateValues.add(value);
							}
						}
					}
					store.update(targetObject, updateProps, updateValues);
					int targetId = targetObject.getObjectID();
					// Just add it to the target list now since we may not get to the post.
					copiedObjectIDs_.add(targetId);
					sourceIds.add(sourceId);
					targetIds.add(targetId);
				}
			}
			finally {
				if (srcQuery != null)
					srcQuery.release();
				// Each stream is closed before its temp file is deleted, and close or delete
				// failures are ignored, so that one failure cannot stop the remaining clean-up.
				if (tempInStreams != null) {
					for (int i = 0; i < tempInStreams.size(); i++) {
						InputStream is = tempInStreams.get(i);
						CMTempOutputStream os = (CMTempOutputStream) tempOutStreams.get(i);
						try {
							is.close();
						} catch (IOException e) {
							// We are nicely trying to close the streams, don't worry if they don't close.
						}
						try {
							os.delete();
						} catch (IOException e) {
							// We are nicely trying to delete the temporary files, don't worry if they don't go.
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Delete any objects that are conflicting with the object that is trying to be copied/linked into the store location.
	 */
	protected void deleteConflictingObjects(
		CMStore store,
		String name,
		String objectPath,
		boolean clearInvalidReferences)
	throws CMException
	{
		// first check to make sure the object we are trying to delete is not an ancestor of the target object
		StringBuffer pathBuf = new StringBuffer( sTargetSearchPath_ );
		pathBuf.append("/*[@name=");
		pathBuf.append(CMStoreXPath.attributeQuoteString( name ) );
		pathBuf.append("]");
		
		CMStorePath conflictingPath = new CMStoreXPath (pathBuf.toString() );
		CMStorePath srcPath = new CMStoreXPath( objectPath );
		// The conflicting object is deleted only if the source is not inside it. Otherwise
		// deleting it would also destroy the source being copied.
		if (store.isDescendantOrSelf(srcPath, conflictingPath))
			throw new CMException("cmCopyOverAncestor", 
					new CMException.Parm("Path",CMQueryUtils.getPath(store, srcPath)));
		
		// delete the conflicting object
		delete.deleteDescendants(store, conflictingPath, 10, clearInvalidReferences);
	}

	/**
	 * Get the name of the operation being performed, used in error messages.
	 */
	protected abstract String getOperationName();

	@Override
	public boolean handle(final IConfiguration config_, final Request r) throws CMException {
		return false;
	}

	@Override
	public void validate(final IConfiguration c, final Request r) throws CMException {
	}
}
