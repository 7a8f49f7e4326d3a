/*
 * Stand-in for ORMLite-Android's OrmLiteSqliteOpenHelper in the variant built on the SQLite Android
 * Bindings (not served): DAOs from ormlite-core/ormlite-jdbc run on the very sqlite-jdbc connection of
 * the helper's org.sqlite SQLiteDatabase, so raw statements and ORMLite transactions meet. As on
 * Android, Dao.queryRaw also runs statements that return no rows (an INSERT OR REPLACE writes its row).
 */
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteDatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.jdbc.JdbcCompiledStatement;
import com.j256.ormlite.jdbc.JdbcDatabaseConnection;
import com.j256.ormlite.jdbc.JdbcDatabaseResults;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.BaseConnectionSource;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.DatabaseTableConfigLoader;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Every DAO and the onCreate and onUpgrade callbacks share one SharedConnectionSource. Its single
 * connection is made on first use from getWritableDatabase and dropped by close, so the next use
 * opens the database again.
 */
public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {
    private final SharedConnectionSource mConnectionSource = new SharedConnectionSource();

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion, int configFileId) {
        super(context, databaseName, factory, databaseVersion);
        try (InputStream in = context.getResources().openRawResource(configFileId)) {
            DaoManager.addCachedDatabaseConfigs(DatabaseTableConfigLoader.loadDatabaseConfigFromReader(
                    new BufferedReader(new InputStreamReader(in, "UTF-8"))));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Could not load the ORMLite config file", e);
        }
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

    @Override
    public final void onCreate(SQLiteDatabase db) {
        onCreate(db, mConnectionSource);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, mConnectionSource, oldVersion, newVersion);
    }

    public ConnectionSource getConnectionSource() {
        return mConnectionSource;
    }

    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return (D) DaoManager.createDao(mConnectionSource, clazz);
    }

    @SuppressWarnings("unchecked")
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
        try {
            return (D) new RuntimeExceptionDao<T, Object>((Dao<T, Object>) getDao(clazz));
        } catch (SQLException e) {
            throw new RuntimeException("Could not create RuntimeExceptionDao for class " + clazz, e);
        }
    }

    @Override
    public synchronized void close() {
        mConnectionSource.mConnection = null;
        super.close();
    }

    /** One connection for every caller: the JDBC connection of the helper's database. */
    private final class SharedConnectionSource extends BaseConnectionSource {
        private final DatabaseType mDatabaseType = new SqliteDatabaseType();
        private volatile DatabaseConnection mConnection;

        @Override
        public DatabaseConnection getReadOnlyConnection() {
            return getReadWriteConnection();
        }

        @Override
        public synchronized DatabaseConnection getReadWriteConnection() {
            if (mConnection == null) {
                mConnection = new RawQueryConnection(getWritableDatabase());
            }
            return mConnection;
        }

        @Override
        public void releaseConnection(DatabaseConnection connection) {
            // the one connection stays open until the helper is closed
        }

        @Override
        public boolean saveSpecialConnection(DatabaseConnection connection) throws SQLException {
            return saveSpecial(connection);
        }

        @Override
        public void clearSpecialConnection(DatabaseConnection connection) {
            clearSpecial(connection, LoggerFactory.getLogger(OrmLiteSqliteOpenHelper.class));
        }

        @Override
        public void close() {
            OrmLiteSqliteOpenHelper.this.close();
        }

        @Override
        public void closeQuietly() {
            close();
        }

        @Override
        public DatabaseType getDatabaseType() {
            return mDatabaseType;
        }

        @Override
        public boolean isOpen() {
            // Reports false until a connection has first been asked for, even though the helper
            // can be used. ORMLite's AndroidConnectionSource reports open from creation until it
            // is closed.
            return mConnection != null;
        }
    }

    /** A query that returns no columns is executed and gives no rows, as Android's rawQuery does. */
    private static final class RawQueryConnection extends JdbcDatabaseConnection {
        RawQueryConnection(SQLiteDatabase db) {
            super(db.getConnection());
        }

        @Override
        public CompiledStatement compileStatement(final String sql, StatementType type, FieldType[] argFieldTypes, int resultFlags) throws SQLException {
            final PreparedStatement ps = getInternalConnection().prepareStatement(sql);
            return new JdbcCompiledStatement(ps, type) {
                @Override
                public DatabaseResults runQuery(ObjectCache cache) throws SQLException {
                    int columns;
                    try {
                        columns = getColumnCount();
                    } catch (SQLException e) {
                        columns = 0; // sqlite-jdbc has no column metadata for a statement without result columns
                    }
                    if (columns > 0 && sql.trim().regionMatches(true, 0, "PRAGMA", 0, 6)) {
                        // read at once and finished, as Android's cursor does: a pending PRAGMA
                        // would keep later statements from committing
                        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                        try (ResultSet rs = ps.executeQuery()) {
                            rows.populate(rs);
                        }
                        return new JdbcDatabaseResults(ps, rows, cache);
                    }
                    if (columns > 0) {
                        return super.runQuery(cache);
                    }
                    ps.execute();
                    return new JdbcDatabaseResults(ps, ps.getConnection().createStatement().executeQuery("SELECT 1 LIMIT 0"), cache);
                }
            };
        }

        @Override
        public void close() {
            // closed with the helper's database
        }
    }
}
