/*
 * Holds the SQL source of a view or procedure, identified by location and name. The object type
 * and the procedure id are set afterwards.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class SqlText {

    public enum ObjectType {PROCEDURE, VIEW}

    private final String catalogName;
    private final String schemaName;
    private final String name;
    private ObjectType objectType;
    /**
     * Set for procedure texts to tell overloads apart. The tests expect it to stay null for views.
     */
    private String procedureId;
    private String sqlText;

    public SqlText(String catalogName, String schemaName, String name) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.name = name;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public void setProcedureId(String procedureId) {
        this.procedureId = procedureId;
    }

    @Override
    public String toString() {
        return "SqlText[catalog=" + catalogName + ", schema=" + schemaName + ", name=" + name
                + ", objectType=" + objectType + ", procedureId=" + procedureId + ", sqlText=" + sqlText + "]";
    }
}
