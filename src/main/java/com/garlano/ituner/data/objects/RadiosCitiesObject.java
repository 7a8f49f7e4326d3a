/*
 * Maps a radios_cities link row that joins one radio to one city and carries a frequency string.
 * RadioObject selects radio ids from this table in subqueries for its city and state lists, and
 * reads it directly in its raw SQL to build subtitles and order radios by distance.
 * getFirstForRadio fetches a single link for a radio. The display methods throw, since these rows
 * have no text of their own.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "radios_cities")
public class RadiosCitiesObject extends DataObject {

    private static final long serialVersionUID = 4388149495029155433L;

    public static final String FIELD_RADIO = "radio";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_FREQUENCY = "frequency";

    /**
     * Both foreign fields auto-refresh, so reading one link row also loads its radio and its city.
     */
    @DatabaseField(columnName = FIELD_RADIO, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public RadioObject mRadio;

    @DatabaseField(columnName = FIELD_CITY, foreign = true, foreignAutoRefresh = true, dataType = DataType.SERIALIZABLE)
    public CityObject mCity;

    @DatabaseField(columnName = FIELD_FREQUENCY)
    public String mFrequency;


    public static Dao<RadiosCitiesObject, Object> getDao() throws java.sql.SQLException {
        return MyApplication.getInstance().getHelper().getDao(RadiosCitiesObject.class);
    }

    /**
     * Skips rows whose city is 0 and takes one row with no ORDER BY, so the database decides which
     * link comes back. Returns null when there is none or the query fails.
     */
    public static RadiosCitiesObject getFirstForRadio(long radioId) {
        try {
            Dao<RadiosCitiesObject, Object> d = getDao();

            QueryBuilder<RadiosCitiesObject, Object> qb = d.queryBuilder();

            qb.limit(1l);

            qb.where().ne(FIELD_CITY, 0).and().eq(FIELD_RADIO, radioId);

            List<RadiosCitiesObject> objs = qb.query();

            return (objs != null && !objs.isEmpty()) ? objs.get(0) : null;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Throws Error rather than Exception, so ordinary catch (Exception) handlers will not catch
     * it.
     */
    @Override
    public String getTitle(boolean isShowing) {
        throw new Error("Not supported!");
    }

    @Override
    public String getSubTitle(boolean isShowing) {
        throw new Error("Not supported!");
    }

    @Override
    public String getSearchString() {
        throw new Error("Not supported!");
    }

    @Override
    public String getImageURL() {
        throw new Error("Not supported!");
    }
}
