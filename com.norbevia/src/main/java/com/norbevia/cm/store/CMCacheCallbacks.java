package com.norbevia.cm.store;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;

import java.sql.ResultSet;
import java.util.List;

/**
 * CM Cache aux stuff
 * 
 */
public interface CMCacheCallbacks
{
    /**
     * Callbacks that the cache implementation makes into the server side.
     */
    public int executeLastFunction(int obj_id,int last) throws CMException;
    /**
     * Returns a list containing the name and type of the AccessManagr
     */
    public void getAccmanInfo(List<String> info);

    /**
     * @param args
     * @return
     * @throws Exception
     */
    public ResultSet getPolicies(int[] args)  throws Exception;

    /**
     * Ownership is checked against the user in the current context.
     */
    public boolean CurrentUserIsObjectOwner(int objID) throws com.norbevia.cm.server.CMException;
    
    /**
     * @param text
     */
    public void DebugTrace(String text);

    /**
     * @param eventName
     * @param messageTextIDs
     * @param parmObjectIDs
     */
    public void Log(String eventName, List<String> messageTextIDs, List<String> parmObjectIDs);

    /**
     * @param ids
     * @param criteria
     * @param orderBy
     * @param operation
     * @param permissions
     * @param extraPermission
     * @return
     */
    public CMStoreQueryResults executeQuery(
        int[] ids,
        CMProperty[] criteria,
        OrderByField[] orderBy,
        int operation,
        int permissions,
        List<String> extraPermission) throws CMException;
}
