package at.brarerix.tools.sql;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The back end's part: reads "execute &lt;json&gt;", "query &lt;json&gt;" or "update &lt;sql&gt;" a line at a time
 * from standard input and prints each result as one line of JSON
 *
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ConnectionParameters parameters = ConnectionParameters.builder().dbIp("127.0.0.1").port(1521).sid("XE")
                .username("scott").password("tiger").enableDbOutput(false).build();
        ObjectMapper mapper = new ObjectMapper();
        // Decodes input as UTF-8 whatever the platform default.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // One connection serves every line and is closed when input ends.
        try (FrogConnection conn = new FrogConnection(parameters)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Limit 2 keeps the rest of the line, inner spaces included, as command[1]; an
                // empty or unknown command prints nothing.
                String[] command = line.trim().split("\\s+", 2);
                if (command[0].equals("execute")) {
                    System.out.println(mapper.writeValueAsString(SqlExecutor.executeJson(conn, command[1])));
                } else if (command[0].equals("query")) {
                    System.out.println(mapper.writeValueAsString(SqlExecutor.executeJsonQuery(conn, null, command[1])));
                } else if (command[0].equals("update")) {
                    System.out.println(mapper.writeValueAsString(SqlExecutor.executeUpdate(conn, command[1])));
                }
            }
        }
    }
}
