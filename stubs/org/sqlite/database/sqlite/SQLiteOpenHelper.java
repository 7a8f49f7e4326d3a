/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteOpenHelper of the SQLite Android Bindings (not served):
 * opens one SQLiteDatabase on the file (the name is a full path, as the bindings take it), creating or
 * upgrading it by PRAGMA user_version as Android's helper does, and keeps it until close().
 */
package org.sqlite.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;

import java.io.File;

public abstract class SQLiteOpenHelper {
    private final Context mContext;
    private final String mName;
    private final int mNewVersion;
    private SQLiteDatabase mDatabase;
    private boolean mWriteAheadLogging;

    /**
     * The cursor factory is ignored in this stub, and Android uses it. A version below 1 also
     * passes here, while Android's constructor throws IllegalArgumentException for it.
     */
    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mNewVersion = version;
    }

    public String getDatabaseName() {
        return mName;
    }

    public synchronized void setWriteAheadLoggingEnabled(boolean enabled) {
        mWriteAheadLogging = enabled;
        if (mDatabase != null) {
            mDatabase.setWriteAheadLogging(enabled);
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (mDatabase != null) {
            return mDatabase;
        }
        // A null name throws NullPointerException here, while Android's helper opens an in-memory
        // database for it.
        File file = mName.startsWith(File.separator) ? new File(mName) : mContext.getDatabasePath(mName);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = new SQLiteDatabase(file.getPath());
        db.setWriteAheadLogging(mWriteAheadLogging);
        int version = db.getVersion();
        if (version != mNewVersion) {
            if (version > mNewVersion) {
                db.close();
                throw new SQLiteException("Can't downgrade database from version " + version + " to " + mNewVersion);
            }
            db.beginTransaction();
            try {
                if (version == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, version, mNewVersion);
                }
                db.setVersion(mNewVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        mDatabase = db;
        return db;
    }

    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
