/*
 * Maps rows of the city table and offers static lookups: by id, all cities sorted by name, cities
 * linked to non-hidden radios (optionally within one country), and the city nearest the device
 * location. Each list lookup builds its PreparedQuery on first call and keeps it in a static
 * field, so later calls only rebind arguments and run it. Every lookup catches SQLException and
 * returns null, so callers must handle null as well as an empty list. Instances also supply title,
 * subtitle and search text for list display.
 */
package com.garlano.ituner.data.objects;

import android.location.Location;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "city")
public class CityObject extends DataObject {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_STATE = "state";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    private static final long serialVersionUID = 1507474228571510872L;
    private static final String TAG = CityObject.class.getSimpleName();
    /**
     * Cached prepared statements shared by all callers; each stays null until its method first
     * runs.
     */
    private static PreparedQuery<CityObject> mAllQuery = null;
    private static PreparedQuery<CityObject> mClosestCityQuery = null;
    private static PreparedQuery<CityObject> mAllWithRadiosQuery = null;
    private static PreparedQuery<CityObject> mAllWithRadiosFromCountryQuery = null;

    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;

    @DatabaseField(columnName = FIELD_NAME)
    public String mName;

    /**
     * Stored as a foreign reference; foreignAutoRefresh loads the referenced country row when a
     * city is read, so mCountry.mName can be used without a separate query.
     */
    @DatabaseField(columnName = FIELD_COUNTRY, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public CountryObject mCountry;

    @DatabaseField(columnName = FIELD_STATE, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public StateObject mState;

    @DatabaseField(columnName = FIELD_LATITUDE)
    public float mLatitude;

    @DatabaseField(columnName = FIELD_LONGITUDE)
    public float mLongitude;

    /**
     * Lazy collection of radio-city link rows, loaded only when iterated.
     */
    @ForeignCollectionField(eager = false)
    ForeignCollection<RadiosCitiesObject> mRadiosCities;

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public static CityObject get(long id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<CityObject> getAll() {
        try {
            Dao<CityObject, Long> dao = getDao();
            // Built once, ordering ascending by name.
            if (mAllQuery == null) {
                QueryBuilder<CityObject, Long> qb = dao.queryBuilder();
                qb.orderBy(FIELD_NAME, true);
                mAllQuery = qb.prepare();
            }
            return dao.query(mAllQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<CityObject> getAllWithRadios() {
        try {
            Dao<CityObject, Long> dao = getDao();
            if (mAllWithRadiosQuery == null) {
                // The raw query collects the ids of cities with at least one link to a radio whose
                // hidden column is 0. Each row's first column is parsed as a Long.
                GenericRawResults<Long> cityIds = dao.queryRaw("SELECT DISTINCT rc.city FROM radios_cities rc INNER JOIN radio r ON rc.radio=r.id WHERE r.hidden=0",
                        new RawRowMapper<Long>() {
                    @Override
                    public Long mapRow(String[] columnNames, String[] resultColumns) {
                        return Long.valueOf(resultColumns[0]);
                    }
                });

                QueryBuilder<CityObject, Long> qb = dao.queryBuilder().orderBy(FIELD_NAME, true);
                // The ids from the raw query are embedded in the prepared statement. The set
                // therefore reflects the radio data at the moment the query is first built, and
                // later calls reuse it.
                qb.where().in(FIELD_ID, cityIds.getResults());
                mAllWithRadiosQuery = qb.prepare();
            }
            return dao.query(mAllWithRadiosQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<CityObject> getAllWithRadiosFromCountry(CountryObject country) {
        try {
            Dao<CityObject, Long> dao = getDao();
            if (mAllWithRadiosFromCountryQuery == null) {
                GenericRawResults<Long> cityIds = dao.queryRaw("SELECT DISTINCT rc.city FROM radios_cities rc INNER JOIN radio r ON rc.radio=r.id WHERE r.hidden=0",
                        new RawRowMapper<Long>() {
                    @Override
                    public Long mapRow(String[] columnNames, String[] resultColumns) {
                        return Long.valueOf(resultColumns[0]);
                    }
                });

                // The placeholder lets the cached statement serve any country; it becomes argument
                // index 0, bound below.
                SelectArg arg = new SelectArg();
                QueryBuilder<CityObject, Long> qb = dao.queryBuilder().orderBy(FIELD_NAME, true);
                qb.where().eq(FIELD_COUNTRY, arg).and().in(FIELD_ID, cityIds.getResults());
                mAllWithRadiosFromCountryQuery = qb.prepare();
            }
            // Rebinds the country on every call, while the city id list in the IN clause stays as
            // it was first built.
            mAllWithRadiosFromCountryQuery.setArgumentHolderValue(0, country);
            return dao.query(mAllWithRadiosFromCountryQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocks the calling thread for about one second before reading the location. Returns null
     * when no location is available, when no city row exists, or when the query fails.
     */
    public static CityObject getClosestCity() {
        CityObject city = null;

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e1) {
            // An interruption is only logged; the method continues to the location lookup.
            Log.e(TAG, "getClosestCity", e1);
        }
        Location l = MytunerLocationManager.getInstance().getBestLocation();

        if (l != null) {
            try {
                Dao<CityObject, Long> dao = getDao();
                if (mClosestCityQuery == null) {
                    QueryBuilder<CityObject, Long> qb = dao.queryBuilder();
                    // Orders by a database function named distance, applied to each city's
                    // coordinates and the two bound values, in ascending order. The limit of 1
                    // keeps only the nearest row.
                    qb.orderByRaw("distance(" + FIELD_LATITUDE + ", " + FIELD_LONGITUDE + ", ?, ?) ASC",
                            new SelectArg(SqlType.DOUBLE),
                            new SelectArg(SqlType.DOUBLE));
                    qb.limit(1L);
                    mClosestCityQuery = qb.prepare();
                }

                // Coordinates are bound to placeholders 0 and 1 as decimal strings; for example,
                // latitude 40.5 becomes "40.5".
                mClosestCityQuery.setArgumentHolderValue(0, "" + l.getLatitude());
                mClosestCityQuery.setArgumentHolderValue(1, "" + l.getLongitude());
                city = dao.queryForFirst(mClosestCityQuery);
            } catch (SQLException e) {
                Log.e(TAG, "getClosestCity", e);
                return null;
            }
        }

        return city;
    }

    /**
     * Public so other objects, such as CountryObject, can build joins on the city table.
     */
    public static Dao<CityObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(CityObject.class);
    }

    @Override
    public String getImageURL() {
        return "";
    }

    @Override
    public String getSearchString() {
        return mName;
    }

    @Override
    public CharSequence getSubTitle(boolean usePadding) {
        // Prefers the state name, then the country name, then empty text; usePadding is ignored.
        if (mState != null) {
            return mState.mName;
        } else if (mCountry != null) {
            return mCountry.mName;
        } else {
            return "";
        }
    }

    @Override
    public CharSequence getTitle(boolean usePadding) {
        return mName;
    }
}
