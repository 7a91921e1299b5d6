/*
 * Maps column type names to the SQLite type text that toString returns, which is written after
 * column names in table statements; AUTO_INCREMENT yields a whole primary key clause.
 */
package jp.co.mirezo.ezsql;

/**
 * Each fields to match SQLite Field Class
 */
public enum FieldType {
    INT("INTEGER"),
    INTEGER("INTEGER"),
    BOOLEAN("INTEGER"),
    BOOL("INTEGER"),
    TEXT("TEXT"),
    DATE("DATE"),
    LONG("LONG"),
    DOUBLE("DOUBLE"),
    REAL("REAL"),
    AUTO_INCREMENT("INTEGER PRIMARY KEY AUTOINCREMENT");

    private final String text;

    FieldType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
