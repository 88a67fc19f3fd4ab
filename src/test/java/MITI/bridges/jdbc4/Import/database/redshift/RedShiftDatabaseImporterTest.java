/*
 * Imports a fixture database once into a shared importer, then checks what each load step
 * produced, mostly by matching toString output. Some tests run a fresh import with name filters,
 * or against a plain embedded PostgreSQL, and one calls setArgumentMode directly. The shared
 * database started before the tests is closed after all of them.
 */
package MITI.bridges.jdbc4.Import.database.redshift;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.objects.Argument;
import MITI.bridges.jdbc4.Import.database.objects.Procedure;
import MITI.bridges.jdbc4.Import.options.ImportOptions;
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RedShiftDatabaseImporterTest {

    private static EmbeddedPostgres standIn;
    private static RedShiftDatabaseImporter importer;

    @BeforeClass
    public static void importFixture() throws Exception {
        // Started once for the class. Every test except the filtered and failure ones reads the
        // importer built here.
        standIn = RedshiftStandIn.start(EmbeddedPostgres.builder(), "src/test/resources/fixture.sql");
        importer = importFrom(standIn, List.of(), List.of());
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.close();
    }

    /**
     * Connects as postgres with an empty password. Empty lists import every schema except the
     * system ones, and every table.
     */
    private static RedShiftDatabaseImporter importFrom(EmbeddedPostgres postgres, List<String> schemas,
                                                       List<String> tables) throws MIRException {
        RedShiftDatabaseImporter importer = new RedShiftDatabaseImporter(
                new ImportOptions(RedshiftStandIn.jdbcUrl(postgres), "postgres", "", schemas, tables));
        importer.importDatabase();
        return importer;
    }

    @Test
    public void loadsTablesViewsAndExternalTables() {
        // These tests match toString of whole collections, so any change to an object's toString
        // format breaks them.
        String classifiers = importer.getClassifiers().toString();
        assertThat(classifiers, containsString("schema=sales, name=orders, type=TABLE"));
        assertThat(classifiers, containsString("schema=sales, name=big_orders, type=VIEW"));
        // The external table is expected to keep its storage details both as UDPs, in insertion
        // order, and as its external owner path and name.
        assertThat(classifiers, containsString("schema=spectrum, name=clicks, type=EXTERNAL_TABLE, comment=null, "
                + "udps={Location:=s3://bucket/clicks/, InputFormat:=TextInputFormat, OutputFormat:=TextOutputFormat, "
                + "SerDe Library:=LazySimpleSerDe}, externalOwnerPath=s3://bucket/clicks/, externalName=clicks]"));
    }

    @Test
    public void loadsColumnsOfTablesExternalTablesAndLateBindingViews() {
        String features = importer.getFeatures().toString();
        // The same id column is expected on orders and on order_ids.
        String id = "name=id, canonicalName=id, typeName=integer, typeDisplayName=integer, position=1, partitionPosition=0]";
        assertThat(features, containsString("table=orders, " + id));
        assertThat(features, containsString("table=order_ids, " + id));
        // day is expected as the first partition column.
        assertThat(features, containsString("table=clicks, name=day, canonicalName=day, typeName=date, "
                + "typeDisplayName=date, position=2, partitionPosition=1]"));
    }

    @Test
    public void loadsPrimaryKeys() {
        String keys = importer.getCandidateKeyColumns().toString();
        // Positions follow the key's column order, with region first.
        assertThat(keys, containsString("key=customer_pk, column=region, position=1, primary=true, unique=true]"));
        assertThat(keys, containsString("key=customer_pk, column=id, position=2, primary=true, unique=true]"));
    }

    @Test
    public void loadsForeignKeys() {
        // The referenced column has no position or flags set, so it shows the defaults 0 and
        // false.
        assertThat(importer.getForeignKeyColumns().toString(), containsString(
                "table=customer, key=customer_pk, column=id, position=0, primary=false, unique=false], foreign="
                        + "KeyColumn[catalog=postgres, schema=sales, table=orders, key=orders_customer_fk, column=customer_id, "
                        + "position=2, primary=false, unique=false], updateRule=CASCADE, deleteRule=SET_NULL, deferrability=5]"));
    }

    @Test
    public void loadsOverloadedRoutinesWithTheirTextsAndArguments() {
        List<String> ids = new ArrayList<>();
        for (Procedure procedure : importer.getProcedures()) {
            if (procedure.getName().equals("total")) {
                ids.add(procedure.getNativeId());
            }
        }
        // the overload created first has the lower id
        Collections.sort(ids);
        // Two procedures named total remain only if they are keyed by native id. When keyed by
        // name, addProcedure keeps just the last one.
        assertEquals(2, ids.size());
        String texts = importer.getSqlTexts().toString();
        assertThat(texts, containsString("PROCEDURE, procedureId=" + ids.get(0) + ", sqlText=SELECT a]"));
        assertThat(texts, containsString("PROCEDURE, procedureId=" + ids.get(1) + ", sqlText=SELECT a + b]"));

        String arguments = importer.getArguments().toString();
        String integer = "typeName=integer, typeDisplayName=integer, caseSensitive=false, procedureId=";
        // The result of the first overload is expected as an OUT argument at position 0, named
        // after the function.
        assertThat(arguments, containsString("name=total, canonicalName=total, " + integer + ids.get(0) + ", position=0, kind=OUT]"));
        assertThat(arguments, containsString("name=b, canonicalName=b, " + integer + ids.get(1) + ", position=2, kind=IN]"));
        // The argument of touch is expected under the name $1.
        assertThat(arguments, containsString("procedure=touch, name=$1,"));
        assertThat(arguments, containsString("name=counter, canonicalName=counter, " + integer));
        assertThat(arguments, containsString("position=1, kind=IN_OUT]"));
        // no result for a void function or a procedure
        assertThat(arguments, not(containsString("name=touch,")));
        assertThat(arguments, not(containsString("name=bump,")));
    }

    @Test
    public void loadsViewSql() {
        String texts = importer.getSqlTexts().toString();
        assertThat(texts, containsString("name=big_orders, objectType=VIEW, procedureId=null, sqlText= SELECT id"));
        assertThat(texts, containsString("WHERE (id > 100);]"));
    }

    @Test
    public void importsOnlyWhatTheOptionsNameAndNoSystemSchema() throws MIRException {
        // Filtering uses exact names, so only sales.orders remains and no columns of customer are
        // loaded.
        RedShiftDatabaseImporter filtered = importFrom(standIn, List.of("sales"), List.of("orders"));
        assertEquals(1, filtered.getClassifiers().size());
        assertThat(filtered.getClassifiers().toString(), containsString("schema=sales, name=orders,"));
        assertThat(filtered.getFeatures().toString(), not(containsString("table=customer")));

        // Joining all the collections into one string lets a single search cover every kind of
        // object for system schema names.
        String all = importer.getClassifiers() + "" + importer.getFeatures() + importer.getProcedures() + importer.getSqlTexts();
        for (String schema : List.of("pg_catalog", "information_schema", "pg_internal")) {
            assertThat(all, not(containsString("schema=" + schema)));
        }
    }

    @Test
    public void givesTheDefaultDateAndAnotherChecksumEachTime() throws MIRException {
        String checksum = importer.loadChecksumData().toString();
        // The date is expected to be getDefaultDate, and the checksum a non-negative number marked
        // unreliable.
        assertTrue(checksum, checksum.matches("SchemaChecksumData\\[date=" + new Date(0) + ", checksum=\\d+, reliable=false]"));
        // A second call must give a different string, so the checksum is expected to change
        // between calls.
        assertNotEquals(checksum, importer.loadChecksumData().toString());
    }

    @Test
    public void quotesTableNamesKeepingTheirCase() {
        // Each part is expected wrapped in double quotes with its case kept.
        assertEquals("\"Sales\".\"Orders\"", importer.buildQueryTableName("Sales", "Orders"));
    }

    @Test
    public void failsNamingTheQueryWithoutTheRedshiftCatalog() throws Exception {
        try (EmbeddedPostgres plain = EmbeddedPostgres.start()) {
            // On a plain embedded PostgreSQL the import is expected to fail.
            // prepareLoadDbObjectsException puts the query over SVV_EXTERNAL_TABLES into the
            // message.
            MIRException e = assertThrows(MIRException.class, () -> importFrom(plain, List.of(), List.of()));
            assertThat(e.getMessage(), containsString("FROM SVV_EXTERNAL_TABLES WHERE 1"));
        }
    }

    @Test
    public void givesUnknownForAMissingOrUnknownMode() {
        // Modes are expected to match case-sensitively, so lower-case in gives UNKNOWN, as null
        // and VARIADIC do.
        for (String mode : new String[]{null, "in", "VARIADIC"}) {
            Argument argument = new Argument(null, null, null, "p", "a", "a");
            importer.setArgumentMode(argument, mode);
            assertThat(argument.toString(), endsWith("kind=UNKNOWN]"));
        }
    }
}
