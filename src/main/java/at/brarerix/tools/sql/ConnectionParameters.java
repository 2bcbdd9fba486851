/*
 * Read-only holder of database address, port, sid, credentials and output flag, built via Lombok
 * builder or all-arguments constructor.
 */
package at.brarerix.tools.sql;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * Database connection parameters
 *
 */
@Getter
@AllArgsConstructor
@Builder
public class ConnectionParameters {

    private String dbIp;
    private long port;
    private String sid;
    private String username;
    private String password;
    private boolean enableDbOutput;

}
