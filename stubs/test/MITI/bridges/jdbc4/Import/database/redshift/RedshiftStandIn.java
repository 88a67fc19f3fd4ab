// Redshift stand-in: an embedded PostgreSQL 17 that stubs/redshift.sql makes answer the importer's
// Redshift SQL. Reached with the PostgreSQL JDBC driver, user postgres and any password.
package MITI.bridges.jdbc4.Import.database.redshift;

import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class RedshiftStandIn {

    /**
     * Listens on Redshift's port until stopped; the arguments are SQL files run after the stand-in's
     * own script.
     */
    public static void main(String[] args) throws Exception {
        EmbeddedPostgres postgres = start(EmbeddedPostgres.builder().setPort(5439), args);
        System.out.println(jdbcUrl(postgres));
        Thread.currentThread().join();
    }

    static EmbeddedPostgres start(EmbeddedPostgres.Builder builder, String... scripts) throws IOException, SQLException {
        EmbeddedPostgres postgres = builder.start();
        try (Connection connection = postgres.getPostgresDatabase().getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(Files.readString(Path.of("stubs/redshift.sql")));
            for (String script : scripts) {
                statement.execute(Files.readString(Path.of(script)));
            }
        }
        return postgres;
    }

    static String jdbcUrl(EmbeddedPostgres postgres) {
        // Connects to database postgres, whereas a new Redshift cluster's default database is
        // named dev.
        return "jdbc:postgresql://localhost:" + postgres.getPort() + "/postgres";
    }
}
