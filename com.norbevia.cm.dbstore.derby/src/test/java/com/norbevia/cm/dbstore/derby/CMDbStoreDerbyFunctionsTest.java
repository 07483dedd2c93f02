/*
 * Runs CMDbStoreDerbyFunctions inside an in-memory Derby database. createStore builds small
 * CMOBJECTS and CMOBJNAMES tables, registers the three Java methods as SQL functions and seeds a
 * root holding two folders, each with one report whose names differ only in case. The tests call
 * the functions through VALUES statements via value. assertDuplicate expects a refused name to
 * surface as an SQLException with state 38499 and message ID_CMOBJECTS somewhere in the exception
 * chain. One connection is shared by all tests; it is opened once per class and closed in close.
 */
package com.norbevia.cm.dbstore.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The three functions as Derby runs them: registered with CREATE FUNCTION and called through SQL. */
public class CMDbStoreDerbyFunctionsTest {
	/**
	 * Each function's external name is this class name plus a method name, so renaming the class
	 * or its methods breaks the registrations.
	 */
	private static final String CLASS = CMDbStoreDerbyFunctions.class.getName();
	private static Connection conn;

	@BeforeClass
	public static void createStore() throws SQLException {
		// A memory: database with create=true starts empty in each JVM and writes no files.
		conn = DriverManager.getConnection("jdbc:derby:memory:derbyFunctions;create=true");
		try (Statement s = conn.createStatement()) {
			s.execute("create table CMOBJECTS (CMID int not null primary key, PCMID int)");
			s.execute("create table CMOBJNAMES (CMID int not null, LOCALEID int, NAME varchar(256))");
			// The two check functions are declared reads sql data so their Java code may query the
			// tables; the version function is declared no sql and so may not run SQL.
			s.execute("create function CM_VERIFYUNIQUENAME(CMID int, NAME varchar(256)) returns int"
					+ " language java parameter style java reads sql data external name '" + CLASS + ".verifyUniqueName'");
			s.execute("create function CM_VERIFYOBJECTMOVE(CMID int, PCMID int) returns int"
					+ " language java parameter style java reads sql data external name '" + CLASS + ".verifyObjectMove'");
			s.execute("create function CM_GETDERBYFUNCTIONSVERSION() returns varchar(20)"
					+ " language java parameter style java no sql external name '" + CLASS + ".getCMDerbyFunctionsVersion'");
			// folders 1 and 2 under the root 0; "Report" in folder 1, "report" in folder 2
			s.execute("insert into CMOBJECTS values (0, 0), (1, 0), (2, 0), (3, 1), (4, 2)");
			// Every name uses locale 1; the clash checks compare names of siblings that share a
			// PCMID.
			s.execute("insert into CMOBJNAMES values (0, 1, 'root'), (1, 1, 'Folder A'), (2, 1, 'Folder B'),"
					+ " (3, 1, 'Report'), (4, 1, 'report')");
		}
	}

	@AfterClass
	public static void close() throws SQLException {
		conn.close();
	}

	private static String value(String sql) throws SQLException {
		try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// A VALUES query returns exactly one row, so the result of next is not checked.
			rs.next();
			return rs.getString(1);
		}
	}

	private static void assertDuplicate(String sql) {
		try {
			value(sql);
			fail("expected the name clash to be refused: " + sql);
		} catch (SQLException e) {
			SQLException cause = e;
			// Follows the chain of next exceptions until one carries state 38499, because the
			// function's error may come wrapped in an outer exception; if none matches, the last
			// one is checked and the assertion fails.
			while (cause.getNextException() != null && !"38499".equals(cause.getSQLState()))
				cause = cause.getNextException();
			assertEquals("38499", cause.getSQLState());
			assertEquals("ID_CMOBJECTS", cause.getMessage());
		}
	}

	@Test
	public void versionIsTheOneTheServerChecks() throws SQLException {
		assertEquals("1.0001", value("values CM_GETDERBYFUNCTIONSVERSION()"));
	}

	@Test
	public void uniqueNameIsAcceptedAndItsOwnNameToo() throws SQLException {
		assertEquals("0", value("values CM_VERIFYUNIQUENAME(3, 'Other report')"));
		// Object 3 is itself named Report, so a case variant of its own name is not a clash: the
		// object is left out of its own check.
		assertEquals("0", value("values CM_VERIFYUNIQUENAME(3, 'REPORT')"));
	}

	@Test
	public void clashingNameIsRefusedWhateverTheCase() {
		// Renaming folder 1 to "folder b" clashes with its sibling folder 2, "Folder B", under
		// root 0.
		assertDuplicate("values CM_VERIFYUNIQUENAME(1, 'folder b')");
	}

	@Test
	public void moveIsRefusedOnlyWhereTheNewParentHoldsTheName() throws SQLException {
		// Moving report 3 into folder 2 clashes with object 4, "report". Moving it to root 0,
		// whose children are named root, Folder A and Folder B, returns 0.
		assertDuplicate("values CM_VERIFYOBJECTMOVE(3, 2)");
		assertEquals("0", value("values CM_VERIFYOBJECTMOVE(3, 0)"));
	}
}
