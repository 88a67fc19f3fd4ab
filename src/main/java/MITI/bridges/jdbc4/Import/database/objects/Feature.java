/*
 * Describes one column of a table or view: its location, its name in given and canonical form, its
 * type, its position, and its place among partition keys. The importer stores each Feature under
 * its qualified name, so loading the same column again replaces the earlier object.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class Feature {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String name;
    private final String canonicalName;
    private String typeName;
    private String typeDisplayName;
    private int position;
    /**
     * Stays 0 for columns that are not partition keys. The tests show 1 for the first partition
     * column.
     */
    private int partitionPosition;

    public Feature(String catalogName, String schemaName, String tableName, String name, String canonicalName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.name = name;
        this.canonicalName = canonicalName;
    }

    /**
     * Names the column within the database, so a column loaded twice is registered once.
     */
    public String getQualifiedName() {
        // Example: postgres, sales, orders and id give postgres.sales.orders.id. A null part
        // appears as the text null.
        return catalogName + "." + schemaName + "." + tableName + "." + name;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setTypeDisplayName(String typeDisplayName) {
        this.typeDisplayName = typeDisplayName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPartitionPosition(int partitionPosition) {
        this.partitionPosition = partitionPosition;
    }

    @Override
    public String toString() {
        return "Feature[catalog=" + catalogName + ", schema=" + schemaName + ", table=" + tableName
                + ", name=" + name + ", canonicalName=" + canonicalName + ", typeName=" + typeName
                + ", typeDisplayName=" + typeDisplayName + ", position=" + position
                + ", partitionPosition=" + partitionPosition + "]";
    }
}
