package com.garlano.ituner.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.garlano.itunerlib.R;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Database helper which creates and upgrades the database
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    static {
        // Runs once when the class is initialized, before any constructor, so the native library
        // behind the org.sqlite.database classes is loaded before a database is opened.
        System.loadLibrary("sqliteX");
    }

    private static final String TAG = "DatabaseHelper";

    // name of the database file
    public static final String DATABASE_NAME = "ituner.sqlite";
    /**
     * The asset is a zip archive, and the entry copied out of it is the one whose name matches
     * DATABASE_NAME, ignoring case.
     */
    public static final String DATABASE_ASSET_FILENAME = DATABASE_NAME + ".zip";
    /**
     * Must equal getDbVersion's encoding of the asset's stored version string, where each dotted
     * part takes three decimal digits: 1.10.8 gives ((1 × 1000) + 10) × 1000 + 8 = 1010008. It is
     * also passed to the superclass as the helper's version.
     */
    public static final int DATABASE_VERSION = 1010008;
    /**
     * Returned by getDbVersion for any failed read; it can never equal DATABASE_VERSION, so it
     * always leads to a copy in shouldCopyDb.
     */
    public static final int DATABASE_VERSION_INVALID = -1;

    // any time you make changes to your database objects, you may have to
    // increase the database version

    private Context mContext;

    public static DatabaseHelper sInstance;

    /**
     * Maps a table name to the rows read from the old file. It is created lazily in
     * loadMigrationCursors and is never cleared here.
     */
    private HashMap<String, ArrayList<ContentValues>> mContentValues;

    public DatabaseHelper(Context context) {
        // Opens the file under the context's database directory and passes R.raw.ormlite_config to
        // ORMLite as its table configuration.
        super(context, context.getDatabasePath(DATABASE_NAME).getPath(), null, DATABASE_VERSION, R.raw.ormlite_config);
        mContext = context;
    }

    /**
     * No tables are created here, because they arrive inside the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    }

    /**
     * Nothing is migrated here; a version change is handled by initializeDatabase replacing the
     * whole file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {
    }

    /**
     * Iterate through all of the zipped files in the zip asset and find the entry with the given name.
     *
     * @return the zip stream positioned at the found entry, or null if no entry matched.
     * @throws java.io.IOException
     */
    public static ZipInputStream getFileFromZip(InputStream zipStream, String entryName) throws IOException {
        // Wraps the caller's stream without closing it. Entries are read one after another, so the
        // search moves forward only.
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry ze;

        while ((ze = zis.getNextEntry()) != null) {
            String name = ze.getName();

            //Found the db file!
            if (name.equalsIgnoreCase(entryName)) {
                Log.w(TAG, "extracting file: '" + name + "'...");
                // The returned stream is positioned at the matched entry, so reads from it return
                // only that entry's bytes until they return -1.
                return zis;
            }
        }
        // Also returned for an archive with no entries. The caller still owns and must close the
        // input stream.
        return null;
    }

    /* returns db version, or DATABASE_VERSION_INVALID if the db is invalid */
    private int getDbVersion(SQLiteDatabase db, boolean checkForExceptions) {
        try {
            // LIKE with no % compares the whole value, case-insensitively for ASCII, and each
            // underscore in the pattern matches any single character.
            Cursor c = db.rawQuery("SELECT value FROM settings WHERE key LIKE 'setting_key.database_version'", new String[] {});
            if (c == null) {
                return DATABASE_VERSION_INVALID;
            } else {
                // The moveToFirst result is not checked: with no matching row, getString throws
                // and the catch returns DATABASE_VERSION_INVALID.
                c.moveToFirst();
                String s = c.getString(0);
                int r = 0;
                // "1.10.8" splits into 1, 10 and 8, and each step multiplies by 1000 before
                // adding. A part that is not a number throws NumberFormatException and gives
                // DATABASE_VERSION_INVALID.
                String[] tokens = s.split("\\.");
                for (String token: tokens) {
                    r *= 1000;
                    r += Integer.parseInt(token);
                }
                c.close();
                return r;
            }
        } catch (Exception e) {
            // shouldCopyDb passes false, because a failed read there just means a copy is needed.
            // initializeDatabase passes true, so a failure after copying is reported.
            if (checkForExceptions) {
                Crashlytics.log(Log.ERROR, "logged getDbVersion", Log.getStackTraceString(e));
                Crashlytics.logException(e);
            }
            return DATABASE_VERSION_INVALID;
        }
    }

    /**
     * Reads every row of four tables from the file about to be replaced. Each table has its own
     * try, so a missing table skips only that table.
     */
    private void loadMigrationCursors() {
        if (mContentValues == null) {
            mContentValues = new HashMap<>();
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.query("user_selected_entities", new String[]{"*"}, null, null, null, null, null);
            loadDataFromCursor(cursor, "user_selected_entities");
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "No user selected entities to transfer");
        }
        try {
            cursor = db.query("tops", new String[]{"*"}, null, null, null, null, null);
            loadDataFromCursor(cursor, "tops");
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "No tops to transfer");
        }
        try {
            cursor = db.query("podcasts", new String[]{"*"}, null, null, null, null, null);
            loadDataFromCursor(cursor, "podcasts");
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "No podcasts to transfer");
        }
        try {
            cursor = db.query("records", new String[]{"*"}, null, null, null, null, null);
            loadDataFromCursor(cursor, "records");
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "No records to transfer");
        }
    }

    /**
     * Writes each saved row into the same-named table of the newly copied file. A failing row is
     * logged and the rest still go in.
     */
    private void saveMigrationCursors() {
        // Reopens the database, which copyDatabaseFromAssets closed before overwriting the file.
        SQLiteDatabase db = getWritableDatabase();

        if (mContentValues != null) {
            for (String table : mContentValues.keySet()) {
                ArrayList<ContentValues> rows = mContentValues.get(table);
                for (ContentValues contentValues : rows) {
                    try {
                        db.insert(table, null, contentValues);
                        Log.e(getClass().getName(), "table: " + table);
                    } catch (Exception e) {
                        Log.e(TAG, "saveMigrationCursors", e);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the stored version differs from DATABASE_VERSION, including a failed read,
     * or when sqlite_master lists no table named radio.
     */
    private boolean shouldCopyDb() {
        boolean shouldCopyDb = false;
        SQLiteDatabase db = getReadableDatabase();

        int assetVersionCode = DATABASE_VERSION;
        int dbVersionCode = getDbVersion(db, false);

        if (dbVersionCode != assetVersionCode) {
            shouldCopyDb = true;
        } else {
            Cursor c = db.rawQuery(
                    "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name LIKE 'radio'"
                , null);
            if (c != null) {
                // Zero rows means the radio table is absent, for example in an empty file opened
                // for the first time, so the asset must be copied.
                int nrRadios = c.getCount();
                c.close();
                if (nrRadios == 0) {
                    shouldCopyDb = true;
                }
            }
        }

        return shouldCopyDb;
    }

    /**
     * Replaces the database file with the zipped asset while keeping the migrated rows. Throws
     * IOException if the asset cannot be opened or written.
     */
    public void copyDatabaseFromAssets() throws IOException
    {
        // Without a context the asset cannot be opened, so nothing is copied and no rows are
        // migrated.
        if (mContext == null) return;

        String outFileName = getDatabaseName();

        File f = new File(outFileName);
        boolean dirExisted = f.getParentFile().exists();
        // mkdirs returns false when the directory already exists, so both flags are logged to tell
        // that case from a real failure.
        boolean dirCreated = f.getParentFile().mkdirs();
        Crashlytics.log(Log.ERROR, TAG, String.format("Parent directory log: Existed = %b -> Created = %b", dirExisted, dirCreated));

        boolean fileExisted = f.exists();
        boolean fileCreated = f.createNewFile();
        Crashlytics.log(Log.ERROR, TAG, String.format("DB file log: Existed = %b -> Created = %b", fileExisted, fileCreated));

        // Must run before close(), since it reads the old file through this helper.
        loadMigrationCursors();

        // The file is replaced only with no connection open on it and no WAL files left over,
        // which would otherwise be read over or checkpointed into the new file.
        close();
        new File(outFileName + "-wal").delete();
        new File(outFileName + "-shm").delete();

        // Copy the database from assets.
        InputStream is = mContext.getAssets().open(DATABASE_ASSET_FILENAME);

        // Opening the stream truncates the existing file to zero bytes before any data is written.
        OutputStream fos = new FileOutputStream(outFileName);

        int len;
        // If the archive has no matching entry, nothing is written and the file stays empty, so
        // the version check in initializeDatabase then fails.
        ZipInputStream zipInputStream = getFileFromZip(is, DATABASE_NAME);
        if (zipInputStream != null) {
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
            while ((len = zipInputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            zipInputStream.close();
        }

        is.close();
        fos.flush();
        fos.close();

        // Runs only after the new file is fully written and closed, so the preserved rows go into
        // the asset's tables.
        saveMigrationCursors();
    }

    /**
     * Must run before the database is used. Copy failures are logged rather than thrown, so the
     * version check below is what stops a bad file.
     */
    public void initializeDatabase() {
        File dbFile = new File(DatabaseHelper.this.getDatabaseName());
        if (!dbFile.exists()) {
            try {
                copyDatabaseFromAssets();
                Crashlytics.log("file does not exist, adding new version");
            } catch (IOException e) {
                Log.e(TAG, "!dbfile.exists() error", e);
                Crashlytics.log(Log.ERROR, "!dbfile.exists() error", Log.getStackTraceString(e));
                Crashlytics.logException(e);
            }
        } else if (shouldCopyDb()) {
            try {
                copyDatabaseFromAssets();
                Crashlytics.log("file exists adding new version");
            } catch (IOException e) {
                Log.e(TAG, "copyDb error", e);
                Crashlytics.log(Log.ERROR, "copyDb error", Log.getStackTraceString(e));
                Crashlytics.logException(e);
            }
        }

        SQLiteDatabase db = getReadableDatabase();
        int dbVersion = getDbVersion(db, true);
        // Any mismatch, including -1 from a failed read, throws an Error, which catch (Exception)
        // blocks do not catch.
        if (dbVersion == DatabaseHelper.DATABASE_VERSION_INVALID || dbVersion != DatabaseHelper.DATABASE_VERSION) {
            throw new Error(String.format("Wrong database in use (version %d, but should be %d). Did you forget to update DATABASE_VERSION?", dbVersion, DatabaseHelper.DATABASE_VERSION));
        }

        /* enable performance optimizations */
        try {
            setWriteAheadLoggingEnabled(true);
            // A query runs only when its cursor is stepped.
            for (String statement : new String[]{"PRAGMA read_uncommitted=true;", "PRAGMA journal_mode=WAL;", "PRAGMA synchronous=OFF;"}) {
                Cursor pragma = db.rawQuery(statement, new String[]{});
                pragma.moveToFirst();
                pragma.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "initializeDatabase - PRAGMA configurations", e);
        }
    }

    /**
     * Copies each row of the cursor, with every column read as a string, into mContentValues under
     * tableName. mContentValues must already exist; a null cursor is ignored. An empty cursor adds
     * no rows and creates no map entry.
     */
    public void loadDataFromCursor(Cursor c, String tableName) {
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String columnName = c.getColumnName(i);
                    // Values are carried as text, whatever the column type.
                    String columnValue = c.getString(i);
                    cv.put(columnName, columnValue);
                }
                c.moveToNext();
                ArrayList<ContentValues> values = mContentValues.get(tableName);
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(cv);
                // Putting the same list back is harmless, and on a table's first row it creates
                // the map entry.
                mContentValues.put(tableName, values);
            }
        }
    }
}
