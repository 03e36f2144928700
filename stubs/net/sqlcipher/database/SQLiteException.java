/* Stand-in for SQLCipher's SQLiteException: carries an android.database.sqlite.SQLiteException
 * raised by the plain Android database this replacement hands on to (the password is ignored). */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
