/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android Bindings (sqlite.org's
 * bindings with their native library libsqliteX, not served here): the same calls, handed on to one
 * sqlite-jdbc connection that the ORMLite helper shares. On that connection it registers the two SQL
 * functions the native library adds: distance() and okapi_bm25f().
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import org.sqlite.Function;
import org.sqlite.JDBC;
import org.sqlite.core.Codes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public final class SQLiteDatabase {
    private static final int SQLITE_IOERR = 10;

    private final Connection mConnection;
    /**
     * In this stub the transaction state is one counter for the whole connection, and every thread
     * shares it. In Android each thread keeps its own transaction on its own session, so a second
     * thread there waits rather than joining the first thread's transaction.
     */
    private int mTransactionDepth;
    private boolean mMarkedSuccessful;
    private boolean mTransactionFailed;

    SQLiteDatabase(String path) {
        try {
            mConnection = JDBC.createConnection(JDBC.PREFIX + path, new Properties());
            Function.create(mConnection, "distance", new Distance());
            Function.create(mConnection, "okapi_bm25f", new OkapiBm25f());
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /**
     * Only SQLITE_IOERR gets its own subclass in this stub. Android's SQLite layer, which these
     * bindings follow, also turns codes such as SQLITE_CONSTRAINT, SQLITE_FULL and SQLITE_BUSY
     * into SQLiteConstraintException, SQLiteFullException and SQLiteDatabaseLockedException, and
     * here all of those come out as a plain SQLiteException.
     */
    static SQLiteException error(SQLException e) {
        return (e.getErrorCode() & 0xff) == SQLITE_IOERR ? new SQLiteDiskIOException(e.getMessage())
                : new SQLiteException(e.getMessage(), e);
    }

    /** The JDBC connection behind this database; the ORMLite helper runs its DAOs on it. */
    public Connection getConnection() {
        return mConnection;
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mConnection.prepareStatement(sql));
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public void execSQL(String sql) {
        try (Statement st = mConnection.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Runs the statement at once and returns its rows, if any, in a cursor. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement ps = mConnection.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                ps.setString(i + 1, selectionArgs[i]);
            }
            if (!ps.execute()) {
                return new MatrixCursor(new String[0]);
            }
            try (ResultSet rs = ps.getResultSet()) {
                String[] columns = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = rs.getMetaData().getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(columns);
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return rawQuery(SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy, having,
                orderBy, null), selectionArgs);
    }

    /** Returns the new row id, or -1 on an error, as Android's insert does. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String key : values.keySet()) {
            names.append(names.length() > 0 ? "," : "").append(key);
            marks.append(marks.length() > 0 ? ",?" : "?");
        }
        String sql = values.size() > 0 ? "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")"
                : "INSERT INTO " + table + " (" + nullColumnHack + ") VALUES (NULL)";
        try (PreparedStatement ps = mConnection.prepareStatement(sql)) {
            int i = 1;
            for (String key : values.keySet()) {
                ps.setObject(i++, values.get(key));
            }
            ps.executeUpdate();
            try (Statement st = mConnection.createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            return -1;
        }
    }

    /** Nested as on Android: the outermost level commits only if every level was marked successful. */
    public synchronized void beginTransaction() {
        if (mMarkedSuccessful) {
            throw new IllegalStateException("Cannot perform this operation because the transaction has already been marked successful.");
        }
        if (mTransactionDepth == 0) {
            // In SQLite a SAVEPOINT outside a transaction opens a deferred one, so the write lock
            // is taken only at the first write. Android's beginTransaction opens an exclusive
            // transaction instead.
            execSQL("SAVEPOINT android_transaction");
            mTransactionFailed = false;
        }
        mTransactionDepth++;
    }

    public synchronized void setTransactionSuccessful() {
        if (mTransactionDepth == 0 || mMarkedSuccessful) {
            throw new IllegalStateException(mTransactionDepth == 0 ? "Cannot perform this operation because there is no current transaction."
                    : "Cannot perform this operation because the transaction has already been marked successful.");
        }
        mMarkedSuccessful = true;
    }

    public synchronized void endTransaction() {
        if (mTransactionDepth == 0) {
            throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
        }
        mTransactionFailed |= !mMarkedSuccessful;
        mMarkedSuccessful = false;
        if (--mTransactionDepth == 0) {
            if (mTransactionFailed) {
                execSQL("ROLLBACK TO android_transaction");
            }
            execSQL("RELEASE android_transaction");
        }
    }

    int getVersion() {
        try (Statement st = mConnection.createStatement(); ResultSet rs = st.executeQuery("PRAGMA user_version")) {
            return rs.getInt(1);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    void setWriteAheadLogging(boolean enabled) {
        execSQL("PRAGMA journal_mode=" + (enabled ? "WAL" : "DELETE"));
    }

    void close() {
        try {
            mConnection.close();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** distance(lat1, lon1, lat2, lon2): great-circle distance in km; NULL if an argument is NULL. */
    static final class Distance extends Function {
        @Override
        protected void xFunc() throws SQLException {
            for (int i = 0; i < 4; i++) {
                if (value_type(i) == Codes.SQLITE_NULL) {
                    result();
                    return;
                }
            }
            double lat1 = Math.toRadians(value_double(0)), lat2 = Math.toRadians(value_double(2));
            double dLat = lat2 - lat1, dLon = Math.toRadians(value_double(3) - value_double(1));
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            result(2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h))));
        }
    }

    /**
     * okapi_bm25f(matchinfo(t, 'pcxnal'), weight_1 .. weight_c, boost, ord): BM25F score of the row
     * (k1 1.2, b 0.75, each column's term frequency scaled by its weight and length), plus boost,
     * plus a tie-break below 0.001 favouring a lower ord. Higher is better.
     */
    static final class OkapiBm25f extends Function {
        private static final double K1 = 1.2, B = 0.75;

        @Override
        protected void xFunc() throws SQLException {
            ByteBuffer buf = ByteBuffer.wrap(value_blob(0)).order(ByteOrder.nativeOrder());
            int phrases = buf.getInt(0), columns = buf.getInt(4);
            int base = 2 + 3 * phrases * columns;
            long rows = buf.getInt(4 * base) & 0xffffffffL;
            double score = 0;
            for (int p = 0; p < phrases; p++) {
                double tf = 0;
                long docs = 0;
                for (int c = 0; c < columns; c++) {
                    int x = 4 * (2 + 3 * (p * columns + c));
                    double weight = c + 1 < args() - 2 ? value_double(c + 1) : 0;
                    double avg = Math.max(1, buf.getInt(4 * (base + 1 + c)));
                    double length = buf.getInt(4 * (base + 1 + columns + c));
                    tf += weight * buf.getInt(x) / (1 - B + B * length / avg);
                    docs = Math.max(docs, buf.getInt(x + 8) & 0xffffffffL);
                }
                double idf = Math.log(1 + (rows - docs + 0.5) / (docs + 0.5));
                score += idf * tf / (K1 + tf);
            }
            result(score + value_double(args() - 2) + 0.001 / (2 + Math.max(0, value_double(args() - 1))));
        }
    }
}
