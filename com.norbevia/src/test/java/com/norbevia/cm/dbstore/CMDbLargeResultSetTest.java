package com.norbevia.cm.dbstore;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ranged reading of the cache load, run on an in-memory Derby database.
 */
public class CMDbLargeResultSetTest {

	private Connection con;

	@Before
	public void open() throws SQLException {
		con = DriverManager.getConnection("jdbc:derby:memory:largeresultset;create=true");
	}

	@After
	public void drop() throws SQLException {
		con.close();
		try {
			DriverManager.getConnection("jdbc:derby:memory:largeresultset;drop=true");
		} catch (SQLException expected) {
			// a dropped database reports it with an exception
		}
	}

	@Test
	public void rowsPastAWindowWithoutRowsAreRead() throws SQLException {
		try (Statement stmt = con.createStatement()) {
			stmt.execute("create table CMOBJECTS (CMID integer not null, primary key (CMID))");
			// IDs 1000 to 1999 are all deleted
			stmt.execute("insert into CMOBJECTS values (5), (2500)");
		}
		// the store connection's statements, prepared on the database directly
		CMDbConnection store = new CMDbConnection() {
			@Override
			public PreparedStatement prepareStatement(String sql) throws SQLException {
				return con.prepareStatement(sql);
			}
		};
		CMDbLargeResultSet rs = new CMDbLargeResultSet("select b.CMID from CMOBJECTS b where 1 = 1 order by b.CMID", store,
				"order by b.CMID", "and b.cmid >=  ? and b.cmid < ?");
		rs.setMaximumCMID(2500);
		List<Integer> ids = new ArrayList<Integer>();
		while (rs.next())
			ids.add(rs.getInt(1));
		rs.close();
		assertEquals(Arrays.asList(5, 2500), ids);
	}
}
