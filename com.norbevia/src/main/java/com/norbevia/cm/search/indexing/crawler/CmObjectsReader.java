/*
 * Loads one block of crawlable CM objects from the database, then rewrites the store ids of those
 * objects and their parents. initialize must run first because it supplies the store; each
 * getNextBlock call borrows a connection from that store and releases it in a finally block. The
 * query runs inside the deadlock executor and is cut short when a block holds too many crawlable
 * objects. Its results then pass through updateStoreIds, which encodes plain object ids directly
 * and collects special ids for one batched store id lookup.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CmObjectsReader {
  private static final CmObjects NO_CM_OBJECTS = new CmObjects();
  private final QueryFactory factory;
  private final TraceLogger logger;
  private final CMWhileDeadlockExecutor deadlockExecutor;
  private CMStore store;
  private int numOfCmObjectsPerCheck;

  public CmObjectsReader() {
    this(new QueryFactory(), new TraceLogger("Trace.CM.CRAWLER"));
  }

  protected CmObjectsReader(QueryFactory factory, TraceLogger logger) {
    this(factory, logger, new CMWhileDeadlockExecutor());
  }

  protected CmObjectsReader(QueryFactory factory, TraceLogger logger, CMWhileDeadlockExecutor deadlockExecutor) {
    this.factory = factory;
    this.logger = logger;
    this.deadlockExecutor = deadlockExecutor;
  }

  public void initialize(IBackgroundTaskExectutionContext context, int numOfCmObjectsPerCheck) throws CMStoreNotAvailable, CMStoreUnexpected {
    this.numOfCmObjectsPerCheck = numOfCmObjectsPerCheck;
    store = context.getCMExecutionContext().getStore();
  }

  public CmObjects getNextBlock(IdBlock idBlock) throws CMException, SQLException {
    ICMDbConnection connection = getConnection();

    // SQL errors become CMException subtypes. Any other exception is only logged, and the caller
    // gets the shared empty block, the same one returned for oversized blocks.
    try {
      return tryGetNextBlock(connection, idBlock);
    } catch (SQLException e) {
      throw wrapSQLException(e, connection);
    } catch (Exception e) {
      logger.logException(e);
    } finally {
      releaseConnection();
    }

    return NO_CM_OBJECTS;
  }

  private ICMDbConnection getConnection() throws CMException {
    return ((ICMDbStore) store).getICMDbConnection();
  }

  private CmObjects tryGetNextBlock(ICMDbConnection connection, IdBlock idBlock) throws CMException, SQLException {
    CmObjects cmObjects = getNextBlockInDeadlockLoop(connection, idBlock);
    updateStoreIds(cmObjects);
    return cmObjects;
  }

  private CmObjects getNextBlockInDeadlockLoop(ICMDbConnection connection, IdBlock idBlock) throws CMException {
    return deadlockExecutor.exec(
        () -> getNextBlockOfCmObjects(connection, idBlock),
        connection,
        "cmDatabaseDeadlock");
  }

  private CmObjects getNextBlockOfCmObjects(ICMDbConnection connection, IdBlock idBlock) throws SQLException {
    CmObjects cmObjects = new CmObjects();
    try (CmObjectsQuery query = factory.createCmObjectsQuery(connection)) {
      CmObjectsQuery.Results results = query.getObjects(idBlock);
      while (results.next()) {
        CmObject cmObject = results.getCmObject();
        if (cmObject.isCrawlable()) {
          cmObjects.add(cmObject);
        }

        // Checked after each add, so only crawlable objects count. With 100 objects per check the
        // limit is 150, and the 151st crawlable row makes the whole block come back empty instead
        // of partly filled.
        if (hasTooManyObjects(cmObjects)) {
          logMessageAboutTooManyObjects(idBlock);
          return NO_CM_OBJECTS;
        }
      }
    }

    return cmObjects;
  }

  private boolean hasTooManyObjects(CmObjects cmObjects) {
    return cmObjects.size() > 1.5*numOfCmObjectsPerCheck;
  }

  private void logMessageAboutTooManyObjects(IdBlock idBlock) {
    logger.info("Too many objects found inside " + idBlock + ". The Crawler will skip this block and try again during the next scan.");
  }

  private void updateStoreIds(CmObjects cmObjects) throws CMException {
    Map<InternalStoreId, CmObject> specialIdObjects = getObjectsWithSpecialIds(cmObjects);
    if (!specialIdObjects.isEmpty()) {
      queryEncodedStoreIds(specialIdObjects);
    }
  }

  private Map<InternalStoreId, CmObject> getObjectsWithSpecialIds(CmObjects cmObjects) {
    Map<InternalStoreId, CmObject> specialIdObjects = new HashMap<>();
    // Parents are visited too because their store ids are compared against the index to detect
    // moves. A parent shared by siblings may be seen several times, which only repeats the same
    // map entry or the same encoding.
    for (CmObject cmObject: cmObjects) {
      saveOrUpdateObject(specialIdObjects, cmObject);

      if (cmObject.hasParent()) {
        saveOrUpdateObject(specialIdObjects, cmObject.getParent());
      }
    }
    return specialIdObjects;
  }

  private static void saveOrUpdateObject(Map<InternalStoreId, CmObject> specialIdObjects, CmObject cmObject) {
    String objId = cmObject.getObjId();
    if (isSpecialObjId(objId, cmObject.getCmId())) {
      // Keyed by the internal store id derived from the current store id, so lookup results can be
      // mapped back through store.getInternalStoreId.
      specialIdObjects.put(cmObject.getInternalStoreId(), cmObject);
    } else if (isCamId(objId)) {
      // Any other non-empty object id is converted to a store id here; objects without an object
      // id keep the store id read from the database.
      cmObject.setStoreId(encodeCamId(objId));
    }
  }

  // special object ids have the form "::<cmId>:..." and need their store id looked up
  private static boolean isSpecialObjId(String objId, int cmId) {
    return StringUtils.startsWith(objId, "::" + cmId + ":");
  }

  private static boolean isCamId(String objId) {
    return StringUtils.isNotEmpty(objId);
  }

  private static String encodeCamId(String objId) {
    return CMCAMIDHelper.CAMID2storeID(objId);
  }

  private void queryEncodedStoreIds(Map<InternalStoreId, CmObject> specialIdObjects) throws CMException {
    try {
      try (StoreIdQuery query = factory.createStoreIdQuery(store)) {
        // Each returned row names a CMID, which getCmObject maps to the internal store id used as
        // the map key, to find the object whose store id it replaces.
        StoreIdQuery.Results results = query.getEncodedStoreIds(specialIdObjects);
        while (results.next()) {
          String encodedStoreId = results.getStoreId();
          CmObject cmObject = getCmObject(specialIdObjects, results.getObjectID());
          cmObject.setStoreId(encodedStoreId);
        }
      }
    } catch (Exception e) {
      // Any failure while querying or applying the results is rethrown as a CMException.
      throw new CMException(e);
    }
  }

  private CmObject getCmObject(Map<InternalStoreId, CmObject> specialIdObjects, int cmid) {
    InternalStoreId internalStoreId = store.getInternalStoreId(cmid);
    return specialIdObjects.get(internalStoreId);
  }

  private CMException wrapSQLException(SQLException e, ICMDbConnection connection) {
    logger.logException(e);
    // On a connection problem the connection is closed before it is released, and the caller gets
    // CMStoreNotAvailable instead of a general CMException.
    if (CMDbConnection.isConnectionProblem(e)) {
      try {
        connection.close();
      } catch (SQLException ex) {
        logger.logException(ex);
      }
      return new CMStoreNotAvailable(e);
    }
    return new CMException(e, "cmErrorQueueOperationFailure");
  }

  private void releaseConnection() throws CMException {
    ((ICMDbStore) store).releaseICMDbConnection();
  }
}
