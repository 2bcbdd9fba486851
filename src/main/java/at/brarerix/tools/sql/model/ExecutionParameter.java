package at.brarerix.tools.sql.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * SQL to be executed, as read from JSON
 *
 */
@Getter
@AllArgsConstructor
@Builder
public class ExecutionParameter {

    private String sql;
    /**
     * When absent from the JSON, this stays false and no output is collected.
     */
    private boolean enableDbOutput;

}
