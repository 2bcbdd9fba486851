package at.brarerix.tools.sql.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Query and its bind parameters, as read from JSON
 *
 */
@Getter
@AllArgsConstructor
@Builder
@ToString
public class QueryParameter {

    private String sql;
    /**
     * One value per ? placeholder of sql, in order.
     */
    private List<Object> parameters;

}
