/*
 * Links a referenced key column with the column that refers to it, and carries the foreign key's
 * update rule, delete rule and deferrability. The rules stay null and the deferrability 0 until
 * set.
 */
package MITI.bridges.jdbc4.Import.database.objects;

public class Association {

    /**
     * Update and delete rules draw on this one set of values.
     */
    public enum RuleType {NONE, CASCADE, SET_NULL, SET_DEFAULT, RESTRICT, UNSPECIFIED}

    private final KeyColumn primaryKeyColumn;
    private final KeyColumn foreignKeyColumn;
    private RuleType updateRule;
    private RuleType deleteRule;
    /**
     * The tests expect 5, which is JDBC's importedKeyInitiallyDeferred.
     */
    private short deferrability;

    public Association(KeyColumn primaryKeyColumn, KeyColumn foreignKeyColumn) {
        this.primaryKeyColumn = primaryKeyColumn;
        this.foreignKeyColumn = foreignKeyColumn;
    }

    public void setUpdateRule(RuleType updateRule) {
        this.updateRule = updateRule;
    }

    public void setDeleteRule(RuleType deleteRule) {
        this.deleteRule = deleteRule;
    }

    /**
     * One of the DatabaseMetaData.importedKey...Deferred or importedKeyNotDeferrable codes.
     */
    public void setDeferrability(short deferrability) {
        this.deferrability = deferrability;
    }

    @Override
    public String toString() {
        return "Association[primary=" + primaryKeyColumn + ", foreign=" + foreignKeyColumn
                + ", updateRule=" + updateRule + ", deleteRule=" + deleteRule
                + ", deferrability=" + deferrability + "]";
    }
}
