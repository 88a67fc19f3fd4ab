/*
 * Builds ImportOptions from the command line, runs a full import, and prints the results. The
 * output gives the product and database type, the checksum data, each classifier after its quoted
 * query name, and then every other loaded object in load order.
 */
package MITI.bridges.jdbc4.Import.database.redshift;

import MITI.MIRException;
import MITI.bridges.jdbc4.Import.database.objects.Classifier;
import MITI.bridges.jdbc4.Import.options.ImportOptions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Does the bridge host's part: imports a Redshift database and prints what was loaded.
 * Arguments: JDBC URL, user, password, and optionally comma-separated schemas and tables.
 */
public class RedShiftImportExample {

    public static void main(String[] args) throws MIRException {
        // The first three arguments are required. The schema and table lists are optional.
        ImportOptions options = new ImportOptions(args[0], args[1], args[2], list(args, 3), list(args, 4));
        RedShiftDatabaseImporter importer = new RedShiftDatabaseImporter(options);
        importer.importDatabase();

        System.out.println(importer.getProductName() + " (" + importer.getDbType() + ")");
        System.out.println(importer.loadChecksumData());
        for (Classifier classifier : importer.getClassifiers()) {
            System.out.println(importer.buildQueryTableName(classifier.getSchemaName(), classifier.getName())
                    + " " + classifier);
        }
        for (Collection<?> objects : Arrays.asList(importer.getFeatures(), importer.getCandidateKeyColumns(),
                importer.getForeignKeyColumns(), importer.getProcedures(), importer.getArguments(),
                importer.getSqlTexts())) {
            objects.forEach(System.out::println);
        }
    }

    /**
     * Example: with four arguments and sales,hr at index 3, index 3 gives [sales, hr] and index 4
     * gives an empty list, which means no restriction.
     */
    private static List<String> list(String[] args, int index) {
        return args.length > index ? Arrays.asList(args[index].split(",")) : Collections.emptyList();
    }
}
