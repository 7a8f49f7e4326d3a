/*
 * Maps the genre table and offers static lookups by id, of all genres sorted by name, and of
 * genres that have at least one non-hidden radio in a given country. Both list queries are
 * prepared on first use and kept in static fields. The country query rebinds its single argument
 * on each call. Failures are caught and returned as null.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "genre")
public class GenreObject extends DataObject {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    private static final long serialVersionUID = 8436802853095654491L;
    private static PreparedQuery<GenreObject> mAllQuery = null;
    private static PreparedQuery<GenreObject> mAllWithRadiosFromCountryQuery = null;

    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;

    @DatabaseField(columnName = FIELD_NAME)
    public String mName;


    public static GenreObject get(long id) {
        try {
            return getDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<GenreObject> getAll() {
        try {
            Dao<GenreObject, Long> dao = getDao();
            if (mAllQuery == null) {
                QueryBuilder<GenreObject, Long> qb = dao.queryBuilder();
                qb.orderBy(FIELD_NAME, true);
                mAllQuery = qb.prepare();
            }
            return dao.query(mAllQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a nested query. Radio-genre link rows are joined to radios with hidden false and
     * country equal to a placeholder, selecting the distinct genre column. The outer query keeps
     * genres whose id is in that subquery, ordered by name. Because this is a subquery rather than
     * a fixed id list, the radio data is read each time the statement runs.
     */
    public static List<GenreObject> getAllWithRadiosFromCountry(CountryObject country) {
        try {
            Dao<GenreObject, Long> dao = getDao();
            if (mAllWithRadiosFromCountryQuery == null) {
                QueryBuilder<GenreObject, Long> qb = dao.queryBuilder();
                qb.orderBy(FIELD_NAME, true);

                QueryBuilder<RadiosGenresObject, Object> qb2 = RadiosGenresObject.getDao().queryBuilder();
                QueryBuilder<RadioObject, Long> qb3 = RadioObject.getDao().queryBuilder();

                SelectArg arg = new SelectArg();
                qb3.where().eq("hidden", false).and().eq("country", arg);

                QueryBuilder<RadiosGenresObject, Object> join = qb2.distinct().selectColumns("genre").join(qb3);
                qb.where().in(FIELD_ID, join);

                mAllWithRadiosFromCountryQuery = qb.prepare();
            }
            // The statement's only placeholder lives in the subquery, so index 0 is the country.
            mAllWithRadiosFromCountryQuery.setArgumentHolderValue(0, country);
            return dao.query(mAllWithRadiosFromCountryQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Dao<GenreObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(GenreObject.class);
    }

    @Override
    public String getImageURL() {
        // Genres have no image and return empty text.
        return "";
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
}
