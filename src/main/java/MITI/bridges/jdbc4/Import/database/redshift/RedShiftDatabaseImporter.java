/*
 * Reads Amazon Redshift catalog metadata on top of the PostgreSQL importer it extends. Classifier
 * and feature loading first run the parent logic and then add Redshift external tables, their
 * columns and late-binding view columns. Keys come from the JDBC DatabaseMetaData calls, made once
 * per schema. Routines, parameters and view definitions come from SQL queries on
 * information_schema and pg_views. Procedures, their SQL text and their arguments are tied
 * together by a numeric routine id taken from the end of each specific_name. The systemSchemas
 * list built by initSystemSchemasList is passed into the routine, parameter and view queries, so
 * it must be filled before they run.
 */
package MITI.bridges.jdbc4.Import.database.redshift;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.DatabaseImporter;
import MITI.bridges.jdbc4.Import.database.SchemaChecksumData;
import MITI.bridges.jdbc4.Import.database.objects.Argument;
import MITI.bridges.jdbc4.Import.database.objects.Association;
import MITI.bridges.jdbc4.Import.database.objects.Classifier;
import MITI.bridges.jdbc4.Import.database.objects.Feature;
import MITI.bridges.jdbc4.Import.database.objects.KeyColumn;
import MITI.bridges.jdbc4.Import.database.objects.Procedure;
import MITI.bridges.jdbc4.Import.database.objects.Schema;
import MITI.bridges.jdbc4.Import.database.objects.SqlText;
import MITI.bridges.jdbc4.Import.database.postgresql.PostgreSqlDatabaseImporter;
import MITI.bridges.jdbc4.Import.options.ImportOptions;
import MITI.messages.MIRModelBridge.BLIB;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports metadata out of a RedShift database.
 *
 * @see DatabaseImporter
 */
public class RedShiftDatabaseImporter extends PostgreSqlDatabaseImporter {

    protected RedShiftDatabaseImporter(ImportOptions options) throws MIRException {
        super(options);
        // Overloading is switched on because routines sharing a name are told apart by the routine
        // id that loadProcedures and loadArguments attach to each one.
        supportsOperationsOverloading = true;
        setDbType("REDSHIFT");
    }

    @Override
    public String getProductName() {
        return "Amazon RedShift";
    }

    /**
     * The set is static, so every importer instance shares it. Because it is a case-insensitive
     * TreeSet, calling initSystemSchemasList again adds no duplicates, and names differing only in
     * case count as one entry.
     */
    private final static TreeSet<String> SYSTEM_SCHEMAS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    @Override
    protected void initSystemSchemasList() {
        Collections.addAll(SYSTEM_SCHEMAS, "pg_internal", "pg_catalog", "pg_toast", "pg_temp_1",
                "information_schema");
        // The joined list is stored in the inherited systemSchemas field. loadProcedures,
        // loadArguments and loadSqlTexts pass that field to buildSchemaCondition.
        systemSchemas = getCommaSeparatedList(SYSTEM_SCHEMAS);
    }

