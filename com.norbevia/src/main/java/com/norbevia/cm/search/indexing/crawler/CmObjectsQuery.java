/*
 * Runs one SQL query over a half-open CMID range and turns each row into a CmObject with its
 * parent attached. getObjects prepares and executes the statement, and the returned Results is
 * walked with next and getCmObject. close releases the statement, and under JDBC that also closes
 * its result set, so the results must be read before the query is closed. Parents are cached by
 * CMID inside one Results, so siblings in the same block share one parent instance.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.ICMDbConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CmObjectsQuery implements AutoCloseable {
  /**
   * The inner joins drop rows whose object or parent has no CMSTOREIDS entry, while a missing
   * CMOBJPROPS1 row leaves the object id columns null. The upper bound is exclusive, so a block
   * with start 100 and end 200 reads CMIDs 100 to 199.
   */
  static final String SELECT_STATEMENT = "SELECT " +
      "s.STOREID, o.VERSION, o.CLASSID, p.OBJID, o.CMID, o.PCMID, ps.STOREID, pp.OBJID " +
      "FROM CMOBJECTS o " +
      "INNER JOIN CMSTOREIDS s ON o.CMID=s.CMID " +
      "INNER JOIN CMSTOREIDS ps ON o.PCMID=ps.CMID " +
      "LEFT OUTER JOIN CMOBJPROPS1 p ON o.CMID=p.CMID " +
      "LEFT OUTER JOIN CMOBJPROPS1 pp ON o.PCMID=pp.CMID " +
      "WHERE o.CMID >= ? AND o.CMID < ? " +
      "ORDER BY o.CMID";

  private static final int STOREID_INDEX = 1;
  private static final int VERSION_INDEX = 2;
  private static final int CLASSID_INDEX = 3;
  private static final int OBJID_INDEX = 4;
  private static final int CMID_INDEX = 5;
  private static final int PARENT_CMID_INDEX = 6;
  private static final int PARENT_STOREID_INDEX = 7;
  private static final int PARENT_OBJID_INDEX = 8;
  private static final int ROOT_CMID = 0;

  private final ICMDbConnection connection;
  private PreparedStatement stmt;

  public static class Results {
    private final Map<Integer, CmObject> parents = new HashMap<>();
    private final ResultSet rs;

    public Results(ResultSet rs) {
      this.rs = rs;
    }

    public boolean next() throws SQLException {
      return rs.next();
    }

    public CmObject getCmObject() throws SQLException {
      CmObject cmObject = new CmObject();
      setStoreId(cmObject, rs, STOREID_INDEX);
      cmObject.setVersion(rs.getInt(VERSION_INDEX));
      cmObject.setClassId(rs.getInt(CLASSID_INDEX));
      // Null when the object has no properties row, because of the outer join.
      cmObject.setObjId(rs.getString(OBJID_INDEX));
      cmObject.setCmId(rs.getInt(CMID_INDEX));
      setParent(rs, cmObject);
      return cmObject;
    }

    private static void setStoreId(CmObject cmObject, ResultSet rs, int index) throws SQLException {
      String storeId = fixStoreIdCase(rs.getString(index));
      cmObject.setStoreId(storeId);
    }

    private void setParent(ResultSet rs, CmObject cmObject) throws SQLException {
      int parentCmId = rs.getInt(PARENT_CMID_INDEX);
      // A parent CMID of 0 means the object sits directly under the root and gets no parent
      // object.
      if (parentCmId != ROOT_CMID) {
        CmObject parent = getOrCreateParent(parentCmId, rs);
        cmObject.setParent(parent);
      }
    }

    private CmObject getOrCreateParent(int parentCmId, ResultSet rs) throws SQLException {
      // Reuses the parent built for an earlier sibling, so every child of that parent points at
      // one instance and a later store id rewrite updates it for all of them.
      CmObject parent = parents.get(parentCmId);
      if (parent == null) {
        parent = createParent(parentCmId, rs);
      }
      return parent;
    }

    private CmObject createParent(int parentCmId, ResultSet rs) throws SQLException {
      CmObject parent = new CmObject();
      parent.setCmId(parentCmId);
      parent.setStoreId(fixStoreIdCase(rs.getString(PARENT_STOREID_INDEX)));
      parent.setObjId(rs.getString(PARENT_OBJID_INDEX));
      parents.put(parentCmId, parent);
      return parent;
    }

    // store ids starting with "i" keep the lowercase prefix and get an uppercase remainder
    private static String fixStoreIdCase(String storeId) {
      // A null store id does not match and is returned unchanged.
      if (StringUtils.startsWith(storeId, "i")) {
        return "i" + storeId.substring(1).toUpperCase();
      }
      return storeId;
    }
  }

  public CmObjectsQuery(ICMDbConnection connection) {
    this.connection = connection;
  }

  public Results getObjects(IdBlock idBlock) throws SQLException {
    stmt = connection.prepareStatement(SELECT_STATEMENT);
    stmt.setInt(1, idBlock.getStartId());
    stmt.setInt(2, idBlock.getEndId());
    ResultSet rs = stmt.executeQuery();
    return new Results(rs);
  }

  @Override
  public void close() throws SQLException {
    CMDbStoreUtil.safeCloseStatement(stmt);
  }
}
