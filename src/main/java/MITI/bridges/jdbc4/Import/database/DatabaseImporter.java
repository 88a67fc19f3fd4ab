/*
 * Opens a connection through DriverManager with the URL and credentials from ImportOptions,
 * optionally checks the driver, and then has the subclass load each kind of database object for
 * the selected schemas. The schemas come from information_schema.schemata minus the subclass's
 * system schemas, and are then filtered against the requested schema names. Each abstract load
 * method reports what it finds through createClassifier and the add methods, which store the
 * objects in lists or maps owned by this object. Subclasses build their SQL filters with the
 * condition helpers, which quote names as SQL literals. After importDatabase returns, the getters
 * hand out these same collections.
 */
package MITI.bridges.jdbc4.Import.database;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.objects.Argument;
import MITI.bridges.jdbc4.Import.database.objects.Association;
import MITI.bridges.jdbc4.Import.database.objects.Classifier;
import MITI.bridges.jdbc4.Import.database.objects.Feature;
import MITI.bridges.jdbc4.Import.database.objects.KeyColumn;
import MITI.bridges.jdbc4.Import.database.objects.Procedure;
import MITI.bridges.jdbc4.Import.database.objects.Schema;
import MITI.bridges.jdbc4.Import.database.objects.SqlText;
import MITI.bridges.jdbc4.Import.options.ImportOptions;
import MITI.messages.MIRModelBridge.BLIB;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Imports the metadata of a database through JDBC: importDatabase loads it, the getters read it.
 */
public abstract class DatabaseImporter {

    /**
     * The schema and table lists here drive both loadSchemas and the SQL fragments built by
     * buildSchemaCondition and buildTableCondition.
     */
    protected final ImportOptions options;
    /**
     * Chooses the key used by addProcedure: the native id when true, the plain name when false.
     * Subclasses must set it before they add any procedure.
     */
    protected boolean supportsOperationsOverloading;
    /**
     * Pasted unchanged into SQL inside NOT IN ( ... ), so initSystemSchemasList must set it to a
     * list of quoted literals, such as getCommaSeparatedList builds.
     */
    protected String systemSchemas;
    protected JdbcDriverInfo driverInfo;
    private String dbType;

    /**
     * The lists keep every entry in the order it was added, while the two maps keep one entry per
     * key. Nothing is ever cleared, so a second importDatabase call appends to the lists again.
     */
    private final List<Classifier> classifiers = new ArrayList<>();
    /**
     * Keyed by Feature.getQualifiedName. When a key is put again, LinkedHashMap replaces the value
     * but keeps the column at its first position.
     */
    private final Map<String, Feature> features = new LinkedHashMap<>();
    private final List<KeyColumn> candidateKeyColumns = new ArrayList<>();
    private final List<Association> foreignKeyColumns = new ArrayList<>();
    /**
     * Keyed as addProcedure decides, by native id or by name.
     */
    private final Map<String, Procedure> procedures = new LinkedHashMap<>();
    private final List<Argument> arguments = new ArrayList<>();
    private final List<SqlText> sqlTexts = new ArrayList<>();

    protected DatabaseImporter(ImportOptions options) throws MIRException {
        this.options = options;
    }

    public abstract String getProductName();

    protected abstract void initSystemSchemasList();

    protected abstract void loadClassifiers(Connection connection, Collection<Schema> schemas) throws MIRException;

    protected abstract void loadFeatures(Connection connection, Collection<Schema> schemas) throws MIRException;

    protected abstract void loadCandidateKeyColumns(Connection connection, Collection<Schema> schemas) throws MIRException;

    protected abstract void loadForeignKeyColumns(Connection connection, Collection<Schema> schemas) throws MIRException;

    protected abstract void loadProcedures(Connection connection, Collection<Schema> schemas) throws MIRException;

    protected abstract void loadArguments(Connection connection, Collection<Schema> schemas) throws MIRException;

    protected abstract void loadSqlTexts(Connection connection, Collection<Schema> schemas) throws MIRException;

