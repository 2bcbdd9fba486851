/*
 * Checked exception holding a message, user errors and an optional cause in its own fields;
 * super() receives none of them.
 */
package at.brarerix.tools.sql;

import at.brarerix.tools.sql.model.UserError;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Getter;

public class SqlExecutionException extends Exception {

    private static final long serialVersionUID = 3684929762067312606L;

    /**
     * Its getter overrides Throwable.getMessage, which would otherwise return null here.
     */
    @Getter
    private final String message;

    @Getter
    private final List<UserError> userErrors;

    /**
     * Left null by the two-argument constructor; its getter overrides Throwable.getCause.
     */
    @Getter
    private Throwable cause;

    @ConstructorProperties({ "message", "userErrors" })
    public SqlExecutionException(String message, List<UserError> userErrors) {
        super();
        this.message = message;
        this.userErrors = userErrors;
    }

    @ConstructorProperties({ "message", "userErrors", "cause" })
    public SqlExecutionException(String message, List<UserError> userErrors, Throwable cause) {
        super();
        this.message = message;
        this.userErrors = userErrors;
        this.cause = cause;
    }

}
