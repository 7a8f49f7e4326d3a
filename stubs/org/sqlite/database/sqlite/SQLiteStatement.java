/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteStatement of the SQLite Android Bindings (not served):
 * a compiled statement on the database's sqlite-jdbc connection. Bindings stay set after execute().
 */
package org.sqlite.database.sqlite;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class SQLiteStatement {
    private final PreparedStatement mStatement;

    SQLiteStatement(PreparedStatement statement) {
        mStatement = statement;
    }

    public void bindLong(int index, long value) {
        try {
            mStatement.setLong(index, value);
        } catch (SQLException e) {
            throw SQLiteDatabase.error(e);
        }
    }

    public void bindString(int index, String value) {
        try {
            // A null value goes to the JDBC driver unchecked, while Android's bindString throws
            // IllegalArgumentException for null.
            mStatement.setString(index, value);
        } catch (SQLException e) {
            throw SQLiteDatabase.error(e);
        }
    }

    public void execute() {
        try {
            mStatement.execute();
        } catch (SQLException e) {
            throw SQLiteDatabase.error(e);
        }
    }
}
