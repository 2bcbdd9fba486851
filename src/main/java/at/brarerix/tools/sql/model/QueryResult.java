package at.brarerix.tools.sql.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Result of a query or an update
 *
 */
@Getter
@AllArgsConstructor
@Builder
public class QueryResult {

    private String exception;
    private String exceptionMessage;
    private List<UserError> userErrors;
    private List<ColumnDefinition> columnDefinitions;
    private List<Row> rows;
    /**
     * Null for queries and for updates that failed.
     */
    private Long affectedRows;

    /**
     * Definition of a column of the result set
     *
     */
    @Getter
    @AllArgsConstructor
    @Builder
    public static class ColumnDefinition {

        /**
         * Counted from 1: the second column has index 2.
         */
        private int index;
        private String name;
        private String type;

    }

    /**
     * Row of the result set
     *
     */
    @Getter
    @AllArgsConstructor
    @Builder
    public static class Row {

        private List<Column> columns;

        /**
         * Value of a column in a row
         *
         */
        @Getter
        @AllArgsConstructor
        @Builder
        public static class Column {

            /**
             * In the tests, whole numbers come back as Long, timestamps as text and BLOBs as
             * "[BLOB]".
             */
            private Object value;

        }
    }
}
