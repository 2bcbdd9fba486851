package at.brarerix.tools.sql;

import at.brarerix.tools.sql.model.ExecutionParameter;
import at.brarerix.tools.sql.model.QueryParameter;
import at.brarerix.tools.sql.model.QueryResult;
import at.brarerix.tools.sql.model.QueryResult.ColumnDefinition;
import at.brarerix.tools.sql.model.QueryResult.QueryResultBuilder;
import at.brarerix.tools.sql.model.QueryResult.Row;
import at.brarerix.tools.sql.model.QueryResult.Row.Column;
import at.brarerix.tools.sql.model.QueryResult.Row.Column.ColumnBuilder;
import at.brarerix.tools.sql.model.QueryResult.Row.RowBuilder;
import at.brarerix.tools.sql.model.Result;
import at.brarerix.tools.sql.model.Result.ResultBuilder;
import at.brarerix.tools.sql.model.UserError;
import at.brarerix.tools.sql.model.UserError.MessageLine;
import at.brarerix.tools.sql.model.UserError.UserErrorBuilder;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Execute and parse SQL
 *
 */
public class SqlExecutor {

    private final static Logger log = Logger.getLogger(SqlExecutor.class);

    /**
     * Row limit used by executeQuery when the caller passes no maxRows.
     */
    private static final long MAX_ROWS = 10L;

    /**
     * Execute SQL provided in {@code json} via {@code conn}
     *
     * @param conn
     *            Database connection
     * @param json
     *            SQL as JSON data to be executed via {@code conn}
     * @return Parsed result from the execution of {@code json} against {@code conn}
     * @throws SQLException
     *             In case of a database error
     * @throws JsonParseException
     *             If the JSON in {@code json} is invalid
     * @throws JsonMappingException
     *             If mapping of JSON in {@code json} onto {@link ExecutionParameter} fails
     * @throws IOException
     *             If parsing of JSON in {@code json} fails
     *
     * @see ExecutionParameter
     */
    public static Result executeJson(FrogConnection conn, String json)
            throws SQLException, JsonParseException, JsonMappingException, IOException {
        log.debug("Parsing JSON: " + json);
        ObjectMapper mapper = new ObjectMapper();
        ExecutionParameter executionParameter = mapper.readValue(json, ExecutionParameter.class);

        // DBMS_OUTPUT is switched only when the request asks for it and the connection has it off.
        // With the request on and the connection off, it is enabled now and disabled afterwards.
        // With the connection already on, its state is left as found.
        final boolean isDbOutputOverridden = executionParameter.isEnableDbOutput() && !conn.getDbOutputEnabled();
        if (isDbOutputOverridden) {
            enableDbOutput(conn);
        }

        // execute reads the DBMS_OUTPUT buffer before it returns, so output must be enabled before
        // this call and may only be disabled after it.
        Result result = execute(conn, executionParameter.getSql());

        // Restores the state found on entry. Statement errors come back inside the Result rather
        // than as exceptions, so they still reach this step.
        if (isDbOutputOverridden) {
            disableDbOutput(conn);
        }

        return result;
    }

