/* Stand-in for SQLCipher's SQLiteStatement: hands on to android.database.sqlite.SQLiteStatement
 * (the database is plain Android SQLite; the password is ignored). */
package net.sqlcipher.database;

public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void execute() {
        try {
            mStatement.execute();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        mStatement.close();
    }
}
