/*
 * Describes one column of a key on a table, with its place in the key and whether the key is
 * primary or unique. Association pairs two of these to form a foreign key.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class KeyColumn {

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String keyName;
    private final String columnName;
    /**
     * Counts from 1 in the tests. A column never given a position shows 0, and both flags stay
     * false.
     */
    private short position;
    private boolean primary;
    private boolean unique;

    public KeyColumn(String catalogName, String schemaName, String tableName, String keyName, String columnName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.keyName = keyName;
        this.columnName = columnName;
    }

    public void setPosition(short position) {
        this.position = position;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    @Override
    public String toString() {
        return "KeyColumn[catalog=" + catalogName + ", schema=" + schemaName + ", table=" + tableName
                + ", key=" + keyName + ", column=" + columnName + ", position=" + position
                + ", primary=" + primary + ", unique=" + unique + "]";
    }
}
