/*
 * Describes one procedure or function by location, name and type, with an optional native id that
 * the importer can use as its map key.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class Procedure {

    private final String catalogName;
    private final String schemaName;
    private final String packageName;
    private final String name;
    private final String type;
    /**
     * Null until set. When addProcedure keys by native id, procedures added without one share the
     * null key and replace one another.
     */
    private String nativeId;

    public Procedure(String catalogName, String schemaName, String packageName, String name, String type) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageName = packageName;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getNativeId() {
        return nativeId;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    @Override
    public String toString() {
        return "Procedure[catalog=" + catalogName + ", schema=" + schemaName + ", package=" + packageName
                + ", name=" + name + ", type=" + type + ", nativeId=" + nativeId + "]";
    }
}
