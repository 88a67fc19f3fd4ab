/*
 * Describes one table, view or external table: its name, schema, catalog, comment and type, plus
 * user-defined properties and external storage details. The type comes from the constructor
 * string, and the other details are set later through setters while the object is held in the
 * importer's list.
 */
package MITI.bridges.jdbc4.Import.database.objects;

import java.util.LinkedHashMap;
import java.util.Map;

public class Classifier {

    /**
     * setMIRType can change the type the constructor set, for example to EXTERNAL_TABLE.
     */
    public enum ClassifierType {TABLE, VIEW, EXTERNAL_TABLE}

    private final String catalogName;
    private final String schemaName;
    private final String name;
    private final String comment;
    private ClassifierType mirType;
    /**
     * Putting a name again replaces its value but keeps its first position. That order shows in
     * toString, which the tests compare word for word.
     */
    private final Map<String, String> udps = new LinkedHashMap<>();
    private String externalOwnerPath;
    private String externalName;

    /**
     * The type is the name of a ClassifierType, "TABLE" or "VIEW".
     */
    public Classifier(String catalogName, String schemaName, String name, String type, String comment) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.name = name;
        // valueOf throws IllegalArgumentException for any other name and NullPointerException for
        // null.
        this.mirType = ClassifierType.valueOf(type);
        this.comment = comment;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getName() {
        return name;
    }

    public void addUDP(String name, String value) {
        udps.put(name, value);
    }

    public void setMIRType(ClassifierType mirType) {
        this.mirType = mirType;
    }

    public void setExternalOwnerPath(String externalOwnerPath) {
        this.externalOwnerPath = externalOwnerPath;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    @Override
    public String toString() {
        return "Classifier[catalog=" + catalogName + ", schema=" + schemaName + ", name=" + name
                + ", type=" + mirType + ", comment=" + comment + ", udps=" + udps
                + ", externalOwnerPath=" + externalOwnerPath + ", externalName=" + externalName + "]";
    }
}
