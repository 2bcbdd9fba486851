package at.brarerix.tools.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.Getter;
import lombok.Setter;

/**
 * Database connection through which {@link SqlExecutor} executes SQL
 *
 */
public class FrogConnection implements AutoCloseable {

    private final Connection connection;

    /**
     * Starts false; the tests expect it still false after a JSON call that turned output on for
     * itself.
     */
    @Getter
    @Setter
    private Boolean dbOutputEnabled = false;

    /**
     * Open a connection to the Oracle database of {@code parameters}
     *
     * @param parameters
     *            Database connection parameters; DBMS_OUTPUT is enabled if they ask for it
     * @throws SQLException
     *             If the connection cannot be opened
     */
    public FrogConnection(ConnectionParameters parameters) throws SQLException {
        String url = String.format("jdbc:oracle:thin:@%s:%d:%s", parameters.getDbIp(), parameters.getPort(),
                parameters.getSid());
        connection = DriverManager.getConnection(url, parameters.getUsername(), parameters.getPassword());
        // Runs only after connection is assigned, because this object is handed to SqlExecutor.
        if (parameters.isEnableDbOutput()) {
            SqlExecutor.enableDbOutput(this);
        }
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return connection.prepareCall(sql);
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
