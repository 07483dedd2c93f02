/*
 * Runs SQL from CMDbStoreDefaultSqlGenerator, and one store upgrade step, against a named
 * in-memory Derby database that is created before each test and dropped after it. Each test builds
 * its tables and rows, executes the generated statements, and compares the resulting rows with the
 * rows helper. Rows are compared as strings made of their first three columns joined by spaces.
 */
package com.norbevia.cm.dbstore;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The statements the generator gives a Derby store, run on an in-memory Derby database: the
 * pruning of the copy id table of a move or copy of several groups, and the recalculation of the
 * mapped locales of a multilingual table; and the store upgrade's move of RELATED values.
 */
public class CMDbStoreDefaultSqlGeneratorTest {

	private final CMDbStoreDefaultSqlGenerator generator = new CMDbStoreDefaultSqlGenerator();
	private Connection con;

	@Before
	public void open() throws SQLException {
		// create=true makes the in-memory database on first connect; the drop in drop() discards
		// it so the next test starts empty.
		con = DriverManager.getConnection("jdbc:derby:memory:sqlgenerator;create=true");
	}

	@After
	public void drop() throws SQLException {
		con.close();
		try {
			DriverManager.getConnection("jdbc:derby:memory:sqlgenerator;drop=true");
		} catch (SQLException expected) {
			// a dropped database reports it with an exception
		}
	}

	@Test
	public void onlyTheLastGroupCopyingToATargetIsKeptPerTarget() throws SQLException {
		try (Statement stmt = con.createStatement()) {
			// Derby places declared global temporary tables in the SESSION schema, so every later
			// statement names the table with that prefix.
			stmt.execute("declare global temporary table CMTMPCOPYIDS (QUERYID int not null, GROUPID int not null, SOURCECMID integer not null,"
					+ " TARGETCMID integer not null) on commit preserve rows not logged");
			// target 100 is copied to by groups 1 and 2, target 200 by group 1 only
			insert("insert into SESSION.CMTMPCOPYIDS values (?, ?, ?, ?)", new Object[] {1, 1, 10, 100}, new Object[] {1, 2, 11, 100}, new Object[] {1, 1, 12, 200});
		}
		StringBuffer delete = new StringBuffer();
		generator.appendDeleteFromCMTMPCOPYIDSForTargetCMIDAndQueryID("SESSION.CMTMPCOPYIDS", delete);
		try (PreparedStatement stmt = con.prepareStatement(delete.toString())) {
			// Both parameters are 1, so the result does not depend on their order; rows with query
			// 1 and group 1 are the candidates.
			stmt.setInt(1, 1);
			stmt.setInt(2, 1);
			stmt.execute();
		}
		// Source 10 (group 1 to target 100) is removed because group 2 also copies to 100; source
		// 12 stays, being the only copy to 200.
		assertEquals(Arrays.asList("2 11 100", "1 12 200"), rows("select GROUPID, SOURCECMID, TARGETCMID from SESSION.CMTMPCOPYIDS order by SOURCECMID"));
	}

	@Test
	public void remappingAnObjectsLocaleKeepsTheMappedLocaleOfItsOtherNames() throws SQLException {
		try (Statement stmt = con.createStatement()) {
			stmt.execute("create table CMLOCALES (LOCALEID smallint not null, MAPDLOCALEID smallint, LOCALE varchar(64) not null, primary key (LOCALEID))");
			stmt.execute("create table CMOBJNAMES (CMID integer not null, LOCALEID smallint not null, MAPDLOCALEID smallint, ISDEFAULT smallint not null,"
					+ " NAME varchar(256) not null, primary key (CMID, LOCALEID))");
			// en-us (2) maps to en (1), while en (1) and fr (3) map to themselves.
			insert("insert into CMLOCALES values (?, ?, ?)", new Object[] {1, 1, "en"}, new Object[] {2, 1, "en-us"}, new Object[] {3, 3, "fr"});
			// object 1 is named in en-us, not yet mapped to en, and in fr, mapped; object 2 in fr, not yet mapped
			insert("insert into CMOBJNAMES values (?, ?, ?, ?, ?)", new Object[] {1, 2, null, 1, "Sales"}, new Object[] {1, 3, 3, 0, "Ventes"},
					new Object[] {2, 3, null, 1, "Achats"});
			// The remap table is created first, since the recalculation statements run against it.
			stmt.execute(generator.createCreateCMTMPLOCALEREMAPSql(CMDbConnection.DBMS_DERBY));
			// The statements are executed in the order the generator returns them.
			for (String sql : generator.createRecalculateMappedLocaleDefaultsSqls("CMOBJNAMES", CMDbConnection.DBMS_DERBY)) {
				stmt.executeUpdate(sql);
			}
		}
		// Object 1's en-us name gets 1 from CMLOCALES, its fr name keeps 3, and object 2's fr name
		// gets 3.
		assertEquals(Arrays.asList("1 2 1", "1 3 3", "2 3 3"), rows("select CMID, LOCALEID, MAPDLOCALEID from CMOBJNAMES order by CMID, LOCALEID"));
	}

	@Test
	public void theUpgradeMovesEachRelatedValueIntoTheListColumn() throws Exception {
		try (Statement stmt = con.createStatement()) {
			stmt.execute("create table CMOBJPROPS6 (CMID integer not null, RELATED varchar(256))");
			// The target column is a clob, while the source column is varchar.
			stmt.execute("create table CMOBJPROPS14 (CMID integer not null, RELATED clob)");
		}
		insert("insert into CMOBJPROPS6 values (?, ?)", new Object[] {1, "/content"});

		new CMDbStoreUpgrade.MigrateRelatedProperty().execute(con, null, null);

		// CMID is selected twice only to fill the three columns rows() reads; the moved value is
		// expected as 8, a newline, then the original path.
		assertEquals(Arrays.asList("1 8\n/content 1"), rows("select CMID, RELATED, CMID from CMOBJPROPS14"));
	}

	private void insert(String sql, Object[]... rows) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					// Nulls are bound as SMALLINT, which matches the only nullable column given
					// null here, MAPDLOCALEID.
					if (row[i] == null)
						stmt.setNull(i + 1, Types.SMALLINT);
					else
						stmt.setObject(i + 1, row[i]);
				}
				stmt.executeUpdate();
			}
		}
	}

	private List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				// Each query must return at least three columns, since the first three are read
				// for every row.
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
			}
		}
		return rows;
	}
}
