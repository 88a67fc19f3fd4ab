/*
 * Pairs a schema name with its catalog. loadSchemas builds these and passes them to every load
 * step.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class Schema {

    private final String catalogName;
    private final String name;

    public Schema(String catalogName, String name) {
        this.catalogName = catalogName;
        this.name = name;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getName() {
        return name;
    }
}
