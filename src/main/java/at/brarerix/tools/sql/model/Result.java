/*
 * Holds what executing one statement yielded: the failure and its message, PL/SQL compilation
 * errors and collected DBMS_OUTPUT lines.
 */
package at.brarerix.tools.sql.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Result of the execution of a statement
 *
 */
@Getter
@AllArgsConstructor
@Builder
public class Result {

    private String exception;
    private String exceptionMessage;
    private List<UserError> userErrors;
    private List<String> dbOutput;

}