    @Override
    protected void loadClassifiers(Connection connection, Collection<Schema> schemas) throws MIRException {
        // The parent load runs first, so ordinary tables exist before external tables from
        // SVV_EXTERNAL_TABLES are added as separate classifiers.
        super.loadClassifiers(connection, schemas);

        Statement statement = null;
        ResultSet resultSet = null;

        // The schema and table filter fragments are appended after a constant predicate, so each
        // fragment can follow it directly.
        String sqlQuery =
                "SELECT current_database(), schemaname, tablename, location, " +
                        "input_format, output_format, serialization_lib " +
                        "FROM SVV_EXTERNAL_TABLES WHERE 1 " + buildSchemaCondition("schemaname")
                        +buildTableCondition("tablename")
        ;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery);
            while (resultSet.next()) {
                String db = resultSet.getString(1);
                String schema = resultSet.getString(2);
                String table = resultSet.getString(3);
                String location = resultSet.getString(4);
                String inputFormat = resultSet.getString(5);
                String outputFormat = resultSet.getString(6);
                String serializationLib = resultSet.getString(7);
                // Each external table is first created as a plain TABLE and then re-typed as
                // EXTERNAL_TABLE below.
                Classifier classifier = createClassifier(db, schema, table, "TABLE", null);

                // The storage location, formats and SerDe library are kept as user-defined
                // properties. The location is also reused as the external owner path, so both hold
                // the same value.
                classifier.addUDP("Location:", location);
                classifier.addUDP("InputFormat:", inputFormat);
                classifier.addUDP("OutputFormat:", outputFormat);
                classifier.addUDP("SerDe Library:", serializationLib);

                classifier.setMIRType(Classifier.ClassifierType.EXTERNAL_TABLE);
                classifier.setExternalOwnerPath(location);
                classifier.setExternalName(table);
            }
        } catch (SQLException e) {
            // Any SQL failure stops the load and is rethrown with the failing query text attached.
            throw prepareLoadDbObjectsException(sqlQuery, e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    @Override
    protected void loadFeatures(Connection connection, Collection<Schema> schemas) throws MIRException {
        // Parent columns load first, then this query adds columns of external tables and of
        // late-binding views in one pass.
        super.loadFeatures(connection, schemas);

        Statement statement = null;
        ResultSet resultSet = null;

        // The second branch calls pg_get_late_binding_view_cols, which needs an explicit column
        // definition list (the cols(...) alias) to name its output. That branch returns a literal
        // 0 as the partition key. UNION drops rows that are identical in every column.
        String sqlQuery =
                "SELECT current_database(), "
                        + "  schemaname, "
                        + "  tablename, "
                        + "  columnname, "
                        + "  columnnum, "
                        + "  external_type, "
                        + " part_key"
                        + " FROM SVV_EXTERNAL_COLUMNS WHERE 1 " + buildSchemaCondition("schemaname")
                        + buildTableCondition("tablename")
                        + "UNION "
                        + "SELECT current_database(), view_schema, view_name, col_name, col_num, col_type, 0 FROM ("
                        + "   SELECT * from pg_get_late_binding_view_cols() cols(view_schema name, "
                        + "view_name name, col_name name, col_type varchar, col_num int)) WHERE 1 "
                        + buildSchemaCondition("view_schema") + buildTableCondition("view_name")
        ;
        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery);
            while (resultSet.next()) {
                String db = resultSet.getString(1);
                String schema = resultSet.getString(2);
                String table = resultSet.getString(3);
                String column = resultSet.getString(4);
                int position = resultSet.getInt(5);
                String type = resultSet.getString(6);
                // JDBC getInt returns 0 for SQL NULL. A non-partition external column and any
                // late-binding view column therefore both get partition position 0, while an
                // external column with part_key 2 gets 2.
                int partition_key = resultSet.getInt(7);

                Feature feature = new Feature(db, schema, table, column, getNameCanonicalForm(column));
                feature.setTypeName(type);
                feature.setTypeDisplayName(type);
                feature.setPosition(position);
                feature.setPartitionPosition(partition_key);

                addFeature(feature);
            }
        } catch (SQLException e) {
            throw prepareLoadDbObjectsException(sqlQuery, e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    @Override
    protected String getFilterSessionTemporaryObjectsCondition() {
        // An empty fragment overrides the parent's condition for session temporary objects.
        return "";
    }

    @Override
    protected void loadCandidateKeyColumns(Connection connection, Collection<Schema> schemas) throws MIRException {
        for (Schema schema : schemas) {
            ResultSet resultSet = null;
            try {
                try {
                    // A null table pattern asks the driver for primary keys of every table in the
                    // schema.
                    resultSet = connection.getMetaData().getPrimaryKeys(schema.getCatalogName(), schema.getName(), null);
                }catch (Exception e){
                    BLIB.DBG_DEBUG.log(new Object[]{"The JDBC driver doesn't support DatabaseMetaData.getPrimaryKeys method. Some metadata will not imported."});
                    // Any exception from getPrimaryKeys, including SQLException, is only logged,
                    // and the method returns, skipping all remaining schemas.
                    return;
                }
                createPrimaryKeys(schema.getCatalogName(), schema.getName(), resultSet);
            } catch (SQLException e) {
                // A failure while reading the rows is wrapped in MIRException and stops key
                // loading.
                throw new MIRException(e);
            } finally {
                close(resultSet);
            }
        }
    }

    @Override
    protected void loadForeignKeyColumns(Connection connection, Collection<Schema> schemas) throws MIRException {
        for (Schema schema : schemas) {
            String schemaName = schema.getName();
            // A blank schema name becomes null, which under the JDBC contract means the schema is
            // not used to narrow the search.
            if (schemaName.trim().length() == 0) {
                schemaName = null;
            }
            ResultSet resultSet = null;
            try {
                try {
                    resultSet = connection.getMetaData().getExportedKeys(schema.getCatalogName(), schemaName, null);
                }catch (Exception e){
                    BLIB.DBG_DEBUG.log(new Object[]{"The JDBC driver doesn't support DatabaseMetaData.getExportedKeys method. Some metadata will not imported."});
                    // A driver that rejects getExportedKeys ends foreign key loading for all
                    // remaining schemas, not just this one.
                    return;
                }
                createForeignKeys(schema.getCatalogName(), schema.getName(), resultSet);
            } catch (SQLException e) {
                // Unlike primary keys, a read failure here is only logged, and the loop moves on
                // to the next schema.
                BLIB.DBG_DEBUG.log(new Object[]{"loadForeignKeyColumns: " + e.getMessage()});
            } finally {
                close(resultSet);
            }
        }
    }

    static final String routineNumberGroupId = "routineId";
    /**
     * Matches an underscore followed by digits running to the end of the line. For
     * "calc_tax_16789" the group is "16789". For "a_1_2" the "_1" fails because it is not at the
     * end, so "2" is captured.
     */
    static final Pattern routineIdPattern = Pattern.compile("_(?<" + routineNumberGroupId + ">\\d+$)", Pattern.MULTILINE);

    private String extractRoutineId(String specificName) {
        Matcher matcher = routineIdPattern.matcher(specificName);
        if (matcher.find()) {
            return matcher.group(routineNumberGroupId);
        } else {
            // A name with no trailing _digits is used whole as the id, so such routines are keyed
            // by their full specific name.
            return specificName;
        }
    }

    @Override
    protected void loadProcedures(Connection connection, Collection<Schema> schemas) throws MIRException {
        Statement statement = null;
        ResultSet resultSet = null;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("specific_name,");
        sqlQuery.append("routine_catalog,");
        sqlQuery.append("routine_schema,");
        sqlQuery.append("routine_name,");
        sqlQuery.append("routine_definition,");
        sqlQuery.append("routine_type,");
        sqlQuery.append("data_type ");
        sqlQuery.append("FROM information_schema.routines ");
        sqlQuery.append("WHERE 1=1 ");
        sqlQuery.append(buildSchemaCondition("routine_schema", systemSchemas));

        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery.toString());

            while (resultSet.next()) {
                String specific_name = resultSet.getString(1);
                String routineId = extractRoutineId(specific_name);
                String catalog = resultSet.getString(2);
                String schema = resultSet.getString(3);
                String name = resultSet.getString(4);
                String definition = resultSet.getString(5);
                String type = resultSet.getString(6);
                String data_type = resultSet.getString(7);

                // routine
                Procedure procedure = new Procedure(catalog, schema, null, name, type);
                procedure.setNativeId(routineId);
                addProcedure(procedure);

                // sql_text
                SqlText sqlText = new SqlText(catalog, schema, name);
                sqlText.setObjectType(SqlText.ObjectType.PROCEDURE);
                sqlText.setSqlText(definition);
                sqlText.setProcedureId(routineId);
                addSqlText(sqlText);

                // arguments(result)
                if (data_type != null && !data_type.isEmpty() && !"void".equals(data_type)) {
                    Argument argument = new Argument(catalog, schema, null, name, name, name);
                    argument.setTypeName(data_type);
                    argument.setTypeDisplayName(data_type);
                    argument.setCaseSensitive(false);
                    argument.setProcedureId(routineId);
                    argument.setPosition(0);
                    setArgumentMode(argument, "OUT");
                    addArgument(argument);
                }
            }
        } catch (SQLException e) {
            throw prepareLoadDbObjectsException(sqlQuery.toString(), e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    @Override
    protected void loadArguments(Connection connection, Collection<Schema> schemas) throws MIRException {
        Statement statement = null;
        ResultSet resultSet = null;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("specific_catalog, ");
        sqlQuery.append("specific_schema, ");
        sqlQuery.append("specific_name, ");
        sqlQuery.append("parameter_name,");
        sqlQuery.append("parameter_mode, ");
        sqlQuery.append("ordinal_position,");
        sqlQuery.append("data_type ");
        sqlQuery.append("FROM information_schema.parameters ");
        sqlQuery.append("WHERE 1=1 ");
        sqlQuery.append(buildSchemaCondition("specific_schema", systemSchemas));

        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery.toString());

            while (resultSet.next()) {
                String catalog = resultSet.getString(1);
                String schema = resultSet.getString(2);
                String specific_name = resultSet.getString(3);
                String name = resultSet.getString(4);
                String mode = resultSet.getString(5);
                int position = resultSet.getInt(6);
                String data_type = resultSet.getString(7);

                // Removes a trailing underscore plus at least four digits to recover the routine
                // name. For example, "calc_tax_16789" becomes "calc_tax", while extractRoutineId
                // still yields "16789" as the id.
                String procedureName = specific_name.replaceFirst("_\\d{4,}$", "");
                // PostgreSQL names array types with a leading underscore, for example "_int4". Any
                // such type is reported simply as ARRAY.
                if (data_type.startsWith("_")) {
                    data_type = "ARRAY";
                }
                // Unnamed parameters are named after their ordinal, so position 2 becomes "$2",
                // matching PostgreSQL positional parameter notation.
                if (name == null || name.isEmpty()) {
                    name = "$" + position;
                }
                Argument argument = new Argument(catalog, schema, null, procedureName, name,
                        name);
                argument.setTypeName(data_type);
                argument.setTypeDisplayName(data_type);
                argument.setCaseSensitive(false);
                // The routine id, not the stripped name, links the argument to the procedure
                // created in loadProcedures.
                argument.setProcedureId(extractRoutineId(specific_name));
                argument.setPosition(position);
                setArgumentMode(argument, mode);

                addArgument(argument);
            }
        } catch (SQLException e) {
            throw prepareLoadDbObjectsException(sqlQuery.toString(), e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    /**
     * Maps information_schema parameter modes to argument kinds. Matching is case-sensitive, so
     * "in" or any other string becomes UNKNOWN.
     */
    protected void setArgumentMode(Argument argument, String mode) {
        // The null check is needed because a Java switch on a null String throws
        // NullPointerException.
        if (mode != null) {
            switch (mode) {
                case "IN":
                    argument.setKind(Argument.ArgumentType.IN);
                    break;
                case "OUT":
                    argument.setKind(Argument.ArgumentType.OUT);
                    break;
                case "INOUT":
                    argument.setKind(Argument.ArgumentType.IN_OUT);
                    break;
                default:
                    argument.setKind(Argument.ArgumentType.UNKNOWN);
                    break;
            }
        } else {
            argument.setKind(Argument.ArgumentType.UNKNOWN);
        }
    }

    @Override
    protected void loadSqlTexts(Connection connection, Collection<Schema> schemas) throws MIRException {
        Statement statement = null;
        ResultSet resultSet = null;

        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("SELECT ");
        sqlQuery.append("current_database(), ");
        sqlQuery.append("schemaname, ");
        sqlQuery.append("viewname, ");
        sqlQuery.append("definition ");
        sqlQuery.append("FROM pg_views ");
        sqlQuery.append("WHERE 1=1 ");
        sqlQuery.append(buildSchemaCondition("schemaname", systemSchemas));

        try {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sqlQuery.toString());

            while (resultSet.next()) {
                String catalog = resultSet.getString(1);
                String schema = resultSet.getString(2);
                String view = resultSet.getString(3);
                String text = resultSet.getString(4);

                SqlText sqlText = new SqlText(catalog, schema, view);
                sqlText.setObjectType(SqlText.ObjectType.VIEW);
                sqlText.setSqlText(text);
                addSqlText(sqlText);
            }

        } catch (SQLException e) {
            throw prepareLoadDbObjectsException(sqlQuery.toString(), e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    /**
     * Reads the standard getPrimaryKeys columns: 3 TABLE_NAME, 4 COLUMN_NAME, 5 KEY_SEQ and 6
     * PK_NAME. Catalog and schema come from the caller rather than from the result.
     */
    private void createPrimaryKeys(String catalog, String schema, ResultSet resultSet) throws SQLException {
        while (resultSet.next()) {
            // get primary key column definition
            String tableName = resultSet.getString(3);
            String columnName = resultSet.getString(4);
            short keySequence = resultSet.getShort(5);
            String primaryKeyIdentifier = resultSet.getString(6);
            KeyColumn primaryKeyColumn = new KeyColumn(catalog, schema, tableName, primaryKeyIdentifier, columnName);
            // A composite key on (a, b) yields two key columns sharing the PK_NAME, with positions
            // 1 and 2 taken from KEY_SEQ.
            primaryKeyColumn.setPosition(keySequence);

            primaryKeyColumn.setPrimary(true);
            primaryKeyColumn.setUnique(true);// do not allow duplicate values

            addCandidateKeyColumn(primaryKeyColumn);
        }
    }

    /**
     * Reads the standard getExportedKeys columns 3 through 14 and emits one association per
     * referenced and referencing column pair.
     */
    private void createForeignKeys(String catalog, String schema, ResultSet resultSet) throws SQLException {
        while (resultSet.next()) {
            // get primary and foreign key column definitions
            String pkTableName = resultSet.getString(3);
            String pkColumnName = resultSet.getString(4);
            String fkCatalog = resultSet.getString(5);
            String fkSchema = resultSet.getString(6);
            String fkTableName = resultSet.getString(7);
            String fkColumnName = resultSet.getString(8);
            short keySequence = resultSet.getShort(9);
            short updateRule = resultSet.getShort(10);
            short deleteRule = resultSet.getShort(11);
            String fkName = resultSet.getString(12);
            String pkName = resultSet.getString(13);
            short deferrability = resultSet.getShort(14);

            // The primary side takes catalog and schema from the schema being scanned. The foreign
            // side takes them from the row, because the referencing table may sit in another
            // schema.
            KeyColumn primaryKeyColumn = new KeyColumn(catalog, schema, pkTableName, pkName, pkColumnName);
            KeyColumn foreignKeyColumn = new KeyColumn(fkCatalog, fkSchema, fkTableName, fkName, fkColumnName);
            // Only the foreign key column receives the KEY_SEQ position.
            foreignKeyColumn.setPosition(keySequence);

            Association association = new Association(primaryKeyColumn, foreignKeyColumn);
            association.setUpdateRule(getRuleType(updateRule));
            association.setDeleteRule(getRuleType(deleteRule));
            // The raw JDBC deferrability code is stored without mapping.
            association.setDeferrability(deferrability);

            addForeignKeyColumn(association);
        }
    }

    /**
     * Translates the JDBC importedKey* rule codes. For example, importedKeyRestrict maps to
     * RESTRICT and importedKeyNoAction maps to NONE. Codes that match none of the five fall
     * through to UNSPECIFIED. Because getShort returns 0 for SQL NULL, a null rule reads as
     * importedKeyCascade, which is 0.
     */
    private static Association.RuleType getRuleType(short code) {
        if (code == DatabaseMetaData.importedKeyNoAction) {
            return Association.RuleType.NONE;
        }
        if (code == DatabaseMetaData.importedKeyCascade) {
            return Association.RuleType.CASCADE;
        }

        if (code == DatabaseMetaData.importedKeySetNull) {
            return Association.RuleType.SET_NULL;
        }
        if (code == DatabaseMetaData.importedKeySetDefault) {
            return Association.RuleType.SET_DEFAULT;
        }
        if (code == DatabaseMetaData.importedKeyRestrict) {
            return Association.RuleType.RESTRICT;
        }
        return Association.RuleType.UNSPECIFIED;
    }

    protected DatabaseImporter.JdbcDriverInfo getJdbcDriverInfo() {
        // The driver info is created on first use and cached in driverInfo, so later calls return
        // the same instance.
        if (driverInfo == null) {
            driverInfo = new DatabaseImporter.JdbcDriverInfo(this, "RedshiftJDBC", 1, 1, 4, 0);
        }
        return driverInfo;
    }

    public String buildQueryTableName(String schemaName, String tableName){
        // Quotes both parts so mixed-case names and reserved words survive. For example, schema
        // sales and table Order give "sales"."Order".
        return String.format("\"%s\".\"%s\"", schemaName, tableName);
    }

    public SchemaChecksumData loadChecksumData() throws MIRException {
        // Pairs the default date with a random non-negative int below Integer.MAX_VALUE, so
        // successive calls generally produce differing checksum values.
        return new SchemaChecksumData(getDefaultDate(), new Random().nextInt(Integer.MAX_VALUE), false);
    }

    public List<String> buildQueryRandom(Connection connection, String db, String schema, String table, long percent) throws MIRException {
        // Returns null for every argument combination instead of a list of sampling queries.
        return null;
    }
}
