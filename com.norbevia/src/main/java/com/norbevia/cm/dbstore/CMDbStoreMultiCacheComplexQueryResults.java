/*
 * Merges several cache query results into one stream in the order the database gives. Results are
 * collected with add; fixate then concatenates their object IDs, drops IDs that occur more than
 * once and has the database reorder the rest by the orderBy properties. Each next call walks that
 * order and picks the result set whose current row holds the wanted ID, and every getter reads
 * from that pick. With a single result set no ordering is done and next simply iterates it. Calls
 * must go add, then fixate, then next.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreCompoundResults;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.ICMStorePath;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CMDbStoreMultiCacheComplexQueryResults implements CMStoreCompoundResults {
  private CMDbStore store_;  
  private OrderByField[] orderBy;

  private boolean bFixed = false;
  private List<CMDbStoreCacheQueryResults> resultSets;
  private int curResultIdx = -1;
  private CMDbStoreCacheQueryResults curResult;
  /**
   * Distinct object IDs in database order; entries handed out ahead of their turn are negated.
   * Stays null unless more than one result set was kept.
   */
  private int[] dbOrder_;
  private int idx_;
  /**
   * Object ID to the number of extra copies still to be skipped; set back to null once empty.
   */
  private HashMap<Integer, Integer> duplicates;
  private int size_;
  /**
   * Object ID at the current row of each result set, indexed like resultSets.
   */
  private int[] candidates;

    public CMDbStoreMultiCacheComplexQueryResults (CMDbStore store, OrderByField[] orderBy) 
       throws CMException{
    	store_ = store;
       	resultSets = new ArrayList<CMDbStoreCacheQueryResults>();
       	this.orderBy = orderBy;
    }
    
    public void add(ICMStorePath queryPath, CMStoreQueryResults results)
            throws CMException {
        if (bFixed)
            throw new IllegalStateException(
                    "Attempted to add results to a closed result set");

        if(!(results instanceof CMDbStoreCacheQueryResults))
            throw new CMException("cmBadCompoundPath",
                    new CMException.Parm("Path", queryPath.toString()));

        CMDbStoreCacheQueryResults cacheResults = (CMDbStoreCacheQueryResults)results;
        
        CMDbStoreObjects objects = cacheResults.getObjects();
        
        // next is called here already, so every kept result sits on its first row; an empty one is
        // released at once and never counted.
        if ((objects == null) || !cacheResults.next()){
            results.release();
        } else {
            int[] ids = objects.getObjectIDs();
            size_ += ids.length;
            resultSets.add(cacheResults);
        }
    }

    public void fixate() throws CMException {
    	if (bFixed)
    		return;
    	
    	bFixed = true;
    	
    	// removeDuplicates needs the merged array and fills the counts that fillCandidates then
    	// consumes while positioning each result.
    	if(resultSets.size() > 1) {
    		mergeIds();
    		removeDuplicates();
    		fillCandidates();
    		sortObjects();
    	}
    }
    
    private void mergeIds() {
    	dbOrder_ = new int[size_];
    	int offset = 0;
    	for(CMDbStoreCacheQueryResults rs : resultSets){
    		int[] ids = rs.getObjects().getObjectIDs();
    		System.arraycopy(ids, 0, dbOrder_, offset, ids.length);
    		offset += ids.length;
    	}
    }
    
    
    private void fillCandidates() throws CMException {
    	candidates = new int[resultSets.size()];
    	for(int i = 0; i < resultSets.size(); i++){
    		CMDbStoreCacheQueryResults rs = resultSets.get(i);
    		int cmid = getObjectID(rs);
    		if(cmid != -1){
    			candidates[i] = cmid;
    		} else {
    			rs.release();
    			// Removing at i shifts later sets down, so i is stepped back and the next set's ID
    			// lands in the same slot; the unused tail of candidates is trimmed below.
    			resultSets.remove(i);
    			i--;
    		}
    	}
    	
    	if(candidates.length != resultSets.size()){
    		candidates = trimArray(candidates, resultSets.size());
    	}
    }
    
    /**
     * Returns the first ID, from rs's current row onward, that is not a pending duplicate, or -1
     * when rs runs out; continue jumps to rs.next(), so each skipped row uses up one counted copy.
     */
    private int getObjectID(CMDbStoreCacheQueryResults rs) throws CMException {
    	do {
    		int cmid = rs.getObjectID();
			if(duplicates != null && isDuplicate(cmid)){
				continue;
			}
    	    return cmid;
    	} while(rs.next());
    
    	return -1;
    }

    protected void sortObjects() throws CMException
    {
        CMProperty[] props = new CMDbProperty[orderBy.length];
    	for(int i = 0; i < orderBy.length; i++) {
    		props[i] = orderBy[i].property;
    	}
    	
        // The select runs over the IDs in dbOrder_, and the first column of each returned row is
        // written back over dbOrder_ from the start, giving the database order. A read transaction
        // is opened only when LOB columns are fetched and is released in finally.
        CMDbConnection con = store_.getConnection();
        CMDbStoreSelectDef stmt = new CMDbStoreSelectDef(con, null, props, orderBy);
        ResultSet rs = null;              
        
        CMDbStore.ReadTransactionHandle rtHandle = null;
        try {
            if (stmt.retrievingLobs())
                rtHandle = store_.beginReadTransaction();
            rs = stmt.execute(con, dbOrder_);
            
            int i = 0;
            while(rs.next()) {
            	dbOrder_[i] = rs.getInt(1);
            	i++;
            }
        }
        catch (SQLException e) 
        {                        
            CMDbStoreExceptionUtil.handleSQLException(con, e, "cmUnexpectedResultProcessingFailure");            
        }
        finally 
        {            
            CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
            CMDbStore.releaseReadTransaction(rtHandle);
        }      
    }
    
    /**
     * An ID in three results has count 2, so the first two rows reached with it are skipped and
     * the third is returned.
     */
    private boolean isDuplicate(int cmid) {
    	Integer objCount = duplicates.get(cmid);
    	if(objCount == null){
    		return false;
    	} else {
    		if(objCount == 1){
    			duplicates.remove(cmid);
    			if(duplicates.isEmpty()){
    				duplicates = null;
    			}
    		} else {
    			duplicates.put(cmid, objCount-1);
    		}
    		return true;
    	}
    }
    
    private void removeDuplicates() {
    	Arrays.sort(dbOrder_);
    	int deleted = 0;
    	// Walking down from the end, each run of equal IDs collapses to one by shifting only the
    	// live tail left; e.g. [1,2,2,2,3]: at i=3 the run gives temp1=3, i=1, copies [2,3] to
    	// index 1, records 2→2 and trims to [1,2,3].
    	for(int i = dbOrder_.length-1; i > 0; i--) {
    		int temp1 = i;
    		int cmid = dbOrder_[i];
    		while(cmid == dbOrder_[i-1] && --i > 0);
    		if(temp1 == i) {
    			continue;
    		}
        	System.arraycopy(dbOrder_, temp1, dbOrder_, i, dbOrder_.length - deleted - temp1);
        	int deletedNow = temp1 - i;
        	deleted += deletedNow;
        	if(duplicates == null){
        		duplicates = new HashMap<Integer, Integer>();
        	}
        	duplicates.put(cmid, deletedNow);
    	}
    	
    	if(deleted != 0) {
    		dbOrder_ = trimArray(dbOrder_, dbOrder_.length - deleted);
    	}
    }
    
    private int[] trimArray(int[] array, int size) {
    	int[] tmp = new int[size];
    	System.arraycopy(array, 0, tmp, 0, size);
    	return tmp;
    }
    
    /**
     * Removes the exhausted current result from both resultSets and candidates, keeping their
     * indexes aligned; false means nothing is left.
     */
    private boolean dropCurrentResult() {
    	curResult.release();
    	curResult = null;
		resultSets.remove(curResultIdx);
		if(resultSets.isEmpty()){
			return false;
		}
		int[] temp = new int[candidates.length - 1];
		if(curResultIdx != 0) {
			System.arraycopy(candidates, 0, temp, 0, curResultIdx);
		}
		if(curResultIdx != candidates.length-1) {
			System.arraycopy(candidates, curResultIdx+1, temp, curResultIdx, temp.length - curResultIdx);
		}
		candidates = temp;
		return true;
    }
    
    /**
     * Negative entries mark IDs already handed out, so they never match.
     */
    private int findResultSet(int cmid) {
    	if(cmid < 0) {
    		return -1;
    	}
    	
    	for(int i = 0; i < candidates.length; i++) {
    		if(cmid == candidates[i]){
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Moves the last returned result to its next non-duplicate row and records that ID; returns
     * false only when that result was the last one and got dropped. On the first call there is
     * nothing to advance.
     */
    private boolean advanceCurrent() throws CMException {
    	if(curResult == null){
    		return true;
    	}
    	
    	boolean drop = true;
    	
    	if(curResult.next()) {
    		int cmid = getObjectID(curResult);
    		if(cmid != -1){
    			candidates[curResultIdx] = cmid;
    			drop = false;
    		}
    	}
    	
    	return drop ? dropCurrentResult() : true;
    }
    
    public boolean next()
            throws CMException {
    	
    	if (!bFixed || resultSets.isEmpty())
    		return false;
    	
    	// Single-result case: add already moved to the first row, so the first call returns it
    	// without advancing.
    	if(dbOrder_ == null) {
    		if(curResult == null) {
    			curResult = resultSets.get(0);
    			return true;
    		} else {
    			return curResult.next();
    		}
    	}
    	
    	if(!advanceCurrent()){
    		return false;
    	}
    	
    	boolean rc = false;
    	
    	while(idx_ < dbOrder_.length && dbOrder_[idx_] < 0){
    		idx_ ++;
    	}
    	
    	// Takes the first ID from idx_ on that is some result's current row; e.g. order [3,7,9], A
    	// rows 7 then 3, B row 9: the first call takes 7 from A and negates it, the second takes 3
    	// and sets idx_ to 1, the third drops A, skips -7 and takes 9 from B.
    	for(int i = idx_; i < dbOrder_.length; i++){
    		curResultIdx = findResultSet(dbOrder_[i]);
    		if(curResultIdx == -1) {
    			continue;
    		}
    		curResult = resultSets.get(curResultIdx);
    		// ids taken out of order are negated so they are skipped later
    		if(i != idx_){
        		dbOrder_[i] = -dbOrder_[i];
        	} else {
        		idx_++;
        	}
    		rc = true;
    		break;
    	}
    	
        return rc;
    }

    /**
     * Getters read the result picked by the last next that returned true; before that curResult is
     * null.
     */
    public Object getValue(int index)
            throws CMException {
        return curResult.getValue(index);
    }

    public Object getValue(CMProperty prop)
            throws CMException {
    	return curResult.getValue(prop);
    }

    public boolean wasAcquired() {
        return curResult.wasAcquired();
    }

    public int getObjectID() {
        return curResult.getObjectID();
    }

    public String getPath() {
        return curResult.getPath();
    }

    public String getSearchPath() {
        return curResult.getSearchPath();
    }

    public String getParentSearchPath() {
        return curResult.getParentSearchPath();
    }

    public int getParentObjectID() {
        return curResult.getParentObjectID();
    }

    public int getTenantID() {
        return curResult.getTenantID();
    }

    public String getSecurityReference() {
        return curResult.getSecurityReference();
    }

    public CMAncestors getAncestors() {
        return curResult.getAncestors();
    }

    public String getName() {
        return curResult.getName();
    }

    public CMObjectClass getObjectClass() {
        return curResult.getObjectClass();
    }
    
    public boolean hasPermission(String permission)
    {
        return curResult.hasPermission(permission);
    }

    public int getState() {
        return curResult.getState();
    }

    public void exclude() {
    	curResult.exclude();
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    /**
     * Afterwards next returns false because resultSets is empty.
     */
    public void release() {
        for(CMStoreQueryResults r : resultSets)
            r.release();
        resultSets.clear();
        curResult = null;
        idx_ = -1;
        curResultIdx = -1;
    }

    public void rewind() {
        throw new UnsupportedOperationException();
    }

    public boolean supportsRewind() {
        return false;
    }

    public boolean supportsSkipObjects() {
        return false;
    }

    public boolean hasExternalProperty (CMProperty property)
    {
            return curResult.hasExternalProperty (property);      
    } 

    public CMStore getStore() {
        return store_;
    }
}