    /**
     * Runs every step on one connection, and the first failure stops the rest. An SQLException is
     * wrapped in MIRException, and a MIRException from a load method passes through unchanged. The
     * connection is closed in every case, so load methods must not keep it.
     */
    public void importDatabase() throws MIRException {
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(options.getJdbcUrl(), options.getUser(), options.getPassword());
            // The default getJdbcDriverInfo returns null, which skips the check. A mismatch only
            // logs a message.
            if (getJdbcDriverInfo() != null) {
                getJdbcDriverInfo().check(connection.getMetaData());
            }
            // Must run before loadSchemas, because its query embeds systemSchemas.
            initSystemSchemasList();
            Collection<Schema> schemas = loadSchemas(connection);
            // The load steps run in this fixed order, and each receives the same schema
            // collection.
            loadClassifiers(connection, schemas);
            loadFeatures(connection, schemas);
            loadCandidateKeyColumns(connection, schemas);
            loadForeignKeyColumns(connection, schemas);
            loadProcedures(connection, schemas);
            loadArguments(connection, schemas);
            loadSqlTexts(connection, schemas);
        } catch (SQLException e) {
            throw new MIRException(e);
        } finally {
            close(connection);
        }
    }

    /**
     * Filters against the requested schemas in Java, by exact, case-sensitive match on the name.
     * An empty request keeps every schema the query returns. Example: requested [sales] with rows
     * (postgres, sales) and (postgres, hr) yields one Schema with catalog postgres and name sales.
     */
    private Collection<Schema> loadSchemas(Connection connection) throws MIRException {
        Collection<Schema> schemas = new ArrayList<>();
        Statement statement = null;
        ResultSet resultSet = null;

        String sqlQuery = "SELECT catalog_name, schema_name FROM information_schema.schemata "
                + "WHERE schema_name NOT IN (" + systemSchemas + ")";
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery);
            while (resultSet.next()) {
                String schema = resultSet.getString(2);
                if (options.getSchemas().isEmpty() || options.getSchemas().contains(schema)) {
                    schemas.add(new Schema(resultSet.getString(1), schema));
                }
            }
        } catch (SQLException e) {
            // The message carries the query text, so the failing SQL can be seen.
            throw prepareLoadDbObjectsException(sqlQuery, e);
        } finally {
            // The result set is closed before its statement. close ignores null, so a failure
            // before either object was created still gets through this block.
            close(resultSet);
            close(statement);
        }
        return schemas;
    }

    /**
     * Left to subclasses to call. getDbType returns null until one does.
     */
    protected void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Subclasses override this to name the driver they expect. null means no check.
     */
    protected JdbcDriverInfo getJdbcDriverInfo() {
        return null;
    }

    /**
     * Wraps each name in single quotes and doubles any quote inside, for use in an IN list.
     * Example: [sales, o'hara] becomes 'sales', 'o''hara'. An empty collection gives an empty
     * string.
     */
    protected String getCommaSeparatedList(Collection<String> names) {
        return names.stream().map(name -> "'" + name.replace("'", "''") + "'").collect(Collectors.joining(", "));
    }

    /**
     * The fragment starts with AND, so the caller's query must already have a WHERE clause before
     * it.
     */
    protected String buildSchemaCondition(String column) {
        return buildCondition(column, options.getSchemas());
    }

    /**
     * The exclusion is added even when no schemas were requested. Example: with no schemas
     * requested, column n.nspname and excluded 'pg_catalog' give " AND n.nspname NOT IN
     * ('pg_catalog')". excludedSchemas must already be quoted.
     */
    protected String buildSchemaCondition(String column, String excludedSchemas) {
        return buildSchemaCondition(column) + " AND " + column + " NOT IN (" + excludedSchemas + ")";
    }

    protected String buildTableCondition(String column) {
        return buildCondition(column, options.getTables());
    }

    /**
     * An empty collection means no restriction, so the fragment is empty. Example: column t with
     * names [orders] gives " AND t IN ('orders')".
     */
    private String buildCondition(String column, Collection<String> names) {
        return names.isEmpty() ? "" : " AND " + column + " IN (" + getCommaSeparatedList(names) + ")";
    }

    /**
     * Registers the classifier and returns it, so the caller can still add UDPs or set external
     * details on the stored object.
     */
    protected Classifier createClassifier(String catalog, String schema, String name, String type, String comment) {
        Classifier classifier = new Classifier(catalog, schema, name, type, comment);
        classifiers.add(classifier);
        return classifier;
    }

    /**
     * A column loaded again, as the columns of a late-binding view are, replaces the earlier one.
     */
    protected void addFeature(Feature feature) {
        features.put(feature.getQualifiedName(), feature);
    }

    protected void addCandidateKeyColumn(KeyColumn keyColumn) {
        candidateKeyColumns.add(keyColumn);
    }

    protected void addForeignKeyColumn(Association association) {
        foreignKeyColumns.add(association);
    }

    protected void addProcedure(Procedure procedure) {
        // With overloading support, procedures are told apart by native id, which must be set
        // before this call. Otherwise a later procedure with the same name replaces the earlier
        // one.
        procedures.put(supportsOperationsOverloading ? procedure.getNativeId() : procedure.getName(), procedure);
    }

    protected void addArgument(Argument argument) {
        arguments.add(argument);
    }

    protected void addSqlText(SqlText sqlText) {
        sqlTexts.add(sqlText);
    }

    public Collection<Classifier> getClassifiers() {
        return classifiers;
    }

    public Collection<Feature> getFeatures() {
        return features.values();
    }

    public Collection<KeyColumn> getCandidateKeyColumns() {
        return candidateKeyColumns;
    }

    public Collection<Association> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public Collection<Procedure> getProcedures() {
        return procedures.values();
    }

    public Collection<Argument> getArguments() {
        return arguments;
    }

    public Collection<SqlText> getSqlTexts() {
        return sqlTexts;
    }

    protected MIRException prepareLoadDbObjectsException(String sqlQuery, SQLException e) {
        return new MIRException("Failed to load database objects with the query: " + sqlQuery, e);
    }

    /**
     * Used for result sets, statements and connections. An exception from close is swallowed, so
     * it cannot replace the exception that led into the finally block.
     */
    protected static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing more can be done with it
            }
        }
    }

    /**
     * Unquoted names are stored in lower case, so that is the form names are compared in.
     */
    protected String getNameCanonicalForm(String name) {
        // Example: OrderId gives orderid. A null name throws NullPointerException.
        return name.toLowerCase();
    }

    /**
     * The date reported when the database keeps no date of its last change.
     */
    protected Date getDefaultDate() {
        // The time value zero, the start of the epoch.
        return new Date(0);
    }

    /**
     * Holds the expected driver name prefix and the minimum driver and JDBC versions. The importer
     * it holds supplies the product name for the log message.
     */
    public static class JdbcDriverInfo {

        private final DatabaseImporter importer;
        private final String driverName;
        private final int driverMajorVersion;
        private final int driverMinorVersion;
        private final int jdbcMajorVersion;
        private final int jdbcMinorVersion;

        public JdbcDriverInfo(DatabaseImporter importer, String driverName, int driverMajorVersion,
                              int driverMinorVersion, int jdbcMajorVersion, int jdbcMinorVersion) {
            this.importer = importer;
            this.driverName = driverName;
            this.driverMajorVersion = driverMajorVersion;
            this.driverMinorVersion = driverMinorVersion;
            this.jdbcMajorVersion = jdbcMajorVersion;
            this.jdbcMinorVersion = jdbcMinorVersion;
        }

        /**
         * Another driver or an older version may still do, so this only logs and the import goes on.
         * Names are compared without spaces, so "Redshift JDBC Driver" is RedshiftJDBC.
         */
        void check(DatabaseMetaData metaData) throws SQLException {
            // Any one of three tests triggers the log: the name prefix, the driver version, or the
            // JDBC version.
            if (!metaData.getDriverName().replace(" ", "").startsWith(driverName)
                    || isOlder(metaData.getDriverMajorVersion(), metaData.getDriverMinorVersion(), driverMajorVersion, driverMinorVersion)
                    || isOlder(metaData.getJDBCMajorVersion(), metaData.getJDBCMinorVersion(), jdbcMajorVersion, jdbcMinorVersion)) {
                BLIB.DBG_DEBUG.log(new Object[]{importer.getProductName() + " expects the JDBC driver " + driverName
                        + " " + driverMajorVersion + "." + driverMinorVersion + " or later, not "
                        + metaData.getDriverName() + " " + metaData.getDriverVersion()});
            }
        }

        /**
         * Example: 1.9 against 2.0 is older (major 1 < 2). 2.1 against 2.0 is not older (majors
         * equal, minor 1 is not below 0). Equal versions are not older.
         */
        private static boolean isOlder(int major, int minor, int expectedMajor, int expectedMinor) {
            return major < expectedMajor || major == expectedMajor && minor < expectedMinor;
        }
    }
}
