/*
 * Carries the connection settings and the schema and table names that limit what the importers
 * load.
 */
package MITI.bridges.jdbc4.Import.options;

import java.util.List;

public class ImportOptions {

    private final String jdbcUrl;
    private final String user;
    private final String password;
    /**
     * Stored as given. Must not be null, because the importers call isEmpty and contains on these
     * lists directly.
     */
    private final List<String> schemas;
    private final List<String> tables;

    /**
     * Empty schemas import every schema but the system ones; empty tables import every table of
     * those schemas.
     */
    public ImportOptions(String jdbcUrl, String user, String password, List<String> schemas, List<String> tables) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        this.schemas = schemas;
        this.tables = tables;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getSchemas() {
        return schemas;
    }

    public List<String> getTables() {
        return tables;
    }
}
