/*
 * Reads pg_class and pg_namespace to report tables and views as classifiers, and pg_attribute to
 * report their columns as features, one schema at a time. Each method prepares one statement,
 * binds the schema name to its only parameter for each schema in turn, and filters table names
 * against the options in Java. The other load steps stay abstract, and subclasses may override the
 * temporary-object filter.
 */
package MITI.bridges.jdbc4.Import.database.postgresql;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.DatabaseImporter;
import MITI.bridges.jdbc4.Import.database.objects.Feature;
import MITI.bridges.jdbc4.Import.database.objects.Schema;
import MITI.bridges.jdbc4.Import.options.ImportOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Loads the tables, views and columns of PostgreSQL and of databases that keep its catalog.
 */
public abstract class PostgreSqlDatabaseImporter extends DatabaseImporter {

    /**
     * The tables, partitioned tables, views and materialized views of one schema, as c and n.
     */
    private static final String RELATIONS = "FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE c.relkind IN ('r', 'p', 'v', 'm') AND n.nspname = ?";

    protected PostgreSqlDatabaseImporter(ImportOptions options) throws MIRException {
        super(options);
    }

    /**
     * Excludes the temporary schemas of other sessions. It refers to n, so it must follow
     * RELATIONS. An override that returns an empty string drops this filter.
     */
    protected String getFilterSessionTemporaryObjectsCondition() {
        return " AND NOT pg_is_other_temp_schema(n.oid)";
    }

    @Override
    protected void loadClassifiers(Connection connection, Collection<Schema> schemas) throws MIRException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // The second column is true for views and materialized views, which become VIEW. Ordinary
        // and partitioned tables become TABLE. obj_description gives the table comment, or null
        // when there is none.
        String sqlQuery = "SELECT c.relname, c.relkind IN ('v', 'm'), obj_description(c.oid, 'pg_class') "
                + RELATIONS + getFilterSessionTemporaryObjectsCondition();
        try {
            statement = connection.prepareStatement(sqlQuery);
            // One prepared statement serves every schema; only the bound parameter changes.
            for (Schema schema : schemas) {
                statement.setString(1, schema.getName());
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String table = resultSet.getString(1);
                    if (isImportedTable(table)) {
                        createClassifier(schema.getCatalogName(), schema.getName(), table,
                                resultSet.getBoolean(2) ? "VIEW" : "TABLE", resultSet.getString(3));
                    }
                }
                // Closed for each schema so that only one result set is open at a time. The close
                // in finally is then a no-op under JDBC rules for an already closed result set.
                close(resultSet);
            }
        } catch (SQLException e) {
            throw prepareLoadDbObjectsException(sqlQuery, e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    @Override
    protected void loadFeatures(Connection connection, Collection<Schema> schemas) throws MIRException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // A positive attnum leaves out system columns, and attisdropped leaves out dropped ones.
        // format_type writes the type with its modifiers, for example character varying(20).
        String sqlQuery = "SELECT c.relname, a.attname, a.attnum, format_type(a.atttypid, a.atttypmod) "
                + "FROM pg_attribute a JOIN (SELECT c.oid, c.relname " + RELATIONS
                + getFilterSessionTemporaryObjectsCondition() + ") c ON c.oid = a.attrelid "
                + "WHERE a.attnum > 0 AND NOT a.attisdropped";
        try {
            statement = connection.prepareStatement(sqlQuery);
            for (Schema schema : schemas) {
                statement.setString(1, schema.getName());
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String table = resultSet.getString(1);
                    String column = resultSet.getString(2);
                    String type = resultSet.getString(4);
                    if (isImportedTable(table)) {
                        // The canonical name comes from getNameCanonicalForm, so by default it is
                        // lower case.
                        Feature feature = new Feature(schema.getCatalogName(), schema.getName(), table, column,
                                getNameCanonicalForm(column));
                        feature.setTypeName(type);
                        feature.setTypeDisplayName(type);
                        // attnum is not renumbered when an earlier column is dropped, so positions
                        // can skip numbers.
                        feature.setPosition(resultSet.getInt(3));
                        addFeature(feature);
                    }
                }
                close(resultSet);
            }
        } catch (SQLException e) {
            throw prepareLoadDbObjectsException(sqlQuery, e);
        } finally {
            close(resultSet);
            close(statement);
        }
    }

    /**
     * Matches the bare table name exactly and case-sensitively, in every schema. An empty list
     * keeps every table.
     */
    private boolean isImportedTable(String table) {
        return options.getTables().isEmpty() || options.getTables().contains(table);
    }
}
