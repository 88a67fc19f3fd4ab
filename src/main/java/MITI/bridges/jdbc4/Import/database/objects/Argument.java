/*
 * Describes one argument of a procedure or function, named by its catalog, schema, package,
 * procedure and own name, plus a canonical name given by the caller. Type, case sensitivity,
 * owning procedure id, position and direction are set afterwards through setters. Any of them left
 * unset shows as null, false or 0 in toString.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class Argument {

    /**
     * UNKNOWN covers modes that could not be matched. The tests expect it for a null, lower-case
     * or unlisted mode.
     */
    public enum ArgumentType {IN, OUT, IN_OUT, UNKNOWN}

    private final String catalogName;
    private final String schemaName;
    private final String packageName;
    private final String procedureName;
    private final String name;
    private final String canonicalName;
    private String typeName;
    private String typeDisplayName;
    private boolean caseSensitive;
    /**
     * In the tests this equals the native id of the owning Procedure, which separates the
     * arguments of overloads that share a name.
     */
    private String procedureId;
    /**
     * The tests show 0 for a function result and 1 upward for declared arguments.
     */
    private int position;
    private ArgumentType kind;

    public Argument(String catalogName, String schemaName, String packageName, String procedureName,
                    String name, String canonicalName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.packageName = packageName;
        this.procedureName = procedureName;
        this.name = name;
        this.canonicalName = canonicalName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setTypeDisplayName(String typeDisplayName) {
        this.typeDisplayName = typeDisplayName;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setKind(ArgumentType kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "Argument[catalog=" + catalogName + ", schema=" + schemaName + ", package=" + packageName
                + ", procedure=" + procedureName + ", name=" + name + ", canonicalName=" + canonicalName
                + ", typeName=" + typeName + ", typeDisplayName=" + typeDisplayName
                + ", caseSensitive=" + caseSensitive + ", procedureId=" + procedureId
                + ", position=" + position + ", kind=" + kind + "]";
    }
}
