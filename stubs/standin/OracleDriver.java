/*
 * Stand-in for an Oracle database server, on the test classpath only: no Oracle database can be had here.
 * A JDBC driver for jdbc:oracle:thin:@host:port:sid URLs that hands the SQL on to an in-memory H2 database
 * named after the SID, in H2's Oracle mode, kept open between connections. It adds only what H2 lacks and
 * SqlExecutor calls: anonymous blocks, DBMS_OUTPUT, user_errors, the compile check of PL/SQL units, and
 * Oracle's refusal of a SQL statement that ends with ";".
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@";
    private static final Pattern UNIT = Pattern.compile("^CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(PACKAGE\\s+BODY|TYPE\\s+BODY|PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\s+([\\w$#]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCK = Pattern.compile("^BEGIN\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("\\bBEGIN\\b(.*)\\bEND\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern STATEMENT = Pattern.compile("(?:[^;']|'[^']*')+");
    private static final Pattern DBMS_OUTPUT = Pattern.compile(
            "DBMS_OUTPUT\\.(ENABLE|DISABLE|PUT_LINE)\\s*(?:\\((.*)\\))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern GET_LINE = Pattern.compile("DBMS_OUTPUT\\.GET_LINE", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String sid = url.substring(url.lastIndexOf(':') + 1);
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
        try (Statement stmt = h2.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS user_errors (name VARCHAR2(128), type VARCHAR2(30),"
                    + " sequence NUMBER, line NUMBER, position NUMBER, text VARCHAR2(4000), attribute VARCHAR2(9),"
                    + " message_number NUMBER)");
        }
        return new Session(h2).connection();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** The statements of the block between the first BEGIN and the last END of {@code sql} */
    private static Matcher statements(String sql) {
        Matcher body = BODY.matcher(sql);
        return body.find() ? STATEMENT.matcher(sql).region(body.start(1), body.end(1)) : STATEMENT.matcher("");
    }

    /** Own behaviour of a wrapped JDBC object; {@code delegate} calls the same method on H2's object */
    private interface Handler {
        Object handle(String method, Object[] args, Callable<Object> delegate) throws Exception;
    }

    private static <T> T wrap(Class<T> type, Object target, Handler handler) {
        return type.cast(Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> handler.handle(method.getName(), args, () -> {
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                })));
    }

    /** One connection to the H2 database, with its own DBMS_OUTPUT buffer */
    private static class Session {

        private final Connection h2;
        private List<String> output; // null while DBMS_OUTPUT is disabled

        Session(Connection h2) {
            this.h2 = h2;
        }

        Connection connection() {
            return wrap(Connection.class, h2, (method, args, delegate) -> {
                if (method.equals("createStatement")) {
                    return statement((Statement) delegate.call());
                } else if (method.equals("prepareCall") && GET_LINE.matcher((String) args[0]).find()) {
                    return getLine();
                } else if (method.equals("prepareStatement")) {
                    try {
                        return delegate.call();
                    } catch (SQLException e) { // Oracle reports a bad statement when it is executed
                        return wrap(PreparedStatement.class, null, (m, a, d) -> {
                            if (m.startsWith("execute")) {
                                throw e;
                            }
                            return null;
                        });
                    }
                }
                return delegate.call();
            });
        }

        private Statement statement(Statement target) {
            SQLWarning[] warning = { null };
            return wrap(Statement.class, target, (method, args, delegate) -> {
                if (method.equals("getWarnings")) {
                    return warning[0];
                } else if (!method.equals("execute") || args.length != 1) {
                    return delegate.call();
                }
                String sql = ((String) args[0]).trim();
                Matcher unit = UNIT.matcher(sql);
                if (unit.find()) {
                    // Unlike Oracle, which stores a unit even when it has compilation errors, this
                    // stub never passes the CREATE on to H2, so the procedure or package does not
                    // exist afterwards.
                    warning[0] = compile(sql, unit.group(1).toUpperCase().replaceAll("\\s+", " "),
                            unit.group(2).toUpperCase());
                } else if (BLOCK.matcher(sql).find()) {
                    // Unlike PL/SQL, a block here is only split at semicolons and its statements
                    // run one by one: declarations, control flow, exception handlers and nested
                    // blocks are not handled. A block starting with DECLARE ends in ; and so is
                    // refused as ORA-00911.
                    Matcher statement = statements(sql);
                    while (statement.find()) {
                        run(statement.group().trim(), false);
                    }
                } else if (sql.endsWith(";")) {
                    throw new SQLSyntaxErrorException("ORA-00911: invalid character", "42000", 911);
                } else {
                    return delegate.call();
                }
                return false;
            });
        }

        /** A statement of a block: DBMS_OUTPUT and NULL here, everything else on H2, run or only prepared */
        private void run(String sql, boolean prepareOnly) throws SQLException {
            Matcher call = DBMS_OUTPUT.matcher(sql);
            if (sql.isEmpty() || sql.equalsIgnoreCase("NULL") || prepareOnly && call.matches()) {
                return;
            } else if (prepareOnly) {
                h2.prepareStatement(sql).close();
            } else if (!call.matches()) {
                try (Statement stmt = h2.createStatement()) {
                    stmt.execute(sql);
                }
            } else if (call.group(1).equalsIgnoreCase("ENABLE")) {
                output = output == null ? new ArrayList<>() : output;
            } else if (call.group(1).equalsIgnoreCase("DISABLE")) {
                output = null;
            } else if (output != null) {
                try (Statement stmt = h2.createStatement();
                        ResultSet rs = stmt.executeQuery("SELECT " + call.group(2) + " FROM DUAL")) {
                    rs.next();
                    output.add(rs.getString(1));
                }
            }
        }

        /** Check each statement of the unit's body; its errors replace the unit's rows in user_errors */
        private SQLWarning compile(String sql, String type, String name) throws SQLException {
            try (PreparedStatement delete = h2.prepareStatement("DELETE FROM user_errors WHERE name = ? AND type = ?");
                    PreparedStatement insert = h2
                            .prepareStatement("INSERT INTO user_errors VALUES (?, ?, ?, ?, ?, ?, 'ERROR', ?)")) {
                delete.setString(1, name);
                delete.setString(2, type);
                delete.executeUpdate();
                long sequence = 0;
                Matcher statement = statements(sql);
                while (statement.find()) {
                    String text = statement.group().trim();
                    try {
                        // The body is checked only by preparing each statement on H2, so it
                        // catches what H2 rejects, such as a missing table, not Oracle's full
                        // PL/SQL checks.
                        run(text, true);
                    } catch (SQLException e) {
                        int at = statement.start() + statement.group().indexOf(text);
                        String[] lines = e.getMessage().split("\\R");
                        for (int i = 0; i < lines.length; i++) {
                            insert.setString(1, name);
                            insert.setString(2, type);
                            insert.setLong(3, ++sequence);
                            insert.setLong(4, sql.substring(0, at).split("\n", -1).length);
                            insert.setLong(5, at - sql.lastIndexOf('\n', at - 1));
                            insert.setString(6, lines[i]);
                            // The stored message number is H2's error code, not an Oracle error
                            // number as in Oracle's user_errors.
                            insert.setLong(7, i == 0 ? e.getErrorCode() : 0);
                            insert.executeUpdate();
                        }
                    }
                }
                return sequence == 0 ? null : new SQLWarning("Warning: " + type + " created with compilation errors");
            }
        }

        /** {call DBMS_OUTPUT.GET_LINE(?, ?)}: the next line of the buffer and status 0, or status 1 once it is empty */
        private CallableStatement getLine() {
            Object[] out = new Object[2];
            return wrap(CallableStatement.class, null, (method, args, delegate) -> {
                switch (method) {
                case "execute":
                    boolean empty = output == null || output.isEmpty();
                    out[0] = empty ? null : output.remove(0);
                    out[1] = empty ? 1L : 0L;
                    return false;
                case "getString":
                case "getLong":
                    return out[(Integer) args[0] - 1];
                case "registerOutParameter":
                case "close":
                    return null;
                default:
                    throw new SQLFeatureNotSupportedException(method);
                }
            });
        }
    }
}
