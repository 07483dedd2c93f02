/*
 * Implements the URLID path function, which decodes its Base64 argument and turns it into query
 * results. Text starting with "+1" carries a search path after its first colon, which is run
 * through security query results. Any other text is "id:creationTime:pathHash". The id must be
 * valid, the hash of the object's name-only path in the server locale must match, and a database
 * row with that id and creation time must exist. A failed check gives empty results, or null for
 * an invalid id. External objects outside the namespace are re-run as a search-path query so that
 * security applies; all others are wrapped as cache results.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheComplexObjects;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreExceptionUtil;
import com.norbevia.cm.dbstore.CMDbStoreSecurityQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreSecurityUtil;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.ICMDbStoreSqlGenerator;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class URLID extends NodeSetFunctionBaseImpl {
    public URLID(CMStoreMetadata metadata) {
        super(metadata);
    }

    @Override
    public CMStoreQueryResults execute(CMStore store, CMStorePathStep firstStep, ICMStorePath path, CMProperty[] properties,
            OrderByField[] orderBy, int operation, int permissions, List<String> extraPermission, int skipObjects,
            int maxObjects) throws CMException {
        CMDbStore dbStore = (CMDbStore)store;
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        ICMDbStoreSqlGenerator sqlGenerator = dbStore.getConnection().getSqlGenerator();

        // Checks for cancellation or timeout before any decoding or database work.
        CMExecutionContext.checkCancelOrTimeOut();

        String sURLID = null;
        // With no argument, sURLID stays null and the method returns empty results.
        if (parsedFunc.args.size() > 0) {
            CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
            CMStorePredicateStringLiteral urlIDLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get(0);
            sURLID = urlIDLiteral.literal;
        }

        boolean bValidPath = false;
        int iObjID = -1;
        if (sURLID != null) {
            // The hash is checked against the name path in the server's configured locale, not the
            // caller's.
            CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale)CMDbStoreStringLocales.findLocale(ConfigurationFactory.getConfig().getServerLocale()
                    .toString());

            byte[] data = Base64.decode(sURLID);
            // Decoded with the platform default charset.
            String urlPath = new String(data);

            // search-path form: the search path follows the first colon
            if (urlPath.startsWith("+1"))
            {
                int iColon = urlPath.indexOf(":");
                CMStoreXPath path1 = new CMStoreXPath(urlPath.substring(iColon + 1)); //parse the search path

                //return the object, so we will fail with security check, if the user doesn't have permission for it 
                return new CMDbStoreSecurityQueryResults(dbStore, path1, properties, orderBy, permissions, CMExecutionContext
                        .get().getAccManPassportID(), extraPermission);
            }

            int iColon = urlPath.indexOf(":");
            // Example: "42:1000:987" gives id 42, creation time 1000 ms and hash 987. A missing
            // colon throws StringIndexOutOfBoundsException; a non-numeric part throws
            // NumberFormatException.
            iObjID = Integer.parseInt(urlPath.substring(0, iColon));

            //check if the object id is valid
            if (!dbStore.isObjectIDValid(iObjID)) {
                // An unknown id returns null rather than empty results.
                return null;
            }

            int iColon2 = urlPath.indexOf(":", iColon + 1);
            long creationTime = Long.parseLong(urlPath.substring(iColon + 1, iColon2));
            long pathHash = Long.parseLong(urlPath.substring(iColon2 + 1));

            String cachePath = dbStore.getCache().CMCacheGetNameOnlyPath(iObjID, new int[] {sysLocale.getInternalID()});
            // If the object's current name path hashes to a value other than the one in the URL,
            // the URL is rejected.
            bValidPath = (CMDbStoreCacheComplexObjects.hashPathForURL(cachePath) == pathHash);

            if (bValidPath) {
                // Builds a query equivalent to SELECT CMID FROM CMOBJECTS WHERE CMID = ? AND
                // CREATED = ?, taking each keyword from the connection's SQL generator.
                StringBuffer selectString = new StringBuffer();
                selectString.append(sqlGenerator.createSelectSql());
                selectString.append("CMID");
                selectString.append(sqlGenerator.createFromSql());
                selectString.append("CMOBJECTS");
                selectString.append(sqlGenerator.createWhereSql());

                selectString.append("CMID");
                selectString.append(sqlGenerator.createEqualsBindParameterSymbol());
                selectString.append(sqlGenerator.createAndSql());
                selectString.append("CREATED");
                selectString.append(sqlGenerator.createEqualsBindParameterSymbol());

                PreparedStatement stmt = null;
                try {
                    stmt = dbStore.getConnection().prepareStatement(selectString.toString());
                    stmt.setInt(1, iObjID);
                    // The creation time is read as milliseconds since the epoch, as
                    // Timestamp(long) expects.
                    stmt.setTimestamp(2, new Timestamp(creationTime));
                    ResultSet rs = stmt.executeQuery();
                    // No row means the stored creation time differs from the one in the URL, so
                    // the path is rejected.
                    if (!rs.next()) {
                        bValidPath = false;
                    }
                } catch (SQLException ex) {
                    CMDbStoreExceptionUtil.handleSQLException(dbStore.getConnection(), ex, "failed to read URLID object");
                } finally {
                    // The statement is closed on every path, and closing it also closes its result
                    // set under JDBC.
                    CMDbStoreUtil.safeCloseStatement(stmt);
                }
            }
        }
        try {
            if (!bValidPath || iObjID < 0) {
                // Empty results with no store, used for every rejected or missing URL id.
                return new CMDbStoreCacheQueryResults(null, (CMStorePath)null, null, null, operation, permissions, null, null);
            }
            int[] initialObject = new int[1];
            initialObject[0] = iObjID;

            boolean bInNorbeviaNS = dbStore.objectInNorbeviaNamespace(iObjID);
            boolean bIsExternal = dbStore.getCache().CMCacheIsObjectExternal(iObjID);

            CMExecutionContext.checkCancelOrTimeOut();

            //for external objects not in norbevia namespace. we need to go through the security query path to enforce the security.
            if (bIsExternal && !bInNorbeviaNS) {
                String cachePath = dbStore.getObjectSearchPath(iObjID);
                CMStoreXPath path2 = new CMStoreXPath(cachePath); //parse the search path

                return new CMDbStoreSecurityQueryResults(dbStore, path2, properties, orderBy, permissions, CMExecutionContext
                        .get().getAccManPassportID(), extraPermission);
            }

            return new CMDbStoreCacheQueryResults(dbStore, initialObject, path, properties, orderBy, operation, permissions,
                    CMExecutionContext.get().getAccManPassportID(), extraPermission);
        } catch (CMCacheException e) {
            // Cache failures are wrapped as unexpected store errors; other CMExceptions are
            // rewrapped with the function's name as a parameter.
            throw new CMStoreUnexpected(e, "cmStoreUnexpected");
        } catch (CMException ex) {
            throw new CMException(ex, "cmFuncInvocationFailure", new CMException.Parm[] {new CMException.Parm("Function",
                    parsedFunc.getName())});
        } catch (CMCacheAccessDenied e) {
            // The access denial is passed to the security utility for conversion; if that call
            // returns, the method returns null.
            CMDbStoreSecurityUtil.convertAccessDeniedException(dbStore.getCache(), e);
        }
        return null;
    }

    @Override
    public int[] getArgTypes() {
        return new int[] {5};
    }

    @Override
    public int getId() {
        return 23;
    }

    @Override
    public String getName() {
        return "URLID";
    }
}
