/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDiskIOException of the SQLite Android Bindings (not
 * served): thrown by the stand-in SQLiteDatabase when SQLite reports a disk I/O error (SQLITE_IOERR).
 */
package org.sqlite.database.sqlite;

import android.database.sqlite.SQLiteException;

public class SQLiteDiskIOException extends SQLiteException {
    public SQLiteDiskIOException(String message) {
        super(message);
    }
}
