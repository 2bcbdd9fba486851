package at.brarerix.tools.sql.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Compilation error of a PL/SQL unit, as read from Oracle's user_errors
 *
 */
@Getter
@AllArgsConstructor
@Builder
public class UserError {

    private String name;
    private String type;
    private List<MessageLine> lines;

    /**
     * Line of an error message
     *
     */
    @Getter
    @AllArgsConstructor
    @Builder
    public static class MessageLine {

        private long sequence;
        /**
         * Counted from 1: an error in the unit's third line gives 3.
         */
        private long line;
        private long position;
        private String text;
        private String attribute;
        /**
         * In the tests, the lines after a message's first have 0.
         */
        private long messageNumber;

    }
}
