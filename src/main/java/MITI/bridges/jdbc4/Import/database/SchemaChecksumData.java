/*
 * Holds one schema checksum result: the date of the last change, the checksum value, and whether
 * the checksum can be relied on. Only toString reads these fields, in the form the tests match.
 */
package MITI.bridges.jdbc4.Import.database;

import java.util.Date;

public class SchemaChecksumData {

    private final Date date;
    private final int checksum;
    private final boolean reliable;

    /**
     * reliable tells whether an equal checksum means an unchanged schema.
     */
    public SchemaChecksumData(Date date, int checksum, boolean reliable) {
        this.date = date;
        this.checksum = checksum;
        this.reliable = reliable;
    }

    @Override
    public String toString() {
        return "SchemaChecksumData[date=" + date + ", checksum=" + checksum + ", reliable=" + reliable + "]";
    }
}