    /**
     * Execute {@code sql} via {@code conn}
     *
     * @param conn
     *            Database connection
     * @param sql
     *            SQL to be executed via {@code conn}
     * @return Parsed result from the execution of {@code sql} against {@code conn}
     * @throws SQLException
     */
    public static Result execute(FrogConnection conn, String sql) throws SQLException, JsonProcessingException {
        // sql must not be null; it is dereferenced here, before any statement is opened.
        log.trace("SQL: " + sql.trim());

        // Without DOTALL or MULTILINE the match must sit on the first line. "CREATE OR REPLACE
        // VIEW v AS ..." matches, but "CREATE OR REPLACE" followed by "VIEW" on the next line does
        // not.
        Pattern isViewPattern = Pattern.compile("^\\s*create.*view.*", Pattern.CASE_INSENSITIVE);

        Statement stmt = conn.createStatement();
        try {
            try {
                String cleanedSql = sql.trim();
                // Trimming first makes a trailing slash the last character. Removing the slash can
                // expose a semicolon, which the view check below then strips. Example: "CREATE
                // VIEW v AS SELECT 1 x FROM dual;", a newline, then "/" becomes "CREATE VIEW v AS
                // SELECT 1 x FROM dual".
                cleanedSql = cleanedSql.replaceAll("/\\s*$", "");

                if (isViewPattern.matcher(cleanedSql).find()) {
                    // Only view DDL loses its trailing semicolon; a PL/SQL block keeps it because
                    // its final END; needs it.
                    cleanedSql = cleanedSql.replaceAll(";\\s*$", "");
                }
                // The boolean result and any result set are ignored, so this path reports only
                // errors and DBMS_OUTPUT. Queries go through executeQuery.
                stmt.execute(cleanedSql);
                log.info("Executed");
            } catch (SQLException e) {
                // Statement errors are reported in the Result by class name and message instead of
                // being thrown; the finally block still closes the statement.
                return Result.builder().exception(e.getClass().getName()).exceptionMessage(e.getMessage()).build();
            }

            ResultBuilder resultBuilder = Result.builder();
            try {
                // Creating a PL/SQL object with compilation errors does not throw; the driver only
                // attaches a warning, which is turned into user errors here.
                handleUserErrors(conn, sql, stmt);
            } catch (SqlExecutionException e) {
                log.error(e.getMessage(), e);
                // User errors do not end the call, so DBMS_OUTPUT is still collected below.
                resultBuilder.userErrors(e.getUserErrors());
            }
            resultBuilder.dbOutput(parseDbOutput(conn));
            return resultBuilder.build();
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Execute SQL provided in {@code json} via {@code conn}
     *
     * @param conn
     *            Database connection
     * @param maxRows
     *            Maximum rows to retrieve from the result set
     * @param json
     *            SQL as JSON data to be executed via {@code conn}
     * @return Parsed result from the execution of {@code json} against {@code conn}
     * @throws SQLException
     *             In case of a database error
     * @throws JsonParseException
     *             If the JSON in {@code json} is invalid
     * @throws JsonMappingException
     *             If mapping of JSON in {@code json} onto {@link QueryParameter} fails
     * @throws IOException
     *             If parsing of JSON in {@code json} fails
     *
     * @see QueryParameter
     */
    public static QueryResult executeJsonQuery(FrogConnection conn, Long maxRows, String json)
            throws SQLException, JsonParseException, JsonMappingException, IOException {
        log.debug("Parsing JSON: " + json);
        ObjectMapper mapper = new ObjectMapper();
        QueryParameter queryParameter = mapper.readValue(json, QueryParameter.class);
        log.debug("Parsed QueryParamter: " + queryParameter.toString());
        return executeQuery(conn, maxRows, queryParameter);
    }

    /**
     * Execute the SQL and bind parameters of {@code parameters} via {@code conn}
     *
     * @param conn
     *            Database connection
     * @param maxRows
     *            Maximum rows to retrieve from the result set
     * @param parameters
     *            SQL and its bind parameters
     * @return Parsed result of the query
     * @throws SQLException
     */
    public static QueryResult executeQuery(FrogConnection conn, Long maxRows, QueryParameter parameters)
            throws SQLException {
        // Without a parameter list the varargs overload gets an empty array and binds nothing.
        if (parameters != null && parameters.getParameters() != null) {
            return executeQuery(conn, parameters.getSql(), maxRows, parameters.getParameters().toArray());
        } else {
            return executeQuery(conn, parameters.getSql(), maxRows);
        }
    }

    /**
     * Execute {@code sql} via {@code conn}
     *
     * @param conn
     *            Database connection
     * @param sql
     *            SQL to be executed via {@code conn}
     * @return Parsed result from the execution of {@code sql} against {@code conn}
     * @throws SQLException
     */
    public static QueryResult executeQuery(FrogConnection conn, String sql, Long maxRows, Object... parameters)
            throws SQLException {
        log.trace("SQL: " + sql.trim());

        // A null limit falls back to MAX_ROWS, which is 10.
        if (maxRows == null) {
            maxRows = MAX_ROWS;
        }

        // The row cap is applied by Oracle's rownum in a wrapping query. The wrapper adds no
        // placeholders, so bind indexes still match those in sql. A trailing semicolon is removed
        // first because it would otherwise end up inside the parentheses. Example: "select * from
        // t;" with a limit of 5 gives "SELECT * FROM (select * from t) WHERE rownum <= 5".
        String selectQuery = String.format("SELECT * FROM (%s) WHERE rownum <= %d",
                sql.replaceAll(";\\s*$", "").trim(), maxRows);

        PreparedStatement stmt = conn.prepareStatement(selectQuery);
        try {
            if (parameters != null) {
                // JDBC bind indexes start at 1. The index advances for null values too, so a null
                // leaves its placeholder unbound instead of shifting later values. Types other
                // than String, Integer and Long are bound as their String.valueOf text, so a
                // Double 1.5 is bound as "1.5".
                int parameterIndex = 1;
                for (Object object : parameters) {
                    if (object != null) {
                        if (String.class.isInstance(object)) {
                            stmt.setString(parameterIndex, (String) object);
                        } else if (Integer.class.isInstance(object)) {
                            stmt.setInt(parameterIndex, (Integer) object);
                        } else if (Long.class.isInstance(object)) {
                            stmt.setLong(parameterIndex, (Long) object);
                        } else {
                            stmt.setString(parameterIndex, String.valueOf(object));
                            String message = String.format("Unhandled paramter type <%s>.  Defaulting to String",
                                    object.getClass().getName());
                            log.warn(message);
                        }
                    } else {
                        log.warn("parameter is null");
                    }
                    parameterIndex++;
                }
            }

            ResultSet rs = null;
            try {
                QueryResultBuilder queryResultBuilder = QueryResult.builder();

                try {
                    // Execution errors are returned as exception class and message rather than
                    // thrown.
                    rs = stmt.executeQuery();
                } catch (SQLException e) {
                    return queryResultBuilder.exception(e.getClass().getName()).exceptionMessage(e.getMessage())
                            .build();
                }

                // Handle user errors
                try {
                    // Any warning stops parsing, and the result then carries only the user errors,
                    // with no rows or column definitions.
                    handleUserErrors(conn, sql, stmt);
                } catch (SqlExecutionException e) {
                    log.error(e.getMessage(), e);
                    return queryResultBuilder.userErrors(e.getUserErrors()).build();
                }

                // Parse result set
                List<Row> rows = new Vector<Row>();
                while (rs.next()) {
                    // Column definitions are taken from the first row only, so a query returning
                    // no rows yields an empty row list and no column definitions.
                    ResultSetMetaData metaData = rs.getMetaData();

                    // Retrieve column definitions
                    if (rs.isFirst()) {
                        queryResultBuilder.columnDefinitions(getColumnDefinitions(metaData));
                    }

                    RowBuilder rowBuilder = Row.builder();

                    // Parse all columns from the result set
                    List<Column> columns = new Vector<Column>();
                    int columnCount = metaData.getColumnCount();
                    for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
                        ColumnBuilder columnBuilder = Column.builder();

                        int columnType = metaData.getColumnType(columnIndex);
                        // Checking getString first turns SQL NULL of any type into a null value,
                        // so the branches below never see a null.
                        if (rs.getString(columnIndex) == null) {
                            columnBuilder.value(null);
                        } else if (columnType == Types.VARCHAR) {
                            columnBuilder.value(rs.getString(columnIndex));
                        } else if (columnType == Types.NUMERIC) {
                            BigDecimal number = rs.getBigDecimal(columnIndex);
                            if (rs.wasNull()) {
                                columnBuilder.value(null);
                            } else {
                                // Values with a fractional part stay BigDecimal and keep their
                                // original scale; integral values become long. Example: 2.50 stays
                                // 2.50, 3.00 becomes 3L, and 1E+2 becomes 100L.
                                columnBuilder.value(
                                        number.stripTrailingZeros().scale() > 0 ? number : number.longValue());
                            }
                        } else if (columnType == Types.DATE) {
                            columnBuilder.value(rs.getDate(columnIndex));
                        } else if (columnType == Types.TIME) {
                            columnBuilder.value(rs.getTime(columnIndex));
                        } else if (columnType == Types.TIMESTAMP) {
                            // A new formatter is created per cell because SimpleDateFormat is not
                            // thread-safe. Fractional seconds are dropped, and the JVM default
                            // time zone applies.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            columnBuilder.value(df.format(rs.getTimestamp(columnIndex)));
                        } else if (columnType == Types.CLOB) {
                            Clob clob = rs.getClob(columnIndex);
                            // Only the first 100 characters of a CLOB are returned
                            columnBuilder.value(clob.getSubString(1, 100));
                        } else if (columnType == Types.BLOB) {
                            // BLOB content is never read; only this placeholder text is returned.
                            columnBuilder.value("[BLOB]");
                        } else {
                            // Every other type, including CHAR, is read as a string and logs a
                            // warning for each cell.
                            String message = String.format("Unhandled column type <%s>.  Defaulting to String",
                                    rs.getMetaData().getColumnTypeName(columnIndex));
                            log.warn(message);
                            columnBuilder.value(rs.getString(columnIndex));
                        }

                        columns.add(columnBuilder.build());
                    }
                    rowBuilder.columns(columns);

                    rows.add(rowBuilder.build());
                }

                return queryResultBuilder.rows(rows).build();
            } finally {
                if (rs != null)
                    rs.close();
            }
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Execute the update {@code sql} with its bind {@code parameters} via {@code conn}
     *
     * @param conn
     *            Database connection
     * @param sql
     *            SQL to be executed via {@code conn}
     * @param parameters
     *            Bind parameters of {@code sql}
     * @return Number of affected rows or the error of the execution
     * @throws SQLException
     */
    public static QueryResult executeUpdate(FrogConnection conn, String sql, Object... parameters)
            throws SQLException {
        log.trace("SQL: " + sql.trim());

        // Unlike executeQuery there is no wrapping and no row limit; the statement runs as given
        // apart from a trailing semicolon.
        String updateQuery = sql.replaceAll(";$", "").trim();

        PreparedStatement stmt = conn.prepareStatement(updateQuery);
        try {
            // Add parameters to JDBC statement
            if (parameters != null) {
                int parameterIndex = 1;
                for (Object object : parameters) {
                    if (object != null) {
                        if (String.class.isInstance(object)) {
                            stmt.setString(parameterIndex, (String) object);
                        } else if (Integer.class.isInstance(object)) {
                            stmt.setInt(parameterIndex, (Integer) object);
                        } else if (Long.class.isInstance(object)) {
                            stmt.setLong(parameterIndex, (Long) object);
                        } else {
                            stmt.setString(parameterIndex, String.valueOf(object));
                            String message = String.format("Unhandled paramter type <%s>.  Defaulting to String",
                                    object.getClass().getName());
                            log.warn(message);
                        }
                    } else {
                        log.warn("parameter is null");
                    }
                    parameterIndex++;
                }
            }

            long affectedRows = 0L;

            // Execute update
            QueryResultBuilder queryResultBuilder = QueryResult.builder();
            try {
                // Errors are returned as exception class and message rather than thrown.
                affectedRows = stmt.executeUpdate();
            } catch (SQLException e) {
                return queryResultBuilder.exception(e.getClass().getName()).exceptionMessage(e.getMessage())
                        .build();
            }

            // Handle user errors
            try {
                // On user errors only those are returned, and affectedRows is not set.
                handleUserErrors(conn, sql, stmt);
            } catch (SqlExecutionException e) {
                log.error(e.getMessage(), e);
                return queryResultBuilder.userErrors(e.getUserErrors()).build();
            }

            // Parse result
            return queryResultBuilder.affectedRows(affectedRows).build();
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Retrieve column definitions from {@code metaData}
     *
     * @param metaData
     *            Result set meta data
     * @return column definitions from {@code metaData}
     * @throws SQLException
     */
    private static Vector<ColumnDefinition> getColumnDefinitions(ResultSetMetaData metaData) throws SQLException {
        Vector<ColumnDefinition> columnDefinitions = new Vector<ColumnDefinition>();
        int columnCount = metaData.getColumnCount();
        for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
            // The index is 1-based as in JDBC. The name is the column label, so "select a as x
            // ..." reports x.
            columnDefinitions.add(ColumnDefinition.builder().index(columnIndex).name(metaData.getColumnLabel(columnIndex))
                    .type(metaData.getColumnTypeName(columnIndex)).build());
        }
        return columnDefinitions;
    }

    /**
     * Handles database warnings.
     *
     * @param conn
     *            Database connection
     * @param sql
     *            Executed SQL
     * @param stmt
     *            JDBC statement
     * @throws SQLException
     * @throws SqlExecutionException
     */
    private static void handleUserErrors(FrogConnection conn, String sql, Statement stmt)
            throws SQLException, SqlExecutionException {
        // Any warning at all, whatever its content, triggers reading user_errors and ends the call
        // with an exception.
        SQLWarning warnings = stmt.getWarnings();
        List<UserError> userErrors = new Vector<UserError>();
        if (warnings != null) {
            userErrors = parseUserErrors(conn);
            String message = String.format("Errors while executing SQL \"%s\"", sql);
            throw new SqlExecutionException(message, userErrors);
        }
    }

    /**
     * Parse user errors from Oracle's user_errors.
     *
     * Errors from all types will be reported except JAVA CLASS.
     *
     * @param conn
     *            Database connection
     * @return all user errors issued by a PL/SQL compilation
     * @throws SQLException
     */
    private static List<UserError> parseUserErrors(FrogConnection conn) throws SQLException {
        log.debug("Retrieving user errors");

        // user_errors is not filtered by object name, so the result holds entries for every object
        // of the current user that has errors, not only the one just compiled. Rows are ordered by
        // sequence so that continuation lines follow their message.
        String userErrorsSql = "select name, type, sequence, line, position, text, attribute, message_number"
                + " from user_errors" + " where type <> 'JAVA CLASS'" + " order by sequence";
        boolean first = true;
        Vector<UserError> userErrors = new Vector<UserError>();
        Vector<MessageLine> lines = new Vector<MessageLine>();
        UserErrorBuilder builder = UserError.builder();

        PreparedStatement userErrorsStmt = conn.prepareStatement(userErrorsSql);
        try {
            ResultSet userErrorsRs = userErrorsStmt.executeQuery();
            try {
                while (userErrorsRs.next()) {
                    // If row is start of a new message, create a new message instance
                    long messageNumber = userErrorsRs.getLong("message_number");
                    // A nonzero message_number starts a new error. Rows with 0, or with NULL,
                    // which getLong reads as 0, are continuation lines of the current error.
                    // Example: message numbers 103, 0, 6550 yield two errors, the first with two
                    // lines and the second with one.
                    if (messageNumber != 0) {
                        // Add previous message
                        if (!first) {
                            builder.lines(lines);
                            userErrors.add(builder.build());
                            builder = UserError.builder();
                            lines = new Vector<MessageLine>();
                        }
                        first = false;

                        // Parse message
                        builder.name(userErrorsRs.getString("name"));
                        builder.type(userErrorsRs.getString("type"));
                    }

                    // Parse message line
                    lines.add(MessageLine.builder().sequence(userErrorsRs.getLong("sequence"))
                            .line(userErrorsRs.getLong("line")).position(userErrorsRs.getLong("position"))
                            .text(userErrorsRs.getString("text")).attribute(userErrorsRs.getString("attribute"))
                            .messageNumber(userErrorsRs.getLong("message_number")).build());
                }

                // The last message has no follow up
                builder.lines(lines);
                // This runs even when there are no rows, so an empty user_errors still yields one
                // UserError with no name, no type and no lines.
                userErrors.add(builder.build());

                return userErrors;
            } finally {
                if (userErrorsRs != null)
                    userErrorsRs.close();
            }
        } finally {
            if (userErrorsStmt != null)
                userErrorsStmt.close();
        }
    }

    /**
     * Parse the DBMS_OUTPUT buffer
     *
     * @param conn
     *            Database connection
     * @return The accumulated DBMS_OUTPUT messages
     * @throws SQLException
     */
    private static List<String> parseDbOutput(FrogConnection conn) throws SQLException {
        List<String> result = new Vector<String>();

        // A null flag counts as disabled, and an empty list is returned.
        if (conn.getDbOutputEnabled() != null && conn.getDbOutputEnabled()) {
            // GET_LINE returns a line with status 0 while output remains, and status 1 once the
            // buffer is empty. Each call removes the line it returns, so a later call sees only
            // newer output.
            CallableStatement call = conn.prepareCall("{call DBMS_OUTPUT.GET_LINE(?, ?)}");

            try {
                call.registerOutParameter(1, Types.VARCHAR);
                call.registerOutParameter(2, Types.NUMERIC);
                long status = 0;
                while (status == 0) {
                    call.execute();
                    status = call.getLong(2);
                    String line = call.getString(1);

                    log.trace("DBMS_OUTPUT: " + line);
                    log.trace("DBMS_OUTPUT Status: " + status);

                    // The call that reports status 1 carries no line, so nothing is added for it.
                    if (line != null && status == 0) {
                        result.add(line);
                    }
                }
                return result;
            } finally {
                if (call != null)
                    call.close();
            }
        }

        return result;
    }

    /**
     * The flag is updated only after the ENABLE call succeeds; if the call throws, the connection
     * keeps its previous flag.
     */
    public static void enableDbOutput(FrogConnection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("BEGIN DBMS_OUTPUT.ENABLE; END;");
        } finally {
            stmt.close();
        }
        conn.setDbOutputEnabled(true);
    }

    /**
     * DISABLE also discards any lines still in the buffer. The flag is updated only after the call
     * succeeds.
     */
    public static void disableDbOutput(FrogConnection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("BEGIN DBMS_OUTPUT.DISABLE; END;");
        } finally {
            stmt.close();
        }
        conn.setDbOutputEnabled(false);
    }
}
