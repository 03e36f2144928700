/* Stand-in for SQLCipher's net.sqlcipher.SQLException: the unchecked base of its database errors.
 * This replacement hands everything on to android.database.sqlite, so the password is ignored. */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
