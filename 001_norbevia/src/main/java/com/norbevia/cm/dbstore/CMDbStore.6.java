package com.norbevia.cm.dbstore;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotification;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationObservers;
import com.norbevia.cm.dbstore.notification.CMDbStoreNotificationTA;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.notification.CMNotificationBuilder;
import com.norbevia.cm.notification.CMNotificationTA;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMNotification.EventNotificationManager;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMIntList;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CMDbStore implements CMStore
{
	private CMDbConnection connection_;
	private CMCache cache_;
	private EventNotificationManager eventMgr_ = EventNotificationManager.getInstance();
	
	/**
	 * Updates the given properties of the objects selected by a query. Must be called within a transaction.
	 *
	 * @param objects the objects to update
	 * @param props the properties to update
	 * @param values the new values, one per property
	 */
	public void update( CMDbStoreObjects objects, ArrayList props, ArrayList values )
				throws CMException
	{
		// Updates write through the shared connection and only register cache and notification
		// actions, so a call outside a transaction is refused before any work starts.
		if( !inTransaction() )
		{
			throw new IllegalStateException( "The update operation must be called within a transaction" );
		}
		CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER, "update object");
		try{
			CMCacheQueryInstance query = objects.getQuery();

			boolean updatedModifiedTime = false;

			int numDbProps = 0;

			// Index 0 should always be the Base Table
			final int MAX_UPD_TABLES = 75;
			CMDbStoreUpdateDef[] updateDefs = new CMDbStoreUpdateDef[ MAX_UPD_TABLES ];
			int numUpdates = 1;
			ArrayList streamProps = null;
	
			// flag marking whether we are going to update CMOwner attribute or not, indication of burst object update call.
			boolean updatingOwner = false;
			// Value to set to CMOwner property in the case of burst output update.
			Object ownerValue = null;

			// Bursting vars
			CMProperty burstProperty = null;
			short burstPropCounter = 0;

			updateDefs[0] = new CMDbStoreBaseTableUpdateDef( true );

			Timestamp modificationTime = null;

			boolean updatingCapacity = false;
			Object capacityObject = null;

			boolean updatingDefaultActiveCM = false;
			Object defaultActiveCMObject = null;

			boolean updatingDispatcherPath = false;
			Object dispatcherPathObject = null;
			ArrayList oldDispatcherPaths = null;

			boolean updatingDefaultName = false;
			boolean updatingName = false;
			String newDefaultName = null;
			CMDbStoreLocalizedStringArray newName = null;

			// Set when the names must be checked for uniqueness
			boolean checkNameUniqueness = false;

			// used for event-notification mechanism
			CMObjectClass objCl = objects.getObjectClass();
			ArrayList changedProps = null;
			// changedProps stays null unless some event depends on these properties. It is
			// gathered before any update definition runs.
			if ( objCl != null && eventMgr_.isAnyEventTriggeredByTheseProperties("update", objCl.getName(), props) )
			{  
				changedProps = eventMgr_.getPropertiesWhoseValuesHaveChanged(objects.getSearchPath(), props, values);
			}

			CMExecutionContext.checkCancelOrTimeOut();
			for ( int i = 0; i < props.size(); i++ )
			{
				CMDbProperty prop = (CMDbProperty)props.get( i );
				if ( prop != null )
				{
					if (  prop == CMProperty.MODIFICATIONTIME )
					{
						// An explicit MODIFICATIONTIME value always wins. It replaces a time set
						// by an earlier property, and once it is set, later properties skip the
						// current-time stamp below.
						Date date = CMDateUtils.parse( values.get( i ).toString() );
						modificationTime = CMDateUtils.getTimestamp( date );
						updatedModifiedTime = true;
					}
					else 
					{
						if ( prop == CMProperty.CAPACITY )
						{
							capacityObject = values.get( i );
							if ( capacityObject != null )
								updatingCapacity = true;
						}
						else if ( prop == CMProperty.STARTASACTIVE )
						{
							defaultActiveCMObject = values.get( i );
							if ( defaultActiveCMObject != null )
								updatingDefaultActiveCM = true;
						}
						else if ( prop == CMProperty.DISPATCHERPATH )
						{
							dispatcherPathObject = values.get( i );
							if ( dispatcherPathObject != null )
								updatingDispatcherPath = true;
						}
						
						if ( !updatedModifiedTime )	// skip this part if modified time has already been updated
						{
							if ( prop.affectsModificationTime()  )
							{
								modificationTime = CMDateUtils.getTimestamp();
								updatedModifiedTime = true;
							}
						}

						if ( prop.columnCount() > 0 )
						{
							Object value = values.get( i );

							ArrayList ps = prop.getSubpropertiesAndSelf();
							for( int j = 0; j < ps.size(); j++ )
							{
								CMDbProperty currProp = (CMDbProperty) ps.get( j );
								String table = currProp.getColumn( 0 ).getTable();
								numDbProps++;
	
								// Find if there is already an update definition for this property's
								// table. If not it creates a new one for the table.
								int k = 0;
								// Slot 0 already holds the base table, so the search starts with
								// numUpdates = 1. A miss stops at the first empty slot, which is
								// then filled. The array holds at most 75 definitions, base table
								// included.
								while ( k < numUpdates && ( !updateDefs[k].getTableName().equalsIgnoreCase( table ) ) )
								{
									k++;
								}

								// A multilingual property cannot share a definition of the wrong
								// class, even for the same table name. Moving k to the first empty
								// slot makes a second definition for that table.
								if( currProp.isMultilingualRelated() && updateDefs[k] != null &&
									((currProp.isStoredAsArray() && 
									(updateDefs[k].getClass() != CMDbStoreMultipleLocalizedStringTableUpdateDef.class)) ||
									(!currProp.isStoredAsArray() && 
									updateDefs[k].getClass() != CMDbStoreDefaultLocalizedStringTableUpdateDef.class)) )
								{
									k = numUpdates;
								}
	
								// No update definition found for this property's table yet
								if ( updateDefs[k] == null )
								{
									if ( currProp.isStoredAsArray() )
									{
										if( currProp.isMultilingualRelated() )
										{
											if( CMDbConnection.dbms_ != 3 )
											{
												updateDefs[k] = new CMDbStoreMultipleLocalizedStringTableUpdateDef( table );
											}
											else
											{
												updateDefs[k] = new CMDbStoreMultipleLocalizedStringTableBatchUpdate( table );
											}
										}
										else
										{									
											updateDefs[k] = new CMDbStoreArrayTableUpdateDef( table );
										}
									}
									else
									{
										if ( table.equals( "CMOBJNAMES" ) )
										{
											updateDefs[k] = new CMDbStoreDefaultNamesTableUpdateDef( table );
										}
										else
										{
											if( currProp.isMultilingualRelated() )
											{
												updateDefs[k] = new CMDbStoreDefaultLocalizedStringTableUpdateDef( table );
											}
											else
											{
												updateDefs[k] = new CMDbStoreUpdateDef( table );
											}
										}
									}
									numUpdates++;
								}

								if ( currProp.isStoredAsArray() && value instanceof CMLocalizedStringArray )
								{
									CMDbStoreLocalizedStringArray strValues = (CMDbStoreLocalizedStringArray)value;
									strValues.computeDefaults(); // make sure the NULL_KEY has been populated correctly
								}
	
								if ( currProp == CMProperty.OWNER )
								{
									updatingOwner = true;	
									ownerValue = value;
								}
								else
								if ( currProp == CMProperty.RECIPIENTS || prop == CMProperty.RECIPIENTSEMAIL )
								{
									burstProperty = currProp;
									// Add one if the value is not null, otherwise subtract one.
									burstPropCounter += ( value != null ? 1 : -1 );
								}
	
								// If the value is an RequestAttachment, use its stream and close it afterwards.
	
								if ( value != null && value instanceof RequestAttachment )
								{
									RequestAttachment attach = (RequestAttachment) value;
									try
									{
										value = attach.getTempInputStream();
									}
									catch ( Exception e )
									{
										throw new CMException( e, "Error getting stream for temp file" );
									}
									if ( streamProps == null )
									{
                                        streamProps = new ArrayList();
									}
									streamProps.add( value );
								}
								updateDefs[k].addColumn( currProp, value );
							}
	
							// If the property is NAME or DEFAULTNAME then set a flag that the names
							// will need to be verified afterwards
	
							if ( prop == CMProperty.DEFAULTNAME )
							{
								updatingDefaultName = true;
								checkNameUniqueness = true;
								newDefaultName = (String)value;
							}
							else if ( prop == CMProperty.NAME )
							{
								checkNameUniqueness = true;
								if( value instanceof CMDbStoreLocalizedStringArray )
								{
									updatingName = true;
									newName = (CMDbStoreLocalizedStringArray)value;
								}
							}
	
							// If there is an index property then add that value to be updated.
	
							if ( prop.getIndexProperty() != null )
							{
								CMDbProperty ip = (CMDbProperty) prop.getIndexProperty();
								String table = ip.getColumn( 0 ).getTable();
								numDbProps++;
	
								// Find the update definition for the table. If there is none, then
								// create a new one.
	
								int k = 0;
								while ( k < numUpdates && ( !updateDefs[k].getTableName().equalsIgnoreCase( table ) ) )
								{
									k++;
								}
	
								if ( updateDefs[k] == null )
								{
									updateDefs[k] = new CMDbStoreUpdateDef( table );
									numUpdates++;
								}
	
								// The index column gets a value derived from the property value.
								// It goes into the definition for the index property's own table,
								// which may differ from the property's table.
								updateDefs[k].addColumn( ip, CMDbStoreUtil.getIndexValue( value ) );
							}
						}
					}
				}
			}
			// Modification time is stored in the base table always
			if ( modificationTime != null )
			{
				updateDefs[0].addColumn( (CMDbProperty) CMProperty.MODIFICATIONTIME, modificationTime );
				numDbProps++;
			}
			// A modification time alone counts as one column. If no property maps to a column, the
			// method returns without touching the database and without registering cache or
			// notification actions.
			if ( numDbProps == 0 )
			{
				// Nothing to do
				return;
			}
	
			// Process output objects of burst

			// Objects to set and delete CMOwner of
			int[] outputToSetOwner = null;
			int[] outputToDeleteOwner = null;
			int[] outputToCopyOwner = null;

            int[] objectIds;
            int[] classIds;
			try
			{
				objectIds = query.resultObjects();

				classIds = query.resultClassIds();

				if ( burstProperty != null )
				{
					// -2 means both recipient properties were cleared, so the owner is removed as
					// recipient from every burst output.
					if ( burstPropCounter == -2 )
					{
						outputToDeleteOwner = CMDbStoreUtil.getBurstOutputObjects( this, query );
					}
					else if ( burstPropCounter == -1 )
					{
						// -1: if the owner is also being cleared, the owner is set on the burst
						// outputs. Otherwise it is removed from the outputs tied to the cleared
						// property and, when an owner is given, set on the others.
						if ( updatingOwner && ownerValue == null )
						{
							outputToSetOwner = CMDbStoreUtil.getBurstOutputObjects( this, query );
						}
						else
						{
							outputToDeleteOwner = CMDbStoreUtil.getBurstOutputObjects( this, query, 
																		( burstProperty == CMProperty.RECIPIENTS ) );
							if ( updatingOwner )
							{
								outputToSetOwner = CMDbStoreUtil.getBurstOutputObjects( this, query, 
																		( burstProperty != CMProperty.RECIPIENTS ) );
							}
						}
					}
					else
					{
						if ( updatingOwner )
						{
							// Set the owner for all recipients.
							outputToSetOwner = CMDbStoreUtil.getOutputObjects( this, query );
						}
						else
						{
							// Copy the owner to all recipients. 
							outputToCopyOwner = CMDbStoreUtil.getNonBurstOutputObjects( this, query );
						}
					}
				}
				else if ( updatingOwner )
				{
					outputToSetOwner = CMDbStoreUtil.getBurstOutputObjects( this, query );
					// An empty result is turned into null so the owner block below is skipped.
					if ( ( outputToSetOwner != null ) && ( outputToSetOwner.length == 0 ) )
					{
						outputToSetOwner = null;
					}
				}
				
				/*
				 * keep the old dispatcher paths before they are updated
				 */
				if ( updatingDispatcherPath ){
					// The old paths are read here, before the update definitions execute and
					// overwrite them.
					oldDispatcherPaths = getDispatcherPaths( objectIds );
				}
			}
			catch ( Exception e )
			{
				throw new CMStoreUnexpected( e, "cmStoreUnexpectedErrUpdateCache" );
			}
	
			// Only update the names if the name has changed
			CMIntList renameObjIds = new CMIntList();
			if ( updatingDefaultName || updatingName )
			{
				// When DEFAULTNAME is in the update it decides the rename list, and NAME is not
				// compared. Only objects whose stored name differs are collected.
				for ( int j = 0; j < objectIds.length; j++ )
				{
					if ( updatingDefaultName )
					{
						String currDefName = getObjectName( objectIds[j] );
						if ( !currDefName.equals( newDefaultName ) )
							renameObjIds.add( objectIds[j] );
					}
					else if( updatingName )
					{
						CMDbStoreLocalizedStringArray currName = getAllObjectNames( objectIds[j] );
						if( !currName.isIdenticalTo( newName ) )
						{
							renameObjIds.add( objectIds[j] );
						}
					}
				}
			}
	
			try
			{
				CMExecutionContext.checkCancelOrTimeOut();
			
				// Sort the update definitions
				sortUpdateDefs( updateDefs );
				// Lock the base table first
				lockBaseTable();

				// Definitions run in sorted order after the base table lock is taken.
				for ( int k = 0; k < numUpdates; k++ )
				{
					// Special processing for NAMES table updates
					if ( ( updatingDefaultName && updateDefs[k] instanceof CMDbStoreDefaultNamesTableUpdateDef
						   && updateDefs[k].getTableName().equalsIgnoreCase( "CMOBJNAMES" ) )
						 || ( updatingName && updateDefs[k] instanceof CMDbStoreArrayTableUpdateDef
							  && updateDefs[k].getTableName().equalsIgnoreCase( "CMOBJNAMES" ) ) )
					{
						// The names table is written only for objects whose name actually changes.
						// If none changed, it is not written at all.
						if ( renameObjIds.size() > 0 )
                        {
							updateDefs[k].execute( getConnection(), renameObjIds.toArray() );
                        }
					}
					else
                    {
						updateDefs[k].execute( getConnection(), objectIds );
                    }
				}
	
				// Check the name uniqueness at the end instead of one by one
	
				if ( checkNameUniqueness )
				{
					// When names are being updated only the renamed objects are checked;
					// otherwise all updated objects are checked.
					if ((!updatingDefaultName && !updatingName) || renameObjIds.size() <= 0 )
					{
						if ( (!updatingDefaultName && !updatingName) )
						{
							CMDbStoreUtil.checkObjectsNameUniqueness( getConnection(), objectIds, -1 );
						}
					}
					else
					{
						CMDbStoreUtil.checkObjectsNameUniqueness( getConnection(), renameObjIds.toArray(), -1 );
					}
				}

				// Set the owner as recipient of the output objects
				if ( outputToSetOwner != null )
					if ( outputToSetOwner != null )
					{
						CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
						CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreArrayTableUpdateDef( 
												recipProp.getColumn( 0 ).getTable());
                        updateDef.addColumn(recipProp, ownerValue);
						updateDef.execute( getConnection(), outputToSetOwner );
					}

				// A null value clears the owner from the recipients of these outputs.
				if ( outputToDeleteOwner != null && (outputToDeleteOwner.length > 0) )
				{
					CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
					CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreArrayTableUpdateDef( 
												recipProp.getColumn( 0 ).getTable());
                    updateDef.addColumn(recipProp, null);
					updateDef.execute( getConnection(), outputToDeleteOwner );
				}

				if ( outputToCopyOwner != null && outputToCopyOwner.length > 0 )
				{
					CMDbProperty recipProp = (CMDbProperty) CMProperty._OTHERRECIPIENTS;
					CMDbProperty ownerProperty = (CMDbProperty) CMProperty.OWNER;
					CMDbStoreArrayTableUpdateDef updateDef = new CMDbStoreCopyOwnerToRecipsDef( recipProp, ownerProperty );
					CMExecutionContext.checkCancelOrTimeOut();
					updateDef.execute( getConnection(), outputToCopyOwner );
				}

				if( updatingCapacity && (capacityObject != null) )
				{
					// The capacity value is parsed from its string form. A non-numeric value
					// raises NumberFormatException.
					Double capacity = new Double( capacityObject.toString() );
					updatedCapacityProperty( objectIds, capacity );
				}
				
				if( updatingDefaultActiveCM && (defaultActiveCMObject != null))
				{
					updatedDefaultActiveCMProperty( objectIds);
				}
				
				if( updatingDispatcherPath  && ( oldDispatcherPaths != null) )
				{
					updatedDispatcherPathProperty( oldDispatcherPaths,  dispatcherPathObject);
				}

			}
			catch ( SQLException e )
			{
				// SQL failures are translated into a CMException by the helper. No new object id
				// or name is passed.
				CMDbStoreExceptionUtil.handleSQLExceptionForNewObject( connection_, e, "cmStoreUnexpectedObjUpdateFailed", false, 
							-1, null, null);
			}	
			finally
			{
				// This runs in finally, so the cache update action is registered even when a write
				// failed.
				addTransactionAction( new CMDbStoreTAUpdateCache( this, objectIds, props, values ));
	
				// Close the streams which we got from RequestAttachments.
				if ( streamProps != null )
				{
					for ( int j = 0; j < streamProps.size(); j++ )
					{
						Object x = streamProps.get( j );
						// Close errors are ignored so that every remaining attachment stream still
						// gets closed.
						try
						{
							((InputStream)x).close();
						}
						catch ( Exception e )
						{
						}
					}
				}
				if( objectIds != null && classIds != null )
				{
					ArrayList notifications = null;
	
					for ( int i = 0; i < objectIds.length; i++ )
					{
						// Notify the observers of the updated object
					    if( CMDbStoreNotificationObservers.notifyObject( classIds[i]) )
						{
							CMDbStoreNotification notification = new CMDbStoreNotification(
										getObjectStoreID( objectIds[i] ), getObjectClasses().getClassByID( classIds[i] ),
										7 );
							
							if( notifications == null )
							notifications = new ArrayList();
	
							notifications.add( notification );
						}
					}
	
					// Add the notification transaction action
					if ( notifications != null && notifications.size() > 0 )
					{
						addTransactionAction( new CMDbStoreNotificationTA( notifications ) );
					}
				}
	
				if( objectIds != null && classIds != null )
				{
					CMNotificationBuilder nb = new CMNotificationBuilder( this );
					ArrayList cmNotifications = nb.getNotifications( objectIds, classIds, props, "update" );
					if ( cmNotifications != null && cmNotifications.size() > 0 )
					{
						addTransactionAction( new CMNotificationTA( cmNotifications ) );
					}
				}
				
				if( objectIds != null && classIds != null )
				{
					String storeId;
					for( int index = 0; index < objectIds.length; index++ )
					{
						storeId = getObjectStoreID( objectIds[index] );
						// changedProps may be null here when no event depends on the updated
						// properties.
						if(eventMgr_.registerEventObject("update", getObjectClasses().getClassByID( classIds[index] ), storeId, changedProps))
						{
							addTransactionAction( eventMgr_.getCMNotificationTable());
						}
					}
				}
			
			}
		}finally{
			// This runs in finally, so the counter also stops on the early return and on
			// exceptions.
			CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_UPDATE_ENTER,"update");
		}
	}

	/**
	 * Releases the store. Any open transaction is rolled back, the connection is handed back and
	 * the cache reference is dropped. A second call finds connection_ null and releases nothing
	 * more.
	 */
	public void release()
	{
		try
		{
			// Roll back any open transaction to release its locks.
			if (inTransaction())
			{
				// A rollback failure is swallowed so that the connection is still returned in
				// finally.
				rollbackTransaction();
			}
		}
		catch(Exception e)
		{
			// Ignored
		}
		finally
		{
			if ( connection_ != null )
			{
				CMDbStoreFactory.releaseConnection( connection_ );
				// Cleared so a later release does not hand the same connection back twice.
				connection_ = null;
			}
			if ( cache_ != null )
			{
				cache_ = null;
			}
		}
		
	}

	/**
	 * Same as the three-argument form with name uniqueness checked.
	 */
	public void copyUserAccountTemplate( String sCamID, List objClss ) throws CMException
	{
		copyUserAccountTemplate(sCamID, objClss, true);
	}

	/**
	 * Copies the account template objects, limited to the given classes, under the user's account
	 * found by sCamID. A null or empty class list copies every template object.
	 */
	public void copyUserAccountTemplate( String sCamID, List objClss, boolean checkUniqueness ) throws CMException
	{
		StringBuffer sTemplateSrcPath = new StringBuffer("/configuration/account/*");
		if( objClss != null && objClss.size() > 0 ) 
		{
			sTemplateSrcPath.append( "[@objectClass='" +  
										((CMObjectClass)objClss.get( 0 )).getName() );
			sTemplateSrcPath.append( '\'' );
			for( int i=1; i < objClss.size(); i++ )
			{
				sTemplateSrcPath.append( " or @objectClass='" +  
										((CMObjectClass)objClss.get( i )).getName() );
				sTemplateSrcPath.append( '\'' );
			}
			sTemplateSrcPath.append( "]" );
		}
		CMStoreXPath templateSrcPath = new CMStoreXPath( sTemplateSrcPath.toString(), 16 );
		templateSrcPath.setLocksHaveBeenObtained(); //Don't obtain any locks on the path
		
		String sUserAccountPath = "/directory//*[@id='" + CMStoreXPath.attributeEncodeString( sCamID, '\'' ) + "']";
		CMStoreXPath userAccountPath = new CMStoreXPath( null, sUserAccountPath, false, 17);
		userAccountPath.setLocksHaveBeenObtained(); //Don't obtain any locks on the path
		
		CMStoreQueryResults qresults = null;
		CMStoreQueryResults templateSrcQry = null;
		CMStoreQueryResults copyResults = null;
		boolean bTransactionExecuted = false;
		try 
		{
			beginTransaction();
			
			// Find the user's account in the directory
			
			qresults = executeQuery( userAccountPath, 
									 null, 
									 null, 
									 5,  
									 512,
									 null );
			// No matching account under /directory means no proxy can be created, so the copy is
			// refused with an error.
			if( !qresults.next() )
			{
				if( CMIndicationGlobals.bDebugLogEnabled )
				{
					// could be that there is no proxy for the user
					CMIndications.CMDebugTrace( "Unable to copy user account template: " + sCamID );
				}
				throw new CMException( "cmSearchErrCreateProxy", 
						new CMException.Parm( "Account", sCamID) );
			}
			
			templateSrcQry = executeQuery( templateSrcPath, 
										   null, 
										   null, 
										   3,  
										   512,
										   null );
			
			int objectCount = 0;
			// We have to count the number of rows first
			while( templateSrcQry.next() )
			{
				objectCount++;
			}
			templateSrcQry.reset();
			
			// Now perform the copy
			
			copyResults = copy( templateSrcQry, objectCount, qresults.getObjectID(), 
						 		null, true, checkUniqueness, new CMIntList(1),
								new CMIntList(1), new CMIntList(1) );
			
			// Set once copy has returned. From then on templateSrcQry is not released in finally.
			bTransactionExecuted = true;
			commitTransaction();
			
			// Portal pages are copied after the commit, outside this transaction. This happens
			// when all classes were requested or the list includes FOLDER.
			if( objClss == null || objClss.contains( CMObjectClass.FOLDER ) )
			{
				copyAccountPortalPages( templateSrcPath.getParent(), userAccountPath );
			}
		}
		catch ( CMStoreDuplicateObject e )
		{
			// This is ok, nothing to do
		}
		finally
		{
			// Reached with an open transaction only when the commit was not reached.
			if( inTransaction() )
			{
				try { rollbackTransaction(); } catch ( Exception e ) { }
			}
			if( qresults != null )
			{
				qresults.release();
			}
			if( templateSrcQry != null && !bTransactionExecuted )
			{
				templateSrcQry.release();
			}
			if( copyResults != null )
			{
				copyResults.release();
			}
			// Locks are released on every path, including after a commit or rollback.
			getLockManager().releaseLocks();
		}
	}
}
