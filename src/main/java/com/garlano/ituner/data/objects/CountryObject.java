/*
 * Maps rows of the country table and offers static lookups by id, by code, and of enabled
 * countries sorted by name. Instance checks report whether any city link or genre link exists for
 * radios in this country. getAll caches its prepared query in a static field after the first call.
 * Every database failure is caught: lookups return null and the checks return false.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "country")
public class CountryObject extends DataObject {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_USE_STATES = "use_states";
    private static final long serialVersionUID = 2311004508806427603L;
    private static PreparedQuery<CountryObject> mGetAllQuery = null;

    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;

    @DatabaseField(columnName = FIELD_CODE)
    public String mCode;

    @DatabaseField(columnName = FIELD_NAME)
    public String mName;

    @DatabaseField(columnName = FIELD_ENABLED)
    public boolean mEnabled;

    @DatabaseField(columnName = FIELD_USE_STATES)
    public boolean mUseStates;

    @ForeignCollectionField(eager = false)
    ForeignCollection<RadioObject> mRadios;

    @ForeignCollectionField(eager = false)
    ForeignCollection<CityObject> mCities;

    public static CountryObject get(long id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * If several rows share the code, the first returned row is used; no match gives null.
     */
    public static CountryObject get(String code) {
        try {
            List<CountryObject> results = getDao().queryForEq(FIELD_CODE, code);
            return results.isEmpty() ? null : results.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<CountryObject> getAll() {
        try {
            Dao<CountryObject, Long> dao = getDao();
            // Lists only rows with enabled set to true, sorted by name ascending; the query is
            // built once and reused.
            if (mGetAllQuery == null) {
                QueryBuilder<CountryObject, Long> qb = dao.queryBuilder();
                qb.orderBy(FIELD_NAME, true);
                qb.where().eq(FIELD_ENABLED, true);
                mGetAllQuery = qb.prepare();
            }
            return dao.query(mGetAllQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Private, unlike CityObject.getDao, so country queries go through this class's own methods.
     */
    private static Dao<CountryObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(CountryObject.class);
    }

    @Override
    public String getImageURL() {
        // The image reference is formed from the code; for example, code "es" gives
        // "drawable/country_es".
        return String.format("drawable/country_%s", mCode);
    }

    @Override
    public String getSearchString() {
        return mName;
    }

    @Override
    public CharSequence getSubTitle(boolean usePadding) {
        return "";
    }

    @Override
    public CharSequence getTitle(boolean usePadding) {
        return mName;
    }

    /**
     * Counts radios_cities rows joined to cities whose country column equals this country, and
     * returns true for any count above zero. The join applies no filter on a radio's hidden flag.
     */
    public boolean hasCitiesWithRadios() {
        long count;
        try {
            QueryBuilder<RadiosCitiesObject, Object> qb = RadiosCitiesObject.getDao().queryBuilder();
            QueryBuilder<CityObject, Long> qb2 = CityObject.getDao().queryBuilder();
            qb2.where().eq(CityObject.FIELD_COUNTRY, this);
            count = qb.join(qb2).setCountOf(true).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return count > 0;
    }

    /**
     * Uses the same pattern for genres: it joins radio-genre link rows to radios whose country
     * column is this country. No hidden filter is applied, so any link counts.
     */
    public boolean hasGenresWithRadios() {
        long count;
        try {
            QueryBuilder<RadiosGenresObject, Object> qb = RadiosGenresObject.getDao().queryBuilder();
            QueryBuilder<RadioObject, Long> qb2 = RadioObject.getDao().queryBuilder();
            qb2.where().eq("country", this);
            count = qb.join(qb2).setCountOf(true).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return count > 0;
    }
}
