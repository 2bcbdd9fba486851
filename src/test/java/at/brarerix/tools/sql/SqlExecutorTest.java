/*
 * Exercises SqlExecutor's execute, executeJson, executeJsonQuery, executeQuery and executeUpdate,
 * and checks the Result and QueryResult fields they fill in. A FrogConnection is opened before
 * each test and closed after it, and each test builds its own table t through it. Failures are
 * expected inside the result objects, since the tests read getException rather than catch
 * anything.
 */
package at.brarerix.tools.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import at.brarerix.tools.sql.model.QueryResult;
import at.brarerix.tools.sql.model.Result;
import at.brarerix.tools.sql.model.UserError;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class SqlExecutorTest {

    @Rule
    public TestName testName = new TestName();

    private FrogConnection conn;

    /** Each test gets a database of its own, named after it */
    private FrogConnection open(boolean enableDbOutput) throws Exception {
        // With true, the FrogConnection constructor itself turns DBMS_OUTPUT on for the whole
        // connection.
        return new FrogConnection(ConnectionParameters.builder().dbIp("127.0.0.1").port(1521)
                .sid(testName.getMethodName()).username("scott").password("tiger").enableDbOutput(enableDbOutput)
                .build());
    }

    @Before
    public void setUp() throws Exception {
        conn = open(false);
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
    }

    /**
     * Collects one column's values over all rows in row order; column is a 0-based list position,
     * while ColumnDefinition's index starts at 1.
     */
    private static List<Object> values(QueryResult result, int column) {
        return result.getRows().stream().map(row -> row.getColumns().get(column).getValue())
                .collect(Collectors.toList());
    }

    @Test
    public void connectEnablesDbOutputWhenAsked() throws Exception {
        try (FrogConnection withOutput = open(true)) {
            // The database concatenates 'a' || 'b', so the single output line is ab.
            Result result = SqlExecutor.execute(withOutput, "BEGIN DBMS_OUTPUT.PUT_LINE('a' || 'b'); END;");
            assertEquals(Arrays.asList("ab"), result.getDbOutput());
        }
    }

    @Test
    public void executeRunsStatementsAndReportsFailures() throws Exception {
        Result created = SqlExecutor.execute(conn, "CREATE TABLE t (id NUMBER(10))");
        assertNull(created.getException());
        // An empty list is expected rather than null, even though DBMS_OUTPUT is off.
        assertEquals(0, created.getDbOutput().size());

        // Repeating the CREATE fails because t now exists, and that failure must come back in the
        // result.
        Result failed = SqlExecutor.execute(conn, "CREATE TABLE t (id NUMBER(10))");
        assertNotNull(failed.getException());
        assertNotNull(failed.getExceptionMessage());
    }

    @Test
    public void executeDropsTrailingSlashAndViewSemicolon() throws Exception {
        // Oracle refuses these with their trailing / or ; still attached, so SqlExecutor is
        // expected to strip both.
        assertNull(SqlExecutor.execute(conn, "CREATE TABLE t (id NUMBER(10))\n/\n").getException());
        assertNull(SqlExecutor.execute(conn, "create or replace view v as select id from t;").getException());
    }

    @Test
    public void executeJsonEnablesDbOutputForThatCallOnly() throws Exception {
        Result result = SqlExecutor.executeJson(conn,
                "{\"sql\": \"BEGIN DBMS_OUTPUT.PUT_LINE('x'); DBMS_OUTPUT.PUT_LINE(1 + 1); END;\","
                        + " \"enableDbOutput\": true}");
        // The second PUT_LINE argument, 1 + 1, is evaluated, so it arrives as the text 2.
        assertEquals(Arrays.asList("x", "2"), result.getDbOutput());
        assertFalse(conn.getDbOutputEnabled());

        result = SqlExecutor.executeJson(conn, "{\"sql\": \"BEGIN DBMS_OUTPUT.PUT_LINE('x'); END;\"}");
        // Without the flag nothing is collected, and the earlier call's x is not carried over.
        assertEquals(0, result.getDbOutput().size());
    }

    @Test
    public void compileErrorsComeBackAsUserErrors() throws Exception {
        Result result = SqlExecutor.execute(conn, "CREATE OR REPLACE PROCEDURE broken AS\nBEGIN\n"
                + "  INSERT INTO missing VALUES (1);\n  DELETE FROM gone;\nEND broken;");
        List<UserError> userErrors = result.getUserErrors();
        // One UserError is expected per failing statement, each with the upper-cased unit name and
        // type and two message lines, only the first carrying an error number.
        assertEquals(2, userErrors.size());
        for (UserError userError : userErrors) {
            assertEquals("BROKEN", userError.getName());
            assertEquals("PROCEDURE", userError.getType());
            assertEquals(2, userError.getLines().size());
            assertEquals(0, userError.getLines().get(1).getMessageNumber());
        }
        assertEquals(3, userErrors.get(0).getLines().get(0).getLine());
        assertEquals(4, userErrors.get(1).getLines().get(0).getLine());

        result = SqlExecutor.execute(conn, "CREATE OR REPLACE PROCEDURE broken AS BEGIN NULL; END;");
        // A unit that compiles cleanly yields null, not an empty list.
        assertNull(result.getUserErrors());
    }

    @Test
    public void executeJsonQueryBindsParameters() throws Exception {
        SqlExecutor.execute(conn, "CREATE TABLE t (id NUMBER(12), name VARCHAR2(10), price NUMBER(5, 2))");
        SqlExecutor.execute(conn, "BEGIN INSERT INTO t VALUES (1, 'a', 1.5); INSERT INTO t VALUES (2, 'b', 2);"
                + " INSERT INTO t VALUES (12345678901, 'c', 3); INSERT INTO t VALUES (4, 'd', 4); END;");

        // Each parameter picks one row: a matches id 1, 2 matches id 2, 12345678901 (past int
        // range) matches row c, and 4.0 matches row d's price 4; the trailing ; must be dropped.
        QueryResult result = SqlExecutor.executeJsonQuery(conn, null,
                "{\"sql\": \"select id, name from t where name = ? or id = ? or id = ? or price = ? order by id;\","
                        + " \"parameters\": [\"a\", 2, 12345678901, 4.0]}");
        assertNull(result.getException());
        assertEquals("ID", result.getColumnDefinitions().get(0).getName());
        // Column indexes start at 1, so the second column, NAME, has index 2.
        assertEquals(2, result.getColumnDefinitions().get(1).getIndex());
        // order by id puts 12345678901 last, so the names come back as a, b, d, c, and NUMBER ids
        // arrive as Long.
        assertEquals(Arrays.asList(1L, 2L, 4L, 12345678901L), values(result, 0));
        assertEquals(Arrays.asList("a", "b", "d", "c"), values(result, 1));
    }

    @Test
    public void executeUpdateCountsAffectedRows() throws Exception {
        SqlExecutor.execute(conn, "CREATE TABLE t (id NUMBER(10))");
        SqlExecutor.executeUpdate(conn, "INSERT INTO t SELECT x FROM SYSTEM_RANGE(1, 3)");

        // Of ids 1 to 3 inserted above, id >= 2 matches two rows.
        QueryResult deleted = SqlExecutor.executeUpdate(conn, "DELETE FROM t WHERE id >= ?;", 2);
        assertEquals(Long.valueOf(2), deleted.getAffectedRows());
        QueryResult failed = SqlExecutor.executeUpdate(conn, "DELETE FROM missing WHERE id = ?", 1L);
        assertNotNull(failed.getException());
        // On failure the count is null rather than 0.
        assertNull(failed.getAffectedRows());
    }

    @Test
    public void maxRowsCapsTheRowsAndDefaultsToTen() throws Exception {
        SqlExecutor.execute(conn, "CREATE TABLE t (id NUMBER(10))");
        SqlExecutor.executeUpdate(conn, "INSERT INTO t SELECT x FROM SYSTEM_RANGE(1, 12)");

        assertEquals(3, SqlExecutor.executeQuery(conn, "select * from t", 3L).getRows().size());
        // With 12 rows, an explicit maxRows of 3 caps the result at 3, and a null maxRows falls
        // back to 10.
        assertEquals(10, SqlExecutor.executeQuery(conn, "select * from t", null).getRows().size());
    }

    @Test
    public void columnTypesBecomeValues() throws Exception {
        SqlExecutor.execute(conn,
                "CREATE TABLE t (n NUMBER(10), ts TIMESTAMP, c CLOB, b BLOB, e VARCHAR2(1), d NUMBER(8,2))");
        SqlExecutor.executeUpdate(conn,
                "INSERT INTO t VALUES (7, TIMESTAMP '2024-05-06 07:08:09', ?, X'01', NULL, 2.5)",
                String.join("", Collections.nCopies(30, "abcd")));

        QueryResult result = SqlExecutor.executeQuery(conn, "select * from t", null);
        assertEquals(7L, values(result, 0).get(0));
        assertEquals("2024-05-06 07:08:09", values(result, 1).get(0));
        // Thirty copies of abcd bind a 120-character CLOB, yet only 100 characters are expected
        // back.
        assertEquals(100, ((String) values(result, 2).get(0)).length());
        // BLOB contents are expected as placeholder text, not as bytes.
        assertEquals("[BLOB]", values(result, 3).get(0));
        assertNull(values(result, 4).get(0));
        assertEquals(2.5, ((Number) values(result, 5).get(0)).doubleValue(), 0);
    }
}
