/*
 * Fills in property values that an object inherits from its ancestors. It queries the ancestor
 * chain, or reuses cached rows, and merges the rows so each property takes the first non-null
 * value along the chain. Callers first register the properties they need, optional one-shot
 * subscribers, and values already acquired elsewhere, all keyed through the property mapping from
 * addMapping; populateAcquiredValues then consumes these registrations. getValues builds the
 * merged ancestor rows and caches each fetched row by object ID, and readLOBValues rereads
 * large-object columns into memory when the query retrieves LOBs. After each population call the
 * per-call registrations are cleared, while the row cache persists.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

public class CMDbStoreAcquiredPropertiesHandler
{
    /**
     * The inheritance query is not built here; init derives it lazily from baseQuery on first use.
     */
    CMDbStoreAcquiredPropertiesHandler(CMDbStore store, CMDbStoreSelectDef baseQuery)
    {
        selectStmt_ = baseQuery;
        store_ = store;
    }

    /**
     * Only replaces an entry that already exists for the object ID, so this method never adds a
     * row to the cache; a null array leaves the cache untouched.
     */
    private void updateCache(int objectID, CMDbStoreAcquiredValue[] values)
    {
        if (values == null)
            return;
        if (cachedValues_.get(objectID) != null)
        {
            cachedValues_.put(objectID, values);
        }
    }

    /**
     * The handler is keyed by the mapped property; publishValue calls it at most once and then
     * removes it, and reset drops any handler left unpublished.
     */
    void subscribeToAcquiredValue(CMProperty prop, CMAcquiredPropertySubscriber handler)
    {
        if (acquiredValueSubscribers_ == null)
            acquiredValueSubscribers_ = new HashMap<CMProperty,CMAcquiredPropertySubscriber>();
        acquiredValueSubscribers_.put(getMappedProperty(prop), handler);
    }

    /**
     * populateAcquiredValues does nothing unless at least one such mark exists, and each mark is
     * consumed when it is matched.
     */
    void requiresAcquiredValue(CMProperty prop)
    {
        requiresAcquiredValue_.add(getMappedProperty(prop));
    }

    /**
     * During population a value recorded here takes precedence over the ancestors' value for the
     * same mapped property.
     */
    void addAcquiredValue(CMProperty prop, Object value, int acquiredFrom)
    {
        if (acquiredValues_ == null)
            acquiredValues_ = new HashMap<CMProperty,CMDbStoreAcquiredValue>();
        acquiredValues_.put(getMappedProperty(prop), new CMDbStoreAcquiredValue(value,acquiredFrom));
    }

    private void init()
        throws CMException
    {
        // Acts only while no inheritance query exists; if getInheritanceQuery returns null,
        // properties_ stays unset and the next call tries again.
        if (acquiredQuery_ == null) {
            acquiredQuery_ = selectStmt_.getInheritanceQuery(store_.getConnection());
            if (acquiredQuery_ != null)
                properties_ = acquiredQuery_.getProperties();
        }
    }

    private boolean requiresPopulation()
    {
        return (requiresAcquiredValue_ != null) && (requiresAcquiredValue_.size() > 0) ;
    }

    private boolean requiresPopulation(CMProperty prop)
    {
        // Removing instead of testing means each required property is populated at most once per
        // call, even if it appears at several value indexes.
        return requiresAcquiredValue_.remove(getMappedProperty(prop));
    }

    protected void publishValue(CMProperty prop, CMDbStoreAcquiredValue value)
    {
        // Both registration and publishing map the property, so a subscriber registered under
        // either side of an addMapping pair is found.
        CMProperty targetProp = getMappedProperty(prop);
        if ( (acquiredValueSubscribers_ != null) && (acquiredValueSubscribers_.containsKey(targetProp)) ) {
            acquiredValueSubscribers_.get(targetProp).acquiredValuePublished(value);
            acquiredValueSubscribers_.remove(targetProp);
        }
    }

    private boolean hasPreviouslyAcquiredValue(CMProperty prop)
    {
         return ((acquiredValues_ != null) && (acquiredValues_.containsKey(getMappedProperty(prop))));
    }
    
    /**
     *  Populate values that are acquired via the inheritance mechanism
     *
     *	@param		    objectId		object ID of "row"	
     *	@param          values			the column values of the row (only used if populating from self)
     *	@param          acquiredSet		receives the indexes of the values that were acquired
     *	@return         HashMap with the acquired value for the properties
     *	@exception      CMException								
     **/
    public HashMap<CMProperty,CMDbStoreAcquiredValue> populateAcquiredValues(int objectId, Object[] values, BitSet acquiredSet) throws CMException
    {
        // With nothing registered, no query runs and the caller gets null.
        if (!requiresPopulation())
            return null;

        // columnMap turns a value index into an index in properties, and inheritedPropertyMap
        // turns a position in the ancestor row into a value index, so ancestor position p maps to
        // values[inheritedPropertyMap[p]] and to properties[columnMap[inheritedPropertyMap[p]]].
        int[] columnMap = selectStmt_.getDbPropertyMap();

        CMProperty[] properties = selectStmt_.getProperties();

        HashMap<CMProperty,CMDbStoreAcquiredValue> acquiredProps=null;
        CMDbConnection con = store_.getConnection();
        try
        {
            int[] ancestors = getAncestorIDs(objectId);

            CMDbStoreAcquiredValue[] ancestorValues = getValues(ancestors);        
            if ( (ancestors != null) && (ancestors.length > 0) && (ancestorValues != null) ) {
                int[] inheritedPropertyMap = selectStmt_.getInheritedPropertyMap();
                CMDbStoreAcquiredValue[] curValues = new CMDbStoreAcquiredValue[ancestorValues.length];
                for(int propIdx = 0; propIdx != ancestorValues.length; propIdx++) {
                    int valueIdx = inheritedPropertyMap[propIdx];
                    CMProperty iProp = properties[columnMap[valueIdx]];
                    // Properties nobody required keep the object's own column value, attributed to
                    // the object itself, so curValues still gets an entry at every position.
                    CMDbStoreAcquiredValue acquiredProp = new CMDbStoreAcquiredValue(values[valueIdx], objectId);

                    if (requiresPopulation(iProp)) {
                        // prefer a value acquired earlier, otherwise take the ancestors' value
                        if (hasPreviouslyAcquiredValue(iProp)) {
                            acquiredProp = acquiredValues_.get(getMappedProperty(iProp));
                        } else {
                            acquiredProp = ancestorValues[propIdx];                                            
                        }

                        // acquiredSet tells the caller which slots of values were overwritten with
                        // acquired data.
                        acquiredSet.set(valueIdx);
                        if (acquiredProps==null)
                            acquiredProps=new HashMap<CMProperty,CMDbStoreAcquiredValue>();
                        acquiredProps.put(iProp,acquiredProp);
                        values[valueIdx] = acquiredProp.getValue();

                        publishValue(iProp, acquiredProp);
                    }
                    curValues[propIdx] = acquiredProp;
                }
                // curValues mixes own and acquired values; it refreshes the cache only if this
                // object was already cached as someone's ancestor.
                updateCache(objectId, curValues);
            }
        }
        catch(SQLException ex)
        {
            CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmUnexpectedResultProcessingFailure");
        }
        // Clearing the requirement list, subscribers and preset values makes each registration
        // apply to a single population call.
        reset();
        return acquiredProps;
    }

    protected int[] getAncestorIDs(int objectId)
        throws CMCacheException		
    {
        // getValues returns the values for index 0 of this array, and later indexes supply the
        // values that row lacks.
        return store_.getCache().CMCacheGetAncestorObjects(objectId);
    }

    private void reset()
    {		
        if (requiresAcquiredValue_ != null)
            requiresAcquiredValue_.clear();
        if (acquiredValueSubscribers_ != null)
            acquiredValueSubscribers_.clear();
        if (acquiredValues_ != null)
            acquiredValues_.clear();
    }

    /**
     * Returns one value per inheritance-query property for ancestors[0], each filled with the
     * first non-null value found walking toward higher indexes, or null when no ancestor needs
     * querying. Fetched rows go into cachedValues_ as the same arrays that are merged afterwards,
     * so cached rows already hold merged values; that is why a cache hit at index 0 can be
     * returned as is.
     */
    protected CMDbStoreAcquiredValue[] getValues(int[] ancestors)
        throws SQLException, CMCacheException, CMException
    {
        init();
        // Counts the leading ancestors to query; the loop lowers it when it meets a cached
        // ancestor or one whose class has none of the properties.
        int oldestAncestorNotToGet = ancestors.length;

        CMDbStoreAcquiredValue[] lastValues = null;
        for(int ancestorIdx = 0; ancestorIdx != ancestors.length; ancestorIdx++) {
            Integer key = new Integer(ancestors[ancestorIdx]);

            lastValues = cachedValues_.get(key);

            // cached values are not used when the query retrieves LOB data
            if ( (lastValues != null) && !acquiredQuery_.retrievingLobs() ) {
                // A cache hit at the first ancestor is already complete. A hit further along ends
                // the query range there, and lastValues is kept to fill gaps in the deepest
                // fetched row.
                if (ancestorIdx == 0) {
                    return lastValues;
                } else {
                    oldestAncestorNotToGet = ancestorIdx;
                    break;
                }
            }
            
            int classID = store_.getCache().CMCacheGetClass(ancestors[ancestorIdx]);
            CMObjectClass objectClass = store_.getObjectClasses().getClassByID(classID);
            if (objectClass == null)
                throw new IllegalStateException("CMDbStoreAquiredPropertiesHandler.getValues: Invalid classID (" + String.valueOf(classID) + ")");
            boolean hasAtLeastOne = false;
            // Stops at the first property the ancestor's class defines; an ancestor defining none
            // cannot contribute, and nothing beyond it is queried.
            for(int propIdx = 0;	(propIdx < properties_.length) && !hasAtLeastOne; propIdx++) {
                hasAtLeastOne |= (store_.getProperty(properties_[propIdx].getName(), objectClass) != null);
            }

            if (!hasAtLeastOne) {
                oldestAncestorNotToGet = ancestorIdx;
                break;
            }
        }

        // Zero here means the first ancestor defines none of the properties or the chain is empty,
        // and the method then returns null.
        if (oldestAncestorNotToGet > 0) {
            int[] ancestorObjectIDs = ancestors;
            if (oldestAncestorNotToGet < ancestors.length) {
                ancestorObjectIDs = new int[oldestAncestorNotToGet];
                System.arraycopy(ancestors, 0, ancestorObjectIDs, 0, ancestorObjectIDs.length);
            }

            CMDbStoreAcquiredValue[][] results = new CMDbStoreAcquiredValue[ancestorObjectIDs.length][];

            // Column 1 of each row is the ancestor's object ID; rows may arrive in any order and
            // are placed by matching that ID against the queried IDs.
            ResultSet rs = acquiredQuery_.execute(store_.getConnection(), ancestorObjectIDs);
            try {
                while(rs.next()) {
                    int objectID = rs.getInt(1);

                    CMDbStoreAcquiredValue[] dataRow = null;
                    for(int ancestorPos = 0; ancestorPos != ancestorObjectIDs.length; ancestorPos++) {
                        if (ancestorObjectIDs[ancestorPos] == objectID) {
                            results[ancestorPos] = dataRow = new CMDbStoreAcquiredValue[properties_.length];
                            break;
                        }
                    }
                    if (dataRow == null) {
                        throw new IllegalStateException(
                            "CMDbStoreAquiredPropertiesHandler.getValues: ancestor in result set does not match one of the ancestors being queried");
                    }
                    // Property columns begin at column 2, and a property may span several columns.
                    // Example: column counts 1, 3, 1 give reads at columns 2, 3 and 6, since
                    // offset grows by 0 and then by 2.
                    int offset = 2;

                    for(int propIdx = 0; propIdx != properties_.length; propIdx++) {
                        CMDbProperty prop = (CMDbProperty) properties_[propIdx];
                        dataRow[propIdx] = new CMDbStoreAcquiredValue(CMDbStorePropertySerialization.getColumnByProperty(rs, propIdx + offset, prop), objectID);
                        offset += prop.columnCount()-1;
                    }
                    cachedValues_.put(new Integer(objectID), dataRow);
                }
            } finally {
                CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
            }

            // lastValues holds the cached row, if any, of the last ancestor the loop examined; its
            // values fill nulls in the deepest queried row.
            if (lastValues != null) {
                CMDbStoreAcquiredValue[] dataRow = results[oldestAncestorNotToGet-1];
                for(int propIdx = 0; propIdx != properties_.length; propIdx++) {
                    if (dataRow[propIdx].getValue() == null)
                        dataRow[propIdx] = lastValues[propIdx];
                }
            }

            // Walks from the deepest queried row back to index 0 so each null takes the parent's
            // already merged value. Example: with three rows and a property set only in row 2, row
            // 1 takes it first and then row 0, still marked as acquired from ancestors[2].
            if (oldestAncestorNotToGet-1 > 0) {
                for(int rowIdx = oldestAncestorNotToGet-2; rowIdx >= 0; rowIdx--) {
                    CMDbStoreAcquiredValue[] childRow = results[rowIdx];
                    CMDbStoreAcquiredValue[] parentRow = results[rowIdx+1];
                    if ( (childRow == null) || (parentRow == null) ) {
                        throw new CMException("cmFailedToReadAcquiredProperty");
                    }
                    for(int propIdx = 0; propIdx != properties_.length; propIdx++) {
                        if (childRow[propIdx].getValue() == null)
                              childRow[propIdx] = parentRow[propIdx];
                    }
                }
            }

            // Only the returned row gets its LOB columns reread, and only when the query retrieves
            // LOBs and the AdvancedSettings flag is on.
            if ( (results[0] != null) && acquiredQuery_.retrievingLobs() && AdvancedSettings.ENABLEDB2PATCH2FIX) {
                CMDbStoreAcquiredValue[] resultValues = results[0];
                results[0] = readLOBValues(resultValues);
            }

            return results[0];
        }

        return null;
    }

    /**
     * Groups the non-null blob-stored properties that were acquired from the same object and
     * fetches them with one select for that object. Each value is replaced in place with an
     * in-memory copy, and the rounds repeat until no unfetched blob property remains.
     */
    private CMDbStoreAcquiredValue [] readLOBValues(CMDbStoreAcquiredValue[] resultValues)
        throws SQLException, CMException
    {
        init();

        ResultSet rs = null;
        int foundLOBPropertyIdx = -1;
        ArrayList<CMProperty> lobProperties = new ArrayList<CMProperty>(properties_.length);
        // fetched marks properties already handled, so each blob property is queried at most once
        // and the loop can end.
        BitSet fetched = new BitSet(properties_.length);

        do {
            foundLOBPropertyIdx = -1;
            lobProperties.clear();
            int[] lobValueIdx = new int[properties_.length];
            int nextLobValueIdx = 0;

            for(int propIdx = 0; propIdx != properties_.length; propIdx++) {
                if (!fetched.get(propIdx) && (properties_[propIdx] instanceof CMDbProperty) ) {

                    CMDbProperty dbProperty = (CMDbProperty) properties_[propIdx];
                    if ( dbProperty.storedAsBlob() &&
                         (resultValues[propIdx].getValue() != null) ) {
                        // The first unfetched blob property fixes the source object for this
                        // round; other properties join only if acquired from that same object, and
                        // the rest wait for a later round.
                        if (foundLOBPropertyIdx < 0) {
                            foundLOBPropertyIdx = propIdx;
                            lobProperties.add(properties_[propIdx]);
                            fetched.set(propIdx);
                            lobValueIdx[nextLobValueIdx++] = propIdx;
                        } else {
                            if (resultValues[propIdx].getAcquiredFrom() == resultValues[foundLOBPropertyIdx].getAcquiredFrom()) {
                                lobProperties.add(properties_[propIdx]);
                                fetched.set(propIdx);
                                lobValueIdx[nextLobValueIdx++] = propIdx;
                            }
                        }
                    }
                }
            }

            if (foundLOBPropertyIdx >= 0) {
                CMProperty[] aProps = new CMProperty[lobProperties.size()];
                lobProperties.toArray(aProps);
                CMDbStoreSelectDef lobSelectDef = new CMDbStoreSelectDef(store_.getConnection(), null, aProps, null);

                int[] lobObjectIDs = new int[1];
                lobObjectIDs[0] = resultValues[foundLOBPropertyIdx].getAcquiredFrom();
                nextLobValueIdx=0;
                // The only bind value is the source object ID; result columns use the same layout
                // as in getValues, starting at column 2 plus any extra columns.
                rs = lobSelectDef.execute(store_.getConnection(), lobObjectIDs );
                try {
                    while (rs.next()) {
                        int offset = 2;
                        for(int lobIdx = 0; lobIdx != aProps.length; lobIdx++) {
                            CMDbProperty prop = (CMDbProperty) aProps[lobIdx];
                            Object inValue = CMDbStorePropertySerialization.getColumnByProperty(rs, lobIdx + offset, prop);
                            Object outValue = null;
                            if (inValue != null) {
                                try {
                                    outValue = readLobIntoMemory(inValue);
                                } catch (IOException e) {
                                    throw new CMException(e, "cmFailedToReadAcquiredLobProperty",
                                        new CMException.Parm[] {
                                            new CMException.Parm("Property", prop.getName())
                                        });
                                } finally {
                                    // The LOB stream is closed whether or not reading succeeded,
                                    // since its content has already been copied.
                                    if (inValue instanceof Reader) {
                                        CMStreamUtils.quietClose((Reader) inValue);
                                    } else if (inValue instanceof InputStream) {
                                        CMStreamUtils.quietClose((InputStream) inValue);
                                    }
                                }
                            }
                            // lobValueIdx lists property positions in the order they were added to
                            // aProps, so the counter pairs each result column with its slot.
                            resultValues[lobValueIdx[nextLobValueIdx++]].setValue(outValue);
                            offset += prop.columnCount()-1;
                        }
                    }
                } finally {
                    CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
                }
            }
        } while (foundLOBPropertyIdx >= 0);

        return resultValues;
    }

    /**
     * A Reader is read fully into a StringReader, and an InputStream is copied into a temp stream
     * that is returned for rereading, so the value outlives the result set; other objects pass
     * through unchanged.
     */
    private static Object readLobIntoMemory(Object in) throws IOException {
        Object out = in;
        if (in instanceof Reader) {
            Reader reader = (Reader) in;
            String s = CMStreamUtils.readReaderIntoString(reader);
            out = new StringReader(s);
        } else if (in instanceof InputStream) {
            CMTempOutputStream tempOutStream = null;
            try {
                tempOutStream = new CMTempOutputStream();
                CMStreamUtils.copyStream( (InputStream) in, tempOutStream );
            } finally {
                if (tempOutStream!=null) {
                    try {
                        tempOutStream.close();
                    }
                    catch(IOException e) {}
                }
            }
            out = tempOutStream.getInputStream();
        }
        return out;
    }
    
    /**
     * Afterwards, requirements, subscriptions and preset values for fromProp are all keyed as
     * toProp.
     */
    protected void addMapping(CMDbProperty fromProp, CMDbProperty toProp)
    {
        mappedProperties.put(fromProp, toProp);
    }

    /**
     * Properties without a mapping map to themselves.
     */
    private CMProperty getMappedProperty(CMProperty prop)
    {
        CMProperty mappedProp = mappedProperties.get(prop);
        if(mappedProp == null)
            mappedProp = prop;
        return mappedProp;
    }

    /**
     * Rows of acquired values per object ID, kept across population calls and never cleared in
     * this class.
     */
    HashMap<Integer, CMDbStoreAcquiredValue[]> cachedValues_ = new HashMap<Integer,CMDbStoreAcquiredValue[]>();
    CMDbStoreSelectDef selectStmt_;
    CMDbStoreSelectDef acquiredQuery_;
    CMProperty []properties_;
    CMDbStore store_;
    /**
     * This field and the next two are per-call state cleared by reset.
     */
    private ArrayList<CMProperty> requiresAcquiredValue_ = new ArrayList<CMProperty>();
    private HashMap<CMProperty,CMAcquiredPropertySubscriber> acquiredValueSubscribers_;
    private HashMap<CMProperty,CMDbStoreAcquiredValue> acquiredValues_;
    private HashMap<CMProperty, CMProperty> mappedProperties = new HashMap<CMProperty, CMProperty>();
}
