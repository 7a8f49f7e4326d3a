/*
 * ORMLite entity for the app_usage_events table, which holds a session id, a startup flag and a
 * date string. Its static helpers reach the DAO through the application's database helper, and SQL
 * errors are printed rather than thrown.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "app_usage_events")
public class AppUsageEventsObject {

    public static final String FIELD_ID = "id";
    public static final String FIELD_SESSION_ID = "session_id";
    public static final String FIELD_STARTUP = "startup";
    public static final String FIELD_DATE = "date";

    public static Dao<AppUsageEventsObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(AppUsageEventsObject.class);
    }

    public static void deleteAll() {
        try {
            DeleteBuilder<AppUsageEventsObject, Long> deleteBuilder = getDao().deleteBuilder();
            // With no where clause, every row is deleted.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<AppUsageEventsObject> getAll() {
        try {
            return getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null on failure, so callers must check before iterating.
            return null;
        }
    }

    /**
     * The database assigns the id on insert unless a non-zero id is already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, columnName = FIELD_ID, generatedId = true)
    public long mId;
    @DatabaseField(columnName = FIELD_SESSION_ID)
    public String mSessionId;
    @DatabaseField(columnName = FIELD_STARTUP)
    public boolean mStartup;
    @DatabaseField(columnName = FIELD_DATE)
    public String mDate;

    public AppUsageEventsObject() {
    }

}
